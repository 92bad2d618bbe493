/*
 * Builds the speed-test screen and runs it through two loops. While idle, a probe times a few TCP
 * connects on a background thread every four seconds and colours the gauge by the median result. A
 * full test is run by SpeedEngine, which reports back through the Listener callbacks (phase, live, ping,
 * server, done) that update the gauge, cards and note line. Starting a test stops the probe and
 * keeps the screen on; finishing or cancelling goes back to probing, and leaving the page resets
 * everything through resetFresh. Two modal panels built by panel show TCP connect times to cloud
 * regions and the game's peers from GameNet, each guarded by its own running flag.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.ui.ArtBg;
import com.tormero.fpsmanager.ui.BackBtn;
import com.tormero.fpsmanager.ui.GaugeView;
import com.tormero.fpsmanager.ui.Orb;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;
import com.tormero.fpsmanager.ui.Waves;

import java.util.Locale;

/**
 * Speed-test page: a live gauge ring, download/upload cards, ping/jitter,
 * plus panels that ping nearby cloud regions and the game's own servers.
 */
public class SpeedPage extends FrameLayout implements SpeedEngine.Listener {

    /**
     * Hosts the dialogs, the keep-screen-on window flag and the connectivity service lookups used
     * throughout the page.
     */
    private final Activity act;
    private final Runnable onExit;
    /**
     * A new engine is created for every test in onGo, and done later reads used() and breakdown
     * from it; it is null until the first test starts.
     */
    private SpeedEngine eng;

    private final Handler ui = new Handler(Looper.getMainLooper());  // main-thread posts

    /**
     * Set while a GameNet scan thread is running, so that pressing the panel button again is
     * ignored until the scan's result has been posted back.
     */
    private boolean gameRunning = false;
    private TextView regBtn, gameBtn;

    private final Runnable back;

    private SharedPreferences prefs, cachePrefs;
    private TextView downV, upV, pingV, jitV, nearV, srvV, noteV, closeB, goLbl;
    private GaugeView gauge;
    private Orb go;
    /**
     * running spans from onGo starting an engine until done or a cancel; confirmed is the one-shot
     * acknowledgement of the metered-network warning, used up by the next start.
     */
    private boolean running = false, confirmed = false;
    /**
     * Wall-clock time of the last finished test; 0 means none yet, which skips the 15 s cooldown
     * in onGo.
     */
    private long lastEnd = 0;

    /** Reset the page to factory-fresh (clears values, stats and saved results). */
    private void resetFresh(boolean restartProbe) {
        // An active test is cancelled and the keep-screen-on flag cleared before the views are
        // blanked, so the window does not stay lit after a reset.
        if (running && eng != null) { eng.cancel(); running = false; act.getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        stopProbe();
        gauge.reset(); go.setText(I.t("ابدأ"));
        downV.setText("-"); upV.setText("-");
        pingV.setText(I.t("بنج  -")); jitV.setText(I.t("جيتر  -"));
        srvV.setText(""); nearV.setText(""); noteV.setText("");
        noteV.setTextColor(0xFF8FA6D0); closeB.setVisibility(View.GONE);
        // Clearing prefs removes the saved down, up, ping and jit values, so showLast finds
        // nothing. Resetting confirmed means the metered warning will be shown again on the next
        // start.
        confirmed = false; prefs.edit().clear().apply();  // forget the last result
        // Callers leaving the page pass false, so nothing keeps polling while the page is hidden
        // or detached.
        if (restartProbe) startProbe();
    }

    @Override protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        // On becoming visible again, probing resumes only when no test and no probe are active.
        if (v != View.VISIBLE) resetFresh(false);                 // left the page → fresh
        else if (!running && !probing) startProbe();
    }

    /**
     * probeBusy stays true while a probe thread is in flight, so ticks never stack threads.
     * probeGen is bumped by stopProbe so that results from an older session can be recognised and
     * dropped.
     */
    private boolean probing = false, probeBusy = false;
    private long probeStart = 0;
    /**
     * slowCount counts slow reads toward the two needed for a warning. lastState 1 lets an
     * existing warning persist on any further slow read without counting again.
     */
    private int probeGen = 0, slowCount = 0, lastState = -1;  // -1 unknown,0 good,1 slow

    /**
     * Reschedules itself every 4000 ms for as long as probing is on; during a test or an in-flight
     * probe it only skips the work and keeps ticking. stopProbe removes it.
     */
    private final Runnable probeTick = new Runnable() { public void run() {
        if (!probing) return;
        if (!running && !probeBusy) probeOnce();
        ui.postDelayed(this, 4000);
    }};

