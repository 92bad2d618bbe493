/*
 * Switches the game watcher service AutoFpsService on and off and shows whether it is running.
 * setOn saves the choice under fpsov/auto and then starts or stops the service; BoostTileService
 * and MainActivity call it too, so all three share that flag. The screen gets no callback from the
 * service. Instead, a one-second tick on the main looper repaints from the static
 * AutoFpsService.running flag, so changes made from the tile or elsewhere show up within a second.
 * The NetCheck Wi-Fi warning is looked up once, at creation, and added only when it is non-null.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.fps.AutoFpsService;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

/**
 * شاشة "تعزيز" (الكارت الكهرماني في صفحة الأدوات): تشغيل/إيقاف مراقب الألعاب AutoFpsService
 * (عداد الـ FPS لوحده مع اللعبة، وإعادة تطبيق إعدادات الجرافيك المثبّتة بعد قفلها، واستثناء
 * التطبيق من توفير البطارية)، وتحذير الواي فاي قبل اللعب (NetCheck).
 */
public class BoostActivity extends Activity {
    /**
     * Used for the state text, the end of the start button's gradient and, at 0.6 alpha, the
     * border of the warning box.
     */
    private static final int AMBER = 0xFFFFB020;
    /**
     * Main-thread handler: the tick and the delayed repaints and sounds all run here, so they can
     * touch views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Written only by paint(). onCreate creates both before its own first paint() call, and
     * paint() would fail on null if it ran earlier.
     */
    private TextView state, go;

    /** بيعيد الرسم كل ثانية، عشان المراقب بيتغير من الخدمة أو من البلاطة. */
    private final Runnable tick = new Runnable() { @Override public void run() { paint(); ui.postDelayed(this, 1000); } };

    /**
     * تشغيل/إيقاف المراقب، ومعاه مفتاح "fpsov"/"auto" اللي BootReceiver بيقراه عند الإقلاع
     * (عشان اللي اتقفل ما يرجعش لوحده). الألعاب اللي التطبيق بيظبطها بتتبعت في EXTRA_GAMES.
     */
    static void setOn(Context c, boolean on) {
        // The flag is saved with apply() before the service is started or stopped, so the
        // in-memory preference already holds the new choice when the service call runs.
        c.getSharedPreferences("fpsov", MODE_PRIVATE).edit().putBoolean("auto", on).apply();
        // startForegroundService obliges the started service to promote itself to the foreground
        // shortly after. The package list travels with the intent, so the service is not told
        // which games to watch any other way here.
        if (on) c.startForegroundService(new Intent(c, AutoFpsService.class).putExtra(AutoFpsService.EXTRA_GAMES, KeepBridge.GAME_PKGS));
        else c.stopService(new Intent(c, AutoFpsService.class));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // These calls come first in onCreate, before the views and click handlers that later use
        // License, AdbShell and Sfx.
        I.init(this); License.init(this); AdbShell.init(this); Sfx.init(this);
        getWindow().setStatusBarColor(Theme.BG); getWindow().setNavigationBarColor(Theme.BG);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2A1C04, Theme.BG, 0xFF020612}));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), dp(14), dp(14), dp(6));
        TextView back = text("→", 24, 0xFFFFFFFF, true); back.setPadding(dp(6), dp(2), dp(14), dp(2));
        back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); top.addView(back);
        TextView title = text(I.t("تعزيز"), 20, 0xFFFFFFFF, true); title.setShadowLayer(6f, 0, 0, 0x99FFB020); top.addView(title);
        root.addView(top);

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(14), 0, dp(14), dp(14));
        // Width -1 is MATCH_PARENT; height 0 with weight 1 lets the scroll view take all the
        // height left under the top bar.
        sv.addView(c); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView why = text(I.t("التعزيز بيراقب اللعبة اللي قدامك: أول ما تفتحها بيشغّل عداد الـ FPS لوحده ويقفله لما تخرج، ولما تقفلها بيرجّع إعدادات الجرافيك اللي ثبّتها لو اللعبة غيّرتها. وبيفضل شغال بعد إعادة تشغيل الموبايل."), 13, Theme.MUTED, false);
        why.setTextDirection(View.TEXT_DIRECTION_RTL); why.setLineSpacing(0, 1.15f); why.setPadding(dp(4), dp(6), dp(4), dp(10)); c.addView(why);

        // Empty on creation; paint() sets its text.
        state = text("", 15, AMBER, true); state.setGravity(Gravity.CENTER); state.setPadding(0, dp(6), 0, dp(6)); c.addView(state);

        go = text("", 17, 0xFF1A1000, true); go.setGravity(Gravity.CENTER); go.setPadding(dp(10), dp(13), dp(10), dp(13));
        GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFF8A00, AMBER}); gb.setCornerRadius(dp(24)); go.setBackground(gb);
        go.setOnClickListener(v -> { Sfx.play("tap"); toggle(); });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a full-width button whose height follows
        // its text.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = dp(8); c.addView(go, gp);

        // تحذير الواي فاي (2.4GHz أو إشارة ضعيفة) قبل اللعب، لو فيه
        String w = NetCheck.warning(this);
        // A null warning adds no box. The check is not repeated on resume, so a network change
        // while the screen is open is not reflected.
        if (w != null) {
            TextView wt = text("⚠ " + w, 13, 0xFFFFD28A, false); wt.setTextDirection(View.TEXT_DIRECTION_RTL);
            wt.setPadding(dp(12), dp(10), dp(12), dp(10)); wt.setBackground(Theme.shape(this, Theme.alpha(0xFF2A1C04, 0.85f), 14, Theme.alpha(AMBER, 0.6f)));
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, -2); wp.topMargin = dp(12); c.addView(wt, wp);
        }

        setContentView(root);
        // Paints once now so the labels are filled before onResume posts the first tick.
        paint();
    }

    /**
     * Removing pending ticks before posting keeps a single repaint chain, even if onResume runs
     * again without a matching onPause.
     */
    @Override protected void onResume() { super.onResume(); ui.removeCallbacks(tick); ui.post(tick); }
    /**
     * Ends the chain so nothing repaints while the screen is hidden.
     */
    @Override protected void onPause() { ui.removeCallbacks(tick); super.onPause(); }

    /** نفس طريق بلاطة التعزيز: الكود الأول، الإيقاف من غير ربط، والتشغيل محتاج ربط. */
    private void toggle() {
        // The licence check comes before the running check, so without a valid code the watcher
        // cannot be stopped from here either; the user is sent to code entry instead.
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        // Stopping skips Engine.ready(). setOn does not touch AutoFpsService.running, so the
        // repaint waits 300 ms to give the service time to change the flag.
        if (AutoFpsService.running) { setOn(this, false); Sfx.play("off"); ui.postDelayed(this::paint, 300); return; }
        if (!Engine.ready()) { Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show(); return; }
        setOn(this, true);
        // The sound and the repaint are delayed after startForegroundService returns. That leaves
        // the service time to set running before the labels are read at 500 ms.
        ui.postDelayed(() -> Sfx.play("on"), 300);
        ui.postDelayed(this::paint, 500);
    }

    private void paint() {
        // Read once so the state line and the button label always agree within one paint.
        boolean on = AutoFpsService.running;
        state.setText(I.t(on ? "عداد الـ FPS التلقائي شغال" : "واقف"));
        go.setText(I.t(on ? "وقّف التعزيز" : "شغّل التعزيز"));
    }

    private int dp(float v) { return Theme.dp(this, v); }
    private TextView text(String s, float sz, int col, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sz); t.setTextColor(col); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
}
