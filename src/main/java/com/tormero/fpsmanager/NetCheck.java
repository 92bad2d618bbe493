package com.tormero.fpsmanager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class NetCheck {
    private NetCheck() {}

    // تحذير تقريبي عند 2.4GHz أو إشارة ضعيفة. null = لا داعي للقلق.
    public static String warning(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            // An RSSI of -127 or lower is treated as no usable Wi-Fi reading, so no warning is
            // produced.
            if (info == null || info.getRssi() <= -127) {
                return null; // ليس على واي فاي / غير معروف
            }
            int freq = info.getFrequency();
            int rssi = info.getRssi();
            StringBuilder sb = new StringBuilder();
            // Any frequency from 1 to 2999 MHz counts as the 2.4GHz band. A value of 0 or below
            // means unknown and is skipped.
            if (freq > 0 && freq < 3000) {
                sb.append(I.t("أنت على واي فاي 2.4GHz. حوّل لشبكة 5GHz (لو الراوتر "
                        + "بيدعمها) قبل اللعب، غالبا بتقلل التقطيع.")); // 2.4GHz = 2400..2500
            }
            // The comparison is strict, so -70 dBm passes and -71 dBm warns.
            if (rssi < -70) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(I.t("الإشارة ضعيفة (")).append(rssi).append(I.t(" dBm). "
                        + "قرّب من الراوتر قبل اللعب."));
            }
            return sb.length() == 0 ? null : sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
