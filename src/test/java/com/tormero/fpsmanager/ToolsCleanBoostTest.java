/*
 * Drives the tools page of MainActivity with no licence active. The shortcuts card must request
 * six quick-settings tiles in a fixed order, answered by a StatusBarManager shadow that accepts
 * each prompt. The back corner and the system back must both return to page 1 without finishing.
 * The cleaner and boost screens, and the boost tile, must open but stop at the licence: a toast,
 * MainActivity restarted with the "license" extra, and no service started. Tree-walk helpers find
 * switches and texts by structure, so the tests depend on the view order of the pages.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.tormero.fpsmanager.clean.CleanService;
import com.tormero.fpsmanager.clean.CleanTileService;
import com.tormero.fpsmanager.fps.AutoFpsService;
import com.tormero.fpsmanager.fps.FpsTileService;
import com.tormero.fpsmanager.rec.RecPauseTileService;
import com.tormero.fpsmanager.rec.RecTileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** C1-C3 from the tools page of MainActivity, behind the refusing licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolsCleanBoostTest {

    /**
     * SystemUI's "add this tile?" prompt: Robolectric's StatusBarManager takes the request and never
     * answers; here the user taps "add" on each prompt, answered through the caller's executor.
     */
    @Implements(StatusBarManager.class)
    public static class AddTilePrompt extends ShadowStatusBarManager {
        /**
         * Static, so entries survive from test to test in one JVM; the test clears it before
         * clicking. Each entry reads "class|label|hasResourceIcon".
         */
        static final List<String> asked = new ArrayList<>();
        @Implementation
        protected void requestAddTileService(ComponentName c, CharSequence label, Icon icon, Executor ex, Consumer<Integer> cb) {
            // icon.getResId() != 0 records whether the request carried a resource icon, which the
            // expected entries require as "true".
            asked.add(c.getClassName() + "|" + label + "|" + (icon.getResId() != 0));
            // The result goes through the caller's executor, not inline, so the code under test
            // receives it where it asked to. The added result lets each accepted prompt lead to
            // the next request in turn.
            ex.execute(() -> cb.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
        }
    }

    private static ToolsPage tools(MainActivity a) {
        // Assumes the pager's first child is a container whose first child is the ToolsPage; a
        // layout change here fails with a ClassCastException.
        return (ToolsPage) ((ViewGroup) a.pager.getChildAt(0)).getChildAt(0);
    }

    /**
     * Advances the main looper clock by one second, so delayed posts due within that time, such as
     * page moves, also run.
     */
    private static void idle() { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); }

    /** The licence refusal every gated press ends in: the code toast and the app reopened on the code dialog. */
    private static void assertHeldAtLicence(Application app) {
        assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so each call checks a newer start;
        // calling this helper twice needs two separate refusals.
        Intent code = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), code.getComponent().getClassName());
        assertTrue(code.getBooleanExtra("license", false));
    }

    @Test @Config(shadows = AddTilePrompt.class)
    public void shortcutsRequestTheSixTilesInTurnAndBackReturnsHome() {
        Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The launcher opens on page 1, and page 0 holds the tools page.
        assertEquals(1, a.pager.page());
        a.pager.go(0); idle();
        assertEquals(0, a.pager.page());

        AddTilePrompt.asked.clear();
        tools(a).getChildAt(3).performClick();   // the shortcuts card
        idle();
        List<String> want = new ArrayList<>();
        String[] labels = {"عداد FPS", "تنظيف", "تعزيز", "تسريع الشبكة", "تسجيل الشاشة", "إيقاف مؤقت"};
        Class<?>[] tiles = {FpsTileService.class, CleanTileService.class, BoostTileService.class, NetTileService.class,
                RecTileService.class, RecPauseTileService.class};
        // The expected list follows the request order, with labels passed through I.t to match the
        // localized labels.
        for (int i = 0; i < 6; i++) want.add(tiles[i].getName() + "|" + I.t(labels[i]) + "|true");
        assertEquals(want, AddTilePrompt.asked);

        tools(a).getChildAt(4).performClick();   // the tools page's back corner
        idle();
        assertEquals(1, a.pager.page());
        a.pager.go(0); idle();
        // On the tools page the system back moves to page 1 instead of finishing the activity.
        a.onBackPressed(); idle();                // the system back on the tools page
        assertEquals(1, a.pager.page());
        assertFalse(a.isFinishing());
    }

    @Test public void cleanActivityFromToolsKeepsOptionsAndHoldsTheStartAtTheLicence() {
        Application app = Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tools(a).getChildAt(1).performClick();   // the cleaner card
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the very intent the click started, so any extras it carries
        // reach CleanActivity.
        CleanActivity c = Robolectric.buildActivity(CleanActivity.class, open).setup().get();

        List<Switch> sw = new ArrayList<>();
        // Switches are gathered in pre-order, so indexes 0 to 2 rely on the layout listing deep,
        // force and games in that order.
        switches(c.findViewById(android.R.id.content), sw);
        TextView start = findText(c.findViewById(android.R.id.content), I.t("ابدأ التنظيف"));
        // deep on by default, force and games off, as CleanTileService reads them
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(sw.get(0).isChecked(), sw.get(1).isChecked(), sw.get(2).isChecked()));
        sw.get(2).performClick();
        // Toggling the games switch is written at once to the cleaner_settings preferences under
        // include_games.
        assertTrue(app.getSharedPreferences("cleaner_settings", 0).getBoolean("include_games", false));

        start.performClick();
        idle();
        assertHeldAtLicence(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(CleanService.running);
    }

    @Test public void boostScreenAndTileHoldTheGameWatcherAtTheLicence() {
        Application app = Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tools(a).getChildAt(0).performClick();   // the amber boost card
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostActivity.class.getName(), open.getComponent().getClassName());
        BoostActivity b = Robolectric.buildActivity(BoostActivity.class, open).setup().get();
        TextView go = findText(b.findViewById(android.R.id.content), I.t("شغّل التعزيز"));
        go.performClick();
        idle();
        assertHeldAtLicence(app);
        assertNull(shadowOf(app).getNextStartedService());

        // The tile service is created directly; onStartListening sets the label and state checked
        // below.
        BoostTileService tile = Robolectric.buildService(BoostTileService.class).create().get();
        tile.onStartListening();
        assertEquals(I.t("تعزيز"), tile.getQsTile().getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle();
        assertHeldAtLicence(app);
        assertNull(shadowOf(app).getNextStartedService());
        // Even after two presses the game watcher never starts, since both stop at the licence.
        assertFalse(AutoFpsService.running);
    }

    /**
     * Collects every Switch in the subtree in pre-order; a Switch's own children, if any, are not
     * searched.
     */
    private static void switches(android.view.View v, List<Switch> out) {
        if (v instanceof Switch) out.add((Switch) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) switches(((ViewGroup) v).getChildAt(i), out);
    }

    private static TextView findText(android.view.View v, String s) {
        // Matches the whole text exactly and returns the first hit in pre-order, or null, which
        // the callers would then dereference.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }
}
