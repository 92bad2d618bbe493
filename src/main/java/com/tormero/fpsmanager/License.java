package com.tormero.fpsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Code-based activation bound to a random install id. Token = "body.sig"; body is
 * base64url JSON {d(device), e(expiry ms), t(issued ms)} signed with ECDSA
 * (SHA256withECDSA) and verified against a public key received from the server
 * over HTTPS and then cached. A token stops being accepted 7 days after it was issued,
 * so the server has to be reached regularly to refresh it.
 */
public final class License {

    static final String DEF_URL = "https://license.example"; // this install's server URL
    private static final long GRACE_MS = 7L * 24 * 3600 * 1000;
    private static final long CHECK_MS = 6L * 3600 * 1000; // auto-check at most every 6h

    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static Context app;
    public static volatile boolean clockWarn = false; // user's clock is wrong (detected locally)

    public interface Cb { void done(boolean ok, String message); }

    public static void init(Context ctx) { app = ctx.getApplicationContext(); }

    private static SharedPreferences sp() { return app.getSharedPreferences("license", Context.MODE_PRIVATE); }

    /** Server URL: value stored by config(), else the compiled default. */
    public static String url() {
        // Trailing slashes are stripped so url() + "/api/..." has a single slash. An empty stored
        // value disables gating.
        String u = (app != null) ? sp().getString("url", DEF_URL) : DEF_URL;
        return u == null ? "" : u.trim().replaceAll("/+$", "");
    }

    /** Gating is active whenever a server URL is configured. */
    public static boolean enabled() { return app != null && !url().isEmpty(); }

    // ---------- device ----------
    public static synchronized String device() {
        String d = sp().getString("dev", null);
        if (d == null) { d = java.util.UUID.randomUUID().toString(); sp().edit().putString("dev", d).apply(); }
        return d;
    }

