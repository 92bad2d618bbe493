/*
 * Shows an overlay start button before a recording begins, lets the user pick an audio mode or
 * cancel from a popup menu beside it, and reports the outcome through static volatile flags.
 * waitStart runs on the caller's worker thread: it resets the flags, posts view creation to the
 * main looper, then polls every 100 ms until go or cancelReq is set, the fallback supplier returns
 * true, or ten minutes pass, and finally posts removal of the button and the menu. A tap on the
 * button calls toggleMenu, which builds or removes the menu on the main thread and keeps the
 * current one in menuView. Shake is a separate accelerometer listener that fires a callback after
 * three sharp jolts within a short window.
 */
package com.tormero.fpsmanager.rec;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.AppLog;

import java.util.function.BooleanSupplier;

/**
 * شريط الزر (Overlay) + قائمة الصوت + زر إغلاق ✕ + مفتاح "زر عائم" + Shake-stop.
 * الأزرار تُستثنى من الفيديو عبر SkipShot.
 */
public class RecArm {

    /**
     * armed is true from the start of waitStart until its wait loop ends; go means an audio mode
     * was chosen, picked holds that mode (-1 when none), and cancelReq means the close button was
     * pressed.
     */
    public static volatile boolean armed = false;
    public static volatile boolean go = false;
    public static volatile int picked = -1;
    public static volatile boolean cancelReq = false;
    /**
     * All overlay view work is posted here; because waitStart sleeps in a loop, calling it on the
     * main thread would keep these posted tasks from running until it returns.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when no menu is shown; it is read and written only from main-looper tasks and click
     * listeners, so toggling and cleanup see the same view.
     */
    private static View menuView = null;

