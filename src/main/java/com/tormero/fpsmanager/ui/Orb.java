/*
 * A touchable circular control built on TextView that paints everything itself in onDraw and reads
 * its text only as a symbol to draw. Kind 1 draws a halo, a ring of 24 arcs, a gradient sphere and
 * a square or dot; any other kind draws a framed button whose colours follow on, with its symbol
 * drawn as text or as a dot. A touch shrinks the view on down and springs it back on up or cancel.
 * A completed up also runs a short animator that turns the arc ring through spin.
 */
package com.tormero.fpsmanager.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

/** ممسكات دائرية شفافة بإطار تدرّج نيون وتوهّج (شبيهة بأزرار الـ HUD). */
public class Orb extends TextView {
    /** kind 1 = حلقة مزخرفة بكرة داخلية، غيره = زر نيون عادي. */
    private final int kind;
    private boolean on = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rip = -1;     // تقدّم الموجة (0..1) أو -1 = خامل
    private float spin = 0;     // زاوية دوران حلقة السايفر (درجات)
    /**
     * Kept so that a new press can cancel the running pulse before it starts another.
     */
    private ValueAnimator anim;

    public Orb(Context c, int kind) {
        super(c); this.kind = kind;
        setClickable(true);
        setGravity(Gravity.CENTER);
        // تموّج بلون حسب النوع
        Waves.attach(this, kind == 1 ? 0xFFFF9AA6 : 0xFF9FE0FF, true);
    }

    // هزّة مثل الأزرار العادية: تصغر ثم ترتدّ (Overshoot) عند الضغط
    @Override public boolean onTouchEvent(android.view.MotionEvent e) {
        // Returns the TextView result, so click listeners still fire; the scale animations only
        // change how the view looks.
        int a = e.getActionMasked();
        if (a == android.view.MotionEvent.ACTION_DOWN) {
            animate().scaleX(0.9f).scaleY(0.9f).setDuration(70).start();
        } else if (a == android.view.MotionEvent.ACTION_UP || a == android.view.MotionEvent.ACTION_CANCEL) {
            animate().scaleX(1f).scaleY(1f).setDuration(260)
                .setInterpolator(new OvershootInterpolator(3f)).start();
            if (a == android.view.MotionEvent.ACTION_UP) pulse(); // نموّج + دوران عند نجاح الضغط
        }
        return super.onTouchEvent(e);
    }

