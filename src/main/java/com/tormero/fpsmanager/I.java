package com.tormero.fpsmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;

/**
 * Lightweight Arabic/English switch. With no saved choice the default follows the phone's
 * language; when English is selected, any Arabic string passed through t() is swapped for
 * its English counterpart.
 */
public final class I {
    private static volatile boolean en = false;
    private static HashMap<String, String> map;

    /**
     * An explicit saved choice always wins; if reading preferences fails, the current flag is left
     * unchanged.
     */
    public static void init(Context c) {
        try {
            String v = c.getSharedPreferences("lang", Context.MODE_PRIVATE).getString("l", null);
            // Default follows the PHONE's language: Arabic phone -> Arabic UI, anything else -> English UI.
            // An explicit saved choice always wins over this device-language default.
            if (v == null) en = !arabicPhone();
            else en = "en".equals(v);
        } catch (Throwable ignored) {}
    }

    // True when the phone/system language is Arabic (any Arabic locale). Unknown => Arabic.
    private static boolean arabicPhone() {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList ll = Resources.getSystem().getConfiguration().getLocales();
                // The first locale with a non-empty language decides; an empty list or blank
                // languages count as Arabic.
                for (int i = 0; i < ll.size(); i++) {
                    String lang = ll.get(i).getLanguage();
                    if (lang != null && lang.length() > 0) return "ar".equalsIgnoreCase(lang);
                }
                return true;
            } else {
                String lang = Locale.getDefault().getLanguage();
                return lang == null || lang.length() == 0 || "ar".equalsIgnoreCase(lang);
            }
        } catch (Throwable ig) { return true; }
    }
    public static boolean isEn() { return en; }
    public static void set(Context c, boolean english) {
        // commit() writes to disk before the flag flips, so a read right after sees the same
        // choice.
        c.getSharedPreferences("lang", Context.MODE_PRIVATE).edit().putString("l", english ? "en" : "ar").commit();
        en = english;
    }
    public static String t(String ar) {
        // Rebranding runs after translation, so it applies to Arabic and English output alike.
        return brand(tr(ar));
    }

    // Any surfaced "Shizuku" shows as "Perms Plus" in both languages.
    private static String brand(String s) {
        if (s == null || s.indexOf("Shizuku") < 0) return s;
        return s.replace("Shizuku", "Perms Plus");
    }

    private static String tr(String ar) {
        if (!en) return ar;
        if (map == null) {
            synchronized (I.class) {
                // The map is filled in a local and assigned last; the second check under the lock
                // stops a racing thread from building it twice.
                if (map == null) {
                    HashMap<String, String> m = new HashMap<>();
                    String[] p = I18nData.P;
                    // Entries are Arabic/English pairs; an odd trailing entry is ignored and a
                    // repeated key keeps its last value.
                    for (int i = 0; i + 1 < p.length; i += 2) m.put(p[i], p[i + 1]);
                    map = m;
                }
            }
        }
        String e = map.get(ar);
        // Strings with no English entry come back unchanged.
        return e != null ? e : ar;
    }
}
