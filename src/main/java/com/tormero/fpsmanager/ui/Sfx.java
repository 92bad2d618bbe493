/*
 * A static sound and haptic helper. init loads each named raw resource into one SoundPool, and a
 * load listener marks each sound ready once it loads. play checks that sound is enabled and that
 * neither recording flag is set. It then plays the ready sound when the ringer is normal and
 * vibrates unless the ringer is silent. play does nothing before init.
 */
package com.tormero.fpsmanager.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

/** أصوات واجهة عملية (تاب/نجاح/فشل/تأكيد/تشغيل/إيقاف) مع اهتزاز. */
public final class Sfx {
    private static SoundPool pool; private static final Map<String,Integer> ids = new HashMap<>();
    private static final Map<String,Boolean> ready = new HashMap<>();
    private static Context app;
    private static final String[] NAMES = {"sfx_tap","sfx_success","sfx_fail","sfx_restore","sfx_on","sfx_off"};

    private Sfx() {}

    public static synchronized void init(Context c) {
        // Later calls return at once, so the first call's application context and pool are kept.
        if (pool != null) return;
        app = c.getApplicationContext();
        // At most three of these sounds play together.
        pool = new SoundPool.Builder().setMaxStreams(3)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        final Map<Integer,String> byId = new HashMap<>();
        pool.setOnLoadCompleteListener((sp, i, s) -> {
            if (s == 0) {
                synchronized (Sfx.class) { ready.put(byId.get(i), true); }
            }
        });
        for (String n : NAMES) {
            // getIdentifier returns 0 when no such raw resource exists, and that name is skipped,
            // so playing it can only vibrate.
            int res = app.getResources().getIdentifier(n, "raw", app.getPackageName());
            if (res != 0) { int id = pool.load(app, res, 1); ids.put(n, id); byId.put(id, n); }
        }
    }

    public static boolean enabled(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("sound", true);
    }
    public static void setEnabled(Context c, boolean v) {
        c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("sound", v).apply();
    }

    /**
     * Timings are in ms and alternate off and on, starting with a 0 delay; "success" buzzes 14,
     * pauses 50, then buzzes 22. "on" and "off" use the default.
     */
    private static long[] pattern(String n) {
        switch (n) {
            case "tap": return new long[]{0,12};
            case "success": return new long[]{0,14,50,22};
            case "fail": return new long[]{0,35,60,35};
            case "restore": return new long[]{0,22};
            default: return new long[]{0,16};
        }
    }

    /** يشغّل المؤثر + الاهتزاز لو الميزة مفعّلة وما في تسجيل شاشة شغّال. */
    public static void play(String name) {
        // Any error is swallowed, so a failed sound or vibration never reaches the caller.
        try {
            if (app == null || !enabled(app)) return;
            if (com.tormero.fpsmanager.rec.RecordService.running || com.tormero.fpsmanager.rec.ProjRecordService.running) return; // ما يشوّش بالتسجيل
            android.media.AudioManager am = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            if (mode == android.media.AudioManager.RINGER_MODE_NORMAL && pool != null) {
                // Keys get the "sfx_" prefix, so play("tap") looks up "sfx_tap"; the sound plays
                // only once its load has succeeded.
                Integer id = ids.get("sfx_" + name); Boolean ok = ready.get("sfx_" + name);
                if (id != null && ok != null && ok) pool.play(id, 0.7f, 0.7f, 1, 0, 1f);
            }
            // أي وضع غير صامت تماماً -> اهتزاز
            if (mode != android.media.AudioManager.RINGER_MODE_SILENT) {
                Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of -1 plays the pattern once.
                if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createWaveform(pattern(name), -1),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
        } catch (Throwable ignored) {}
    }
}
