package com.tormero.fpsmanager.adb;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Theme;

/**
 * شاشة كتابة كود الإقران (بتتفتح من إشعار الإقران): نفس Pairing.start بالكود المكتوب
 * وعنوان الإشعار، مع تقدّم وشرح الخطأ بالعربي، وعلامة النهاية في الإشعار.
 */
public class PairActivity extends Activity {
    EditText codeIn;
    TextView status, go;
    ProgressBar spin;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        I.init(this);
        AdbShell.init(this);
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r.setBackgroundColor(Theme.BG);
        int pad = Theme.dp(this, 20);
        r.setPadding(pad, pad, pad, pad);

        TextView title = text(I.t("اقرن البرنامج"), 20, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        r.addView(title);
        r.addView(text(I.t("افتح «Pair device with pairing code» في خيارات المطوّر واكتب الكود اللي ظاهر."), 13, Theme.MUTED));

        codeIn = new EditText(this);
        codeIn.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeIn.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(6) });
        codeIn.setHint(I.t("كود الإقران (٦ أرقام)"));
        codeIn.setTextColor(Color.WHITE);
        codeIn.setGravity(Gravity.CENTER);
        r.addView(codeIn);

        spin = new ProgressBar(this);
        spin.setIndeterminate(true);
        spin.setVisibility(View.GONE);
        r.addView(spin);
        status = text("", 14, 0xFFBFEAFF);
        r.addView(status);

        go = text(I.t("اقرن"), 16, Color.WHITE);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Theme.shape(this, Theme.CARD2, 14, Theme.LINE));
        go.setOnClickListener(v -> { Sfx.play("tap"); pair(); });
        r.addView(go, new LinearLayout.LayoutParams(-1, Theme.dp(this, 48)));
        setContentView(r);
    }

    private void pair() {
        String code = codeIn.getText().toString().trim();
        if (code.length() < 6) { status.setText(I.t("الكود ناقص — اكتب ٦ أرقام")); return; }
        go.setEnabled(false);
        spin.setVisibility(View.VISIBLE);
        status.setText(I.t("بقرن..."));
        Pairing.start(code, PairNotif.addr(), (ok, msg) -> runOnUiThread(() -> {
            spin.setVisibility(View.GONE);
            go.setEnabled(true);
            String why = ok ? "" : Pairing.arabic(AdbShell.lastError());
            status.setText(why.isEmpty() ? msg : msg + "\n" + why);
            PairNotif.celebrate(this, ok);
            if (ok) { LinkService.start(this); finish(); }
        }));
    }

    private TextView text(String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, Theme.dp(this, 6), 0, Theme.dp(this, 6));
        return t;
    }
}