    /** Keep the page "alive": a light connectivity+ping check while no test runs. */
    private void startProbe() {
        if (probing) return;
        // Resetting slowCount and lastState makes every probing session earn its slow warning with
        // two fresh reads.
        probing = true; probeStart = SystemClock.uptimeMillis(); slowCount = 0; lastState = -1;
        // probeStart anchors the minimum 1.8 s display of the checking label in applyProbe.
        gauge.setIdle(0xFF2E7BFF, I.t("جاري الفحص..."), 4);
        ui.post(probeTick);
        // Warm the server cache unless on a metered network.
        try { SpeedEngine.init(cachePrefs); if (!metered()) new SpeedEngine(null).warm(); } catch (Throwable ig) {}
    }
    /**
     * Bumping probeGen makes any in-flight result or delayed applyProbe see a mismatched
     * generation and discard itself.
     */
    private void stopProbe() { probeGen++; probing = false; ui.removeCallbacks(probeTick); gauge.setIdle(0, ""); }

    /** TCP-connect RTT in ms to a host:443, or -1 if it could not connect. */
    private static double probeMs(String host) {
        // Only the connect handshake is timed. The nanosecond delta divided by 1e6 gives
        // milliseconds, e.g. 23,400,000 ns gives 23.4. Any failure, including the 2000 ms timeout,
        // yields -1.
        try (java.net.Socket s = new java.net.Socket()) {
            long t = System.nanoTime();
            s.connect(new java.net.InetSocketAddress(host, 443), 2000);
            return (System.nanoTime() - t) / 1e6;
        } catch (Throwable e) { return -1; }
    }

    private void probeOnce() {
        // With no active network, no thread is started. -2 is reserved for this case so applyProbe
        // can tell it apart from -1, where there is a network but no connect succeeded.
        if (!online()) { applyProbe(-2); return; }                 // not connected to anything
        // The generation is captured before the thread starts so its result can be matched to this
        // probing session.
        probeBusy = true; final int gen = probeGen;
        new Thread(() -> {
            java.util.List<Double> s = new java.util.ArrayList<>();
            // Three samples, each with one fallback address, so a probe makes at most six connects
            // of up to 2 s each.
            for (int i = 0; i < 3; i++) {
                double d = probeMs(NetVpnService.ip("1.1.1.1"));
                if (d < 0) d = probeMs(NetVpnService.ip("8.8.8.8"));                 // fallback (flaky networks)
                if (d >= 0) s.add(d);
            }
            java.util.Collections.sort(s);
            // Takes the middle element of the sorted list. Samples [12, 15, 90] give 15; with only
            // two, [12, 90], index 1 gives 90. No samples gives -1.
            final double med = s.isEmpty() ? -1 : s.get(s.size() / 2);
            // probeBusy is cleared even for a stale result so the next tick can probe again; the
            // value is applied only if the generation still matches, probing is on and no test is
            // running.
            ui.post(() -> { probeBusy = false; if (gen != probeGen || !probing || running) return; applyProbe(med); });
        }, "speed-probe").start();
    }
    /** The colour/label of the idle state. −2 = no network, −1 = link only,
     *  ≥0 = connected with that RTT. Two consecutive slow reads are needed to warn. */
    private void applyProbe(double rtt) {
        if (!probing || running) return;                         // a test began / page left mid-flight
        // Ignore slow reads while the server cache is still warming.
        if (SpeedEngine.busyWarming() && rtt > 250) return;
        long age = SystemClock.uptimeMillis() - probeStart;
        // Keep "جاري الفحص" showing for at least 1.8s.
        if (age < 1800) { final int g = probeGen; ui.postDelayed(() -> { if (g == probeGen) applyProbe(rtt); }, 1800 - age); return; }
        // The -2 and -1 branches leave slowCount and lastState untouched, so a slow streak
        // survives a brief outage.
        if (rtt == -2) gauge.setIdle(0xFFFF4D5E, I.t("مش متصل بأي شبكة"), 3);
        else if (rtt < 0) gauge.setIdle(0xFFFF7A1A, I.t("متصل بس مفيش إنترنت"), 2);
        else if (rtt > 250 && (lastState == 1 || ++slowCount >= 2)) {  // needs 2 reads
            lastState = 1;
            gauge.setIdle(0xFFFFB020, I.t("الاتصال ضعيف"), 1);
        } else {
            // Only a fast read clears the streak; a first slow read shown as connected keeps its
            // count.
            if (rtt <= 250) slowCount = 0;
            lastState = 0;
            gauge.setIdle(0xFF2EE59D, I.t("أنت متصل بالإنترنت"), 0);
        }
    }

