/*
 * Runs a foreground watcher that, every two seconds on its own HandlerThread, reads the focused
 * package from dumpsys window through ShizukuShell and checks it against a set of game packages.
 * When a game is in front and FpsService is not running, it starts FpsService for that package and
 * records it in startedFor. After two checks in a row with a non-game app in front, it stops
 * FpsService only when startedFor is set, then resets. The game set is rebuilt at most once a
 * minute from installed apps marked as games plus the packages passed in EXTRA_GAMES. Screen-on
 * and unlock broadcasts force an immediate check, and a non-interactive screen slows the loop to
 * eight seconds.
 */
package com.tormero.fpsmanager.fps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.KeepBridge;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Expiry;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * يراقب التطبيق في الأمام كل ثانيتين؛ عند دخول لعبة يطلق FpsService، ويوقفه بعد
 * الخروج منها إذا كان هو من أطلقه (لوحة المفاتيح وواجهة النظام لا تُحتسب).
 */
public class AutoFpsService extends Service {
    public static final String EXTRA_GAMES = "games";
    /**
     * This flag is volatile because onStartCommand and onDestroy write it on the main thread while
     * tick reads it on the background thread. It also stops a second start from setting up
     * everything again.
     */
    public static volatile boolean running = false;

    private final ShizukuShell shell = new ShizukuShell();
    /**
     * This is a concurrent set because onStartCommand adds to it on the main thread while
     * refreshGames replaces its contents on the background thread.
     */
    private final Set<String> games = ConcurrentHashMap.newKeySet();
    // آخر لعبة من KeepBridge في الأمام: يُعاد تطبيق إعدادها عند إغلاقها
    private String gamePk = null;
    private boolean wasInGame = false;
    private HandlerThread thread;
    private Handler bgHandler;               // خيط خلفي يمنع تجمّد واجهة الجهاز

