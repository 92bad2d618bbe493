package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Circular back button: blue gradient disc, light blue border, bold white arrow,
 * and wave ripples on press.
 */
public class BackBtn extends TextView {

    public BackBtn(Context c, Runnable onClick) { this(c, onClick, "←"); }

    public BackBtn(Context c, Runnable onClick, String label) {
        super(c);
        setText(label);
        setTextColor(Color.WHITE);
        setTextSize(24f);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        // Without the extra font padding the arrow sits centred vertically in the disc.
        setIncludeFontPadding(false);

        // blue -> dark navy disc with a thin light blue border
        GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1E6BFF, 0xFF0A1B4A});
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(Theme.dp(c, 2), 0xFF3DB8FF);
        super.setBackground(ring);
        setClickable(true);
        setElevation(Theme.dp(c, 4));

        Waves.attach(this, 0xFFBFEAFF, true);
        // The tap sound plays before the callback runs. onClick must be non-null, or every click
        // throws.
        setOnClickListener(v -> { Sfx.play("tap"); onClick.run(); });
    }
}
