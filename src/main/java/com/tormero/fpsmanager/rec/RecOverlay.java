package com.tormero.fpsmanager.rec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormero.fpsmanager.core.AppLog;

import java.util.Locale;

/**
 * Floating recording controls: a timer dot that expands into hide, pause, stop and pen buttons.
 * The dot can be dragged along its edge. When the controls can't be kept out of the recording,
 * an invisible tap spot takes their place.
 */
public class RecOverlay {
    private final Context ctx;
    private final Cb cb;
    private final int settle;
    private final Handler h = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private WindowManager.LayoutParams blp;
    private LinearLayout bar;

    public interface Cb { boolean isPaused(); void onPauseToggle(); void onFinish(); }

    private static final int GREEN = 0xFF22B35E, AMBER = 0xFFF2A60C, RED = 0xFFE03448, SLATE = 0xFF3A4A78;
    private TextView tv; private ControlIcon pauseB, stopB, dotB, hideB, penB;
    private View ghostView;          // the invisible tap spot
    private RecPen pen;              // drawing pen overlay
    private long secs = 0;
    private final Runnable tick = new Runnable() { public void run() {
        // Once the controls are hidden the tick returns without reposting, which stops the loop.
        // The count advances only while not paused.
        if (!shown) return;
        if (!cb.isPaused()) secs++;
        keepSkip();
        layout();
        h.postDelayed(this, 1000);
    }};
    private boolean shown = false, open = true, plain = true;

    private volatile boolean skipOk = false;  // the controls are excluded from the recording
    private int skipFails = 0;
    public volatile boolean fullHide = false;   // the hide button removes the controls instead of collapsing them
    public volatile boolean ghost = false;      // show the invisible tap spot instead of the controls

    public RecOverlay(Context ctx, Cb cb, int settle) { this.ctx = ctx; this.cb = cb; this.settle = settle; }

    /**
     * For example, 44 dp at density 2.75 rounds to 121 px.
     */
    private int dp(float v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }

