/*
 * Looks up a country and ISP label for an IP address from a public JSON geolocation service over
 * HTTPS. Every answer is stored in a static map guarded by the class lock, including empty results
 * from failures. cached only reads that map and never uses the network.
 */
package com.tormero.fpsmanager.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * تخمين موقع السيرفر من عنوان IP بطلب HTTPS واحد، والنتيجة تتخزن.
 */
public final class GeoIp {

    private GeoIp() {}

    private static final Map<String, String> cache = new HashMap<>();

    /** نتيجة مخزنة فقط (بدون شبكة) */
    public static synchronized String cached(String ip) {
        return ip == null ? "" : cache.getOrDefault(ip, "");
    }

    /** يرجع «البلد / مزوّد الخدمة». فاضي لو فشل — لا يرمي استثناء */
    public static String info(String ip) {
        if (ip == null || ip.isEmpty()) return "";
        // Locking covers only the lookup and the store, so the network call runs unlocked. Two
        // threads may then fetch the same IP at once, and the last put wins.
        synchronized (GeoIp.class) {
            String hit = cache.get(ip);
            if (hit != null) return hit;
        }
        String out = "";
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://ipwho.is/" + ip).openConnection();
            // These timeouts cap the connect step at 2.5 s and each read wait at 2.5 s.
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    // Reading stops after 4000 characters have been gathered, though the last line
                    // may pass that. Cut-off JSON then fails to parse, and the result is "".
                    String ln; while ((ln = r.readLine()) != null && sb.length() < 4000) sb.append(ln);
                }
                JSONObject j = new JSONObject(sb.toString());
                if (j.optBoolean("success", false)) {
                    String country = j.optString("country", "");
                    JSONObject conn = j.optJSONObject("connection");
                    String isp = conn != null ? conn.optString("isp", "") : "";
                    // For example, country X and isp Y give "X / Y"; if only one of them is
                    // present, that one is returned alone; if neither is, the result is "".
                    out = country.isEmpty() ? isp : (isp.isEmpty() ? country : country + " / " + isp);
                }
            }
            c.disconnect();
        } catch (Throwable ignored) { out = ""; }
        // An empty result is cached like a real one, so an IP that failed once is not looked up
        // again.
        synchronized (GeoIp.class) { cache.put(ip, out); }
        return out;
    }
}
