/*
 * Draws a speed-test gauge: a 240-degree arc scaled through fixed Mbps marks, with a glowing value
 * arc, a needle and centred text. Callers drive it through setValue, setMode, setConnecting,
 * setIdle and reset; these only store state and invalidate, and onDraw does all drawing and
 * easing. Rings, track, ticks and labels are rendered into a cached bitmap on the first draw after
 * a size change, together with the geometry fields every later draw reuses. A spinning connecting
 * indicator, an idle glow shown while the value is near zero, and the eased value arc share the
 * canvas, each requesting its own next frame.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;

import com.tormero.fpsmanager.I;

public class GaugeView extends View {

  /**
   * Scale breakpoints in Mbps. Each adjacent pair gets an equal ninth of the arc, so the scale is
   * non-linear and frac relies on these staying ascending.
   */
  private static final float[] MARKS = {0, 1, 5, 10, 20, 50, 100, 250, 500, 1000};
  private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bigPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final RectF arc = new RectF();
  private final Matrix sweepMatrix = new Matrix();

  private Bitmap stat;
  private Shader sweep;

  /**
   * shown eases toward target, both fractions 0..1 of the arc. W, H, cx, cy, R and diameter are
   * set by geom, which runs only when the static bitmap is rebuilt.
   */
  private float shown = 0f, target = 0f, spin = 0f, W, H, cx, cy, R, diameter;
  private int color1 = 0xFF1E6BFF, color2 = 0xFF3DEBFF;
  private String phase = "", unit = "Mbps", bigText = "0";
  private float strokeWidth;
  private boolean connecting = false;
  /**
   * idleTarget is the accent requested by setIdle and idleCur is the colour actually drawn, faded
   * toward it on each idle frame; an idleTarget of 0 turns idle mode off.
   */
  private int idleTarget = 0, idleCur = 0;
  private float idleSpin = 0f;
  private int idleStyle = 0;

 
  /**
   * Colours the cached sweep shader was built from, so onDraw rebuilds it only when setMode
   * changes them.
   */
  private int cachedC1 = -1, cachedC2 = -1;

  public GaugeView(Context c) {
    super(c);
  }

  /**
   * Maps Mbps to an arc fraction by finding the segment that holds the clamped value and
   * interpolating inside it. Example: 7.5 stops at i=3 (lo 5, hi 10), giving (2 + 0.5) / 9 ≈
   * 0.278. Values at or below 0 give 0 and 1000 or more give 1. NaN passes both clamps, fails
   * every comparison and returns 1.
   */
  public static float frac(float mbps) {
    float v = Math.max(0f, Math.min(1000f, mbps));
    for (int i = 1; i < MARKS.length; i++) {
      if (v <= MARKS[i]) {
        float lo = MARKS[i - 1], hi = MARKS[i];
        return (i - 1 + (v - lo) / (hi - lo)) / (MARKS.length - 1);
      }
    }
    return 1f;
  }

  public void setMode(int primary, int secondary, String phase) {
    color1 = primary;
    color2 = secondary;
    this.phase = phase;
    invalidate();
  }

  /**
   * Style 0 selects the default sine pulse in onDraw.
   */
  public void setIdle(int accent, String label) {
    setIdle(accent, label, 0);
  }

  /**
   * A zero accent disables idle mode and clears the drawn colour. The first non-zero accent is
   * used directly, so there is no fade in from black; later accents fade via lerp in onDraw. The
   * label is stored only when the accent is non-zero and is later drawn under the number.
   */
  public void setIdle(int accent, String label, int style) {
    idleStyle = style;
    idleTarget = accent;
    if (accent == 0) {
      idleCur = 0;
    } else {
      if (idleCur == 0) idleCur = accent;
      phase = label;
    }
    invalidate();
  }

  /**
   * Interpolates each of the four ARGB bytes separately, alpha included, and masks after shifting
   * so negative ints decode correctly. Example: blue channel 0 toward 255 with t 0.08 gives
   * round(20.4) = 20.
   */
  private static int lerp(int a, int b, float t) {
    int r = 0;
    for (int s = 0; s <= 24; s += 8) {
      int ca = (a >> s) & 255, cb = (b >> s) & 255;
      r |= (Math.round(ca + (cb - ca) * t) & 255) << s;
    }
    return r;
  }

  public void setConnecting(boolean on) {
    connecting = on;
    invalidate();
  }

  /**
   * Skips the redraw when the text is unchanged and target already lies within onDraw's snap
   * threshold of shown. target is still updated in that case. bigText must not be null, because
   * equals is called on it.
   */
  public void setValue(float mbps, String bigText) {
    connecting = false;
    target = frac(mbps);
    if (bigText.equals(this.bigText) && Math.abs(target - shown) <= 0.0015f) return;
    this.bigText = bigText;
    invalidate();
  }

  /**
   * shown is set as well as target, so the arc drops to zero without easing. Zeroing idleCur makes
   * the idle colour fade in again from transparent, while idleTarget is kept so idle mode stays
   * enabled.
   */
  public void reset() {
    idleCur = 0;
    target = 0;
    shown = 0;
    bigText = "0";
    phase = "";
    connecting = false;
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Both caches depend on geometry: the bitmap on the size, the shader on cx and cy. Clearing
    // them forces onDraw to call buildStatic, which re-runs geom.
    stat = null;
    sweep = null; 
  }

  /**
   * Example: a 500x600 view gives diameter 500, cx 250, cy 310 (nudged down by 2%), R 200 and
   * strokeWidth 35.
   */
  private void geom() {
    W = getWidth();
    H = getHeight();
    diameter = Math.min(W, H);
    cx = W / 2f;
    cy = H / 2f + diameter * 0.02f;
    R = diameter * 0.4f;
    strokeWidth = diameter * 0.07f;
    arc.set(cx - R, cy - R, cx + R, cy + R);
  }

  private void buildStatic() {
    geom();
    stat = Bitmap.createBitmap((int) W, (int) H, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(stat);

    
    stroke.setShader(null);
    stroke.setStyle(Paint.Style.STROKE);
    stroke.setStrokeWidth(diameter * 0.008f);
    stroke.setColor(0x553DB8FF);
    g.drawCircle(cx, cy, diameter * 0.475f, stroke);
    stroke.setColor(0x333DB8FF);
    g.drawCircle(cx, cy, diameter * 0.44f, stroke);

   
    stroke.setStrokeCap(Paint.Cap.ROUND);
    stroke.setStrokeWidth(strokeWidth);
    stroke.setColor(0x33224A99);
    // Track runs clockwise from 150 degrees, past three o'clock, to 390. This is the span the
    // value arc fills.
    g.drawArc(arc, 150f, 240f, false, stroke);
    stroke.setStrokeCap(Paint.Cap.BUTT);

    
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(diameter * 0.032f);
    textPaint.setColor(0xFF9FC0F0);
    for (int i = 0; i < MARKS.length; i++) {
      // Ticks are spaced 240/9 degrees apart. Example: i=3 sits at 150 + 80 = 230 degrees. Labels
      // sit further inside the arc than the ticks.
      double a = Math.toRadians(150 + 240.0 * i / (MARKS.length - 1));
      float r1d = R - strokeWidth * 0.9f, r2d = R - strokeWidth * 0.55f;

      stroke.setStrokeWidth(diameter * 0.006f);
      stroke.setColor(0xAA7CB8FF);
      g.drawLine(cx + (float) Math.cos(a) * r1d, cy + (float) Math.sin(a) * r1d,
          cx + (float) Math.cos(a) * r2d, cy + (float) Math.sin(a) * r2d, stroke);

      float rt = R - strokeWidth * 1.55f;
      float x = cx + (float) Math.cos(a) * rt, y = cy + (float) Math.sin(a) * rt;
      String label = MARKS[i] >= 1000 ? "1k" : String.valueOf((int) MARKS[i]);
      g.drawText(label, x, y + textPaint.getTextSize() * 0.35f, textPaint);
    }

    
    bigPaint.setTextAlign(Paint.Align.CENTER);
    bigPaint.setTextSize(diameter * 0.045f);
    bigPaint.setColor(0xFF9FC0F0);
    bigPaint.setFakeBoldText(false);
    bigPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // A zero-width view cannot back a bitmap, so drawing waits until the view has been laid out.
    if (getWidth() == 0) return;
    if (stat == null) buildStatic();
    canvas.drawBitmap(stat, 0, 0, bitmapPaint);

    // Evaluated before shown is eased below, so it matches the idle branch test even though shown
    // changes later in this frame.
    boolean isIdle = idleTarget != 0 && !connecting && shown < 0.002f && target < 0.002f;

    if (connecting) {
      // Advances 6 degrees per frame and keeps requesting frames for as long as connecting stays
      // true. Two arcs drawn 180 degrees apart form the spinner.
      spin += 6f;
      stroke.setShader(null);
      stroke.setStyle(Paint.Style.STROKE);
      stroke.setStrokeCap(Paint.Cap.ROUND);
      stroke.setStrokeWidth(diameter * 0.05f);
      stroke.setColor(0x333DB8FF);
      canvas.drawArc(arc, spin, 90f, false, stroke);
      canvas.drawArc(arc, spin + 180f, 90f, false, stroke);
      stroke.setStrokeWidth(diameter * 0.02f);
      stroke.setColor(0xFF3DB8FF);
      canvas.drawArc(arc, spin, 90f, false, stroke);
      canvas.drawArc(arc, spin + 180f, 90f, false, stroke);
      postInvalidateOnAnimation();
    }

    if (idleTarget != 0 && !connecting && shown < 0.002f && target < 0.002f) {
      // Moves 8% of the remaining per-channel distance toward the accent on each idle frame.
      idleCur = lerp(idleCur, idleTarget, 0.08f);
      idleSpin += idleStyle == 1 ? 1.1f : 2.2f;
      float pulse;
      if (idleStyle == 2) {
        // Style 2 blinks between full and 0.1, toggling every 14 units of idleSpin (about 6 frames
        // at 2.2 per frame). Style 3 wobbles gently between 0.05 and 0.25. Other styles use a full
        // 0..1 sine, with a slower period for style 1.
        pulse = ((int) (idleSpin / 14f)) % 2 == 0 ? 1f : 0.1f;
      } else if (idleStyle == 3) {
        pulse = 0.15f + 0.10f * (float) Math.sin(idleSpin / 40f);
      } else {
        pulse = 0.5f + 0.5f * (float) Math.sin(idleSpin / (idleStyle == 1 ? 30f : 18f));
      }

      stroke.setShader(null);
      stroke.setStyle(Paint.Style.STROKE);
      stroke.setStrokeCap(Paint.Cap.ROUND);
      // setColor resets alpha from the colour, so setAlpha must come after it. With pulse 0..1,
      // the halo alpha ranges 35..70 and the core alpha 90..140.
      stroke.setColor(idleCur);
      stroke.setAlpha((int) (35 + 35 * pulse));
      stroke.setStrokeWidth(strokeWidth * 1.8f);
      canvas.drawArc(arc, 150f, 240f, false, stroke);
      stroke.setColor(idleCur);
      stroke.setAlpha((int) (90 + 50 * pulse));
      stroke.setStrokeWidth(strokeWidth);
      canvas.drawArc(arc, 150f, 240f, false, stroke);

      // Triangle wave: band climbs 0..240 and back over 480 units. The 36-degree highlight starts
      // 18 degrees behind it, clamped to the arc start.
      float band = (idleSpin * 1.5f) % 480f;
      if (band > 240f) band = 480f - band;
      // Style 4 draws two 80-degree arcs circling at three times idleSpin, each with a white
      // 30-degree highlight on its last 30 degrees.
      if (idleStyle == 4) { 
        float run = idleSpin * 3f;
        stroke.setColor(idleCur);
        stroke.setAlpha(255);
        stroke.setStrokeWidth(strokeWidth * 0.9f);
        canvas.drawArc(arc, run, 80f, false, stroke);
        canvas.drawArc(arc, run + 180f, 80f, false, stroke);
        stroke.setColor(0xFFFFFFFF);
        stroke.setAlpha(170);
        stroke.setStrokeWidth(strokeWidth * 0.35f);
        canvas.drawArc(arc, run + 50f, 30f, false, stroke);
        canvas.drawArc(arc, run + 230f, 30f, false, stroke);
      } else if (idleStyle != 3) { 
        stroke.setColor(0xFFFFFFFF);
        stroke.setAlpha(150);
        stroke.setStrokeWidth(strokeWidth * 0.6f);
        canvas.drawArc(arc, 150f + Math.max(0, band - 18f), 36f, false, stroke);
      }
      stroke.setAlpha(255);
      postInvalidateOnAnimation();
    }

    float diff = target - shown;
    boolean animating = Math.abs(diff) > 0.0015f;
    // Exponential ease: each frame closes 14% of the gap, then snaps once within 0.0015. Example:
    // 0 to 0.5 gives 0.07, then about 0.130.
    if (animating) shown += diff * 0.14f;
    else shown = target;

    if (shown > 0.002f) {
      if (sweep == null || cachedC1 != color1 || cachedC2 != color2) {
        // Colours run color1, color2, color1 around the full circle. Rotating the shader by 150
        // degrees aligns its start with the arc start, so the 240-degree arc ends two-thirds of
        // the way through the gradient.
        sweep = new SweepGradient(cx, cy,
            new int[]{color1, color2, color1}, new float[]{0f, 0.5f, 1f});
        sweepMatrix.reset();
        sweepMatrix.postRotate(150f, cx, cy);
        sweep.setLocalMatrix(sweepMatrix);
        cachedC1 = color1;
        cachedC2 = color2;
      }
      stroke.setStyle(Paint.Style.STROKE);
      stroke.setStrokeCap(Paint.Cap.ROUND);
      stroke.setShader(sweep);
      // Three passes (wide and faint, then medium, then full width and opaque) build a glow. With
      // a shader set, setAlpha modulates the gradient.
      stroke.setAlpha(40);
      stroke.setStrokeWidth(strokeWidth * 1.9f);
      canvas.drawArc(arc, 150f, 240f * shown, false, stroke);
      stroke.setAlpha(80);
      stroke.setStrokeWidth(strokeWidth * 1.4f);
      canvas.drawArc(arc, 150f, 240f * shown, false, stroke);
      stroke.setAlpha(255);
      stroke.setStrokeWidth(strokeWidth);
      canvas.drawArc(arc, 150f, 240f * shown, false, stroke);
      stroke.setShader(null);
    }

    // The needle runs from 45% of R out to just inside the track, drawn as a faint halo, a
    // coloured body and a thin white core. It is hidden while idle.
    if (!isIdle) {
      double ang = Math.toRadians(150f + 240f * shown);
      float tipR = R - strokeWidth * 1.0f;
      float rx = cx + (float) Math.cos(ang) * R * 0.45f, ry = cy + (float) Math.sin(ang) * R * 0.45f;
      float tx = cx + (float) Math.cos(ang) * tipR, ty = cy + (float) Math.sin(ang) * tipR;
      stroke.setStyle(Paint.Style.STROKE);
      stroke.setStrokeCap(Paint.Cap.ROUND);
      stroke.setColor(color2);
      stroke.setAlpha(70);
      stroke.setStrokeWidth(diameter * 0.04f);
      canvas.drawLine(rx, ry, tx, ty, stroke);
      stroke.setColor(color2);
      stroke.setStrokeWidth(diameter * 0.016f);
      canvas.drawLine(rx, ry, tx, ty, stroke);
      stroke.setColor(0xFFFFFFFF);
      stroke.setStrokeWidth(diameter * 0.007f);
      canvas.drawLine(rx, ry, tx, ty, stroke);
    }

    bigPaint.setTextAlign(Paint.Align.CENTER);
    bigPaint.setFakeBoldText(true);

    // Big center text
    bigPaint.setTextSize(isIdle ? diameter * 0.15f : diameter * 0.17f);
    // A translucent stroked pass under the white fill outlines the number with color2.
    bigPaint.setStyle(Paint.Style.STROKE);
    bigPaint.setStrokeWidth(diameter * 0.02f);
    bigPaint.setColor(color2);
    bigPaint.setAlpha(60);
    canvas.drawText(isIdle ? I.t("ابدأ") : bigText, cx, cy + diameter * 0.12f, bigPaint);
    bigPaint.setStyle(Paint.Style.FILL);
    bigPaint.setColor(0xFFFFFFFF);
    canvas.drawText(isIdle ? I.t("ابدأ") : bigText, cx, cy + diameter * 0.12f, bigPaint);

    
    bigPaint.setFakeBoldText(isIdle);
    bigPaint.setTextSize(diameter * (isIdle ? 0.045f : 0.05f));
    bigPaint.setColor(isIdle ? idleCur : color2);
    // The phase label above the number shows only outside idle mode. While connecting it shows a
    // fixed I.t string instead.
    if (!isIdle) canvas.drawText(connecting ? I.t("جاري الاتصال...") : phase, cx, cy - diameter * 0.12f, bigPaint);

    bigPaint.setFakeBoldText(false);
    bigPaint.setTextSize(diameter * 0.045f);
    bigPaint.setColor(isIdle ? idleCur : 0xFF9FC0F0);
    // While idle, the bottom line shows the setIdle label in the idle colour; otherwise it shows
    // the unit.
    canvas.drawText(isIdle ? phase : unit, cx, cy + diameter * 0.27f, bigPaint);

    // Only the value ease requests a frame here; the connecting and idle branches post their own
    // frames.
    if (animating) postInvalidateOnAnimation();
  }
}
