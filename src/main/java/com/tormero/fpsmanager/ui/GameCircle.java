/*
 * Draws a game icon as circular artwork inside a ring, sized by sizeDp (default 96dp). setState
 * drives the look: when selected, a blurred glow and a bright ring are drawn; when disabled, the
 * art is drawn at alpha 90. setState only redraws, while setSizeDp triggers a new layout because
 * it changes the measured size.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Circular game picker with real artwork, a ring, and a glowing selection state. */
public class GameCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bmp;
    private boolean selected, enabledGame = true;
    private int sizeDp = 96;

    public GameCircle(Context c, Bitmap bmp) {
        super(c);
        this.bmp = bmp;
        setLayerType(LAYER_TYPE_SOFTWARE, null);   // needed for the selection glow blur
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Theme.dp(c, 3));
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(Theme.dp(c, 6));
        glow.setColor(0xFF3DB8FF);
        glow.setMaskFilter(new BlurMaskFilter(Theme.dp(c, 8), BlurMaskFilter.Blur.NORMAL));
    }

    public void setState(boolean sel, boolean en) { selected = sel; enabledGame = en; invalidate(); }
    public void setSizeDp(int dp) { sizeDp = dp; requestLayout(); }

    @Override protected void onMeasure(int ws, int hs) {
        int px = Theme.dp(getContext(), sizeDp);
        setMeasuredDimension(px, px);
    }

    @Override protected void onDraw(Canvas cv) {
        Context c = getContext();
        // For 96dp, r = 48 - 9 = 39dp, and the ring and glow are drawn at 41dp, inside the bounds
        // with room for the blur.
        float s = getWidth(), cx = s / 2f, cy = s / 2f, r = s / 2f - Theme.dp(c, 9);
        if (selected) cv.drawCircle(cx, cy, r + Theme.dp(c, 2), glow);
        BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix mt = new Matrix();
        // Scale comes from the bitmap's shorter side, so the artwork covers the whole circle. The
        // circle clips anything beyond the diameter.
        float k = (r * 2f) / Math.min(bmp.getWidth(), bmp.getHeight());
        mt.setScale(k, k);
        // The bitmap's top-left corner sits on the circle's bounding box, so non-square art keeps
        // its left or top part. For example, 200x100 art spans from cx - r to cx + 3r.
        mt.postTranslate(cx - r, cy - r);
        sh.setLocalMatrix(mt);
        paint.setShader(sh);
        paint.setAlpha(enabledGame ? 255 : 90);   // disabled games are drawn dim
        cv.drawCircle(cx, cy, r, paint);
        // The ring is always drawn. Only its color changes, from bright when selected to dark navy
        // otherwise.
        ring.setColor(selected ? 0xFF3DB8FF : 0xFF16336B);
        cv.drawCircle(cx, cy, r + Theme.dp(c, 2), ring);
    }
}