    // ---------- state: 0 ok, 1 need code, 2 expired, 3 stopped, 4 token not verifiable ----------
    public static int state() {
        if (!enabled()) return 0;
        String tok = sp().getString("tok", null);
        if (tok == null) {
            String why = sp().getString("why", "");
            if (why.equals("expired")) return 2;
            return why.length() > 0 ? 3 : 1;
        }
        try {
            // The signature covers the base64url body text exactly as stored, so it is verified
            // before the body is decoded or trusted.
            String[] parts = tok.split("\\.");
            if (parts.length != 2) return 4;
            String pub = sp().getString("pub", null);
            if (pub == null) return 4;
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.DEFAULT)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pk);
            v.update(parts[0].getBytes("UTF-8"));
            // The signature half is decoded with DEFAULT flags while the body uses URL_SAFE.
            if (!v.verify(der(Base64.decode(parts[1], Base64.DEFAULT)))) return 4;
            JSONObject p = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
            // Binds the token to this install: a token issued for another device id is rejected as
            // unverifiable, not as expired.
            if (!device().equals(p.optString("d"))) return 4;
            long now = System.currentTimeMillis();
            long e = p.optLong("e", 0), t = p.optLong("t", 0), seen = sp().getLong("seen", 0);
            if (e <= 0) return 2; // no expiry in the token: treat as expired
            // clock check: the user's clock can lie.
            // If it's >5 min behind the newest clock we've seen, DON'T let that extend life.
            if (now < seen - 5L * 60 * 1000) { clockWarn = true; now = seen; } else clockWarn = false;
            // clock jumped forward more than 30 days: move the stored floor forward
            if (now > seen + 30L * 24 * 3600 * 1000) sp().edit().putLong("seen", now).apply();
            // Once the clock moves past the expiry, a time set back later cannot revive the token,
            // because of the stored floor.
            if (now >= e) return 2;
            // A token with t = 0 skips the issued-age check. Otherwise it lapses GRACE_MS after
            // issue even when e is later.
            if (t > 0 && now > t + GRACE_MS) return 4; // token issued too long ago
            // Reached only on success, so a failing token never raises the floor here.
            sp().edit().putLong("seen", Math.max(now, seen)).apply();
            return 0;
        } catch (Throwable th) { return 4; }
    }
    /**
     * Any state other than 0 means not allowed, including a token that could not be verified.
     */
    public static boolean ok() { return state() == 0; }

    /**
     * Converts a raw r||s signature (two equal halves) into the ASN.1 DER SEQUENCE of two INTEGERs
     * that Signature.verify expects. Every length is written as one byte, so the total content
     * must stay under 128 bytes; a 64-byte input gives at most 33 + 33 + 4 = 70.
     */
    private static byte[] der(byte[] rs) { // raw r||s -> ASN.1 DER
        int len = rs.length / 2;
        byte[] r = part(rs, 0, len), s = part(rs, len, len);
        byte[] out = new byte[6 + r.length + s.length];
        out[0] = 0x30; out[1] = (byte) (2 + r.length + 2 + s.length);
        out[2] = 0x02; out[3] = (byte) r.length; System.arraycopy(r, 0, out, 4, r.length);
        int o = 4 + r.length; out[o++] = 0x02; out[o++] = (byte) s.length; System.arraycopy(s, 0, out, o, s.length);
        return out;
    }
    private static byte[] part(byte[] a, int off, int n) {
        // Skips leading zero bytes but stops one short of the end, so a half that is all zeros
        // still yields one byte.
        int i = off; while (i < off + n - 1 && a[i] == 0) i++;
        // If the top bit of the first kept byte is set, a 0x00 is prepended so the INTEGER reads
        // as positive. Example: a 32-byte half starting 00 00 8F keeps 30 bytes and pads to 31.
        int l = off + n - i; boolean pad = (a[i] & 0x80) != 0;
        byte[] res = new byte[l + (pad ? 1 : 0)];
        System.arraycopy(a, i, res, pad ? 1 : 0, l);
        return res;
    }

    // ---------- network ----------
    private static JSONObject body() throws Exception {
        JSONObject o = new JSONObject();
        o.put("device", device());
        o.put("model", Build.MODEL);
        o.put("android", Build.VERSION.RELEASE);
        o.put("lang", I.isEn() ? "en" : "ar");
        try { o.put("ver", String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)); } catch (Throwable ignored) {}
        return o;
    }

    private static JSONObject post(String path, String code) throws Exception {
        JSONObject o = body();
        if (code != null) o.put("code", code);
        return send(path, o);
    }

    private static JSONObject send(String path, JSONObject o) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestMethod("POST");
        c.setDoOutput(true); c.setRequestProperty("content-type", "application/json");
        try (OutputStream s = c.getOutputStream()) { s.write(o.toString().getBytes("UTF-8")); }
        // For HTTP 400 and above the error body is read instead, so the server's JSON reason still
        // reaches the caller. A missing stream gives an empty string, and the JSONObject
        // constructor then throws.
        InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n; while (is != null && (n = is.read(buf)) > 0) b.write(buf, 0, n);
        c.disconnect();
        return new JSONObject(b.toString("UTF-8"));
    }

    /** Shared handler for activate/check: pin pubkey, store token, clear the stop reason. */
    private static boolean take(JSONObject r) {
        if (!r.optBoolean("ok")) return false;
        SharedPreferences.Editor e = sp().edit();
        // Stores a key only when none is held and the URL is https. After that, later replies
        // cannot replace it until config() clears "pub".
        if (sp().getString("pub", null) == null && r.has("pub") && url().startsWith("https://"))
            e.putString("pub", r.optString("pub"));
        if (r.has("token")) {
            e.putString("tok", r.optString("token")).remove("why");
            // clock sanity: raise the stored clock floor to now
            e.putLong("seen", Math.max(System.currentTimeMillis(), sp().getLong("seen", 0)));
            // new token: reset flags and re-arm the expiry warning
            e.putBoolean("ever", true).putBoolean("reverted", false).putBoolean("warned", false);
        }
        e.putLong("checked", System.currentTimeMillis()).apply();
        return true;
    }

    public static void activate(String code, Cb cb) {
        new Thread(() -> {
            String msg; boolean ok = false;
            try {
                JSONObject r = post("/api/activate", code);
                String reason = r.optString("reason");
                // The code is saved only after the stored token verifies, so heal() never retries
                // a code that failed.
                if (take(r) && ok()) { ok = true; msg = I.t("اتفعّل الكود. المميزات شغالة."); sp().edit().putString("code", code).apply(); }
                else msg = r.optBoolean("ok") ? I.t("الرد وصل بس مقدرتش أتأكد منه. جرب تاني.")
                        : I.t(reason.equals("expired") ? "الكود ده مدته خلصت." :
                                    reason.equals("stopped") ? "الكود ده اتوقف." :
                                    reason.equals("full") ? "الكود ده وصل لأقصى عدد مستخدمين. كلم اللي باعتك الكود." :
                                    reason.equals("invalid") ? "الكود غلط." : "مقدرتش أكمل، جرب تاني.");
            } catch (Throwable t) { msg = I.t("مفيش اتصال بالسيرفر. اتأكد من النت وجرب تاني."); }
            final boolean o = ok; final String m = msg;
            ui.post(() -> cb.done(o, m));
        }).start();
    }

    /** One quiet background check. Cached up to 6h. */
    public static void sync(boolean force) { sync(force, null); }

    /** Same, then runs onDone on the UI thread after the (possibly changed) state is stored. */
    public static void sync(boolean force, Runnable onDone) {
        if (!enabled()) { if (onDone != null) ui.post(onDone); return; }
        long now = System.currentTimeMillis();
        // The 6h throttle uses the "checked" stamp, which take() and the revocation branch both
        // write, and force bypasses it. onDone still runs on the UI thread when no request is
        // made.
        if (!force && now - sp().getLong("checked", 0) < CHECK_MS) { if (onDone != null) ui.post(onDone); return; }
        new Thread(() -> {
            try {
                String code = sp().getString("code", null);
                // The stamp is written even when the ping reply is not ok, so a failing server is
                // not pinged again before CHECK_MS.
                if (code == null) { take(post("/api/ping", null)); sp().edit().putLong("checked", System.currentTimeMillis()).apply(); } // no stored code: just ping
                else {
                    JSONObject r = post("/api/check", code);
                    if (!take(r)) {
                        // only these explicit reasons count as a revocation; anything else is
                        // treated as an outage and left to the grace window
                        String reason = r.optString("reason");
                        // Only these reasons drop the token. A timeout, a bad reply or an unknown
                        // reason keeps the old token, which then lapses on its own through e and
                        // GRACE_MS.
                        if (reason.equals("expired") || reason.equals("stopped") || reason.equals("invalid") || reason.equals("unbound")) {
                            // "expired" leads state() to 2. Every other stored reason, "unbound"
                            // included, leads to 3.
                            sp().edit().remove("tok").putString("why", reason.equals("expired") ? "expired" : reason)
                                .putLong("checked", System.currentTimeMillis()).apply();
                            // revocation stops the gated services right away
                            stopRunning();
                            // heal() re-sends the stored code at once, so a reason that clears on
                            // the server side can restore access without user input.
                            diag("check:" + reason); heal(); // report (rate-limited) and retry the stored code
                        }
                    }
                }
            } catch (Throwable t) { /* offline: existing grace window covers it */ }
            if (onDone != null) ui.post(onDone);
        }).start();
    }

    /** Stop every gated service once a revocation is reported. */
    private static void stopRunning() {
        try { app.stopService(new Intent(app, NetVpnService.class)); } catch (Throwable ignored) {}
    }

    /** One-shot background retry of the stored code; only does real work if the
     *  token is missing or not valid. */
    public static void heal() {
        if (!enabled() || app == null) return;
        try { if (state() == 0) return; } catch (Throwable t) {}
        String code = sp().getString("code", null);
        // Uses the same 6-character minimum as the dialog.
        if (code == null || code.length() < 6) return;
        new Thread(() -> {
            try {
                if (take(post("/api/activate", code))) {
                    sp().edit().putString("code", code).apply();
                    diag("healed");
                }
                // no else: failures are ignored
            } catch (Throwable ignored) {}
        }).start();
    }

    // ---------- server-managed config ----------
    // The compiled default URL is the discovery point: fetch /api/config and, if its `server`
    // field names a different https URL, switch to it and let heal() re-activate there.
    // Non-https or unchanged values are ignored.
    public static void config() {
        if (!enabled() || app == null) return;
        // Discovery always goes to the compiled default when it is non-empty, even after switching
        // to another server.
        final String disc = DEF_URL.isEmpty() ? url() : DEF_URL; // discover from the compiled default when set
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(disc + "/api/config").openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setUseCaches(false);
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                try (InputStream is = c.getInputStream()) {
                    while ((n = is.read(buf)) > 0 && b.size() < 20000) b.write(buf, 0, n);
                }
                c.disconnect();
                JSONObject r = new JSONObject(b.toString("UTF-8"));
                String to = r.optString("server", "").trim().replaceAll("/+$", "");
                if (to.startsWith("https://") && !to.equals(url())) {
                    // Token, key and check stamp are cleared so take() will pin the new server's
                    // key. Until heal() succeeds, state() reports 2 or 1.
                    sp().edit().putString("url", to).remove("tok").remove("pub").remove("checked").apply();
                    heal(); // activate+pin against the NEW server
                }
            } catch (Throwable ignored) {}
        }).start();
    }

    /** Sends a diagnostic note with device info to the server. At most once per
     *  10 minutes, best-effort, never throws. Only sends if enabled(). */
    public static void diag(String where) {
        if (!enabled() || app == null) return;
        long now = System.currentTimeMillis();
        if (now - sp().getLong("diagTs", 0) < 600000) return;
        // The stamp is written before sending, so a failed send still uses up the 10-minute slot.
        sp().edit().putLong("diagTs", now).apply();
        new Thread(() -> {
            try {
                JSONObject o = body();
                String w = where == null ? "" : where;
                // append the last boot note, if any
                try { String b = app.getSharedPreferences("boot", 0).getString("last", ""); if (b != null && b.length() > 0) w = w + " | " + b; } catch (Throwable ig) {}
                // Caps the note at 400 chars after the boot note is appended.
                if (w.length() > 400) w = w.substring(0, 400);
                o.put("state", String.valueOf(state()));
                o.put("why", sp().getString("why", ""));
                o.put("note", w);
                send("/api/diag", o);
            } catch (Throwable ignored) {}
        }).start();
    }

    // ---------- expiry ----------
    /** Expiry time (ms) from the stored token, or 0 if none. */
    public static long endMs() {
        try {
            String tok = sp().getString("tok", ""); String[] p = tok.split("\\."); if (p.length != 2) return 0;
            JSONObject b = new JSONObject(new String(Base64.decode(p[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
            return b.optLong("e", 0);
        } catch (Throwable e) { return 0; }
    }

    /** Warn ONCE, by notification, when the current token's remaining validity ≤ 24h. */
    public static void warnIfEnding(Context ctx) {
        try {
            // Skips when the token is not currently valid or the warning was already shown for
            // this token.
            if (!enabled() || !ok() || sp().getBoolean("warned", false)) return;
            long end = endMs();
            long rem = end - System.currentTimeMillis();
            if (rem <= 0 || rem > 24L * 3600 * 1000) return;
            // Marked before posting, so a failure while notifying does not retry on later calls.
            sp().edit().putBoolean("warned", true).apply();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("lic", I.t("كود التفعيل"), NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("license", true),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(ctx, "lic")
                    .setContentTitle(I.t("الكود هينتهي بكرة"))
                    .setContentText(I.t("فاضل أقل من يوم. المميزات هتقف لوحدها، واكتب كود جديد عشان ترجع."))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setAutoCancel(true).setContentIntent(pi).build();
            nm.notify(74, n);
        } catch (Throwable ignored) {}
    }
    /** Open the app straight on the code dialog. */
    public static void openCode(Context ctx) {
        try { ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("license", true)); }
        catch (Throwable ignored) {}
    }

    /** Human status line for the dialog. */
    public static String statusText() {
        if (!enabled()) return I.t("وضع حر: مفيش سيرفر متضبط، كل المميزات مفتوحة.");
        int s = state();
        if (s == 0) {
            try {
                String[] p = sp().getString("tok", "").split("\\.");
                JSONObject b = new JSONObject(new String(Base64.decode(p[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
                long end = b.optLong("e");
                // Rounds up to whole days. Example: 1 ms left shows 1 day; exactly 48 h left shows
                // 2 days.
                long days = (end - System.currentTimeMillis() + 86399999L) / 86400000L;
                return I.t("المميزات شغالة لحد ") + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(end)) + I.t(" (فاضل ") + days + I.t(" يوم)") + (clockWarn ? "\n" + I.t("ساعة الموبايل متغيرة — اظبطها") : "");
            } catch (Throwable t) { return I.t("المميزات شغالة."); }
        }
        if (s == 2) return I.t("مدة الكود خلصت. الإطارات وتسريع النت واقفين لحد ما تدخل كود جديد.");
        if (s == 3) return I.t("الكود اتوقف. أدخل كود جديد.");
        // The clock warning takes priority over the generic messages for state 4 and state 1.
        if (clockWarn) return I.t("ساعة الموبايل متغيرة — اظبطها");
        if (s == 4) return I.t("محتاج اتصال بالنت عشان نتأكد من الكود.");
        return I.t("الإطارات وتسريع النت واقفين. أدخل الكود اللي في الفيديو عشان تشتغل.");
    }

    // ---------- gate ----------
    /** Feature gate for the manager. Returns true if allowed. */
    public static boolean gate(Activity a) {
        if (ok()) return true;
        Toast.makeText(a, I.t("اكتب كود التفعيل الأول"), Toast.LENGTH_LONG).show();
        showDialog(a);
        return false;
    }

    public static void deny(Context c) {
        Toast.makeText(c, I.t("اكتب كود التفعيل الأول"), Toast.LENGTH_LONG).show();
    }

    /** Used from non-Activity contexts. Opens the app's activation screen. */
    public static void denyOpen(Context c) {
        try {
            Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("license", true);
            c.startActivity(i);
        } catch (Throwable ignored) {}
    }

    public static void showDialog(Activity a) {
        // A finishing activity cannot host a dialog, so the app is reopened on the code screen
        // instead.
        if (a == null || a.isFinishing()) { if (a != null) openCode(a); return; }
        sync(true); // fresh status whenever the dialog opens
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView status = new TextView(a); status.setText(statusText()); status.setTextSize(15);
        box.addView(status);
        EditText in = new EditText(a);
        in.setHint("XXXX-XXXX-XXXX");
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        in.setGravity(Gravity.CENTER);
        box.addView(in);
        TextView priv = new TextView(a);
        priv.setTextSize(12);
        // privacy note: lists what is sent to the server
        priv.setText(I.t("عشان الكود يشتغل، التطبيق بيبعت للسيرفر رقم تثبيت عشوائي ونوع الموبايل وإصدار أندرويد وإصدار التطبيق. مفيش اسم ولا رقم ولا بيانات شخصية."));
        box.addView(priv);

        // A one-element array so the lambdas below can refer to the dialog after it is created.
        final AlertDialog[] ref = new AlertDialog[1];
        ref[0] = new AlertDialog.Builder(a)
                .setTitle(I.t("🔑 كود التفعيل"))
                .setView(box)
                .setPositiveButton(I.t("فعّل"), null)
                .setNegativeButton(I.t("إغلاق"), null)
                .create();
        ref[0].show();
        // refresh status; close the dialog once the code is valid
        sync(true, () -> { try { status.setText(statusText()); if (ok()) ref[0].dismiss(); } catch (Throwable ignored) {} });
        // The listener is attached after show() because getButton returns null before then.
        // Attaching it here also keeps the dialog open on click, so status messages stay visible.
        ref[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = in.getText().toString().trim();
            if (!enabled()) { status.setText(statusText()); return; }
            if (code.length() < 6) { status.setText(I.t("اكتب الكود.")); return; }
            status.setText(I.t("جاري التأكد..."));
            // The callback runs on the UI thread through activate(), so it can touch the views
            // directly.
            activate(code, (ok, msg) -> status.setText(msg + "\n" + (ok ? statusText() : "")));
        });
    }
}