    /** تأثير عند الضغط = تحديث تقدّم الموجة ودوران خفيف للحلقة الخارجية. */
    private void pulse() {
        // Cancelling also calls the old animator's onAnimationEnd, which resets rip and spin
        // before the new run starts from 0.
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(420);
        // Over 420 ms, spin goes from 0 to 120 degrees. The 24 arcs repeat every 15 degrees and
        // 120 is eight of those steps, so the snap back to 0 at the end does not show.
        anim.addUpdateListener(a -> { rip = (float) a.getAnimatedValue(); spin = rip * 120f; invalidate(); });
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator a) { rip = -1; spin = 0; invalidate(); }
        });
        anim.start();
    }

    public void setOn(boolean on) { this.on = on; invalidate(); }

    // لا خلفية لهذا العنصر
    @Override public void setBackground(android.graphics.drawable.Drawable d) {}
    @Override public void setPressed(boolean p) { super.setPressed(p); invalidate(); }

    /** هالة توهّج رقيقة حول الحلقة الخارجية. */
    private void glow(Canvas canvas, float cx, float cy, float r) {
        // The caller sets style, width and colour first. Two wider, fainter strokes go at the same
        // radius, at 3.2 times the width with alpha 40 and twice the width with alpha 80. Alpha
        // and width are then restored, so the caller's own stroke draws as it was set. A width of
        // 0.035r gives 0.112r and 0.07r.
        float sw = paint.getStrokeWidth(); int col = paint.getColor();
        paint.setStyle(Paint.Style.STROKE); paint.setColor(col);
        paint.setAlpha(40); paint.setStrokeWidth(sw * 3.2f); canvas.drawCircle(cx, cy, r, paint);
        paint.setAlpha(80); paint.setStrokeWidth(sw * 2.0f); canvas.drawCircle(cx, cy, r, paint);
        paint.setAlpha(255); paint.setStrokeWidth(sw);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // r is the full shorter side, not a radius, and every size below is a fraction of it, so a
        // 100 px orb has a 47 px halo and a 32.5 px sphere.
        float r = Math.min(w, h);
        String sym = getText().toString();
        canvas.save();

        if (kind == 1) {
            // ========= سايفر (حلقة خارجية مزخرفة وكرة داخلية) =========
            boolean square = "■".equals(sym);

            // 1) هالة توهج خارجي واسعة
            float haloR = r * 0.47f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.035f);
            paint.setColor(0xFF2C7BFF);
            glow(canvas, cx, cy, haloR);
            canvas.drawCircle(cx, cy, haloR, paint);

            // 2) الحلقة الحديدية الخارجية للسايفر
            paint.setStrokeWidth(r * 0.012f);
            paint.setColor(0xFF6FC4FF);
            canvas.drawCircle(cx, cy, haloR, paint);

            // 3) حلقة الأقواس النيون (تدور مع كل ضغطة)
            paint.setStrokeWidth(r * 0.020f);
            paint.setColor(0x884FA8FF);
            // The rotation is wrapped in its own save and restore, so only the arcs turn and the
            // sphere and centre shape stay still.
            canvas.save();
            canvas.rotate(spin, cx, cy); // تدوير الأقواس مع كل ضغطة
            // Arcs start every 15 degrees and each sweeps 9, which leaves 6-degree gaps.
            int arcs = 24; float arcR = r * 0.40f;
            for (int i = 0; i < arcs; i++) {
                float start = i * (360f / arcs);
                RectF arc = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
                canvas.drawArc(arc, start, 9f, false, paint);
            }
            canvas.restore();

            // 4) الكرة الداخلية (Spectral Core Sphere)
            paint.setStyle(Paint.Style.FILL);
            float sphereR = r * 0.325f;
            // The gradient centre sits 0.06r above the sphere's centre and has radius 0.34r. The
            // sphere's bottom edge is 0.385r from that centre, past the gradient's end, so CLAMP
            // fills it with the end colour.
            float hlY = cy - (r * 0.06f); // مركز التدرّج أعلى المركز قليلاً

            // تدرّج لوني من لونين حسب الرمز
            int[] cols = square ? new int[]{0xFFB4182B, 0xFF7A0E1C} : new int[]{0xFFF0414F, 0xFFC01428};
            paint.setShader(new RadialGradient(cx, hlY, r * 0.34f, cols, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, sphereR, paint);
            // Cleared because the shader would otherwise override the colour of the next strokes
            // on this shared paint.
            paint.setShader(null);

            // 5) حافة رفيعة للكرة
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.012f);
            paint.setColor(0xFFFF8E9A);
            canvas.drawCircle(cx, cy, sphereR, paint);

            // 6) شكل بسيط داخل المركز (مربع أو دائرة)
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            if (square) {
                float half = r * 0.09f;
                RectF rc = new RectF(cx - half, cy - half, cx + half, cy + half);
                canvas.drawRoundRect(rc, r * 0.020f, r * 0.020f, paint); // مربع بزوايا دائرية
            } else {
                canvas.drawCircle(cx, cy, r * 0.10f, paint); // دائرة بيضاء
            }
        } else {
            // ========= ممسك زر عادي =========
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.05f);
            paint.setColor(on ? 0xFF2C7BFF : 0xFF1A3C8C);
            float radius = r * 0.44f;
            glow(canvas, cx, cy, radius);
            canvas.drawCircle(cx, cy, radius, paint);                 // الإطار (بتوهج)
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(cx - r * 0.1f, cy - r * 0.12f, r * 0.5f,
                on ? new int[]{0xFF3C8CFF, 0xFF1352CC} : new int[]{0xFF0E1F4E, 0xFF060E26},
                null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r * 0.42f, paint);              // التمويه الداخلي
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.03f);
            paint.setColor(on ? 0xFF7CD0FF : 0xFF2A4C9A);
            canvas.drawCircle(cx, cy, r * 0.42f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            boolean dot = "●".equals(sym);
            // One character gets 0.38r, two get 0.30r, three get 0.25r and four or more get 0.20r;
            // an empty text also takes 0.38r. With r at 120, "OK" is drawn at 36 px.
            float size = r * (sym.length() > 3 ? 0.20f : sym.length() > 2 ? 0.25f : sym.length() == 2 ? 0.30f : 0.38f);
            paint.setTextSize(size);
            // The dot symbol is painted as a circle of radius 0.10r rather than as a glyph, so the
            // text size does not affect it.
            if (dot) {
                canvas.drawCircle(cx, cy, r * 0.10f, paint);
            } else {
                Paint.FontMetrics fm = paint.getFontMetrics();
                canvas.drawText(sym, cx, cy - (fm.ascent + fm.descent) / 2f, paint);
            }
        }
        canvas.restore();
    }
}
