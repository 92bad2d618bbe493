/*
 * Shows a scrollable list of the Preset.REF filter presets, lets the user pick one, and starts
 * recording with it. onCreate builds the whole layout in code, one clickable row per preset, and
 * restores the last choice from the rec_settings preferences. A row click updates sel, saves it
 * and calls paint() to redraw the row highlights. The bottom button launches RecordActivity with
 * the chosen index and closes this screen.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormero.fpsmanager.filter.Preset;
import com.tormero.fpsmanager.ui.LockOverlay;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

import java.util.Locale;

    public class FilterRecActivity extends Activity {
        /**
         * Index into Preset.REF of the highlighted preset; the default 5 matches the preference
         * fallback and the row that gets the extra title label.
         */
        private int sel = 5;
        private LinearLayout[] rows;
        private TextView go;
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            getWindow().setStatusBarColor(0xFF040A1C); getWindow().setNavigationBarColor(0xFF040A1C);
            Sfx.init(this);
            SharedPreferences p = getSharedPreferences("rec_settings", MODE_PRIVATE);
            // Restores the pick saved by a row click, so reopening the screen keeps the same
            // highlight.
            sel = p.getInt("fr_sel", 5);
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF0A1B4A, 0xFF040A1C, 0xFF020612}));
            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), dp(14), dp(14), dp(6));
            TextView back = text("→", 24, 0xFFFFFFFF, true); back.setPadding(dp(6), dp(2), dp(14), dp(2)); back.setOnClickListener(v -> { Sfx.play("tap"); finish(); }); top.addView(back);
            top.addView(text(I.t("التصوير بالفلاتر"), 20, 0xFFEAF2FF, true));
            root.addView(top);
            ScrollView sv = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), 0, dp(12), dp(12)); sv.addView(list);
            // Height 0 with weight 1 lets the list take all space between the top bar and the
            // button added later, keeping the button pinned at the bottom.
            root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
            TextView note = text(I.t("اختار فلتر واضغط \"سجّل بالفلتر\". الفلتر بيتحط على الفيديو وقت التسجيل نفسه (الملف يطلع بيه). القيم مقاسة من فريمات الفيديوهات اللي بعتها: السطوع والتباين والتشبع ومنحنى الألوان. الشارب والتوهج والفينيت قيم ثابتة مش مقاسة.\nالتسجيل بأقصى جودة يدعمها الجهاز (دقة الشاشة الأصلية، بت ريت عالي، وفريمات حسب الشاشة والمشفّر). مفيش حاجة اسمها 2000Hz: التسجيل مستحيل يعدّي اللي الشاشة بتطلعه."), 12, 0xFF8FA6D0, false);
            note.setTextDirection(android.view.View.TEXT_DIRECTION_RTL); note.setPadding(dp(8), dp(2), dp(8), dp(8)); list.addView(note);
            rows = new LinearLayout[Preset.REF.length];
            for (int i = 0; i < rows.length; i++) {
                Preset pr = Preset.REF[i];
                LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(dp(14), dp(10), dp(14), dp(10));
                // The row title is the preset name, then an extra label only for index 5, then the
                // tag after a dash when the tag is non-empty.
                r.addView(text(pr.name + (i == 5 ? I.t("  (الأهم)") : "") + (pr.tag.isEmpty() ? "" : "   —   " + pr.tag), 16, 0xFFEAF2FF, true));
                // Locale.US keeps a dot as the decimal separator whatever the device locale, and
                // %+ prints the brightness sign, so 0.05 shows as +0.05. Optional parts are
                // appended only when set: warm, clarity and wet above 0, and sharp only above 0.7.
                String d = String.format(Locale.US, I.t("سطوع %+.2f • تباين %.2f • تشبع %.2f • منحنى %.2f"), pr.bright, pr.contrast, pr.sat, pr.curve)
                        + (pr.warm > 0 ? I.t(" • تخفيف البرتقالي") : "") + (pr.clarity > 0 ? String.format(Locale.US, I.t(" • وضوح %.2f"), pr.clarity) : "") + (pr.sharp > 0.7f ? String.format(Locale.US, I.t(" • شارب %.2f"), pr.sharp) : "") + (pr.wet > 0 ? String.format(Locale.US, I.t(" • أرض مبلولة %.2f"), pr.wet) : "");
                TextView dt = text(d, 11, 0xFF8FA6D0, false); dt.setTextDirection(android.view.View.TEXT_DIRECTION_RTL); r.addView(dt);
                final int idx = i;
                // Saves the choice at once with apply() and repaints every row so only the new one
                // is highlighted.
                r.setOnClickListener(v -> { Sfx.play("tap"); sel = idx; getSharedPreferences("rec_settings", MODE_PRIVATE).edit().putInt("fr_sel", idx).apply(); paint(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(8); list.addView(r, lp);
                rows[i] = r;
            }
            go = text(I.t("سجّل بالفلتر"), 18, 0xFFFFFFFF, true); go.setGravity(Gravity.CENTER); go.setPadding(dp(10), dp(14), dp(10), dp(14));
            GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF1E6BFF, 0xFF3DB8FF}); gb.setCornerRadius(dp(26)); go.setBackground(gb);
            // The index sent is sel shifted by Preset.ALL.length, so with, say, 12 entries in ALL
            // and sel 5 the extra carries 17. CLEAR_TOP with SINGLE_TOP reuses a RecordActivity
            // already in the task instead of stacking a new one, and this screen then closes.
            go.setOnClickListener(v -> { Sfx.play("tap"); startActivity(new Intent(this, RecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("filterrec", true).putExtra("fidx", Preset.ALL.length + sel).putExtra("autostart", true)); finish(); });
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.setMargins(dp(14), dp(8), dp(14), dp(14)); root.addView(go, gp);
            // paint() runs after the rows exist, so the restored selection is drawn on first show.
            setContentView(root); paint(); LockOverlay.attach(this);
        }
        /**
         * Gives each row a fresh background: the selected one gets a lighter fill and a 2dp bright
         * stroke, the rest a 1dp dark stroke. It depends on rows having been filled by onCreate.
         */
        private void paint() {
            for (int i = 0; i < rows.length; i++) {
                GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(16)); g.setColor(i == sel ? 0xFF0E1D42 : 0xFF0A1530); g.setStroke(dp(i == sel ? 2 : 1), i == sel ? 0xFF3DB8FF : 0xFF16336B); rows[i].setBackground(g);
            }
        }
        private int dp(float v) { return Theme.dp(this, v); }
        /**
         * Builds a plain TextView; the size is in sp because setTextSize(float) uses scaled
         * pixels.
         */
        private TextView text(String s, float sp, int c, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    }
