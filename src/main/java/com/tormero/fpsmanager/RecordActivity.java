/*
 * Builds the whole screen-recording screen in code, keeps the user's choices in the "rec_settings"
 * preferences and drives the recording services only through intents. Recording with sound runs as
 * a chain: startProj stores the pending tier and filter, asks for the mic if needed, then ask()
 * allows PROJECT_MEDIA through the shell and opens the system consent dialog, and onActivityResult
 * starts ProjRecordService with those pending values. Recording through the link starts
 * RecordService directly with the saved tier. The services publish their state in static fields,
 * and paint() reads them every second through tick while the screen is resumed.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.filter.Preset;
import com.tormero.fpsmanager.rec.MomentService;
import com.tormero.fpsmanager.rec.ProjRecordService;
import com.tormero.fpsmanager.rec.RecArm;
import com.tormero.fpsmanager.rec.RecordService;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

import java.util.Locale;

/**
 * شاشة تسجيل الشاشة: الجودة (RecordService.TIERS) والفلتر المباشر والأزرار العايمة (إعدادات
 * "rec_settings")، التسجيل بالصوت عن طريق MediaProjection (نفس خطوات RecGateActivity ثم
 * ProjRecordService) أو عن طريق الربط (RecordService)، إيقاف مؤقت وإنهاء، واللقطة المهمة
 * (MomentService)، وسطور حالة الخدمات.
 * بتتفتح من صفحة الأدوات، ومن إشعارات التسجيل (SINGLE_TOP)، ومن FilterRecActivity بالإضافات
 * filterrec و fidx و autostart.
 */
public class RecordActivity extends Activity {
    /**
     * Request code for the mic prompt; onRequestPermissionsResult acts only on this code.
     */
    private static final int REQ_AUDIO = 5;
    /**
     * Request code for the consent dialog; onActivityResult returns early for any other code.
     */
    private static final int REQ_PROJECTION = 9;
    /**
     * Accent colour: the stroke of chosen rows, the card and pill borders, and the end of the
     * primary pill gradient.
     */
    private static final int RED = 0xFFFF4D5E;
    /** ProjRecordService records tier 5 at the most the encoder and screen give (its maxQ). */
    private static final int MAX_TIER = 5;
    /** Moment lengths offered; the save reads at most the four newest 30 s segments. */
    private static final int[] MOMENT_LENS = {15, 30, 60, 90, 120};

    /**
     * Bound to the main looper, so tick and the delayed repaints after pause and stop touch views
     * on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences sp;
    private TextView recStat, momStat, filterLine, pauseBtn;
    private Switch momSw;
    /**
     * Each array runs parallel to its list of options, and paint() maps a row index back to a
     * saved value; filterRows is shifted by one so that row 0 stands for filter -1.
     */
    private LinearLayout[] tierRows, filterRows, lenRows, edgeRows;
    /** Tier and filter of the projection start waiting for consent. */
    private int pendTier = 0, pendFilter = -1;

    /** السطور بتتكتب من خيوط الخدمات، فبنعيد الرسم كل ثانية طول ما الشاشة ظاهرة. */
    private final Runnable tick = new Runnable() { @Override public void run() { paint(); ui.postDelayed(this, 1000); } };

