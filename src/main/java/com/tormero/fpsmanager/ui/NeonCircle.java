/*
 * Draws a character tile: a bitmap filled into a circle through a scaled shader, a blurred glow
 * and a ring around it while both selected and enabledGame are true, and a label centred in a
 * strip below. The size comes only from sizeDp, so setSizeDp triggers a new layout while setState
 * and setItem just redraw. The view runs on a software layer because BlurMaskFilter is not applied
 * under hardware acceleration.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** دايرة الشخصية: صورة داخلية + فريم نيون + اسم تحتها. */
public class NeonCircle extends View {

    private static final int NEON = 0xFF3DB8FF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plateLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bmp; private String label;
    private boolean selected;

    public NeonCircle(Context c, Bitmap bmp, String label) {
        super(c);
        this.bmp = bmp; this.label = label;
        setLayerType(LAYER_TYPE_SOFTWARE, null); // لتوهج الـ Blur
        ring.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE);
        plateLine.setStyle(Paint.Style.STROKE);
        disc.setColor(0xFF050A1E);
        plate.setColor(0xCC050A1E);
        txt.setColor(0xFFFFFFFF);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setFakeBoldText(true);
    }

    /**
     * Glow and ring need both flags true; turning enabledGame off also dims the image to alpha 80
     * and the label to 110.
     */
    public void setState(boolean selected, boolean enabledGame) {
        this.selected = selected; this.enabledGame = enabledGame; invalidate();
    }
    private boolean enabledGame = true;

    public void setItem(Bitmap b, String label) { this.bmp = b; this.label = label; invalidate(); }

    private int sizeDp = 80;
    /**
     * Calls requestLayout rather than invalidate, because the size is fixed in onMeasure from
     * sizeDp.
     */
    public void setSizeDp(int dp) { sizeDp = dp; requestLayout(); }

    /**
     * Ignores the parent's specs: sizeDp 80 at density 2 always measures 160 by 192 px, and the
     * extra 16 dp holds the name.
     */
    @Override protected void onMeasure(int wSpec, int hSpec) {
        Context c = getContext();
        int w = Theme.dp(c, sizeDp);
        int h = Theme.dp(c, sizeDp + 16); // مساحة لوحة الاسم
        setMeasuredDimension(w, h);
    }

    @Override protected void onDraw(Canvas cv) {
        Context c = getContext();
        float w = getWidth(); float cx = w / 2f;
        // With a 160 px width at density 2, cx is 80 and radius 70, which leaves a 10 px margin at
        // each side.
        float radius = cx - Theme.dp(c, 5); // نصف قطر الدائرة العلوية
        float cy = cx + Theme.dp(c, 1); // مركز الدائرة العلوية
        int color = enabledGame ? Theme.ACCENT2 : 0xFF1B2A44;

        // 1) توهج النيون
        if (selected && enabledGame) {
            glow.setColor(color); glow.setStrokeWidth(Theme.dp(c, 5));
            glow.setMaskFilter(new BlurMaskFilter(Theme.dp(c, 6), BlurMaskFilter.Blur.NORMAL));
            cv.drawCircle(cx, cy, radius + Theme.dp(c, 1.5f), glow);
        }
        // 2) الصورة داخل الدائرة
        BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Scales the bitmap's width onto the circle's diameter and uses the same factor for the
        // height, so the aspect is kept. A 200 px wide bitmap with radius 70 gets s = 0.7, and
        // CLAMP repeats edge pixels if the bitmap is shorter than it is wide.
        float s = (radius * 2f) / bmp.getWidth();
        m.setScale(s, s); m.postTranslate(cx - radius, cy - radius);
        sh.setLocalMatrix(m);
        paint.setShader(sh);
        paint.setAlpha(enabledGame ? 255 : 80);
        cv.drawCircle(cx, cy, radius, paint);
        // 3) حلقة اللون
        if (selected && enabledGame) {
            ring.setColor(0xFFBFEAFF); ring.setStrokeWidth(Theme.dp(c, 2.5f));
            cv.drawCircle(cx, cy, radius + Theme.dp(c, 1.5f), ring);
        }

        // 4) اسم الشخصية أسفل الدائرة
        float plateH = Theme.dp(c, 14);
        float plateW = w * 0.98f; // 2% أصغر من العرض الكامل
        float py = cy + radius + Theme.dp(c, 2);
        RectF pr = new RectF((w - plateW) / 2f, py, (w + plateW) / 2f, py + plateH);
        txt.setTextSize(Theme.dp(c, 9));
        float tw = txt.measureText(label);
        // Text size is reset to 9 dp on every draw, then shrunk in proportion when the label is
        // too wide. At width 160 and density 2, plateW is 156.8 and the limit is 140.8, so a 176
        // px label at 18 px drops to 14.4 px.
        if (tw > plateW - Theme.dp(c, 8)) txt.setTextSize(Theme.dp(c, 9) * (plateW - Theme.dp(c, 8)) / tw);
        txt.setAlpha(enabledGame ? 255 : 110);
        // Ascent is negative and descent positive, so subtracting half their sum puts the glyphs'
        // vertical middle on the strip's centre line.
        float base = pr.centerY() - (txt.ascent() + txt.descent()) / 2f;
        cv.drawText(label, cx, base, txt);
    }
}
