/*
 * Tests CleanService's licence gate and its worker against the simulated phone. Apps are
 * registered both with the PackageManager and in the phone's packages file. Cache is created as
 * sized files, and a StorageStatsManager shadow measures cache by summing those folders. begin()
 * resets the static counters as a started run would, and work() calls the private worker by
 * reflection, below the gate. The tests check each app's outcome count, the freed bytes, the
 * summary text and notification, the unmeasurable case, and a stop arriving mid-run. tidy()
 * removes the created folders after each test.
 */
package com.tormero.fpsmanager.clean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;

import com.tormero.fpsmanager.Env;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.MainActivity;
import com.tormero.fpsmanager.adb.AdbShell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CleanServiceTest {
    /**
     * The first four are ordinary apps; the last is treated as a game and left out of the counts.
     */
    private static final String[] PKGS = {"com.c8t.full", "com.c8t.small", "com.c8t.ext", "com.c8t.held", "com.tencent.ig"};
    /**
     * 1024 * 1024 bytes, so 3 * MB / 2 is 1572864 bytes.
     */
    private static final int MB = 1048576;

    /**
     * The phone's storage stats: an app's cache bytes are what its cache folders on the phone
     * stand-in hold (data/PKG/cache of the state and /sdcard/Android/data/PKG/cache), an app the
     * phone does not have is NameNotFound. Robolectric's own answers only what a test stores.
     */
    @Implements(StorageStatsManager.class)
    public static class PhoneStats extends ShadowStorageStatsManager {
        @Implementation
        protected StorageStats queryStatsForPackage(UUID u, String pkg, UserHandle user) throws PackageManager.NameNotFoundException {
            try {
                // Lines in the packages file read "pkg uid". Matching on the name plus a space
                // keeps one package from matching a longer name that starts with it. A missing
                // file also counts as NameNotFound.
                if (Files.readAllLines(new File(Env.phone(), "packages").toPath()).stream().noneMatch(l -> l.startsWith(pkg + " ")))
                    throw new PackageManager.NameNotFoundException(pkg);
            } catch (java.io.IOException e) { throw new PackageManager.NameNotFoundException(pkg); }
            StorageStats s = new StorageStats();
            // Counts both the private cache under the phone's data folder and the external one
            // under /sdcard.
            s.cacheBytes = bytes(new File(Env.phone(), "data/" + pkg + "/cache")) + bytes(new File("/sdcard/Android/data/" + pkg + "/cache"));
            return s;
        }
        private static long bytes(File f) {
            // Recursive. A missing path lists null and is not a file, so it counts 0.
            File[] xs = f.listFiles(); long n = f.isFile() ? f.length() : 0;
            if (xs != null) for (File x : xs) n += bytes(x);
            return n;
        }
    }

    @After public void tidy() throws Exception {
        // Runs after every test. The /sdcard folders lie outside Env.phone(), so they are deleted
        // separately.
        for (String p : PKGS) { del(new File("/sdcard/Android/data/" + p)); del(new File(Env.phone(), "data/" + p)); }
        new File(Env.phone(), "procs").delete();
    }
    /**
     * Deletes children first, since File.delete fails on a non-empty folder.
     */
    private static void del(File f) { File[] xs = f.listFiles(); if (xs != null) for (File x : xs) del(x); f.delete(); }

    /** An app the phone has, with a launcher activity the app's PackageManager lists. */
    private static void app(Application a, String pkg, String label, int uid) throws Exception {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg; ai.name = pkg + ".Main";
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = pkg; ai.applicationInfo.nonLocalizedLabel = label;
        ResolveInfo ri = new ResolveInfo(); ri.activityInfo = ai;
        // Each call adds one more resolve entry for the launcher intent.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        File pk = new File(Env.phone(), "packages");
        // Appends only when absent, so a repeated call adds no duplicate line. The packages file
        // must already exist, since readAllLines throws otherwise.
        if (Files.readAllLines(pk.toPath()).stream().noneMatch(l -> l.startsWith(pkg + " ")))
            Files.write(pk.toPath(), (pkg + " " + uid + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
    }

    private static void cache(String where, int bytes) throws Exception {
        File d = new File(where); d.mkdirs();
        // One zero-filled file of exactly the given size, so the measured cache equals the bytes
        // written.
        Files.write(new File(d, "blob").toPath(), new byte[bytes]);
    }

    /** The app linked to the phone stand-in, as after pairing. */
    private static Application linked() {
        Application a = Env.app();
        AdbShell.init(a);
        Env.phone("paired", "");
        AdbShell.setPaired(true);
        // Fails the test at once if the link cannot come up, since every worker run here needs the
        // shell.
        assertTrue(AdbShell.get().connectAfterPair());
        return a;
    }

    /** A run in flight as onStartCommand leaves it past its gate: counters zeroed, running. */
    private static void begin() {
        // These fields are static, so values from an earlier test remain unless every one is reset
        // here.
        CleanService.stopped = false; CleanService.verifiable = true; CleanService.finished = false; CleanService.running = true;
        CleanService.partial = CleanService.unverified = CleanService.failed = CleanService.empty = CleanService.cleaned = CleanService.done = CleanService.total = 0;
        CleanService.freedBytes = 0; CleanService.freeDelta = 0; CleanService.cacheBefore = -1; CleanService.cacheAfter = -1;
        CleanService.failedNames.clear(); CleanService.failedPkgs.clear();
    }

    /** CleanService's worker, below the gate at onStartCommand. */
    private static void work(boolean games, boolean deep, boolean force) throws Exception {
        // work is private, so it is looked up and called through reflection, with its four
        // booleans in declared order.
        Method w = CleanService.class.getDeclaredMethod("work", boolean.class, boolean.class, boolean.class, boolean.class);
        w.setAccessible(true);
        // Each call builds a fresh service instance, and the worker runs synchronously on the test
        // thread.
        w.invoke(Robolectric.buildService(CleanService.class).create().get(), games, false, deep, force);
    }

    @Test public void tileAndServiceStartAreHeldBehindTheLicence() {
        Application a = Env.app();
        // commit() stores the preference synchronously, before the tile reads it.
        a.getSharedPreferences("cleaner_settings", 0).edit().putBoolean("include_games", true).commit();
        CleanTileService tile = Robolectric.buildService(CleanTileService.class).create().get();
        tile.onClick();
        ShadowLooper.idleMainLooper();
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        Intent code = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), code.getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedService());

        // the service itself, started as the tile starts it: Lock.gate stops it before any work
        CleanService s = Robolectric.buildService(CleanService.class,
                new Intent(a, CleanService.class).putExtra(CleanService.EX_DEEP, true).putExtra(CleanService.EX_GAMES, true)).create().startCommand(0, 1).get();
        // The gate stops the service on its own and replaces the foreground notification with the
        // locked title.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(CleanService.running);
        assertEquals(I.t("التطبيق مقفول"), shadowOf(s).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test @Config(shadows = PhoneStats.class)
    public void deepCleanCountsCleanedEmptyPartialAndFailedFromThePhone() throws Exception {
        Application a = linked();
        String[] labels = {"Full", "Small", "Ext", "Held", "PUBG"};
        for (int i = 0; i < PKGS.length; i++) app(a, PKGS[i], labels[i], 10301 + i);
        String data = Env.phone() + "/data/";
        cache(data + "com.c8t.full/cache", 2 * MB);           // idle app: pm trim-caches empties it
        cache(data + "com.c8t.small/cache", 300 * 1024);      // running, under 1 MB: counts as empty
        cache(data + "com.c8t.ext/cache", 2 * MB);            // running, private cache kept ...
        cache("/sdcard/Android/data/com.c8t.ext/cache", 3 * MB / 2); // ... external one removable
        cache(data + "com.c8t.held/cache", 2 * MB);           // running, nothing removable
        cache(data + "com.tencent.ig/cache", 2 * MB);         // a game: left out of the count
        // The held app's process has a suffix after its name and still counts as that app running.
        Env.phone("procs", "com.c8t.small\ncom.c8t.ext\ncom.c8t.held:worker\n");

        begin();
        work(false, true, false);

        assertTrue(CleanService.verifiable);
        // Five apps less the game make four.
        assertEquals(4, CleanService.total);
        assertEquals(Arrays.asList(1, 1, 1, 1, 4), Arrays.asList(CleanService.cleaned, CleanService.empty,
                CleanService.partial, CleanService.failed, CleanService.done));
        assertEquals(Arrays.asList("Held"), CleanService.failedNames);
        // Freed bytes are 2 MB from Full plus 1.5 MB external from Ext, 3.5 MB in all, matching
        // the summary's ending. Small's 300 KB, counted as empty, adds nothing.
        assertEquals(2L * MB + 3 * MB / 2, CleanService.freedBytes);
        assertFalse(new File("/sdcard/Android/data/com.c8t.ext/cache/blob").exists());
        assertTrue(new File(data + "com.c8t.held/cache/blob").exists());
        assertTrue(CleanService.finished);
        assertFalse(CleanService.running);
        String sum = CleanService.summary();
        assertTrue(sum, sum.startsWith(I.t("نُظّف فعلا: ") + 1 + I.t("   •   جزئي (الكاش الخارجي بس): ") + 1
                + I.t("   •   فشل: ") + 1 + I.t("   •   كاشه فاضي أصلا: ") + 1));
        assertTrue(sum, sum.endsWith(I.t("\nحجم الكاش اللي اتمسح: ") + "3.5 MB"));
        NotificationManager nm = (NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The finished run posts its summary as the text of the notification.
        assertEquals(sum, shadowOf(nm).getNotification(78).extras.getString("android.text"));
    }

    @Test public void withoutSizesEveryAppIsUnverifiedOrFailed() throws Exception {
        Application a = linked();
        app(a, "com.c8t.ext", "Ext", 10303);
        app(a, "com.c8t.held", "Held", 10304);
        cache("/sdcard/Android/data/com.c8t.ext/cache", MB);

        begin();
        work(false, true, false);

        // Robolectric's StorageStatsManager knows no other app: the first probe fails, nothing is measured
        assertFalse(CleanService.verifiable);
        assertEquals(Arrays.asList(2, 0, 0, 0, 2), Arrays.asList(CleanService.failed, CleanService.unverified,
                CleanService.cleaned, CleanService.partial, CleanService.done));
        assertFalse(new File("/sdcard/Android/data/com.c8t.ext/cache/blob").exists());   // the external-only path still ran
        // With nothing measurable, no app is counted as confirmed, and both end up in the failed
        // count.
        assertEquals(I.t("مقدرتش أقيس حجم الكاش، فمش متأكد. الأمر اتقبل لـ ") + 0 + I.t(" تطبيق (غير مؤكد)   •   فشل: ") + 2,
                CleanService.summary());
    }

    @Test @Config(shadows = PhoneStats.class)
    public void aStopLeavesTheRestUncountedAndTheShellUsable() throws Exception {
        Application a = linked();
        app(a, "com.c8t.full", "Full", 10301);
        cache(Env.phone() + "/data/com.c8t.full/cache", 2 * MB);
        begin();
        // the notification's stop action, handled before the gate while the run is in flight
        Robolectric.buildService(CleanService.class, new Intent(a, CleanService.class).setAction(CleanService.ACT_STOP)).create().startCommand(0, 2);
        work(false, true, false);

        assertTrue(CleanService.stopped);
        assertEquals(Arrays.asList(1, 0, 0, 0), Arrays.asList(CleanService.total, CleanService.done, CleanService.cleaned, CleanService.failed));
        assertTrue(new File(Env.phone(), "data/com.c8t.full/cache/blob").exists());
        // After a stopped run the shell still runs a command successfully.
        assertTrue(new com.tormero.fpsmanager.core.ShizukuShell().run("echo hi").ok());
    }
}
