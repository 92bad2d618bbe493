/*
 * Tests the record screen as reached from the tools page and from the filter screen. Settings
 * chosen there must be saved under rec_settings with specific keys and types. Every recording or
 * moment start must end at the license prompt: a toast plus a MainActivity start with license set,
 * and no capture consent request. Helpers find views by exact text, tap the nearest clickable
 * ancestor and drain started intents. The last test sets RecordService's static flags directly and
 * resets them in finally.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.tormero.fpsmanager.adb.Phone;
import com.tormero.fpsmanager.filter.Preset;
import com.tormero.fpsmanager.rec.MomentService;
import com.tormero.fpsmanager.rec.RecArm;
import com.tormero.fpsmanager.rec.RecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** R1-R3 from their real starts (tools page, filter screen), behind the refusing licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {

    /**
     * Runs the main-looper tasks due within the next second.
     */
    private static void idle() { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); }

    /** The view showing exactly this text, or null. */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the row or button that shows this text. */
    private static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static Intent next(Application app, Class<?> c) {
        // Takes started activities off the queue in order until one targets c, discarding the
        // others. Returns null when the queue runs out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(c.getName())) return i;
        return null;
    }

    /**
     * Empties the started-service queue so later checks see only new starts.
     */
    private static void drainServices(Application app) { while (shadowOf(app).getNextStartedService() != null) { } }

    /** The licence refusal: the code toast and the app reopened on the code dialog. */
    private static void assertHeldAtLicence(Application app) {
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        Intent code = next(app, MainActivity.class);
        assertNotNull(code);
        assertTrue(code.getBooleanExtra("license", false));
    }

    /** No screen-capture consent was asked for (that is the only start for a result). */
    private static void assertNoConsent(Activity a) {
        // Every start for a result must have a negative request code.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; )
            assertTrue("no capture consent behind the gate", i.requestCode < 0);
    }

    private static RecordActivity fromTools(Application app) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The tools page is taken as the first child of the pager's first child, and its third
        // child as the record card.
        ToolsPage tools = (ToolsPage) ((ViewGroup) m.pager.getChildAt(0)).getChildAt(0);
        tools.getChildAt(2).performClick();   // the record card
        Intent open = next(app, RecordActivity.class);
        assertNotNull(open);
        drainServices(app);
        return Robolectric.buildActivity(RecordActivity.class, open).setup().get();
    }

    @Test public void toolsOpenTheRecordScreenItsSettingsStickAndShellRecordingIsHeldAtTheLicence() {
        Application app = Env.app();
        RecordActivity r = fromTools(app);
        // Selects tier 3 and preset 4, then taps two options and an edge choice. The results are
        // checked below against rec_settings.
        tap(r, (String) RecordService.TIERS[3][0]);
        tap(r, Preset.byIdx(4).name);
        tap(r, I.t("إظهار اللمسات في الفيديو"));
        tap(r, I.t("هز الموبايل يوقف التسجيل"));
        tap(r, I.t("شمال الشاشة"));
        android.content.SharedPreferences sp = app.getSharedPreferences("rec_settings", 0);
        // the keys and types their readers use (RecGateActivity, TouchOpt, RecArm, RecOverlay)
        assertEquals(3, sp.getInt("tier", 0));
        assertEquals(4, sp.getInt("live_filter", -1));
        assertTrue(sp.getBoolean("show_touches", false));
        assertFalse(sp.getBoolean("shake_stop", true));
        assertEquals(1, sp.getInt("strip_edge", 0));

        // Both recording starts, the shell one and the one with audio, must stop at the license
        // prompt. The shell one must also start no service and leave running false.
        tap(r, I.t("سجّل عن طريق الربط (من غير صوت)"));
        assertHeldAtLicence(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(RecordService.running);
        tap(r, I.t("سجّل بالصوت"));
        assertHeldAtLicence(app);
        assertNoConsent(r);
    }

    @Test public void filterScreenStartsTheRecordScreenWithItsPresetAtTheTopTierHeldAtTheLicence() {
        Application app = Env.app();
        ActivityController<RecordActivity> open = Robolectric.buildActivity(RecordActivity.class).setup();
        tap(open.get(), I.t("🎨 التصوير بالفلاتر"));
        Intent fi = next(app, FilterRecActivity.class);
        assertNotNull(fi);
        FilterRecActivity f = Robolectric.buildActivity(FilterRecActivity.class, fi).setup().get();
        tap(f, Preset.REF[2].name);
        tap(f, I.t("سجّل بالفلتر"));
        Intent rec = next(app, RecordActivity.class);
        // A reference preset's index comes after Preset.ALL: REF[2] gives ALL.length + 2, and
        // byIdx maps that back to the same object.
        assertEquals(Preset.ALL.length + 2, rec.getIntExtra("fidx", -1));
        assertSame(Preset.REF[2], Preset.byIdx(rec.getIntExtra("fidx", -1)));

        // the screen already open (SINGLE_TOP) takes it through onNewIntent and asks at once
        open.newIntent(new Intent(rec)); idle();
        assertNotNull(find(open.get().getWindow().getDecorView(), I.t("التصوير بالفلتر: ") + Preset.REF[2].name));
        assertHeldAtLicence(app);
        assertNoConsent(open.get());
        // a fresh screen does the same from onCreate
        RecordActivity r = Robolectric.buildActivity(RecordActivity.class, rec).setup().get();
        assertNotNull(find(r.getWindow().getDecorView(), I.t("التصوير بالفلتر: ") + Preset.REF[2].name));
        assertHeldAtLicence(app);
    }

    @Test public void momentsAreHeldAtTheLicenceWhileLengthAndSaveGoThrough() {
        Application app = Env.app();
        RecordActivity r = fromTools(app);
        // Turning moments on is refused: the switch stays off, MomentService reports it disabled,
        // and no service starts.
        Switch sw = (Switch) find(r.getWindow().getDecorView(), I.t("تشغيل اللقطة المهمة"));
        sw.performClick(); idle();
        assertHeldAtLicence(app);
        assertFalse(sw.isChecked());
        assertFalse(MomentService.enabled(app));
        assertNull(shadowOf(app).getNextStartedService());

        // The length choice must be stored as 60 seconds even though the license is refused.
        tap(r, "60" + I.t(" ث"));
        assertEquals(60, MomentService.seconds(app));
        // the save, like the notification's, comes before the service's licence gate
        tap(r, I.t("احفظ اللقطة دلوقتي"));
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(MomentService.ACT_SAVE, save.getAction());
        assertEquals(MomentService.class.getName(), save.getComponent().getClassName());
    }

    @Test public void withTheFloatingIconOffAStartedShellRecordingPausesAndResumesFromTheScreen() {
        Application app = Phone.fresh();
        // With float_icon off, pause and resume must be reachable from the record screen.
        app.getSharedPreferences("rec_settings", 0).edit().putBoolean("float_icon", false).commit();
        RecordService rs = Robolectric.buildService(RecordService.class).create().get();
        try {
            RecordService.running = true;   // a session its service started, now in work()'s start wait
            // The supplier returns false throughout, and waitStart must return true with running
            // already set.
            assertTrue(RecArm.waitStart(app, () -> false));
            RecordActivity r = Robolectric.buildActivity(RecordActivity.class).setup().get();
            tap(r, I.t("إيقاف مؤقت"));
            // Each tap starts an intent aimed at RecordService. It is delivered by hand to the
            // created service with start IDs 1 and 2, and the looper is idled before paused is
            // checked.
            rs.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1); idle();
            assertTrue(RecordService.paused);
            tap(r, I.t("كمّل"));
            rs.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2); idle();
            assertFalse(RecordService.paused);
        } finally { RecordService.running = false; RecordService.paused = false; RecArm.armed = false; Phone.drop(); }
    }
}