    /**
     * startProbe ignores repeat calls, so overlapping attach and visibility events start only one
     * tick loop.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (!running) startProbe(); }

    public SpeedPage(Activity a, Runnable onExit) {
        super(a);
        this.act = a; this.onExit = onExit;
        // Leaving via back clears the result and saved values and restarts the probe before
        // handing control to onExit.
        back = () -> { resetFresh(true); onExit.run(); };
        Sfx.init(a);
        // Holds down, up, ping and jit floats written by the engine callbacks; cachePrefs is
        // handed to SpeedEngine.init instead.
        prefs = a.getSharedPreferences("speed", Activity.MODE_PRIVATE);   // last results
        cachePrefs = a.getSharedPreferences("speedcache", Activity.MODE_PRIVATE);
        // Init, then warm the server cache unless on a metered network.
        try { SpeedEngine.init(cachePrefs); if (!metered()) new SpeedEngine(null).warm(); } catch (Throwable ig) {}

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);

        // Header: back + title.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(14), dp(10), dp(14), dp(2));
        BackBtn bb = new BackBtn(a, back);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(46), dp(46)); bp.setMargins(0, 0, dp(14), 0);
        TextView title = text(I.t("اختبار السرعة"), 24, 0xFFFFFFFF, true);
        // Looks the font up by resource name; if it cannot be loaded the exception is caught and
        // the title stays in the default bold face.
        try { title.setTypeface(getResources().getFont(getResources().getIdentifier("ruqaa", "font", a.getPackageName()))); } catch (Throwable ig) {}
        head.addView(bb, bp); head.addView(title); root.addView(head);

        ScrollView sv = new ScrollView(a);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), 0, dp(12), dp(16));
        sv.addView(content);
        // Zero height with weight 1 lets the scroll area take all the space left below the header.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // Download / Upload cards — one fixed row, RTL order (تنزيل right, رفع left).
        LinearLayout speedRow = new LinearLayout(a);
        speedRow.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        // box builds the whole card and hands back only the big value TextView that later gets
        // updated.
        downV = box(speedRow, I.t("تنزيل"), 0xFF3DB8FF);     // download blue
        upV   = box(speedRow, I.t("رفع"),   0xFFB06BFF);     // upload purple
        content.addView(speedRow, new LinearLayout.LayoutParams(-1, -2));

        // Ping / jitter chip.
        LinearLayout pingRow = new LinearLayout(a);
        pingRow.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL); pingRow.setGravity(Gravity.CENTER);
        pingRow.setPadding(0, dp(6), 0, dp(2));
        pingV = text(I.t("بنج  -"), 14, 0xFFEAF2FF, true); jitV = text(I.t("جيتر  -"), 14, 0xFFEAF2FF, true);
        pingV.setPadding(dp(16), 0, dp(16), 0); jitV.setPadding(dp(16), 0, dp(16), 0);
        pingRow.addView(pingV); pingRow.addView(jitV);
        content.addView(pingRow);
        nearV = text("", 11, 0xFF8FA6D0, false); nearV.setGravity(Gravity.CENTER); nearV.setTextDirection(View.TEXT_DIRECTION_RTL); content.addView(nearV);

        // The gauge ring (tap to start).
        gauge = new GaugeView(a);
        // A gauge tap can only start a test; cancelling goes through the start Orb, whose onGo
        // call toggles.
        gauge.setOnClickListener(v -> { if (!running) { Sfx.play("tap"); onGo(); } });
        gauge.setMode(0xFF1E6BFF, 0xFF3DEBFF, "");
        // Width is the screen width minus the 24 dp of side padding, height 80% of that, e.g. 1080
        // px at density 3 gives 1008 by 806 px.
        int gsz = getResources().getDisplayMetrics().widthPixels - dp(24);
        content.addView(gauge, new LinearLayout.LayoutParams(gsz, (int) (gsz * 0.8f)));

        srvV = text("", 12, 0xFF8FA6D0, false); srvV.setGravity(Gravity.CENTER); content.addView(srvV, new LinearLayout.LayoutParams(-1, -2));

        // Action row: regions (right) / Start (centre) / game (left).
        LinearLayout actions = new LinearLayout(a);
        actions.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(4), 0, 0);
        // The two side columns share leftover width equally around the fixed 104 dp start orb.
        actions.addView(side("🌍", I.t("المناطق"), () -> openRegions()), new LinearLayout.LayoutParams(0, -2, 1));
        go = new Orb(a, 0); go.setText(I.t("ابدأ")); go.setOn(true);
        go.setOnClickListener(v -> { Sfx.play("tap"); onGo(); });
        actions.addView(go, new LinearLayout.LayoutParams(dp(104), dp(104)));
        actions.addView(side("🎮", I.t("اللعبة"), () -> openGame()), new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        noteV = text("", 12, 0xFF8FA6D0, false); noteV.setGravity(Gravity.CENTER); noteV.setTextDirection(View.TEXT_DIRECTION_RTL);
        noteV.setPadding(dp(10), dp(6), dp(10), dp(2)); content.addView(noteV);

        // Close / reset button — hidden until a test has finished.
        closeB = text(I.t("✕  إغلاق النتيجة"), 14, 0xFFFFFFFF, true);
        closeB.setGravity(Gravity.CENTER); closeB.setBackground(Theme.shape(a, 0xFF0E1D42, 20, 0xFF16336B));
        closeB.setVisibility(View.GONE); Waves.attach(closeB, 0xFFFFFFFF, false);
        // Unlike back, this keeps the page open: it clears the shown and saved result and restarts
        // the idle probe.
        closeB.setOnClickListener(v -> { Sfx.play("tap"); resetFresh(true); });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, dp(42));
        clp.setMargins(dp(40), dp(4), dp(40), dp(6)); content.addView(closeB, clp);
        TextView disc = text(I.t("التنزيل والرفع من أسرع سيرفرات اتقاست عندك (Speedtest.net وNetflix/Fast.com وCloudflare). البنج لأقرب سيرفر اتقاس (TCP). مش سيرفر PUBG ومش نفس أرقام Speedtest.net. أقصى استهلاك حوالي 500 ميجا."), 10, 0xFF8FA6D0, false);
        disc.setTextDirection(View.TEXT_DIRECTION_RTL); disc.setGravity(Gravity.CENTER); disc.setPadding(dp(10), dp(2), dp(10), dp(6));
        content.addView(disc);

        addView(ArtBg.wrap(a, root), new LayoutParams(-1, -1));
    }

    // ---- helpers -----------------------------------------------------------
    private int dp(float v) { return Theme.dp(act, v); }
    private TextView text(String s, float sp, int color, boolean bold) {
        // setTextSize with a bare float uses sp units.
        TextView t = new TextView(act); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    /**
     * Precision drops as values grow: 153.6 gives "154", 42.37 gives "42.4", 7.891 gives "7.89".
     * Locale.US keeps a dot separator regardless of device locale.
     */
    private static String fmt(double m) { return m >= 100 ? String.format(Locale.US, "%.0f", m) : m >= 10 ? String.format(Locale.US, "%.1f", m) : String.format(Locale.US, "%.2f", m); }

