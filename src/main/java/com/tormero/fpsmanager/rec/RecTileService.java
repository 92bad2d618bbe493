package com.tormero.fpsmanager.rec;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;
import com.tormero.fpsmanager.RecGateActivity;

public class RecTileService extends TileService {

    // A tile may start the process cold: without init the licence reads as valid and the shell has no link.
    @Override public void onCreate() { super.onCreate(); com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this); }
    @Override public void onStartListening() { paint(); }
    @Override public void onTileAdded() { paint(); }

    private void paint() {
        Tile t = getQsTile();
        if (t == null) return;

        // Active while either recording service is running
        boolean on = RecordService.running || ProjRecordService.running;
        t.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Arabic label, passed through the app's translator
        t.setLabel(I.t(on ? "إيقاف التسجيل" : "تسجيل الشاشة"));
        // Tile icon looked up by name (ic_t_rec)
        int idR = getResources().getIdentifier("ic_t_rec", "drawable", getPackageName());
        t.setIcon(android.graphics.drawable.Icon.createWithResource(this, idR));
        t.updateTile();
    }

    @Override public void onClick() {
        // Paid feature: without a valid license, deny and open the code screen.
        if (!License.ok()) {
            License.deny(this);
            License.openCode(this);
            return;
        }

        // Stop whichever recording service is running
        if (ProjRecordService.running) {
            startService(new Intent(this, ProjRecordService.class).setAction("com.tormero.fpsmanager.PREC_STOP"));
            paint();
            return;
        }

        if (RecordService.running) {
            startService(new Intent(this, RecordService.class).setAction("com.tormero.fpsmanager.REC_STOP"));
            paint();
            return;
        }

        // Not recording: open the gate activity, which handles permissions before starting.
        Intent gate = new Intent(this, RecGateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // API 34+: collapse the shade into the activity via the PendingIntent overload.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // Request code 9 with FLAG_UPDATE_CURRENT reuses and refreshes the same
                // PendingIntent on every click.
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                        this, 9, gate, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
                // Looked up by reflection so this builds against SDKs lacking the overload. Any
                // failure falls through to the Intent form.
                TileService.class.getMethod("startActivityAndCollapse", android.app.PendingIntent.class).invoke(this, pi);
                return;
            } catch (Throwable ignored) { /* fall back to the Intent overload below */ }
        }
        // The Intent overload is deprecated. The annotation on this local suppresses the warning.
        @SuppressWarnings("deprecation") Intent legacy = gate;
        startActivityAndCollapse(legacy);
    }
}
