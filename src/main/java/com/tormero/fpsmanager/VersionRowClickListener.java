package com.tormero.fpsmanager;

import android.view.View;

/**
 * Binds one version row's index and enabled state to the click. The row, selection and refresh arrays
 * are kept by reference, so the handler reads their current contents.
 */
public final class VersionRowClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[][] rows;
    public final int[] selected;
    public final int index;
    public final boolean enabled;
    public final Runnable[] refresh;

    public VersionRowClickListener(MainActivity activity, String[][] rows, int[] selected, int index, boolean enabled, Runnable[] refresh) {
        this.activity = activity;
        this.rows = rows;
        this.selected = selected;
        this.index = index;
        this.enabled = enabled;
        this.refresh = refresh;
    }

    @Override
    public void onClick(View v) {
        activity.pickVersion(rows, selected, index, enabled, refresh, v);
    }
}
