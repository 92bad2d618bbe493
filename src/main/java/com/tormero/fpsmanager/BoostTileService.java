package com.tormero.fpsmanager;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.fps.AutoFpsService;
import com.tormero.fpsmanager.ui.Sfx;

/**
 * بلاطة "تعزيز" في لوحة الإعدادات السريعة: تشغيل/إيقاف مراقب الألعاب (AutoFpsService) بلمسة،
 * زي بلاطة الـ FPS مع FpsService. حالتها من AutoFpsService.running.
 */
public class BoostTileService extends TileService {

    private final Handler ui = new Handler(Looper.getMainLooper());

    // A tile may start the process cold: without init the licence reads as valid and the shell has no link.
    @Override public void onCreate() { super.onCreate(); License.init(this); AdbShell.init(this); }
    @Override public void onStartListening() { paint(); }
    @Override public void onTileAdded()      { paint(); }

    private void paint() {
        Tile t = getQsTile();
        if (t == null) return;
        t.setState(AutoFpsService.running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setLabel(I.t("تعزيز"));
        t.setIcon(Icon.createWithResource(this, getResources().getIdentifier("ic_t_boost", "drawable", getPackageName())));
        t.updateTile();
    }

    @Override public void onClick() {
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        if (AutoFpsService.running) {
            BoostActivity.setOn(this, false);
            Sfx.init(this); Sfx.play("off");
            ui.postDelayed(this::paint, 300);
            return;
        }
        if (!Engine.ready()) {
            Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show();
            return;
        }
        BoostActivity.setOn(this, true);
        Sfx.init(this);
        ui.postDelayed(() -> Sfx.play("on"), 300);
        ui.postDelayed(this::paint, 500);
    }
}