    /**
     * Builds the layout top to bottom first, then runs handle() on the launch intent and paint()
     * last, so that every row and status line exists before anything is marked or filled in.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // الشاشة ممكن تتفتح من إشعار والتطبيق مقفول، فالتهيئة هنا زي الشاشة الرئيسية
        I.init(this); License.init(this); AdbShell.init(this); Sfx.init(this);
        getWindow().setStatusBarColor(Theme.BG); getWindow().setNavigationBarColor(Theme.BG);
        sp = getSharedPreferences("rec_settings", MODE_PRIVATE);

        // RTL direction for the whole tree, so the back arrow sits at the right edge and the rows
        // follow the Arabic text.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2A0A14, Theme.BG, 0xFF020612}));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), dp(14), dp(14), dp(6));
        TextView back = text("→", 24, 0xFFFFFFFF, true); back.setPadding(dp(6), dp(2), dp(14), dp(2));
        back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); top.addView(back);
        top.addView(text(I.t("تسجيل الشاشة"), 20, Theme.TXT, true));
        root.addView(top);

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(12), 0, dp(12), dp(12));
        // Height 0 with weight 1 lets the scroll view take all the height left below the top bar.
        sv.addView(c); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // 1) التسجيل
        LinearLayout rc = card(c);
        rc.addView(text(I.t("🎬 التسجيل"), 16, Theme.TXT, true));
        recStat = text("", 12, 0xFFFFC2C8, false); recStat.setPadding(0, dp(4), 0, dp(6)); recStat.setLineSpacing(0, 1.15f); rc.addView(recStat);
        filterLine = text("", 12, Theme.MUTED, false); rc.addView(filterLine);
        // Tier and filter are read at click time, so the press uses the latest saved choice and
        // overrides any pending values set by handle().
        rc.addView(pill(I.t("سجّل بالصوت"), true, v -> startProj(sp.getInt("tier", 0), sp.getInt("live_filter", -1))));
        rc.addView(pill(I.t("سجّل عن طريق الربط (من غير صوت)"), false, v -> startShell()));
        LinearLayout ctl = new LinearLayout(this); ctl.setOrientation(LinearLayout.HORIZONTAL);
        pauseBtn = pill(I.t("إيقاف مؤقت"), false, v -> pause());
        TextView stopBtn = pill(I.t("إنهاء"), false, v -> stop()); stopBtn.setTextColor(Theme.RED);
        // Weight 1 on both gives two equal halves; the stop button gets a copy so the two views do
        // not share one params object.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, dp(42), 1); hp.setMargins(dp(3), 0, dp(3), 0);
        ctl.addView(pauseBtn, hp); ctl.addView(stopBtn, new LinearLayout.LayoutParams(hp));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(6); rc.addView(ctl, cp);
        rc.addView(pill(I.t("🎨 التصوير بالفلاتر"), false, v -> startActivity(new Intent(this, FilterRecActivity.class))));

        // 2) الجودة
        LinearLayout qc = card(c);
        qc.addView(text(I.t("الجودة"), 15, Theme.TXT, true));
        // One row per TIERS entry, using t[0] as the title, t[1] as the side and t[2] as the rate;
        // a side of 720 shows "720p • " followed by t[2] and " Mbps", and a side of 0 or less
        // shows the screen-resolution label instead.
        tierRows = new LinearLayout[RecordService.TIERS.length];
        for (int i = 0; i < tierRows.length; i++) {
            Object[] t = RecordService.TIERS[i];
            int side = (Integer) t[1];
            final int idx = i;
            tierRows[i] = choice(qc, (String) t[0], (side > 0 ? side + "p" : I.t("دقة الشاشة")) + " • " + t[2] + " Mbps",
                    v -> { sp.edit().putInt("tier", idx).apply(); paint(); });
        }

        // 3) الفلتر المباشر: -1 من غير فلتر، وبعدها Preset.byIdx بالترتيب
        LinearLayout fc = card(c);
        fc.addView(text(I.t("الفلتر المباشر"), 15, Theme.TXT, true));
        fc.addView(text(I.t("الفلتر بيتحط على الفيديو وقت التسجيل بالصوت."), 11, Theme.MUTED, false));
        // One extra slot for "no filter": the loop starts at -1 and writes row i + 1, so preset 0
        // lands in filterRows[1] and saves live_filter 0.
        filterRows = new LinearLayout[Preset.total() + 1];
        for (int i = -1; i < Preset.total(); i++) {
            final int idx = i;
            filterRows[i + 1] = choice(fc, i < 0 ? I.t("من غير فلتر") : Preset.byIdx(i).name, null,
                    v -> { sp.edit().putInt("live_filter", idx).apply(); paint(); });
        }

        // 4) الأزرار العايمة
        LinearLayout oc = card(c);
        oc.addView(text(I.t("الأزرار العايمة"), 15, Theme.TXT, true));
        oc.addView(option(I.t("زر عايم للبدء والتحكم"), "float_icon", true));
        oc.addView(option(I.t("هز الموبايل يوقف التسجيل"), "shake_stop", true));
        oc.addView(option(I.t("إظهار اللمسات في الفيديو"), "show_touches", false));
        oc.addView(text(I.t("مكان الأزرار"), 12, Theme.MUTED, false));
        edgeRows = new LinearLayout[2];
        edgeRows[0] = choice(oc, I.t("يمين الشاشة"), null, v -> { sp.edit().putInt("strip_edge", 0).apply(); paint(); });
        edgeRows[1] = choice(oc, I.t("شمال الشاشة"), null, v -> { sp.edit().putInt("strip_edge", 1).apply(); paint(); });
        final TextView yl = text("", 12, Theme.MUTED, false); oc.addView(yl);
        // Range 0..100 with a default of 40; the listener is attached after setProgress, so the
        // first value is not written back.
        SeekBar yb = new SeekBar(this); yb.setMax(100); yb.setProgress(sp.getInt("strip_y", 40));
        yl.setText(I.t("ارتفاع الأزرار: ") + yb.getProgress() + "%");
        yb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean user) {
                sp.edit().putInt("strip_y", v).apply(); yl.setText(I.t("ارتفاع الأزرار: ") + v + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        oc.addView(yb);

        // 5) اللقطة المهمة
        LinearLayout mc = card(c);
        mc.addView(text(I.t("⚡ اللقطة المهمة"), 15, Theme.TXT, true));
        mc.addView(text(I.t("وإنت بتلعب بيسجّل في الخلفية، ولما يحصل حاجة حلوة اضغط الزرار العايم أو زرار الإشعار يحفظ آخر ثواني."), 11, Theme.MUTED, false));
        momSw = new Switch(this);
        momSw.setText(I.t("تشغيل اللقطة المهمة")); momSw.setTextSize(14); momSw.setTextColor(Theme.TXT); momSw.setPadding(dp(4), dp(8), dp(4), dp(8));
        momSw.setChecked(MomentService.enabled(this));
        // The listener compares against the stored flag, so a programmatic setChecked that matches
        // what is already saved does not run moments() again.
        momSw.setOnCheckedChangeListener((v, on) -> { if (on != MomentService.enabled(this)) moments(on); });
        mc.addView(momSw);
        lenRows = new LinearLayout[MOMENT_LENS.length];
        LinearLayout lr = new LinearLayout(this); lr.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < MOMENT_LENS.length; i++) {
            // Each row captures its own length in seconds; the click saves it through
            // MomentService and repaints, so that length gets the highlight.
            final int s = MOMENT_LENS[i];
            LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER); r.setPadding(0, dp(8), 0, dp(8));
            r.addView(text(s + I.t(" ث"), 13, Theme.TXT, true));
            r.setOnClickListener(v -> { Sfx.play("tap"); MomentService.setSeconds(this, s); paint(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(2), 0, dp(2), 0);
            lr.addView(r, lp); lenRows[i] = r;
        }
        LinearLayout.LayoutParams lrp = new LinearLayout.LayoutParams(-1, -2); lrp.topMargin = dp(4); mc.addView(lr, lrp);
        // الحفظ بيعدّي قبل بوابة الكود في الخدمة (زي زرار الإشعار)
        mc.addView(pill(I.t("احفظ اللقطة دلوقتي"), true, v -> startService(new Intent(this, MomentService.class).setAction(MomentService.ACT_SAVE))));
        momStat = text("", 12, 0xFFFFC2C8, false); momStat.setPadding(0, dp(6), 0, 0); momStat.setLineSpacing(0, 1.15f); mc.addView(momStat);

        setContentView(root);
        // handle() only sets text and may start the projection chain; paint() then marks rows from
        // the saved preferences.
        handle(getIntent());
        paint();
    }

    /**
     * setIntent keeps getIntent() pointing at the newest intent when a SINGLE_TOP launch reuses
     * this activity, and handle() processes its extras.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handle(i); paint(); }
    /**
     * Any queued tick is removed before posting, so repeated resumes keep a single one-second loop
     * instead of stacking several.
     */
    @Override protected void onResume() { super.onResume(); ui.removeCallbacks(tick); ui.post(tick); }
    /**
     * Stops the loop while the screen is hidden; onResume starts it again.
     */
    @Override protected void onPause() { ui.removeCallbacks(tick); super.onPause(); }

