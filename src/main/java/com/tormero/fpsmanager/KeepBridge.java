package com.tormero.fpsmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormero.fpsmanager.core.AppLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Re-applies the saved keep values once the game has closed.
 * Never throws into the caller.
 */
public final class KeepBridge {

    // Game packages handled by the keep engine.
    public static final String[] GAME_PKGS = {
            "com.tencent.ig", "com.tencent.igfit",
            "com.pubg.krmobile", "com.vng.pubgmobile", "com.pubg.imobile",
            "com.rekoo.pubgm", "com.tencent.tmgp.pubgmhd",
    };

    private KeepBridge() {}

    /** Same as gameClosed(), checked for the given package. */
    public static boolean gameClosed(String pkg) {
        // SavWrite.PK is shared state, so it is swapped only for this one check and restored even
        // if the check throws.
        String prev = SavWrite.PK;
        SavWrite.PK = pkg;
        try {
            return gameClosed();
        } finally {
            SavWrite.PK = prev;
        }
    }

    /** True once the game process has fully exited. */
    public static boolean gameClosed() {
        try {
            return PubgCfg.runningState() == 0;
        } catch (Throwable t) {
            // An unknown state counts as still running, so nothing is written while the game may
            // hold the file.
            return false;
        }
    }

    /**
     * If keep is on and the file no longer holds the saved keep values, re-apply the saved
     * keep map through SavWrite.write. No-op otherwise. Never throws.
     */
    public static void reapply(Context context, String pkg) {
        String prev = SavWrite.PK;
        try {
            // A null or empty pkg leaves the current SavWrite.PK in use.
            if (pkg != null && !pkg.isEmpty()) SavWrite.PK = pkg;
            SharedPreferences sp = context.getSharedPreferences("pubgcfg", Context.MODE_PRIVATE);
            if (!sp.getBoolean("keep_on", false)) return;
            // Only re-apply if what we last activated keep for IS the game being played now —
            // never write one game's keep values into another game.
            String keepPk = sp.getString("keep_pk", "com.tencent.ig");
            if (!keepPk.equals(SavWrite.PK)) {
                AppLog.add("KEEP", "skipped: last activation was for " + keepPk);
                return;
            }
            String map = sp.getString("keep_map", "");
            if (map.isEmpty()) return;

            // Verify the FILE actually holds the target before re-writing.
            LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
            // The format is "key=int,key=int". Items without exactly one '=' are skipped. A
            // non-numeric value throws, which the outer catch logs, and nothing is written.
            for (String item : map.split(",")) {
                String[] kv = item.split("=");
                if (kv.length == 2) values.put(kv[0], Integer.parseInt(kv[1]));
            }
            // One file read for the whole verify.
            byte[] blob = SavWrite.readBytes();
            if (blob == null || values.isEmpty()) return;
            boolean inSync = true;
            StringBuilder diff = new StringBuilder();
            for (Map.Entry<String, Integer> t : values.entrySet()) {
                List<SavWrite.Hit> hits = SavWrite.findInt(blob, t.getKey());
                // Only the first hit is compared, and a missing key counts as -1. For example,
                // target 90 with the file holding 60 logs "key=60".
                int actual = hits.isEmpty() ? -1 : hits.get(0).val;
                if (actual != t.getValue()) {
                    inSync = false;
                    diff.append(t.getKey()).append('=').append(actual).append(' ');
                }
            }
            if (inSync) {
                AppLog.add("KEEP", "after game close: file already holds target, nothing to do");
                return;
            }

            AppLog.add("KEEP", "after game close: file differs (" + diff + "), re-writing " + map);
            String result = SavWrite.write(context, values);
            // This sentinel means the write waits for a user confirmation.
            if (result.equals(SavWrite.NEED_CONFIRM)) {
                // A leftover game process — never auto-confirm; leave it for the user.
                AppLog.add("KEEP", "skipped: leftover game process, not auto-confirming");
            } else {
                AppLog.add("KEEP", "result: " + result.split("\n")[0]);
            }
        } catch (Throwable t) {
            AppLog.add("KEEP", "error " + t);
        } finally {
            SavWrite.PK = prev;
        }
    }
}