    /** A labelled round button for the action row. */
    private View side(String emoji, String label, Runnable tap) {
        LinearLayout w = new LinearLayout(act); w.setOrientation(LinearLayout.VERTICAL); w.setGravity(Gravity.CENTER);
        Orb o = new Orb(act, 0); o.setText(emoji); o.setOn(true);
        o.setOnClickListener(v -> { Sfx.play("tap"); tap.run(); });
        w.addView(o, new LinearLayout.LayoutParams(dp(70), dp(70)));
        TextView l = text(label, 12, 0xFFEAF2FF, true); l.setGravity(Gravity.CENTER); w.addView(l);
        return w;
    }

    /** A centred modal panel with a colour-tinted frame, a scrollable body, and
     *  an action button + "إغلاق" (wavy glass) in the same styling language.
     *  NO X close button — closing is only via the footer button or outside-tap.
     *  Caller adds content to the returned body; the action button is handed back in actOut. */
    private LinearLayout panel(String titleText, String subText, int accent,
                               final android.widget.TextView[] actOut,
                               String actLabel, int actColor, final Runnable onAct) {
        // The dialog is not kept in a field, so the footer button and outside taps are the only
        // ways it closes.
        Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(act); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        int pd = dp(16); root.setPadding(pd, dp(14), pd, dp(12));
        // Tinted glass frame: dark fill + a ring in the accent colour.
        root.setBackground(Theme.shape(act, 0xF2060F2B, 22, Theme.alpha(accent, 0.80f)));

        TextView tt = text(titleText, 16, 0xFFEAF2FF, true);
        tt.setTextDirection(View.TEXT_DIRECTION_RTL); root.addView(tt);
        TextView st = text(subText, 11, 0xFF8FA6D0, false);
        st.setTextDirection(View.TEXT_DIRECTION_RTL); st.setPadding(0, dp(3), 0, dp(6)); root.addView(st);

        ScrollView sv = new ScrollView(act);
        LinearLayout body = new LinearLayout(act); body.setOrientation(LinearLayout.VERTICAL);
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        // Footer: action button (glass, tinted) + إغلاق (wavy glass), no X.
        LinearLayout foot = new LinearLayout(act); foot.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        foot.setPadding(0, dp(10), 0, 0);
        TextView actBtn = text(actLabel, 13, 0xFFFFFFFF, true); actBtn.setGravity(Gravity.CENTER);
        actBtn.setBackground(Theme.shape(act, Theme.alpha(actColor, 0.85f), 20, actColor));
        Waves.attach(actBtn, 0xFFFFFFFF, false);
        actBtn.setOnClickListener(v -> { Sfx.play("tap"); onAct.run(); });
        TextView closeBtn = text(I.t("إغلاق"), 13, 0xFFFFFFFF, true); closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackground(Theme.shape(act, 0xFF0E1D42, 20, 0xFF16336B));
        Waves.attach(closeBtn, 0xFFFFFFFF, false);
        closeBtn.setOnClickListener(v -> { Sfx.play("tap"); dlg.dismiss(); });
        LinearLayout.LayoutParams aw = new LinearLayout.LayoutParams(0, dp(40), 1); aw.setMargins(dp(3), 0, dp(3), 0);
        foot.addView(actBtn, aw);
        foot.addView(closeBtn, new LinearLayout.LayoutParams(0, dp(40), 1));
        root.addView(foot);

        // One-element array used as an out parameter; callers read [0] right after the call to
        // keep the action button for status text.
        actOut[0] = actBtn;
        dlg.setContentView(root);
        if (dlg.getWindow() != null) {
            // A transparent window background lets only the rounded tinted frame show; width is
            // the screen minus 32 dp and height wraps the content.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dlg.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - dp(32), -2);
        }
        // The dialog is shown before the body is returned, so callers fill an already visible
        // panel.
        dlg.show();
        return body;
    }

