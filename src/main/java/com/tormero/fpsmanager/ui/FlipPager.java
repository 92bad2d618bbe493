package com.tormero.fpsmanager.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.PathInterpolator;

/** Horizontal pager that flips ONE panel per swipe, with an eased settle. */
public class FlipPager extends android.widget.HorizontalScrollView {
    private final android.widget.LinearLayout row;
    /**
     * Holds the width from the last addPage. All paging math treats every page as this width.
     */
    private int pageWidth;
    private ValueAnimator slide;

    // Finger tracking. A page can never be skipped: the view settles on the page
    // under the finger or an adjacent one, and fling() only ever moves at most one page
    // from the page the finger went down on, no matter how fast the flick.
    private int startPage = 1;
    private boolean flung;

    public FlipPager(Context c) {
        super(c);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);   // keep paging order stable in RTL locales
        setFillViewport(true);
        row = new android.widget.LinearLayout(c);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);   // physical row; this class pages it
        addView(row, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, -1));
    }

    public void addPage(View v, int width) {
        pageWidth = width;
        row.addView(v, new android.widget.LinearLayout.LayoutParams(width, -1));
    }

    public int page() {
        // Returns 0 before any page is added, which avoids dividing by zero. Otherwise it is
        // clamped to a valid index.
        return pageWidth == 0 ? 0 : Math.max(0, Math.min(row.getChildCount() - 1,
                Math.round(getScrollX() / (float) pageWidth)));
    }

    public void go(int page) {
        if (slide != null) slide.cancel();
        int from = getScrollX(), to = page * pageWidth, dist = Math.abs(to - from);
        // Nothing to animate. Any earlier slide stays cancelled.
        if (dist == 0 || pageWidth == 0) return;
        slide = ValueAnimator.ofInt(from, to);
        // Duration grows with the distance travelled, capped at 520ms.
        slide.setDuration(Math.min(520, 240 + Math.round(200f * dist / pageWidth)));
        slide.setInterpolator(new PathInterpolator(0.20f, 0.90f, 0.25f, 1.00f));
        slide.addUpdateListener(a -> scrollTo((int) a.getAnimatedValue(), 0));
        slide.start();
    }

    public void jump(int page) {
        scrollTo(page * pageWidth, 0);
    }

    /** Hidden while every page is shown once (last to first), then lands on {@code target}. */
    public void prewarm(int target) {
        setAlpha(0f);
        post(() -> {
            int n = row.getChildCount();
            // For n = 3 the order is 2, 1, 0, target.
            int[] order = new int[n + 1];
            for (int i = 0; i < n; i++) order[i] = n - 1 - i;
            order[n] = target;
            step(order, 0);
        });
    }

    private void step(int[] order, int i) {
        // Alpha is restored only after the final jump, to target.
        if (i >= order.length) { setAlpha(1f); return; }
        jump(order[i]);
        // Each page gets two animation frames on screen before the next jump.
        postOnAnimation(() -> postOnAnimation(() -> step(order, i + 1)));
    }

    @Override public void fling(int velocityX) {
        flung = true;
        // The 150 px/s threshold and the startPage base limit a flick to one page. Slower releases
        // settle on the nearest page.
        int target = velocityX > 150 ? startPage + 1
                   : velocityX < -150 ? startPage - 1 : page();
        go(Math.max(0, Math.min(row.getChildCount() - 1, target)));
    }

    @Override public boolean dispatchTouchEvent(android.view.MotionEvent e) {
        int a = e.getActionMasked();
        if (a == android.view.MotionEvent.ACTION_DOWN) {
            if (slide != null) slide.cancel();   // track the finger from wherever the settle is
            flung = false;                       // stale fling from the previous gesture
            startPage = page();
        }
        boolean consumed = super.dispatchTouchEvent(e);
        if (a == android.view.MotionEvent.ACTION_UP || a == android.view.MotionEvent.ACTION_CANCEL) {
            // Settle after the scroll view has handled the release.
            post(() -> {
                if (flung) return;               // fling() owns this gesture
                int frac = getScrollX() - startPage * pageWidth;
                if (frac == 0) return;
                // With pageWidth 1000, a 130px drag moves one page, while 100px springs back to
                // startPage.
                int target = Math.abs(frac) > pageWidth * 0.12f ? startPage + (frac > 0 ? 1 : -1) : startPage;
                go(Math.max(0, Math.min(row.getChildCount() - 1, target)));
            });
        }
        return consumed;
    }
}
