/*
 * Draws a round, glassy button with a label and a ring that repeatedly expands out of it and
 * fades. A looping animator drives the ring's progress while the view is attached to a window, and
 * touch events scale the view down and brighten its rim while pressed. Its measured size is always
 * a fixed square derived from sizeDp, and label size and offset scale with the actual width
 * relative to 76dp.
 */
package com.tormero.fpsmanager.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class GlassPulse extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final String label;
  private final int sizeDp;
  private final float density;

  /**
   * progress is the ring animation fraction 0..1 set by the animator; press is 1 while a finger is
   * down, else 0.
   */
  private float progress = 0f;
  private float press = 0f;
  private ValueAnimator animator;

  public GlassPulse(Context c, String label, int sizeDp) {
    super(c);
    this.label = label;
    this.sizeDp = sizeDp;
    this.density = c.getResources().getDisplayMetrics().density;
    setClickable(true);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A new looping 2.4 s animator is created on each attach and cancelled on detach, so no update
    // callbacks keep invalidating a view that is off the window.
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(2400);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(a -> {
      progress = (float) a.getAnimatedValue();
      invalidate();
    });
    animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (animator != null) animator.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    int a = e.getActionMasked();
    if (a == MotionEvent.ACTION_DOWN) {
      press = 1f;
      animate().scaleX(0.93f).scaleY(0.93f).setDuration(70).start();
      invalidate();
    } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
      press = 0f;
      animate().scaleX(1f).scaleY(1f).setDuration(200).start();
      invalidate();
    }
    // Delegates to super so the clickable view still produces click events.
    return super.onTouchEvent(e);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth(), h = getHeight();
    float cx = w / 2f, cy = h / 2f;
    // Example: sizeDp 76 at density 2 makes w 152, cx 76, baseR about 58 and scale 1.
    float baseR = 0.763f * cx;
    float scale = w / (76f * density);

    
    // Ring grows from the glass edge to 1.5dp inside the view bound as progress goes 0 to 1, while
    // its alpha falls from 150 to 0.
    float rr = baseR + (cx - baseR - 1.5f * density) * progress;
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.6f * density);
    paint.setColor(0xFFBFEAFF);
    paint.setAlpha((int) (150 * (1f - progress)));
    canvas.drawCircle(cx, cy, rr, paint);
    
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new RadialGradient(
        cx - baseR * 0.25f, cy - baseR * 0.35f, baseR * 1.3f,
        new int[]{0x66FFFFFF, 0x333DB8FF, 0x2205122E},
        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
    canvas.drawCircle(cx, cy, baseR, paint);

    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.4f * density);
    paint.setColor(0xFFDDF3FF);
    paint.setAlpha(press > 0f ? 230 : 150);
    canvas.drawCircle(cx, cy, baseR - 0.7f * density, paint);

    paint.setStrokeWidth(2.2f * density);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(0xFFFFFFFF);
    paint.setAlpha(120);
    float r = baseR * 0.72f;
    // Glossy highlight over the upper-left, from 205 to 275 degrees.
    canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 205f, 70f, false, paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
    paint.setColor(0xFFFFFFFF);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextSize(12f * density * scale);
    // The blue shadow gives the label a glow and is cleared afterwards so it does not carry over
    // to the shapes drawn on the next frame.
    paint.setShadowLayer(5f * density, 0, 0, 0xFF3DB8FF);
    canvas.drawText(label, cx, cy + 4.2f * density * scale, paint);
    paint.clearShadowLayer();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the parent's measure specs.
    int s = (int) (sizeDp * density);
    setMeasuredDimension(s, s);
  }
}