    public static void buzz(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Waveform timings are 0 ms delay, 140 ms on, 90 ms off, 140 ms on, giving two pulses;
            // -1 means the pattern plays once.
            if (v != null) v.vibrate(VibrationEffect.createWaveform(new long[]{0, 140, 90, 140}, -1));
        } catch (Throwable e) { AppLog.add("rec", "vibrate failed " + e); }
    }

    public static boolean floatIcon(Context ctx) {
        // Defaults to true when the key was never stored, so the button is shown unless turned
        // off.
        return ctx.getSharedPreferences("rec_settings", Context.MODE_PRIVATE).getBoolean("float_icon", true);
    }

    @SuppressWarnings("deprecation")
    public static boolean waitStart(Context ctx, BooleanSupplier fallback) {
        // Resets every flag so a result left over from an earlier call cannot end this wait early.
        armed = true; go = false; picked = -1; cancelReq = false;
        // With the button turned off, this returns at once as if started, and picked stays -1.
        if (!floatIcon(ctx)) { armed = false; go = true; return true; }
        // One-element holder so the posted creation task can hand the view to the later removal
        // task; it stays null if permission is missing or adding fails.
        final View[] iconRef = new View[]{null};
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // Without overlay permission nothing here can set go, so the wait below ends only through
        // cancelReq, the fallback, or the timeout.
        if (Settings.canDrawOverlays(ctx)) {
            mainHandler.post(() -> {
                try {
                    final float d = ctx.getResources().getDisplayMetrics().density;
                    // A 72 dp square; with density 2.75 that is 198 px.
                    final int size = Math.round(72 * d);
                    View icon = new View(ctx) {
                        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        private final Path tri = new Path();
                        private RadialGradient fill, glow;
                        private float cx, cy, r;
                        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
                            // r leaves a 5 dp margin so the glow drawn out to cx fits between the
                            // disc and the edge; for 198 px at density 2.75, cx is 99 and r is
                            // 85.25.
                            cx = w / 2f; cy = h / 2f; r = Math.min(cx, cy) - 5 * d;
                            fill = new RadialGradient(cx, cy * 0.80f, r * 1.2f,
                                    new int[]{0xFF1F5FC8, 0xFF0B1F4D, 0xFF050B22},
                                    new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
                            // The glow is transparent up to 62% of cx, peaks at 80%, and fades out
                            // at the edge; with cx 99 the peak ring sits near 79 px.
                            glow = new RadialGradient(cx, cy, cx,
                                    new int[]{0x0052E6FF, 0x6652E6FF, 0x0052E6FF},
                                    new float[]{0.62f, 0.8f, 1f}, Shader.TileMode.CLAMP);
                            tri.reset();
                            // A right-pointing triangle spanning from 0.24r left of centre to
                            // 0.42r right of it, 0.38r above and below.
                            tri.moveTo(cx - r * 0.24f, cy - r * 0.38f);
                            tri.lineTo(cx + r * 0.42f, cy);
                            tri.lineTo(cx - r * 0.24f, cy + r * 0.38f);
                            tri.close();
                        }
                        // Draw order is glow disc, filled disc, outer stroke, thinner ring 4 dp
                        // inside, then the white triangle; the shader is cleared before the
                        // strokes because a set shader replaces the paint colour.
                        @Override protected void onDraw(Canvas c) {
                            p.setStyle(Paint.Style.FILL); p.setShader(glow);
                            c.drawCircle(cx, cy, cx, p);
                            p.setShader(fill); c.drawCircle(cx, cy, r, p);
                            p.setShader(null);
                            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f * d); p.setColor(0xFF52E6FF);
                            c.drawCircle(cx, cy, r, p);
                            p.setStrokeWidth(1.0f * d); p.setColor(0x88FFFFFF);
                            c.drawCircle(cx, cy, r - 4 * d, p);
                            p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF); p.setPathEffect(null);
                            c.drawPath(tri, p);
                        }
                    };
                    icon.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    // Scales from 1 to 1.07 over 900 ms and back, forever; the animator is kept as
                    // the view tag so cleanup can cancel it.
                    ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(icon,
                            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.07f),
                            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.07f));
                    pulse.setDuration(900); pulse.setRepeatCount(ObjectAnimator.INFINITE);
                    pulse.setRepeatMode(ObjectAnimator.REVERSE);
                    pulse.setInterpolator(new AccelerateDecelerateInterpolator());
                    pulse.start();
                    icon.setTag(pulse);

                    // Not focusable, so key input stays with the window behind; no-limits lets the
                    // button be dragged partly off screen.
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            android.graphics.PixelFormat.TRANSLUCENT);
                    lp.gravity = Gravity.TOP | Gravity.START; lp.x = Math.round(16 * d); lp.y = Math.round(220 * d);
                    // Touch state lives in arrays because the listener lambda can only capture
                    // effectively final locals.
                    final float[] dx = new float[1], dy = new float[1];
                    final int[] sx = new int[]{0, 0};
                    final boolean[] dragged = new boolean[]{false};
                    icon.setOnTouchListener((v, e) -> {
                        switch (e.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // The pulse is cancelled on the first touch and never restarted;
                                // the press shrinks the button to 0.88.
                                pulse.cancel(); v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(90).start();
                                dx[0] = e.getRawX(); dy[0] = e.getRawY();
                                sx[0] = lp.x; sx[1] = lp.y; dragged[0] = false;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                float mx = e.getRawX() - dx[0], my = e.getRawY() - dy[0];
                                // Movement counts as a drag once the summed x and y distance
                                // exceeds 14 dp (42 px at density 3); after that it stays a drag
                                // for the gesture.
                                if (Math.abs(mx) + Math.abs(my) > 14 * d) dragged[0] = true;
                                // The new position is the start position plus raw screen
                                // displacement, so moving the window does not shift the reference
                                // point.
                                if (dragged[0]) { lp.x = (int)(sx[0] + mx); lp.y = (int)(sx[1] + my); try { wm.updateViewLayout(v, lp); } catch (Throwable ignored) {} }
                                return true;
                            case MotionEvent.ACTION_UP:
                                v.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                                // Only a tap, not a drag, toggles the menu; lp is the live layout
                                // params, so the menu anchors to the button's current spot.
                                if (!dragged[0]) toggleMenu(ctx, wm, lp, d);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                v.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                                return true;
                        }
                        return true;
                    });
                    wm.addView(icon, lp); iconRef[0] = icon;
                    AppLog.add("rec", "start button shown");
                    // The callback passed to SkipShot.applyWhenReady only logs the boolean it
                    // receives.
                    SkipShot.applyWhenReady(icon, exc -> AppLog.add("rec", "skip: start button " + (exc ? "excluded from capture" : "not excluded")));
                } catch (Throwable ex) { AppLog.add("rec", "start button failed " + ex); }
            });
        } else AppLog.add("rec", "no overlay permission: start from the notification");

        // The wait is capped at 600,000 ms.
        long until = System.currentTimeMillis() + 10 * 60 * 1000L;
        while (!go && !cancelReq && !fallback.getAsBoolean() && System.currentTimeMillis() < until) {
            // Interrupts are swallowed, so the loop keeps polling until one of its conditions
            // holds.
            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
        }
        // Captured before cleanup; a cancel, fallback or timeout yields false unless go was
        // already set.
        boolean result = go;
        armed = false;
        // Removal is posted rather than done here because this runs on the worker thread.
        mainHandler.post(() -> {
            if (iconRef[0] != null) {
                try { Object t = iconRef[0].getTag(); if (t instanceof Animator) ((Animator) t).cancel(); } catch (Throwable ignored) {}
                try { wm.removeView(iconRef[0]); } catch (Throwable ignored) {}
            }
        });
        // Only on start, pause 600 ms so the posted removal can run before the caller continues.
        if (result) {
            try { Thread.sleep(600); } catch (InterruptedException ignored) {}
        }
        // A menu item or the close button already clears menuView; this covers a menu still open
        // at timeout or fallback.
        mainHandler.post(() -> {
            if (menuView != null) {
                try { wm.removeView(menuView); } catch (Throwable ignored) {}
                menuView = null;
            }
        });
        AppLog.add("rec", "armed result go=" + result);
        return result;
    }

    @SuppressWarnings("deprecation")
    private static void toggleMenu(Context ctx, WindowManager wm, WindowManager.LayoutParams anchor, float d) {
        mainHandler.post(() -> {
            try {
                if (menuView != null) {
                    try { wm.removeView(menuView); } catch (Throwable ignored) {}
                    menuView = null; return;
                }
                LinearLayout bar = new LinearLayout(ctx);
                bar.setOrientation(LinearLayout.VERTICAL);
                bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xEE0B1F4D);
                bg.setCornerRadius(11 * d);
                bg.setStroke(Math.round(1.2f * d), 0xFF52E6FF);
                bar.setBackground(bg);
                int pp = Math.round(5 * d), pv = Math.round(3 * d);
                bar.setPadding(pp, pv, pp, pv);

                String[] labels = {"صوت اللعبة", "صوت اللعبة والمايك", "المايك بس"};
                // Modes pair with labels by index; the middle entry ORs both audio flags.
                int[] modes = {ProjRecordService.AUDIO_INTERNAL, ProjRecordService.AUDIO_INTERNAL | ProjRecordService.AUDIO_MIC, ProjRecordService.AUDIO_MIC};

                TextView closeBtn = new TextView(ctx);
                closeBtn.setText("✕");
                closeBtn.setTextColor(0xFFFF6B6B);
                closeBtn.setTextSize(13);
                closeBtn.setGravity(Gravity.CENTER);
                int dp6 = Math.round(6 * d), dp2 = Math.round(2 * d);
                closeBtn.setPadding(dp6, dp2, dp6, dp2);
                closeBtn.setOnClickListener(v -> {
                    // Setting cancelReq ends the wait loop, and waitStart returns false because go
                    // stays unset.
                    cancelReq = true;
                    try { wm.removeView(menuView); } catch (Throwable ignored) {}
                    menuView = null;
                    AppLog.add("rec", "cancelled from menu");
                });
                bar.addView(closeBtn);

                for (int k = 0; k < labels.length; k++) {
                    final int mode = modes[k];
                    TextView tv = new TextView(ctx);
                    tv.setText(I.t(labels[k]));
                    tv.setTextColor(0xFFFFFFFF);
                    tv.setTextSize(11);
                    int ph = Math.round(7 * d), pvt = Math.round(5 * d);
                    tv.setPadding(ph, pvt, ph, pvt);
                    tv.setOnClickListener(v -> {
                        // picked is written before go; both are volatile, so a waiter that sees go
                        // true also sees the chosen mode.
                        picked = mode; go = true;
                        try { wm.removeView(menuView); } catch (Throwable ignored) {}
                        menuView = null;
                    });
                    bar.addView(tv);
                }

                WindowManager.LayoutParams mlp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        android.graphics.PixelFormat.TRANSLUCENT);
                // Measured with unspecified specs before adding, so its natural size is known for
                // placement.
                bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int bsize = Math.round(72 * d);
                int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
                int mw = bar.getMeasuredWidth(), mh = bar.getMeasuredHeight();
                // The menu opens to the right of the button when the button's centre is left of
                // screen centre, else to its left; with screen width 1080, button 198 and x 44,
                // the centre 143 is left, giving x 242.
                boolean onLeft = (anchor.x + bsize / 2) < (screenW / 2);
                mlp.gravity = Gravity.TOP | Gravity.START;
                // If measuring gave no width, assume 120 dp and place it to the right.
                if (mw <= 0) { mw = Math.round(30 * 4 * d); onLeft = true; }
                mlp.x = onLeft ? (anchor.x + bsize) : (anchor.x - mw);
                if (mlp.x < 0) mlp.x = 0;
                // Clamps horizontally so the menu stays fully on screen where it fits.
                if (mlp.x + mw > screenW) mlp.x = Math.max(0, screenW - mw);
                int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
                mlp.y = anchor.y;
                // Moves the menu up when its bottom would pass the screen bottom, but never above
                // 0.
                if (mh > 0 && mlp.y + mh > screenH) mlp.y = Math.max(0, screenH - mh);

                wm.addView(bar, mlp); menuView = bar;
                // The logged "right" value is onLeft, meaning the menu sits on the button's right.
                AppLog.add("rec", "audio menu shown right=" + onLeft + " x=" + mlp.x + " w=" + mw + " h=" + mh);
                SkipShot.applyWhenReady(bar, exc -> AppLog.add("rec", "skip: audio menu " + (exc ? "excluded from capture" : "not excluded")));
            } catch (Throwable ex) { AppLog.add("rec", "menu failed " + ex); }
        });
    }

    /**
     * Detects a shake by subtracting a running gravity estimate from each accelerometer sample and
     * counting large remainders.
     */
    public static class Shake implements SensorEventListener {
        private final SensorManager sm; private final Runnable onShake;
        /**
         * first marks the start of the current burst, last the time of the last counted hit, hits
         * the count within the burst.
         */
        private long first = 0, last = 0; private int hits = 0;
        private float gx = 0, gy = 0, gz = 0; private boolean init = false;
        public Shake(Context ctx, Runnable onShake) {
            this.onShake = onShake;
            sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        }
        public static boolean enabled(Context ctx) {
            // Defaults to true when the key was never stored.
            return ctx.getSharedPreferences("rec_settings", Context.MODE_PRIVATE).getBoolean("shake_stop", true);
        }
        public void start() {
            try {
                Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // Stays registered until stop is called.
                if (acc != null) { sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME); AppLog.add("rec", "shake-stop on"); }
                else AppLog.add("rec", "no accelerometer");
            } catch (Throwable e) { AppLog.add("rec", "shake start failed " + e); }
        }
        public void stop() { try { sm.unregisterListener(this); } catch (Throwable ignored) {} }
        @Override public void onSensorChanged(SensorEvent ev) {
            float x = ev.values[0], y = ev.values[1], z = ev.values[2];
            // The first sample seeds the gravity estimate so the first delta is not the full
            // gravity.
            if (!init) { gx = x; gy = y; gz = z; init = true; return; }
            final float a = 0.9f;
            // Low-pass filter keeping 90% of the old estimate; delta is the size of what remains
            // after removing it.
            gx = a * gx + 0.1f * x; gy = a * gy + 0.1f * y; gz = a * gz + 0.1f * z;
            double delta = Math.sqrt((x - gx) * (x - gx) + (y - gy) * (y - gy) + (z - gz) * (z - gz));
            long now = System.currentTimeMillis();
            // A hit needs a remainder above 22 and at least 150 ms since the previous hit, so one
            // jolt is not counted several times.
            if (delta > 22 && (now - last) > 150) {
                last = now;
                // Starts a new burst when none is running or more than 1500 ms passed since its
                // first hit.
                if (hits == 0 || now - first > 1500) { hits = 0; first = now; }
                hits++;
                // Three hits in one burst, for example at 0, 200 and 400 ms, fire onShake and
                // reset the count.
                if (hits >= 3) { hits = 0; AppLog.add("rec", "shake detected"); onShake.run(); }
            }
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    }
}
