package com.tormero.fpsmanager;

import android.view.View;

/**
 * Binds one option row's index and the shared arrays to the click. The arrays are stored as given,
 * not copied, so MainActivity sees any later edits to them.
 */
public final class PubgOptionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final String[] names;
    public final int[] values;
    public final boolean[] flags;
    public final String[] labels;

    public PubgOptionClickListener(MainActivity activity, int index, String[] names, int[] values, boolean[] flags, String[] labels) {
        this.activity = activity;
        this.index = index;
        this.names = names;
        this.values = values;
        this.flags = flags;
        this.labels = labels;
    }

    @Override
    public void onClick(View v) {
        activity.writeValue(index, names, values, flags, labels, v);
    }
}
