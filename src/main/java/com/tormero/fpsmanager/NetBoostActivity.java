/*
 * Builds an RTL settings screen in code, with three cards: a permission walk, a local DNS VPN with
 * "browse" and "game" modes, and Shizuku-driven Private DNS tuning. The VPN is started and stopped
 * through NetVpnService intents, and its public static fields (running, mode, upstream stats) are
 * re-read by paintVpn every 1.5 s. Measurements run on background threads guarded by the volatile
 * busy flag, and each thread ends in show, which posts the text to the UI thread and clears busy.
 * Before the first Private DNS change, saveDnsOnce stores the original settings in the "boost"
 * preferences, and revertDns writes them back. runRestore also turns off two Wi-Fi modes.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.ui.ArtBg;
import com.tormero.fpsmanager.ui.LockOverlay;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rikka.shizuku.Shizuku;

/**
 * شاشة "تسريع الشبكة": VPN محلي للـ DNS (وضع التصفح ووضع الألعاب)، وقياسات قبل/بعد،
 * وتغيير الـ Private DNS لأسرع سيرفر عن طريق Shizuku مع حفظ الإعداد الأصلي والرجوع له.
 */
public class NetBoostActivity extends Activity {

    /**
     * brStat and gmStat show the live status of each card, brBtn and gmBtn are the start/stop
     * toggles, permV is the permission checklist, and resultV is the one result box shared by
     * every measurement and error.
     */
    private TextView brStat, gmStat, brBtn, gmBtn, permV, resultV;
    /**
     * Handler on the main looper: background threads post UI work through it, and the tick and the
     * delayed repaints are scheduled on it; onDestroy removes the tick.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Keeps the mode picked in toggleVpn across the VPN consent activity round trip, so startVpn
     * knows which mode to launch once onActivityResult returns RESULT_OK.
     */
    private String pendingMode = "game";
    private TextView tileBtn;
    /**
     * Used for both VPN consent launches; permFlow tells onActivityResult which of the two it was.
     */
    private static final int REQ_VPN = 71;
    /**
     * Index of the next step in nextPerm: 0 notifications, 1 Shizuku, 2 VPN, 3 battery, and 4
     * means the walk is done. It stays -1 until the grant button or the dialog sets it to 0.
     */
    private int permStep = -1;
    /**
     * True only while the consent screen was opened from the permission walk, so its result
     * resumes nextPerm instead of starting the VPN.
     */
    private boolean permFlow = false;
    /**
     * Blocks a second measurement or shell run while one is in progress; set before each worker
     * thread starts and cleared inside show.
     */
    private volatile boolean busy = false;
    /**
     * Written by the captureSysDns thread and read by paintVpn on the UI thread. Because
     * captureSysDns returns early unless the value is still -2, the capture is attempted once per
     * activity instance.
     */
    private volatile int sysDnsMs = -2; // -2 unknown, -1 fail, >0 ms

