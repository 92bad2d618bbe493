/*
 * Robolectric tests for the FPS overlay's licence gate, the session recorder and its report
 * screen, and the session screen's text direction. Each test builds its app through Env.app() or
 * Phone.fresh(). It drives MainActivity, FpsTileService, FpsService, Session and SessionActivity
 * directly, then checks the results through Robolectric shadows (started services and activities,
 * toasts, notifications) and shared preferences. Session keeps static state (arm, onTick, end,
 * armed) and saves CSV files into Session.dir, so the session tests call Session.end and empty
 * that folder before arming a new one.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.adb.Phone;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.fps.FpsService;
import com.tormero.fpsmanager.fps.FpsTileService;
import com.tormero.fpsmanager.fps.PingGraph;
import com.tormero.fpsmanager.fps.Session;
import com.tormero.fpsmanager.fps.SessionReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FpsScreensTest {
    /**
     * Depth-first join of every TextView's text, one per line; views that are neither TextView nor
     * ViewGroup add nothing, so assertions can search the whole report with contains and
     * startsWith.
     */
    private static String all(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(all(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static List<String> started(Application app) {
        List<String> l = new ArrayList<>();
        // getNextStartedService removes each intent from the shadow's queue, so a later call only
        // sees services started since the last drain, which is what the check after the tile click
        // depends on.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) l.add(i.getComponent().getClassName());
        return l;
    }

    /**
     * Env.app points License at the local licence server, which refuses, so no code is active: the
     * fps button and switching auto back on must show the licence toast, switching auto off must
     * go through, and neither FpsService nor AutoFpsService may be started.
     */
    @Test public void fpsOnAndAutoFromMainAndTileAreHeldBehindTheLicence() {
        Application app = Env.app();
        app.getSharedPreferences("ui", 0).edit().putString("pkg", "com.tencent.ig").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The game label comes from the "pkg" value saved in the "ui" preferences before the
        // activity was built.
        assertEquals(I.t("اللعبة: ") + "com.tencent.ig", a.fpsGame.getText().toString());
        a.fpsBtn.performClick();
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        a.fpsAuto.performClick();                        // on by default: off needs no code
        // The default passed is true, so reading false proves the click really stored false and
        // the key is not simply missing.
        assertFalse(app.getSharedPreferences("fpsov", 0).getBoolean("auto", true));
        ShadowToast.reset();
        a.fpsAuto.performClick();                        // on again: held
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        // The held re-enable leaves the stored false in place.
        assertFalse(app.getSharedPreferences("fpsov", 0).getBoolean("auto", true));
        List<String> s = started(app);
        assertFalse(s.contains(FpsService.class.getName()));
        assertFalse(s.contains(com.tormero.fpsmanager.fps.AutoFpsService.class.getName()));

        // Instead of starting FpsService, the tile's click opens MainActivity with the boolean
        // extra "license" set to true.
        Robolectric.setupService(FpsTileService.class).onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("license", false));
        assertFalse(started(app).contains(FpsService.class.getName()));
        // the service itself, as the tile or the auto watcher starts it, stops at its own gate
        FpsService svc = Robolectric.buildService(FpsService.class, new Intent().putExtra("pkg", "com.tencent.ig"))
                .create().startCommand(0, 1).get();
        // FpsService.running is a static flag; it stays false and the service stops itself.
        assertFalse(FpsService.running);
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    /**
     * Builds a folder holding one older 12-row CSV, shows that a 9-tick session leaves no file,
     * then records a 16-tick session with one dip. Stopping FpsService must post notification 92,
     * and that notification opens SessionActivity on the two sessions.
     */
    @Test public void sessionEndNotifiesAndSessionActivityReportsIt() throws Exception {
        Application app = Phone.fresh();                 // no link: the rows carry only what FpsService hands over
        // Ends any session an earlier test left armed, so it cannot write into the folder after it
        // has been emptied.
        Session.end(app);
        File dir = Session.dir(app);
        for (File f : dir.listFiles()) f.delete();
        SessionReport.Row old = new SessionReport.Row();
        old.fps = 50; old.hz = 60; old.t = 1000;
        List<SessionReport.Row> olds = new ArrayList<>();
        for (int i = 0; i < 12; i++) olds.add(old);
        // Written straight into the folder, this file gives the list an older entry to compare the
        // new session with.
        Files.write(new File(dir, "20240101_120000.csv").toPath(), SessionReport.csv(new SessionReport.Meta(), olds).getBytes("UTF-8"));

        // a session of 9 rows is too short: dropped, nothing to report
        Session.arm();
        // The clock is not advanced here, unlike the loop below.
        for (int i = 0; i < 9; i++) Session.onTick(app, new ShizukuShell(), 60, 60, "com.tencent.ig");
        assertNull(Session.end(app));

        // Ticks come one simulated second apart, so the first is at +1 s and the last at +16 s, 15
        // s apart, which is the 00:15 the report must show. The three consecutive low ticks 30, 28
        // and 31 must be reported as one dip, with 3 as the figure next to it.
        float[] fps = {60, 60, 59, 60, 60, 61, 60, 60, 60, 60, 30, 28, 31, 60, 60, 60};
        Session.arm();
        for (float f : fps) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Session.onTick(app, new ShizukuShell(), f, 60, "com.tencent.ig");
        }
        // Creating and then destroying the service stands for the user stopping it; its destroy
        // path ends the session and posts notification 92.
        Robolectric.buildService(FpsService.class).create().destroy();     // the user stops it
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(92);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SessionActivity.class.getName(), open.getComponent().getClassName());

        SessionActivity s = Robolectric.buildActivity(SessionActivity.class, open).setup().get();
        // Two entries: the older CSV and the new session. The 9-tick session left nothing.
        assertEquals(2, s.list.getChildCount());
        String shown = all(s.detail);
        assertTrue(shown, shown.startsWith(I.t("تقرير الجلسة")));
        assertTrue(shown, shown.contains("com.tencent.ig  •  00:15"));
        assertTrue(shown, shown.contains(I.t("عدد نزلات الفريمات: ") + 1 + I.t("  (مجموع ") + 3));
        assertTrue(shown, shown.contains(I.t("مقارنة آخر جلستين (الأحدث مقابل اللي قبلها)")));
        // The detail's second child is a ViewGroup whose second child must be the ping graph.
        assertTrue(((ViewGroup) s.detail.getChildAt(1)).getChildAt(1) instanceof PingGraph);

        // Child 1 of the list is the older session, so the list runs newest first.
        s.list.getChildAt(1).performClick();             // the older one: nothing before it to compare
        assertFalse(all(s.detail).contains(I.t("مقارنة آخر جلستين (الأحدث مقابل اللي قبلها)")));
        boolean alert = Session.alertOn(app);
        s.alertBtn.performClick();
        assertEquals(!alert, Session.alertOn(app));
        s.runBtn.performClick();                         // a new session waits behind the code
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        // Arming a new session is behind the licence, so Session.armed stays false.
        assertFalse(Session.armed);
        // Runs whatever is still posted on the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pairs and connects AdbShell, then lists two connections for the game's uid in the "net"
     * state file. The target saved with the session must be the IPv4 TCP peer, not anything taken
     * from the end of the IPv6 address.
     */
    @Test public void sessionPingsTheGamesIpv4PeerNotTheTailOfANativeIpv6One() throws Exception {
        Application app = Phone.fresh();
        Env.phone("paired", "");
        AdbShell.setPaired(true);
        assertTrue(AdbShell.lastError(), AdbShell.get().connectAfterPair());
        try {
            // the game (uid 10201) talks to a native IPv6 peer over UDP and an IPv4 one over TCP
            Env.phone("net", "udp 10201 [2001:db8::cb00:710a]:17500\ntcp 10201 203.0.113.20:443\n");
            Session.end(app);
            for (File f : Session.dir(app).listFiles()) f.delete();
            Session.arm();
            // one tick a second; the session is saved every 30 ticks, with the server found by then
            for (int i = 1; i <= 600; i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                Session.onTick(app, new ShizukuShell(), 60, 60, "com.tencent.ig");
                // listFiles()[0] relies on the folder having been emptied above, so the only file
                // is this session's.
                if (i % 30 == 0 && !SessionReport.load(Session.dir(app).listFiles()[0]).meta.target.isEmpty()) break;
                Thread.sleep(50);
            }
            assertEquals("203.0.113.20", SessionReport.load(Session.end(app)).meta.target);
        } finally { Phone.drop(); new File(Env.phone(), "net").delete(); }
    }

    /**
     * The session screen's state view must be right-to-left in both text and layout direction only
     * when English is off. The finally block switches back to Arabic so later tests start from it.
     */
    @Test public void sessionScreenIsRightToLeftOnlyInArabic() {
        Application app = Env.app();
        try {
            for (boolean en : new boolean[]{false, true}) {
                I.set(app, en);
                SessionActivity s = Robolectric.buildActivity(SessionActivity.class).setup().get();
                assertEquals(!en, s.state.getTextDirection() == View.TEXT_DIRECTION_RTL);
                assertEquals(!en, s.state.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            }
        } finally { I.set(app, false); }
    }
}
