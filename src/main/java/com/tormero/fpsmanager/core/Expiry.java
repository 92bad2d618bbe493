/*
 * Puts device settings back and stops services once the license stops being valid. watch starts
 * one daemon thread that polls License.ok every 20 s; on failure it calls check and stopAll, then
 * ends. check is throttled to once per 15 s. It reverts at most once, guarded by the "ever" and
 * "reverted" flags in the "license" preferences. revert restores the saved refresh rates and
 * private DNS with settings commands through ShizukuShell, and clears each saved flag only after a
 * successful restore.
 */
package com.tormero.fpsmanager.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tormero.fpsmanager.License;
import com.tormero.fpsmanager.NetVpnService;
import com.tormero.fpsmanager.clean.CleanService;
import com.tormero.fpsmanager.filter.FilterService;
import com.tormero.fpsmanager.fps.AutoFpsService;
import com.tormero.fpsmanager.fps.FpsService;
import com.tormero.fpsmanager.rec.MomentService;
import com.tormero.fpsmanager.rec.ProjRecordService;
import com.tormero.fpsmanager.rec.RecordService;

/**
 * عند انتهاء الكود، إعدادات الجهاز المفروضة (الريفريش ريت اللي حطّيناه و+ DNS خصوصي) ترجع زي ما كانت.
 */
public final class Expiry {

    /**
     * Elapsed-realtime time of the last check that got past the throttle, shared by every caller.
     */
    private static volatile long last = 0;

    private Expiry() {}

    /**
     * Once set, later watch calls return at once, so at most one watcher thread is started per
     * process.
     */
    private static volatile boolean watching = false;

    /** مراقبة مستمرة كل 20 ثانية: لو الكود بطل صالح، يرجّع الإعدادات ويوقف كل الخدمات. */
    public static void watch(final android.content.Context ctx) {
        if (watching) return;
        watching = true;
        final android.content.Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            while (true) {
                // An interrupt ends the watcher, and because watching stays true it is not started
                // again in this process.
                try { Thread.sleep(20_000); } catch (InterruptedException ie) { return; }
                boolean alive;
                // A throwing license check counts as valid, so an error never triggers a revert.
                try { alive = License.ok(); } catch (Throwable th) { alive = true; }
                if (!alive) {
                    try { AppLog.add("expiry", "code is no longer valid: putting the phone back"); }
                    catch (Throwable ig) {}
                    // check may still return early if another check ran within the last 15 s; in
                    // that case only stopAll does any work.
                    check(app);   // يرجّع الريفريش ريت والـDNS
                    stopAll(app); // يوقف كل الخدمات الشغّالة
                    return;
                }
                try { License.warnIfEnding(app); } catch (Throwable ig) {}
            }
        }, "license-watch");
        t.setDaemon(true);
        t.start();
    }

    /** فحص لحظي، مرة كل 15 ثانية على الأكثر. */
    public static void check(final android.content.Context ctx) {
        long now = SystemClock.elapsedRealtime();
        // For example, after a check at 0 ms a call at 10 000 ms returns at once, and one at 15
        // 000 ms or later goes on.
        if (now - last < 15_000) return;   // ما بنكررها كل أمر
        last = now;
        // With a valid license the code only warns about an approaching end; an exception also
        // returns without reverting.
        try { if (License.ok()) { License.warnIfEnding(ctx); return; } } catch (Throwable t) { return; }

        final android.content.Context app = ctx.getApplicationContext();
        SharedPreferences s = app.getSharedPreferences("license", 0);
        // ما كان فيه كود أصلاً؟ ما نلمس شي.
        if (!s.getBoolean("ever", false)) return;
        if (s.getBoolean("reverted", false)) return;   // ارجاعة واحدة تكفي
        // The flag is set before the background revert starts, so a concurrent check won't start a
        // second one. A failed revert clears it again so that a later check retries.
        s.edit().putBoolean("reverted", true).apply();
        new Thread(() -> { if (!revert(app)) s.edit().putBoolean("reverted", false).apply(); }, "expiry-revert").start();
    }

    private static boolean revert(android.content.Context app) {
        try { app.stopService(new Intent(app, NetVpnService.class)); } catch (Throwable ignored) {}
        boolean ok = true;
        try {
            SharedPreferences ss = app.getSharedPreferences("license", 0);
            // Peak and min are both tried, and the saved values are dropped only when both
            // commands succeeded.
            if (ss.getBoolean("rrChanged", false)) {
                ShizukuShell sh = new ShizukuShell();
                ok &= put(sh, "system", "peak_refresh_rate", ss.getString("rrPeak", ""));
                ok &= put(sh, "system", "min_refresh_rate", ss.getString("rrMin", ""));
                if (ok) ss.edit().putBoolean("rrChanged", false).remove("rrPeak").remove("rrMin").apply();
                AppLog.add("expiry", "refresh rate put back");
            }
        } catch (Throwable t) { ok = false; AppLog.add("expiry", "refresh rate put back failed " + t); }
        try {
            SharedPreferences sp = app.getSharedPreferences("boost", 0);
            if (sp.getBoolean("dnsSaved", false)) {
                ShizukuShell sh = new ShizukuShell();
                boolean a = put(sh, "global", "private_dns_mode", sp.getString("dnsMode", ""));
                boolean b = put(sh, "global", "private_dns_specifier", sp.getString("dnsSpec", ""));
                // The DNS flag is cleared only if the refresh-rate part also succeeded, so any
                // partial failure keeps both restores pending for the retry.
                if ((ok & a & b)) sp.edit().putBoolean("dnsSaved", false).apply();
                ok &= a & b;
                AppLog.add("expiry", "private dns put back");
            }
        } catch (Throwable t) { ok = false; AppLog.add("expiry", "private dns put back failed " + t); }
        // Services are stopped whatever the restore outcome was.
        stopAll(app);
        return ok;
    }

    /** أوقف كل الخدمات الشغّالة. */
    public static void stopAll(android.content.Context ctx) {
        Class<?>[] svcs = {
                NetVpnService.class,
                FpsService.class,
                AutoFpsService.class,
                CleanService.class,
                RecordService.class,
                ProjRecordService.class,
                MomentService.class,
                FilterService.class,
        };
        for (Class<?> c : svcs) {
            try { ctx.stopService(new Intent(ctx, c)); } catch (Throwable ignored) {}
        }
    }

    private static boolean put(ShizukuShell sh, String ns, String key, String val) throws Exception {
        // An empty, null or literal "null" saved value means the setting did not exist, so it is
        // deleted instead of written. A non-empty value is appended unquoted.
        ShellResult r = (val == null || val.isEmpty() || val.equals("null"))
                ? sh.run("settings delete " + ns + " " + key)
                : sh.run("settings put " + ns + " " + key + " " + val);
        return r != null && r.ok();
    }

}
