/*
 * Keeps a foreground service alive with an ongoing notification while one daemon thread checks the
 * ADB link every 30 s. If the link is down the thread asks AdbShell to connect, otherwise to
 * ensure the link, then reads the state again and rewrites the notification only when that state
 * changed. The thread leaves its loop when License.ok() fails or nothing is paired or connected,
 * and then posts stopSelf. onDestroy ends it by setting a flag and interrupting the sleep. The
 * static start, stop and running() let other code drive and query the service without binding.
 */
package com.tormero.fpsmanager.adb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;
import com.tormero.fpsmanager.MainActivity;
import com.tormero.fpsmanager.core.AppLog;

/**
 * The link keeper. A "this is running" notification and one thread that,
 * every 30 s, checks the link: reconnects when it is down, and otherwise
 * makes sure it is still usable. Stops by itself when there is no active
 * code or nothing is paired.
 */
public class LinkService extends Service {

    private static final int NOTIFICATION_ID = 4731;
    private static final String CHANNEL_ID = "link";
    private static final long INTERVAL_MS = 30_000;

    /**
     * Static so running() can be read without an instance; onCreate sets it true and onDestroy
     * sets it false.
     */
    private static volatile boolean running = false;

    private Handler mainHandler;
    private Thread worker;
    /**
     * Written by onDestroy on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean stopRequested = false;
    /**
     * The link state the notification currently shows; the loop redraws only when a fresh reading
     * differs from this.
     */
    private volatile boolean lastConnected = false;

    // ---- start / stop ----

    public static void start(Context context) {
        if (context == null) return;
        try {
            // Any failure here falls back to a plain startService, and a failure there is
            // swallowed too, so start never throws.
            context.startForegroundService(new Intent(context, LinkService.class));
        } catch (Throwable t) {
            // Fall back to a plain start.
            try { context.startService(new Intent(context, LinkService.class)); } catch (Throwable ignored) { }
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        try { context.stopService(new Intent(context, LinkService.class)); } catch (Throwable ignored) { }
    }

    public static boolean running() { return running; }

    // ---- life ----

    @Override public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        AdbShell.init(this);
        License.init(this);   // a sticky restart starts the process cold
        running = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Read before startForeground so the first notification already shows the right state.
            lastConnected = AdbShell.connected();
            startForeground(NOTIFICATION_ID, build(lastConnected));
        } catch (Throwable t) {
            AppLog.add("adb", "link service could not go foreground " + t);
            // START_NOT_STICKY keeps the system from recreating a service that could not go
            // foreground.
            stopSelf();
            return START_NOT_STICKY;
        }
        // onStartCommand runs on every start call; this check keeps one worker per instance, so
        // repeated starts only refresh the notification.
        if (worker == null) {
            worker = new Thread(this::work, "link-loop");
            worker.setDaemon(true);
            worker.start();
        }
        // START_STICKY lets the system recreate the service after the process is killed, which is
        // why onCreate initialises AdbShell and License itself.
        return START_STICKY;
    }

    // ---- the loop ----

    private void work() {
        while (!stopRequested) {
            try {
                if (!License.ok()) {
                    AppLog.add("adb", "link service stopped: no active code");
                    break;
                }
                // Paired but disconnected still counts as something to keep alive, so the loop
                // goes on and reconnects.
                if (!AdbShell.paired() && !AdbShell.connected()) {
                    // Nothing to keep alive.
                    AppLog.add("adb", "link service stopped: nothing paired");
                    break;
                }

                boolean connected = AdbShell.connected();
                if (!connected) {
                    // The link is down: reconnect.
                    try { AdbShell.get().connect(); } catch (Throwable ignored) { }
                } else {
                    try { AdbShell.get().ensure(); } catch (Throwable ignored) { }
                }

                // Read again because connect or ensure may have changed the state. Example:
                // lastConnected false, connect succeeds, after is true, so the notification and
                // log update once; later ticks with the same state do nothing.
                boolean after = AdbShell.connected();
                if (after != lastConnected) {
                    lastConnected = after;
                    show(after);
                    AppLog.add("adb", after ? "link service: connected"
                            : "link service: reconnecting by itself");
                }
            } catch (Throwable t) {
                // Caught per pass so one failing check is logged and the loop still sleeps and
                // tries again.
                AppLog.add("adb", "link service loop " + t);
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException stop) {
                // The interrupt from onDestroy lands here; returning skips the stopSelf post
                // because the service is already going down.
                return;
            }
        }
        // Reached after a break or when stopRequested is set; stopSelf runs on the main looper,
        // not on this worker thread.
        mainHandler.post(this::stopSelf);
    }

    private void show(boolean nowConnected) {
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // Reusing the foreground notification's id replaces it in place instead of adding a
            // second one.
            nm.notify(NOTIFICATION_ID, build(nowConnected));
        } catch (Throwable ignored) {
        }
    }

    private Notification build(boolean connected) {
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Runs on every build; creating a channel whose id already exists does not add a
        // duplicate.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                I.t("الربط"), NotificationManager.IMPORTANCE_LOW));

        Intent open = new Intent(this, MainActivity.class);
        // Fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(I.t("الربط شغال"))
                .setContentText(I.t(connected
                        ? "متصل بالجهاز" : "بيحاول يتصل…"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(tap)
                .build();
    }

    @Override public void onDestroy() {
        running = false;
        // The flag is set before the interrupt, so a worker woken from sleep sees it at the loop
        // check even if it missed the interrupt.
        stopRequested = true;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
