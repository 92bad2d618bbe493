/*
 * Covers the recording side. The record tile sends the user to MainActivity with the license extra
 * instead of starting anything, and the pause tile follows RecordService's static running and
 * paused flags. Pause and stop intents act on the static flags of RecordService and
 * ProjRecordService. RecOverlay leaves no window once hidden, and MomentRecorder.pick chooses
 * segments by the timestamp in their file names. Since this state lives in static fields,
 * idleRecorders resets it after each test so one test's session cannot leak into the next.
 */
package com.tormero.fpsmanager.rec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;

import com.tormero.fpsmanager.Env;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** R4 tiles behind the licence, the recorders' pause/stop rules, their floating controls' windows, and MomentRecorder.pick. */
@RunWith(RobolectricTestRunner.class)
public class RecRulesTest {
    @After public void idleRecorders() {
        RecordService.running = false; RecordService.paused = false; RecordService.stopReq = false;
        ProjRecordService.running = false; ProjRecordService.paused = false; ProjRecordService.stopReq = false;
        RecArm.armed = false;
    }

    @Test public void recordTileIsHeldAtTheLicenceAndPauseTileFollowsTheSession() {
        Application app = Env.app();
        // Only onCreate has run, with no start command, before the tile is tapped.
        RecTileService t = Robolectric.buildService(RecTileService.class).create().get();
        t.onClick();
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        Intent code = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), code.getComponent().getClassName());
        assertTrue(code.getBooleanExtra("license", false));
        assertNull("no consent screen behind the gate", shadowOf(app).getNextStartedActivity());
        // While the gate is closed the record tile shows as inactive.
        t.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, t.getQsTile().getState());

        RecPauseTileService p = Robolectric.buildService(RecPauseTileService.class).create().get();
        p.onStartListening();
        // With no session running, the pause tile is unavailable.
        assertEquals(Tile.STATE_UNAVAILABLE, p.getQsTile().getState());
        RecordService.running = true; RecordService.paused = true;   // a shell session on hold
        p.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, p.getQsTile().getState());
        assertEquals(I.t("كمّل التسجيل"), p.getQsTile().getLabel().toString());
        p.onClick();   // still held: the tap only opens the code screen
        assertTrue(RecordService.paused);
    }

    @Test public void pauseWorksOnlyAfterTheRealStartAndStopAlwaysReachesTheSession() {
        Application app = Env.app();
        RecordService rs = Robolectric.buildService(RecordService.class).create().get();
        ProjRecordService ps = Robolectric.buildService(ProjRecordService.class).create().get();
        Intent rp = new Intent(app, RecordService.class).setAction(RecordService.ACT_PAUSE);
        Intent pp = new Intent(app, ProjRecordService.class).setAction(ProjRecordService.ACT_PAUSE);

        // With running false, a pause intent leaves paused untouched.
        rs.onStartCommand(rp, 0, 1); ps.onStartCommand(pp, 0, 1);
        assertFalse("nothing running", RecordService.paused || ProjRecordService.paused);
        RecordService.running = true; ProjRecordService.running = true; RecArm.armed = true;
        rs.onStartCommand(rp, 0, 2); ps.onStartCommand(pp, 0, 2);
        assertFalse("still waiting for the start button", RecordService.paused || ProjRecordService.paused);
        RecArm.armed = false;
        // Once running and no longer armed, each pause intent flips paused: the third intent sets
        // it and the fourth clears it.
        rs.onStartCommand(rp, 0, 3); ps.onStartCommand(pp, 0, 3);
        assertTrue(RecordService.paused && ProjRecordService.paused);
        rs.onStartCommand(rp, 0, 4); ps.onStartCommand(pp, 0, 4);
        assertFalse(RecordService.paused || ProjRecordService.paused);

        // stop comes before the licence gate, so a session always ends
        rs.onStartCommand(new Intent(app, RecordService.class).setAction(RecordService.ACT_STOP), 0, 5);
        ps.onStartCommand(new Intent(app, ProjRecordService.class).setAction(ProjRecordService.ACT_STOP), 0, 5);
        assertTrue(RecordService.stopReq && ProjRecordService.stopReq);
    }

    @Test public void hidingTheControlsAfterAConcealLeavesNoWindowBehind() {
        Application app = Env.app();
        RecOverlay o = new RecOverlay(app, new RecOverlay.Cb() {
            @Override public boolean isPaused() { return false; }
            @Override public void onPauseToggle() { }
            @Override public void onFinish() { }
        }, 150);
        // The shadow window manager lists the views the overlay has added, so the test can count
        // them.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        o.show(); ShadowLooper.idleMainLooper();   // no layer exclusion here: the tap spot stands in
        o.conceal(); ShadowLooper.idleMainLooper();
        // After conceal exactly one view is still attached.
        assertEquals(1, wm.getViews().size());
        o.hide(); ShadowLooper.idleMainLooper();
        // hide must then remove that remaining view as well.
        assertTrue(wm.getViews().isEmpty());
    }

    /**
     * Segments are named by a millisecond timestamp; the files need not exist, since pick is
     * handed the array directly.
     */
    private static File seg(long ms) { return new File("/cache/moment_in/seg_" + ms + ".mp4"); }

    @Test public void pickTakesTheNewestSegmentsCoveringTheLengthOldestFirst() {
        long now = System.currentTimeMillis();
        File a = seg(now - 95_000), b = seg(now - 65_000), c = seg(now - 35_000), d = seg(now - 5_000);
        // listFiles gives no order; other files in the folder are never picked
        File[] ring = {c, new File("/cache/moment_in/moment_out.mp4"), a, d, b};
        // d is 5 s old, which already covers 4 s, so only d is taken.
        assertEquals(Arrays.asList(d), MomentRecorder.pick(ring, 4));
        assertEquals(Arrays.asList(c, d), MomentRecorder.pick(ring, 30));   // 5 s + 30 s
        // d and c cover only 5 + 30 = 35 s, short of 60, so b is added, reaching 65 s.
        assertEquals(Arrays.asList(b, c, d), MomentRecorder.pick(ring, 60));
        // a gap longer than a segment (no game in front) counts as one full segment at most
        List<File> gap = MomentRecorder.pick(new File[]{seg(now - 300_000), seg(now - 240_000), d}, 40);
        // The gap before d is capped, so d plus the 240 s-old segment stay short of 40 s and the
        // 300 s-old segment is taken as well.
        assertEquals(Arrays.asList(seg(now - 300_000), seg(now - 240_000), d), gap);
        // A null listing gives an empty list rather than an exception.
        assertTrue(MomentRecorder.pick(null, 30).isEmpty());
    }
}
