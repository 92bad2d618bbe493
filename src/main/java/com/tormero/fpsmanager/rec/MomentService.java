/*
 * Runs a foreground service that records the screen through a shell while a recognised game holds
 * input focus, in back-to-back fixed-length screenrecord segments written into a hidden ring
 * directory that is pruned after each segment. A background loop thread owns recording and pauses
 * it when no game is in front, while a save runs, when the battery temperature reading is high or
 * when the frame rate reported by FpsService drops. Saving comes from the overlay button or the
 * notification action: it interrupts the current segment, copies the newest segments into the
 * cache, hands them to MomentRecorder to pick and join, then copies the result into the shared
 * recordings folder. Static volatile flags carry state between the loop, the save thread and the
 * rest of the app.
 */
package com.tormero.fpsmanager.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.tormero.fpsmanager.GameNet;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.RecordActivity;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Expiry;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.fps.FpsService;
import com.tormero.fpsmanager.fps.GameDetect;
import com.tormero.fpsmanager.fps.Session;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moments / Replay ("clip the moment").
 *
 * Records in single-shot chunks while a game is in front:
 *
 *     screenrecord --time-limit 30 seg_<time>.mp4     (let it finish, every time)
 *
 * Each segment stops itself at its time limit, so every file is finalised.
 * Saving just concatenates the most recent segments.
 */
public class MomentService extends Service {

    /**
     * Intent actions handled in onStartCommand; STOP and SAVE return before the start path, so
     * they never start a second loop.
     */
    public static final String ACT_START = "com.tormero.fpsmanager.MOMENT_START";
    public static final String ACT_STOP = "com.tormero.fpsmanager.MOMENT_STOP";
    public static final String ACT_SAVE = "com.tormero.fpsmanager.MOMENT_SAVE";

    /**
     * Ring directory for segments; save only accepts listed files whose parent is exactly this
     * path.
     */
    private static final String RING = "/sdcard/Movies/120fps/.moment";
    /**
     * Fixed per-segment length, independent of the user-chosen clip length from seconds().
     */
    private static final int SEG_SEC = 30; // segment length in seconds
    private static final int MBPS = 3; // bitrate in Mbit/s
    // Upper cap on the short side only; never upscales.
    private static final int SHORT_SIDE = 720;

    /**
     * Static so the app can read the state; set before the loop starts and cleared when the loop
     * exits or the foreground start fails, so a repeated start does not spawn a second loop.
     */
    public static volatile boolean running = false;
    public static volatile boolean saving = false;
    /**
     * Pause reasons published for display; the loop keeps pausedFps false whenever heat is true,
     * so at most one of the two is set.
     */
    public static volatile boolean pausedHeat = false;
    public static volatile boolean pausedFps = false; // auto-sleep: no frames
    private static final long IDLE_POLL = 6000; // poll interval while no game is in front
    // True while a game is in front (drives the overlay marker colour).
    public static volatile boolean gameInFront = false;
    /**
     * Results of the last save for display; lastSaveAt is epoch milliseconds and changes only on a
     * save that landed.
     */
    public static volatile String lastSaved = "";
    public static volatile String lastError = ""; // surfaced in the app so it's never silent
    public static volatile long lastSaveAt = 0;

    /**
     * Per-instance flag the loop polls between segments; the running segment ends early only
     * because stopNow also signals screenrecord.
     */
    private volatile boolean stop = false;
    private MomentButton button;
    private ShizukuShell sh;
    private Thread loop;

    /**
     * Clip length the user chose, 30 when never set; passed to MomentRecorder as the length to
     * keep and shown in the notification text.
     */
    public static int seconds(Context c) {
        return c.getSharedPreferences("rec_settings", MODE_PRIVATE).getInt("moment_len", 30);
    }

    public static boolean enabled(Context c) {
        return c.getSharedPreferences("rec_settings", MODE_PRIVATE).getBoolean("moment_on", false);
    }

