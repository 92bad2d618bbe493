/*
 * Starts a cache-cleaning run in CleanService and shows its progress. Three switches save their
 * choices in cleaner_settings. start() checks the licence, checks for an active run and checks the
 * link. Then, on a worker thread, it tries to grant the notification permission with a shell
 * command before starting the foreground service, passing the three saved choices as extras.
 * CleanService publishes its progress in static fields. A 400 ms main-thread tick reads them in
 * paint() to fill the ring, the buttons and the final summary. The stop button sends ACT_STOP
 * straight to the service.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.clean.CleanService;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.ui.RingView;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

/**
 * شاشة تنظيف الكاش: اختيارات "cleaner_settings" (الألعاب، التنظيف الشامل، الإغلاق الإجباري)،
 * بدء وإيقاف CleanService، والتقدّم الحي من عداداتها، وملخصها في الآخر.
 * بتتفتح من صفحة الأدوات ومن إشعار التنظيف (SINGLE_TOP).
 */
public class CleanActivity extends Activity {
    private static final int GREEN = 0xFF2EE59D;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate before any option() call, because each switch reads its initial state and
     * writes its changes through it.
     */
    private SharedPreferences sp;
    /**
     * Shows done/total as a fraction, with the item being cleaned as its caption while a run is
     * active.
     */
    private RingView ring;
    /**
     * live, result and stop change only in paint(); go also changes its label and alpha there.
     */
    private TextView live, result, go, stop;

