package com.tormero.fpsmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Expiry;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network speed-up: a local VPN that only carries DNS and forwards each query
 * to the fastest of several public resolvers.
 *
 * The allowed packages depend on the mode:
 *   • game   — only the installed PUBG packages.
 *   • browse — the user's installed apps, system apps left out.
 *
 * The tunnel reader hands every DNS query to a worker pool and goes straight
 * back to reading; the workers write their replies to the tunnel one at a time.
 *  - Background re-measure + rotation among RESOLVERS.
 *  - The A answers for game hosts are remembered as the last seen game server.
 */
public class NetVpnService extends VpnService {

    public static final String ACTION_STOP = "com.tormero.fpsmanager.NETVPN_STOP";
    public static volatile boolean running = false;
    /** "game" = PUBG packages only, "browse" = all user apps. */
    public static volatile String mode = "game";
    public static volatile String status = "";
    public static volatile String upstreamName = "";
    public static volatile int upstreamMs = -1;
    public static volatile int queries = 0;
    public static volatile int cacheHits = 0;
    public static volatile int switches = 0;

    public static final String[][] RESOLVERS = {
        {"Google", ip("8.8.8.8")}, {"Cloudflare", ip("1.1.1.1")}, {"Quad9", ip("9.9.9.9")},
        {"AdGuard", ip("94.140.14.14")}, {"OpenDNS", ip("208.67.222.222")}
    };
    /** Every fixed public address the app calls is read here: the setting "fpsmanager.ip"
     *  (the start and the tests: 127.0.0.1, where the stand-ins answer), else the address itself. */
    public static String ip(String fixed) { return System.getProperty("fpsmanager.ip", fixed); }

    private static final String FAKE_DNS = "10.77.0.1";
    // domains used in turn, one per measurement round, as the probe name
    private static final String[] GDOM = {"pubgmobile.com","igamecj.com","tencent.com","proximabeta.com"};
    private int gdomRound = 0;
    private volatile int cur = -1;
    private volatile long lastMeasure = 0;
    private volatile int fails = 0;
    private int curFail = 0;        // consecutive total failures of the chosen resolver
    private int candStreak = 0;     // consecutive rounds one candidate beat current
    private int candIdx = -1;
    /** Rounds completed. After ROUND_LIMIT rounds the current upstream is
     *  pinned and probing stops until the tunnel stops. */
    private int rounds = 0;
    private static final int ROUND_LIMIT = 3;
    private volatile boolean locked = false;