    private ControlIcon btn(int kind, int color) {
        ControlIcon b = new ControlIcon(ctx, kind, color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * A stored 1 means the left edge. Any other value, including the default 0, means the right
     * edge.
     */
    private boolean left() { return ctx.getSharedPreferences("rec_settings", Context.MODE_PRIVATE).getInt("strip_edge", 0) == 1; }

    private int yPos(int barH) {
        int pct = ctx.getSharedPreferences("rec_settings", Context.MODE_PRIVATE).getInt("strip_y", 40);
        int sh = ctx.getResources().getDisplayMetrics().heightPixels;
        // For example, a 2000 px screen with a 100 px bar and strip_y 40 gives (2000 - 100) * 40 /
        // 100 = 760. The result is floored at 0 when the bar is taller than the screen.
        return Math.max(0, (sh - barH) * pct / 100);
    }

    private static volatile RecOverlay live;

    public static void hideLive() {
        RecOverlay l = live;
        if (l != null) l.hide();
    }

    /** shows on the main thread, unless the floating icon switch is off. */
    public void show() {
        h.post(() -> {
            if (!RecArm.floatIcon(ctx)) {
                AppLog.add("rec", "floating bar off by the switch");
                return;
            }
            // This is set before the build, so hideLive() reaches this instance even if the build
            // later fails.
            live = this;
            showInner();
        });
    }

    private void showInner() {
        // Calling this a second time while the controls are up does nothing.
        if (shown) return;
        open = true;                 // start expanded
        if (ghost) { showGhost(); return; }    // only the tap spot in ghost mode
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            boolean left = left();

            bar = new LinearLayout(ctx);
            bar.setOrientation(LinearLayout.VERTICAL);     // vertical strip
            bar.setGravity(Gravity.CENTER_HORIZONTAL);
            bar.setPadding(dp(2), dp(2), dp(2), dp(2));

            tv = new TextView(ctx);
            tv.setTextColor(Color.WHITE); tv.setTextSize(12); tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(dp(6), 0, dp(6), 0); tv.setGravity(Gravity.CENTER);
            // collapsed, the dot shows the timer and turns amber while paused; tapping it expands the strip
            dotB = new ControlIcon(ctx, 5, SLATE);
            dotB.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
            // The chevron points toward the screen edge the strip sits on: 4 (left) or 3 (right).
            hideB = btn(left ? 4 : 3, SLATE);
            hideB.setOnClickListener(v -> {
                if (fullHide) hide();     // remove the controls entirely
                else { open = false; layout(); }
            });
            pauseB = btn(0, AMBER);
            stopB = btn(2, RED);
            penB = btn(7, SLATE);
            penB.setOnClickListener(v -> onPenTap());
            penB.setOnLongClickListener(v -> {
                // Returning true consumes the long press, so the click that clears the drawing
                // does not also fire.
                if (pen != null && pen.on) { pen.setOff(); updatePenIcon(); return true; }
                return false;   // not handled while the pen is off
            });
            pauseB.setOnClickListener(v -> cb.onPauseToggle());
            // The controls are removed before the finish callback runs.
            stopB.setOnClickListener(v -> { hide(); cb.onFinish(); });

            bar.addView(dotB);
            bar.addView(hideB); bar.addView(tv); bar.addView(pauseB); bar.addView(stopB);
            bar.addView(penB);

            blp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
            blp.gravity = Gravity.TOP | (left ? Gravity.START : Gravity.END);
            blp.x = dp(12);                 // small margin so the handle floats inside the edge, not glued to it
            blp.y = yPos(dp(50));

            // the dot drags the strip around; a press without a drag toggles expand/collapse
            float[] s = new float[4]; boolean[] drag = {false};
            dotB.setOnTouchListener((v, e) -> {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on DOWN is what makes the following MOVE and UP events
                        // arrive at this listener.
                        s[0] = e.getRawX(); s[1] = e.getRawY(); s[2] = blp.x; s[3] = blp.y; drag[0] = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        // a move past a small threshold starts a drag
                        float dx = e.getRawX() - s[0], dy = e.getRawY() - s[1];
                        // The threshold is a Manhattan distance. At density 2, dp(10) is 20 px, so
                        // moving 12 px right and 9 px down starts a drag.
                        if (Math.abs(dx) + Math.abs(dy) > dp(10)) drag[0] = true;
                        if (drag[0]) {
                            // With START gravity, x is the distance from the left edge. With END
                            // gravity, it is the distance from the right edge, so a rightward drag
                            // (positive dx) must lower x.
                            blp.x = (int) (s[2] + (left ? dx : -dx)); blp.y = (int) (s[3] + dy);
                            // Updates that fail are ignored, since the window can be removed while
                            // a drag is still in progress.
                            try { wm.updateViewLayout(bar, blp); } catch (Throwable ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!drag[0]) { open = !open; layout(); }   // a tap toggles expand/collapse
                        return true;
                }
                return true;
            });

            if (pen != null) pen.detach();   // a pen left up by conceal() is replaced, not leaked
            pen = new RecPen(ctx);
            pen.attach(wm);

            blp.alpha = 0f;           // invisible until the recording exclusion is confirmed
            wm.addView(bar, blp);
            shown = true; secs = 0;
            layout();
            h.removeCallbacks(tick);
            h.postDelayed(tick, 1000);
            AppLog.add("rec", "control handle added left=" + left + " y=" + blp.y);
            // This runs after addView and after the tick starts. The strip exists but stays at
            // alpha 0 until the callback reports that the exclusion holds.
            trySkip();
        } catch (Throwable t) {
            AppLog.add("rec", "overlay failed " + t);
            // shown is only set after addView succeeds, so the strip is removed only if it
            // actually reached the window manager.
            try { if (bar != null && shown) wm.removeView(bar); } catch (Throwable ignored) {}
            // Everything is cleared so that layout() and the tick see no controls after a failed
            // build.
            bar = null; tv = null; pauseB = null; stopB = null; dotB = null; hideB = null; penB = null;
            shown = false;
        }
    }

    /**
     * makes the controls visible once they are excluded from the recording; where that is not
     * possible, falls back to the invisible tap spot.
     */
    private void trySkip() {
        // The strip is removed and rebuilt by reveal() and conceal(). Comparing against the
        // captured view stops a late callback from acting on controls that no longer exist.
        View target = bar;   // identity, if the controls get rebuilt while applying, stop
        if (target == null) return;
        SkipShot.applyWhenReady(target, ok -> {
            if (target != bar) return;    // controls were rebuilt, this attempt is stale
            skipOk = ok;
            if (ok) {
                try { blp.alpha = 1f; wm.updateViewLayout(bar, blp); } catch (Throwable ignored) {}
                AppLog.add("rec", "skip: controls visible on screen and excluded from the recording");
            } else {
                // the controls can't be excluded here, use the invisible tap spot instead
                AppLog.add("rec", "skip: not available here, falling back to the invisible tap spot");
                // On failure the strip is removed and the pen detached before the tap spot
                // replaces them. This leaves only one control window on screen.
                try { wm.removeView(bar); } catch (Throwable ignored) {}
                if (pen != null) pen.detach();
                bar = null; shown = false;
                ghost = true; showGhost();
            }
        });
    }

    /** checks every tick that the controls are still excluded; logs once after three misses in a row */
    private void keepSkip() {
        if (!skipOk || bar == null) return;
        // The miss count resets on any success. Because of `==`, the log fires only once per
        // streak of misses, not on every tick after the third.
        if (SkipShot.keep(bar)) { skipFails = 0; return; }
        if (++skipFails == 3) AppLog.add("rec", "skip: layer flag stopped sticking, controls may appear in the recording");
    }

    /** re-applies the recording exclusion before a relayout */
    private void reSkip() {
        if (!skipOk || bar == null) return;
        SkipShot.applyWhenReady(bar, ok -> {
            if (!ok) AppLog.add("rec", "skip: re-apply after relayout failed");
        });
    }

    private void onPenTap() {
        if (pen == null) return;
        if (pen.on) pen.clear();
        else { pen.setOn(RecPen.ARROW); updatePenIcon(); }
    }

    private void updatePenIcon() {
        if (penB == null || pen == null) return;
        penB.set(7, pen.on ? AMBER : SLATE);   // lit amber while drawing
    }

    /**
     * replaces the controls with a small transparent tap spot at the strip's position.
     * a short tap toggles pause, a press of 800 ms or longer stops.
     */
    private void showGhost() {
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            boolean left = left();

            View spot = new View(ctx);      // empty on purpose
            spot.setBackgroundColor(Color.TRANSPARENT);
            int s = dp(64);
            blp = new WindowManager.LayoutParams(s, s,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
            blp.gravity = Gravity.TOP | (left ? Gravity.START : Gravity.END);
            blp.x = dp(12);           // small margin, floats inside the edge instead of glued to it
            blp.y = yPos(dp(50));
            // the long press is timed by hand from down to up
            long[] downAt = new long[1];
            spot.setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downAt[0] = System.currentTimeMillis();
                else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Any press shorter than 800 ms counts as a tap. Both outcomes buzz, so the
                    // user feels the press land without seeing anything.
                    if (System.currentTimeMillis() - downAt[0] >= 800) {
                        RecArm.buzz(ctx);
                        hide();
                        cb.onFinish();
                    } else {
                        RecArm.buzz(ctx);
                        cb.onPauseToggle();
                    }
                }
                return true;
            });

