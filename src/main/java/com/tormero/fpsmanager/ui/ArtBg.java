package com.tormero.fpsmanager.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Wraps a view in the app's plain artwork background.
 */
public final class ArtBg {

    /**
     * Returns a new frame containing the "bg_plain" artwork behind {@code content}. The
     * caller is responsible for attaching the returned view into whatever root or
     * row it was otherwise going to attach {@code content} to.
     */
    public static View wrap(Activity a, View content) {
        FrameLayout f = new FrameLayout(a);
        // CENTER_CROP so the art fills the frame without being squashed.
        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // getIdentifier returns 0 when no "bg_plain" drawable exists. The image view then stays
        // empty and only the content is visible.
        int id = a.getResources().getIdentifier("bg_plain", "drawable", a.getPackageName());
        if (id != 0) img.setImageResource(id);
        // The art is added before the content, so it draws underneath. -1 is MATCH_PARENT on both
        // axes, so art and content both fill the frame.
        f.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // Content's own background is cleared so the art shows through.
        content.setBackgroundColor(0);
        f.addView(content, new FrameLayout.LayoutParams(-1, -1));
        return f;
    }
}
