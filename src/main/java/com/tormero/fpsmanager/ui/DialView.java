package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;

import com.tormero.fpsmanager.I;

/** Sweep "speedometer": track + gradient arc + glow, tick ring, oversized glowing
 *  number, status pill, and a continuous indeterminate "working..." spin.
 *  Uses a software layer so the blur mask filter is drawn. */
public class DialView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillTx = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float progress = 0f;
    private int errorColor = 0;   // 0 = none
    private String pillText = "";
    private float spin = 0f;
    private boolean busy = false;
    private int sizeDp = 220;
    private final Runnable anim = this::tickAnim;

    public DialView(Context c) {
        super(c);
        // The blur mask filter on glow is only drawn on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        float stroke = Theme.dp(c, 12);

        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(0xFF0C2250);

        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);

        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(stroke);
        glow.setStrokeCap(Paint.Cap.ROUND);

        inner.setColor(0xFF050D24);

        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        big.setTextAlign(Paint.Align.CENTER);
        big.setTypeface(tf);
        big.setTextSize(Theme.dp(c, 54));

        small.setTextAlign(Paint.Align.CENTER);
        small.setTypeface(tf);
        small.setTextSize(Theme.dp(c, 24));
        small.setColor(0xFF3DB8FF);

        pillTx.setTextAlign(Paint.Align.CENTER);
        pillTx.setTextSize(Theme.dp(c, 11));
        pillTx.setFakeBoldText(true);

        tick.setColor(Theme.alpha(0xFF3DB8FF, 0.5f));
        tick.setStrokeWidth(Theme.dp(c, 1.5f));
    }

    /** progress 0..1, pill text, error color (0=none), and whether we're in the indeterminate
     *  "working" sweep. The spin runs only while busy. */
    public void set(float p, String pill, int err, boolean working) {
        boolean wasBusy = busy;
        progress = p; pillText = pill; errorColor = err;
        busy = working;
        invalidate();
        // A loop starts only on the false-to-true transition, so repeated busy calls don't stack
        // extra frame callbacks; a frame still pending from an earlier loop is removed first. The
        // loop ends on its own once busy is cleared.
        if (working && !wasBusy) { removeCallbacks(anim); postOnAnimation(anim); }
    }

    private void tickAnim() {
        if (!busy) return;
        // 5° per frame, so one full turn takes 72 frames.
        spin = (spin + 5f) % 360f;
        invalidate();
        postOnAnimation(anim);
    }

    public void setSizeDp(int dp) { sizeDp = dp; requestLayout(); }

    @Override protected void onMeasure(int ws, int hs) {
        // Parent specs are ignored. The dial is always a sizeDp square.
        int px = Theme.dp(getContext(), sizeDp);
        setMeasuredDimension(px, px);
    }

    @Override protected void onDraw(Canvas cv) {
        Context c = getContext();
        float w = getWidth(), cx = w / 2f, cy = getHeight() / 2;
        float pad = Theme.dp(c, 12);
        // Both axes use w, which relies on onMeasure having made the view square.
        RectF r = new RectF(pad, pad, w - pad, w - pad);

        // speedometer tick ring outside the track
        for (int i = 0; i < 60; i++) {
            // 60 ticks 6° apart. Every fifth one is long, giving 12 long marks.
            double a = Math.toRadians(i * 6);
            float r1 = cx - 2f, r2 = r1 - (i % 5 == 0 ? Theme.dp(c, 6) : Theme.dp(c, 3));
            cv.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, tick);
        }

        cv.drawOval(r, track);

        // sweep gradient arc (blue gradient when healthy, error color when bad)
        int c1 = errorColor != 0 ? errorColor : 0xFF1E6BFF, c2 = errorColor != 0 ? errorColor : 0xFF3DB8FF;
        // c1, c2, c1 makes the gradient end on its start colour, so there is no seam at 360°. With
        // an error colour all three match, giving a solid arc.
        SweepGradient sg = new SweepGradient(cx, cy, new int[]{c1, c2, c1}, null);
        Matrix m = new Matrix();
        // The -90° rotation starts the gradient at 12 o'clock like the arc. While busy it turns
        // with the arc so the colours stay on the segment.
        m.setRotate(-90f + (busy ? spin : 0f), cx, cy);
        sg.setLocalMatrix(m);
        arc.setShader(sg);
        glow.setShader(sg);
        glow.setMaskFilter(new BlurMaskFilter(Theme.dp(c, 8), BlurMaskFilter.Blur.NORMAL));

        // While busy, a fixed 110° segment spins. Otherwise progress 0.5 gives 180°, and progress
        // <= 0 draws no arc.
        float sweep = busy ? 110f : progress * 360f;
        if (sweep > 0f) {
            float start = busy ? -90f + spin : -90f;
            // Glow is drawn first so the sharp arc sits on top of its blur.
            cv.drawArc(r, start, sweep, false, glow);
            cv.drawArc(r, start, sweep, false, arc);
        }

        // inner dark core
        cv.drawCircle(cx, cy, cx - pad - track.getStrokeWidth() / 2f - Theme.dp(c, 6), inner);

        // big bold italic number
        big.setShader(new LinearGradient(0, cy - Theme.dp(c, 50), 0, cy, 0xFFFFFFFF, 0xFFA9CCFF, Shader.TileMode.CLAMP));
        cv.drawText("120", cx, cy + Theme.dp(c, 4), big);
        cv.drawText(I.t("FPS · الهدف"), cx, cy + Theme.dp(c, 30), small);

        // status pill
        if (!pillText.isEmpty()) {
            int pc = errorColor != 0 ? errorColor : 0xFF3DB8FF;
            // Width is text plus 22dp (11dp a side). A corner radius equal to ph gives fully
            // rounded ends.
            float pw = pillTx.measureText(pillText) + Theme.dp(c, 22), ph = Theme.dp(c, 22);
            float py = cy + Theme.dp(c, 40);
            pillBg.setColor(Theme.alpha(pc, 0.14f));
            pillTx.setColor(pc);
            cv.drawRoundRect(cx - pw / 2f, py, cx + pw / 2f, py + ph, ph, ph, pillBg);
            cv.drawText(pillText, cx, py + ph / 2f + Theme.dp(c, 4), pillTx);
        }
    }
}