    public static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences("rec_settings", MODE_PRIVATE).edit().putBoolean("moment_on", on).apply();
    }

    public static void setSeconds(Context c, int s) {
        c.getSharedPreferences("rec_settings", MODE_PRIVATE).edit().putInt("moment_len", s).apply();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as a sticky restart, falls through to the start path.
        String a = intent == null ? null : intent.getAction();
        if (ACT_STOP.equals(a)) {
            stopNow();
            return START_NOT_STICKY;
        }
        // Save is allowed even before a start, which is why save() creates the shell itself when
        // sh is still null.
        if (ACT_SAVE.equals(a)) {
            // Save runs off the main thread — it copies files and
            // drives the shell, which can block for several seconds.
            new Thread(this::save, "moment-save").start();
            return START_NOT_STICKY;
        }
        // When Lock.gate reports true the service does not start.
        // A sticky restart starts the process cold: without init the licence reads as valid and
        // the shell has no link.
        com.tormero.fpsmanager.License.init(this);
        com.tormero.fpsmanager.adb.AdbShell.init(this);
        if (Lock.gate(this))
            return START_NOT_STICKY;
        Expiry.watch(this);
        // Already recording: the existing loop and button are kept and nothing is reset.
        if (running)
            return START_STICKY;

        // Flags are set before any failure exit so a concurrent start is refused; a
        // startForeground failure clears running again so a later start can record.
        running = true;
        stop = false;
        lastError = "";
        // One shell instance is shared by the loop and by save() for the life of this start.
        sh = new ShizukuShell();
        // Post the foreground notification first, before any slower work.
        try {
            startForeground(81, notif(I.t("بيستنى اللعبة")));
        } catch (Throwable t) {
            AppLog.add("svc", "startForeground failed " + t);
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Self-heal the overlay grant through the shell.
        if (!Settings.canDrawOverlays(this)) {
            try {
                new ShizukuShell().run("appops set " + getPackageName()
                        + " SYSTEM_ALERT_WINDOW allow </dev/null 2>&1", 6000);
            } catch (Throwable ignored) {
            }
        }
        // Overlay button only exists to save hands-free from inside the game. If the
        // grant still isn't there, the notification's SAVE button is the way —
        // never refuse to record over a missing button.
        if (Settings.canDrawOverlays(this)) {
            // The button calls save() on its own, not through the SAVE intent.
            button = new MomentButton(this, this::save);
            button.show();
        } else {
            AppLog.add("moment", "no overlay permission; the notification buttons are the way to save");
        }
        loop = new Thread(this::work, "moment-loop");
        loop.start();
        AppLog.add("moment", "service started, clip=" + seconds(this) + "s");
        return START_STICKY;
    }

    /**
     * Builds the ongoing recording notification; both action buttons are service intents with
     * distinct request codes (11, 12) so they do not collide as PendingIntents.
     */
    private Notification notif(String text) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("moment", I.t("تسجيل اللقطة المهمة"),
                        NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, RecordActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "moment")
                .setContentTitle(I.t("تسجيل اللقطة المهمة")).setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online).setOngoing(true)
                .setOnlyAlertOnce(true) // this text is rewritten on every state change
                .setContentIntent(open)
                // Save/Stop reachable from any screen, without touching the overlay button.
                .addAction(new Notification.Action.Builder(null,
                        I.t("احفظ آخر ") + seconds(this) + I.t(" ثانية"),
                        PendingIntent.getService(this, 11, new Intent(this, MomentService.class)
                                .setAction(ACT_SAVE), PendingIntent.FLAG_IMMUTABLE)).build())
                .addAction(new Notification.Action.Builder(null, I.t("إيقاف"),
                        PendingIntent.getService(this, 12, new Intent(this, MomentService.class)
                                .setAction(ACT_STOP), PendingIntent.FLAG_IMMUTABLE)).build());
        return b.build();
    }

    /**
     * Sets the loop flag, then interrupts screenrecord with SIGINT (-2) so the blocked shell call
     * returns now instead of at the time limit; the loop then does its own cleanup.
     */
    private void stopNow() {
        stop = true;
        try {
            new ShizukuShell().run("pkill -2 screenrecord </dev/null 2>&1", 5000);
        } catch (Throwable ignored) {
        } // best-effort unblock so the in-flight segment returns quickly
    }

    /** The app that actually has input focus right now, or null. */
    private String frontPkg() {
        try {
            // Only the first three matching lines are read, with a 4 second timeout so a slow
            // dumpsys cannot stall the loop.
            ShellResult w = sh.run("dumpsys window windows </dev/null 2>&1 | grep -m3 -E "
                    + "'mCurrentFocus|mFocusedApp'", 4000);
            // Captures a dotted package name that follows whitespace and precedes a slash and
            // component, as in " pkg.name/.Activity".
            Matcher pm = Pattern
                    .compile("\\s([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+")
                    .matcher(w.out);
            String first = null;
            while (pm.find()) {
                // System UI and any input method or keyboard package are skipped so a visible
                // keyboard cannot hide the game.
                String p = pm.group(1);
                // Skip the system UI and keyboards.
                if (p.equals("com.android.systemui") || p.contains("inputmethod")
                        || p.contains("keyboard"))
                    continue;
                // An exact GameNet.PKGS match returns at once, even if a non-game package appeared
                // earlier in the output.
                for (String g : GameNet.PKGS)
                    if (g.equals(p))
                        return p; // a known game wins over any overlay
                // Otherwise the first non-skipped package is the answer; no match at all yields
                // null, as does any failure.
                if (first == null)
                    first = p;
            }
            return first;
        } catch (Throwable t) {
            return null;
        }
    }

    private void work() {
        try {
            // Ring directory creation is best effort; a failure surfaces later as screenrecord
            // errors caught in the loop.
            sh.run("mkdir -p " + RING + " </dev/null 2>&1", 5000);
        } catch (Throwable ignored) {
        }
        // Counts segments for log lines only.
        int seg = 0;
        while (!stop) {
            try {
                String f = frontPkg();
                // A null package counts as no game, so a failed dumpsys pauses recording instead
                // of recording everything.
                gameInFront = f != null && GameDetect.isGame(this, f);
                if (!gameInFront) {
                    if (button != null)
                        button.setRecording(false);
                    Thread.sleep(IDLE_POLL);
                    continue;
                }
                // Waits in short steps so recording resumes soon after save() clears the flag.
                if (saving) {
                    Thread.sleep(400);
                    continue;
                } // don't write segments mid-save

                float t = Session.battTemp(this);
                float fps = FpsService.lastFps;
                // A reading of zero or below is treated as unknown and never pauses; 42 or above
                // does.
                boolean heat = t > 0 && t >= 42;
                // Idle pause applies only while FpsService runs and reports a reading from 0 up to
                // but not including 25; a negative value is ignored.
                boolean idle = FpsService.running && fps >= 0 && fps < 25;
                pausedHeat = heat;
                pausedFps = idle && !heat;
                if (heat || idle) {
                    if (button != null)
                        button.setRecording(false);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(81,
                            notif(I.t(heat ? "واقف مؤقتاً: الموبايل سخن"
                                    : "واقف مؤقتاً: الفريمات نزلت")));
                    Thread.sleep(2000);
                    continue;
                }
                // Pre-increment, so the first segment logs as part 1.
                int parts = ++seg;
                // Millisecond timestamp names keep files unique and let ls -t order them by age.
                String path = RING + "/seg_" + System.currentTimeMillis() + ".mp4";
                // Bit rate works out to 3 000 000 bits per second; the time limit makes
                // screenrecord finish the file by itself.
                String cmd = "screenrecord --size " + sizeArg() + " --bit-rate " + (MBPS * 1_000_000)
                        + " --time-limit " + SEG_SEC + " " + path + " </dev/null 2>&1";
                AppLog.add("moment", "part " + parts + " " + cmd);
                if (button != null)
                    button.setRecording(true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(81,
                        notif(I.t("بيسجل — الزرار العايم بيحفظ آخر ") + seconds(this) + I.t(" ثانية")));
                // Start time, so the log shows how long the segment really ran, which is shorter
                // when save or stop sent SIGINT.
                long c0 = System.currentTimeMillis();
                // Blocks for the segment's duration; screenrecord stops itself at --time-limit.
                ShellResult rr = sh.run(cmd, (SEG_SEC + 15) * 1000L);
                AppLog.add("moment", "part " + parts + " end exit=" + rr.exit + " after "
                        + (System.currentTimeMillis() - c0) + "ms");
                // Drop segments older than 4 minutes, then keep only the newest 7.
                sh.run("find " + RING + " -name '*.mp4' -mmin +4 -delete </dev/null 2>&1", 5000);
                // Newest-first listing; tail -n +8 passes the eighth file onward to rm, so at most
                // seven remain, and -r skips rm when nothing is listed.
                sh.run("ls -t " + RING + "/*.mp4 2>/dev/null | tail -n +8 | xargs -r rm -f", 5000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once and skips the cleanup below.
                return;
            } catch (Throwable t) {
                // Any other failure is recorded and retried after 2 seconds, so one bad shell call
                // cannot end recording.
                lastError = String.valueOf(t);
                AppLog.add("moment", "loop " + t);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e2) {
                    return;
                }
            }
        }
        // Cleanup runs on this thread after stop is seen, so the button, running flag and
        // foreground state are released together.
        if (button != null) {
            button.hide();
            button = null;
        }
        running = false;
        stopForeground(true);
        stopSelf();
        AppLog.add("moment", "service stopped");
    }

    /** Short side capped at SHORT_SIDE, never upscaled beyond the native panel. */
    private String sizeArg() {
        // Example: a 1440x3200 panel gives s = 0.5, so 720x1600; a 720x1600 panel is returned
        // unchanged and is not rounded.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        int short0 = Math.min(w, h);
        if (short0 > SHORT_SIDE) {
            float s = SHORT_SIDE / (float) short0;
            // Truncating to a multiple of 8 keeps both dimensions aligned; after scaling the short
            // side equals 720 or drops just below it.
            w = ((int) (w * s)) / 8 * 8;
            h = ((int) (h * s)) / 8 * 8;
        }
        return w + "x" + h;
    }

    /**
     * The early return only skips a save when one is already running; the loop also reads this
     * flag to stop writing segments.
     */
    private void save() {
        if (saving)
            return;
        saving = true;
        long t0 = System.currentTimeMillis();
        try {
            if (sh == null)
                sh = new ShizukuShell();
            // Read once so the pick and the join use the same length.
            int len = seconds(this);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(82,
                    savedNotif(I.t("بجهّز اللقطة..."), false));

            // Stop the in-flight segment so it finalises cleanly and gets included.
            sh.run("pkill -2 screenrecord </dev/null 2>&1", 5000);
            // Gives screenrecord time to finalise the interrupted file before it is listed and
            // copied.
            Thread.sleep(1500);

            // Working copies go to a private cache folder, emptied first so leftovers from an
            // earlier save are not joined.
            File inD = new File(getCacheDir(), "moment_in");
            deleteTree(inD);
            inD.mkdirs();
            // Only the four newest segments are considered, at most about two minutes of footage
            // at 30 seconds each.
            ShellResult l = sh.run("ls -t " + RING + "/*.mp4 2>/dev/null | head -4");
            int got = 0;
            for (String ln : l.out.split("\n")) {
                String s = ln.trim();
                // Blank lines, non-mp4 names and anything outside the ring, such as error text,
                // are dropped.
                if (s.isEmpty() || !s.endsWith(".mp4") || !RING.equals(new File(s).getParent()))
                    continue;
                File dst = new File(inD, new File(s).getName());
                // Paths are quoted with shq; the copy is made world-readable so the app can open
                // it.
                ShellResult c = sh.run("cp " + shq(s) + " " + shq(dst.getAbsolutePath()) + " && chmod 644 "
                        + shq(dst.getAbsolutePath()), 20000);
                // Only non-empty copies that reached the cache are counted; zero counted means
                // nothing to save.
                if (c.exit == 0 && dst.exists() && dst.length() > 0)
                    got++;
            }
            if (got == 0) {
                lastError = I.t("مفيش لقطة متسجلة");
                AppLog.add("moment", "save: nothing in ring");
                notifySaved(lastError);
                return;
            }

            File[] all = inD.listFiles((d, n) -> n.endsWith(".mp4"));
            // MomentRecorder receives every cached mp4, not only the counted ones, along with the
            // clip length.
            List<File> parts = MomentRecorder.pick(all, len);
            File out = new File(getCacheDir(), "moment_out.mp4");
            if (out.exists())
                out.delete();
            // A null, missing or empty result is reported as a join failure.
            File joined = MomentRecorder.join(parts, out, len);
            if (joined == null || !joined.exists() || joined.length() == 0) {
                lastError = I.t("مقدرتش أجمع اللقطة");
                AppLog.add("moment", "save: join produced nothing");
                notifySaved(lastError);
                return;
            }

            // Locale.US keeps the digits ASCII whatever the device language.
            String name = "Moment_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
            // The folder is created by the same shell command, so a missing folder does not fail
            // the copy.
            File dst = new File("/sdcard/Movies/120fps/" + name);
            // Copied through the shell into the shared recordings folder.
            ShellResult cp = sh.run("mkdir -p /sdcard/Movies/120fps && cp " + joined.getAbsolutePath() + " " + dst.getAbsolutePath()
                    + " && chmod 644 " + dst.getAbsolutePath(), 30000);
            // Success depends only on the shell exit code of the mkdir, cp and chmod chain.
            boolean ok = cp.exit == 0;
            AppLog.add("moment", "save: parts=" + parts.size() + " copied=" + got + " out=" + joined.length()
                    + "B landed=" + ok + " in " + (System.currentTimeMillis() - t0) + "ms");
            if (ok) {
                lastSaved = name;
                lastSaveAt = System.currentTimeMillis();
                lastError = "";
                notifySaved(I.t("اتحفظت اللقطة: ") + name);
            } else {
                lastError = I.t("اتجمعت بس مش اتكتبت في مجلد التسجيلات");
                notifySaved(lastError);
            }
            // Cache files are removed only on the normal path; the early returns and the catch
            // leave them for the next save's deleteTree.
            deleteTree(inD);
            if (out.exists())
                out.delete();
        } catch (Throwable t) {
            // Failures go to lastError, the log and a notification so the user is told either way.
            lastError = String.valueOf(t);
            AppLog.add("moment", "save failed " + t);
            // Surface it as a notification too.
            notifySaved(I.t("اللقطة فشلت: ") + t.getClass().getSimpleName());
        } finally {
            // Always cleared, including after early returns, so the loop resumes recording.
            saving = false;
        }
    }

    /**
     * Progress reuses id 82 with alerting, so each result replaces the previous one; a notify
     * failure is swallowed.
     */
    private void notifySaved(String text) {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(82, savedNotif(text, true));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Progress calls pass alert false; final results pass true.
     */
    private Notification savedNotif(String text, boolean alert) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("moment_saved", I.t("لقطات اللقطة المهمة"),
                        alert ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, RecordActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "moment_saved")
                .setContentTitle(I.t("تسجيل اللقطة المهمة")).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_save).setAutoCancel(true).setContentIntent(open)
                // Progress updates alert only once; a finished save alerts on a HIGH channel.
                .setOnlyAlertOnce(!alert).build();
    }

    /**
     * Wraps in single quotes and turns each embedded quote into '\'' so the shell sees one literal
     * word; a'b becomes 'a'\''b'.
     */
    private static String shq(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Depth-first delete; listFiles returns null for a plain file or a missing path, so it deletes
     * only the node itself, and errors are ignored.
     */
    private static void deleteTree(File f) {
        try {
            File[] kids = f.listFiles();
            if (kids != null)
                for (File k : kids)
                    deleteTree(k);
            f.delete();
        } catch (Throwable ignored) {
        }
    }
}
