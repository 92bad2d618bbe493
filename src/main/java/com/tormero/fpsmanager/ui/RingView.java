/*
 * Shows a fraction as a ring: a full track circle, then an arc running clockwise from the top over
 * frac of 360 degrees. A big and a small text sit inside the ring and a title runs along the
 * bottom edge; set clamps the value and redraws.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** حلقة دائرية لعرض نسبة. */
public class RingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float frac = 0f; private String big = "", small = "", title = ""; private int color;

    public RingView(Context c, int color, String title) {
        super(c); this.color = color; this.title = title;
        track.setStyle(Paint.Style.STROKE); track.setColor(0xFF16264F); // #16264F
        arc.setStyle(Paint.Style.STROKE); arc.setStrokeCap(Paint.Cap.ROUND); arc.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    /**
     * Clamps to 0..1, so 1.4 shows a full ring and -0.2 an empty one.
     */
    public void set(float frac, String big, String small) { this.frac = Math.max(0, Math.min(1, frac)); this.big = big; this.small = small; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density, w = getWidth(), h = getHeight();
        // The ring is sized to leave 22 dp under it for the title. At density 2, a 200 by 244 px
        // view gives size 200, cx 100 and cy 104.
        float stroke = 10 * d, size = Math.min(w, h - 22 * d), cx = w / 2f, cy = size / 2f + 2 * d;
        track.setStrokeWidth(stroke); arc.setStrokeWidth(stroke);
        // Inset by a whole stroke on each side; since strokes are centred on the path, a margin of
        // half a stroke remains.
        RectF r = new RectF(cx - size / 2 + stroke, cy - size / 2 + stroke, cx + size / 2 - stroke, cy + size / 2 - stroke);
        c.drawArc(r, 0, 360, false, track);
        // Below about 1 degree nothing is drawn, so a near-zero value shows no round-capped dot.
        if (frac > 0.003f) c.drawArc(r, -90, 360 * frac, false, arc);
        textPaint.setColor(0xFFFFFFFF); textPaint.setFakeBoldText(true); textPaint.setTextSize(15 * d);
        c.drawText(big, cx, cy + 2 * d, textPaint);
        textPaint.setColor(0xFF9FB2E0); textPaint.setFakeBoldText(false); textPaint.setTextSize(stroke);
        c.drawText(small, cx, cy + 16 * d, textPaint);
        textPaint.setColor(0xFFDCE6FF); textPaint.setFakeBoldText(true); textPaint.setTextSize(12 * d);
        c.drawText(title, cx, h - 4 * d, textPaint);
    }
}
