package com.tormero.fpsmanager;

import android.view.View;
import android.widget.TextView;

/**
 * Carries this row's TextView, index and the shared flag and count arrays into MainActivity's
 * handler. The handler gets that exact view together with the index.
 */
public final class PubgTextClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean[] flags;
    public final int index;
    public final int[] counts;
    public final TextView textView;
    public final String[] names;
    public final String[] labels;

    public PubgTextClickListener(MainActivity activity, boolean[] flags, int index, int[] counts, TextView textView, String[] names, String[] labels) {
        this.activity = activity;
        this.flags = flags;
        this.index = index;
        this.counts = counts;
        this.textView = textView;
        this.names = names;
        this.labels = labels;
    }

    @Override
    public void onClick(View v) {
        activity.toggleKey(flags, index, counts, textView, names, labels, v);
    }
}
