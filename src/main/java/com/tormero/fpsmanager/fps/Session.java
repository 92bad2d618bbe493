/*
 * Records a per-second performance log to CSV, and raises heat alerts whether or not a session is
 * open. arm() sets a flag, and the next onTick opens the session through begin. From then on each
 * tick appends a row with fps, Hz, temperature, thermal status, CPU load, free memory,
 * core-frequency ratio, busiest other app, Wi-Fi RSSI and the latest ping. The whole file is
 * rewritten every 30 rows and again in end(), which deletes sessions shorter than 10 rows. Ping
 * runs on one background executor that first locates the game's server from the kernel socket
 * tables of the game's uid, and hands results back through volatile fields that the next tick
 * reads.
 */
package com.tormero.fpsmanager.fps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.tormero.fpsmanager.GameNet;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.NetVpnService;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.GeoIp;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * مراقب الجلسة: بيلقط صف لكل ثانية ويكتبه CSV. نضيف: زمن الاستجابة لسيرفر اللعبة
 * (ping)، وtop app كل 5 تكات، وحرارة الباتري لحظية.
 */
public final class Session {

    private Session() {}
    private static File file;
    /**
     * One row per onTick while active; begin clears it, and the tick-side append and save touch it
     * under the Session class lock.
     */
    private static final List<SessionReport.Row> rows = new ArrayList<>();
    private static SessionReport.Meta meta = new SessionReport.Meta();
    /**
     * pTotal and pIdle hold the previous cumulative /proc/stat totals; pTotal = -1 means no
     * earlier sample, so the first row after begin gets no CPU value.
     */
    private static long startMs, pTotal = -1, pIdle;
    /**
     * Rows added since begin; drives the five-tick top-app refresh and the thirty-tick save.
     */
    private static int tickN = 0;
    private static String topApp = "";
    private static int topPct = 0;

    /**
     * elapsedRealtime of the last server search, used to keep searches at least 20 s apart.
     */
    private static long lastFind;
    /**
     * Consecutive unanswered pings to a discovered target; any successful ping resets it to 0.
     */
    private static int serverFail;
    private static boolean noServer; // سيرفر اللعبة مردش 3 مرات ورا بعض — بنعمل ping لـ 1.1.1.1 بدله
    /**
     * Codes: -2 means ping is unavailable and -1 means no reply; a row records -3 instead when no
     * new value has arrived since the previous tick.
     */
    private static volatile float pingMs = -2f; // ping في الخلفية: قيمته الأخيرة
    private static volatile boolean pingFresh; // فيه قيمة جديدة من آخر tick ولا لأ
    /**
     * 's' when the last ping went to a found server, 'g' when it went to the fallback address.
     */
    private static volatile char pingKind = 'g';
    private static long lastAlert;
    private static final ExecutorService pingExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * True while a ping job is queued or running, so ticks arriving meanwhile do not queue
     * another.
     */
    private static volatile boolean pinging;
    private static volatile String target;          // رقم سيرفر اللعبة بعد الاكتشاف (null = ping 1.1.1.1)
    private static volatile String findSrc = "";    // udp/sock/dns
    private static volatile String findDiag = "";   // ليه ما اتلقاش (للعرض لما يبقى ping قناة)
    private static volatile String srvHost = "";       // دومين السيرفر
    private static volatile String srvInfo = "";       // معلومات GeoIp عن السيرفر
    private static volatile String srvAge = "";       // "" = حديث من الجلسة، غير كده عمر آخر سيرفر محفوظ
    /**
     * tempAlert drops entries older than 120 s, so the deque only holds the last two minutes.
     */
    private static final ArrayDeque<float[]> tempHist = new ArrayDeque<>(); // [زمن بالثواني, حرارة]
    /**
     * Last target a GeoIp lookup was started for, so each new address is looked up once.
     */
    private static volatile String geoIp = "";
    /** true بين arm() وفتح الجلسة الفعلية في أول tick. */
    public static volatile boolean armed;
    public static volatile boolean active;

