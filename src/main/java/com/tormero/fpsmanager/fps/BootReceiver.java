package com.tormero.fpsmanager.fps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** يُحيي مراقب الألعاب عند إقلاع الجهاز — حسب المفتاح auto. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        com.tormero.fpsmanager.adb.AdbShell.init(ctx);   // boot starts the process cold
        try {
            // المفتاح auto مفعّل افتراضياً
            SharedPreferences sp = ctx.getSharedPreferences("fpsov", Context.MODE_PRIVATE);
            // A missing key counts as on. Any start failure is swallowed.
            if (sp.getBoolean("auto", true))
                ctx.startForegroundService(new Intent(ctx, AutoFpsService.class));
        } catch (Throwable ignored) {}
    }
}
