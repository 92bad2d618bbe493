/*
 * Shared ARGB colour constants and small helpers for dp sizes, rounded backgrounds and alpha
 * changes.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** ثوابت الألوان والمساعدات المشتركة. */
public class Theme {
    public static final int BG=0xFF040A1C, CARD=0xFF0A1530, CARD2=0xFF0E1D42, LINE=0xFF16336B,
        ACCENT=0xFF1E6BFF, ACCENT2=0xFF3DB8FF, DARK=0xFF061018, TXT=0xFFEAF2FF, MUTED=0xFF8FA6D0, RED=0xFFFF7A8A;

    public static int dp(Context c, float v) {
        // Rounds to the nearest pixel: 1.5 dp is 3 px at density 2 and 2 px at density 1.5.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable shape(Context c, int fill, float radDp, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radDp));
        // A stroke colour of 0 means no border; any other value gets a 1 dp line.
        if (stroke != 0) g.setStroke(dp(c, 1), stroke);
        return g;
    }

    public static int alpha(int color, float a) {
        // Replaces only the alpha with a, taken from 0 to 1, so 0.25 gives 64.
        return android.graphics.Color.argb(Math.round(a * 255), android.graphics.Color.red(color),
            android.graphics.Color.green(color), android.graphics.Color.blue(color));
    }
}