    /**
     * FilterRecActivity's extras: filterrec with fidx (Preset.byIdx index) records with that
     * filter at the top tier, and autostart asks for the recording right away.
     */
    private void handle(Intent i) {
        // Only intents carrying filterrec change anything; a plain launch keeps the defaults of
        // tier 0 and filter -1.
        if (i == null || !i.getBooleanExtra("filterrec", false)) return;
        int fidx = i.getIntExtra("fidx", -1);
        // An index outside 0..total-1 is ignored, including the default of -1 when fidx is
        // missing.
        if (fidx < 0 || fidx >= Preset.total()) return;
        // These pending values are used only if autostart follows or the chain is already waiting;
        // pressing "record with sound" replaces them with the saved tier and filter.
        pendTier = MAX_TIER; pendFilter = fidx;
        filterLine.setText(I.t("التصوير بالفلتر: ") + Preset.byIdx(fidx).name);
        // The extra is spent once, so a rotation or a later resume does not ask again.
        if (i.getBooleanExtra("autostart", false)) { i.removeExtra("autostart"); startProj(MAX_TIER, fidx); }
    }

    /** التسجيل بالصوت: الكود، بعدين إذن المايك، بعدين PROJECT_MEDIA بالشل ومربع الأندرويد. */
    private void startProj(int tier, int filter) {
        // Without a valid license, the denial is shown and the code entry is opened, and no
        // recording starts.
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        // Saved before the asynchronous steps because onActivityResult needs them after the
        // prompts return.
        pendTier = tier; pendFilter = filter;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult goes on, so the projection dialog doesn't stack over the prompt.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        ask();
    }

