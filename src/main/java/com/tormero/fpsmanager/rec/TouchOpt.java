/*
 * Turns on the system show_touches setting for a recording when the rec_settings preference asks
 * for it, and puts the earlier value back afterwards. begin stores the prior value in touch_prev
 * only when no value is stored yet, so a second begin before end keeps the real original. end
 * writes the stored value back and removes the key, and does nothing when the key is absent.
 * Errors in either method are logged and swallowed.
 */
package com.tormero.fpsmanager.rec;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.ShizukuShell;

public class TouchOpt {
    public static void begin(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences("rec_settings", Context.MODE_PRIVATE);
            if (!sp.getBoolean("show_touches", false)) return;
            ShizukuShell sh = new ShizukuShell();
            String prev = sh.run("settings get system show_touches </dev/null 2>&1", 5000).out.trim();
            if (!sp.contains("touch_prev"))
                sp.edit().putString("touch_prev", prev.equals("1") ? "1" : "0").apply();
            AppLog.add("rec", "show_touches was " + prev + " -> 1");
            sh.run("settings put system show_touches 1 </dev/null 2>&1", 5000);
        } catch (Throwable t) { AppLog.add("rec", "show_touches begin failed " + t); }
    }
    public static void end(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences("rec_settings", Context.MODE_PRIVATE);
            // When begin returned early, no key exists and the setting is left alone. A key left
            // over from an earlier unfinished session is restored here.
            if (!sp.contains("touch_prev")) return;
            String prev = sp.getString("touch_prev", "0");
            new ShizukuShell().run("settings put system show_touches " + prev + " </dev/null 2>&1", 5000);
            sp.edit().remove("touch_prev").apply();
            AppLog.add("rec", "show_touches restored to " + prev);
        } catch (Throwable t) { AppLog.add("rec", "show_touches restore failed " + t); }
    }
}