    /**
     * Returns the sessions folder under the app's files directory, creating it on first use.
     */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "sessions");
        d.mkdirs();
        return d;
    }

    /** جهّز الجلسة — بتتفتح في أول tick بعدها. */
    public static void arm() {
        armed = true;
    }

    public static boolean alertOn(Context c) {
        // Defaults to true, so heat alerts stay on until setAlert(c, false) is stored.
        return c.getSharedPreferences("sess", Context.MODE_PRIVATE).getBoolean("talert", true);
    }

    public static void setAlert(Context c, boolean on) {
        c.getSharedPreferences("sess", Context.MODE_PRIVATE).edit().putBoolean("talert", on).apply();
    }

    public static int seconds() {
        // Counts rows, not elapsed time; the real offset in milliseconds is in each row's t.
        return rows.size();
    }

    /**
     * Resets every per-session field so nothing from a previous session leaks in. It is
     * synchronized with end() and with the append block in onTick. A transient foreground package
     * leaves meta.pkg empty for onTick to fill later.
     */
    private static synchronized void begin(Context c, String fg) {
        armed = false;
        rows.clear();
        meta = new SessionReport.Meta();
        meta.pkg = transientPkg(fg) ? "" : fg;
        meta.startWall = System.currentTimeMillis();
        // elapsedRealtime keeps row offsets unaffected by wall-clock changes during the session.
        startMs = SystemClock.elapsedRealtime();
        pTotal = -1; tickN = 0;
        topApp = ""; topPct = 0; pingMs = -2; pingFresh = false; target = null; lastFind = 0;
        serverFail = 0; noServer = false;
        findSrc = ""; findDiag = ""; srvHost = ""; srvInfo = ""; srvAge = ""; geoIp = "";
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The file is named from local time to the second, in the pattern yyyyMMdd_HHmmss.csv.
        file = new File(dir(c), ts + ".csv");
        AppLog.add("SESS", "begin pkg=" + meta.pkg + " file=" + file.getName());
        // Set last, once file and meta are ready, because onTick returns early until active is
        // true.
        active = true;
    }

    /** تطبيقات مضلّلة مالهاش علاقة بأداء الجلسة (لانشر/كيبورد/systemui). */
    private static boolean transientPkg(String p) {
        // Null and empty count as transient, so neither can become meta.pkg.
        if (p == null || p.isEmpty()) return true;
        String q = p.toLowerCase(java.util.Locale.US);
        // Substring matching: any package name containing "launcher", "keyboard" or "inputmethod"
        // is treated as transient.
        return q.contains("launcher") || q.equals("com.android.systemui")
                || q.contains("inputmethod") || q.contains("keyboard");
    }

    /** أول لعبة معروفة (من GameNet.PKGS) ظهرت كتطبيق مقدمة في الصفوف. */
    private static String gameInRows(List<SessionReport.Row> rs) {
        // Scans rows in time order, so the game that reached the foreground earliest wins.
        for (SessionReport.Row r : rs) {
            if (r.fg == null || r.fg.isEmpty()) continue;
            for (String g : GameNet.PKGS) if (g.equals(r.fg)) return g;
        }
        return null;
    }

    public static synchronized File end(Context c) {
        armed = false;
        // Returns null when no session was open; arm() alone is cancelled by the flag reset above.
        if (!active) return null;
        active = false;
        save(c);
        File kept = file;
        List<SessionReport.Row> fin = rows;
        // Fewer than 10 rows (roughly under ten seconds of ticks) counts as too short, so the file
        // just written is deleted and null is returned.
        if (fin.size() < 10 && kept != null) { kept.delete(); kept = null; }
        AppLog.add("SESS", "end rows=" + fin.size() + " kept=" + (kept != null)
                + " secs=" + (fin.isEmpty() ? 0L : fin.get(fin.size() - 1).t / 1000L));
        return kept;
    }

    /**
     * Rewrites the whole CSV each call rather than appending. Any error is logged and swallowed,
     * so a failed write never stops ticking.
     */
    private static void save(Context c) {
        try {
            if (file == null) return;
            List<SessionReport.Row> snap = rows;
            // When the dominant foreground package is transient, the first known game seen in the
            // rows replaces it; if there is none, meta.pkg keeps its earlier value.
            String pkg = SessionReport.dominantPkg(new ArrayList<>(snap));
            // لو الغالب لانشر/كيبورد ندوّر على لعبة معروفة في الصفوف
            if (!transientPkg(pkg)) { meta.pkg = pkg; }
            else { String g = gameInRows(snap); if (g != null) meta.pkg = g; }
            // A missing target is stored as an empty string.
            meta.target = target == null ? "" : target;
            meta.src = findSrc;
            meta.diag = findDiag;
            meta.host = srvHost;
            meta.info = srvInfo;
            meta.age = srvAge;
            String csv = SessionReport.csv(meta, new ArrayList<>(snap));
            byte[] out = csv.getBytes("UTF-8");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(out);
            }
        } catch (Throwable e) {
            AppLog.add("SESS", "save failed " + e);
        }
    }

    /** حرارة لحظية من الـ sticky broadcast (1/10 °C) بلا امتيازات. */
    public static float battTemp(Context c) {
        try {
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            Intent in = c.registerReceiver(null,
                new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (in != null) {
                int t = in.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1000);
                // The extra is in tenths of a degree, so 372 gives 37.2. The -1000 default and
                // anything at or below -500 count as missing, and -1 is returned, which tempAlert
                // ignores.
                if (t > -500) return t / 10f;
            }
        } catch (Throwable ignored) {}
        return -1f;
    }

    /** يُستدعى كل ثانية بالـ fps والـ Hz وتطبيق المقدمة الحالي. */
    public static void onTick(Context c, ShizukuShell sh, float fps, int hz, String fgPkg) {
        // Temperature is read before the session checks so heat alerts work with no session open.
        float t = battTemp(c);
        // سجّل نقطة الحرارة في التاريخ حتى من غير جلسة مفتوحة — إنذار الارتفاع بياكل منه
        try { tempAlert(c, t); } catch (Throwable ignored) {}
        // الجلسة بتتفتح بس بعد arm()
        if (armed && !active) begin(c, fgPkg);
        if (!active) return;
        // Fills the package when begin saw a transient app, from the first real one seen later.
        if (meta.pkg.isEmpty() && !transientPkg(fgPkg)) meta.pkg = fgPkg;

        SessionReport.Row r = new SessionReport.Row();
        r.t = SystemClock.elapsedRealtime() - startMs;
        r.fps = fps; r.hz = hz; r.temp = t;
        try {
            if (Build.VERSION.SDK_INT >= 29)
                r.thermal = ((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                    .getCurrentThermalStatus(); // 0..6 (NONE→SHUTDOWN)
        } catch (Throwable ignored) {}

        // CPU + RAM + ترددات الأنوية (فريكونسي/أقصى = يكشف الثروتلينج)
        try {
            // One shell call returns four sections separated by '#': the /proc/stat cpu line,
            // MemAvailable, and the current and maximum frequencies of every core.
            String[] p = sh.run(
                "head -1 /proc/stat; echo '#'; grep MemAvailable /proc/meminfo; echo '#';"
                + " cat /sys/devices/system/cpu/cpu[0-9]*/cpufreq/scaling_cur_freq 2>/dev/null; echo '#';"
                + " cat /sys/devices/system/cpu/cpu[0-9]*/cpufreq/cpuinfo_max_freq 2>/dev/null")
                .out.split("#");
            if (p.length > 0) {
                // The cpu line fields are user, nice, system, idle, iowait, irq, softirq and
                // steal. The first eight are summed, and idle plus iowait counts as idle time.
                String[] cols = p[0].trim().split("\\s+");
                if (cols.length >= 8 && cols[0].equals("cpu")) {
                    long tot = 0;
                    for (int i = 1; i <= 8 && i < cols.length; i++) tot += Long.parseLong(cols[i]);
                    long idle = Long.parseLong(cols[4]) + Long.parseLong(cols[5]);
                    // Load is the non-idle share of the time elapsed since the last sample. For
                    // example, a total going from 1000 to 1100 with idle going from 800 to 860
                    // gives (100 - 60) * 100 / 100 = 40%. Requiring tot > pTotal avoids dividing
                    // by zero.
                    if (pTotal >= 0 && tot > pTotal)
                        r.cpu = Math.max(0f, Math.min(100f,
                            (tot - pTotal - (idle - pIdle)) * 100f / (tot - pTotal)));
                    pTotal = tot; pIdle = idle;
                }
            }
            if (p.length > 1) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)").matcher(p[1]);
                // MemAvailable is in kB, so 3145728 becomes 3072 MB.
                if (m.find()) r.mem = (int) (Long.parseLong(m.group(1)) / 1024);
            }
            // All four sections must be present. Frequencies are pooled rather than averaged:
            // cores at 1.0 and 2.0 GHz, each with a 2.0 GHz maximum, give 3 / 4 = 0.75.
            if (p.length > 3) {
                long sc = 0, mx = 0;
                for (String a : p[2].trim().split("\\s+")) if (a.matches("\\d+")) sc += Long.parseLong(a);
                for (String a : p[3].trim().split("\\s+")) if (a.matches("\\d+")) mx += Long.parseLong(a);
                if (mx > 0 && sc > 0) r.freq = (float) sc / mx;
            }
        } catch (Throwable ignored) {}

        // تطبيق كثيف CPU (كل 5 تكات).
        // الاسم الصريح فقط — استبعاد النظامي/الموردين عبر قايمة سودا.
        try {
            // tickN is still 0 on the first row, so the refresh happens then and on every fifth
            // row after; rows in between reuse the last result.
            if (tickN % 5 == 0) {
                String d = sh.run("dumpsys cpuinfo 2>/dev/null | head -9").out;
                // Cleared first so that when nothing qualifies, the row shows an empty name and
                // 0%.
                topApp = ""; topPct = 0;
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?m)^\\s*([0-9.]+)% \\d+/([^:\\s]+):").matcher(d);
                while (m.find()) {
                    String app = m.group(2);
                    // Skips paths, hardware services, system_server, surfaceflinger, this app, the
                    // session's game and kernel workers; the first line left, in dumpsys order, is
                    // taken.
                    if (app.startsWith("/") || app.startsWith("android.hardware") || app.equals("system_server")
                            || app.equals("surfaceflinger") || app.equals(c.getPackageName())
                            || app.equals(meta.pkg) // اللعبة نفسها
                            || app.startsWith("kworker")) continue;
                    topApp = app;
                    // The percentage is truncated, so 12.9 is recorded as 12.
                    topPct = (int) Float.parseFloat(m.group(1));
                    break; // أول اسم صريح باقي في الترتيب
                }
            }
        } catch (Throwable ignored) {}
        r.top = topApp; r.topPct = topPct;

        // قوة إشارة الواي فاي (RSSI) لحظياً
        try {
            WifiInfo wi = ((WifiManager) c.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // RSSI -127 and network id -1 mean not connected, so the row keeps its default.
            if (wi != null && wi.getRssi() > -127 && wi.getNetworkId() != -1)
                r.rssi = wi.getRssi();
        } catch (Throwable ignored) {}

        // ping سيرفر اللعبة (أو 1.1.1.1 لحد ما يتلاقي) — في الخلفية
        r.ping = pingFresh ? pingMs : -3f;
        r.pk = pingKind; pingFresh = false;
        r.fg = fgPkg == null || fgPkg.equals(c.getPackageName()) ? "" : fgPkg;
        // Kicked after reading, so the ping started here shows up in a later row.
        kickPing(sh, fgPkg, c.getApplicationContext());

        synchronized (Session.class) {
            rows.add(r);
            // Every 30th row (about every 30 s) is flushed to disk, so an unclean stop loses at
            // most that much.
            if (++tickN % 30 == 0) save(c);
        }
    }

    /** عدّ عناوين الـ peers العامة لسوكتات الـ uid ده من جداول /proc/net. */
    private static Map<String, Integer> peerCounts(String content, String uid,
            int[] tot /* [0]=rows, [1]=uid sockets */, boolean cellHint) {
        // كاونت الاستخدام: مين أكتر رقم بيخاطبه السوكت ده (مش DNS ولا عناوين محلية).
        java.util.Map<String,Integer> hits = new java.util.HashMap<>();
        // Each /proc/net socket line holds the remote "IPHEX:PORTHEX" in field 2 and the uid in
        // field 7; the header fails the t[0] ends-with-':' test. tot is shared across calls, so it
        // accumulates over both tables.
        for (String ln : content.split("\n")) {
            ln = ln.trim();
            if (ln.isEmpty()) continue;
            String[] t = ln.split("\\s+");
            if (t.length < 10 || !t[0].endsWith(":")) continue;
            tot[0]++;
            if (!t[7].equals(uid)) continue;
            tot[1]++;
            String ra = t[2]; int c = ra.indexOf(':'); if (c < 0) continue;
            String ipHex = ra.substring(0, c), portHex = ra.substring(c + 1);
            // Port 0 means the socket has no peer, and 0035 is port 53 (DNS).
            if (portHex.equals("0000") || portHex.equalsIgnoreCase("0035")) continue; // marker/DNS
            // Callers pass cellHint only for UDP, which drops ports 443 and 80 there.
            if (cellHint && (portHex.equals("01BB") || portHex.equals("0050"))) continue; // HTTPS/HTTP مش سيرفر اللعبة
            // The kernel prints each address as hex in the order the code reads below. An IPv6
            // entry counts only when it is IPv4-mapped (::ffff:a.b.c.d), and then only its last 8
            // hex digits, where the IPv4 address sits, are kept.
            if (ipHex.length() == 32) {
                if (!ipHex.regionMatches(true, 0, "0000000000000000FFFF0000", 0, 24)) continue;
                ipHex = ipHex.substring(24);
            } else if (ipHex.length() != 8) continue;
            try {
                // The last byte pair is the first octet, so "0E0F0C0D" reads as 13.12.15.14.
                int a = Integer.parseInt(ipHex.substring(0, 2), 16);
                int b = Integer.parseInt(ipHex.substring(2, 4), 16);
                int cc = Integer.parseInt(ipHex.substring(4, 6), 16);
                int d = Integer.parseInt(ipHex.substring(6, 8), 16);
                // d is the first octet. Skips 0/8, 10/8, 127/8, 224 and above, 192.168/16,
                // 172.16/12, 169.254/16 and 100.64/10.
                if (d == 0 || d == 10 || d == 127 || d >= 0xE0
                    || (d == 192 && cc == 168) || (d == 172 && cc >= 16 && cc <= 31)
                    || (d == 169 && cc == 254) || (d == 100 && cc >= 64 && cc <= 127)) continue;
                String ip = d + "." + cc + "." + b + "." + a;
                java.lang.Integer prev = hits.get(ip);
                // Counts sockets per address, so the most-used peer gets the largest value.
                hits.put(ip, prev == null ? 1 : prev + 1);
            } catch (Throwable ignored) {}
        }
        return hits;
    }

    /**
     * Returns null for an empty map. Ties keep whichever entry HashMap iteration reaches first.
     */
    private static String pickPeer(java.util.Map<String,Integer> hits) {
        // الأول: أكتر IP ظهوراً ومالوش اسم هوست معروف.
        int best = 0; String bestIp = null;
        for (java.util.Map.Entry<String,Integer> e : hits.entrySet()) {
            if (!NetVpnService.hostOf(e.getKey()).isEmpty()) continue;
            if (e.getValue() > best) { best = e.getValue(); bestIp = e.getKey(); }
        }
        if (bestIp != null) return bestIp;
        // لو مفيش: أكتر IP هوسته مش من isNonMatchHost
        best = 0;
        for (java.util.Map.Entry<String,Integer> e : hits.entrySet()) {
            String h = NetVpnService.hostOf(e.getKey());
            if (NetVpnService.isNonMatchHost(h)) continue;
            if (e.getValue() > best) { best = e.getValue(); bestIp = e.getKey(); }
        }
        return bestIp;
    }

    private static String[] findServer(ShizukuShell sh, String fg, Context ctx) {
        try {
            if (fg == null || fg.isEmpty()) { findDiag = I.t("مفيش لعبة معروفة للتسجيل"); return null; }
            // الـ UID من PackageManager، ولو فشل من الشل
            String uid = null;
            try {
                // Only a positive uid is accepted.
                int u = ctx.getPackageManager().getApplicationInfo(fg, 0).uid;
                if (u > 0) uid = String.valueOf(u);
            } catch (Throwable ignored) {}
            if (uid == null) {
                // Fallback: reads the first userId= value from dumpsys package output.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("userId=(\\d+)")
                    .matcher(sh.run("dumpsys package " + fg + " 2>/dev/null | grep -m1 userId=").out);
                if (m.find()) uid = m.group(1);
            }
            if (uid == null) { findDiag = I.t("معرفتش رقم مستخدم اللعبة من النظام ولا من الشل"); return null; }

            int[] tot = new int[2]; // [0]=rows, [1]=uid sockets
            // Both tables fill the same tot; UDP is counted with cellHint on, TCP without.
            String udpTable = sh.run("cat /proc/net/udp /proc/net/udp6 2>/dev/null").out;
            java.util.Map<String,Integer> udp = peerCounts(udpTable, uid, tot, true);
            String tcpTable = sh.run("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null").out;
            java.util.Map<String,Integer> tcp = peerCounts(tcpTable, uid, tot, false);

            // Zero rows in total means the shell returned no table at all, which is reported
            // separately from "no peer found".
            if (tot[0] == 0) {
                findDiag = I.t("الشل مردش بجدول الاتصالات"); return null;
            }
            // UDP peers are preferred; TCP is tried only when no UDP peer qualifies.
            String ip = pickPeer(udp);
            if (ip != null) { findDiag = ""; return new String[]{ip, "udp", NetVpnService.hostOf(ip)}; }
            ip = pickPeer(tcp);
            if (ip != null) { findDiag = ""; return new String[]{ip, "sock", NetVpnService.hostOf(ip)}; }
            findDiag = I.t("اللعبة شغالة بس مفيش اتصال خارجي واضح (سوكتاتها: ") + tot[1]
                     + I.t("، صفوف الجدول: ") + tot[0] + ")";
            return null;
        } catch (Throwable e) {
            // The exception's simple class name becomes the diagnostic.
            findDiag = e.getClass().getSimpleName();
            return null;
        }
    }

    private static void kickPing(final ShizukuShell sh, final String fg, final Context ctx) {
        // Returns at once while an earlier job is still running, so pings never overlap.
        if (pinging) return;
        pinging = true;
        pingExecutor.execute(() -> {
            try {
                long now = SystemClock.elapsedRealtime();
                // Searches only while there is no target, the server has not been given up on, and
                // 20 s have passed since the last try.
                if (target == null && !noServer && now - lastFind > 20000) {
                    lastFind = now;
                    String[] found = findServer(sh, fg, ctx);
                    if (found != null) {
                        target = found[0]; findSrc = found[1];
                        srvHost = found.length > 2 ? found[2] : "";
                    } else {
                        // مفيش في جدول السوكتات → آخر سيرفر من DNS الـ VPN، أو المحفوظ
                        String ip = NetVpnService.freshSrvIp();
                        if (!ip.isEmpty()) { target = ip; findSrc = "dns";
                                srvHost = NetVpnService.freshSrvHost(); srvAge = ""; }
                        else { String[] sp = NetVpnService.savedSrv(ctx);
                               if (sp != null) { target = sp[0]; findSrc = "dns";
                                       srvHost = sp[1]; srvAge = sp[2]; }
                               else { target = null; findSrc = ""; } }
                    }
                    if (target != null && !target.equals(geoIp)) { // info مرّة لكل IP جديد
                        geoIp = target;
                        String tg = target;
                        // The lookup runs on its own thread so the ping is not delayed; srvInfo is
                        // set whenever it returns.
                        new Thread(() -> srvInfo = GeoIp.info(tg), "srv-geo").start();
                    }
                }
                // One echo request with a 1 s wait, sent to the target or else to the address
                // NetVpnService.ip returns for 1.1.1.1.
                String out = sh.run("ping -c 1 -W 1 "
                    + (target != null ? target : NetVpnService.ip("1.1.1.1")) + " 2>&1").out;
                // Output such as "time=12.3 ms" gives 12.3.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("time=([0-9.]+)").matcher(out);
                boolean ok = m.find();
                // 3 مرات ورا بعض من غير رد → نسيب السيرفر ونرجع لـ 1.1.1.1
                if (!ok && target != null && ++serverFail >= 3) {
                    target = null; noServer = true; findSrc = "";
                    findDiag = (findDiag.isEmpty() ? "" : findDiag + " - ")
                             + I.t("سيرفر اللعبة مردش على الفحص");
                }
                if (ok) serverFail = 0;
                // Set after any drop, so the third failed ping is already recorded as 'g'.
                pingKind = target != null ? 's' : 'g';
                pingFresh = true;
                // -2 = ping مش متاح (permission/not found)، -1 = مفيش رد
                pingMs = ok ? Float.parseFloat(m.group(1))
                    : (out.toLowerCase(java.util.Locale.US).contains("permission") || out.contains("not found")) ? -2 : -1;
            } catch (Throwable e) {
                // Any exception records the unavailable code.
                pingMs = -2; pingFresh = true;
            } finally { pinging = false; }
        });
    }

    /** إنذار تبريد: بندوّر على ارتفاع سريع (+2° في خلال دقيقتين) أو 42° فأكتر،
     *  ومرة كل 3 دقايق بالكتير. */
    private static void tempAlert(Context c, float t) {
        // Negative readings (including battTemp's -1) and disabled alerts are skipped before the
        // history is touched.
        if (t < 0 || !alertOn(c)) return;
        long now = SystemClock.elapsedRealtime();
        tempHist.addLast(new float[]{now / 1000f, t});
        // Keeps a 120 s window of samples.
        while (!tempHist.isEmpty() && now / 1000f - tempHist.peekFirst()[0] > 120)
            tempHist.removeFirst();
        boolean hot = t >= 42f;
        // Compares against the oldest sample in the window, which must be at least 60 s old. For
        // example, 38.0° at 100 s and 40.1° at 170 s is a 2.1° rise over 70 s, so trend is true.
        boolean trend = !tempHist.isEmpty()
            && t - tempHist.peekFirst()[1] >= 2f
            && (now / 1000f) - tempHist.peekFirst()[0] >= 60;
        if (!hot && !trend) return;
        // At most one alert every 180 s, whichever condition triggered it.
        if (now - lastAlert < 180_000) return;
        lastAlert = now;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes nothing, so this is repeated on each
        // alert.
        nm.createNotificationChannel(new NotificationChannel("heat", "Heat",
            NotificationManager.IMPORTANCE_HIGH));
        String txt = hot
            ? (I.t("الموبايل سخن: ") + String.format(Locale.US, "%.1f", t)
                + I.t("\u00b0. \u0628\u0631\u0651\u062f\u0647 \u0642\u0628\u0644 \u0645\u0627 \u0627\u0644\u0641\u0631\u064a\u0645\u0627\u062a \u062a\u0646\u0632\u0644."))
            : (I.t("الحرارة بتعلى بسرعة (") + String.format(Locale.US, "%.1f", t)
                + I.t("\u00b0). \u0628\u0631\u0651\u062f \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644."));
        // Fixed id 91, so each new alert replaces the previous one.
        nm.notify(91, new Notification.Builder(c, "heat")
            .setContentTitle(I.t("تنبيه حرارة")).setContentText(txt)
            .setSmallIcon(android.R.drawable.ic_dialog_alert).setAutoCancel(true).build());
    }

}
