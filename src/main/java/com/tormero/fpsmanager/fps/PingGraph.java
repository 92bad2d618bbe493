/*
 * Draws a session's ping history as a small card. The constructor turns the SessionReport rows
 * into a forward-filled ping array, loss flags, the median, a y-axis ceiling and the session
 * length, all fixed at construction. onDraw then draws the background and border, the ceiling
 * label, a dashed median line with its value, and the ping line broken at each loss. Under the
 * axis it adds a red tick for each loss and the elapsed time.
 */
package com.tormero.fpsmanager.fps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.tormero.fpsmanager.ui.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * رسم بياني لبنق الجلسة: خط البنق، خط الميديان متقطع، شريط صغير تحت مكان
 * أي فقدان، ومدة الجلسة (m:ss) في الركن السفلي.
 */
public class PingGraph extends View {
    /**
     * Each entry is -1 for a lost row or otherwise the most recent valid ping. Rows before the
     * first valid ping, and negative values other than -1, also hold -1 or the previous valid
     * value but are not marked lost.
     */
    private final float[] pings;        // forward-filled، والفقدان = -1
    /**
     * True only for rows whose ping is exactly -1.
     */
    private final boolean[] lost;
    /**
     * Upper median of the valid pings, or -1 when there are none, which hides the median line.
     */
    private final float median;
    /**
     * Top of the y-axis in ms, never below 60.
     */
    private final float max;
    /**
     * The t of the last row, read as milliseconds by mmss().
     */
    private final long duration;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bg   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint red  = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float density;

    public PingGraph(Context c, List<SessionReport.Row> rows) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        // A null or empty list gives empty arrays, and onDraw then draws only the card.
        pings = new float[rows == null ? 0 : rows.size()];
        lost = new boolean[pings.length];
        List<Float> ok = new ArrayList<>();
        float peak = 0;
        float lastOk = -1;
        long last = 0;
        for (int i = 0; i < pings.length; i++) {
            SessionReport.Row row = rows.get(i);
            lost[i] = row.ping == -1;
            if (row.ping >= 0) { lastOk = row.ping; ok.add(row.ping); peak = Math.max(peak, row.ping); }
            pings[i] = lost[i] ? -1 : lastOk;
            last = row.t;
        }
        Collections.sort(ok);
        // For an even count this takes the upper middle value: pings 20, 30, 40, 50 give index 2,
        // which is 40.
        median = ok.isEmpty() ? -1 : ok.get(ok.size() / 2);
        // 15% headroom above the peak, rounded up, with a 60 ms floor: a peak of 40 gives 46, so
        // the ceiling is raised to 60, while a peak of 200 gives about 230.
        max = Math.max(60, (float) Math.ceil(peak * 1.15f));
        duration = last;

        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.8f * density);
        line.setColor(0xFF3DB8FF);

        dash.setStyle(Paint.Style.STROKE);
        dash.setStrokeWidth(1.0f * density);
        dash.setColor(Theme.alpha(0xFF8FA6D0, 0.75f));
        dash.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));

        red.setStyle(Paint.Style.FILL);
        red.setColor(0xFFFF7A8A);

        txt.setColor(0xFF8FA6D0);
        txt.setTextSize(10 * density);

        bg.setColor(0xFF0A1530);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(1 * density);
        edge.setColor(0xFF16336B);
    }

    private static String formatRounded(float v) {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(Locale.US, "%.0f", v);
    }

    private static String mmss(long ms) {
        // Whole seconds split into minutes and zero-padded seconds: 125000 ms becomes "2:05".
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        RectF card = new RectF(0, 0, w, h);
        cv.drawRoundRect(card, 10 * density, 10 * density, bg);
        cv.drawRoundRect(card, 10 * density, 10 * density, edge);
        // The x positions divide by length - 1, so at least two points are needed before anything
        // is plotted.
        if (pings.length < 2) return;

        float left = 8 * density, top = 18 * density;
        float bottom = h - 16 * density;   // مساحة لصف الفقدانات
        float right = w - left;
        // Views too short to hold the label area and the loss strip draw only the card.
        if (bottom <= top) return;

        cv.drawText(formatRounded(max) + " ms", left, top - 5 * density, txt);

        if (median >= 0) {
            // Linear mapping from value to height: a median of 30 with a ceiling of 60 sits
            // halfway between bottom and top.
            float my = bottom - (bottom - top) * (median / max);
            cv.drawLine(left, my, right, my, dash);
            cv.drawText(formatRounded(median), right - txt.measureText(formatRounded(median)),
                        my - 3 * density, txt);
        }

        // خط البنق
        Path p = new Path();
        boolean started = false;
        for (int i = 0; i < pings.length; i++) {
            float v = pings[i];
            // Resetting started makes the next valid point begin with moveTo, which leaves a gap
            // at each loss.
            if (v < 0) { started = false; continue; }   // الفقدان يكسر الخط
            // Points are spaced evenly by index, not by row time, so the first sample is at left
            // and the last at right.
            float x = left + (right - left) * i / (pings.length - 1);
            // Values are clamped so the line never goes above the top of the plot.
            float y = bottom - (bottom - top) * Math.min(1f, v / max);
            if (!started) { p.moveTo(x, y); started = true; }
            else p.lineTo(x, y);
        }
        cv.drawPath(p, line);

        // أثر الفقدان تحت المحور
        float marker = Math.max(1f * density, 1.2f * density);
        for (int i = 0; i < lost.length; i++) {
            if (lost[i]) {
                // Same x formula as the ping line, so each tick sits under the gap it marks.
                float x = left + (right - left) * i / (lost.length - 1);
                cv.drawRect(x - marker, bottom, x + marker, bottom + 4 * density, red);
            }
        }

        // مدة الجلسة (وقت آخر صف) في الركن السفلي
        String dur = mmss(duration);
        // Right-aligned in the strip below the axis, which it shares with the loss ticks.
        cv.drawText(dur, right - txt.measureText(dur), h - 4 * density, txt);
    }
}