    /** بيعيد الرسم كل 400ms طول ما الشاشة ظاهرة، عشان العدادات بتتكتب من خيط الخدمة. */
    private final Runnable tick = new Runnable() { @Override public void run() { paint(); ui.postDelayed(this, 400); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // الشاشة ممكن تتفتح من الإشعار والتطبيق مقفول، فالتهيئة هنا زي الشاشة الرئيسية
        I.init(this); License.init(this); AdbShell.init(this); Sfx.init(this);
        getWindow().setStatusBarColor(Theme.BG); getWindow().setNavigationBarColor(Theme.BG);
        // Must be opened before the option() calls below, which dereference it.
        sp = getSharedPreferences("cleaner_settings", MODE_PRIVATE);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF06261E, Theme.BG, 0xFF020612}));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), dp(14), dp(14), dp(6));
        TextView back = text("→", 24, 0xFFFFFFFF, true); back.setPadding(dp(6), dp(2), dp(14), dp(2));
        back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); top.addView(back);
        top.addView(text(I.t("تنظيف الكاش"), 20, Theme.TXT, true));
        root.addView(top);

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(14), 0, dp(14), dp(14));
        // Height 0 with weight 1: the scroll view fills the height left under the top bar.
        sv.addView(c); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        ring = new RingView(this, GREEN, I.t("تنظيف الكاش"));
        // A fixed 170 x 192 dp ring, centred horizontally.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(170), dp(192)); rp.gravity = Gravity.CENTER_HORIZONTAL; rp.topMargin = dp(6);
        c.addView(ring, rp);
        live = text("", 13, Theme.MUTED, false); live.setGravity(Gravity.CENTER); live.setPadding(0, dp(4), 0, dp(8)); c.addView(live);

        // الاختيارات: نفس المفاتيح اللي بتقراها بلاطة التنظيف
        c.addView(option(I.t("تنظيف شامل للنظام"), "deep_clean2", true));
        // These defaults (true for deep_clean2, false for force_stop and include_games) match the
        // ones start() passes to getBoolean. If they differed, an untouched switch would show one
        // value and send the other.
        c.addView(option(I.t("إغلاق التطبيقات العنيدة"), "force_stop", false));
        c.addView(option(I.t("تنظيف الألعاب كمان"), "include_games", false));

        go = text(I.t("ابدأ التنظيف"), 17, 0xFFFFFFFF, true); go.setGravity(Gravity.CENTER); go.setPadding(dp(10), dp(13), dp(10), dp(13));
        GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF12B886, GREEN}); gb.setCornerRadius(dp(24)); go.setBackground(gb);
        go.setOnClickListener(v -> { Sfx.play("tap"); start(); });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = dp(12); c.addView(go, gp);

        // Hidden by paint() unless a run is active.
        stop = text(I.t("إيقاف"), 15, Theme.RED, true); stop.setGravity(Gravity.CENTER); stop.setPadding(dp(10), dp(11), dp(10), dp(11));
        stop.setBackground(Theme.shape(this, Theme.CARD, 22, Theme.alpha(Theme.RED, 0.6f)));
        // الإيقاف بيعدّي قبل بوابة الكود في الخدمة، عشان أي تشغيل يتوقف دايما
        stop.setOnClickListener(v -> { Sfx.play("tap"); startService(new Intent(this, CleanService.class).setAction(CleanService.ACT_STOP)); });
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2); sp2.topMargin = dp(8); c.addView(stop, sp2);

        // Hidden by paint() until CleanService.finished is set.
        result = text("", 13, Theme.TXT, false); result.setTextDirection(View.TEXT_DIRECTION_RTL); result.setLineSpacing(0, 1.15f);
        result.setPadding(dp(12), dp(10), dp(12), dp(10)); result.setBackground(Theme.shape(this, Theme.alpha(Theme.CARD2, 0.8f), 16, Theme.alpha(GREEN, 0.5f)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(12); c.addView(result, lp);

        setContentView(root);
        // First paint here; onResume then starts the 400 ms tick.
        paint();
    }

    /**
     * A launch that reaches the existing instance refreshes at once. setIntent keeps getIntent()
     * pointing at the newest intent.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); paint(); }
    /**
     * Removing before posting keeps a single tick chain, even across repeated resumes.
     */
    @Override protected void onResume() { super.onResume(); ui.removeCallbacks(tick); ui.post(tick); }
    /**
     * Stops repainting while the screen is hidden.
     */
    @Override protected void onPause() { ui.removeCallbacks(tick); super.onPause(); }

    /** سويتش لمفتاح في "cleaner_settings"، بيتحفظ أول ما يتغير. */
    private View option(String label, final String key, boolean def) {
        Switch s = new Switch(this);
        s.setText(label); s.setTextSize(15); s.setTextColor(Theme.TXT); s.setPadding(dp(12), dp(10), dp(12), dp(10));
        // Shows the saved value, or def when the key has never been written.
        s.setChecked(sp.getBoolean(key, def));
        s.setBackground(Theme.shape(this, Theme.CARD, 14, Theme.LINE));
        // Saved on every change with apply(). start() reads the preferences only when it builds
        // the service intent, so the latest switch positions are the ones sent.
        s.setOnCheckedChangeListener((v, on) -> { Sfx.play("tap"); sp.edit().putBoolean(key, on).apply(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(8); s.setLayoutParams(lp);
        return s;
    }

    /** نفس طريق بلاطة التنظيف: الكود الأول، بعدين الربط، بعدين إذن الإشعارات والتشغيل. */
    private void start() {
        // The licence check comes first; a failed check opens code entry and starts nothing.
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        // A tap during a run is ignored, so this screen never sends a second start while running
        // is true.
        if (CleanService.running) return;
        if (!Engine.ready()) { Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show(); return; }
        // The shell grant runs off the main thread. The service start is then posted back to the
        // main thread.
        new Thread(() -> {
            // نمنح إذن الإشعارات بأمر الشل لو مش ممنوح
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Any failure of the grant is swallowed, and the service is started whether or not
                // it worked.
                try { new ShizukuShell().run("pm grant " + getPackageName() + " android.permission.POST_NOTIFICATIONS"); } catch (Throwable ignored) {}
            }
            ui.post(() -> {
                try {
                    // The extras are read from cleaner_settings at this moment, with the same
                    // defaults the switches show.
                    startForegroundService(new Intent(this, CleanService.class)
                            .putExtra(CleanService.EX_GAMES, sp.getBoolean("include_games", false))
                            .putExtra(CleanService.EX_DEEP, sp.getBoolean("deep_clean2", true))
                            .putExtra(CleanService.EX_FORCE, sp.getBoolean("force_stop", false)));
                } catch (Throwable t) {
                    // If starting the service throws, the exception's class name is shown instead
                    // of letting the activity crash.
                    Toast.makeText(this, I.t("التنظيف ما بدأش: ") + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
                }
                // Repaints at once rather than waiting for the next tick.
                paint();
            });
        }).start();
    }

    /** التقدّم الحي من عدادات الخدمة، والملخص لما تخلص. */
    private void paint() {
        // total and done are copied into locals once, so the fraction and the labels use the same
        // pair even if the service thread changes them during this paint.
        int total = CleanService.total, done = CleanService.done;
        boolean running = CleanService.running;
        // The fraction is guarded against total 0. For example, done 3 and total 12 gives 0.25
        // with the label 3/12; before any count, 0/0 gives an empty ring.
        ring.set(total > 0 ? done / (float) total : 0f, done + "/" + total, running ? CleanService.current : "");
        go.setText(I.t(running ? "جاري تنظيف الكاش..." : "ابدأ التنظيف"));
        // The start button is only dimmed. A tap still reaches start(), which returns early while
        // running.
        go.setAlpha(running ? 0.6f : 1f);
        stop.setVisibility(running ? View.VISIBLE : View.GONE);
        live.setText(running ? I.t("نضّفت ") + done + I.t(" من ") + total : "");
        // The summary depends only on finished, not on running.
        if (CleanService.finished) {
            // When stopped is set, a line saying how far the run got comes before the service's
            // summary.
            String s = CleanService.stopped ? I.t("اتوقف يدويا بعد ") + done + I.t(" من ") + total + "\n" : "";
            s += CleanService.summary();
            // An empty note adds nothing; a non-empty one goes on its own line.
            if (!CleanService.note.isEmpty()) s += "\n" + CleanService.note;
            // نسخة من القائمة عشان الخدمة ممكن تكون بتكتب فيها
            String names;
            // The join runs while holding the list's own monitor, so it does not interleave with
            // any writer that locks the same list. Names are separated by an Arabic comma.
            synchronized (CleanService.failedNames) { names = String.join("، ", CleanService.failedNames); }
            if (!names.isEmpty()) s += "\n" + I.t("ما اتنضفش: ") + names;
            result.setText(s);
            result.setVisibility(View.VISIBLE);
        } else result.setVisibility(View.GONE);
    }

    private int dp(float v) { return Theme.dp(this, v); }
    /**
     * Same helper as the other screens: a TextView with size in sp, colour and optional bold.
     */
    private TextView text(String s, float sz, int col, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sz); t.setTextColor(col); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
}
