/*
 * Draws a small rounded dark badge showing the current frame rate in the chosen colour, followed
 * by a smaller FPS caption unless collapsed. Callers push values through setFps, setColor and
 * setCollapsed, and each of these invalidates. Collapsing also requests a new layout, because the
 * measured width depends on it.
 */
package com.tormero.fpsmanager.fps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * لوحة الـ FPS العايمة: الرقم بلون المستخدم، ومعاه كلمة FPS لما تكون مفتوحة (اللمسة بتصغّرها).
 * -1 = مفيش قراءة ("--")، 0 = اللعبة مش بترسم (الرقم باهت).
 */
class FpsOverlayView extends View {
    /**
     * Display density: every size below is given in dp and multiplied by it.
     */
    private final float d;
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFFFFFFFF;
    private float fps = -1f;
    private boolean collapsed;

    FpsOverlayView(Context c) {
        super(c);
        d = c.getResources().getDisplayMetrics().density;
        bg.setColor(0xB3000000);
        num.setTypeface(Typeface.DEFAULT_BOLD);
        num.setTextSize(18 * d);
        cap.setColor(0xCCFFFFFF);
        cap.setTextSize(9 * d);
    }

    void setColor(int c) { if (c != color) { color = c; invalidate(); } }

    void setFps(float f) { fps = f; setContentDescription(text() + " FPS"); invalidate(); }

    void setCollapsed(boolean b) { if (b != collapsed) { collapsed = b; requestLayout(); invalidate(); } }

    boolean isCollapsed() { return collapsed; }

    private String text() { return fps < 0 ? "--" : String.format(Locale.US, "%.0f", fps); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // The width is sized for a three-digit reading, not the current text, so the badge keeps
        // its size as the value changes; 16 dp adds 8 dp of padding on each side.
        float w = num.measureText(collapsed ? "000" : "000 FPS") + 16 * d;
        float h = 30 * d;
        setMeasuredDimension((int) Math.ceil(w), (int) Math.ceil(h));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        c.drawRoundRect(new RectF(0, 0, w, h), 8 * d, 8 * d, bg);
        // 0 = مش بيرسم: نفس اللون بس باهت
        num.setColor(fps == 0 ? (color & 0x00FFFFFF) | 0x80000000 : color);
        String s = text();
        float y = 22 * d;
        c.drawText(s, 8 * d, y, num);
        if (collapsed) return;
        // The caption starts 4 dp past the number's end: the 8 dp left inset plus the number's
        // measured width plus 4 dp.
        c.drawText("FPS", 12 * d + num.measureText(s), y, cap);
    }
}
