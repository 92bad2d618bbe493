/*
 * A round button that paints a dark disc, a sweep-gradient ring, 48 ticks around it and the tinted
 * icon in the middle, all scaled from the shorter side. Pressing switches the disc to another
 * fill. Calling mutate keeps the tint from reaching other uses of the same drawable resource.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;

/** زر دائري بحلقة نيون متدرّجة وأيقونة لونية في المركز. */
public class RingBtn extends View {
    private final Drawable icon; private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressedLook;

    public RingBtn(Context c, int color, int iconRes) {
        super(c); this.color = color;
        icon = c.getResources().getDrawable(iconRes, null).mutate();
        icon.setTint(color);
        setClickable(true);
    }
    @Override public void setPressed(boolean p) { super.setPressed(p); pressedLook = p; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
        // Half the shorter side less a 2 dp margin, so 120 px at density 2 gives r = 56.
        float r = Math.min(w, h) / 2f - 2 * d;

        // تعبئة داخلية غامقة
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressedLook ? 0xFF10224F : 0xFF081330);
        canvas.drawCircle(cx, cy, r * 0.84f, paint);
        // حلقة نيون متدرّجة (سويب جرادينت)
        float sw = r * 0.09f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        // The colour is full at 0 degrees, fades to 25% alpha halfway round and returns to full at
        // 360, so the ring has no seam.
        paint.setShader(new SweepGradient(cx, cy, new int[]{color, Theme.alpha(color, 0.25f), color}, null));
        canvas.drawCircle(cx, cy, r * 0.82f, paint);
        paint.setShader(null);

        // تدرّج سني رفيع خارجي
        paint.setStrokeWidth(d * 1.5f);
        paint.setColor(Theme.alpha(color, 0.55f));
        int teeth = 48;
        for (int i = 0; i < teeth; i++) {
            double a = 2 * Math.PI * i / teeth;
            // Ticks are 7.5 degrees apart. Every fourth tick, 12 in all, runs out to r, and the
            // rest stop at 0.96r.
            float r1 = r * 0.93f, r2 = r * (i % 4 == 0 ? 1.00f : 0.96f);
            canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                            cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, paint);
        }
        // الأيقونة في المركز
        int is = (int) (r * 0.9f);
        icon.setBounds((int) cx - is / 2, (int) cy - is / 2, (int) cx + is / 2, (int) cy + is / 2);
        icon.draw(canvas);
    }
}
