package com.tormero.fpsmanager.rec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tormero.fpsmanager.core.AppLog;

import java.util.ArrayList;
import java.util.Arrays;

// Full-screen pen overlay used while recording. It is added inert (touches pass through);
// setOn makes it touchable so strokes can be drawn, setOff clears the drawing and makes it
// inert again.
public class RecPen {

    /**
     * Mode values for setOn. Only ARROW is tested anywhere, so any other value draws and logs as
     * free.
     */
    public static final int FREE = 1;
    public static final int ARROW = 2;

    private final Context ctx;
    private WindowManager wm;
    private PenView view;
    private boolean attached = false;
    /**
     * Volatile because it is read outside these calls. It is true only after a successful switch
     * to touchable.
     */
    public volatile boolean on = false;
    // Drawing mode: FREE keeps strokes as drawn; ARROW recognizes shapes/arrows on lift.
    public volatile int mode = FREE;

    public RecPen(Context c) { this.ctx = c; }

    private int dp(float v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }

    /** Add the full-screen draw layer, inert (FLAG_NOT_TOUCHABLE). setOn clears the
     *  not-touchable flag; setOff sets it back so fingers reach the app underneath. */
    public void attach(WindowManager wm) {
        // Stored before the try, so detach can reach it even if adding the view fails. detach also
        // checks view, so a failed attach removes nothing.
        this.wm = wm;
        try {
            view = new PenView(ctx);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            // Draw into the cutout area as well; ignored where unsupported.
            try {
                // This field exists from API 28. On older platforms the access throws an Error,
                // which Throwable catches, and the layer is added without it.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } catch (Throwable ignored) {}
            wm.addView(view, lp);
            attached = true;
            // The layer is added with FLAG_NOT_TOUCHABLE, so it starts off.
            on = false;
            AppLog.add("rec", "pen layer added (inert)");
        } catch (Throwable e) {
            // On any failure view stays null and attached false, so setOn, setOff and clear do
            // nothing afterwards.
            AppLog.add("rec", "pen layer failed " + e);
            view = null;
            attached = false;
        }
    }

    /** Make the layer touchable so it receives the finger and draws in the given mode. */
    public void setOn(int m) {
        // The mode is stored before the checks, so it holds even when the layer is missing or the
        // update fails.
        mode = m;
        if (!attached || view == null) { AppLog.add("rec", "pen on skipped, layer missing"); return; }
        try {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            // While this flag is clear the overlay takes every touch and the app underneath
            // receives none.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;   // consume finger = clean path
            wm.updateViewLayout(view, lp);
            // This runs after the window update. If that update throws, the view keeps its
            // previous mode.
            view.setMode(m);
            on = true;
            AppLog.add("rec", "pen on mode=" + (m == ARROW ? "arrow" : "free"));
        } catch (Throwable e) { AppLog.add("rec", "pen on failed " + e); }
    }

    public void setOff() {
        // Without a layer only the flag is reset. There is nothing to clear or update.
        if (!attached || view == null) { on = false; return; }
        try {
            // Turning off wipes every drawing, then drops back to non-touchable.
            view.clearAll();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wm.updateViewLayout(view, lp);
            on = false;
            AppLog.add("rec", "pen off, drawing cleared");
        } catch (Throwable e) { AppLog.add("rec", "pen off failed " + e); }
    }

    /** Clear every stroke while keeping the pen on. */
    public void clear() {
        // Touchability and mode are left unchanged.
        if (view != null) { view.clearAll(); AppLog.add("rec", "pen cleared, still drawing"); }
    }

    public void detach() {
        // Removal errors are swallowed and the fields are always reset, so calling detach twice,
        // or after a failed attach, is harmless.
        try { if (wm != null && view != null) wm.removeView(view); } catch (Throwable ignored) {}
        view = null; attached = false; on = false;
    }

    private static class PenView extends View {
        private final Paint sp; private final Paint fp;   // stroke / fill (filled arrow head)
        /**
         * done and filled are parallel lists. filled[i] selects the fill paint for done[i], so
         * every add must push to both.
         */
        private final ArrayList<Path> done = new ArrayList<>();
        private final ArrayList<Boolean> filled = new ArrayList<>();
        private Path live; private float lastX, lastY;
        // Raw x,y pairs of the current stroke, stored flat in a growable primitive array.
        private float[] pts = new float[256]; private int pointCount = 0;
        // Live drawing mode (synced from RecPen.setOn). FREE keeps the strokes as drawn;
        // ARROW passes each stroke through cleanup() on lift to recognize a shape or arrow.
        private int mode = FREE;

        private final float dens; private final float STROKE;   // STROKE in pixels, 5dp

        PenView(Context c) {
            super(c);
            // Scale the stroke by density so it has the same physical thickness everywhere.
            dens = c.getResources().getDisplayMetrics().density;
            STROKE = 5f * dens;
            sp = new Paint(Paint.ANTI_ALIAS_FLAG); sp.setStyle(Paint.Style.STROKE); sp.setStrokeWidth(STROKE);
            sp.setStrokeCap(Paint.Cap.ROUND); sp.setStrokeJoin(Paint.Join.ROUND); sp.setColor(0xFFFF2D55);
            fp = new Paint(Paint.ANTI_ALIAS_FLAG); fp.setStyle(Paint.Style.FILL); fp.setColor(0xFFFF2D55);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        void setMode(int m) { mode = m; }

        // Wipe every finished and in-progress stroke and repaint.
        void clearAll() {
            done.clear(); filled.clear(); live = null;
            pointCount = 0;
            invalidate();
        }

        private void addPoint(float x, float y) {
            // ensure room for 2 more floats; double the array if needed
            if (pointCount + 2 > pts.length) pts = Arrays.copyOf(pts, pts.length * 2);
            pts[pointCount++] = x; pts[pointCount++] = y;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A second DOWN before UP drops the unfinished stroke without keeping it.
                    live = new Path(); live.moveTo(e.getX(), e.getY());
                    pointCount = 0;
                    addPoint(e.getX(), e.getY());
                    lastX = e.getX(); lastY = e.getY();
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A MOVE with no preceding DOWN is ignored.
                    if (live == null) break;
                    // record every historical sample + the newest point
                    for (int i = 0; i < e.getHistorySize(); i++) {
                        // Samples batched since the last event. Skipping them would make fast
                        // strokes angular and leave gaps in pts.
                        float hx = e.getHistoricalX(i);
                        float hy = e.getHistoricalY(i);
                        live.lineTo(hx, hy);
                        addPoint(hx, hy);
                    }
                    float nx = e.getX();
                    float ny = e.getY();
                    live.lineTo(nx, ny);
                    addPoint(nx, ny);
                    // repaint only the new segment's bounding box, padded by the stroke width
                    float margin = STROKE * 2f + 4f;
                    invalidate((int) (Math.min(lastX, nx) - margin), (int) (Math.min(lastY, ny) - margin),
                               (int) (Math.max(lastX, nx) + margin), (int) (Math.max(lastY, ny) + margin));
                    lastX = nx; lastY = ny;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL both finish the stroke, so a cancelled stroke is kept or
                    // classified like a lifted one.
                    if (live == null) break;
                    addPoint(e.getX(), e.getY());
                    if (mode == ARROW) {
                        // ARROW: recognize the drawing and replace it with a clean
                        // circle / oval / rectangle / arrow, or keep it as drawn.
                        cleanup();
                    } else {
                        done.add(live); filled.add(false);     // FREE: keep the stroke exactly as drawn
                    }
                    // From here only finished paths are painted.
                    live = null;
                    invalidate();
                    break;
                // Other actions, such as extra pointers, are consumed and ignored. Only the first
                // pointer's coordinates are ever used.
                default: return true;
            }
            return true;
        }

        // Classifies the finished stroke: a closed loop becomes a box, circle or oval when it
        // fits one well enough; a mostly straight stroke becomes an arrow with a filled head;
        // anything else is kept as drawn.
        private void cleanup() {
            // DOWN and UP add one point each, so a tap with no MOVE gives 4 floats and lands here.
            if (pointCount < 6) {                  // fewer than 3 points: not a stroke
                done.add(live); filled.add(false);
                return;
            }
            // one pass for bbox and path length
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float length = 0f;
            for (int i = 0; i + 1 < pointCount; i += 2) {
                float ax = pts[i], ay = pts[i + 1];
                if (ax < minX) minX = ax; if (ax > maxX) maxX = ax;
                if (ay < minY) minY = ay; if (ay > maxY) maxY = ay;
                // Polyline length summed over consecutive recorded points.
                if (i >= 2) length += (float) Math.hypot(ax - pts[i - 2], ay - pts[i - 1]);
            }
            // Start and end are the first and last recorded points.
            float sx = pts[0], sy = pts[1], ex = pts[pointCount - 2], ey = pts[pointCount - 1];
            float chord = (float) Math.hypot(ex - sx, ey - sy);
            float w = maxX - minX, h = maxY - minY;

            // At density 3 the threshold is 72px.
            if (length < 24 * dens) {              // a dot / tiny scribble — leave as-is
                done.add(live); filled.add(false);
                return;
            }

            // closed loop: end point near the start and a bounding box of some size
            if (chord < length * 0.35f && w > 12 * dens && h > 12 * dens) {
                // keep as drawn unless it fits a box or an oval closely enough
                 float fitErr = Math.min(rectErr(minX, minY, maxX, maxY), ovalErr(minX, minY, maxX, maxY));
                 // Holds the better of the box and oval fits, relative to the mean side. For a
                 // 200x200 loop, a mean deviation above 22px keeps it as drawn.
                 if (fitErr > 0.11f) {
                     done.add(live); filled.add(false);  // “as drawn” — drawn shape kept
                     AppLog.add("rec", "shape as-drawn fit=" + fitErr);
                 }
                 else {
                      Path shape = new Path();
                 // enough points near the bbox corners: draw a sharp rectangle instead of an oval
                     if (cornerScore(minX, minY, maxX, maxY) > 0.09f) {
                         // Chosen when more than 9% of the points lie near a corner.
                         shape.addRect(new RectF(minX, minY, maxX, maxY), Path.Direction.CW);
                           AppLog.add("rec", "shape box " + Math.round(w) + "x" + Math.round(h));
                          }
                      else {
                        float cx = (minX + maxX) / 2f, cy = (minY + maxY) / 2f;
                        // h exceeds 12dp on this path, so the division is safe.
                        float ratio = w / h;
                        // nearly square bounds: circle, else oval
                        if (ratio > 0.78f && ratio < 1.28f) {
                            // The radius is the mean of the half-width and half-height. A 200x180
                            // box gives 95.
                            shape.addCircle(cx, cy, (w + h) / 4f, Path.Direction.CW);
                            AppLog.add("rec", "shape circle " + Math.round(w) + "x" + Math.round(h));
                        } else {
                              shape.addOval(new RectF(minX, minY, maxX, maxY), Path.Direction.CW);
                              AppLog.add("rec", "shape oval " + Math.round(w) + "x" + Math.round(h));
                          }
                       }
                    // The recognized shape replaces the raw stroke, which is discarded.
                    done.add(shape); filled.add(false);
                 }
                // Covers both branches, so a closed loop never becomes an arrow.
                return;
            }

            // mostly straight stroke: replace with a clean arrow
            if (chord > 0.7f * length) {
                // Reached when the chord exceeds 70% of the length. Between that and the
                // closed-loop test, the stroke is kept as drawn.
                Path a = new Path();
                a.moveTo(sx, sy); a.lineTo(ex, ey);
                done.add(a); filled.add(false);
                float ang = (float) Math.atan2(ey - sy, ex - sx);
                // Since STROKE is 5dp, STROKE*4 (20dp) always wins. At density 2 that is 40px
                // versus 36px.
                float head = Math.max(STROKE * 4f, 18f * dens);
                // Half-angle of the head in radians, on each side of the shaft.
                float wing = 0.45f;
                AppLog.add("rec", "shape arrow len=" + Math.round(length));
                Path arrowHead = new Path();   // filled arrow head at the tip
                arrowHead.moveTo(ex, ey);
                // Subtracting steps back from the tip along the shaft direction, turned by plus or
                // minus wing.
                arrowHead.lineTo(ex - head * (float) Math.cos(ang + wing), ey - head * (float) Math.sin(ang + wing));
                arrowHead.lineTo(ex - head * (float) Math.cos(ang - wing), ey - head * (float) Math.sin(ang - wing));
                arrowHead.close();
                // true makes onDraw use the fill paint for this path.
                done.add(arrowHead); filled.add(true);
                return;
            }

            // fallback: keep the doodle as drawn
            done.add(live); filled.add(false);
        }

        // Normalizer: mean of the bbox sides, at least 1.
        private float norm(float minX, float minY, float maxX, float maxY) {
            // The floor of 1 avoids dividing by zero for a flat box.
            return Math.max(((maxX - minX) + (maxY - minY)) / 2f, 1f);
        }
        // Mean normalized distance of the points from the bbox outline.
        private float rectErr(float minX, float minY, float maxX, float maxY) {
            float n = norm(minX, minY, maxX, maxY);
            double sum = 0; int c = 0;
            for (int i = 0; i + 1 < pointCount; i += 2) {
                float px = pts[i], py = pts[i + 1];
                float dx = Math.max(0, Math.max(minX - px, px - maxX));
                float dy = Math.max(0, Math.max(minY - py, py - maxY));
                // Points inside are measured to the nearest edge and points outside to the box.
                // Both are zero on the outline.
                float dist = (dx > 0 || dy > 0)                 // OUTSIDE
                        ? (float) Math.hypot(dx, dy)
                        : Math.min(Math.min(px - minX, maxX - px),   // inside: distance to the
                                Math.min(py - minY, maxY - py));   // nearest edge
                sum += dist / n; c++;
            }
            // 9 is far above the 0.11 cut-off, so an empty stroke never counts as a fit.
            return c == 0 ? 9f : (float) (sum / c);
        }
        // Mean normalized deviation of the points from the ellipse inscribed in the bbox.
        private float ovalErr(float minX, float minY, float maxX, float maxY) {
            float cx = (minX + maxX) / 2f, cy = (minY + maxY) / 2f;
            // Floors of 1 avoid dividing by zero for a flat box.
            float a = Math.max((maxX - minX) / 2f, 1f), b = Math.max((maxY - minY) / 2f, 1f);
            float r = Math.min(a, b);
            float n = norm(minX, minY, maxX, maxY);
            double sum = 0; int c = 0;
            for (int i = 0; i + 1 < pointCount; i += 2) {
                // Zero on the ellipse, negative inside, positive outside. Scaling by r gives
                // roughly pixels, and dividing by n matches rectErr's scale.
                double e = Math.sqrt(Math.pow((pts[i] - cx) / a, 2) + Math.pow((pts[i + 1] - cy) / b, 2)) - 1.0;
                sum += Math.abs(e) * r / n; c++;
            }
            return c == 0 ? 9f : (float) (sum / c);
        }

        // Fraction of points lying near one of the bbox corners.
        private float cornerScore(float minX, float minY, float maxX, float maxY) {
            // 20% of the shorter side. A 200x100 box gives a 20px radius around each corner.
            float tol = Math.min(maxX - minX, maxY - minY) * 0.2f;
            int total = 0, hit = 0;
            for (int i = 0; i + 1 < pointCount; i += 2) {
                float px = pts[i], py = pts[i + 1];
                float dTL = (float) Math.hypot(px - minX, py - minY);
                float dTR = (float) Math.hypot(px - maxX, py - minY);
                float dBR = (float) Math.hypot(px - maxX, py - maxY);
                float dBL = (float) Math.hypot(px - minX, py - maxY);
                if (Math.min(Math.min(dTL, dTR), Math.min(dBR, dBL)) <= tol) hit++;
                total++;
            }
            return total == 0 ? 0f : (float) hit / total;
        }

        @Override protected void onDraw(Canvas cv) {
            // Both lists are indexed together, so their sizes must match.
            for (int i = 0; i < done.size(); i++) cv.drawPath(done.get(i), filled.get(i) ? fp : sp);
            if (live != null) cv.drawPath(live, sp);
        }
    }
}
