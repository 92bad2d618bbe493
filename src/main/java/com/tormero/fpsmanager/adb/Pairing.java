package com.tormero.fpsmanager.adb;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.AppLog;

/**
 * Pairing runner.
 *
 * The pairing code is only valid for a short time. This module:
 *  - codeAt stamp: when the code was read, so its age can be shown.
 *  - Pairing port refresh: prefers a recently reported port or the live mDNS port over the passed-in one.
 *  - Retries: up to 3 attempts before giving up.
 *  - After success: connects by itself.
 */
public final class Pairing {

    public interface Cb { void done(boolean connected, String statusMessage); }

    private static final int ATTEMPTS = 3;
    private static final long RETRY_GAP = 2_000;
    /**
     * Guards against a second run. It is cleared after the attempt loop and before the callback.
     */
    private static volatile boolean busy = false;
    /**
     * 0 means never stamped, and codeAgeMs then reports 0.
     */
    private static volatile long codeAt = 0;           // when the code was last read

    private Pairing() { }

    public static boolean busy() { return busy; }

    /** Stamps the time the code was read. */
    public static void noteCode() { codeAt = System.currentTimeMillis(); }

    /** How old the code is (ms); 0 if never stamped. */
    public static long codeAgeMs() { return codeAt == 0 ? 0 : System.currentTimeMillis() - codeAt; }

    /**
     * Start pairing in the background. Notifies the result via the callback (on a worker thread — the caller posts to the UI).
     * @param codeRaw      the pairing code (6 digits).
     * @param fallbackAddr a fallback port (ip:port) — used only when no fresher one is known.
     */
    public static void start(String codeRaw, String fallbackAddr, Cb cb) {
        // Stamped on every call, even when the code is rejected just below.
        AdbShell.userPairAt = System.currentTimeMillis();
        if (codeRaw == null || codeRaw.trim().length() < 6) {
            if (cb != null) cb.done(false, I.t("اكتب الست أرقام اللي في النافذة"));
            return;
        }
        // A start while one is running is answered at once with a failure. It is not queued.
        if (busy) { if (cb != null) cb.done(false, I.t("بقرن بالفعل...")); return; }
        busy = true;
        new Thread(() -> {
            boolean ok = false;
            String msg = null;
            try {
                // The loop ends on success, after 3 attempts, when no port is found, or on
                // interrupt.
                for (int a = 1; a <= ATTEMPTS && !ok; a++) {
                    // Prefer the code PairCodeService read most recently.
                    String code = (PairCodeService.code != null && !PairCodeService.code.isEmpty())
                            ? PairCodeService.code : codeRaw.trim();
                    String addr = freshAddr(fallbackAddr, a);
                    if (addr.isEmpty()) {
                        AppLog.add("adb", "pair attempt " + a + "/" + ATTEMPTS + ": no pairing port found");
                        msg = I.t("مش لاقي بورت الإقران. افتح «Pair device with pairing code» وسيب النافذة مفتوحة.");
                        break;
                    } else {
                        AppLog.add("adb", "pair attempt " + a + "/" + ATTEMPTS + " code ****** addr " + addr);
                        ok = AdbShell.get().pair(addr, code);
                        AppLog.add("adb", "pair attempt " + a + " -> " + (ok ? "success" : "failed: " + AdbShell.lastError()));
                    }
                    // The sleep happens only between attempts. Three failures take two 2 s gaps,
                    // about 4 s plus the pair calls.
                    if (!ok && a < ATTEMPTS) {
                        try { Thread.sleep(RETRY_GAP); } catch (InterruptedException stop) { break; }
                    }
                }
                if (ok) {
                    // Paired: connect right away, or schedule a connect if that fails.
                    AppLog.add("adb", "paired; connecting by itself");
                    // If the immediate connect after pairing fails, connectSoon(20) is tried
                    // instead. The pairing still counts as a success.
                    if (!AdbShell.get().connectAfterPair()) AdbShell.get().connectSoon(20);
                    msg = I.t("تم الاقتران ✓");
                } else if (msg == null) {   // keep the no-port message
                    msg = I.t("الاقتران فشل — جرّب تاني");
                }
            } catch (Throwable t) {
                AppLog.add("adb", "pairing crashed " + t);
                msg = I.t("الاقتران فشل — جرّب تاني");
            }
            // Cleared before the callback, so the callback may start a new pairing.
            busy = false;
            AppLog.add("adb", "pairing result: " + (ok ? "ok" : msg));
            if (cb != null) cb.done(ok, msg);
        }, "adb-pairing").start();
    }

    /**
     * Pick the freshest pairing port: after the first attempt prefer the live mDNS port,
     * otherwise the recently reported one, then the live one, then the fallback. Empty = not found.
     */
    private static String freshAddr(String fallback, int attemptNo) {
        // 1) The last port the pair-service reported.
        String stored = (PairCodeService.addr == null) ? "" : PairCodeService.addr.trim();
        // Only trust it if it was captured recently (≤60s).
        if (!stored.isEmpty() && PairCodeService.addrAgeMs() > 60_000) stored = "";
        // 2) A fresh scan of the pairing service via mDNS.
        String live = "";
        // A failing mDNS lookup counts as no live port.
        try { live = AdbShell.get().mdnsPort("_adb-tls-pairing"); } catch (Throwable ignored) { }

        // A stored port older than 60 s has already been dropped. Example: on attempt 1, a stored
        // port 30 s old wins over the live one. On attempts 2 and 3, the live port wins whenever
        // one is found.
        if (attemptNo > 1 && !live.isEmpty()) return live;       // after a failure: use the live port (maybe it changed)
        if (!stored.isEmpty()) return stored;                    // first time: the recently reported port
        if (!live.isEmpty()) return live;                        // else: the live scan
        // An empty result tells the caller no pairing port was found.
        return (fallback == null) ? "" : fallback.trim();        // last resort: what was passed in
    }

    /** Turn an error message into clear Arabic explaining the problem and the solution. */
    public static String arabic(String msg) {
        if (msg == null || msg.isEmpty()) return "";
        // The first match wins, so a message containing both "offline" and "timeout" gets the
        // offline text.
        String m = msg.toLowerCase();
        if (m.contains("unauthorized")) return I.t("الجهاز مش مصرّح — دوس «سماح دائماً» في نافذة التصحيح");
        if (m.contains("offline")) return I.t("الجهاز offline — اقفل التصحيح وشغّله تاني");
        if (m.contains("no wireless debugging service")) return I.t("مش لاقي خدمة التصحيح اللاسلكي — تأكد إن Wireless debugging شغال والواي فاي متصل");
        if (m.contains("not paired")) return I.t("لسه ما اتربطش");
        if (m.contains("not connected")) return I.t("مش متصل — دوس «اقتران بسامسونج»");
        if (m.contains("failed to authenticate") || m.contains("authentication"))
            return I.t("الجهاز رفض المفتاح — امسح الإقران القديم وجرّب تاني");
        if (m.contains("timeout")) return I.t("الأمر خد وقت أطول من المسموح");
        if (m.contains("connect failed")) return I.t("الاتصال فشل");
        if (m.contains("binary missing")) return I.t("ملف adb مش موجود في النسخة دي.");
        // Messages with no known phrase are returned unchanged.
        return msg;
    }
}
