/*
 * Takes one screenshot per tap from a Quick Settings tile. onClick first offers the shot to
 * PairCodeService.shot and stops there when that returns true. Otherwise it needs Engine.ready,
 * then runs screencap through the Shizuku shell on a worker thread. The shell saves a timestamped
 * PNG and asks the media scanner to index it. A toast reports the result, and paint resets the
 * tile to inactive with its label and icon after each attempt.
 */
package com.tormero.fpsmanager.rec;

import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.adb.PairCodeService;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Quick Settings tile: one tap takes a screenshot, through the wireless-adb
// path if it handles it, else via Shizuku shell (screencap) saved to
// Pictures/Screenshots.
public class ShotTileService extends TileService {
    /**
     * This handler is bound to the main looper, so the worker thread can post toasts and tile
     * repaints to the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override public void onCreate() { super.onCreate(); com.tormero.fpsmanager.adb.AdbShell.init(this); }   // a tile may start the process cold
    @Override public void onStartListening() { paint(); }
    @Override public void onTileAdded() { paint(); }

    private void paint() {
        Tile t = getQsTile();
        if (t == null) return;
        t.setState(Tile.STATE_INACTIVE);
        t.setLabel(I.t("لقطة"));
        // The icon is looked up by resource name at run time rather than through a generated R
        // constant.
        int res = getResources().getIdentifier("ic_t_shot", "drawable", getPackageName());
        t.setIcon(Icon.createWithResource(this, res));
        t.updateTile();
    }

    @Override public void onClick() {
        // try the wireless-adb path first
        if (PairCodeService.shot()) {
            ui.postDelayed(this::paint, 400);
            return;
        }
        if (!Engine.ready()) {
            Toast.makeText(this, I.t("محتاج ربط"), Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(() -> {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String path = "/sdcard/Pictures/Screenshots/120fps_" + ts + ".png";
            boolean ok = false;
            try {
                // The && chain skips screencap and the scan broadcast if an earlier step fails.
                // The ls after ; runs either way.
                ShellResult r = new ShizukuShell().run(
                        "mkdir -p /sdcard/Pictures/Screenshots && screencap -p " + path
                        + " && am broadcast -a android.intent.action.MEDIA_SCANNER_SCAN_FILE"
                        + " -d file://" + path + " >/dev/null 2>&1; ls -l " + path, 9000);
                // Success means the shell output contains the saved path, as printed by ls -l. A
                // null result or a thrown error counts as failure.
                ok = r != null && r.out != null && r.out.contains(path);
            } catch (Throwable e) { ok = false; }
            final boolean fok = ok;
            ui.post(() -> Toast.makeText(this,
                    I.t(fok ? "اللقطة اتحفظت في الصور" : "مقدرتش آخد اللقطة"),
                    Toast.LENGTH_LONG).show());
            ui.postDelayed(this::paint, 300);
        }, "shot").start();
    }
}
