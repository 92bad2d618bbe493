package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Lays children out in design coordinates that track the background art, so placed views
 * stay aligned with it. Child sizing uses the same scale as the art.
 */
public class ArtLayout extends FrameLayout {

    /**
     * Per-child placement: centre (cx, cy) and size (w, h) in design coordinates. WRAP_CONTENT
     * here is only a placeholder, because onMeasure sets the size.
     */
    public static class P extends FrameLayout.LayoutParams {
        float cx, cy, w, h;
        public P(float cx, float cy, float w, float h) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.cx = cx; this.cy = cy; this.w = w; this.h = h;
        }
    }

    public static final float CW = 1024f, CH = 1536f;
    private final Bitmap bmp;
    private final Paint bp = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);   // bitmap filtering
    private final boolean compress;

    // Fixed factor from design coordinates to the art.
    public static final float K = 1.1702857f;

    // Scale that fills the view without distortion (may crop) -- used for placement and
    // drawing alike, so children align with the art.
    private float cover(int W, int H) {
        // Example: a 1080x1920 view gives max(1.0547, 1.25) = 1.25. The art is drawn 1280x1920 and
        // 100px is cropped from each side.
        return Math.max(W / CW, H / CH);
    }

    // Pull x toward the centre (x=437.5) so outer panels keep about 14px clear of the
    // screen edges when less art is visible; y is untouched. Math.min caps the factor at 1.
    private float compressX(float cx, int W, int H) {
        if (!compress) return cx;
        float cover = cover(W, H);
        // half is half the visible width in design units. For 1080x1920: 1080 / (1.25 * K) / 2 ≈
        // 369.1, so k ≈ (369.1 - 14) / 374 ≈ 0.95 and cx = 800 moves to about 782.
        float half = W / (cover * K) / 2f;
        final float kMargin = 14f;
        float k = Math.min(1f, (half - kMargin) / 374f);
        return 437.5f + (cx - 437.5f) * k;
    }

    public ArtLayout(Context ctx, String drawableName, boolean compressPanels) {
        super(ctx);
        this.compress = compressPanels;
        // setWillNotDraw(false) is needed, otherwise a FrameLayout skips onDraw and the art never
        // appears. LTR keeps design x growing rightward in RTL locales.
        setWillNotDraw(false); setBackgroundColor(0xFF020614); setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // bmp can be null if the name matches no drawable. onDraw then leaves only the background
        // colour.
        bmp = BitmapFactory.decodeResource(ctx.getResources(),
                ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName()));
    }

    /** Convenience constructor without horizontal compression. */
    public ArtLayout(Context ctx, String drawableName) {
        this(ctx, drawableName, false);
    }

    /** cx,cy = centre;  dw,dh = panel SIZE in design coords  (dh <= 0 -> child measures its height). */
    public void put(View v, float cx, float cy, float dw, float dh) {
        addView(v, new P(cx, cy, dw, dh));
    }

    @Override protected void onMeasure(int sw, int sh) {
        int W = MeasureSpec.getSize(sw), H = MeasureSpec.getSize(sh);
        setMeasuredDimension(W, H);
        float k = cover(W, H);   // same uniform scale the art uses
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            if (lp instanceof P) {
                P pl = (P) lp;
                // Same K * k as placement, so sizes track the art. Example: 100 design units at k
                // = 1.25 is round(146.3) = 146px.
                int w = Math.round(pl.w * K * k);
                int h = Math.round(pl.h * K * k);
                // When dh <= 0 the child picks its own height, up to the view's height.
                c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                          pl.h > 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                                   : MeasureSpec.makeMeasureSpec(H, MeasureSpec.AT_MOST));
            } else {
                // Children added without P simply fill the whole view.
                c.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
        int W = r - l, H = b - t;
        float k = cover(W, H);
        // dx and dy are the amounts cropped from each side. They match onDraw's translate, so
        // children line up with the drawn art.
        float dx = (CW * k - W) / 2f;
        float dy = (CH * k - H) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            if (lp instanceof P) {
                P pl = (P) lp;
                // Only x is compressed. y always uses the plain scale.
                float sx = compressX(pl.cx, W, H) * K * k - dx;
                float cy = pl.cy * K * k - dy;
                int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
                c.layout(Math.round(sx - w / 2f), Math.round(cy - h / 2f),
                         Math.round(sx + w / 2f), Math.round(cy + h / 2f));
            } else {
                c.layout(0, 0, W, H);
            }
        }
    }

    // Draws the art cover-scaled and centred.
    @Override protected void onDraw(Canvas cv) {
        if (bmp == null) return;
        float k = cover(getWidth(), getHeight());
        float dw = CW * k, dh = CH * k;
        float dx = (dw - getWidth()) / 2f, dy = (dh - getHeight()) / 2f;

        cv.save();
        cv.translate(-dx, -dy);
        cv.scale(dw / bmp.getWidth(), dh / bmp.getHeight());
        cv.drawBitmap(bmp, 0, 0, bp);
        cv.restore();
    }
}
