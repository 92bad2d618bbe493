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

/** الشاشة الرئيسية: صفحة الأدوات، الصفحة الرئيسية، وصفحة السرعة لما تتفتح. */
public class MainActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    FlipPager pager;
    LinearLayout home;
    TextView licenseLine;
    private SpeedPage speed;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        I.init(this);
        License.init(this);
        AdbShell.init(this);
        Sfx.init(this);

        pager = new FlipPager(this);
        int w = getResources().getDisplayMetrics().widthPixels;
        pager.addPage(new ToolsPage(this, () -> pager.go(1), null, null, null), w);
        pager.addPage(ArtBg.wrap(this, homePage()), w);
        setContentView(pager);
        pager.post(() -> pager.jump(1));
        handleLicense(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        handleLicense(i);
    }

    @Override protected void onResume() {
        super.onResume();
        licenseLine.setText(License.statusText());
        License.sync(false, () -> licenseLine.setText(License.statusText()));
    }

    @Override public void onBackPressed() {
        if (pager.page() != 1) { pager.go(1); return; }
        super.onBackPressed();
    }

    /** الإضافة "license"=true بتفتح نافذة الكود على طول. */
    private void handleLicense(Intent i) {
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
        if (speed == null) {
            speed = new SpeedPage(this, () -> {
                pager.go(1);
                ui.postDelayed(() -> { if (speed != null) { ((android.view.ViewGroup) speed.getParent()).removeView(speed); speed = null; } }, 600);
            });
            pager.addPage(speed, getResources().getDisplayMetrics().widthPixels);
        }
        pager.post(() -> pager.go(2));
    }

    TextView text(String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, Theme.dp(this, 6), 0, Theme.dp(this, 6));
        return t;
    }

    TextView button(String s, View.OnClickListener l) {
        TextView t = text(s, 16, Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Theme.shape(this, Theme.CARD2, 14, Theme.LINE));
        t.setOnClickListener(v -> { Sfx.play("tap"); l.onClick(v); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Theme.dp(this, 48));
        lp.topMargin = Theme.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    // ---- link section (issue 3) ----
    private View linkSection() { return new LinearLayout(this); }
    // ---- end link section ----

    // ---- game section: versions, game settings page, patch, diagnostics (issue 4) ----
    private View gameSection() { return new LinearLayout(this); }
    // ---- end game section ----

    // ---- FPS section (issue 5) ----
    private View fpsSection() { return new LinearLayout(this); }
    // ---- end FPS section ----

    void _lambda$versionRow$56$com_tormero_fpsmanager_MainActivity(String[][] rows, int[] counts, int index, boolean enabled, Runnable[] actions, View v) {}
    void _lambda$pubgPage$30$com_tormero_fpsmanager_MainActivity(int index, String[] names, int[] values, boolean[] flags, String[] labels, View v) {}
    void _lambda$pubgPage$31$com_tormero_fpsmanager_MainActivity(boolean[] flags, int index, int[] counts, TextView tv, String[] names, String[] labels, View v) {}
}
