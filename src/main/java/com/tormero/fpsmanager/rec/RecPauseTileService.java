package com.tormero.fpsmanager.rec;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;

/**
 * زر «إيقاف التسجيل مؤقتاً/استئنافه» في لوحة الإعدادات السريعة.
 * يتطلب ترخيصاً صالحاً.
 */
public class RecPauseTileService extends TileService {

    // A tile may start the process cold: without init the licence reads as valid and the shell has no link.
    @Override public void onCreate() { super.onCreate(); com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this); }
    @Override
    public void onStartListening() { paint(); }

    @Override
    public void onTileAdded() { paint(); }

    private void paint() {
        Tile t = getQsTile();
        if (t == null) return;
        // Either recording service counts. With neither running, the tile is shown as unavailable.
        boolean recording = RecordService.running || ProjRecordService.running;
        boolean paused = RecordService.paused || ProjRecordService.paused;
        // Active means paused, so the tile lights while recording is on hold.
        t.setState(!recording ? Tile.STATE_UNAVAILABLE
                : paused ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setLabel(I.t(paused ? "كمّل التسجيل" : "إيقاف مؤقت"));
        // أيقونة التشغيل أثناء الإيقاف المؤقت، وإلا أيقونة الإيقاف المؤقت
        t.setIcon(Icon.createWithResource(this,
                getResources().getIdentifier(paused ? "ic_t_play" : "ic_t_pause",
                        "drawable", getPackageName())));
        t.updateTile();
    }

    @Override
    public void onClick() {
        // Without a valid licence the tap does nothing but open the code screen.
        if (!License.ok()) {
            License.deny(this);
            License.openCode(this);
            return;
        }
        ProjRecordService svc = ProjRecordService.inst;
        RecordService gsvc = RecordService.inst;
        // The projection service wins when both instances exist.
        if (svc != null) svc.togglePause();
        else if (gsvc != null) gsvc.togglePause();
        // Repaint right away so the tile reflects the toggle without waiting for the next
        // listening callback.
        paint();
    }
}