            // With bar null, layout(), keepSkip() and reSkip() do nothing while the tap spot is
            // up.
            bar = null;
            ghostView = spot;
            wm.addView(spot, blp);
            // The timer restarts from zero and keeps counting in ghost mode, even though nothing
            // displays it.
            shown = true; secs = 0;
            h.removeCallbacks(tick);
            h.postDelayed(tick, 1000);
            AppLog.add("rec", "invisible tap spot added left=" + left + " y=" + blp.y
                + " secure=false");
        } catch (Throwable t) { AppLog.add("rec", "overlay failed " + t); }
    }

    /** drops back from the tap spot to the visible controls */
    public void reveal() {
        h.post(() -> {
            if (ghostView != null) {
                try { wm.removeView(ghostView); } catch (Throwable ignored) {}
                ghostView = null;
            }
            // Resetting shown is what lets showInner() get past its early return. Clearing ghost
            // makes it build the strip instead of the tap spot.
            shown = false; ghost = false;
            plain = true;
            showInner();
            AppLog.add("rec", "controls shown (paused)");
        });
    }

    /** removes the controls, leaving the pen up, and shows the tap spot */
    public void conceal() {
        h.post(() -> {
            if (bar != null) {
                try { wm.removeView(bar); } catch (Throwable ignored) {}
                bar = null;
            }
            if (ghostView != null) {
                try { wm.removeView(ghostView); } catch (Throwable ignored) {}
                ghostView = null;
            }
            // Resetting shown and setting ghost sends showGhost() down its path with a fresh
            // timer. The pen is not detached here.
            shown = false; ghost = true;
            showGhost();
            AppLog.add("rec", "controls hidden (recording)");
        });
    }

    private void layout() {
        // Here penBtn is the pen button, not the RecPen field. Snapshotting the fields into locals
        // keeps one consistent set for the whole pass.
        final LinearLayout b = bar; final TextView t = tv; final ControlIcon p = pauseB, s = stopB, d = dotB, hd = hideB, penBtn = penB;
        // In ghost mode bar is null, so nothing is laid out.
        if (b == null || t == null || p == null || s == null || d == null || hd == null) return;
        boolean paused = cb.isPaused();
        int ctl = open ? View.VISIBLE : View.GONE;
        p.setVisibility(ctl); s.setVisibility(ctl); hd.setVisibility(ctl); if (penBtn != null) penBtn.setVisibility(ctl);
        d.setVisibility(open ? View.GONE : View.VISIBLE);
        // paused shows a green play button and an amber dot
        p.set(paused ? 1 : 0, paused ? GREEN : AMBER);
        d.set(5, paused ? AMBER : SLATE);

        // Minutes do not wrap into hours. For example, 3725 seconds shows as "62:05".
        d.label = String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
        t.setText(d.label);
        t.setTextColor(paused ? AMBER : Color.WHITE);
        t.setVisibility(open ? View.VISIBLE : View.GONE);

        // one rounded pill with a subtle vertical gradient and a hairline border
        GradientDrawable pillBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xF0123A7A, 0xF0060F26});
        pillBg.setCornerRadius(dp(30));
        pillBg.setStroke(dp(1), 0xAA52E6FF);
        bar.setBackground(open ? pillBg : null);
        b.setAlpha(open ? 0.6f : 0.5f);   // slightly more transparent when collapsed
        try { wm.updateViewLayout(b, blp); } catch (Throwable ignored) {}
    }

    /** refreshes the controls after a pause change */
    public void setPaused(boolean p) { h.post(() -> { reSkip(); layout(); }); }

    public boolean isShown() { return shown; }

    public void hide() { h.post(() -> {
        // live is cleared only if it still points here, so hiding an older overlay leaves a newer
        // one registered.
        if (live == this) live = null;
        open = false;
        if (pen != null) pen.detach();
        if (ghostView != null) { try { wm.removeView(ghostView); } catch (Throwable ignored) {} ghostView = null; }
        if (bar != null) { try { wm.removeView(bar); } catch (Throwable ignored) {} bar = null; }
        shown = false;
    }); }

    /** round icons: 0 pause, 1 play, 2 stop, 3 right chevron, 5 timer dot, 6 up chevron, 7 pen, others left chevron */
    private static class ControlIcon extends View {
        int kind; int color; String label = null;
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG), fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        ControlIcon(Context c, int kind, int color) {
            super(c); this.kind = kind; this.color = color;
            fg.setColor(Color.WHITE); fg.setStyle(Paint.Style.FILL);
        }
        void set(int kind, int color) { this.kind = kind; this.color = color; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            // pad is the view's radius. For example, a 44 dp button at density 2 is 88 px wide,
            // which gives pad 44 and s 4.4.
            float w = getWidth(), hh = getHeight(), cx = w / 2f, cy = hh / 2f, pad = Math.min(w, hh) / 2f;
            float s = pad / 10f;                       // all glyphs sized in 10ths of pad
            bg.setColor(color);
            // The fill stops at pad - 0.8s. The ring is centered at pad - 0.7s with a 1.4s stroke,
            // so its outer edge lands exactly on the view bounds.
            c.drawCircle(cx, cy, pad - 0.8f * s, bg);
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(1.4f * s); ring.setColor(0xFF52E6FF);
            c.drawCircle(cx, cy, pad - 0.7f * s, ring);
            if (kind == 5) {
                // the timer text when a label is set, else a plain dot
                if (label != null) {
                    Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    lp.setColor(Color.WHITE); lp.setTextAlign(Paint.Align.CENTER);
                    lp.setTypeface(Typeface.DEFAULT_BOLD);
                    lp.setTextSize(pad * 0.62f);
                    // Shifting the baseline down by 0.35 of the text size roughly centers the
                    // digits vertically in the dot.
                    c.drawText(label, cx, cy + lp.getTextSize() * 0.35f, lp);
                    return;
                }
                c.drawCircle(cx, cy, 2.6f * s, fg);
                return;
            }
            if (kind == 6) {           // upward chevron
                Paint ch = new Paint(Paint.ANTI_ALIAS_FLAG);
                ch.setColor(Color.WHITE); ch.setStyle(Paint.Style.STROKE);
                ch.setStrokeWidth(2.2f * s); ch.setStrokeCap(Paint.Cap.ROUND); ch.setStrokeJoin(Paint.Join.ROUND);
                Path chev = new Path();
                float ww = 4f * s;
                chev.moveTo(cx - ww, cy + 2f * s); chev.lineTo(cx, cy - 2.2f * s); chev.lineTo(cx + ww, cy + 2f * s);
                c.drawPath(chev, ch);
                return;
            }
            switch (kind) {
                case 0: { // pause, two bars split by the ring's stroke width
                    float bx = 4.2f * s, by = 4.6f * s, gap = 1.4f * s;
                    c.drawRoundRect(new RectF(cx - bx, cy - by, cx - gap, cy + by), s, s, fg);
                    c.drawRoundRect(new RectF(cx + gap, cy - by, cx + bx, cy + by), s, s, fg);
                    break; }
                case 1: { // play, solid triangle in the ring
                    Path tri = new Path();
                    tri.moveTo(cx - 2.8f * s, cy - 5f * s); tri.lineTo(cx + 5f * s, cy); tri.lineTo(cx - 2.8f * s, cy + 5f * s); tri.close();
                    c.drawPath(tri, fg); break; }
                case 2: // stop, square, fits the small circle
                    c.drawRoundRect(new RectF(cx - 4f * s, cy - 4f * s, cx + 4f * s, cy + 4f * s), 1.2f * s, 1.2f * s, fg); break;
                case 3: case 4: { // chevrons: 3 points right, 4 points left
                    Paint stem = new Paint(Paint.ANTI_ALIAS_FLAG);
                    stem.setColor(Color.WHITE); stem.setStyle(Paint.Style.STROKE); stem.setStrokeWidth(2.2f * s); stem.setStrokeCap(Paint.Cap.ROUND); stem.setStrokeJoin(Paint.Join.ROUND);
                    float dir = kind == 3 ? 1f : -1f, ll = 4f * s;
                    Path a = new Path(); a.moveTo(cx - dir * 2f * s, cy - ll); a.lineTo(cx + dir * 2.2f * s, cy); a.lineTo(cx - dir * 2f * s, cy + ll); c.drawPath(a, stem); break; }
                case 7: { // pen, a diagonal barrel with a pointed end
                    // 4.2426 is 6 × 0.7071, so the barrel runs 6s from the nib along the 45°
                    // diagonal.
                    float nx = cx - 3.6f * s, ny = cy + 3.6f * s, tx = nx + 4.2426f * s, tym = ny - 4.2426f * s;
                    Path shaft = new Path();       // barrel
                    // An offset of (hw, hw) is s long, so the barrel is 2s wide.
                    float hw = 1f * s * 0.7071f;      // half width on the perpendicular
                    shaft.moveTo(nx + hw, ny + hw); shaft.lineTo(tx + hw, tym + hw);
                    shaft.lineTo(tx - hw, tym - hw); shaft.lineTo(nx - hw, ny - hw); shaft.close();
                    c.drawPath(shaft, fg);
                    Path tip = new Path();         // pointed end past the barrel's upper end
                    // 1.55562 is 2.2 × 0.7071, so the point sits 2.2s beyond the barrel's upper
                    // end.
                    tip.moveTo(tx + hw, tym + hw); tip.lineTo(tx + 1.55562f * s, tym - 1.55562f * s); tip.lineTo(tx - hw, tym - hw); tip.close();
                    c.drawPath(tip, fg); break; }
                default: { // any other kind: left chevron
                    Paint stem = new Paint(Paint.ANTI_ALIAS_FLAG);
                    stem.setColor(Color.WHITE); stem.setStyle(Paint.Style.STROKE); stem.setStrokeWidth(2.2f * s); stem.setStrokeCap(Paint.Cap.ROUND); stem.setStrokeJoin(Paint.Join.ROUND);
                    // This branch never sees kind 3, so dir is always -1 and this draws the same
                    // left chevron as kind 4.
                    float dir = kind == 3 ? 1f : -1f, ll = 4f * s;
                    Path a = new Path(); a.moveTo(cx - dir * 2f * s, cy - ll); a.lineTo(cx + dir * 2.2f * s, cy); a.lineTo(cx - dir * 2f * s, cy + ll); c.drawPath(a, stem); break; }
            }
        }
    }
}
