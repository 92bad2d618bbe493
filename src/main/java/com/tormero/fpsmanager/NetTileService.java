package com.tormero.fpsmanager;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class NetTileService extends TileService {
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A tile may start the process cold: without init the licence reads as valid and the shell has no link.
    @Override public void onCreate() { super.onCreate(); com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this); }
    @Override
    public void onStartListening() {
        paint();
    }

    @Override
    public void onTileAdded() {
        paint();
    }

    private void paint() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        boolean running = NetVpnService.running;
        tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(I.t("تسريع الشبكة"));
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(I.t(running
                    ? (NetVpnService.mode.equals("browse") ? "شغال: تصفح" : "شغال: ألعاب")
                    : "واقف"));
        }
        tile.setIcon(Icon.createWithResource(this, getResources().getIdentifier("ic_t_net", "drawable", getPackageName())));
        tile.updateTile();
    }

    @Override
    public void onClick() {
        // An unlicensed tap only opens the code screen and leaves the VPN state unchanged.
        if (!License.ok()) {
            License.deny(this);
            License.openCode(this);
            return;
        }
        if (NetVpnService.running) {
            startService(new Intent(this, NetVpnService.class).setAction(NetVpnService.ACTION_STOP));
            // Stopping is asynchronous, so the tile is repainted at 0.5 s and again at 1.5 s to
            // pick up the running flag once it flips.
            handler.postDelayed(this::paint, 500);
            handler.postDelayed(this::paint, 1500);
        } else {
            boolean prepared;
            try {
                // prepare returns null only when VPN consent is already granted. Otherwise
                // NetBoostActivity is opened to ask for it.
                prepared = VpnService.prepare(this) == null;
                if (prepared) {
                    // آخر وضع مستعمل.
                    String last = getSharedPreferences("netboost", MODE_PRIVATE).getString("lastMode", "game");
                    startForegroundService(new Intent(this, NetVpnService.class).putExtra("mode", last));
                }
            } catch (Throwable t) {
                // A throw from prepare or from starting the service is handled like missing
                // consent.
                prepared = false;
            }
            if (prepared) {
                handler.postDelayed(this::paint, 800);
                handler.postDelayed(this::paint, 2000);
            } else {
                Intent intent = new Intent(this, NetBoostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // On API 34+ the PendingIntent overload is tried through reflection. Any
                        // failure falls through to the Intent overload below.
                        TileService.class.getMethod("startActivityAndCollapse", PendingIntent.class)
                                .invoke(this, pendingIntent);
                        return;
                    } catch (Throwable ignored) {
                    }
                }
                startActivityAndCollapse(intent);
            }
        }
    }
}
