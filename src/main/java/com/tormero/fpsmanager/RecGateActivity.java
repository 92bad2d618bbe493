package com.tormero.fpsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.rec.ProjRecordService;

/**
 * واجهة فحص الصلاحيات قبل التسجيل — Activity.
 * التسلسل: إذن الصوت (في الواجهة) ← صلاحية PROJECT_MEDIA عبر ShizukuShell
 * ← مربع الأندرويد ← يبدأ ProjRecordService ويُغلَق.
 */
public class RecGateActivity extends Activity {
    private static final int REQ_AUDIO = 5;
    private static final int REQ_PROJECTION = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            // Stop here so the projection dialog does not stack over the permission prompt.
            // onRequestPermissionsResult continues the flow.
            return;
        }
        ask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // النتيجة لا تمنع التسجيل (بدون صوت أيضا)، نسأل عن الأبس على أي حال.
        ask();
    }

    private void ask() {
        new Thread(() -> {
            try {
                // This runs off the UI thread because the shell call may block for up to 5000 ms.
                // Its failure is ignored, and the system dialog still opens.
                new ShizukuShell().run(
                        "appops set " + getPackageName() + " PROJECT_MEDIA allow </dev/null 2>&1", 5000L);
            } catch (Throwable ignored) {}
            runOnUiThread(() -> {
                try {
                    startActivityForResult(((MediaProjectionManager) getSystemService(
                            MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQ_PROJECTION);
                } catch (Throwable t) {
                    AppLog.add("rec", "gate: projection dialog failed " + t);
                    // Finish so the empty gate activity does not stay on screen after the dialog
                    // fails.
                    finish();
                }
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PROJECTION && resultCode == RESULT_OK && data != null) {
            SharedPreferences prefs = getSharedPreferences("rec_settings", MODE_PRIVATE);
            int audioSource = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
                    ? ProjRecordService.AUDIO_INTERNAL | ProjRecordService.AUDIO_MIC : ProjRecordService.AUDIO_INTERNAL;
            try {
                startForegroundService(new Intent(this, ProjRecordService.class)
                        .putExtra("code", resultCode).putExtra("data", data)
                        .putExtra("tier", prefs.getInt("tier", 0))
                        .putExtra("audio", audioSource)
                        .putExtra("filter", prefs.getInt("live_filter", -1)));
            } catch (Throwable t) {
                AppLog.add("rec", "gate: start failed " + t);
            }
        } else {
            AppLog.add("rec", "gate: projection result=" + resultCode);
        }
        // The activity always finishes, whether the service started, failed to start, or the user
        // refused.
        finish();
    }
}
