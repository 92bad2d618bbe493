package com.tormero.fpsmanager.rec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tormero.fpsmanager.core.AppLog;

/**
 * زر اللقطة المهمة العايم: ضغطة تحفظ آخر ثواني (onSave على ثريد لوحده)، والسحب يحرّكه.
 * لونه أحمر وقت ما الحلقة بتسجّل ورمادي وهي واقفة. كل شغل الواجهة على الـ main looper،
 * لأن setRecording بتتنادى من ثريد الحلقة.
 */
class MomentButton {
    private final Context ctx;
    private final Runnable onSave;
    private final Handler h = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private Dot view;
    private WindowManager.LayoutParams lp;
    private volatile boolean recording = false;

    MomentButton(Context c, Runnable onSave) { this.ctx = c; this.onSave = onSave; }

    private int dp(float v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }

    void show() {
        h.post(() -> {
            if (view != null) return;
            try {
                wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                view = new Dot(ctx);
                lp = new WindowManager.LayoutParams(dp(52), dp(52),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.x = dp(10); lp.y = dp(160);
                // The same drag-or-tap rule as the recording controls: more than 10 dp of travel
                // is a drag, anything less is a tap that saves.
                final float[] s = new float[4]; final boolean[] drag = {false};
                view.setOnTouchListener((v, e) -> {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            s[0] = e.getRawX(); s[1] = e.getRawY(); s[2] = lp.x; s[3] = lp.y; drag[0] = false; return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = e.getRawX() - s[0], dy = e.getRawY() - s[1];
                            if (Math.abs(dx) + Math.abs(dy) > dp(10)) drag[0] = true;
                            // END gravity: x counts from the right edge, so a drag to the right lowers it.
                            if (drag[0]) { lp.x = (int) (s[2] - dx); lp.y = (int) (s[3] + dy); try { wm.updateViewLayout(v, lp); } catch (Throwable ignored) {} }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (!drag[0]) v.performClick();
                            return true;
                    }
                    return true;
                });
                view.setOnClickListener(v -> {
                    RecArm.buzz(ctx);
                    // save copies files and drives the shell for seconds: never on the main thread.
                    new Thread(onSave, "moment-save").start();
                });
                wm.addView(view, lp);
                AppLog.add("moment", "button shown");
                // Kept out of the recording where the system allows it, like the recording controls.
                SkipShot.applyWhenReady(view, ok -> AppLog.add("moment", "skip: button " + (ok ? "excluded from capture" : "not excluded")));
            } catch (Throwable t) {
                AppLog.add("moment", "button failed " + t);
                view = null;
            }
        });
    }

    void hide() {
        h.post(() -> {
            if (view == null) return;
            try { wm.removeView(view); } catch (Throwable ignored) {}
            view = null;
        });
    }

    /** Called from the loop thread; the repaint is posted to the main looper. */
    void setRecording(boolean r) {
        recording = r;
        h.post(() -> { if (view != null) view.invalidate(); });
    }

    /** Round marker: red ring and dot while recording, grey while the loop waits. */
    private class Dot extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Dot(Context c) { super(c); setClickable(true); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), cx = w / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - dp(2);
            int col = recording ? 0xFFE03448 : 0xFF6B7A99;
            p.setStyle(Paint.Style.FILL); p.setColor(0xCC0B1F4D);
            c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.5f)); p.setColor(col);
            c.drawCircle(cx, cy, r - dp(1.5f), p);
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, r * 0.36f, p);
        }
    }
}
