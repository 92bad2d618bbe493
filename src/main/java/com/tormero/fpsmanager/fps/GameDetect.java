/*
 * Decides whether a package is a game. Packages in the built-in set always count. Otherwise the
 * answer comes from a cached set of installed apps marked as games by flag or category, rebuilt at
 * most once a minute. The method is synchronized because the cache and the scan time are shared
 * static state.
 */
package com.tormero.fpsmanager.fps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** تحديد تطبيقات الألعاب. */
public final class GameDetect {
    private GameDetect() {}

    /** حزم تُعتبر لعبة دائمًا مهما كانت بياناتها. */
    private static final Set<String> BUILTIN = new HashSet<>(Arrays.asList(
            "com.tencent.igfit", "com.tencent.ig"));

    private static final Set<String> cache = new HashSet<>();
    /**
     * Starts at 0, so the first call scans as soon as more than 60 s have passed since boot.
     */
    private static long lastScan = 0;

    public static synchronized boolean isGame(Context ctx, String pkg) {
        if (pkg == null) return false;
        if (BUILTIN.contains(pkg)) return true;
        long now = SystemClock.elapsedRealtime();
        if (now - lastScan > 60_000) {           // تحديث كل دقيقة بس (مش كل ثانية)
            lastScan = now;
            // The cache is emptied before the rescan, so if listing the apps throws, only the
            // built-in packages count as games until the next scan.
            cache.clear();
            try {
                PackageManager pm = ctx.getPackageManager();
                for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                    boolean game = (ai.flags & ApplicationInfo.FLAG_IS_GAME) != 0
                            || (Build.VERSION.SDK_INT >= 26
                                && ai.category == ApplicationInfo.CATEGORY_GAME);
                    // The app's own package is never cached as a game.
                    if (game && !ai.packageName.equals(ctx.getPackageName())) {
                        cache.add(ai.packageName);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return cache.contains(pkg);
    }
}