    /**
     * Continues to ask() whether the mic was granted or refused; onActivityResult checks the
     * permission again to pick the audio mode.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // من غير المايك بيسجّل بالصوت الداخلي بس
        if (requestCode == REQ_AUDIO) ask();
    }

    private void ask() {
        // The shell call runs off the main thread, and any failure in it is swallowed, so the
        // consent dialog still opens.
        new Thread(() -> {
            try {
                new ShizukuShell().run("appops set " + getPackageName() + " PROJECT_MEDIA allow </dev/null 2>&1", 5000L);
            } catch (Throwable ignored) {}
            // startActivityForResult must run on the UI thread; if it throws, the failure is
            // logged and shown as a toast.
            runOnUiThread(() -> {
                try {
                    startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQ_PROJECTION);
                } catch (Throwable t) {
                    AppLog.add("rec", "record screen: projection dialog failed " + t);
                    Toast.makeText(this, I.t("مربع إذن التسجيل ما فتحش"), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result has to match REQ_PROJECTION or the whole method does nothing.
        if (requestCode != REQ_PROJECTION) return;
        if (resultCode == RESULT_OK && data != null) {
            // The audio flags are combined with OR: internal plus mic when the mic is granted,
            // internal only otherwise.
            int audio = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    ? ProjRecordService.AUDIO_INTERNAL | ProjRecordService.AUDIO_MIC : ProjRecordService.AUDIO_INTERNAL;
            try {
                // Passes the consent result code and data along with the pending tier, audio flags
                // and filter; a failure to start is only logged.
                startForegroundService(new Intent(this, ProjRecordService.class)
                        .putExtra(ProjRecordService.EX_CODE, resultCode).putExtra(ProjRecordService.EX_DATA, data)
                        .putExtra(ProjRecordService.EX_TIER, pendTier).putExtra(ProjRecordService.EX_AUDIO, audio)
                        .putExtra(ProjRecordService.EX_FILTER, pendFilter));
            } catch (Throwable t) {
                AppLog.add("rec", "record screen: start failed " + t);
            }
        } else {
            // Covers a refused consent and the case where RESULT_OK arrives without data.
            AppLog.add("rec", "record screen: projection result=" + resultCode);
            Toast.makeText(this, I.t("إذن التسجيل اترفض"), Toast.LENGTH_LONG).show();
        }
        paint();
    }

    /** التسجيل عن طريق الربط: screenrecord بالشل على أجزاء، بالجودة المختارة. */
    private void startShell() {
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        try {
            // Link recording uses only the saved tier; no filter or audio extra is passed.
            startForegroundService(new Intent(this, RecordService.class).putExtra(RecordService.EX_TIER, sp.getInt("tier", 0)));
        } catch (Throwable t) { AppLog.add("rec", "record screen: shell start failed " + t); }
        paint();
    }

    /** نفس أزرار الإشعار: الخدمة نفسها بتقرر لو الإيقاف المؤقت مسموح (بعد البدء الفعلي بس). */
    private void pause() {
        // Pause goes to one service only, and the projection service wins when both are running.
        if (ProjRecordService.running) startService(new Intent(this, ProjRecordService.class).setAction(ProjRecordService.ACT_PAUSE));
        else if (RecordService.running) startService(new Intent(this, RecordService.class).setAction(RecordService.ACT_PAUSE));
        // Repaints after 300 ms so the button label can pick up the service's new paused state;
        // tick would also catch it within a second.
        ui.postDelayed(this::paint, 300);
    }

