/*
 * Tests the game settings page, SavWrite's guarded writes to Active.sav, and the Pipeline modules
 * against the phone state under Env.phone(). setUp adds a second game package (PK, uid 10212) to
 * the phone's package list and installs it, resets SavWrite's static fields, clears the "procs"
 * file and recreates an empty sav folder for PK. Most tests call link() to pair and connect
 * AdbShell first. They then either drive MainActivity and poll with waitFor until its background
 * work shows up, or run modules through Pipeline.run and read Pipeline.lastFailStep and
 * lastFailMsg. The sav, dup and intProp helpers build small GVAS files byte by byte, and values()
 * reads the two ints back.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.Logger;
import com.tormero.fpsmanager.core.Pipeline;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.core.Step;
import com.tormero.fpsmanager.modules.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Game settings page, patch run and diagnostics on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    static final String PK = "com.pubg.krmobile"; // a game version only these tests use
    Application app;
    File sav;

    /**
     * SavWrite.PK and confirmedLeftover are static and outlive a test, so both are reset; the
     * version-row test expects PK to start as com.tencent.ig.
     */
    @Before public void setUp() throws Exception {
        app = Env.app();
        app.getSharedPreferences("lang", 0).edit().putString("l", "ar").commit();
        SavWrite.PK = "com.tencent.ig";
        SavWrite.confirmedLeftover = false;
        new File(Env.phone(), "procs").delete();
        String pk = new String(Files.readAllBytes(new File(Env.phone(), "packages").toPath()));
        // The packages file persists between tests, so the line is added only once. The match
        // includes the trailing space, so a longer name sharing the prefix would not count.
        if (!pk.contains(PK + " ")) Env.phone("packages", pk + PK + " 10212\n");
        Env.install(app);
        sav = new File(PubgCfg.savDir(PK), "Active.sav");
        // Wipes the game's data folder; mkdirs then recreates only the sav directory, so there is
        // no Active.sav until a test writes one.
        deleteTree(new File("/sdcard/Android/data/" + PK));
        sav.getParentFile().mkdirs();
    }

    /**
     * abort is static and modulesFailOnTheirOwnFaults sets it, so it is cleared after every test
     * to keep later shells answering.
     */
    @After public void tearDown() { ShizukuShell.abort = false; }

    // ---- G1 ----
    @Test public void versionRowPicksOnlyAnInstalledGame() {
        // Clicking the row of a game that is not installed must change neither SavWrite.PK nor the
        // saved "pkg". The row of PK, installed in setUp, selects it and gains a "✓ " prefix.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(a.home, "com.vng.pubgmobile").performClick(); // not installed
        assertEquals("com.tencent.ig", SavWrite.PK);
        assertNull(app.getSharedPreferences("ui", 0).getString("pkg", null));
        TextView row = find(a.home, PK);
        row.performClick();
        assertEquals(PK, SavWrite.PK);
        assertEquals(PK, app.getSharedPreferences("ui", 0).getString("pkg", null));
        assertTrue(row.getText().toString().startsWith("✓ "));
    }

    // ---- G2 + G3: apply, pending ultra and its check on return, keep ----
    @Test public void pageWritesChosenValuesAndChecksUltraOnReturn() throws Exception {
        // Starts from render quality 3 and fps 3. The "(BattleFPS)" and "(BattleRenderQuality)"
        // rows are toggled so that a write touches only one key: 6 goes to quality alone, giving
        // {6, 3}, then 8 goes to fps alone, giving {6, 8}. Writing 8 leaves "pending_ultra" set to
        // BattleFPS, a later 7 clears it, and a second 8 sets it again.
        link();
        Files.write(sav.toPath(), sav(3, 3, false));
        ActivityController<MainActivity> c = page();
        MainActivity a = c.get();
        // The label fills in only after the page has read the file, so the test polls for it
        // rather than checking right after setup.
        waitFor(() -> a.pubgCur.getText().toString().contains(I.t("الحالي في الملف: رسومات ") + 3));

        find(a.home, "(BattleFPS)").performClick();            // only render quality
        find(a.home, I.t("اكتب ") + 6).performClick();
        // waitWritten also clears pubgMsg, so the next wait cannot match the previous write's
        // message.
        waitWritten(a);
        assertArrayEquals(new int[]{6, 3}, values());

        find(a.home, "(BattleFPS)").performClick();
        find(a.home, "(BattleRenderQuality)").performClick();  // only fps
        find(a.home, I.t("اكتب ") + 8).performClick();
        waitWritten(a);
        assertArrayEquals(new int[]{6, 8}, values());
        assertEquals("BattleFPS", app.getSharedPreferences("pubgcfg", 0).getString("pending_ultra", ""));
        find(a.home, I.t("اكتب ") + 7).performClick();          // a later value replaces the 8
        waitWritten(a);
        assertEquals("", app.getSharedPreferences("pubgcfg", 0).getString("pending_ultra", ""));
        find(a.home, I.t("اكتب ") + 8).performClick();
        waitWritten(a);

        // the game did not keep 8: back on the page the check writes 6
        Files.write(sav.toPath(), sav(6, 5, false));
        // Leaving and coming back through stop, restart and resume runs the page's check: it
        // writes 6 to BattleFPS and clears "pending_ultra", so the file reads {6, 6}.
        c.pause().stop().restart().start().resume();
        waitFor(() -> app.getSharedPreferences("pubgcfg", 0).getString("pending_ultra", "").isEmpty());
        assertArrayEquals(new int[]{6, 6}, values());

        find(a.home, I.t("ثبّت القيم")).performClick();
        waitFor(() -> app.getSharedPreferences("pubgcfg", 0).getBoolean("keep_on", false));
        assertEquals(PK, app.getSharedPreferences("pubgcfg", 0).getString("keep_pk", ""));
        // Keeping stores the game and the current pairs as one comma-separated string of
        // key=value.
        assertEquals("BattleRenderQuality=6,BattleFPS=6", app.getSharedPreferences("pubgcfg", 0).getString("keep_map", ""));
    }

    // ---- G2 + G3: running game refused, leftovers asked, restore ----
    @Test public void runningGameRefusedLeftoversAskedThenRestored() throws Exception {
        // With PK itself in "procs", the write is refused and the file stays byte for byte the
        // same. A process named PK + ":plugin" only brings up a confirm dialog naming it;
        // accepting writes 4 to both keys. Restore then brings back the original bytes exactly.
        link();
        byte[] orig = sav(3, 3, false);
        Files.write(sav.toPath(), orig);
        MainActivity a = page().get();

        Env.phone("procs", PK + "\n");
        find(a.home, I.t("اكتب ") + 4).performClick();
        waitFor(() -> a.pubgMsg.getText().toString().startsWith(I.t("اقفل اللعبة الأول")));
        assertArrayEquals(orig, Files.readAllBytes(sav.toPath()));

        Env.phone("procs", PK + ":plugin\n");
        find(a.home, I.t("اكتب ") + 4).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains(PK + ":plugin"));
        assertArrayEquals(orig, Files.readAllBytes(sav.toPath()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWritten(a);
        assertArrayEquals(new int[]{4, 4}, values());

        // No process is listed any more when the restore runs.
        new File(Env.phone(), "procs").delete();
        find(a.home, I.t("↩ استرجاع")).performClick();
        waitFor(() -> a.pubgMsg.getText().toString().startsWith(I.t("تم الاسترجاع")));
        assertArrayEquals(orig, Files.readAllBytes(sav.toPath()));
    }

    // ---- G4 + G5: both start behind the licence gate; below it, the pipelines on the phone ----
    @Test public void patchAndDiagnosticsHeldBehindGate() throws Exception {
        // Both buttons must stop at the licence toast with runLog still empty. Below the gate the
        // pipelines run straight on a Context: diagnostics must log the phone's model string and
        // the sav name. The full run must leave a copy of the downloaded pak in pakDir, equal byte
        // for byte, and a state.txt in the backup folder.
        link();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String b : new String[]{I.t("🚀 تركيب الباتش"), I.t("🩺 فحص")}) {
            ShadowToast.reset();
            find(a.home, b).performClick();
            // Lets the click's posted work reach the toast before it is read.
            ShadowLooper.idleMainLooper();
            assertEquals(I.t("اكتب كود التفعيل الأول"), ShadowToast.getTextOfLatestToast());
            assertEquals("", a.runLog.getText().toString());
        }

        Files.write(sav.toPath(), sav(3, 3, false));
        // Each pipeline run gets its own temp work folder from tmp().
        Context c = ctx(tmp());
        assertTrue(Pipeline.lastFailMsg, Pipeline.run(c, Collections.<Step>singletonList(new DiagnosticsModule())));
        assertTrue(c.log.dump().contains("SM-S918B"));
        assertTrue(c.log.dump().contains("Active.sav"));

        c = ctx(tmp());
        boolean ok = Pipeline.run(c, Arrays.asList(new PathModule(), new BackupModule(), new DownloadModule(),
                new InstallModule(), new RefreshRateModule()));
        assertTrue(Pipeline.lastFailStep + ": " + Pipeline.lastFailMsg, ok);
        File pak = new File(c.pakDir(), c.pakName);
        assertArrayEquals(Files.readAllBytes(c.pakFile.toPath()), Files.readAllBytes(pak.toPath()));
        assertTrue(new File(c.backupDir(), "state.txt").isFile());
    }

    // ---- SavWrite's guards: nothing written on a missing key, a duplicate key, a verify diff ----
    @Test public void savWriteStopsBeforeWriting() throws Exception {
        // Three files, each of which must stop SavWrite before it writes: BattleFPS missing,
        // BattleFPS present twice, and the trap caught by the pre-write verify. Each time the
        // result must not carry the success prefix, lastWriteBlock must name the reason at the
        // same index in why, and the file bytes must stay unchanged.
        link();
        SavWrite.PK = PK;
        byte[][] files = {sav(3, -1, false), dup(), sav(3, 3, true)};
        String[] why = {"BattleFPS not in file", "BattleFPS found 2 times", "STOPPED: pre-write verify mismatch"};
        for (int i = 0; i < files.length; i++) {
            Files.write(sav.toPath(), files[i]);
            LinkedHashMap<String, Integer> p = new LinkedHashMap<>();
            p.put("BattleRenderQuality", 6);
            p.put("BattleFPS", 5);
            String r = SavWrite.write(app, p);
            assertFalse(r, r.startsWith(I.t("اتكتب")));
            assertTrue(SavWrite.lastWriteBlock, SavWrite.lastWriteBlock.contains(why[i]));
            assertArrayEquals(files[i], Files.readAllBytes(sav.toPath()));
        }
    }

    // ---- each Pipeline module's failure path ----
    @Test public void modulesFailOnTheirOwnFaults() throws Exception {
        link();
        deleteTree(new File("/sdcard/Android/data/" + PK));
        // The game's data folder is gone, so PathModule finds no folder for PK.
        Context c = ctx(tmp());
        assertFail(c, new PathModule(), I.t("فولدر بيانات اللعبة مش موجود"));           // game never ran
        File file = new File(tmp(), "f");
        Files.write(file.toPath(), new byte[1]);
        // f is a one-byte regular file, so no work folder can be made under it and BackupModule
        // fails on creating its backup folder.
        assertFail(ctx(new File(file, "work")), new BackupModule(), I.t("مش قادر أعمل فولدر النسخ"));
        c.model = "";                                                              // PathModule left it empty
        // With an empty model, the request DownloadModule makes gets a 400 answer and the module
        // fails on that status.
        assertFail(c, new DownloadModule(), I.t("السيرفر رد ") + 400);
        c.pakFile = file;                                                          // no Paks folder to copy into
        // The one-byte file f goes to InstallModule as the pak, which fails on a size mismatch.
        assertFail(c, new InstallModule(), I.t("الملف المنسوخ مش مطابق في الحجم"));
        ShizukuShell.abort = true;                                                 // the shell stopped answering
        assertFail(c, new RefreshRateModule(), I.t("القيم ما اتغيرتش"));
    }

    // ---- helpers ----
    private void assertFail(Context c, Step s, String msg) {
        // Runs s alone and checks that it is the step reported as failing; the message is matched
        // by prefix, so anything appended after it is ignored.
        assertFalse(Pipeline.run(c, Collections.singletonList(s)));
        assertEquals(s.name(), Pipeline.lastFailStep);
        assertTrue(Pipeline.lastFailMsg, Pipeline.lastFailMsg.startsWith(msg));
    }

    /**
     * A fresh Context for PK with a new ShizukuShell and Logger, using the given work folder.
     */
    private Context ctx(File work) { return new Context(new ShizukuShell(), new Logger(), app, PK, work); }

    /**
     * A new, uniquely named folder under the app's external files dir, so runs never share work or
     * backup files.
     */
    private File tmp() throws Exception { return Files.createTempDirectory(app.getExternalFilesDir(null).toPath(), "w").toFile(); }

    /**
     * An empty "paired" file in the phone state, then init, setPaired and connectAfterPair, which
     * must succeed; otherwise lastError explains why.
     */
    private void link() {
        Env.phone("paired", "");
        AdbShell.init(app);
        AdbShell.setPaired(true);
        assertTrue(AdbShell.lastError(), AdbShell.get().connectAfterPair());
    }

    /**
     * PK is saved as the chosen game before setup, so the settings page opened by the click is
     * PK's.
     */
    private ActivityController<MainActivity> page() {
        app.getSharedPreferences("ui", 0).edit().putString("pkg", PK).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        find(c.get().home, I.t("⚙ إعدادات اللعبة")).performClick();
        return c;
    }

    private void waitWritten(MainActivity a) {
        waitFor(() -> a.pubgMsg.getText().toString().startsWith(I.t("اتكتب")));
        a.pubgMsg.setText("");
    }

    /**
     * Up to 300 rounds of idling the main looper and sleeping 50 ms, about 15 s of real time,
     * before failing.
     */
    private static void waitFor(BooleanSupplier ok) {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /**
     * Reads the first occurrence of each key, in the order {BattleRenderQuality, BattleFPS}.
     */
    private int[] values() throws Exception {
        byte[] d = Files.readAllBytes(sav.toPath());
        return new int[]{SavWrite.findInt(d, "BattleRenderQuality").get(0).val, SavWrite.findInt(d, "BattleFPS").get(0).val};
    }

    /**
     * Depth-first search returning the first TextView whose text contains part, or null; callers
     * click the result directly, so a missing view ends in a NullPointerException.
     */
    static TextView find(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    // An Active.sav as SavScan reads it: GVAS header, properties (FString name, FString type, size,
    // index, guid flag, value), "None". fps < 0 leaves BattleFPS out; trap puts bytes after BattleFPS
    // that turn into one more property once its value is 5 (the verify pass must catch that).
    static byte[] sav(int q, int fps, boolean trap) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Header: the four magic bytes, then two little-endian ints, 12 bytes in all.
        o.write('G'); o.write('V'); o.write('A'); o.write('S'); le(o, 2); le(o, 0);
        intProp(o, "LobbyRenderQuality", 3);
        intProp(o, "BattleRenderQuality", q);
        if (fps >= 0) intProp(o, "BattleFPS", fps);
        if (trap) { o.write('A'); o.write('B'); o.write('C'); o.write('D'); o.write(0); fs(o, "XProperty"); }
        // The closing "None" takes 4 + 4 + 1 = 9 bytes, and the three zero ints take 12 more;
        // these 21 bytes are the tail that dup() cuts at.
        fs(o, "None"); le(o, 0); le(o, 0); le(o, 0);
        return o.toByteArray();
    }

    static byte[] dup() {
        byte[] a = sav(3, 3, false);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Everything but the 21-byte tail, so the second BattleFPS goes in right before "None" and
        // after the first one.
        o.write(a, 0, a.length - 21);                  // before "None"
        intProp(o, "BattleFPS", 3);
        o.write(a, a.length - 21, 21);
        return o.toByteArray();
    }

    static void intProp(ByteArrayOutputStream o, String name, int v) {
        // Name, type "IntProperty", size 4 (the width of the int value), index 0, a one-byte guid
        // flag of 0, then the value.
        fs(o, name); fs(o, "IntProperty"); le(o, 4); le(o, 0); o.write(0); le(o, v);
    }

    /**
     * The length counts the closing zero byte, so "None" is written as 5, "None", 0. It takes
     * s.length() bytes of getBytes(), so the names must be one byte per char.
     */
    static void fs(ByteArrayOutputStream o, String s) { le(o, s.length() + 1); o.write(s.getBytes(), 0, s.length()); o.write(0); }

    /**
     * Little-endian: write keeps the low 8 bits of each shifted value, so 2 becomes 02 00 00 00.
     */
    static void le(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24); }

    /**
     * listFiles returns null for a plain file or a missing path, so recursion stops there and only
     * delete runs.
     */
    static void deleteTree(File f) {
        File[] k = f.listFiles();
        if (k != null) for (File x : k) deleteTree(x);
        f.delete();
    }
}