    private volatile boolean stop;
    private ParcelFileDescriptor tun;
    private final ExecutorService pool = Executors.newFixedThreadPool(6);
    private final Map<String, Object[]> cache =
            Collections.synchronizedMap(new LinkedHashMap<String, Object[]>() {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > 400; }
            });
    // smoothed median per resolver, -1 until the first answer
    private final double[] avg = { -1, -1, -1, -1, -1 };

    // ── last seen game server ───────────────────────────────────────────────
    public static volatile String srvList = "";   // "host = ip" lines, newest first
    private static volatile String srvIp = "";    // dotted form of the newest game-host A answer
    private static volatile String srvHost = "";  // the host name that resolved to srvIp
    private static volatile long srvAt = 0;       // when it was seen (0 = never)
    private static final long SRV_TTL = 20 * 60 * 1000L;
    /** Answer IP → the name that was asked for it. */
    private static final Map<String, String> hostByIp =
            Collections.synchronizedMap(new LinkedHashMap<String, String>() {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 300; }
            });
    /** DNS composition, diagnostic: answers seen and how many were for game hosts. */
    private static volatile int dnsTotal = 0, dnsGame = 0;

    /** Reverse DNS: last name that asked for this IP, "" if never seen. */
    public static String hostOf(String ip) {
        String h = ip == null ? null : hostByIp.get(ip);
        return h == null ? "" : h;
    }

    /** Service endpoints (sdk, lobby, login, cdn, …) that are not a match server. */
    public static boolean isNonMatchHost(String h) {
        if (h == null || h.isEmpty()) return false;
        h = h.toLowerCase(Locale.US);
        String[] excluded = { "sdk", "lobby", "mgl.", "cloudctrl", "euspeed",
            "pay", "notice", "voice", "qos", "shadow", "login", "auth",
            "api", "cdn", "static", "update", "log", "analytic" };
        for (String needle : excluded) {
            if (h.contains(needle)) return true;
        }
        return false;
    }

    /** The last server IP if it is younger than SRV_TTL, else "". */
    public static String freshSrvIp() {
        return System.currentTimeMillis() - srvAt > SRV_TTL ? "" : srvIp;
    }
    public static String freshSrvHost() {
        return System.currentTimeMillis() - srvAt > SRV_TTL ? "" : srvHost;
    }

    /** The last server saved to preferences.
     *  Returns [ip, host, ageMinutes], or null if none was saved or it is
     *  older than two hours. */
    public static String[] savedSrv(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("srv", MODE_PRIVATE);
            String ip = sp.getString("ip", "");
            String host = sp.getString("host", "");
            long at = sp.getLong("at", 0L);
            if (ip == null || ip.isEmpty() || at <= 0) return null;
            long age = (System.currentTimeMillis() - at) / 60000;
            if (age > 120) return null;
            return new String[]{ ip, host == null ? "" : host, String.valueOf(age) };
        } catch (Throwable e) { return null; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request always tears down and stops, even when the tunnel never started;
        // shutdown() tolerates a null tunnel.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { shutdown(); stopSelf(); return START_NOT_STICKY; }
        License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this);   // a sticky restart may start the process cold
        if (!License.ok()) { Lock.quietForeground(this); Expiry.check(this); stopSelf(); return START_NOT_STICKY; }
        Expiry.watch(this);
        // A second start while running is ignored, so the mode of the running tunnel does not
        // change until it is stopped.
        if (running) { AppLog.add("NETVPN", "start request ignored - already running"); return START_STICKY; }
        // Any extra other than exactly "browse", including a missing intent, falls back to game
        // mode.
        mode = (intent != null && "browse".equals(intent.getStringExtra("mode"))) ? "browse" : "game";

        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("netvpn", I.t("تسريع الشبكة"), NotificationManager.IMPORTANCE_LOW));
            Notification n = new Notification.Builder(this, "netvpn")
                    .setContentTitle(I.t("تسريع الشبكة شغال"))
                    .setContentText(I.t(mode.equals("browse") ? "DNS أسرع للتصفح" : "DNS أسرع للألعاب فقط"))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
            startForeground(78, n);
        } catch (Throwable e) { AppLog.add("NETVPN", "notif " + e); }

        Builder b = new Builder()
                .setSession(I.t("تسريع الشبكة"))
                .addAddress("10.77.0.2", 32)
                .addRoute(FAKE_DNS, 32)
                .addDnsServer(FAKE_DNS)
                .setMtu(1400)
                .setBlocking(true);

        int n = 0;
        StringBuilder added = new StringBuilder();
        if (mode.equals("game")) {
            // only the game packages that are installed
            for (String p : GameNet.PKGS) {
                // getApplicationInfo throws for a package that is not installed, so only installed
                // packages are counted and added.
                try { getPackageManager().getApplicationInfo(p, 0); b.addAllowedApplication(p); n++; added.append(p).append(" "); }
                catch (Throwable ignored) {}
            }
        } else {
            // all user apps from the shell and the package manager, system apps excluded
            Set<String> candidates = new LinkedHashSet<>();
            try {
                ShellResult pm = new ShizukuShell().run("pm list packages -3");
                if (pm != null && pm.out != null)
                    for (String line : pm.out.split("\n")) {
                        line = line.trim();
                        // Shell lines look like "package:name"; substring(8) drops the 8-character
                        // prefix.
                        if (line.startsWith("package:")) candidates.add(line.substring(8).trim());
                    }
            } catch (Throwable e) { AppLog.add("NETVPN", "pm list " + e); }
            int enumerated = 0;
            try {
                for (ApplicationInfo ai : getPackageManager().getInstalledApplications(0)) {
                    enumerated++;
                    // Installed apps flagged as system are left out; the LinkedHashSet removes
                    // packages reported by both the shell and the package manager.
                    if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (ai.packageName.equals(getPackageName())) continue;
                    candidates.add(ai.packageName);
                }
            } catch (Throwable e) { AppLog.add("NETVPN", "enum " + e); }
            int enumKnown = candidates.size();
            String firstError = "";
            for (String pkg : candidates) {
                // The shell list can include this app, so it is excluded here as well.
                if (pkg.equals(getPackageName())) continue;
                try {
                    b.addAllowedApplication(pkg);
                    n++;
                } catch (Throwable e) {
                    // a package that cannot be added is skipped; only the first failure is logged
                    if (firstError.isEmpty()) firstError = e.getClass().getSimpleName()
                            + ": " + e.getMessage() + " (" + pkg + ")";
                }
            }
            AppLog.add("NETVPN", "browse enum total=" + enumerated
                    + " candidates=" + enumKnown + " bound=" + n
                    + (firstError.isEmpty() ? "" : " firstFail=" + firstError));
        }
        // With no allowed application, a VpnService.Builder applies the VPN to every app, so an
        // empty list must stop here instead of establishing.
        if (n == 0) { status = I.t(mode.equals("game") ? "مفيش لعبة PUBG متسطبة." : "مفيش تطبيقات تتسري."); AppLog.add("NETVPN", status); stopSelf(); return START_NOT_STICKY; }

        // establish() can throw or return null (for example when VPN permission is not granted);
        // both end in the null check below.
        try { tun = b.establish(); } catch (Throwable e) { tun = null; AppLog.add("NETVPN", "establish " + e); }
        if (tun == null) { status = I.t("الموبايل رفض إنشاء الـ VPN (ممكن VPN تاني شغال أو الإذن اتلغى)."); stopSelf(); return START_NOT_STICKY; }

        // Flags and counters are set only after the tunnel exists, so a failed start never shows
        // as running.
        running = true;
        stop = false;
        queries = 0; cacheHits = 0; switches = 0;
        status = mode.equals("browse") ? I.t("شغال لكل التطبيقات") : I.t("شغال على ") + n + I.t(" لعبة");
        AppLog.add("NETVPN", "started mode=" + mode + " for " + n + " packages: " + (mode.equals("game") ? added.toString() : "all apps"));
        new Thread(this::loop, "netvpn-tun").start();
        new Thread(this::measureLoop, "netvpn-measure").start();
        return START_STICKY;
    }

    private void shutdown() {
        // Captured before the flags are reset, so "stopped" is logged only when something was
        // actually running.
        boolean was = running || tun != null;
        stop = true; running = false; status = I.t("واقف");
        // Closing the descriptor makes the blocking read in loop() fail, which ends the tunnel
        // thread.
        try { if (tun != null) tun.close(); } catch (Throwable ignored) {}
        tun = null;
        pool.shutdownNow();
        if (was) AppLog.add("NETVPN", "stopped");
    }

    @Override public void onDestroy() { shutdown(); super.onDestroy(); }
    @Override public void onRevoke() { shutdown(); stopSelf(); }

    // ── background re-measure ───────────────────────────────────────────────

    private void measureLoop() {
        while (!stop) {
            try {
                StringBuilder detail = new StringBuilder();
                // Race the resolvers in parallel, one thread each; a thread
                // still running after 4 s counts as a failure.
                final String probe = GDOM[gdomRound++ % GDOM.length];
                int[] m = new int[RESOLVERS.length];
                Thread[] rt = new Thread[m.length];
                for (int i = 0; i < m.length; i++) {
                    final int idx = i;
                    // Each thread writes only its own slot of m. A resolver finishes within about
                    // 2.7 s (3 probes × 900 ms), so the 4 s join normally sees it done.
                    rt[i] = new Thread(() -> m[idx] = medianFast(RESOLVERS[idx][1], NetVpnService.this, probe));
                    rt[i].start();
                }
                for (int i = 0; i < rt.length; i++) {
                    try { rt[i].join(4000); } catch (InterruptedException e) { return; }
                    // A thread still alive after its join counts as a failed round for that
                    // resolver.
                    if (rt[i].isAlive()) m[i] = -1;
                    detail.append(RESOLVERS[i][0]).append("=").append(m[i]).append(" ");
                }
                if (stop) return;
                // Blend the new sample into the rolling average; a resolver
                // that failed this round gets 40 ms added instead.
                for (int i = 0; i < m.length; i++)
                    if (m[i] >= 0) avg[i] = avg[i] < 0 ? m[i] : 0.5 * m[i] + 0.5 * avg[i];
                    else if (avg[i] >= 0) avg[i] += 40;

                // At least two resolvers answering, all of them slow and close
                // together: the network is slow, not the resolver.
                boolean allSlow;
                double bmin = 1e9, bmax = 0; int bvalid = 0;
                // Only resolvers that answered this round take part in the slow-network test.
                // Example: 180 and 220 ms give a spread of 40 ≤ max(60, 72), so the network is
                // treated as slow.
                for (int i = 0; i < m.length; i++) if (m[i] >= 0) {
                    bvalid++; bmin = Math.min(bmin, m[i]); bmax = Math.max(bmax, m[i]);
                }
                allSlow = bvalid >= 2 && bmin >= 150
                        && (bmax - bmin) <= Math.max(60, bmin * 0.4);

                // best = lowest average among the resolvers that answered this round
                int best = -1;
                // The running averages decide the ranking, but a resolver must also have answered
                // in this round to be chosen as best.
                for (int i = 0; i < m.length; i++)
                    if (avg[i] >= 0 && m[i] >= 0 && (best < 0 || avg[i] < avg[best])) best = i;
                if (allSlow && cur >= 0) {
                    candStreak = 0; candIdx = -1;
                    AppLog.add("NETVPN", "all resolvers slow at once (" + (int) bmin + "-" + (int) bmax
                            + " ms): the network, not a resolver - keeping " + RESOLVERS[cur][0]);
                } else if (cur < 0 || avg[cur] < 0) {
                    // With no current resolver or no average for it, take the best one, or index 1
                    // when nothing answered.
                    cur = best >= 0 ? best : 1; curFail = 0; candStreak = 0; candIdx = -1;
                } else if (m[cur] < 0) {
                    // the chosen resolver failed: switch after two failed rounds in a row
                    curFail++;
                    // A switch also needs a working alternative; if every resolver failed, the
                    // failing one is kept.
                    if (curFail >= 2 && best >= 0) {
                        switches++;
                        AppLog.add("NETVPN", "switch " + RESOLVERS[cur][0] + " -> " + RESOLVERS[best][0]
                                + " (" + RESOLVERS[cur][0] + " failed twice in a row)");
                        cur = best; curFail = 0; candStreak = 0; candIdx = -1;
                    } else {
                        AppLog.add("NETVPN", RESOLVERS[cur][0] + " failed this round (" + curFail + "/2) - holding");
                    }
                } else {
                    curFail = 0;
                    // A candidate has to beat the current average by max(5 ms, 10 %). Example:
                    // current 80 ms, so the candidate must average under 72 ms.
                    if (best < 0 || best == cur || avg[best] >= avg[cur] - Math.max(5, avg[cur] * 0.10)) {
                        candStreak = 0; candIdx = -1;     // not worth switching for
                    } else {
                        // switch only after the same candidate was better three rounds in a row
                        if (candIdx == best) candStreak++; else { candIdx = best; candStreak = 1; }
                        if (candStreak >= 3) {
                            switches++;
                            AppLog.add("NETVPN", "switch " + RESOLVERS[cur][0] + " -> " + RESOLVERS[best][0]
                                    + " (avg " + Math.round(avg[cur]) + " -> " + Math.round(avg[best])
                                    + " ms, better 3 rounds in a row)");
                            cur = best; candStreak = 0; candIdx = -1;
                        } else {
                            AppLog.add("NETVPN", RESOLVERS[best][0] + " looks better (" + Math.round(avg[best])
                                    + " vs " + Math.round(avg[cur]) + " ms) round " + candStreak + "/3 - holding");
                        }
                    }
                }
                rounds++;
                // The shown upstream values are updated only in rounds where at least one resolver
                // answered.
                if (best >= 0) { upstreamMs = (int) Math.round(avg[cur]); upstreamName = RESOLVERS[cur][0]; }
                StringBuilder sm = new StringBuilder();
                for (int i = 0; i < RESOLVERS.length; i++) sm.append(RESOLVERS[i][0]).append("~").append(Math.round(avg[i])).append(" ");
                AppLog.add("NETVPN", "measured " + detail + "| averages " + sm + "| using " + upstreamName);
                lastMeasure = System.currentTimeMillis();
                // Reset after each completed round; answer() raises it on failed or fallback
                // queries, which shortens the sleep below.
                fails = 0;
                // pin the best resolver for the rest of the session
                if (rounds >= ROUND_LIMIT && best >= 0) {
                    // Pinning takes this round's best directly, without the three-round streak
                    // used above.
                    cur = best; locked = true;
                    AppLog.add("NETVPN", "pinned " + RESOLVERS[cur][0] + " for this session ("
                            + Math.round(avg[cur]) + " ms after " + rounds + " rounds) - no more probing until the tunnel stops");
                    return;
                }
            } catch (Throwable e) { AppLog.add("NETVPN", "measure " + e); }
            if (locked) return;
            // sleep in 1 s steps, bail early on stop or repeated fast-fails
            for (int s = 0; s < 300 && !stop && fails < 5; s++) {
                // 300 steps of 1 s give about five minutes between rounds. The wait ends early on
                // stop, or once 5 query failures build up.
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Median of five probes, -1 if fewer than three answered. */
    public static int median(String server, VpnService svc) {
        List<Integer> ok = new ArrayList<>();
        for (int i = 0; i < 5; i++) { int t = rawDnsMs(server, svc); if (t >= 0) ok.add(t); }
        // Needs at least 3 of 5 probes. With 4 answers, index 2 of the sorted list is returned,
        // the upper of the two middle values.
        if (ok.size() < 3) return -1;
        Collections.sort(ok);
        return ok.get(ok.size() / 2);
    }

    /** Median of three probes with a 900 ms timeout, -1 if fewer than two answered. */
    public static int medianFast(String server, VpnService svc) {
        return medianFast(server, svc, "example.com");
    }

    public static int medianFast(String server, VpnService svc, String name) {
        List<Integer> ok = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int t = rawDnsMs(server, svc, 900, name);
            if (t >= 0) ok.add(t);
        }
        // With exactly 2 answers, index 1 is returned, the slower of the two.
        if (ok.size() < 2) return -1;
        Collections.sort(ok);
        return ok.get(ok.size() / 2);
    }

    public static int rawDnsMs(String server, VpnService svc) {
        return rawDnsMs(server, svc, 1500);
    }

    public static int rawDnsMs(String server, VpnService svc, int timeoutMs) {
        return rawDnsMs(server, svc, timeoutMs, "example.com");
    }

    public static int rawDnsMs(String server, VpnService svc, int timeoutMs, String name) {
        try (DatagramSocket s = new DatagramSocket()) {
            // Keeps the probe socket outside the VPN, so the timing measures the direct path to
            // the resolver.
            if (svc != null) svc.protect(s);
            s.setSoTimeout(timeoutMs);
            ByteArrayOutputStream q = new ByteArrayOutputStream();
            // The ID is 0..65534; it is the only check that the reply matches this query.
            int id = new Random().nextInt(0xFFFF);
            // Header: ID, flags 0x0100 (recursion desired), then QDCOUNT 1 and zero answer,
            // authority and additional counts.
            q.write(id >> 8); q.write(id & 0xFF); q.write(0x01); q.write(0x00);
            q.write(0); q.write(1); for (int i = 0; i < 6; i++) q.write(0);
            // a fresh label in front of the name so the resolver cannot answer from its cache
            byte[] nonce = ("x" + System.nanoTime()).getBytes("US-ASCII");
            q.write(nonce.length); q.write(nonce, 0, nonce.length);
            for (String part : name.split("\\.")) {
                byte[] b = part.getBytes("US-ASCII"); q.write(b.length); q.write(b, 0, b.length);
            }
            // Terminating root label, then QTYPE 1 (A) and QCLASS 1 (IN).
            q.write(0); q.write(0); q.write(1); q.write(0); q.write(1);
            byte[] pkt = q.toByteArray();
            long t0 = System.nanoTime();
            s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(server), 53));
            byte[] b = new byte[512]; DatagramPacket r = new DatagramPacket(b, b.length); s.receive(r);
            // Only the length and ID are checked; the measured time runs from send to receive,
            // including DNS errors.
            if (r.getLength() < 12 || (((b[0] & 0xFF) << 8) | (b[1] & 0xFF)) != id) return -1;
            return (int) ((System.nanoTime() - t0) / 1000000L);
        } catch (Throwable e) { return -1; }
    }

    // ── tunnel ──────────────────────────────────────────────────────────────

    private void loop() {
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        byte[] buf = new byte[32767];
        while (!stop) {
            int n;
            try { n = in.read(buf); } catch (IOException e) { break; }
            // A read of 0 bytes sleeps 5 ms so the loop does not spin.
            if (n <= 0) { try { Thread.sleep(5); } catch (InterruptedException e) { break; } continue; }
            // 28 = 20-byte minimal IPv4 header + 8-byte UDP header.
            if (n < 28) continue;
            // IPv4 only. The signed shift makes any high nibble of 8 or more negative, so it is
            // never 4.
            if ((buf[0] >> 4) != 4) continue;
            // IHL counts 32-bit words. Example: first byte 0x45 gives 5 × 4 = 20 bytes.
            int ihl = (buf[0] & 0x0F) * 4;
            if (ihl < 20 || n < ihl + 8) continue;
            if ((buf[9] & 0xFF) != 17) continue;
            // UDP destination port, bytes 2 and 3 of the UDP header.
            if ((((buf[ihl + 2] & 0xFF) << 8) | (buf[ihl + 3] & 0xFF)) != 53) continue;
            // buf is reused by the next read, so each task gets its own copy.
            byte[] pkt = Arrays.copyOf(buf, n);
            // hand off and immediately read the next packet
            try { pool.execute(() -> answer(pkt, ihl, out)); } catch (Throwable ignored) {}
        }
    }

    // ── answer parsing ──────────────────────────────────────────────────────

    private void noteAnswer(byte[] q, byte[] resp) {
        try {
            // answers are only recorded in game mode
            if (!"game".equals(mode)) return;
            // The question name starts right after the 12-byte DNS header.
            String name = qname(q, 12);
            if (name == null || name.isEmpty()) return;
            List<String> ips = aRecords(resp);
            if (ips.isEmpty()) return;
            // Only the first A record of the answer is recorded.
            String ip = ips.get(0);
            long now = System.currentTimeMillis();
            boolean gameHost = isGameHost(name);
            dnsTotal++; if (gameHost) dnsGame++;
            // Logs answers 1, 26, 51 and so on, one line per 25.
            if (dnsTotal % 25 == 1)
                AppLog.add("NETVPN", "dns answers " + dnsTotal + ", game hosts " + dnsGame + ", last " + name + " -> " + ip);
            // A later name for the same IP overwrites the earlier one; the map keeps the 300 most
            // recently inserted IPs.
            hostByIp.put(ip, name);
            if (gameHost) {
                boolean infrastructure = isNonMatchHost(name);
                if (!ip.equals(srvIp) || !name.equals(srvHost))
                    AppLog.add("NETVPN", "game dns " + name + " -> " + ip
                            + (infrastructure ? " (sdk/lobby host, not a match server)" : " (game host)"));
                // sdk/lobby hosts replace the saved server only when none is
                // known or it is older than five minutes
                if (!infrastructure || srvAt == 0 || now - srvAt > 5 * 60 * 1000L) {
                    srvIp = ip; srvHost = name; srvAt = now;
                    try { getSharedPreferences("srv", MODE_PRIVATE).edit()
                        .putString("ip", ip).putString("host", name).putLong("at", now).apply(); }
                    catch (Throwable ignored) {}
                }
            }
            // newest line first, at most five distinct lines
            String mine = name + " = " + ip;
            StringBuilder sb = new StringBuilder(mine);
            int kept = 1;
            String list = srvList;
            if (list != null && !list.isEmpty()) {
                for (String old : list.split("\n")) {
                    if (kept >= 5) break;
                    // Drops the same "host = ip" line lower down, so a repeated answer moves to
                    // the top instead of appearing twice.
                    if (old.isEmpty() || old.equals(mine)) continue;
                    sb.append('\n').append(old); kept++;
                }
            }
            srvList = sb.toString();
        } catch (Throwable ignored) {}
    }

    private static String qname(byte[] p, int pos) {
        try {
            StringBuilder s = new StringBuilder();
            while (pos < p.length) {
                int len = p[pos] & 0xFF;
                if (len == 0) break;
                // Compression pointers (top two bits set) are not followed; the name is then
                // treated as unreadable.
                if ((len & 0xC0) != 0) return null;
                pos++;
                if (pos + len > p.length) return null;
                if (s.length() > 0) s.append('.');
                // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
                s.append(new String(p, pos, len, "ISO-8859-1"));
                pos += len;
                // Names longer than 120 characters give null.
                if (s.length() > 120) return null;
            }
            return s.toString();
        } catch (Throwable e) { return null; }
    }

    private static int skipName(byte[] p, int pos) {
        while (pos < p.length) {
            int len = p[pos] & 0xFF;
            if (len == 0) return pos + 1;
            // A compression pointer is 2 bytes and always ends the name.
            if ((len & 0xC0) == 0xC0) return pos + 2;
            pos += 1 + len;
        }
        // Running past the end returns the length, so the callers' bounds checks stop parsing.
        return p.length;
    }

    /** IPv4 addresses of the A records in the answer section. */
    private static java.util.List<String> aRecords(byte[] p) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            int qd = ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
            int an = ((p[6] & 0xFF) << 8) | (p[7] & 0xFF);
            int pos = 12;
            // The 4 bytes after each question name are QTYPE and QCLASS.
            for (int i = 0; i < qd; i++) { pos = skipName(p, pos); pos += 4; }
            // Fixed record part is 10 bytes: type 2, class 2, TTL 4, RDLENGTH 2.
            for (int i = 0; i < an && pos + 10 <= p.length; i++) {
                pos = skipName(p, pos);
                if (pos + 10 > p.length) return out;
                int type = ((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF);
                int rdl = ((p[pos + 8] & 0xFF) << 8) | (p[pos + 9] & 0xFF);
                pos += 10;
                // Only type 1 records with 4 data bytes become addresses; CNAMEs and other types
                // are skipped by RDLENGTH.
                if (type == 1 && rdl == 4 && pos + 4 <= p.length)
                    out.add((p[pos] & 0xFF) + "." + (p[pos + 1] & 0xFF) + "."
                        + (p[pos + 2] & 0xFF) + "." + (p[pos + 3] & 0xFF));
                pos += rdl;
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean isGameHost(String host) {
        String h = host.toLowerCase(Locale.US);
        // Exclusions are checked first, so for example a "cdn" host under a game domain is never a
        // game host.
        if (h.startsWith("www.") || h.contains("cdn") || h.contains("static")
                || h.startsWith("img.") || h.startsWith("log") || h.contains("analytic")
                || h.startsWith("api.") || h.contains("web.") || h.contains("update")) return false;
        String[] keys = { "pubgmobile", "igamecj", "tencent", "proximabeta",
                "gcloud", "rekoo", "vng", "qq.com" };
        for (String k : keys) if (h.contains(k)) return true;
        return false;
    }

    private void answer(byte[] pkt, int ihl, FileOutputStream out) {
        try {
            int udpLen = ((pkt[ihl + 4] & 0xFF) << 8) | (pkt[ihl + 5] & 0xFF);
            // The UDP length field includes its 8-byte header; the result is clamped to the bytes
            // actually read. Example: length 41 gives a 33-byte query.
            udpLen = Math.min(udpLen - 8, pkt.length - ihl - 8);
            if (udpLen < 12) return;
            byte[] q = Arrays.copyOfRange(pkt, ihl + 8, ihl + 8 + udpLen);
            synchronized (NetVpnService.class) { queries++; }

            // The key leaves out the 2-byte ID, so repeats of the same question share one entry
            // whatever their ID.
            String key = new String(q, 2, q.length - 2, "ISO-8859-1");
            byte[] ans = null;
            Object[] c = cache.get(key);
            // Cached replies are reused for 30 s, independent of the record TTLs.
            if (c != null && System.currentTimeMillis() - (Long) c[1] < 30000) {
                ans = ((byte[]) c[0]).clone();
                // The copy gets the ID of the new query; the stored reply keeps its old one.
                ans[0] = q[0]; ans[1] = q[1];
                synchronized (NetVpnService.class) { cacheHits++; }
            }
            if (ans == null) {
                // resolver failover, one at a time: start from the measured-best
                // one and move down the list on failure
                for (int attempt = 0; attempt < 3 && ans == null; attempt++) {
                    // Up to three resolvers in list order, wrapping around. Example: cur = 4 tries
                    // 4, 0, 1; with no current resolver, it starts at 1.
                    int alt = ((cur >= 0 ? cur : 1) + attempt) % RESOLVERS.length;
                    try {
                        try (DatagramSocket s = new DatagramSocket()) {
                            protect(s);
                            s.setSoTimeout(attempt == 0 ? 1200 : 1000);
                            s.send(new DatagramPacket(q, q.length, InetAddress.getByName(RESOLVERS[alt][1]), 53));
                            byte[] b = new byte[1500]; DatagramPacket r = new DatagramPacket(b, b.length); s.receive(r);
                            byte[] reply = Arrays.copyOf(b, r.getLength());
                            // A reply whose ID differs from the query is ignored and the next
                            // resolver is tried.
                            if (reply.length >= 12 && reply[0] == q[0] && reply[1] == q[1]) {
                                if (attempt > 0) synchronized (this) { fails++; }   // answered only by a fallback resolver
                                ans = reply;
                            }
                        }
                    } catch (Throwable e) { synchronized (this) { fails++; } }
                }
                // cache only answers with RCODE 0 and at least one answer record
                if (ans != null && ans.length > 12 && (ans[3] & 0x0F) == 0 && ((ans[6] != 0) || (ans[7] != 0)))
                    cache.put(key, new Object[]{ ans.clone(), System.currentTimeMillis() });
            }
            // With no answer the app gets no reply and has to rely on its own DNS retry.
            if (ans == null) return;   // no resolver answered

            noteAnswer(q, ans);

            // build the IPv4/UDP reply, swapping source and destination
            byte[] r = new byte[28 + ans.length];
            // Version 4, IHL 5: a 20-byte header with no options; TOS, ID and fragment fields stay
            // 0.
            r[0] = 0x45;
            // Total length = 20 IP + 8 UDP + answer. Example: a 100-byte answer gives 128.
            r[2] = (byte) (r.length >> 8); r[3] = (byte) r.length;
            // TTL 64, protocol 17 (UDP).
            r[8] = 64; r[9] = 17;
            // Offsets 12 and 16 are the source and destination addresses in the query's IPv4
            // header.
            System.arraycopy(pkt, 16, r, 12, 4);   // src = old dst (the fake DNS)
            System.arraycopy(pkt, 12, r, 16, 4);   // dst = old src (the app)
            // One's-complement sum over the 20 header bytes while the checksum field is still 0.
            int sum = 0;
            for (int i = 0; i < 20; i += 2) sum += ((r[i] & 0xFF) << 8) | (r[i + 1] & 0xFF);
            while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
            int csum = (~sum) & 0xFFFF;
            r[10] = (byte) (csum >> 8); r[11] = (byte) csum;
            r[20] = pkt[ihl + 2]; r[21] = pkt[ihl + 3];   // src port = old dst port
            r[22] = pkt[ihl];     r[23] = pkt[ihl + 1];   // dst port = old src port
            // UDP length covers its header and the payload; the UDP checksum stays 0, which IPv4
            // reads as "no checksum".
            int ulen = 8 + ans.length;
            r[24] = (byte) (ulen >> 8); r[25] = (byte) ulen;
            System.arraycopy(ans, 0, r, 28, ans.length);
            // pool workers share the tunnel: serialize the writes
            synchronized (out) { out.write(r); }
        } catch (Throwable t) { AppLog.add("NETVPN", "answer " + t); }
    }
}
