/*
 * Runs a Quick Settings tile that switches the FPS overlay service on and off for the game package
 * saved by the app. paint() copies FpsService.running into the tile state, and the tile is
 * repainted when it becomes visible, when it is added and after each toggle. onClick() checks the
 * licence first and stops the service if it is running. Otherwise it needs Engine.ready() and a
 * saved package, and it tries to grant the overlay permission on a worker thread. Back on the main
 * thread it either opens the overlay settings screen or starts the service in the foreground.
 */
package com.tormero.fpsmanager.fps;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.ui.Sfx;

/** بلاطة في لوحة الإعدادات السريعة: تبديل عدّاد FPS بلمسة. */
public class FpsTileService extends TileService {

    /**
     * Main-thread handler: the worker thread in onClick posts its Toast, activity launch and
     * service start back through it, and the delayed sounds and repaints also run on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // A tile may start the process cold: without init the licence reads as valid and the shell has no link.
    @Override public void onCreate() { super.onCreate(); com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this); }
    @Override public void onStartListening() { paint(); }
    @Override public void onTileAdded()      { paint(); }

    private void paint() {
        // getQsTile() is null while the tile is not bound, so painting is skipped then.
        Tile t = getQsTile();
        if (t == null) return;
        t.setState(FpsService.running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setLabel(I.t("عداد FPS"));
        // The icon is looked up by resource name at run time, not through a generated R constant.
        int id = getResources().getIdentifier("ic_tile", "drawable", getPackageName());
        t.setIcon(Icon.createWithResource(this, id));
        t.updateTile();
    }

    @Override public void onClick() {
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        if (FpsService.running) {
            stopService(new Intent(this, FpsService.class));
            Sfx.init(this); Sfx.play("off");
            // paint() reads FpsService.running, so the repaint waits 300 ms to give the stop time
            // to take effect before the tile shows inactive.
            ui.postDelayed(this::paint, 300);
            return;
        }
        if (!Engine.ready()) {
            Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show();
            return;
        }
        // The game package is stored by the app in the "ui" preferences under "pkg"; null means no
        // game has been chosen yet.
        final String pkg = getSharedPreferences("ui", MODE_PRIVATE).getString("pkg", null);
        if (pkg == null) {
            Toast.makeText(this, I.t("افتح التطبيق واختار لعبة الأول"), Toast.LENGTH_LONG).show();
            return;
        }
        // The shell command may block, so it runs off the main thread.
        new Thread(() -> {
            // If overlay permission is missing, it tries to allow SYSTEM_ALERT_WINDOW for its own
            // package through the shell; any failure is swallowed because the permission is
            // checked again below.
            if (!Settings.canDrawOverlays(FpsTileService.this)) {
                try { new ShizukuShell().run("appops set " + getPackageName()
                        + " SYSTEM_ALERT_WINDOW allow"); } catch (Throwable ignored) {}
            }
            ui.post(() -> {
                // Second check after the grant attempt: if it is still missing, the user is sent
                // to this package's overlay settings. NEW_TASK is set because the launch comes
                // from a service, and a Toast is shown if the launch throws.
                if (!Settings.canDrawOverlays(FpsTileService.this)) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { startActivityAndCollapse(i); }
                    catch (Throwable ignored) {
                        Toast.makeText(FpsTileService.this, I.t("اسمح بالظهور فوق التطبيقات من إعدادات التطبيق"),
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // The chosen package is handed to FpsService as the "pkg" extra; the sound follows
                // 300 ms later and the tile repaint 500 ms later.
                startForegroundService(new Intent(FpsTileService.this, FpsService.class)
                        .putExtra("pkg", pkg));
                Sfx.init(FpsTileService.this);
                ui.postDelayed(() -> Sfx.play("on"), 300);
                ui.postDelayed(this::paint, 500);
            });
        }).start();
    }
}