    private void stop() {
        // Unlike pause, stop is sent to every running service.
        if (ProjRecordService.running) startService(new Intent(this, ProjRecordService.class).setAction(ProjRecordService.ACT_STOP));
        if (RecordService.running) startService(new Intent(this, RecordService.class).setAction(RecordService.ACT_STOP));
        ui.postDelayed(this::paint, 300);
    }

    private void moments(boolean on) {
        Sfx.play("tap");
        if (on) {
            // Behind the gate the switch goes back off; the saved choice stays off, so the listener
            // sees no change and does not run again.
            if (!License.ok()) { momSw.setChecked(false); License.deny(this); License.openCode(this); return; }
            // Turning on saves the enabled flag before starting the service; a failure to start is
            // only logged, and the flag stays on.
            MomentService.setEnabled(this, true);
            try { startForegroundService(new Intent(this, MomentService.class).setAction(MomentService.ACT_START)); }
            catch (Throwable t) { AppLog.add("moment", "start failed " + t); }
        } else {
            // Turning off always saves the flag, but a stop intent is sent only when the service
            // reports that it is running.
            MomentService.setEnabled(this, false);
            if (MomentService.running) startService(new Intent(this, MomentService.class).setAction(MomentService.ACT_STOP));
        }
        paint();
    }

    /** الاختيارات المحفوظة وسطور حالة الخدمات. */
    private void paint() {
        // Saved values are read with the same defaults that onCreate and the start buttons use.
        int tier = sp.getInt("tier", 0), lf = sp.getInt("live_filter", -1), edge = sp.getInt("strip_edge", 0), len = MomentService.seconds(this);
        for (int i = 0; i < tierRows.length; i++) mark(tierRows[i], i == tier);
        // Row i stands for filter i - 1, so with live_filter -1 the first row is marked.
        for (int i = 0; i < filterRows.length; i++) mark(filterRows[i], i - 1 == lf);
        for (int i = 0; i < edgeRows.length; i++) mark(edgeRows[i], i == edge);
        // A saved length that is not in MOMENT_LENS leaves every length row unmarked.
        for (int i = 0; i < lenRows.length; i++) mark(lenRows[i], MOMENT_LENS[i] == len);

        StringBuilder s = new StringBuilder();
        // Only one status is shown: projection first, then the link service.
        if (ProjRecordService.running) {
            s.append(I.t("بالصوت: ")).append(state(ProjRecordService.paused, ProjRecordService.startMs));
            for (String n : new String[]{ProjRecordService.qualityNote, ProjRecordService.filterNote, ProjRecordService.audioNote})
                if (n != null && !n.isEmpty()) s.append("\n").append(n);
        } else if (RecordService.running) {
            s.append(I.t("عن طريق الربط: ")).append(state(RecordService.paused, RecordService.startMs));
            // The part number appears only after the real start and once the part count is above
            // zero.
            if (!RecArm.armed && RecordService.part > 0) s.append(I.t(" • جزء ")).append(RecordService.part);
        } else s.append(I.t("مفيش تسجيل شغّال"));
        // The projection service's last file wins whenever its info is not empty.
        String info = !ProjRecordService.lastInfo.isEmpty() ? ProjRecordService.lastInfo : RecordService.lastInfo;
        if (!info.isEmpty()) s.append("\n").append(I.t("آخر ملف: ")).append(info);
        // Errors from both services are listed, even when the other one is the active recorder.
        for (String e : new String[]{ProjRecordService.lastError, RecordService.lastError})
            if (e != null && !e.isEmpty()) s.append("\n⚠ ").append(e);
        recStat.setText(s);
        boolean rec = ProjRecordService.running || RecordService.running;
        // The label follows the running service; when neither runs, it follows
        // RecordService.paused.
        pauseBtn.setText(I.t((ProjRecordService.running ? ProjRecordService.paused : RecordService.paused) ? "كمّل" : "إيقاف مؤقت"));
        // When nothing is recording, the button is only dimmed; its click still goes to pause(),
        // which then sends nothing.
        pauseBtn.setAlpha(rec ? 1f : 0.5f);

        StringBuilder m = new StringBuilder();
        // The order sets the priority: stopped, saving, heat pause, frame-rate pause, game in
        // front, and waiting otherwise.
        if (!MomentService.running) m.append(I.t("اللقطة المهمة واقفة"));
        else if (MomentService.saving) m.append(I.t("بجهّز اللقطة..."));
        else if (MomentService.pausedHeat) m.append(I.t("واقف مؤقتاً: الموبايل سخن"));
        else if (MomentService.pausedFps) m.append(I.t("واقف مؤقتاً: الفريمات نزلت"));
        else if (MomentService.gameInFront) m.append(I.t("بيسجل — الزرار العايم بيحفظ آخر ")).append(len).append(I.t(" ثانية"));
        else m.append(I.t("بيستنى اللعبة"));
        if (!MomentService.lastSaved.isEmpty()) m.append("\n").append(I.t("آخر لقطة: ")).append(MomentService.lastSaved);
        if (!MomentService.lastError.isEmpty()) m.append("\n⚠ ").append(MomentService.lastError);
        momStat.setText(m);
    }

