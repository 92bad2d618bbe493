package com.tormero.fpsmanager.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * Press ripple drawn over a view as its foreground, so the view keeps its own background and
 * its touch handling.
 */
public final class Waves {
    private Waves() {}

    public static void attach(View v, int color, boolean round) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        if (round) mask.setShape(GradientDrawable.OVAL);
        int tint = (color & 0x00FFFFFF) | 0x66000000;
        v.setForeground(new RippleDrawable(ColorStateList.valueOf(tint), null, mask));
    }
}