    private BroadcastReceiver screenReceiver;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * This holds the package that this service launched FpsService for; null means any running
     * overlay was not started here.
     */
    private String startedFor = null;
    /**
     * This is set when the game started here is in front but FpsService has stopped, which means
     * it was closed by hand. It blocks a restart until the user leaves the game.
     */
    private boolean manualOff = false;
    /**
     * This counts checks in a row with a non-game app in front; at 2, about four seconds, the
     * overlay is stopped.
     */
    private int outside = 0;
    private String lastFg = "";
    /**
     * This holds the elapsedRealtime of the last scan; starting at 0 forces a scan on the first
     * tick.
     */
    private long gamesAt = 0;
    // القائمة القادمة عبر EXTRA_GAMES (تبقى دائماً ضمن الألعاب)
    private final Set<String> known = ConcurrentHashMap.newKeySet();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // البوت بيشغّلها في عملية باردة: من غير init الكود بيتقري صالح والشل مالوش ربط
        com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this);
        // When Lock.gate(this) returns true the service does not continue and asks not to be
        // restarted.
        if (Lock.gate(this)) return START_NOT_STICKY;
        Expiry.watch(this);
        // Extras are merged even on a repeat start, so a later intent can add games. known keeps
        // them through every rescan.
        if (intent != null && intent.getStringArrayExtra(EXTRA_GAMES) != null) {
            known.addAll(Arrays.asList(intent.getStringArrayExtra(EXTRA_GAMES)));
            games.addAll(known);
        }
        // A repeat start returns here, before a second thread, receiver or notification is
        // created.
        if (running) return START_STICKY;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("fpsauto", "FPS auto", NotificationManager.IMPORTANCE_LOW));
        try {
            // If startForeground throws, the service stops and running stays false.
            startForeground(78, new Notification.Builder(this, "fpsauto")
                    .setContentTitle(I.t("عداد الـ FPS التلقائي شغال"))
                    .setContentText(I.t("بيشتغل لوحده لما تفتح اللعبة"))
                    .setSmallIcon(android.R.drawable.ic_menu_info_details).setOngoing(true).build());
        } catch (Throwable e) { AppLog.add("svc", "startForeground failed " + e); stopSelf(); return START_NOT_STICKY; }
        running = true;
        AppLog.add("AUTO", "watcher started, games=" + games.size());

        // خيط خلفي: فحص دوري بدون حظر الخيط الرئيسي
        thread = new HandlerThread("fps-auto");
        thread.start();
        bgHandler = new Handler(thread.getLooper());
        // إعفاء من تقييد الخلفية
        try { shell.run("dumpsys deviceidle whitelist +" + getPackageName()); } catch (Throwable ig) {}
        // شاشة: فحص فوري عند فتحها/فكّ قفلها بدل انتظار المهلة
        screenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The pending delayed tick is removed before posting, so an early check replaces
                // the scheduled one instead of running in parallel with it.
                if (bgHandler != null) { bgHandler.removeCallbacks(tick); bgHandler.post(tick); }
            }
        };
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        bgHandler.post(tick);
        return START_STICKY;
    }

    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!running) return;
        // الشاشة مطفية → فحص أبطأ (يعود فوراً عند فتح الشاشة)
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // While the screen is off nothing is checked and the next check is eight seconds away.
        if (pm != null && !pm.isInteractive()) { bgHandler.postDelayed(this, 8000); return; }
        try {
            refreshGames();
            String fg = foreground();
            // تتبّع لعبة KeepBridge في الأمام
            if (fg != null && Arrays.asList(KeepBridge.GAME_PKGS).contains(fg)) {
                wasInGame = true; gamePk = fg;
            } else if (wasInGame && gamePk != null && KeepBridge.gameClosed(gamePk)) {
                wasInGame = false;
                KeepBridge.reapply(AutoFpsService.this, gamePk); // أعِد تطبيق إعدادها
            }
            // The foreground package is logged only when it changes.
            if (fg != null && !fg.equals(lastFg)) {
                AppLog.add("AUTO", "foreground " + fg + (games.contains(fg) ? " (game)" : ""));
                lastFg = fg;
            }
            if (fg != null && games.contains(fg)) {
                outside = 0;
                if (FpsService.running) {
                    // شغّال يدوياً (لا نوقفه عند الخروج)
                } else if (startedFor != null && startedFor.equals(fg)) {
                    manualOff = true; // أغلقه يدوياً → لا نعيد تشغيله
                }
                if (!FpsService.running && !manualOff) startOverlay(fg);
            } else if (fg != null && ++outside >= 2) {
                // An FpsService with startedFor null was started elsewhere, so it keeps running.
                if (FpsService.running && startedFor != null) { // نوقف فقط ما أطلقناه نحن
                    stopService(new Intent(AutoFpsService.this, FpsService.class));
                    AppLog.add("AUTO", "left game, overlay removed");
                }
                // Both values are reset even when nothing was stopped, so the next game entry
                // starts fresh.
                startedFor = null; manualOff = false;
            }
        } catch (Throwable e) { AppLog.add("AUTO", "error " + e); }
        // Rescheduling comes after the catch, so one failed check does not end the loop.
        if (running) bgHandler.postDelayed(this, 2000);
    }};

    private void refreshGames() {
        long now = SystemClock.elapsedRealtime();
        // The scan is skipped unless 60 s have passed or the set is empty; an empty set is
        // rescanned on every tick.
        if (now - gamesAt < 60000 && !games.isEmpty()) return;
        gamesAt = now;
        try {
            Set<String> set = new HashSet<>(known);
            for (ApplicationInfo a : getPackageManager().getInstalledApplications(0)) {
                // An app counts as a game if it has the FLAG_IS_GAME flag, or, on API 26 and
                // later, CATEGORY_GAME.
                boolean ok = (a.flags & ApplicationInfo.FLAG_IS_GAME) != 0
                        || (Build.VERSION.SDK_INT >= 26 && a.category == ApplicationInfo.CATEGORY_GAME);
                if (ok && !a.packageName.equals(getPackageName())) set.add(a.packageName);
            }
            if (set.size() != games.size()) AppLog.add("AUTO", "games known: " + set.size());
            // The contents are replaced in place, so the same concurrent set object stays in use.
            games.clear(); games.addAll(set);
        } catch (Throwable e) { AppLog.add("AUTO", "game scan failed " + e); }
    }

    // يلتقط pkg من سطور مثل mCurrentFocus=Window{hash u0 pkg/cls}
    private static final Pattern PKG_PATTERN = Pattern.compile("\\s([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+");

    // حزم لا تُحتسب كتطبيق في الأمام: التطبيق نفسه، واجهة النظام، لوحات المفاتيح.
    private static boolean ignored(String p, String self) {
        // Because these are substring checks, any package name containing inputmethod, honeyboard
        // or keyboard is skipped.
        return p.equals(self) || p.equals("com.android.systemui") || p.contains("inputmethod")
                || p.contains("honeyboard") || p.contains("keyboard")
                || p.equals("com.samsung.android.app.cocktailbarservice");
    }

    // يسأل dumpsys window عبر Shizuku ويرجع أول حزمة غير متجاهلة من سطور الفوكس الأربعة الأولى.
    private String foreground() {
        try {
            // The command output is matched by PKG_PATTERN: whitespace, a package with at least
            // two dotted parts, then a slash and a class, as in "u0
            // com.example.game/com.example.game.Main". Any failure returns null.
            String out = shell.run("dumpsys window </dev/null 2>&1 | grep -E 'mCurrentFocus|mFocusedApp' | head -4").out;
            // نمرّ على كل الحزم ونتجاوز المتجاهلة
            Matcher mx = PKG_PATTERN.matcher(out);
            while (mx.find()) { String p = mx.group(1); if (!ignored(p, getPackageName())) return p; }
        } catch (Throwable ignored) {}
        return null;
    }

    private void startOverlay(String pkg) {
        try {
            // The overlay permission is first requested through an appops shell command, then
            // checked again before giving up.
            if (!Settings.canDrawOverlays(this)) { // نمنح الإذن ذاتياً عبر Shizuku
                try { shell.run("appops set " + getPackageName() + " SYSTEM_ALERT_WINDOW allow"); } catch (Throwable ig) {}
            }
            if (!Settings.canDrawOverlays(this)) { AppLog.add("AUTO", "overlay permission missing"); return; }
            // startedFor is set only after the start call returns without throwing.
            startForegroundService(new Intent(this, FpsService.class).putExtra("pkg", pkg));
            startedFor = pkg;
            AppLog.add("AUTO", "game in front, overlay started: " + pkg);
        } catch (Throwable e) { AppLog.add("AUTO", "start failed " + e); }
    }

    @Override
    public void onDestroy() {
        // Clearing running first makes any tick already in progress skip rescheduling, before
        // pending callbacks are removed and the thread exits.
        running = false;
        try { if (screenReceiver != null) unregisterReceiver(screenReceiver); } catch (Throwable ig) {}
        if (bgHandler != null) bgHandler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }
}
