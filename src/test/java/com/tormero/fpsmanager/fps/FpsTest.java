/*
 * Tests the frame-rate math against the linked phone's SurfaceFlinger and gfxinfo output, and
 * against hand-built latency and framestats text with pending, flagged and garbage rows. It also
 * checks that the boot broadcast starts AutoFpsService only when the auto preference is on, and
 * that the service then stops itself. SessionReport's drop counting and short-session message are
 * checked too. phone() changes the front app and refresh rate and saves the earlier values in the
 * static kept array, which drop() writes back after each test.
 */
package com.tormero.fpsmanager.fps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tormero.fpsmanager.Env;
import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.adb.Phone;
import com.tormero.fpsmanager.core.ShizukuShell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FpsTest {
    /**
     * Front app at index 0 and refresh rate at index 1, as they were before the last phone() call;
     * null when there is nothing to restore.
     */
    private static String[] kept;

    /** The phone's front app and refresh rate go back as they were, for the tests that follow. */
    @After public void drop() {
        Phone.drop();
        // Restores only if phone() ran in this test, then clears kept so the next test does not
        // restore stale values.
        if (kept != null) { Env.phone("front", kept[0]); Env.phone("hz", kept[1]); kept = null; }
    }

    /** The phone linked over the adb stand-in, GAME in front for 20 s at HZ. */
    private static ShizukuShell phone(String game, int hz) {
        Phone.fresh();
        kept = new String[]{Phone.state("front"), Phone.state("hz")};
        Env.phone("paired", "");
        AdbShell.setPaired(true);
        Env.phone("front", game);
        // Backdates the front file by 20 s so the game appears to have been in front for that
        // long.
        new File(Env.phone(), "front").setLastModified(System.currentTimeMillis() - 20000);
        Env.phone("hz", String.valueOf(hz));
        return new ShizukuShell();
    }

    /** FpsService's layer pick: each listed layer through its shell-name variants; of the layers
     *  within 1 s of the freshest, the highest rate at newest wins. */
    @SuppressWarnings("unchecked")
    private static FpsMath.Frames pick(ShizukuShell sh, String pkg) throws Exception {
        // variants is private in FpsService, so it is reached by reflection; invoke with a null
        // receiver works only because the method is static.
        Method variants = FpsService.class.getDeclaredMethod("variants", String.class);
        variants.setAccessible(true);
        List<FpsMath.Frames> frs = new java.util.ArrayList<>();
        long freshest = 0;
        // For each candidate layer, the first name variant whose latency dump gives at least two
        // valid frames is kept. The break skips that layer's remaining variants, and freshest
        // tracks the newest frame time across all kept layers.
        for (String c : FpsMath.candidates(sh.run("dumpsys SurfaceFlinger --list").out, pkg))
            for (String v : (List<String>) variants.invoke(null, c)) {
                FpsMath.Frames f = FpsMath.parseLatency(sh.run("dumpsys SurfaceFlinger --latency '" + v + "'").out);
                if (FpsMath.valid(f) < 2) continue;
                frs.add(f); freshest = Math.max(freshest, FpsMath.newest(f)); break;
            }
        FpsMath.Frames best = null;
        // Layers whose newest frame is more than 1e9 ns older than the freshest are left out.
        // Among the rest, the highest rate over the last second wins, and the strict greater-than
        // keeps the earlier layer on a tie. Returns null when no layer gave two valid frames.
        for (FpsMath.Frames f : frs)
            if (freshest - FpsMath.newest(f) <= 1000000000L
                    && (best == null || FpsMath.rateAtNewest(f, 1000000000L) > FpsMath.rateAtNewest(best, 1000000000L))) best = f;
        return best;
    }

    @Test public void overlayMathOnThePhonesFramesAt90ThenAt60Hz() throws Exception {
        Env.app();
        ShizukuShell sh = phone("com.tencent.ig", 90);
        FpsMath.Frames f = pick(sh, "com.tencent.ig");
        assertEquals(90f, FpsMath.rateAtNewest(f, 1000000000L), 0.5f);
        // At 90 Hz a frame lasts 1000/90 ≈ 11.1 ms, and 1e9/90 truncates to 11111111 ns.
        assertEquals(11.1f, FpsMath.lastFrameMs(f), 0.05f);
        assertEquals(11111111L, f.refreshPeriodNs);
        // the same clock as FpsService's freshness check (System.nanoTime)
        long ageMs = (System.nanoTime() - FpsMath.newest(f)) / 1000000L;
        assertTrue("age " + ageMs, ageMs >= 0 && ageMs < 2000);
        // gfxinfo fallback passes FpsService's rule: >= 10 rows, newest under 2 s old
        FpsMath.Frames g = FpsMath.parseFramestats(sh.run("dumpsys gfxinfo com.tencent.ig framestats").out);
        long gAge = (System.nanoTime() - FpsMath.newest(g)) / 1000000L;
        assertTrue(FpsMath.valid(g) >= 10 && gAge >= 0 && gAge < 2000);
        assertEquals(90f, FpsMath.rateAtNewest(g, 1000000000L), 0.5f);

        Env.phone("hz", "60");
        FpsMath.Frames s = pick(sh, "com.tencent.ig");
        // 1e9/60 truncates to 16666666 ns.
        assertEquals(16666666L, s.refreshPeriodNs);       // FpsService re-picks on this change
        assertEquals(60f, FpsMath.rateAtNewest(s, 1000000000L), 0.5f);

        // launcher in front: nothing of the game is listed, the idle launcher draws nothing fresh
        Env.phone("front", "");
        // With no front app the layer list names nothing of the game, and the launcher's
        // framestats give no valid rows.
        assertTrue(FpsMath.candidates(sh.run("dumpsys SurfaceFlinger --list").out, "com.tencent.ig").isEmpty());
        assertEquals(0, FpsMath.valid(FpsMath.parseFramestats(sh.run("dumpsys gfxinfo com.sec.android.app.launcher framestats").out)));
    }

    @Test public void rateAtNewestPendingRowsAndGarbage() {
        // The first line is the refresh period, followed by an all-zero row that must not count as
        // a frame.
        StringBuilder t = new StringBuilder("16666666\n0\t0\t0\n");
        long ms = 1000000L;
        // 30 frames 33 ms apart, from 33 ms to 990 ms, with the middle column 5 ns later than the
        // others.
        for (int i = 1; i <= 30; i++) t.append(i * 33 * ms).append('\t').append(i * 33 * ms + 5).append('\t').append(i * 33 * ms).append('\n');
        long base = 2000 * ms;                           // after a pause, 61 frames 1/60 s apart
        for (int i = 0; i <= 60; i++) { long v = base + i * 16666666L; t.append(v).append('\t').append(v).append('\t').append(v).append('\n'); }
        // A middle column of Long.MAX_VALUE marks a frame not yet presented, so newest stays at
        // frame 60 of the 60 Hz run.
        t.append(base + 61 * 16666666L).append("\t9223372036854775807\t").append(base + 61 * 16666666L).append("\n\n");
        FpsMath.Frames f = FpsMath.parseLatency(t.toString());
        assertEquals(91, FpsMath.valid(f));              // the zero row and the pending row are not frames
        assertEquals(base + 60 * 16666666L, FpsMath.newest(f));
        // The 60 Hz frames run from 2000 ms to 3000 ms, and the 33 ms frames end at 990 ms, over a
        // second before the newest. So only the 60 intervals over exactly 1 s fall in the window,
        // giving 60.
        assertEquals(60f, FpsMath.rateAtNewest(f, 1000000000L), 0.01f);
        // 16666666 ns rounds to 16.7 ms.
        assertEquals(16.7f, FpsMath.lastFrameMs(f), 0.05f);
        // A package that only starts with the target name (the igfit one) is not a candidate; the
        // SurfaceView layer naming the exact package is.
        assertTrue(FpsMath.candidates("com.tencent.igfit/.A#1\nSurfaceView[com.tencent.ig/.A](BLAST)#3\n", "com.tencent.ig").size() == 1);

        // Columns are Flags, IntendedVsync and FrameCompleted; the middle row carries a nonzero
        // flag.
        String prof = "---PROFILEDATA---\nFlags,IntendedVsync,FrameCompleted,\n0,1,100000000,\n1,2,110000000,\n0,3,116666666,\n---PROFILEDATA---\n";
        assertEquals(2, FpsMath.valid(FpsMath.parseFramestats(prof)));   // a flagged frame is skipped
        // Null, empty, error text and non-numeric rows must each give zero frames, zero rate, zero
        // frame time and no candidates, rather than throwing.
        for (String g : new String[]{null, "", "Permission denied", "abc\n1 2 3", "16666666\nx\ty\tz", "No process found for: x"}) {
            assertEquals(0, FpsMath.valid(FpsMath.parseLatency(g)));
            assertEquals(0f, FpsMath.rateAtNewest(FpsMath.parseFramestats(g), 1000000000L), 0f);
            assertEquals(0f, FpsMath.lastFrameMs(FpsMath.parseLatency(g)), 0f);
            assertTrue(FpsMath.candidates(g, "com.tencent.ig").isEmpty());
        }
    }

    /**
     * Sends the boot broadcast to this package only, then drains the main looper so the receiver
     * has run before the assertions.
     */
    private static void boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test public void bootStartsAutoFpsOnlyWhenOnAndTheGateHoldsIt() {
        Application app = Env.app();
        // commit writes synchronously, so the preference is in place before the broadcast is
        // handled.
        app.getSharedPreferences("fpsov", 0).edit().putBoolean("auto", false).commit();
        boot(app);
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("fpsov", 0).edit().putBoolean("auto", true).commit();
        boot(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoFpsService.class.getName(), started.getComponent().getClassName());
        // Driving the started intent through create and startCommand runs the service's licence
        // gate.
        ServiceController<AutoFpsService> c = Robolectric.buildService(AutoFpsService.class, started).create().startCommand(0, 1);
        assertFalse(AutoFpsService.running);             // behind the refusing licence
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    /**
     * One reading per second, with the given fps values in order.
     */
    private static SessionReport.Data session(float... fps) {
        SessionReport.Data d = new SessionReport.Data();
        for (int i = 0; i < fps.length; i++) { SessionReport.Row r = new SessionReport.Row(); r.t = i * 1000L; r.fps = fps[i]; d.rows.add(r); }
        return d;
    }

    @Test public void sessionReportDropsAndShortSession() {
        SessionReport.Stats lone = SessionReport.stats(session(60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 30, 60, 60, 60));
        assertEquals(0, lone.drops);                     // one low reading is no drop
        SessionReport.Stats bridged = SessionReport.stats(session(60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 30, 60, 30, 60, 60));
        assertEquals(1, bridged.drops);                  // one clean reading between two lows stays in the drop
        assertEquals(3, bridged.dropSecs);
        assertEquals(0, SessionReport.stats(session(60, 60, 60, 60, 60, 30, 30, 30)).drops);   // under 8 readings before it
        // Nine readings are too few for analysis, so build returns only the short-session message
        // around the reading count.
        assertEquals(com.tormero.fpsmanager.I.t("الجلسة قصيرة: ") + 9 + com.tormero.fpsmanager.I.t(" قراءة بس (أقل من 10)، مفيش تحليل."),
                SessionReport.build(session(60, 60, 60, 60, 60, 60, 60, 60, 60), "com.tencent.ig"));
    }
}
