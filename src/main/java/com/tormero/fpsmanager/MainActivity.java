package com.tormero.fpsmanager;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

// SKELETON: to be filled (issue 2)
public class MainActivity extends Activity {
    void _lambda$versionRow$56$com_tormero_fpsmanager_MainActivity(String[][] rows, int[] counts, int index, boolean enabled, Runnable[] actions, View v) {}
    void _lambda$pubgPage$30$com_tormero_fpsmanager_MainActivity(int index, String[] names, int[] values, boolean[] flags, String[] labels, View v) {}
    void _lambda$pubgPage$31$com_tormero_fpsmanager_MainActivity(boolean[] flags, int index, int[] counts, TextView tv, String[] names, String[] labels, View v) {}
}
