/*
 * Runs one screen-recording session as a foreground service, as a chain of screenrecord runs over
 * the Shizuku shell. onStartCommand handles the stop, go and pause actions on their own. Any other
 * start sets the shared static state, posts an armed notification and hands off to work on a new
 * thread. work waits for the start gesture through RecArm, then records parts of up to 180 s each,
 * sized from the chosen tier, until stopReq is set or two quick failures happen. It then undoes
 * its setup and stops the service. The overlay, notification and shake callbacks steer the loop
 * only by flipping paused and stopReq.
 */
package com.tormero.fpsmanager.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.RecordActivity;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Expiry;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordService extends Service {
    public static final String ACT_GO = "com.tormero.fpsmanager.REC_GO";
    public static final String ACT_STOP = "com.tormero.fpsmanager.REC_STOP";
    public static final String ACT_PAUSE = "com.tormero.fpsmanager.REC_PAUSE";
    public static final String ACT_SHOW = "com.tormero.fpsmanager.REC_SHOW";
    public static final String DIR = "/sdcard/Movies/120fps";

    /**
     * Each row is {label, target short side in pixels, bit rate in Mbps}. A short side of 0 fails
     * the shortSide > 0 test in work, so those tiers record at the display's native size.
     * onStartCommand clamps the requested index into this array.
     */
    public static final Object[][] TIERS = new Object[][]{
        {I.t("\u0636\u0639\u064a\u0641 (\u0645\u0646\u0627\u0633\u0628 A52)"), 720, 4},
        {I.t("\u062e\u0641\u064a\u0641"), 900, 6},
        {I.t("\u0645\u062a\u0648\u0633\u0637"), 1080, 8},
        {I.t("\u0642\u0648\u064a"), 1080, 14},
        {I.t("\u0623\u0639\u0644\u0649 \u062c\u0648\u062f\u0629"), 0, 20},
        {I.t("\u0623\u0642\u0635\u0649 (\u0644\u0644\u0641\u0644\u0627\u062a\u0631)"), 0, 40},
    };
    public static final String EX_TIER = "tier";
    /**
     * These statics are public and volatile so the main thread, the worker thread and the
     * callbacks see each other's writes without locking. running blocks a second session, and inst
     * is cleared when work finishes.
     */
    public static volatile RecordService inst;
    public static volatile boolean running = false;
    public static volatile boolean stopReq = false;
    public static volatile boolean paused = false;
    /**
     * This is set once when the session arms and again when the gesture arrives. The notification
     * chronometer therefore counts from the real start of recording.
     */
    public static volatile long startMs = 0;
    /**
     * This is incremented before each screenrecord run, so the first file of a session ends in
     * _p1.
     */
    public static volatile int part = 0;
    /**
     * Both lastInfo and lastError are cleared on each new session. lastInfo holds the path of the
     * latest part, and lastError holds the latest failure message.
     */
    public static volatile String lastInfo = "";
    public static volatile String lastError = "";

    // floating controls (null when overlay permission is missing)
    private RecOverlay overlay;

    /**
     * Pausing sends SIGINT (pkill -2) to screenrecord so the current part's file is closed, and
     * the loop in work then idles at its top. Resuming only clears the flag, so the next iteration
     * starts a new part with the next number. Shell errors from the signal are ignored.
     */
    public void togglePause() {
        paused = !paused;
        if (overlay != null) overlay.setPaused(paused);
        AppLog.add("rec", paused ? "paused (current part ends)" : "resumed (new part starts)");
        if (paused) {
            // signal the screenrecord so the part ends cleanly
            new Thread(() -> {
                try { new ShizukuShell().run("pkill -2 screenrecord </dev/null 2>&1", 5000); } catch (Throwable e) {}
            }).start();
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop, go and pause actions return before the licence checks below. They act on a
        // session that is already running.
        if (intent != null && ACT_STOP.equals(intent.getAction())) {
            stopNow();
            return START_NOT_STICKY;
        }
        if (intent != null && ACT_GO.equals(intent.getAction())) {
            // start gesture fired while armed
            RecArm.go = true;
            return START_NOT_STICKY;
        }
        if (intent != null && ACT_PAUSE.equals(intent.getAction())) {
            // notification-based pause/resume
            if (running && !RecArm.armed) {
                // Pause is ignored while still armed. The repost uses id 79, the foreground
                // notification's id, so it replaces that notification with matching text and
                // action label.
                togglePause();
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.notify(79, notif(I.t(paused ? "\u0645\u062a\u0648\u0642\u0641 \u0645\u0624\u0642\u062a\u0627" : "\u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0634\u063a\u0651\u0627\u0644")));
            }
            return START_NOT_STICKY;
        }
        // A tile or the screen may start the process cold: without init the licence reads as valid
        // and the shell has no link.
        com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this);
        // A true result from Lock.gate ends this start before any session state is touched.
        if (Lock.gate(this)) return START_NOT_STICKY;
        Expiry.watch(this);
        // A second start during a session is ignored, so repeated taps cannot create two workers.
        if (running) return START_NOT_STICKY;
        int tier = 0;
        if (intent != null) tier = intent.getIntExtra(EX_TIER, 0);
        // Out-of-range indexes are clamped: with six tiers, 9 becomes 5 and -1 becomes 0.
        tier = Math.max(0, Math.min(TIERS.length - 1, tier));
        inst = this;
        running = true; stopReq = false; paused = false;
        startMs = System.currentTimeMillis(); part = 0;
        lastInfo = ""; lastError = "";
        // While armed, notif shows a start action and hides the pause action and the chronometer.
        RecArm.armed = true;
        try {
            // running is already true here, so notif adds the stop action. If startForeground
            // throws, running is reset so a later start is not blocked.
            startForeground(79, notif(I.t("\u0627\u0636\u063a\u0637 \u0627\u0644\u0632\u0631 \u0627\u0644\u0639\u0627\u064a\u0645 \u0644\u0644\u0628\u062f\u0621")));
        } catch (Throwable t) {
            AppLog.add("svc", "startForeground failed " + t);
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        final int tierF = tier;
        // work blocks on the gesture wait and on shell runs of up to 200 s, so it cannot run on
        // the main thread.
        new Thread(() -> work(tierF)).start();
        return START_NOT_STICKY;
    }

    /**
     * stopReq is set before the signal so the loop starts no new part once screenrecord exits.
     * Before the gesture, the flag also reaches waitStart through its supplier. The service itself
     * is stopped by work, not here.
     */
    private void stopNow() {
        stopReq = true;
        // signal screenrecord to stop cleanly
        new Thread(() -> {
            try { new ShizukuShell().run("pkill -2 screenrecord </dev/null 2>&1", 5000); } catch (Throwable t) { AppLog.add("rec", "stop signal failed " + t); }
        }).start();
    }

    /**
     * Builds the notification from the current static state. The chronometer shows only while
     * running, not paused and not armed, and counts from startMs. A start action shows while
     * armed, pause/resume once recording, and stop while running.
     */
    private Notification notif(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("rec", I.t("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0634\u0627\u0634\u0629"), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, RecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "rec")
                .setContentTitle(I.t("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0634\u0627\u0634\u0629"))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setShowWhen(running && !paused && !RecArm.armed)
                .setUsesChronometer(running && !paused && !RecArm.armed)
                .setWhen(startMs > 0 ? startMs : System.currentTimeMillis())
                .setOngoing(running)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true);
        if (RecArm.armed) {
            PendingIntent pg = PendingIntent.getService(this, 7,
                    new Intent(this, RecordService.class).setAction(ACT_GO), PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, I.t("\u0627\u0628\u062f\u0623"), pg).build());
        }
        // pause/resume action (hidden while waiting for the start gesture)
        if (running && !RecArm.armed) {
            PendingIntent pp = PendingIntent.getService(this, 4,
                    new Intent(this, RecordService.class).setAction(ACT_PAUSE), PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, I.t(paused ? "\u0643\u0645\u0651\u0644" : "\u0625\u064a\u0642\u0627\u0641 \u0645\u0624\u0642\u062a"), pp).build());
        }
        if (running) {
            PendingIntent ps = PendingIntent.getService(this, 2,
                    new Intent(this, RecordService.class).setAction(ACT_STOP), PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, I.t("\u0625\u0646\u0647\u0627\u0621"), ps).build());
        }
        return b.build();
    }

    private void work(int tier) {
        // wait for the start gesture
        boolean ok = RecArm.waitStart(this, () -> stopReq);
        if (!ok) {
            AppLog.add("rec", "cancelled before start");
            // Neither TouchOpt nor the overlay has been started on this path, so only state and
            // the service are torn down.
            stopReq = true; running = false; inst = null;
            stopForeground(true); stopSelf(); return;
        }
        // recording actually starts now, reset timestamp for the chronometer
        startMs = System.currentTimeMillis();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(79, notif(I.t("\u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0634\u063a\u0651\u0627\u0644")));
        // A shake takes the same path as the stop action.
        RecShakeHolder.start(this, () -> stopNow());
        final String label = (String) TIERS[tier][0];
        final int shortSide = (Integer) TIERS[tier][1];
        final int mbps = (Integer) TIERS[tier][2];
        if (Settings.canDrawOverlays(this)) {
            overlay = new RecOverlay(this, new RecOverlay.Cb() {
                @Override public void onPauseToggle() { togglePause(); }
                @Override public void onFinish() { stopNow(); }
                @Override public boolean isPaused() { return paused; }
            }, 1000);
            overlay.show();
        } else AppLog.add("rec", "no overlay permission, floating controls skipped");
        AppLog.add("rec", "start tier=" + label + " short=" + shortSide + " mbps=" + mbps);
        try {
            ShizukuShell sh = new ShizukuShell();
            // TouchOpt.begin runs once before the first part. The matching TouchOpt.end comes
            // after the loop and still runs when an exception is caught.
            TouchOpt.begin(this);
            sh.run("mkdir -p " + DIR + " </dev/null 2>&1", 5000);
            // There is one stamp per session, so the parts differ only by suffix, as in
            // rec_<stamp>_p1.mp4 and rec_<stamp>_p2.mp4.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            int consecutiveFail = 0;
            while (!stopReq) {
                // if paused, wait here until resume clears the flag
                while (paused && !stopReq) { try { Thread.sleep(300); } catch (InterruptedException e) { } }
                if (stopReq) break;
                part++;
                // size: keep aspect, scale so short side ~= shortSide (rounded down to a multiple of 8)
                DisplayMetrics dm = new DisplayMetrics();
                // Metrics are read again for every part, so a rotation between parts changes the
                // next file's dimensions.
                Display d = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
                d.getRealMetrics(dm);
                int w = dm.widthPixels, h = dm.heightPixels;
                int rw, rh;
                int curShort = Math.min(w, h);
                // Example: a 1440x3200 screen with shortSide 720 gives sc 0.5, so the output is
                // 720x1600. A tier at or above the native short side, or 0, keeps the native size.
                if (shortSide > 0 && shortSide < curShort) {
                    float sc = (float) shortSide / (float) curShort;
                    rw = ((int) (w * sc)) / 8 * 8;
                    rh = ((int) (h * sc)) / 8 * 8;
                } else { rw = w; rh = h; }
                String file = DIR + "/rec_" + stamp + "_p" + part + ".mp4";
                // --time-limit 180 caps each part at 3 minutes, after which the loop starts the
                // next part. Mbps becomes bits per second: 8 gives 8000000.
                String cmd = "screenrecord --size " + rw + "x" + rh + " --bit-rate " + (mbps * 1000000) + " --time-limit 180 " + file + " </dev/null 2>&1";
                AppLog.add("rec", "part " + part + ": " + cmd);
                long t0 = System.currentTimeMillis();
                // The 200000 ms timeout leaves room past the 180 s limit.
                ShellResult res = sh.run(cmd, 200000);
                long dur = System.currentTimeMillis() - t0;
                // These results are only written to the log: the part's file listing and a top
                // snapshot.
                ShellResult fin = sh.run("ls -l " + file + " </dev/null 2>&1; top -b -n 1 -m 6 </dev/null 2>&1 | head -12", 6000);
                AppLog.add("rec", "part " + part + " ended exit=" + res.exit + " after " + dur + "ms out=" + res.out.replace('\n', ' ') + " | " + fin.out.replace('\n', ' '));
                lastInfo = file;
                // Only a quick failure counts: nonzero exit within 3 s, with no stop or pause. Any
                // other part resets the counter, so two such failures in a row end the session.
                if (res.exit != 0 && dur < 3000 && !stopReq && !paused) {
                    consecutiveFail++;
                    // The message uses out, or err when out is empty.
                    lastError = I.t("\u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0645\u0627 \u0628\u062f\u0623\u0634: ") + (res.out.isEmpty() ? res.err : res.out);
                    if (consecutiveFail >= 2) break;
                } else consecutiveFail = 0;
                // After a stop or pause no notification is posted. Otherwise the notification
                // announces the next part number, part + 1.
                if (stopReq || paused) {
                    // paused: loop will wait at top; not counted as failure
                } else {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.notify(79, notif(I.t("\u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0634\u063a\u0651\u0627\u0644\u060c \u062c\u0632\u0621 ") + (part + 1)));
                }
            }
        } catch (Throwable t) {
            lastError = I.t("\u062d\u0635\u0644\u062a \u0645\u0634\u0643\u0644\u0629 \u0641\u064a \u0627\u0644\u062a\u0633\u062c\u064a\u0644");
            AppLog.add("rec", "fatal " + t);
        }
        // Teardown runs however the loop ends: a stop, two quick failures in a row, or a caught
        // exception.
        TouchOpt.end(this);
        inst = null; running = false; paused = false;
        RecShakeHolder.stop();
        RecArm.buzz(this);
        if (overlay != null) { overlay.hide(); }
        AppLog.add("rec", "done parts=" + part + " last=" + lastInfo + " err=" + lastError);
        stopForeground(true);
        stopSelf();
    }

}