    // ---- regions panel -----------------------------------------------------
    private static final String[][] REG = {
        {"dynamodb.me-central-1.amazonaws.com", I.t("الإمارات")}, {"dynamodb.eu-south-1.amazonaws.com", I.t("إيطاليا (ميلانو)")},
        {"dynamodb.eu-central-1.amazonaws.com", I.t("ألمانيا (فرانكفورت)")}, {"dynamodb.eu-west-1.amazonaws.com", I.t("أيرلندا")},
        {"dynamodb.eu-north-1.amazonaws.com", I.t("السويد")}, {"dynamodb.ap-south-1.amazonaws.com", I.t("الهند")},
        {"dynamodb.af-south-1.amazonaws.com", I.t("جنوب أفريقيا")}, {"dynamodb.ap-southeast-1.amazonaws.com", I.t("سنغافورة")},
        {"dynamodb.us-east-1.amazonaws.com", I.t("أمريكا (فرجينيا)")}
    };
    /**
     * Guards against overlapping region runs; regions also refuses to start while a speed test is
     * running.
     */
    private boolean regRunning = false;
    private LinearLayout regBox, gameBox;

    // The regions panel; the explanation sits in the panel's subtitle.
    private void openRegions() {
        final android.widget.TextView[] b = new android.widget.TextView[1];
        regBox = panel(I.t("بنج لمناطق الكلاود القريبة"),
            I.t("زمن الاتصال (TCP) لسيرفرات AWS العامة في كل منطقة. مؤشر لقرب المنطقة بس، مش سيرفر PUBG ومش البنج جوه اللعبة."),
            0xFF3DB8FF, b, I.t("قيس تاني"), 0xFF1E6BFF, () -> regions());
        // Each opening builds a new dialog and replaces regBox and regBtn, so later updates always
        // target the newest panel.
        regBtn = b[0];
        regions();
    }

    private void openGame() {
        final android.widget.TextView[] b = new android.widget.TextView[1];
        gameBox = panel(I.t("بنج سيرفرات اللعبة"),
            I.t("افتح PUBG وادخل اللوبي أو ماتش، وبعدين اضغط \"قيس تاني\". بيقرا العناوين اللي اللعبة نفسها متصلة بيها (عن طريق Shizuku) وبيعمل لها ping. أي عنوان بيظهر اللعبة بتكلمه فعلا، لكن ممكن يكون سيرفر لعب أو تحميل أو إعلانات. \"مفيش رد\" معناها السيرفر مش بيرد على ping."),
            0xFFB06BFF, b, I.t("قيس تاني"), 0xFF8B3DFF, () -> gamePing());
        gameBtn = b[0];
        gamePing();
    }

    // Reading the game's connections needs the Shizuku link.
    private boolean shizukuReady() { return Engine.ready(); }