    /** Waiting for the start button, paused, or the time since the real start. */
    private static String state(boolean paused, long startMs) {
        // The armed state overrides both the paused state and the timer.
        if (RecArm.armed) return I.t("مستني زر البدء");
        if (paused) return I.t("متوقف مؤقتا");
        // Elapsed seconds are clamped at 0; 125 s shows as 02:05, and minutes keep growing past
        // 59, so 3725 s shows as 62:05.
        long s = Math.max(0, (System.currentTimeMillis() - startMs) / 1000);
        return I.t("شغّال ") + String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(12), dp(10), dp(12), dp(10));
        c.setBackground(Theme.shape(this, Theme.alpha(Theme.CARD, 0.85f), 16, Theme.alpha(RED, 0.45f)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(8);
        parent.addView(c, lp); return c;
    }

    /** One selectable row; mark() paints the chosen one. */
    private LinearLayout choice(LinearLayout parent, String title, String sub, View.OnClickListener l) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(dp(12), dp(8), dp(12), dp(8));
        r.addView(text(title, 14, Theme.TXT, true));
        if (sub != null) r.addView(text(sub, 11, Theme.MUTED, false));
        // Plays the tap sound before passing the click to the given listener.
        r.setOnClickListener(v -> { Sfx.play("tap"); l.onClick(v); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(6);
        parent.addView(r, lp); return r;
    }

    /**
     * A new drawable each call: a chosen row gets CARD2 with a 2 dp RED stroke, any other row gets
     * CARD with a 1 dp LINE stroke.
     */
    private void mark(View r, boolean on) {
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(14));
        g.setColor(on ? Theme.CARD2 : Theme.CARD); g.setStroke(dp(on ? 2 : 1), on ? RED : Theme.LINE);
        r.setBackground(g);
    }

    /** سويتش لمفتاح في "rec_settings"، بيتحفظ أول ما يتغير (نفس القيم الافتراضية اللي بيقرا بيها اللي بيستخدمه). */
    private View option(String label, final String key, boolean def) {
        Switch s = new Switch(this);
        s.setText(label); s.setTextSize(14); s.setTextColor(Theme.TXT); s.setPadding(dp(4), dp(8), dp(4), dp(8));
        // Starts from the saved value, or def when none is saved; the listener is attached
        // afterwards, so this first check does not write anything.
        s.setChecked(sp.getBoolean(key, def));
        s.setOnCheckedChangeListener((v, on) -> { Sfx.play("tap"); sp.edit().putBoolean(key, on).apply(); });
        return s;
    }

    private TextView pill(String s, boolean primary, View.OnClickListener l) {
        TextView tv = text(s, 14, 0xFFFFFFFF, true); tv.setGravity(Gravity.CENTER); tv.setPadding(dp(8), dp(10), dp(8), dp(10));
        // A primary pill gets a red gradient fill, and any other pill gets a translucent card fill
        // with a red outline.
        if (primary) { GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFD7263D, RED}); g.setCornerRadius(dp(20)); tv.setBackground(g); }
        else tv.setBackground(Theme.shape(this, Theme.alpha(Theme.CARD2, 0.8f), 20, Theme.alpha(RED, 0.6f)));
        tv.setOnClickListener(v -> { Sfx.play("tap"); l.onClick(v); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(6); tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Converts dp to pixels through Theme for this context.
     */
    private int dp(float v) { return Theme.dp(this, v); }
    private TextView text(String s, float sp, int c, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // RTL text direction keeps the Arabic labels aligned the same way as the RTL layout.
        t.setTextDirection(View.TEXT_DIRECTION_RTL); return t;
    }
}
