/*
 * Builds the main screen as a FlipPager: the tools page at index 0, home at index 1, and a speed
 * page added at index 2 only while it is open. The home page gathers the link controls, the game
 * version picker and settings-file editor, the patch and diagnostics pipelines, and the FPS
 * overlay controls. Each section keeps its views in fields and repaints them from static state in
 * AdbShell, FpsService or SavWrite. All work on the game settings file goes through one
 * single-thread executor via pubgDo, which also re-reads the current values; pipelines run on
 * their own thread behind the running flag. The preference files ui, pubgcfg and fpsov keep
 * choices between launches.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.ui.ArtBg;
import com.tormero.fpsmanager.ui.FlipPager;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.Logger;
import com.tormero.fpsmanager.core.Pipeline;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.core.Step;
import com.tormero.fpsmanager.modules.BackupModule;
import com.tormero.fpsmanager.modules.DiagnosticsModule;
import com.tormero.fpsmanager.modules.DownloadModule;
import com.tormero.fpsmanager.modules.InstallModule;
import com.tormero.fpsmanager.modules.PathModule;
import com.tormero.fpsmanager.modules.RefreshRateModule;

/** الشاشة الرئيسية: صفحة الأدوات، الصفحة الرئيسية، وصفحة السرعة لما تتفتح. */
public class MainActivity extends Activity {
    /**
     * Main-thread handler for delayed repaints and for results posted back from worker threads.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    FlipPager pager;
    LinearLayout home;
    /**
     * Created in homePage(), so onResume relies on onCreate having built the home page.
     */
    TextView licenseLine;
    /**
     * Non-null only while the speed page is attached to the pager.
     */
    private SpeedPage speed;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // These run before any page is built, because homePage() reads License.statusText() while
        // it builds.
        I.init(this);
        License.init(this);
        AdbShell.init(this);
        Sfx.init(this);