    /**
     * Converts dp to pixels through Theme for all padding, margins and heights below.
     */
    private int dp(float v) { return Theme.dp(this, v); }
    /**
     * Shared TextView factory; every label gets RTL text direction, so Arabic strings align the
     * same way everywhere.
     */
    private TextView t(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setTextDirection(View.TEXT_DIRECTION_RTL); return tv;
    }
    /**
     * Button-like label: primary pills get a left-to-right purple gradient with 18dp corners, and
     * the others get a translucent Theme shape with a tinted border.
     */
    private TextView pill(String s, boolean primary) {
        TextView tv = t(s, 13.5f, 0xFFFFFFFF, true); tv.setGravity(Gravity.CENTER);
        if (primary) { GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF8B3DFF, 0xFFC27BFF}); g.setCornerRadius(dp(18)); tv.setBackground(g); }
        else tv.setBackground(Theme.shape(this, Theme.alpha(0xFF0E1D42, 0.72f), 18, Theme.alpha(0xFFC27BFF, 0.70f)));
        return tv;
    }
    /**
     * All Shizuku checks go through Engine.ready, so the checklist, nextPerm, runNet and
     * runRestore agree on one readiness test.
     */
    private boolean shizukuReady() { return Engine.ready(); }

    /**
     * The licence check comes first, then the layout is built, then state is painted, the Shizuku
     * listener is registered and the timers are started.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        License.init(this);   // a restore may start the process cold: without init the licence reads as valid
        // فحص الاشتراك
        if (!License.ok()) {
            // On a failed licence the code screen opens and the activity finishes before any view,
            // listener or timer is created; onDestroy removes tick without it having been posted
            // and wraps the listener removal in try.
            License.deny(this);
            License.openCode(this);
            finish();
            return;
        }
        getWindow().setStatusBarColor(0xFF040A1C);
        getWindow().setNavigationBarColor(0xFF040A1C);
        Sfx.init(this);
        // The root is a vertical RTL column: a fixed header row, then the scrolling content.
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // header
        LinearLayout hr = new LinearLayout(this); hr.setGravity(Gravity.CENTER_VERTICAL); hr.setPadding(dp(12), dp(10), dp(12), dp(4));
        TextView back = t("→", 22, Color.WHITE, true); back.setPadding(dp(4), dp(2), dp(10), dp(2));
        back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); hr.addView(back);
        hr.addView(t(I.t("تسريع الشبكة"), 18, 0xFFEAF2FF, true));
        r.addView(hr);

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(10), 0, dp(10), dp(12));
        // Width -1 is match_parent, and height 0 with weight 1 lets the scroll view take all the
        // height left under the header.
        sv.addView(c); r.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // 1) الأذونات
        LinearLayout p = card(c);
        p.addView(t(I.t("🔑 الأذونات المطلوبة"), 15, 0xFFEAF2FF, true));
        permV = t("", 12, 0xFF8FA6D0, false); permV.setPadding(0, dp(4), 0, dp(6)); p.addView(permV);
        { TextView b = pill(I.t("امنح الأذونات"), true); b.setOnClickListener(v -> { Sfx.play("tap"); permStep = 0; nextPerm(); });
          p.addView(b, new LinearLayout.LayoutParams(-1, dp(40))); }

        // 2) DNS
        // 2a) تسريع التصفح
        LinearLayout br = card(c);
        br.addView(t(I.t("🌐 تسريع التصفح"), 15, 0xFFEAF2FF, true));
        {
            TextView why = t(I.t("أول ما تفتح موقع جديد، الموبايل بيترجم اسمه لعنوان (DNS) وده بياخد وقت. الخيار ده بيستخدم أسرع مترجم DNS، فالمواقع بتفتح أسرع شوية. سرعة التحميل نفسها مش بتتغير."), 12, 0xFF8FA6D0, false);
            why.setPadding(0, dp(4), 0, dp(6)); br.addView(why);
        }
        // The text is left empty here; paintVpn fills it on the first call and on every tick.
        br.addView(brStat = t("", 12, 0xFFE4C2FF, false));
        // toggleVpn("browse") either stops browse mode if it is running, or starts it (switching
        // away from game mode if needed).
        brBtn = pill("", true); brBtn.setOnClickListener(v -> { Sfx.play("tap"); toggleVpn("browse"); });
        { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); br.addView(brBtn, lp); }
        { TextView mb = pill(I.t("📊 قيس سرعة فتح المواقع (قبل / بعد)"), false); mb.setOnClickListener(v -> { Sfx.play("tap"); measureBrowse(); });
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); br.addView(mb, lp); }
        { TextView ob = pill(I.t("محتاج ربط"), false); ob.setOnClickListener(v -> { Sfx.play("tap"); runNet(); });
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); br.addView(ob, lp); }
        { TextView rb = t(I.t("↺ استرجاع إعدادات الشبكة الأصلية"), 12, 0xFFC27BFF, true); rb.setGravity(Gravity.CENTER); rb.setPadding(0, dp(8), 0, dp(2));
          rb.setOnClickListener(v -> { Sfx.play("tap"); runRestore(); }); br.addView(rb); }

        // 2b) تسريع الألعاب
        LinearLayout gm = card(c);
        gm.addView(t(I.t("🎮 تسريع الألعاب"), 15, 0xFFEAF2FF, true));
        {
            TextView why = t(I.t("بيخلي اللعبة تدخل وتتصل بالسيرفرات أسرع عن طريق أسرع DNS، وكله على موبايلك من غير سيرفر خارجي. مبيقللش البنج جوه الماتش لو المشكلة من الراوتر أو شركة النت."), 12, 0xFF8FA6D0, false);
            why.setPadding(0, dp(4), 0, dp(6)); gm.addView(why);
        }
        gm.addView(gmStat = t("", 12, 0xFFE4C2FF, false));
        // Same toggle logic as the browse button, for mode "game".
        gmBtn = pill("", true); gmBtn.setOnClickListener(v -> { Sfx.play("tap"); toggleVpn("game"); });
        { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); gm.addView(gmBtn, lp); }
        { TextView gb = pill(I.t("📊 قيس DNS الحالي مقابل الأسرع"), false); gb.setOnClickListener(v -> { Sfx.play("tap"); measureGame(); });
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); gm.addView(gb, lp); }
        { TextView dn = pill(I.t("🔎 أقرب DNS للألعاب (قارن الكل)"), false); dn.setOnClickListener(v -> { Sfx.play("tap"); startActivity(new Intent(NetBoostActivity.this, DnsTestActivity.class)); });
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); gm.addView(dn, lp); }
        { tileBtn = pill(I.t("➕ ضيف زرار تسريع الشبكة في الإعدادات السريعة"), false); tileBtn.setOnClickListener(v -> { Sfx.play("tap"); addTile(); });
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(6); gm.addView(tileBtn, lp); }
        { TextView nt = t(I.t("ملحوظة: أندرويد بيشغّل VPN واحد بس، فالتسريع بيقفل أي VPN تاني."), 11, 0xFF8FA6D0, false); nt.setPadding(0, dp(6), 0, 0); gm.addView(nt); }

        // Hidden until the first measurement; show later makes it visible and colours it by
        // success or failure.
        resultV = t("", 13, 0xFFEAF2FF, false); resultV.setPadding(dp(10), dp(8), dp(10), dp(8));
        resultV.setLineSpacing(0, 1.15f);
        resultV.setBackground(Theme.shape(this, Theme.alpha(0xFF0E1D42, 0.72f), 16, Theme.alpha(0xFFC27BFF, 0.6f)));
        resultV.setVisibility(View.GONE);
        { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(dp(2), dp(6), dp(2), 0); c.addView(resultV, lp); }

        TextView foot = t(I.t("كل رقم هنا اتقاس على موبايلك فعلا، مفيش أرقام وهمية.\nاللي مينفعش يتظبط من الموبايل: الراوتر وشركة النت وبعد سيرفر اللعبة."), 11, 0xFF8FA6D0, false);
        foot.setPadding(dp(6), dp(8), dp(6), dp(2)); c.addView(foot);

        // ArtBg.wrap supplies the background around the built tree, so the wrapper, not r, becomes
        // the content view.
        setContentView(ArtBg.wrap(this, r));
        // Both painters read views created above, so they must run after the layout is built.
        paintVpn(); paintPerms();
        // The Shizuku permission answer arrives through shL, which resumes nextPerm; onDestroy
        // removes the listener.
        Shizuku.addRequestPermissionResultListener(shL);
        // The first tick runs 1.5 s after creation and then reschedules itself.
        ui.postDelayed(tick, 1500);
        ui.postDelayed(this::askPermsOnce, 500); // يسأل تلقائي أول ما يفتح لو ناقص إذن
        LockOverlay.attach(this);
    }

    // === الأذونات ===
    private boolean hasVpn() { try { return VpnService.prepare(this) == null; } catch (Throwable e) { return false; } }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices always pass
     * this check.
     */
    private boolean hasNotif() { return Build.VERSION.SDK_INT < 33
        || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Passes when the app is exempt from battery optimisation; any failure to query counts as
     * missing.
     */
    private boolean hasBatt() { try { return ((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()); } catch (Throwable e) { return false; } }
    /**
     * Rebuilds the whole checklist from live checks on each call, so it reflects grants made in
     * system screens once onResume calls it.
     */
    private void paintPerms() {
        permV.setText(
            (hasVpn() ? "✓ " : "✗ ") + I.t("إذن الـ VPN المحلي: بيشغّل التسريع على موبايلك بس، ومفيش داتا بتخرج بره.\n") +
            (shizukuReady() ? "✓ " : "✗ ") + I.t("محتاج ربط") + "\n" +
            (hasNotif() ? "✓ " : "✗ ") + I.t("الإشعارات: أندرويد بيطلب إشعار ثابت طول ما التسريع شغال.\n") +
            (hasBatt() ? "✓ " : "✗ ") + I.t("استثناء البطارية: عشان أندرويد ميقفلش التسريع وانت في اللعبة.\n") +
            I.t("ملحوظة: إعدادات الراوتر نفسها مينفعش نغيّرها من التطبيق."));
    }
    /**
     * True only when all four checks pass; askPermsOnce and the final toast in nextPerm use it.
     */
    private boolean allPerms() { return hasVpn() && shizukuReady() && hasNotif() && hasBatt(); }

    /**
     * The grant result itself is ignored; posting to the main handler makes nextPerm run on the UI
     * thread, where it re-checks state with shizukuReady.
     */
    private final Shizuku.OnRequestPermissionResultListener shL = (code, res) -> ui.post(this::nextPerm);
    /**
     * Each call skips steps that are already satisfied and stops at the first one that opens a
     * system prompt; that prompt's answer re-enters here. Example: notifications granted and the
     * Shizuku binder alive means s=0 is skipped, s=1 requests permission and returns with
     * permStep=2, and the Shizuku answer resumes at the VPN step.
     */
    private void nextPerm() {
        paintPerms();
        while (permStep < 4) {
            // Post-increment keeps the current index in s while permStep already points at the
            // next step, so a re-entry continues after it.
            int s = permStep++;
            if (s == 0 && !hasNotif()) { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 72); return; }
            // With a live binder the request's answer comes back through shL. Without one a toast
            // is shown and the walk moves on; exceptions are swallowed and also move on.
            if (s == 1 && !shizukuReady()) { try { if (Shizuku.pingBinder()) { Shizuku.requestPermission(73); return; } Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show(); } catch (Throwable e) {} continue; }
            if (s == 2 && !hasVpn()) {
                Intent i = VpnService.prepare(this);
                // If launching the consent screen throws, permFlow is cleared so a later REQ_VPN
                // result is not read as part of this walk.
                if (i != null) { permFlow = true; try { startActivityForResult(i, REQ_VPN); return; } catch (Throwable e) { permFlow = false; } }
                continue; // موجود بالفعل → خطوة تانية
            }
            if (s == 3 && !hasBatt()) {
                // With Shizuku, the app is added to the deviceidle whitelist on a worker thread,
                // which then re-enters nextPerm. permStep is already 4, so the loop exits to the
                // final repaint and toast.
                if (shizukuReady()) { new Thread(() -> { try { new ShizukuShell().run("dumpsys deviceidle whitelist +" + getPackageName() + " 2>&1"); } catch (Throwable e) {} ui.post(this::nextPerm); }).start(); return; }
                // Without Shizuku, only the system battery settings list is opened. No callback
                // resumes the walk, so it ends here, and onResume repaints the checklist on
                // return.
                try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Throwable e) {}
                return;
            }
        }
        // Reached only after every step has passed without opening a prompt.
        paintPerms();
        if (allPerms()) Toast.makeText(this, I.t("كل الأذونات جاهزة"), Toast.LENGTH_SHORT).show();
    }
    /**
     * Only request code 72 (notifications) is handled here; the Shizuku request 73 answers through
     * shL instead.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == 72) nextPerm();
    }

    /** لما ترجع من شاشة السيستم، بيجدّد حالة الأذونات. */
    @Override protected void onResume() {
        super.onResume();
        // permV is assigned only once the layout is built, so the guard keeps paintPerms from
        // running against an unbuilt screen.
        if (permV != null) paintPerms();
    }

    /** ناقص إذن؟ يسأل المستخدم يمنحه: امنح/بعدين. */
    private void askPermsOnce() {
        // Runs once, 500 ms after onCreate; it shows no dialog when everything is already granted,
        // and the negative button just dismisses.
        if (allPerms()) return;
        new AlertDialog.Builder(this)
            .setTitle(I.t("أذونات تسريع الشبكة"))
            .setMessage(I.t("محتاج ربط"))
            .setPositiveButton(I.t("امنح"), (d, w) -> { permStep = 0; nextPerm(); })
            .setNegativeButton(I.t("بعدين"), null).show();
    }

    // === VPN ===
    private void paintVpn() {
        // Reads NetVpnService's public static state; a mode string is compared against "browse"
        // and "game".
        boolean run = NetVpnService.running;
        String mode = NetVpnService.mode;
        brBtn.setText(I.t(run && mode.equals("browse") ? "■ وقّف تسريع التصفح" : "▶ شغّل تسريع التصفح"));
        gmBtn.setText(I.t(run && mode.equals("game") ? "■ وقّف تسريع الألعاب" : "▶ شغّل تسريع الألعاب"));
        // Running: upstream name, its latency or a "measuring" note while upstreamMs is negative,
        // then query, cache-hit and switch counters. Stopped: the service's status text, or
        // "stopped" when that text is empty.
        String live = run
            ? I.t("شغال • DNS الحالي: ") + NetVpnService.upstreamName
                + (NetVpnService.upstreamMs >= 0 ? " (" + NetVpnService.upstreamMs + " ms)" : I.t(" (بيقيس)"))
                + I.t("\nأسئلة اتجاوبت: ") + NetVpnService.queries + I.t(" • من الكاش: ") + NetVpnService.cacheHits
                + I.t(" • تحويلات: ") + NetVpnService.switches
            : (NetVpnService.status.isEmpty() ? I.t("واقف") : NetVpnService.status);
        // وضع الألعاب: أضف المقارنة بين DNS شبكتك والـ DNS اللي اتختار.
        if (run && mode.equals("game") && NetVpnService.upstreamMs >= 0) {
            live += I.t("\n✨ اختار تلقائياً الأنسب من قياس حقيقي على أسماء سيرفرات اللعبة.")
                + (sysDnsMs > 0 ? " " + I.t("شبكتك") + ": " + sysDnsMs + " ms ← " + NetVpnService.upstreamName + ": " + NetVpnService.upstreamMs + " ms" : "");
        }
        // كل كارت بيعرض الحالة لو وضعه هو الشغال أو لو مفيش حاجة شغالة.
        if (run && mode.equals("browse") || !run) brStat.setText(live); else brStat.setText(I.t("واقف (تسريع الألعاب شغال)"));
        if (run && mode.equals("game") || !run) gmStat.setText(live); else gmStat.setText(I.t("واقف (تسريع التصفح شغال)"));
    }

    /**
     * Time of the last accepted toggle tap, used for the one-second debounce.
     */
    private long lastToggle = 0L;
    /**
     * Example: taps at t=10000 and t=10600 ms; the second is dropped because 600 < 1000, and a tap
     * at t=11000 is accepted.
     */
    private void toggleVpn(String mode) {
        long now = System.currentTimeMillis();
        if (now - lastToggle < 1000) return;  // يمنع الضغط المتكرر السريع
        lastToggle = now;
        if (NetVpnService.running && NetVpnService.mode.equals(mode)) {
            TextView b = mode.equals("game") ? gmBtn : brBtn;
            b.setText(I.t("جاري الإيقاف..."));
            // Stop goes through startService with ACTION_STOP; the repaint 400 ms later picks up
            // the service's new flags, and the 1.5 s tick would otherwise catch it.
            startService(new Intent(this, NetVpnService.class).setAction(NetVpnService.ACTION_STOP));
            ui.postDelayed(this::paintVpn, 400);
            return;
        }
        pendingMode = mode;
        TextView b = mode.equals("game") ? gmBtn : brBtn;
        b.setText(I.t("جاري التشغيل..."));
        // A non-null intent means consent is still needed; its result reaches onActivityResult
        // with permFlow false, which calls startVpn on RESULT_OK.
        Intent i = VpnService.prepare(this);
        if (i != null) { try { startActivityForResult(i, REQ_VPN); } catch (Throwable e) { show(I.t("مقدرتش أفتح إذن الـ VPN."), false); } }
        else startVpn();
    }
    private void startVpn() {
        String mode = pendingMode;
        TextView st = mode.equals("game") ? gmStat : brStat;
        st.setText(I.t("جاري التشغيل..."));
        // في وضع الألعاب: امسك DNS شبكة المستخدم على ثريد خلفي قبل ما الـ VPN يبدأ
        getSharedPreferences("netboost", MODE_PRIVATE).edit().putString("lastMode", mode).apply();
        // Only game mode shows the "network vs chosen" line, so only it triggers the one-time
        // capture of the network's own DNS latency.
        if (mode.equals("game")) captureSysDns();
        try {
            // If the other mode is running, it is stopped first, and the new mode starts 600 ms
            // later, with a repaint 600 ms after that.
            if (NetVpnService.running) {
                // التسريع شغال بوضع تاني: أوقفه، استنى، بعدين ابدأ
                startService(new Intent(this, NetVpnService.class).setAction(NetVpnService.ACTION_STOP));
                ui.postDelayed(() -> { try { startForegroundService(new Intent(this, NetVpnService.class).putExtra("mode", mode)); } catch (Throwable e) { show(I.t("فشل تشغيل الخدمة: ") + e.getMessage(), false); } ui.postDelayed(this::paintVpn, 600); }, 600);
                return;
            }
            startForegroundService(new Intent(this, NetVpnService.class).putExtra("mode", mode));
        } catch (Throwable e) { show(I.t("فشل تشغيل الخدمة: ") + e.getMessage(), false); }
        // Repaints 600 ms after the start request, so the buttons reflect the service's running
        // flag.
        ui.postDelayed(this::paintVpn, 600);
    }
    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // The permission-walk branch is checked first and ignores the result code; paintPerms at
        // the start of nextPerm shows whether consent was granted.
        if (req == REQ_VPN && permFlow) { permFlow = false; nextPerm(); return; }
        if (req == REQ_VPN) { if (result == RESULT_OK) startVpn(); else show(I.t("لازم توافق على إذن الـ VPN عشان التسريع يشتغل."), false); }
    }

    // === قياس "فتح المواقع": وقت بحث DNS لاسم موقع جديد (مش في الكاش) ===
    // بنستخدم أسماء عشوائية (r<nano>.<اسم موقع>) عشان الكاش ميجاوبش، ونقيس وقت البحث.
    // بنقارن بدون تسريع ومع "تسريع التصفح". سرعة الخط نفسها مش بتتقاس هنا.
    private int coldLookupMs() {
        String[] hosts = {"google.com","facebook.com","wikipedia.org","tiktok.com",
            "amazon.com","instagram.com","cloudflare.com","youtube.com"};
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < hosts.length; i++) {
            long s = System.nanoTime();
            // اسم جديد لسه محلوش: الوقت = بحث DNS كامل
            try { InetAddress.getByName("r" + System.nanoTime() + "." + hosts[i]); }
            catch (Throwable ignore) {}
            v.add((int) ((System.nanoTime() - s) / 1_000_000));
        }
        Collections.sort(v);
        // With eight values, index 4 is the upper of the two middle values; for example, sorted
        // [20,22,25,30,31,40,90,300] gives 31.
        return v.get(v.size() / 2); // وسيط
    }
    private void measureBrowse() {
        // Ignores the tap while another measurement or shell run is in progress; show clears busy
        // when the running one finishes.
        if (busy) return;
        busy = true; resultV.setVisibility(View.VISIBLE); resultV.setTextColor(0xFF8FA6D0);
        resultV.setText(I.t("جاري القياس..."));
        new Thread(() -> {
            // Whether browse mode is running is read once at the start, and that decides which
            // saved slot this run fills.
            boolean running = NetVpnService.running && NetVpnService.mode.equals("browse");
            // نقيس مرتين وناخد الأصغر. بنحفظ نتيجة كل حالة (بدون تسريع/معاه) لوحدها،
            // ونعرض الاتنين جنب بعض عشان يبان الفرق.
            int ms = Math.min(coldLookupMs(), coldLookupMs());
            SharedPreferences sp = getSharedPreferences("netboost", MODE_PRIVATE);
            // Both slots persist in "netboost", so a result taken earlier with the other state is
            // shown next to the new one.
            sp.edit().putInt(running ? "brWith" : "brWithout", ms).apply();
            int without = sp.getInt("brWithout", -1);
            int with = sp.getInt("brWith", -1);
            StringBuilder sb = new StringBuilder(
                I.t("وقت ترجمة اسم موقع جديد (متوسط 8 مواقع، بدون كاش):\n"));
            sb.append(I.t("• بدون التسريع: ")).append(without < 0 ? I.t("لسه ما اتقاسش (اقفل التسريع واضغط قياس)") : without + " ms")
              .append(I.t("\n• مع التسريع: ")).append(with < 0 ? I.t("لسه ما اتقاسش (شغّل التسريع واضغط قياس)") : with + " ms").append("\n");
            // Example: without=80 and with=50 gives d=30 and round(3000/80)=round(37.5)=38 %; with
            // equal to or above without falls to the "no clear improvement" branch.
            if (without > 0 && with > 0) {
                if (with < without) {
                    int d = without - with;
                    sb.append(I.t("الفرق: أسرع بـ ")).append(d).append(" ms (").append(Math.round(d * 100f / without))
                      .append(I.t("%) لكل موقع جديد."));
                } else {
                    sb.append(I.t("مفيش تحسن واضح دلوقتي (الفرق ")).append(with - without)
                      .append(I.t(" ms). DNS بتاع شبكتك ممكن يكون سريع أصلا."));
                }
                sb.append("\n");
            }
            sb.append(I.t("القياس الأخير اتعمل ")).append(I.t(running ? "والتسريع شغال" : "والتسريع واقف"))
              .append(I.t(". الأرقام بتتغير حسب الوقت والشبكة."));
            show(sb.toString(), true);
        }).start();
    }

    // بنقيس DNS الشبكة الحالي مقابل السيرفرات العامة (الرقم الصغيّر = الأسرع).
    private void measureGame() {
        if (busy) return;
        busy = true; resultV.setVisibility(View.VISIBLE); resultV.setTextColor(0xFF8FA6D0);
        resultV.setText(I.t("جاري القياس..."));
        new Thread(() -> {
            StringBuilder sb = new StringBuilder();
            // أولاً: أول DNS IPv4 على الشبكة النشطة
            String curDns = null;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                if (lp != null) { for (InetAddress a : lp.getDnsServers()) { if (a instanceof Inet4Address) { curDns = a.getHostAddress(); break; } } }
            } catch (Throwable ignore) {}
            if (curDns != null && curDns.equals("10.77.0.1")) curDns = null; // ده عنوان الـ VPN بتاعنا، مش DNS الشبكة
            // NetVpnService.median returns a negative value when the server cannot be measured,
            // which is shown as "couldn't measure".
            int curMs = curDns == null ? -1 : NetVpnService.median(curDns, null);
            sb.append(I.t("DNS الحالي في شبكتك")).append(curDns != null ? " (" + curDns + ")" : "").append(": ")
              .append(curMs < 0 ? I.t("مقدرتش أقيسه") : curMs + " ms")
              .append(I.t("\n\nالسيرفرات العامة:\n"));
            // قيس كل سيرفر عام واختار الأسرع
            int bestMs = 1 << 30; String bestName = null;
            // Each RESOLVERS row is used as name at [0] and address at [1].
            for (String[] r : NetVpnService.RESOLVERS) {
                int ms = NetVpnService.median(r[1], null);
                sb.append("• ").append(r[0]).append(": ").append(ms < 0 ? I.t("مردش") : ms + " ms").append("\n");
                if (ms >= 0 && ms < bestMs) { bestMs = ms; bestName = r[0]; }
            }
            // The verdict needs both a measured current DNS and at least one public resolver that
            // answered; a tie counts as the current DNS not being slower.
            if (bestName != null && curMs >= 0) {
                sb.append(I.t("\nالأسرع: ")).append(bestName).append(" ").append(bestMs).append(" ms. ");
                if (bestMs < curMs) sb.append(I.t("أسرع من الحالي بـ ")).append(curMs - bestMs)
                  .append(I.t(" ms في كل سؤال DNS، وده اللي تسريع الألعاب بيستخدمه."));
                else sb.append(I.t("الـ DNS الحالي عندك مش أبطأ منه، فتسريع الألعاب مش هيفرق كتير هنا."));
            }
            show(sb.toString(), true);
        }).start();
    }
    // يمسك DNS شبكة المستخدم الأصلي قبل أي VPN، عشان نعرض "قبل/بعد"
    private void captureSysDns() {
        if (sysDnsMs != -2) return;
        new Thread(() -> {
            String d = null;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                if (lp != null) { for (InetAddress a : lp.getDnsServers()) { if (a instanceof Inet4Address) { d = a.getHostAddress(); break; } } }
            } catch (Throwable ignore) {}
            // -1 when no IPv4 DNS is found or when it is the VPN's own address (the same check as
            // in measureGame); otherwise the median latency, which can itself be negative on
            // failure.
            sysDnsMs = (d == null || d.equals("10.77.0.1")) ? -1 : NetVpnService.median(d, null);
        }).start();
    }

    // === زر الإعدادات السريعة ===
    private void addTile() {
        // Stays false on API < 33 or when the request throws, and then the manual instructions
        // toast is shown.
        boolean asked = false;
        try {
            // The system add-tile prompt needs API 33 or later. asked stays false on older versions or
            // if the call throws, and then manual instructions are shown instead.
            if (Build.VERSION.SDK_INT >= 33) {
                // Looks up StatusBarManager by the "statusbar" service name; requestAddTileService
                // shows the system prompt for NetTileService.
                StatusBarManager sm = (StatusBarManager) getSystemService("statusbar");
                sm.requestAddTileService(new ComponentName(this, NetTileService.class),
                    I.t("تسريع الشبكة"), Icon.createWithResource(this, getResources().getIdentifier("ic_t_net", "drawable", getPackageName())),
                    getMainExecutor(), res -> { });
                asked = true;
            }
        } catch (Throwable ignore) {}
        if (!asked) Toast.makeText(this, I.t("اسحب الإعدادات السريعة من فوق، دوس زرار التعديل (القلم أو +)، وضيف \"تسريع الشبكة\"."), Toast.LENGTH_LONG).show();
    }

    /**
     * Safe to call from worker threads: everything, including clearing busy, runs on the UI
     * thread. ok selects both the text colour and the success or fail sound.
     */
    private void show(String msg, boolean ok) {
        ui.post(() -> { busy = false; resultV.setVisibility(View.VISIBLE); resultV.setText(msg);
            resultV.setTextColor(ok ? 0xFFE4C2FF : 0xFFFF7A8A); Sfx.play(ok ? "success" : "fail"); });
    }

    // === قياس: البنج والـ DNS ===
    private int[] pingStats() {
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            long s = System.nanoTime();
            try (Socket sk = new Socket()) { sk.connect(new InetSocketAddress(NetVpnService.ip("1.1.1.1"), 443), 2500);
                v.add((int) ((System.nanoTime() - s) / 1_000_000)); } catch (Throwable ignore) {}
        }
        if (v.size() < 3) return new int[]{-1, -1};
        Collections.sort(v);
        return new int[]{ v.get(v.size() / 2), v.get(v.size() - 1) - v.get(0) }; // [median, jitter]
    }
    /**
     * Four lookups of unique names under example.com, with failures still timed; index 2 of the
     * four sorted values is the upper middle value.
     */
    private int dnsMs() {
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            long s = System.nanoTime();
            try { InetAddress.getByName("x" + System.nanoTime() + ".example.com"); } catch (Throwable ignore) {}
            v.add((int) ((System.nanoTime() - s) / 1_000_000));
        }
        Collections.sort(v);
        return v.get(v.size() / 2);
    }

    // === حفظ واسترجاع الـ DNS ===
    private void saveDnsOnce(ShizukuShell sh) throws Exception {
        SharedPreferences sp = getSharedPreferences("boost", MODE_PRIVATE);
        if (sp.getBoolean("dnsSaved", false)) return; // حفظ قبل أي تغيير بس، ومش بيتكتب فوقه
        sp.edit().putBoolean("dnsSaved", true)
            .putString("dnsMode", sh.run("settings get global private_dns_mode").out.trim())
            .putString("dnsSpec", sh.run("settings get global private_dns_specifier").out.trim())
            .apply();
    }
    private void revertDns(ShizukuShell sh) throws Exception {
        SharedPreferences sp = getSharedPreferences("boost", MODE_PRIVATE);
        // With nothing saved, the fallbacks restore mode "opportunistic" and delete the specifier.
        String m = sp.getString("dnsMode", "opportunistic");
        String s = sp.getString("dnsSpec", "null");
        // An empty or literal "null" value is treated as unset, so the key is deleted instead of
        // being written.
        if (m.isEmpty() || m.equals("null")) sh.run("settings delete global private_dns_mode");
        else sh.run("settings put global private_dns_mode " + m);
        // revertDns does not clear dnsSaved, so the next runNet keeps the original snapshot rather
        // than saving the reverted state again.
        if (s.isEmpty() || s.equals("null")) sh.run("settings delete global private_dns_specifier");
        else sh.run("settings put global private_dns_specifier " + s);
    }

    // === شغّل تسريع الشبكة ===
    private void runNet() {
        // Refuses early without Shizuku, before busy is set, so show does not have to undo
        // anything.
        if (busy) return;
        if (!shizukuReady()) { show(I.t("محتاج ربط"), false); return; }
        busy = true; resultV.setVisibility(View.VISIBLE); resultV.setTextColor(0xFF8FA6D0);
        resultV.setText(I.t("جاري القياس والتحسين... (حوالي نص دقيقة)"));
        new Thread(() -> {
            StringBuilder r = new StringBuilder();
            boolean ok = false;
            try {
                ShizukuShell sh = new ShizukuShell();
                // Baseline ping, jitter and cold DNS time, taken before any setting changes.
                int[] before = pingStats(); int dnsBefore = dnsMs();
                r.append(I.t("قبل: بنج ")).append(before[0]).append(I.t(" ms، تذبذب ")).append(before[1]).append(I.t(" ms، DNS ")).append(dnsBefore)
                 .append(I.t(" ms\n\nوقت رد كل DNS:\n"));

                // وقت رد كل DNS
                String best = null; int bestMs = 1 << 30;
                // Each DOT row pairs a Private DNS hostname ([0]), later written as the specifier,
                // with an address ([1]) used only for timing.
                for (String[] dn : DOT) {
                    int ms = NetVpnService.median(dn[1], null);
                    r.append("• ").append(dn[0]).append(": ").append(ms < 0 ? I.t("مردش") : ms + " ms").append("\n");
                    if (ms >= 0 && ms < bestMs) { bestMs = ms; best = dn[0]; }
                }
                if (best == null) {
                    r.append(I.t("مفيش DNS رد، مفيش تغيير.\n"));
                } else {
                    // غيّر الـ DNS
                    saveDnsOnce(sh);
                    // Both writes run in one shell call joined by &&, so the specifier is set only
                    // when the mode write succeeded; ok() covers the combined result.
                    if (!sh.run("settings put global private_dns_mode hostname && settings put global private_dns_specifier " + best + " 2>&1").ok()) {
                        r.append(I.t("\nالموبايل رفض تغيير الـ DNS.\n"));
                    } else {
                        // Waits 2.5 s after the switch before measuring again.
                        Thread.sleep(2500);
                        int[] after = pingStats(); int dnsAfter = dnsMs();
                        // رجّع الأصلي لو النت قطع أو الـ DNS الجديد مبقاش أسرع بوضوح (أقل من 15%)
                        if (after[0] < 0 || dnsAfter > dnsBefore * 0.85) {
                            revertDns(sh);
                            r.append(I.t("\nجربت ")).append(best).append(": ")
                             .append(after[0] < 0 ? I.t("قطع النت") : (I.t("مش أسرع بشكل واضح (") + dnsBefore + " ← " + dnsAfter + " ms)"))
                             .append(I.t("، رجّعت الأصلي.\n"));
                        } else {
                            r.append(I.t("\nاتغيّر الـ DNS لـ ")).append(best).append(": ")
                             .append(dnsBefore).append(" ← ").append(dnsAfter).append(" ms.\n");
                        }
                    }
                }

                // قياس نهائي
                int[] fin = pingStats();
                // The final line is skipped when pingStats failed and returned -1.
                if (fin[0] >= 0) r.append(I.t("\nبعد: بنج ")).append(fin[0]).append(I.t(" ms، تذبذب ")).append(fin[1]).append(" ms\n");

                // إحصائيات الوايفاي
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    // An RSSI above -127 is treated as connected; -70 dBm is the weak-signal
                    // threshold, and a frequency below 3000 MHz means the 2.4 GHz band.
                    if (wi != null && wi.getRssi() > -127) {
                        if (wi.getRssi() < -70) r.append(I.t("• الإشارة ضعيفة (")).append(wi.getRssi()).append(I.t(" dBm). قرّب من الراوتر.\n"));
                        if (wi.getFrequency() < 3000) r.append(I.t("• متصل على 2.4GHz. لو الراوتر بيدعم 5GHz، وصّل عليه.\n"));
                    } else r.append(I.t("• مش متصل بواي فاي.\n"));
                } catch (Throwable ignore) {}

                // تشخيص: مصدر اللاق
                if (fin[1] > 40) r.append(I.t("• التذبذب عالي: التقطيع غالبا من الراوتر أو شركة النت.\n"));
                r.append(I.t("القياس لسيرفر عام (1.1.1.1) مش سيرفر اللعبة نفسه."));
                ok = true;
            } catch (Throwable e) {
                // The message asks for a restore because the Private DNS may already have been
                // changed when the exception hit.
                r.append(I.t("حصل خطأ، اضغط استرجاع."));
            }
            show(r.toString(), ok);
        }).start();
    }

    // === استرجاع كل حاجة للأصلي ===
    private void runRestore() {
        if (busy) return;
        // Same early Shizuku refusal as runNet, before busy is set.
        if (!shizukuReady()) { show(I.t("محتاج ربط"), false); return; }
        busy = true;
        new Thread(() -> {
            try {
                ShizukuShell sh = new ShizukuShell();
                // Shell results are not checked here; only an exception leads to the failure
                // message.
                revertDns(sh);
                sh.run("cmd wifi force-hi-perf-mode disabled 2>&1");
                sh.run("cmd wifi force-low-latency-mode disabled 2>&1");
                show(I.t("رجّعت DNS والواي فاي لحالتهم الأصلية."), true);
            } catch (Throwable e) { show(I.t("فشل الاسترجاع."), false); }
        }).start();
    }

    // === مساعدات ===
    private LinearLayout card(LinearLayout parent) {
        // Shared card container: vertical, padded, with a translucent rounded background; it is
        // added to parent with 4dp vertical margins and returned so callers can fill it.
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(10), dp(8), dp(10), dp(8));
        c.setBackground(Theme.shape(this, 0xB3060F2B, 14, Theme.alpha(0xFFC27BFF, 0.45f)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(dp(2), dp(4), dp(2), dp(4));
        parent.addView(c, lp); return c;
    }

    /**
     * Candidate Private DNS providers for runNet, in the same name/address shape as the rows
     * runNet reads.
     */
    private static final String[][] DOT = {
        {"dns.google", NetVpnService.ip("8.8.8.8")}, {"one.one.one.one", NetVpnService.ip("1.1.1.1")}, {"dns.quad9.net", NetVpnService.ip("9.9.9.9")},
        {"dns.adguard-dns.com", NetVpnService.ip("94.140.14.14")},
    };

    // تحديث الحالة كل ثانية ونص
    private final Runnable tick = new Runnable() { @Override public void run() { paintVpn(); ui.postDelayed(this, 1500); } };
    /**
     * Removing tick ends the repaint loop, and the listener removal is wrapped in try so teardown
     * continues if it fails.
     */
    @Override protected void onDestroy() { ui.removeCallbacks(tick);
        try { Shizuku.removeRequestPermissionResultListener(shL); } catch (Throwable ignore) {}
        super.onDestroy(); }
}
