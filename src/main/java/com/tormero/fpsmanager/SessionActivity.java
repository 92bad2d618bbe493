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
import android.widget.Toast;

import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.fps.FpsService;
import com.tormero.fpsmanager.fps.PingGraph;
import com.tormero.fpsmanager.fps.Session;
import com.tormero.fpsmanager.fps.SessionReport;
import com.tormero.fpsmanager.ui.ArtBg;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * الجلسات: قايمة الجلسات المتسجلة، تقرير الجلسة المختارة ومقارنتها باللي قبلها ورسم البنج،
 * بدء جلسة ووقفها، ومفتاح تنبيه الحرارة. إشعار "تقرير الجلسة جاهز" بيفتحها على أحدث جلسة.
 */
public class SessionActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    TextView state, runBtn, alertBtn;
    LinearLayout list, detail;
    File chosen;
    private boolean wasOn;

    private int dp(float v) { return Theme.dp(this, v); }
    private TextView t(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); if (!I.isEn()) tv.setTextDirection(View.TEXT_DIRECTION_RTL); return tv;
    }
    private TextView pill(String s, View.OnClickListener l) {
        TextView tv = t(s, 14, Color.WHITE, true); tv.setGravity(Gravity.CENTER);
        tv.setBackground(Theme.shape(this, Theme.CARD2, 18, Theme.LINE));
        tv.setOnClickListener(v -> { Sfx.play("tap"); l.onClick(v); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(42)); lp.topMargin = dp(6);
        tv.setLayoutParams(lp);
        return tv;
    }
    private LinearLayout card(LinearLayout parent) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(10), dp(8), dp(10), dp(8));
        c.setBackground(Theme.shape(this, Theme.alpha(Theme.CARD, 0.8f), 14, Theme.LINE));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(dp(2), dp(4), dp(2), dp(4));
        parent.addView(c, lp); return c;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // الإشعار ممكن يفتحها في عملية باردة
        I.init(this); License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this); Sfx.init(this);
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); if (!I.isEn()) r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout hr = new LinearLayout(this); hr.setGravity(Gravity.CENTER_VERTICAL); hr.setPadding(dp(12), dp(10), dp(12), dp(4));
        TextView back = t("→", 22, Color.WHITE, true); back.setPadding(dp(4), dp(2), dp(10), dp(2));
        back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); hr.addView(back);
        hr.addView(t(I.t("الجلسات"), 18, 0xFFEAF2FF, true));
        r.addView(hr);

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(10), 0, dp(10), dp(12));
        sv.addView(c); r.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout run = card(c);
        run.addView(state = t("", 13, 0xFFBFEAFF, false));
        run.addView(runBtn = pill("", v -> toggleSession()));
        run.addView(alertBtn = pill("", v -> { Session.setAlert(this, !Session.alertOn(this)); paint(); }));

        LinearLayout ls = card(c);
        ls.addView(t(I.t("الجلسات المتسجلة"), 15, 0xFFEAF2FF, true));
        ls.addView(list = new LinearLayout(this));
        list.setOrientation(LinearLayout.VERTICAL);

        detail = new LinearLayout(this); detail.setOrientation(LinearLayout.VERTICAL);
        c.addView(detail);

        setContentView(ArtBg.wrap(this, r));
        wasOn = Session.active || Session.armed;
        refresh();
        ui.postDelayed(tick, 1000);
    }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** كل ثانية: حالة الجلسة، ولما جلسة تخلص القايمة بتتحدّث. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean on = Session.active || Session.armed;
            if (wasOn && !on) { chosen = null; refresh(); } else paint();
            wasOn = on;
            ui.postDelayed(this, 1000);
        }
    };

    void paint() {
        if (Session.active) state.setText(I.t("جلسة شغالة: ") + Session.seconds() + I.t(" قراءة"));
        else if (Session.armed) state.setText(I.t("الجلسة هتبدأ مع أول قراءة للعداد"));
        else state.setText(I.t("مفيش جلسة شغالة. ابدأ جلسة وادخل اللعبة، ووقفها بعد الماتش (أقل من 10 قراءات مش بتتحفظ)."));
        runBtn.setText(Session.active || Session.armed ? I.t("⏹ وقّف الجلسة") : I.t("▶ ابدأ جلسة"));
        alertBtn.setText(Session.alertOn(this) ? I.t("🌡 تنبيه الحرارة: شغال") : I.t("🌡 تنبيه الحرارة: مقفول"));
    }

    /** الجلسات من الأحدث للأقدم (اسم الملف = وقت البداية). */
    File[] files() {
        File[] fs = Session.dir(this).listFiles((d, n) -> n.endsWith(".csv"));
        if (fs == null) return new File[0];
        Arrays.sort(fs, (a, b) -> b.getName().compareTo(a.getName()));
        return fs;
    }

    void refresh() {
        paint();
        list.removeAllViews();
        File[] fs = files();
        if (fs.length == 0) {
            list.addView(t(I.t("لسه مفيش جلسات."), 12, 0xFF8FA6D0, false));
            detail.removeAllViews();
            return;
        }
        if (chosen == null || !chosen.exists()) chosen = fs[0];
        for (File f : fs) {
            TextView row = t(when(f) + "\n" + SessionReport.line(SessionReport.load(f)), 13,
                    f.equals(chosen) ? 0xFFFFFFFF : 0xFFBFEAFF, f.equals(chosen));
            row.setPadding(dp(6), dp(6), dp(6), dp(6));
            row.setOnClickListener(v -> { Sfx.play("tap"); chosen = f; refresh(); });
            list.addView(row);
        }
        show(chosen, fs);
    }

    /** تقرير الجلسة ورسم البنج، والمقارنة باللي قبلها لو فيه. */
    private void show(File f, File[] fs) {
        detail.removeAllViews();
        SessionReport.Data d = SessionReport.load(f);
        String[] dom = SessionReport.dominant(d);
        String target = !d.meta.pkg.isEmpty() ? d.meta.pkg : dom[0].isEmpty() ? "-" : dom[0];
        String recent = dom[0].isEmpty() ? "" : I.t("اللي كان على الشاشة أغلب الوقت: ") + dom[0] + " (" + dom[1] + "%)";
        LinearLayout rc = card(detail);
        TextView rep = t(SessionReport.build(d, target, recent), 13, 0xFFEAF2FF, false);
        rep.setTextIsSelectable(true);
        rc.addView(rep);
        LinearLayout pc = card(detail);
        pc.addView(t(I.t("البنج طول الجلسة"), 14, 0xFFEAF2FF, true));
        pc.addView(new PingGraph(this, d.rows), new LinearLayout.LayoutParams(-1, dp(130)));
        int i = Arrays.asList(fs).indexOf(f);
        if (i >= 0 && i + 1 < fs.length) {
            LinearLayout cc = card(detail);
            cc.addView(t(SessionReport.compare(d, SessionReport.load(fs[i + 1])), 13, 0xFFEAF2FF, false));
        }
    }

    private static String when(File f) {
        String n = f.getName().replace(".csv", "");
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(n));
        } catch (Throwable e) { return n; }
    }

    /** بدء: الجلسة بتتفتح مع أول tick للعداد، فلو العداد مقفول بنشغّله على اللعبة المختارة. */
    void toggleSession() {
        if (Session.active || Session.armed) {
            // العداد مش شغال (اتقفل قبل أول قراءة): الجلسة بتتقفل هنا
            if (!FpsService.running) Session.end(this);
            else stopService(new Intent(this, FpsService.class));
            ui.postDelayed(this::paint, 300);
            return;
        }
        if (!License.gate(this)) return;
        if (!FpsService.running) {
            if (!Engine.ready()) { Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show(); return; }
            String pkg = getSharedPreferences("ui", MODE_PRIVATE).getString("pkg", null);
            if (pkg == null) { Toast.makeText(this, I.t("افتح التطبيق واختار لعبة الأول"), Toast.LENGTH_LONG).show(); return; }
            Session.arm();
            startForegroundService(new Intent(this, FpsService.class).putExtra(FpsService.EXTRA_PKG, pkg));
        } else Session.arm();
        paint();
    }
}