        pager = new FlipPager(this);
        // Every page is given the full screen width.
        int w = getResources().getDisplayMetrics().widthPixels;
        // The tools page's first callback flips back to home; its other three arguments are null.
        pager.addPage(new ToolsPage(this, () -> pager.go(1), null, null, null), w);
        pager.addPage(ArtBg.wrap(this, homePage()), w);
        setContentView(pager);
        // The jump to home is posted rather than called directly, so it runs after setContentView
        // has attached the pager; otherwise the screen would open on the tools page.
        pager.post(() -> pager.jump(1));
        if (b == null) handleLicense(getIntent());   // not again on a recreate (the language switch)
        // The default is true, so a first launch with a valid licence starts the watcher, but a
        // saved false is respected. Unlike handleLicense, this also runs on the recreate after a
        // language switch.
        if (getSharedPreferences("fpsov", MODE_PRIVATE).getBoolean("auto", true) && License.ok())
            BoostActivity.setOn(this, true);   // the game watcher, as at boot
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Keeps getIntent() current for the reused activity before looking for the license extra.
        setIntent(i);
        handleLicense(i);
    }

    @Override protected void onResume() {
        super.onResume();
        // Shows the current status at once; the sync callback rewrites the line when it has fresh
        // data.
        licenseLine.setText(License.statusText());
        License.sync(false, () -> licenseLine.setText(License.statusText()));
        License.config();
        ultraCheck();   // الصفحة راجعة (بعد اللعبة مثلاً): طلب الترا اكستريم المعلّق
    }

    @Override public void onBackPressed() {
        // Back closes the speed page when it is showing, returns to home from the tools page, and
        // only leaves the activity from home.
        if (speed != null && pager.page() == 2) { closeSpeed(); return; }
        if (pager.page() != 1) { pager.go(1); return; }
        super.onBackPressed();
    }

    /** الإضافة "license"=true بتفتح نافذة الكود على طول. */
    private void handleLicense(Intent i) {
        // A null intent or a missing extra does nothing.
        if (i == null || !i.getBooleanExtra("license", false)) return;
        License.showDialog(this);
    }

    private View homePage() {
        home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        int pad = Theme.dp(this, 16);
        home.setPadding(pad, pad, pad, pad);

        TextView title = text(I.t("مدير الإطارات"), 22, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        home.addView(title);

        licenseLine = text(License.statusText(), 14, 0xFFBFEAFF);
        home.addView(licenseLine);
        home.addView(button(I.t("🔑 كود التفعيل"), v -> License.showDialog(this)));
        // Flips the language and calls recreate(), which rebuilds every page so the new labels
        // appear.
        home.addView(button(I.isEn() ? "العربية" : "English", v -> { I.set(this, !I.isEn()); recreate(); }));
        home.addView(linkSection());
        home.addView(gameSection());
        home.addView(fpsSection());
        home.addView(button(I.t("الأدوات"), v -> pager.go(0)));
        home.addView(button(I.t("اختبار السرعة"), v -> openSpeed()));

        ScrollView sv = new ScrollView(this);
        sv.addView(home);
        return sv;
    }

    /** صفحة السرعة بتتضاف لما تتفتح وتتشال لما تخرج منها، لأنها بتقيس طول ما هي متركبة. */
    void openSpeed() {
        // Built once per opening; a second tap while it is open reuses the same page.
        if (speed == null) {
            speed = new SpeedPage(this, this::closeSpeed);
            // Added after the two fixed pages, so it becomes index 2.
            pager.addPage(speed, getResources().getDisplayMetrics().widthPixels);
        }
        // Posted so the flip happens after the new page has been added.
        pager.post(() -> pager.go(2));
    }

    private void closeSpeed() {
        pager.go(1);
        // The view is removed 600 ms after flipping home. speed is cleared so the next openSpeed
        // builds a fresh page.
        ui.postDelayed(() -> { if (speed != null) { ((android.view.ViewGroup) speed.getParent()).removeView(speed); speed = null; } }, 600);
    }

    TextView text(String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        // Every label and button from this helper gets 6 dp of padding above and below.
        t.setPadding(0, Theme.dp(this, 6), 0, Theme.dp(this, 6));
        return t;
    }

    TextView button(String s, View.OnClickListener l) {
        TextView t = text(s, 16, Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Theme.shape(this, Theme.CARD2, 14, Theme.LINE));
        // Each button plays the tap sound before running its own listener.
        t.setOnClickListener(v -> { Sfx.play("tap"); l.onClick(v); });
        // Full width, a fixed 48 dp height and an 8 dp gap above.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Theme.dp(this, 48));
        lp.topMargin = Theme.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    // ---- link section ----
    TextView linkLine, linkErr;
    android.widget.EditText pairAddr;

    /** ربط البرنامج: الطريقة (Engine.route)، الحالة والخطأ، اقتران، اتصال، فك الاقتران. */
    private View linkSection() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView head = text(I.t("ربط البرنامج"), 17, Color.WHITE);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(head);
        linkLine = text("", 14, 0xFFBFEAFF);
        box.addView(linkLine);
        linkErr = text("", 13, Theme.RED);
        box.addView(linkErr);
        pairAddr = new android.widget.EditText(this);
        pairAddr.setHint(I.t("IP:بورت الإقران (اختياري)"));
        // Prefilled from PairNotif.addr(), so a previously saved address reappears.
        pairAddr.setText(com.tormero.fpsmanager.adb.PairNotif.addr());
        pairAddr.setTextColor(Color.WHITE);
        pairAddr.setHintTextColor(Theme.MUTED);
        box.addView(pairAddr);
        // الكود بيتكتب في الإشعار (أو شاشة PairActivity لما يتداس عليه)
        box.addView(button(I.t("اقتران بسامسونج"), v -> {
            // The typed address is saved before the notification is shown, so the notification
            // side gets what is in the field now.
            com.tormero.fpsmanager.adb.PairNotif.setAddr(pairAddr.getText().toString());
            com.tormero.fpsmanager.adb.PairNotif.show(this);
            linkLine.setText(I.t("اكتب كود الإقران (٦ أرقام)"));
        }));
        // After connectSoon(1), paintLinkSoon repaints in 600 ms and keeps ticking while the
        // connect is in progress.
        box.addView(button(I.t("اتصل"), v -> { AdbShell.get().connectSoon(1); paintLinkSoon(); }));
        box.addView(button(I.t("فك الاقتران"), v -> {
            // LinkService is stopped on the main thread; unpair runs on its own thread and the
            // status repaints once it returns.
            com.tormero.fpsmanager.adb.LinkService.stop(this);
            new Thread(() -> { AdbShell.get().unpair(); ui.post(this::paintLink); }, "unpair").start();
        }));
        // First paint with the state as it is now.
        paintLink();
        // الرجوع للشاشة (من الإشعار أو شاشة الإقران) بيحدّث الحالة
        box.getViewTreeObserver().addOnWindowFocusChangeListener(f -> { if (f) paintLinkSoon(); });
        return box;
    }

    /** بيعيد رسم الحالة كل ثانيتين طول ما فيه اقتران أو اتصال شغّال */
    private final Runnable linkTick = new Runnable() { @Override public void run() {
        // ui outlives the activity, so this guard ends the chain once the activity is destroyed.
        if (isDestroyed()) return;
        paintLink();
        // The tick reposts only while AdbShell.connecting or awaitingAuth is set or Pairing.busy()
        // is true; otherwise the chain ends after this paint.
        if (AdbShell.connecting || AdbShell.awaitingAuth || com.tormero.fpsmanager.adb.Pairing.busy())
            ui.postDelayed(this, 2000);
    } };

    /**
     * Removing first keeps a single chain, however often taps and focus changes call this.
     */
    private void paintLinkSoon() { ui.removeCallbacks(linkTick); ui.postDelayed(linkTick, 600); }

    void paintLink() {
        String route = com.tormero.fpsmanager.core.Engine.route();
        // Precedence: connected, then awaitingAuth, then connecting or paired, else not linked.
        // For example, a paired device that is not connected yet shows the trying-to-connect line.
        String st = AdbShell.connected() ? I.t("متصل بالجهاز") + " (" + AdbShell.serial() + ")"
                : AdbShell.awaitingAuth ? I.t("مستني «سماح» في نافذة تصحيح USB")
                : AdbShell.connecting || AdbShell.paired() ? I.t("بيحاول يتصل…")
                : I.t("لسه ما اتربطش");
        linkLine.setText(I.t("الطريقة: ") + route + "\n" + st);
        // The last AdbShell error goes through Pairing.arabic; the line is hidden when the result
        // is empty.
        linkErr.setText(com.tormero.fpsmanager.adb.Pairing.arabic(AdbShell.lastError()));
        linkErr.setVisibility(linkErr.length() > 0 ? View.VISIBLE : View.GONE);
    }
    // ---- end link section ----

    // ---- game section: versions, game settings page, patch, diagnostics ----
    /** أسماء نسخ اللعبة بنفس ترتيب KeepBridge.GAME_PKGS ("" = الباكدج بس). */
    private static final String[] GAME_NAMES = {"العالمية", "", "الكورية", "الفيتنامية", "الهندية", "التايوانية", "الصينية"};
    TextView pubgCur, pubgMsg, runLog;
    /**
     * Hidden until the settings button opens it.
     */
    LinearLayout pubgBox;
    /**
     * Set by pipeline() and cleared in its final post; patch or diagnostics taps while it is true
     * are ignored.
     */
    private volatile boolean running; // تركيب أو فحص شغال
    // شغل ملف اللعبة واحد ورا التاني، عشان كتابتين ما يتداخلوش على نفس الملف
    private final java.util.concurrent.ExecutorService pubgQ = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        // The single worker is named pubgcfg and marked daemon.
        Thread t = new Thread(r, "pubgcfg"); t.setDaemon(true); return t;
    });

    private View gameSection() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // اللعبة المختارة من قبل (نفس القيمة اللي FpsTileService بيقراها)
        String saved = getSharedPreferences("ui", MODE_PRIVATE).getString("pkg", null);
        // Restores the last pick into SavWrite.PK before versionRow() looks for the selected row.
        if (saved != null) SavWrite.PK = saved;
        box.addView(text(I.t("نسخة اللعبة"), 18, Color.WHITE));
        box.addView(versionRow());
        pubgBox = pubgPage();
        pubgBox.setVisibility(View.GONE);
        box.addView(button(I.t("⚙ إعدادات اللعبة"), v -> {
            // Opening the panel queues an empty job through pubgDo only to refresh the
            // current-values line; closing queues nothing.
            boolean show = pubgBox.getVisibility() != View.VISIBLE;
            pubgBox.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) pubgDo(() -> "", null);
        }));
        box.addView(pubgBox);
        box.addView(button(I.t("🚀 تركيب الباتش"), v -> patchRun()));
        box.addView(button(I.t("🩺 فحص (قراءة بس)"), v -> diagRun()));
        runLog = text("", 12, 0xFFBFEAFF);
        box.addView(runLog);
        return box;
    }

    private boolean installed(String pkg) {
        // Any exception from getPackageInfo counts as not installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }

    /** صف لكل نسخة من KeepBridge.GAME_PKGS؛ المتسطبة بس تتختار. rows[i] = {pkg, اسم}، selected[0] = المختار. */
    private View versionRow() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        String[] pk = KeepBridge.GAME_PKGS;
        final String[][] rows = new String[pk.length][];
        // One-element arrays let the row listeners and refresh share the selection and change it;
        // -1 means no row matches SavWrite.PK.
        final int[] selected = {-1};
        // Assigned after the loop, so the listeners built inside it get the holder first;
        // pickVersion checks refresh[0] for null.
        final Runnable[] refresh = new Runnable[1];
        final TextView[] tv = new TextView[pk.length];
        for (int i = 0; i < pk.length; i++) {
            // Packages beyond GAME_NAMES get an empty name and show the package only.
            rows[i] = new String[]{pk[i], i < GAME_NAMES.length ? GAME_NAMES[i] : ""};
            if (pk[i].equals(SavWrite.PK)) selected[0] = i;
            boolean on = installed(pk[i]);
            // on is fixed when the row is built; installs and uninstalls show only after the page
            // is rebuilt.
            tv[i] = button("", new VersionRowClickListener(this, rows, selected, i, on, refresh));
            tv[i].setAlpha(on ? 1f : 0.4f);
            col.addView(tv[i]);
        }
        refresh[0] = () -> {
            for (int i = 0; i < tv.length; i++)
                tv[i].setText((i == selected[0] ? "✓ " : "") + (rows[i][1].isEmpty() ? "" : I.t(rows[i][1]) + " — ") + rows[i][0]);
            // With the panel open, a version change also re-reads the file values for the new
            // package.
            if (pubgBox != null && pubgBox.getVisibility() == View.VISIBLE) pubgDo(() -> "", null);
        };
        // Sets the labels and the check mark for the first time.
        refresh[0].run();
        return col;
    }

    /**
     * صفحة ملف إعدادات اللعبة (Active.sav): names/labels/flags = المفاتيح اللي هتتكتب (والمعلَّم منها)،
     * counts[0] = عدد المعلَّم، values = القيم اللي تتكتب فيها. الكتابة والقراءة عبر SavWrite بعيد عن الـ UI.
     */
    private LinearLayout pubgPage() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        pubgCur = text("", 14, 0xFFBFEAFF);
        p.addView(pubgCur);
        p.addView(text(I.t("اختار اللي يتكتب:"), 14, Color.WHITE));
        final String[] names = {"BattleRenderQuality", "BattleFPS", "LobbyRenderQuality", "LobbyFPS"};
        final String[] labels = {I.t("رسومات الماتش"), I.t("إطارات الماتش"), I.t("رسومات اللوبي"), I.t("إطارات اللوبي")};
        // The two Battle keys start checked, matching counts {2}.
        final boolean[] flags = {true, true, false, false};
        final int[] counts = {2};
        for (int i = 0; i < names.length; i++) {
            // Holder needed because the lambda passed to button() must reach a listener that
            // itself needs tv, which button() only returns afterwards.
            final PubgTextClickListener[] l = new PubgTextClickListener[1];
            TextView tv = button(pubgKey(flags[i], names[i], labels[i]), v -> l[0].onClick(v));
            l[0] = new PubgTextClickListener(this, flags, i, counts, tv, names, labels);
            p.addView(tv);
        }
        p.addView(text(I.t("القيمة:"), 14, Color.WHITE));
        // Buttons are offered from 8 down to 1; the index j is what reaches writeValue.
        final int[] values = {8, 7, 6, 5, 4, 3, 2, 1};
        for (int j = 0; j < values.length; j++) {
            String extra = values[j] == 8 ? I.t(" (الترا اكستريم)") : values[j] == 6 ? I.t(" (إكستريم)") : "";
            p.addView(button(I.t("اكتب ") + values[j] + extra, new PubgOptionClickListener(this, j, names, values, flags, labels)));
        }
        p.addView(button(I.t("↩ استرجاع النسخة الأصلية"), v -> pubgRestore()));
        p.addView(button(I.t("💾 نسخة احتياطية دلوقتي"), v -> pubgDo(() -> SavWrite.backupNow(this), null)));
        final android.widget.Switch keep = new android.widget.Switch(this);
        keep.setText(I.t("ثبّت القيم: ترجع تتكتب بعد قفل اللعبة لو اتغيرت"));
        keep.setTextColor(Color.WHITE);
        // Starts from the saved pubgcfg/keep_on.
        keep.setChecked(getSharedPreferences("pubgcfg", MODE_PRIVATE).getBoolean("keep_on", false));
        // pubgKeep may call setChecked(false) on this switch. That fires this listener again with
        // on false, which saves keep_on=false.
        keep.setOnCheckedChangeListener((b, on) -> pubgKeep(keep, on));
        p.addView(keep);
        pubgMsg = text("", 12, 0xFFBFEAFF);
        p.addView(pubgMsg);
        return p;
    }

    private String pubgKey(boolean on, String name, String label) {
        // For example, a checked BattleFPS row reads ☑ followed by its label and (BattleFPS).
        return (on ? "☑ " : "☐ ") + label + " (" + name + ")";
    }

    /** القيم اللي في الملف دلوقتي بصيغة keep_map اللي KeepBridge بيقراها، أو null. */
    private String keepNow() {
        // Index 0 is used as render quality and index 1 as FPS. For example, {6, 5} gives
        // BattleRenderQuality=6,BattleFPS=5, and a failed read gives null.
        int[] now = SavWrite.readCurrent(this, false);
        return now == null ? null : "BattleRenderQuality=" + now[0] + ",BattleFPS=" + now[1];
    }

    private void pubgKeep(android.widget.Switch sw, boolean on) {
        android.content.SharedPreferences sp = getSharedPreferences("pubgcfg", MODE_PRIVATE);
        // Turning off needs no link and is saved at once; commit() writes synchronously.
        if (!on) { sp.edit().putBoolean("keep_on", false).commit(); pubgMsg.setText(I.t("التثبيت اتقفل")); return; }
        // Turning on reads the file on the queue first. keep_on is saved only after the current
        // values were read.
        boolean started = pubgDo(() -> {
            String m = keepNow();
            if (m == null) {
                // A failed read unchecks the switch on the main thread, which through the listener
                // also stores keep_on=false.
                ui.post(() -> sw.setChecked(false));
                return I.t("مش قادر أقرأ القيم الحالية من الملف، التثبيت ما اشتغلش.");
            }
            // keep_pk records which package the map belongs to; pubgWrite refreshes the map only
            // for that same package.
            sp.edit().putBoolean("keep_on", true).putString("keep_pk", SavWrite.PK).putString("keep_map", m).commit();
            return I.t("التثبيت شغال لـ ") + SavWrite.PK + ": " + m;
        }, null);
        // pubgDo returns false when there is no link, so the switch goes back off at once.
        if (!started) sw.setChecked(false);
    }

    /** يكتب القيم؛ لو اتكتب 8 يتسجل pending_ultra (وقيمة تانية لنفس المفتاح تشيله)، ولو التثبيت شغال للعبة دي keep_map يتحدث. */
    private void pubgWrite(final java.util.LinkedHashMap<String, Integer> patch) {
        pubgDo(() -> {
            String r = SavWrite.write(this, patch);
            // Returned unchanged so pubgDo can ask the user and call retry.
            if (SavWrite.NEED_CONFIRM.equals(r)) return r;
            // Bookkeeping happens only when the result starts with the same text as the success
            // prefix; other results skip it.
            if (r.startsWith(I.t("اتكتب"))) {
                android.content.SharedPreferences sp = getSharedPreferences("pubgcfg", MODE_PRIVATE);
                // pending_ultra holds one key name. If this patch writes that key with a value
                // other than 8, the pending request is dropped. For example,
                // pending_ultra=BattleRenderQuality and a patch writing 6 to it removes the entry.
                Integer pend = patch.get(sp.getString("pending_ultra", ""));
                if (pend != null && pend != 8) sp.edit().remove("pending_ultra").commit();   // a later value replaces the 8
                // The first key written with 8, in insertion order, is recorded. If both Battle
                // keys get 8, BattleRenderQuality wins, because writeValue fills the map in the
                // order of names.
                for (java.util.Map.Entry<String, Integer> e : patch.entrySet())
                    if (e.getValue() == 8) { sp.edit().putString("pending_ultra", e.getKey()).commit(); break; }
                // Refreshes keep_map from the file after the write, but only when pinning is on
                // for this same package.
                if (sp.getBoolean("keep_on", false) && SavWrite.PK.equals(sp.getString("keep_pk", ""))) {
                    String m = keepNow();
                    if (m != null) sp.edit().putString("keep_map", m).commit();
                }
            }
            // The result is followed by SavWrite.lastWriteBlock, which becomes the on-screen
            // message.
            return r + "\n\n" + SavWrite.lastWriteBlock;
        }, () -> pubgWrite(patch));
    }

    private void pubgRestore() {
        pubgDo(() -> {
            // Like pubgWrite, NEED_CONFIRM is passed through unchanged, and this method itself is
            // the retry.
            String r = SavWrite.restore(this);
            return SavWrite.NEED_CONFIRM.equals(r) ? r : r + "\n\n" + SavWrite.lastWriteBlock;
        }, this::pubgRestore);
    }

    /** لو فيه طلب 8 معلّق: SavWrite.ultraFallbackCheck يتأكد إن اللعبة قبلته أو يرجّع 6. */
    private void ultraCheck() {
        // Runs on every onResume, but does nothing unless pending_ultra is set and the link is
        // ready.
        if (getSharedPreferences("pubgcfg", MODE_PRIVATE).getString("pending_ultra", "").isEmpty() || !Engine.ready()) return;
        pubgDo(() -> {
            String r = SavWrite.ultraFallbackCheck(this);
            // The job runs on the queue thread, so the toast is posted to the main thread.
            ui.post(() -> android.widget.Toast.makeText(this, r, android.widget.Toast.LENGTH_LONG).show());
            return r;
        }, null);
    }

    /**
     * الشغل على الملف بعيد عن الـ UI، وبعده القيم الحالية (readCurrent) والرسالة على الشاشة.
     * NEED_CONFIRM: عمليات فاضلة من اللعبة، نسأل ولو وافق confirmedLeftover ونعيد (retry).
     */
    private boolean pubgDo(final java.util.concurrent.Callable<String> job, final Runnable retry) {
        // Without a link nothing is queued and false is returned; callers decide what to undo.
        if (!Engine.ready()) { pubgCur.setText(I.t("محتاج ربط")); return false; }
        pubgQ.execute(() -> {
            String r;
            // Any exception becomes its string and is shown as the message.
            try { r = job.call(); } catch (Throwable t) { r = String.valueOf(t); }
            final String res = r;
            // The file is re-read after every job, even an empty one, so the current-values line
            // follows each operation.
            final int[] now = SavWrite.readCurrent(this, false);
            ui.post(() -> {
                pubgCur.setText(SavWrite.PK + ": " + (now == null ? I.t("القيم الحالية مش متقرية (الملف مش موجود أو شكله مختلف)")
                        : I.t("الحالي في الملف: رسومات ") + now[0] + I.t("، إطارات ") + now[1]));
                // On confirm, confirmedLeftover is set before retry runs the same operation again.
                if (SavWrite.NEED_CONFIRM.equals(res)) {
                    pubgMsg.setText(SavWrite.lastWriteBlock);
                    new android.app.AlertDialog.Builder(this)
                            .setMessage(I.t("اللعبة مقفولة بس فيه عمليات فاضلة منها شغالة: ") + PubgCfg.lastLeftovers + "\n" + I.t("أكمّل الكتابة؟"))
                            .setPositiveButton(I.t("أكمّل"), (d, w) -> { SavWrite.confirmedLeftover = true; retry.run(); })
                            .setNegativeButton(I.t("إلغاء"), null)
                            .show();
                } else if (!res.isEmpty()) pubgMsg.setText(res);
            });
        });
        // true only means the job was queued, not that it succeeded.
        return true;
    }

    /** تركيب الباتش: ورا كود التفعيل والربط. */
    private void patchRun() {
        // The licence gate comes before the link check.
        if (!License.gate(this)) return;
        if (!Engine.ready()) { android.widget.Toast.makeText(this, I.t("محتاج ربط"), android.widget.Toast.LENGTH_LONG).show(); return; }
        // Steps run in list order: path, backup, download, install, refresh rate.
        pipeline(I.t("تركيب الباتش لـ "), java.util.Arrays.asList(new PathModule(), new BackupModule(),
                new DownloadModule(), new InstallModule(), new RefreshRateModule()));
    }

    /** فحص قراءة بس، اللوج بيظهر على الشاشة. */
    private void diagRun() {
        if (!License.gate(this)) return;
        if (!Engine.ready()) { android.widget.Toast.makeText(this, I.t("محتاج ربط"), android.widget.Toast.LENGTH_LONG).show(); return; }
        pipeline(I.t("فحص لـ "), java.util.Collections.<Step>singletonList(new DiagnosticsModule()));
    }

    /** Pipeline على اللعبة المختارة؛ كل سطر لوج بيتبعت للشاشة، والفشل بيبين الخطوة والسبب. */
    private void pipeline(String title, java.util.List<Step> steps) {
        // Checked and set on the main thread; cleared only in the final post below.
        if (running) return;
        running = true;
        runLog.setText(title + SavWrite.PK + "\n");
        Logger log = new Logger();
        // Log lines may come from the pipeline thread, so each is posted to the main thread before
        // it is appended.
        log.setSink(line -> ui.post(() -> runLog.append(line + "\n")));
        // فولدر التطبيق على التخزين المشترك: الشل يقدر يوصله (الفولدر الداخلي لأ)
        java.io.File base = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // folder is used then.
        java.io.File work = new java.io.File(base != null ? base : getFilesDir(), "work");
        // SavWrite.PK is captured now, so picking another version mid-run does not change this
        // run's target.
        final com.tormero.fpsmanager.core.Context c = new com.tormero.fpsmanager.core.Context(new ShizukuShell(), log, this, SavWrite.PK, work);
        new Thread(() -> {
            boolean ok = Pipeline.run(c, steps);
            ui.post(() -> {
                running = false;
                // On failure, the step and message come from Pipeline's static last-failure
                // fields.
                runLog.append(ok ? I.t("✓ خلص") : I.t("✗ وقف عند: ") + Pipeline.lastFailStep + " — " + Pipeline.lastFailMsg);
                Sfx.play(ok ? "success" : "fail");
            });
        }).start();
    }
    // ---- end game section ----

    // ---- FPS section ----
    TextView fpsGame, fpsState, fpsBtn, fpsAuto;
    /**
     * Holds the colour swatches; child i stands for FPS_COLORS[i].
     */
    LinearLayout fpsColors;
    /** ألوان رقم العداد (fpsov/color، FpsService بيقراه كل ثانية). */
    static final int[] FPS_COLORS = {0xFFFFFFFF, 0xFF39FF88, 0xFFFFD23F, 0xFF3DB8FF, 0xFFFF5C7A, 0xFFC27BFF};

    /** عداد الـ FPS: اللعبة المختارة، تشغيل/إيقاف، التلقائي، لون العداد، السجل، والجلسات. */
    private View fpsSection() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(I.t("عداد الـ FPS"), 18, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);
        box.addView(fpsGame = text("", 13, 0xFFBFEAFF));
        box.addView(fpsState = text("", 13, 0xFFBFEAFF));
        box.addView(fpsBtn = button("", v -> fpsToggle()));
        box.addView(fpsAuto = button("", v -> fpsAutoToggle()));
        box.addView(text(I.t("لون العداد"), 13, 0xFFBFEAFF));
        fpsColors = new LinearLayout(this);
        // One swatch per colour. A click stores it in fpsov/color and repaints the highlight.
        for (int c : FPS_COLORS) {
            View s = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Theme.dp(this, 34), Theme.dp(this, 34));
            lp.setMarginEnd(Theme.dp(this, 8));
            s.setOnClickListener(v -> {
                Sfx.play("tap");
                getSharedPreferences("fpsov", MODE_PRIVATE).edit().putInt("color", c).apply();
                fpsPaint();
            });
            fpsColors.addView(s, lp);
        }
        box.addView(fpsColors);
        box.addView(button(I.t("سجل العداد"), v -> fpsLog()));
        box.addView(button(I.t("الجلسات وتقاريرها"), v -> startActivity(new Intent(this, SessionActivity.class))));
        // First paint now; fpsTick then repaints every second until the activity is destroyed.
        fpsPaint();
        ui.postDelayed(fpsTick, 1000);
        return box;
    }

    private final Runnable fpsTick = new Runnable() {
        @Override public void run() {
            if (isDestroyed()) return;
            fpsPaint();
            ui.postDelayed(this, 1000);
        }
    };

    void fpsPaint() {
        String pkg = getSharedPreferences("ui", MODE_PRIVATE).getString("pkg", null);
        fpsGame.setText(I.t("اللعبة: ") + (pkg == null ? I.t("لسه ما اخترتش نسخة") : pkg));
        boolean on = com.tormero.fpsmanager.fps.FpsService.running;
        // A negative lastFps means no reading yet.
        float f = com.tormero.fpsmanager.fps.FpsService.lastFps;
        fpsState.setText(!on ? I.t("العداد مقفول")
                : f < 0 ? I.t("العداد شغال: مفيش قراءة لسه")
                : I.t("العداد شغال: ") + String.format(java.util.Locale.US, "%.0f", f) + " FPS");
        fpsBtn.setText(on ? I.t("⏹ اقفل عداد الـ FPS") : I.t("▶ شغّل عداد الـ FPS"));
        android.content.SharedPreferences sp = getSharedPreferences("fpsov", MODE_PRIVATE);
        // Default true, the same default used in onCreate and fpsAutoToggle.
        fpsAuto.setText(sp.getBoolean("auto", true) ? I.t("تلقائي مع اللعبة: شغال") : I.t("تلقائي مع اللعبة: مقفول"));
        int color = sp.getInt("color", 0xFFFFFFFF);
        // The swatch equal to the saved colour gets a white outline; the others get the line
        // colour.
        for (int i = 0; i < fpsColors.getChildCount(); i++)
            fpsColors.getChildAt(i).setBackground(Theme.shape(this, FPS_COLORS[i], 17,
                    FPS_COLORS[i] == color ? Color.WHITE : Theme.LINE));
    }

    /** زي FpsTileService: الكود، الربط، اللعبة، وإذن الظهور فوق التطبيقات قبل تشغيل FpsService. */
    void fpsToggle() {
        // Stopping skips the licence and link checks; only starting is gated.
        if (com.tormero.fpsmanager.fps.FpsService.running) {
            stopService(new Intent(this, com.tormero.fpsmanager.fps.FpsService.class));
            Sfx.play("off");
            ui.postDelayed(this::fpsPaint, 300);
            return;
        }
        if (!License.gate(this)) return;
        if (!com.tormero.fpsmanager.core.Engine.ready()) {
            android.widget.Toast.makeText(this, I.t("محتاج ربط"), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        final String pkg = getSharedPreferences("ui", MODE_PRIVATE).getString("pkg", null);
        // The overlay needs a picked version, taken from the same ui/pkg key that fpsPaint shows.
        if (pkg == null) {
            android.widget.Toast.makeText(this, I.t("اختار نسخة اللعبة الأول"), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(() -> {
            // The overlay permission is first tried through a shell appops command off the main
            // thread; failures are ignored.
            if (!android.provider.Settings.canDrawOverlays(this)) {
                try { new com.tormero.fpsmanager.core.ShizukuShell().run("appops set " + getPackageName()
                        + " SYSTEM_ALERT_WINDOW allow"); } catch (Throwable ignored) {}
            }
            ui.post(() -> {
                // Checked again on the main thread. If still denied, the overlay settings page
                // opens and the service is not started.
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    android.widget.Toast.makeText(this, I.t("اسمح بالظهور فوق التطبيقات من إعدادات التطبيق"),
                            android.widget.Toast.LENGTH_LONG).show();
                    try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:" + getPackageName()))); } catch (Throwable ignored) {}
                    return;
                }
                startForegroundService(new Intent(this, com.tormero.fpsmanager.fps.FpsService.class)
                        .putExtra(com.tormero.fpsmanager.fps.FpsService.EXTRA_PKG, pkg));
                Sfx.play("on");
                ui.postDelayed(this::fpsPaint, 500);
            });
        }).start();
    }

    /** fpsov/auto: BootReceiver بيقراه تاني عند الإقلاع. */
    void fpsAutoToggle() {
        android.content.SharedPreferences sp = getSharedPreferences("fpsov", MODE_PRIVATE);
        // Flips the stored value, read with the same default true.
        boolean on = !sp.getBoolean("auto", true);
        // Only turning on is gated by the licence; turning off always goes through.
        if (on && !License.gate(this)) return;
        BoostActivity.setOn(this, on);   // fpsov/auto and the watcher, as the boost screen does
        fpsPaint();
    }

    /** سجل العداد (FpsLog.dump) مع نسخه. */
    void fpsLog() {
        // Captured once, so the text shown and the text copied are the same snapshot.
        final String log = com.tormero.fpsmanager.fps.FpsLog.dump();
        TextView tv = text(log, 11, 0xFF1A1A1A);
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new android.app.AlertDialog.Builder(this).setTitle(I.t("سجل العداد")).setView(sv)
                .setPositiveButton(I.t("نسخ"), (d, w) -> {
                    ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(android.content.ClipData.newPlainText("fps log", log));
                    android.widget.Toast.makeText(this, I.t("اتنسخ"), android.widget.Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(I.t("قفل"), null).show();
    }
    // ---- end FPS section ----

    /** صف نسخة: المتسطبة بس تتختار، والاختيار في SavWrite.PK وفي "ui"/"pkg" (FpsTileService بيقراه). */
    void pickVersion(String[][] rows, int[] selected, int index, boolean enabled, Runnable[] refresh, View v) {
        // A row that is not installed only shows a toast; the selection and preferences stay as
        // they were.
        if (!enabled) { android.widget.Toast.makeText(this, I.t("النسخة دي مش متسطبة على الموبايل"), android.widget.Toast.LENGTH_SHORT).show(); return; }
        selected[0] = index;
        SavWrite.PK = rows[index][0];
        getSharedPreferences("ui", MODE_PRIVATE).edit().putString("pkg", rows[index][0]).apply();
        // Relabels the rows and, when the panel is open, re-reads the file for the new package.
        if (refresh[0] != null) refresh[0].run();
    }
    /** صف قيمة: values[index] يتكتب في كل مفتاح معلَّم. */
    void writeValue(int index, String[] names, int[] values, boolean[] flags, String[] labels, View v) {
        // The LinkedHashMap keeps keys in the order of names, which decides which key pubgWrite
        // records in pending_ultra.
        java.util.LinkedHashMap<String, Integer> patch = new java.util.LinkedHashMap<>();
        StringBuilder what = new StringBuilder();
        for (int k = 0; k < names.length; k++)
            if (flags[k]) { patch.put(names[k], values[index]); what.append(what.length() > 0 ? "، " : "").append(labels[k]); }
        // With no key checked nothing is written or queued.
        if (patch.isEmpty()) { pubgMsg.setText(I.t("علّم إعداد واحد على الأقل")); return; }
        pubgMsg.setText(I.t("بكتب ") + values[index] + ": " + what);
        pubgWrite(patch);
    }
    /** صف مفتاح: يعلّمه أو يشيل علامته، وcounts[0] عدد المعلَّم. */
    void toggleKey(boolean[] flags, int index, int[] counts, TextView tv, String[] names, String[] labels, View v) {
        flags[index] = !flags[index];
        // Keeps counts[0] equal to the number of checked keys; writeValue reads flags directly,
        // not this count.
        counts[0] += flags[index] ? 1 : -1;
        tv.setText(pubgKey(flags[index], names[index], labels[index]));
    }
}
