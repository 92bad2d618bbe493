package com.tormero.fpsmanager;

import android.view.View;

/**
 * Binds one version row's index and enabled state to the click. The row, count and action arrays
 * are kept by reference, so the handler reads their current contents.
 */
public final class VersionRowClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[][] rows;
    public final int[] counts;
    public final int index;
    public final boolean enabled;
    public final Runnable[] actions;

    public VersionRowClickListener(MainActivity activity, String[][] rows, int[] counts, int index, boolean enabled, Runnable[] actions) {
        this.activity = activity;
        this.rows = rows;
        this.counts = counts;
        this.index = index;
        this.enabled = enabled;
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        activity.pickVersion(rows, counts, index, enabled, actions, v);
    }
}
