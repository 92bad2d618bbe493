/*
 * Times every resolver in NetVpnService.RESOLVERS and lists them by response time. measure() runs
 * on a background thread and calls NetVpnService.medianFast for each resolver in turn. After each
 * one it posts a copied snapshot, so rows appear in measuring order; the last post shows the whole
 * list sorted and clears busy. show() rebuilds the list view on each call, colours every time by
 * range, and on the final pass names the nearest resolver and plays a sound. busy is only read and
 * written on the main thread.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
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

import com.tormero.fpsmanager.ui.ArtBg;
import com.tormero.fpsmanager.ui.LockOverlay;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * شاشة "أقرب DNS للألعاب" (زرار "قارن الكل" في تسريع الشبكة): بتقيس كل سيرفر في
 * NetVpnService.RESOLVERS بنفس قياس التسريع (medianFast) وبتعرضهم من الأقرب للأبعد.
 */
public class DnsTestActivity extends Activity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt from scratch on every show() call.
     */
    private LinearLayout list;
    /**
     * best stays empty until the final pass; again doubles as the progress label.
     */
    private TextView best, again;
    /** Set while a measuring thread runs; cleared only in its last post. */
    private boolean busy = false;

    private int dp(float v) { return Theme.dp(this, v); }
    /**
     * Every text from this helper gets right-to-left text direction.
     */
    private TextView t(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setTextDirection(View.TEXT_DIRECTION_RTL); return tv;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF040A1C);
        getWindow().setNavigationBarColor(0xFF040A1C);
        Sfx.init(this);
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout hr = new LinearLayout(this); hr.setGravity(Gravity.CENTER_VERTICAL); hr.setPadding(dp(12), dp(10), dp(12), dp(4));
        TextView back = t("→", 22, Color.WHITE, true); back.setPadding(dp(4), dp(2), dp(10), dp(2));
        back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); hr.addView(back);
        hr.addView(t(I.t("أقرب DNS للألعاب"), 18, 0xFFEAF2FF, true));
        r.addView(hr);

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(12), 0, dp(12), dp(12));
        sv.addView(c); r.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView why = t(I.t("وقت رد كل DNS عام من موبايلك، بنفس قياس تسريع الألعاب. الأقرب فوق، وهو الأنسب للعبة."), 12, 0xFF8FA6D0, false);
        why.setPadding(0, dp(4), 0, dp(8)); c.addView(why);
        // Filled only by the final show() call.
        best = t("", 15, 0xFF2EE59D, true); best.setPadding(0, 0, 0, dp(6)); c.addView(best);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(10), dp(6), dp(10), dp(6));
        list.setBackground(Theme.shape(this, 0xB3060F2B, 14, Theme.alpha(0xFFC27BFF, 0.45f)));
        c.addView(list, new LinearLayout.LayoutParams(-1, -2));
        again = t(I.t("قيس تاني"), 13.5f, 0xFFFFFFFF, true); again.setGravity(Gravity.CENTER);
        again.setBackground(Theme.shape(this, Theme.alpha(0xFF0E1D42, 0.72f), 18, Theme.alpha(0xFFC27BFF, 0.70f)));
        again.setOnClickListener(v -> { Sfx.play("tap"); measure(); });
        { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40)); lp.topMargin = dp(10); c.addView(again, lp); }

        setContentView(ArtBg.wrap(this, r));
        LockOverlay.attach(this);
        // A measurement starts as soon as the screen opens.
        measure();
    }

    /** Times every resolver one after another; rows appear as they finish, then sorted. */
    private void measure() {
        // A tap while busy does nothing, so only one measuring thread runs at a time.
        if (busy) return;
        // Clears the old results and best line before the new run starts.
        busy = true; again.setText(I.t("جاري القياس...")); best.setText(""); list.removeAllViews();
        new Thread(() -> {
            // Only the worker adds to this list. Once the loop ends, the final post hands the list
            // itself to show(), which copies it.
            List<Object[]> rows = new ArrayList<>();
            for (String[] r : NetVpnService.RESOLVERS) {
                // Each row is {name, time}. The time is stored as the second element and read back
                // as an Integer by ms().
                rows.add(new Object[]{r[0], NetVpnService.medianFast(r[1], null)});
                // A copy is posted rather than rows itself, because the worker keeps adding to
                // rows while the main thread draws the snapshot.
                final List<Object[]> snap = new ArrayList<>(rows);
                ui.post(() -> show(snap, false));
            }
            // Queued after every snapshot post, so the sorted list replaces the last unsorted one.
            // This is the only place busy is cleared.
            ui.post(() -> { show(rows, true); busy = false; again.setText(I.t("قيس تاني")); });
        }, "dns-test").start();
    }

    /** Nearest first; a resolver that did not answer (-1) goes last. */
    private void show(List<Object[]> rows, boolean done) {
        // Sorting works on a copy, so the caller's list keeps its order.
        List<Object[]> l = new ArrayList<>(rows);
        // Negative times count as Integer.MAX_VALUE for this comparison only, so a silent resolver
        // sorts after every real time. For example, 35, -1, 80 becomes 35, 80, -1.
        // Collections.sort is stable, so equal times keep measuring order.
        if (done) Collections.sort(l, (a, b) -> Integer.compare(ms(a) < 0 ? Integer.MAX_VALUE : ms(a), ms(b) < 0 ? Integer.MAX_VALUE : ms(b)));
        list.removeAllViews();
        for (Object[] r : l) {
            int ms = ms(r);
            // Colour bands: under 40 ms, 40 to 99, 100 and up, and a muted colour for no answer.
            // For example, 72 ms falls in the middle band.
            int color = ms < 0 ? 0xFF8FA6D0 : ms < 40 ? 0xFF2EE59D : ms < 100 ? 0xFFFFB020 : 0xFFFF4D5E;
            LinearLayout line = new LinearLayout(this); line.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); line.setPadding(0, dp(4), 0, dp(4));
            // The name gets weight 1, so it takes the row's free width and the time sits at the
            // far end.
            line.addView(t((String) r[0], 14, 0xFFEAF2FF, false), new LinearLayout.LayoutParams(0, -2, 1));
            line.addView(t(ms < 0 ? I.t("مردش") : ms + " ms", 14, color, true));
            list.addView(line);
        }
        if (done) {
            // With an empty list, top is null and the no-answer message is shown.
            Object[] top = l.isEmpty() ? null : l.get(0);
            best.setText(top == null || ms(top) < 0 ? I.t("ولا DNS رد. اتأكد إنك متصل بالإنترنت.") : I.t("الأقرب: ") + top[0] + " " + ms(top) + " ms");
            // Failure sound when nothing answered, or when even the fastest row is negative.
            Sfx.play(top == null || ms(top) < 0 ? "fail" : "success");
        }
    }

    /**
     * Shared by the sort and the drawing; unboxes the second element of a row.
     */
    private static int ms(Object[] r) { return (Integer) r[1]; }
}