    private void gamePing() {
        if (gameRunning) return;
        // Old rows are cleared first. Without the Shizuku link only a hint is shown and
        // gameRunning is never set, so a later press can retry.
        gameBox.removeAllViews();
        if (!shizukuReady()) {
            TextView h = text(I.t("محتاج ربط"), 13, 0xFFFF7A8A, false); h.setTextDirection(View.TEXT_DIRECTION_RTL);
            gameBox.addView(h); return;
        }
        // The flag is set on the UI thread before the scan thread starts and cleared only in the
        // posted callback.
        gameRunning = true; gameBtn.setText(I.t("جاري القياس (لحد دقيقة)..."));
        new Thread(() -> { final GameNet.Result r = GameNet.scan(act);
            ui.post(() -> { showGame(r); gameRunning = false; gameBtn.setText(I.t("قيس تاني")); }); }).start();
    }

    private void showGame(GameNet.Result r) {
        gameBox.removeAllViews();
        // A non-empty error replaces the whole list.
        if (!r.error.isEmpty()) {
            TextView e = text(r.error, 13, 0xFFFF7A8A, false); e.setTextDirection(View.TEXT_DIRECTION_RTL); gameBox.addView(e); return;
        }
        TextView h = text(I.t("التطبيق: ") + r.pkg, 11, 0xFF8FA6D0, false); gameBox.addView(h);
        for (GameNet.Peer pr : r.peers) {
            LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, dp(5), 0, dp(5));
            String ms;
            if (pr.avg < 0) ms = I.t("مفيش رد");
            else { ms = Math.round(pr.avg) + " ms" + (pr.jit >= 0 ? "  (±" + fmt(pr.jit) + ")" : "") + (pr.loss > 0 ? I.t("  فقد ") + pr.loss + "%" : ""); }
            // Under 60 ms is green, under 120 amber, otherwise red; no reply is grey.
            int c = pr.avg < 0 ? 0xFF8FA6D0 : pr.avg < 60 ? 0xFF2EE59D : pr.avg < 120 ? 0xFFFFB020 : 0xFFFF4D5E;
            TextView top = text(pr.ip + ":" + pr.port + "  " + pr.proto + "   " + ms, 13, c, true);
            // Forced left-to-right so the address and port read correctly inside the right-to-left
            // panel.
            top.setTextDirection(View.TEXT_DIRECTION_LTR); row.addView(top);
            if (!pr.name.isEmpty()) { TextView nm = text(pr.name, 10, 0xFF8FA6D0, false); nm.setTextDirection(View.TEXT_DIRECTION_LTR); row.addView(nm); }
            gameBox.addView(row);
        }
    }

    private TextView box(LinearLayout p, String label, int color) {
        LinearLayout c = new LinearLayout(act); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        int pd = dp(8); c.setPadding(pd, pd, pd, pd); c.setBackground(Theme.shape(act, 0xB3060F2B, 16, Theme.alpha(color, 0.80f)));
        TextView l = text("● " + label, 13, color, true);
        TextView v = text("-", 26, 0xFFFFFFFF, true);
        TextView u = text("Mbps", 11, 0xFF8FA6D0, false);
        c.addView(l); c.addView(v); c.addView(u);
        // Weight 1 on each card splits the row into equal halves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        p.addView(c, lp);
        Waves.attach(c, color, false);              // wavy glass on the pair cards
        return v;
    }


    private void showLast() {
        // The "down" key serves as the marker of a saved result; missing ping or jit read as 0.
        if (prefs.contains("down")) {
            downV.setText(fmt(prefs.getFloat("down", 0))); upV.setText(fmt(prefs.getFloat("up", 0)));
            pingV.setText(I.t("بنج  ") + Math.round(prefs.getFloat("ping", 0)) + " ms"); jitV.setText(I.t("جيتر  ") + fmt(prefs.getFloat("jit", 0)) + " ms");
            noteV.setText(I.t("آخر نتيجة محفوظة، اضغط ابدأ لقياس جديد"));
        }
    }

    /**
     * A failed lookup counts as unmetered, so no confirmation step is asked for.
     */
    private boolean metered() { try { return ((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered(); } catch (Throwable e) { return false; } }
    /** Connected to ANY network at all (VPN/Wi-Fi/cellular) — only then is a test possible. */
    private boolean online() {
        // A failed lookup counts as online, so the test is not blocked.
        try { return ((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork() != null; }
        catch (Throwable e) { return true; }
    }

    // ---- test flow ---------------------------------------------------------
    private void onGo() {
        // A second press during a test cancels it, clears the gauge and goes back to idle probing.
        if (running) { eng.cancel(); running = false; act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            go.setText(I.t("ابدأ")); gauge.reset(); noteV.setText(I.t("اتوقف")); closeB.setVisibility(View.GONE);
            startProbe();                                   // back to "alive" connection checking
            return; }
        if (!online()) { noteV.setTextColor(0xFFFF7A8A); noteV.setText(I.t("مفيش إنترنت")); Sfx.play("fail"); return; }  // no phone pop-up — only the here-notice
        // Wall-clock cooldown: a test that ended at T refuses a press at T+9000 ms; lastEnd > 0
        // skips the check before the first test.
        if (System.currentTimeMillis() - lastEnd < 15000 && lastEnd > 0) { noteV.setTextColor(0xFF8FA6D0); noteV.setText(I.t("استنى كام ثانية بين كل اختبار والتاني")); return; }
        // The first press on a metered link only warns and sets confirmed; the next press goes
        // through and clears it.
        if (metered() && !confirmed) { confirmed = true; noteV.setTextColor(0xFFFFB020); noteV.setText(I.t("إنت على بيانات موبايل: الاختبار ممكن ياكل لحد ~500 ميجا. اضغط ابدأ تاني للتأكيد.")); return; }
        // The probe is stopped before the engine starts so idle readings cannot overwrite the live
        // gauge.
        confirmed = false; running = true; stopProbe(); closeB.setVisibility(View.GONE); go.setText("■");
        noteV.setTextColor(0xFF8FA6D0); noteV.setText("");
        downV.setText("-"); upV.setText("-"); pingV.setText(I.t("بنج  -")); jitV.setText(I.t("جيتر  -"));
        srvV.setText(""); nearV.setText(""); gauge.reset();
        // Cleared again in done, on cancel and in resetFresh.
        act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        eng = new SpeedEngine(this); eng.run();
    }

    // ---- live engine callbacks ---------------------------------------------
    @Override public void phase(String p) {
        // Phases "down" and "fdown" both use download styling; any other name than "connect" is
        // treated as upload.
        if (p.equals("connect")) { gauge.setMode(0xFF1E6BFF, 0xFF3DEBFF, ""); gauge.setConnecting(true); }
        else if (p.equals("down") || p.equals("fdown")) { gauge.setMode(0xFF1E6BFF, 0xFF3DEBFF, I.t("تنزيل")); gauge.setValue(0, "0"); }
        else { gauge.setMode(0xFF8B3DFF, 0xFFFF4DE0, I.t("رفع")); gauge.setValue(0, "0"); }
    }
    /**
     * The gauge follows every reading, but the cards change only for "down" and "up", so "fdown"
     * values move the gauge alone.
     */
    @Override public void live(String s, double m) { gauge.setValue((float) m, fmt(m));
        if (s.equals("down")) downV.setText(fmt(m)); else if (s.equals("up")) upV.setText(fmt(m)); }
    @Override public void ping(double p, double j, String n, String c) {
        pingV.setText(I.t("بنج  ") + Math.round(p) + " ms"); jitV.setText(I.t("جيتر  ") + fmt(j) + " ms");
        // Ping and jitter are saved as soon as they arrive, independent of whether the speed
        // phases later succeed; an empty c adds no extra line.
        nearV.setText(I.t("أقرب سيرفر اتقاس: ") + n + (c.isEmpty() ? "" : I.t("\nكمان: ") + c) + I.t("\nمش سيرفر PUBG، ومش بنج اللعبة.")); prefs.edit().putFloat("ping", (float) p).putFloat("jit", (float) j).apply(); }
    @Override public void server(String n) { srvV.setText(n); }
    @Override public void done(double du, double uu, boolean dOk, boolean uOk, String err) {
        // lastEnd is set even on failure, so the cooldown also applies after a failed run.
        running = false; act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastEnd = System.currentTimeMillis(); go.setText(I.t("ابدأ"));
        // When both directions fail nothing is saved and the page returns to idle probing.
        if (!dOk && !uOk) { gauge.reset(); startProbe();  // back to the alive connection indicator
            // Only the here-notice on the page — NO phone toast/pop-up on a failed test.
            noteV.setTextColor(0xFFFF7A8A);
            noteV.setText(I.t("الاختبار فشل (جرّبت أكتر من سيرفر):\n") + (err == null ? "" : err) + I.t("\nلو فضل كده كلّم الدعم من تبويب \"روابط\".")); Sfx.play("fail"); return; }
        downV.setText(dOk ? fmt(du) : "-"); upV.setText(uOk ? fmt(uu) : "-");
        // The gauge settles on the larger result, e.g. 85.2 down and 12.4 up shows 85.2.
        gauge.setMode(0xFF1E6BFF, 0xFF3DEBFF, I.t("تم")); gauge.setValue((float) Math.max(du, uu), fmt(Math.max(du, uu)));
        // Only successful directions are saved, so a failed upload keeps the earlier upload value.
        if (dOk) prefs.edit().putFloat("down", (float) du).apply();
        if (uOk) prefs.edit().putFloat("up", (float) uu).apply();
        // Seeds "up" with 0 when no upload was ever saved, so a download-only first result still
        // has a pair to show.
        if (!prefs.contains("up")) prefs.edit().putFloat("up", 0).apply();
        String used = eng != null ? eng.used() : "";
        noteV.setTextColor(dOk && uOk ? 0xFFEAF2FF : 0xFFFFB020);
        noteV.setText((dOk ? I.t("تنزيل ") + fmt(du) + " Mbps" : I.t("التنزيل فشل")) + "  •  " + (uOk ? I.t("رفع ") + fmt(uu) + " Mbps" : I.t("الرفع فشل")) + "\n\n" + ((eng != null && !eng.breakdown.isEmpty()) ? eng.breakdown + "\n\n" : "") + used + (err != null ? "\n" + err : ""));
        closeB.setVisibility(View.VISIBLE);
        Sfx.play("on");
    }

    // ---- region pings ------------------------------------------------------
    private void regions() {
        // When refused, the button text and body stay as they were.
        if (regRunning || running) return;
        regRunning = true; regBtn.setText(I.t("جاري القياس...")); regBox.removeAllViews();
        new Thread(() -> {
            final java.util.List<Object[]> done = new java.util.ArrayList<>();
            // Hosts are measured one after another; after each, a copy of the results so far is
            // posted so rows appear as they finish.
            for (String[] rg : REG) { double ms = SpeedEngine.tcp(rg[0]); done.add(new Object[]{rg[1], ms});
                // Render the partial list on the UI thread from a copy.
                final java.util.List<Object[]> snap = new java.util.ArrayList<>(done);
                ui.post(() -> showRegions(snap, false)); }
            // The final post sorts the full list and re-enables the button.
            ui.post(() -> { showRegions(done, true); regRunning = false; regBtn.setText(I.t("قيس تاني")); });
        }).start();
    }

    private void showRegions(java.util.List<Object[]> rows, boolean sort) {
        java.util.List<Object[]> list = new java.util.ArrayList<>(rows);   // copy so the thread can't mutate under us
        // Sorts ascending with failures, which are negative, mapped to 1e9 so they sink: [120, -1,
        // 45] becomes 45, 120, failed. Partial renders keep measurement order.
        if (sort) java.util.Collections.sort(list, (a, b) -> Double.compare(((double) a[1]) < 0 ? 1e9 : (double) a[1], ((double) b[1]) < 0 ? 1e9 : (double) b[1]));
        regBox.removeAllViews();
        for (Object[] r : list) {
            final double ms = (double) r[1];
            LinearLayout line = new LinearLayout(act); line.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL); line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(3), 0, dp(3));
            TextView nm = text((String) r[0], 13, 0xFFEAF2FF, false); line.addView(nm, new LinearLayout.LayoutParams(0, -2, 1.3f));
            // 100 ms fills a quarter of the bar; 600 ms is capped at full.
            final float frac = ms < 0 ? 0f : (float) Math.min(1.0, ms / 400.0);   // 400ms = bar full
            // Under 80 ms is green, under 160 amber, otherwise red; failures are grey.
            final int color = ms < 0 ? 0xFF555555 : ms < 80 ? 0xFF2EE59D : ms < 160 ? 0xFFFFB020 : 0xFFFF4D5E;
            View bar = new View(act) {
                @Override protected void onDraw(Canvas c) {
                    float w = getWidth(), h = getHeight() * 0.5f; Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setColor(0x33224A99); float y = (getHeight() - h) / 2f; c.drawRoundRect(0, y, w, y + h, h / 2, h / 2, p);
                    // The track is half the view height and vertically centred, with radius h/2
                    // for rounded ends; the fill runs from the right edge leftward, matching the
                    // right-to-left row.
                    p.setColor(color); float fw = w * frac; c.drawRoundRect(w - fw, y, w, y + h, h / 2, h / 2, p);
                }
            };
            line.addView(bar, new LinearLayout.LayoutParams(0, dp(14), 1));
            TextView val = text(ms < 0 ? I.t("فشل") : Math.round(ms) + " ms", 13, color, true); val.setGravity(Gravity.CENTER);
            line.addView(val, new LinearLayout.LayoutParams(dp(64), -2));
            regBox.addView(line);
        }
    }

    /**
     * resetFresh(false) cancels any test, stops the probe tick and clears saved results without
     * restarting anything.
     */
    @Override protected void onDetachedFromWindow() { resetFresh(false); if (eng != null && running) eng.cancel(); super.onDetachedFromWindow(); }
}
