/*
 * Draws a circular portrait at a fixed 104dp square: a blurred blue glow ring, then the bitmap
 * clipped to a circle through a BitmapShader, then a sharp light-blue ring on top. Paints are set
 * up once in the constructor, and the shader is rebuilt on every draw.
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

/** Circular face portrait with a glowing ring. */
public class FaceView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bmp;

    public FaceView(Context c, Bitmap bmp) {
        super(c);
        this.bmp = bmp;
        setLayerType(LAYER_TYPE_SOFTWARE, null);   // needed for the outer glow blur
        float strokeWidth = Theme.dp(c, 3);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(strokeWidth);
        ring.setColor(0xFF3DB8FF);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(strokeWidth * 2f);
        glow.setColor(0xFF1E6BFF);
        glow.setMaskFilter(new BlurMaskFilter(Theme.dp(c, 8), BlurMaskFilter.Blur.NORMAL));
    }

    @Override protected void onMeasure(int ws, int hs) {
        int px = Theme.dp(getContext(), 104);
        setMeasuredDimension(px, px);
    }

    @Override protected void onDraw(Canvas cv) {
        // Using cx for cy relies on onMeasure always making the view square.
        float cx = getWidth() / 2f, cy = cx;
        // At 104dp, r = 52 - 10 = 42dp, and both rings sit at 44dp, leaving room for the glow
        // blur.
        float r = cx - Theme.dp(getContext(), 10);
        cv.drawCircle(cx, cy, r + Theme.dp(getContext(), 2), glow);
        BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix mt = new Matrix();
        // The bitmap's width maps onto the diameter, and its height is scaled by the same factor.
        float s = (r * 2f) / bmp.getWidth();
        mt.setScale(s, s);
        mt.postTranslate(cx - r, cy - r);
        sh.setLocalMatrix(mt);
        paint.setShader(sh);
        cv.drawCircle(cx, cy, r, paint);
        cv.drawCircle(cx, cy, r + Theme.dp(getContext(), 2), ring);
    }
}
