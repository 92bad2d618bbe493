/*
 * Runs a Quick Settings tile that shows and toggles CleanService, reading the static
 * CleanService.running flag for its state, label and icon. A tap needs a valid License and then
 * Engine.ready(). It either sends the stop action or starts the service in the foreground, with
 * options read from the "cleaner_settings" preferences. The notification grant runs on a worker
 * thread because it goes through ShizukuShell, and the start is posted back to the main looper.
 * Both paths repaint after a short delay, because running changes only once the service reacts.
 */
package com.tormero.fpsmanager.clean;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.ShizukuShell;

/** تايل سريع في نوافذ الأندرويد لبدء/إيقاف التنظيف */
public class CleanTileService extends TileService {

    /**
     * Handler on the main looper, so that the repaints and toasts posted from the worker thread
     * run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // A tile may start the process cold: without init the licence reads as valid and the shell has no link.
    @Override public void onCreate() { super.onCreate(); com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this); }
    @Override
    public void onStartListening() { paint(); }

    @Override
    public void onTileAdded() { paint(); }

    private void paint() {
        Tile tile = getQsTile();
        // getQsTile can return null while the tile is not bound, so painting is skipped then.
        if (tile == null) return;
        tile.setState(CleanService.running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(I.t(CleanService.running ? "إيقاف التنظيف" : "تنظيف"));
        tile.setIcon(Icon.createWithResource(this,
                getResources().getIdentifier("ic_t_clean", "drawable", getPackageName())));
        tile.updateTile();
    }

    @Override
    public void onClick() {
        // Without a valid license the tap ends here, and nothing is started or repainted.
        if (!License.ok()) { License.deny(this); License.openCode(this); return; }
        if (CleanService.running) {
            startService(new Intent(this, CleanService.class).setAction(CleanService.ACT_STOP));
            // The delay gives CleanService time to handle the stop action and clear running before
            // the tile is redrawn.
            ui.postDelayed(this::paint, 500);
            return;
        }
        if (!Engine.ready()) {
            Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show();
            return;
        }
        final SharedPreferences sp =
                getSharedPreferences("cleaner_settings", MODE_PRIVATE);
        new Thread(() -> {
            // نمنح إذن الإشعارات بأمر الشل لو مش ممنوح
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // A failed grant is ignored: cleaning still starts, and only its result
                // notification may not appear.
                try { new ShizukuShell().run(
                        "pm grant " + getPackageName() + " android.permission.POST_NOTIFICATIONS"); } catch (Throwable ignored) {}
            }
            ui.post(() -> {
                try {
                    Intent it = new Intent(this, CleanService.class)
                            .putExtra(CleanService.EX_GAMES, sp.getBoolean("include_games", false))
                            .putExtra(CleanService.EX_DEEP, sp.getBoolean("deep_clean2", true))
                            .putExtra(CleanService.EX_FORCE, sp.getBoolean("force_stop", false))
                            .putExtra(CleanService.EX_HIDE, true);
                    // startForegroundService obliges CleanService to enter the foreground quickly.
                    // Any exception here, such as a refused start, is shown in a toast with just
                    // its class name.
                    startForegroundService(it);
                    Toast.makeText(this, I.t("بدأ التنظيف، النتيجة في إشعار"), Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Toast.makeText(this, I.t("التنظيف ما بدأش: ") + t.getClass().getSimpleName(),
                            Toast.LENGTH_LONG).show();
                }
                ui.postDelayed(this::paint, 600);
            });
        }).start();
    }
}
