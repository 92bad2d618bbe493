/*
 * Draws a round badge button on a Canvas and animates it on touch. The constructor fixes the glyph
 * kind and wraps the callback in a click listener. onDraw paints a glowing ring and a gradient
 * plate, then the glyph chosen by the kind, using glow and note as helpers. All drawing shares one
 * Paint, so each step sets the style, color and width it needs before drawing.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Round badge button drawn with Canvas. The kind selects the glyph: a layered
 * music note (0), a play chip (1), a paper plane (2) or a globe (any other value).
 */
public class LinkBtn extends View {
    /**
     * Shared by onDraw, glow and note, so its state carries over; note's round caps and joins stay
     * set for later strokes on this view.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int kind;

    /**
     * onClick must be non-null, or a click throws when it is run.
     */
    public LinkBtn(Context context, int kind, Runnable onClick) {
        super(context);
        this.kind = kind;
        setClickable(true);
        Waves.attach(this, 0xFF9FE0FF, true);
        setOnClickListener(view -> {
            Sfx.play("tap");
            onClick.run();
        });
    }

    /**
     * A press shrinks the view to 90% over 70 ms. Release or cancel restores it over 260 ms with
     * an overshoot, so it springs past full size before settling. Returning super's result keeps
     * the normal click delivery.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animate().scaleX(0.90f).scaleY(0.90f).setDuration(70).start();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate().scaleX(1f).scaleY(1f).setDuration(260)
                        .setInterpolator(new OvershootInterpolator(3f)).start();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws two wider, faint strokes in the current color: alpha 40 at 3.2 times the width and
     * alpha 80 at twice it. It then restores alpha 255 and the original width, so the caller's
     * next stroke is sharp. With width 5 the halo strokes are 16 and 10.
     */
    private void glow(Canvas canvas, float cx, float cy, float radius) {
        float sw = paint.getStrokeWidth();
        int color = paint.getColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAlpha(40);
        paint.setStrokeWidth(sw * 3.2f);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setAlpha(80);
        paint.setStrokeWidth(sw * 2.0f);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setAlpha(255);
        paint.setStrokeWidth(sw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // The smaller side serves as the badge diameter, so the badge fits a non-square view. For
        // a 100 by 100 view the plate radius is 44 and the ring width is 5.
        float r = Math.min(w, h);

        // Glowing outer ring, then a plate with a radial gradient fill and a thin rim.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * .05f);
        paint.setColor(0xFF2C7BFF);
        float plateR = r * .44f;
        glow(canvas, cx, cy, plateR);
        canvas.drawCircle(cx, cy, plateR, paint);
        paint.setStyle(Paint.Style.FILL);
        // The gradient centre sits 10 left and 12 up when r is 100. The shader is cleared right
        // after the fill so later strokes use plain colors.
        paint.setShader(new RadialGradient(cx - r * .10f, cy - r * .12f, r * .50f,
                new int[]{0xFF14264F, 0xFF050B1E}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r * .42f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * .03f);
        paint.setColor(0xFF7CD0FF);
        canvas.drawCircle(cx, cy, r * .42f, paint);

        // Glyph coordinates are fractions of s. At r of 100, s is 50 and the play chip is 62 wide
        // by 44 tall.
        float s = r * .50f;     // glyph size
        // The cyan layer goes left and the red layer right, each shifted by 1.8% of r. The white
        // note is drawn last, so it lands on top with colored edges showing.
        if (kind == 0) {
            note(canvas, cx - r * .018f, cy + s * .04f, s, 0xFF25F4EE); // cyan offset layer
        }
        if (kind == 0) {
            note(canvas, cx + r * .018f, cy + s * .04f, s, 0xFFFE2C55); // red offset layer
        }
        if (kind == 0) {
            note(canvas, cx, cy + s * .04f, s, 0xFFFFFFFF); // white main note
        } else if (kind == 1) {
            RectF chip = new RectF(cx - s * .62f, cy - s * .44f, cx + s * .62f, cy + s * .44f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFF3B30);
            canvas.drawRoundRect(chip, s * .22f, s * .22f, paint);
            Path play = new Path();
            play.moveTo(cx - s * .14f, cy - s * .20f);
            play.lineTo(cx + s * .24f, cy);
            play.lineTo(cx - s * .14f, cy + s * .20f);
            play.close();
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(play, paint);
        } else if (kind == 2) {
            Path wing = new Path();
            wing.moveTo(cx - s * .55f, cy - s * .05f);
            wing.lineTo(cx + s * .58f, cy - s * .44f);
            wing.lineTo(cx + s * .22f, cy + s * .48f);
            wing.lineTo(cx - s * .02f, cy + s * .10f);
            wing.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF3AC8FF);
            canvas.drawPath(wing, paint);

            // The crease is drawn after the fill, so it shows as a dark fold line over the wing.
            Path crease = new Path();
            crease.moveTo(cx - s * .02f, cy + s * .10f);
            crease.lineTo(cx + s * .58f, cy - s * .44f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * .028f);
            paint.setColor(0xFF0B2A4A);
            canvas.drawPath(crease, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * .034f);
            paint.setColor(0xFF52E6FF);
            // At s of 50 the globe radius is 26 and the equator oval is 52 by 22.
            float globeR = s * .52f;
            canvas.drawCircle(cx, cy, globeR, paint);
            canvas.drawOval(new RectF(cx - globeR, cy - s * .22f, cx + globeR, cy + s * .22f), paint);
            Path meridian = new Path();
            meridian.moveTo(cx, cy - globeR);
            meridian.lineTo(cx, cy + globeR);
            canvas.drawPath(meridian, paint);
        }
    }

    private void note(Canvas canvas, float tx, float ty, float s, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(s * .11f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // The save and restore keep the translate from leaking into later drawing.
        canvas.save();
        canvas.translate(tx, ty);
        canvas.drawCircle(-s * .09f, s * .18f, s * .15f, paint);

        Path stem = new Path();
        stem.moveTo(s * .06f, -s * .30f);
        stem.lineTo(s * .06f, s * .18f);
        canvas.drawPath(stem, paint);

        Path flag = new Path();
        flag.moveTo(s * .06f, -s * .30f);
        flag.cubicTo(s * .09f, -s * .14f, s * .18f, -s * .10f, s * .31f, -s * .10f);
        canvas.drawPath(flag, paint);
        canvas.restore();
    }
}
