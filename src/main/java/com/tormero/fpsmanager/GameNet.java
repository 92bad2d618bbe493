/*
 * Finds which package from PKGS currently holds external network sockets, then measures latency to
 * those endpoints. scan resolves each package's uid, reads the kernel socket tables through
 * ShizukuShell, and keeps only sockets owned by a matching uid with a public remote address. It
 * groups these per package and picks the package with the most peers. It then pings up to eight
 * peers in one shell call, parses the summaries into each Peer, sorts by average delay and adds
 * reverse DNS names. Failures are reported through Result.error instead of being thrown.
 */
package com.tormero.fpsmanager;

import android.content.Context;

import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

    public final class GameNet {
        public static final String[] PKGS = {"com.tencent.igfit", "com.tencent.ig", "com.pubg.imobile", "com.pubg.krmobile", "com.vng.pubgmobile", "com.rekoo.pubgm"};
        /**
         * One remote endpoint. loss starts at 100 and avg and jit at -1, so a peer with no parsed
         * ping summary reads as fully lost and unmeasured.
         */
        public static class Peer { public String ip, proto, pkg, name = ""; public int port, loss = 100; public double avg = -1, jit = -1; }
        /**
         * error stays empty on success; scan fills it instead of throwing, and uid stays -1 until
         * a package is chosen.
         */
        public static class Result { public String pkg = "", error = ""; public int uid = -1; public List<Peer> peers = new ArrayList<>(); }

        private static String ipOf(String h) { // /proc gives the address as little-endian hex words
            try {
                // An 8-digit word is one IPv4 address with its bytes reversed: 0100007F parses to
                // 0x0100007F, whose low byte 0x7F is printed first, giving 127.0.0.1.
                if (h.length() == 8) { int v = (int) Long.parseLong(h, 16); return (v & 0xff) + "." + ((v >> 8) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >>> 24) & 0xff); }
                // A 32-digit value is four such words, each byte-reversed into b. An IPv4-mapped
                // address (ten zero bytes, then ff ff) is printed as a dotted quad. Any other
                // length or a parse error yields null.
                if (h.length() == 32) { byte[] b = new byte[16]; for (int gp = 0; gp < 4; gp++) { String g = h.substring(gp * 8, gp * 8 + 8); for (int i = 0; i < 4; i++) b[gp * 4 + i] = (byte) Integer.parseInt(g.substring(6 - i * 2, 8 - i * 2), 16); }
                    boolean v4m = true; for (int i = 0; i < 10; i++) if (b[i] != 0) v4m = false; if (v4m && b[10] == (byte) 0xff && b[11] == (byte) 0xff) return (b[12] & 0xff) + "." + (b[13] & 0xff) + "." + (b[14] & 0xff) + "." + (b[15] & 0xff);
                    return InetAddress.getByAddress(b).getHostAddress(); }
            } catch (Throwable ignored) {} return null;
        }
        /**
         * Rejects null, unspecified and loopback addresses, the IPv6 fe80, fc, fd and ff prefixes,
         * and the IPv4 ranges 10/8, 127/8, 0/8, 192.168/16, 172.16/12, 169.254/16, 100.64/10 and
         * everything from 224 up.
         */
        private static boolean publicIp(String ip) {
            if (ip == null || ip.equals("0.0.0.0") || ip.equals("::") || ip.equals("::1")) return false;
            if (ip.contains(":")) return !ip.startsWith("fe80") && !ip.startsWith("fc") && !ip.startsWith("fd") && !ip.startsWith("ff");
            String[] p = ip.split("\\."); if (p.length != 4) return false;
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            return a != 10 && a != 127 && a != 0 && a < 224 && !(a == 192 && b == 168) && !(a == 172 && b >= 16 && b <= 31) && !(a == 169 && b == 254) && !(a == 100 && b >= 64 && b <= 127);
        }
        /**
         * Only hex digits, colons and dots match, which keeps any other character out of the ping
         * command line built from peer addresses.
         */
        private static boolean safe(String h) { return h.matches("[0-9a-fA-F:.]+"); }

        public static Result scan(Context ctx) {
            Result res = new Result();
            try {
                // 1) package -> uid (from the app itself; fall back to the shell)
                Map<String, Integer> uid = new LinkedHashMap<>();
                // Asks the PackageManager first; a package it cannot find throws and is skipped.
                for (String pk : PKGS) try { uid.put(pk, ctx.getPackageManager().getApplicationInfo(pk, 0).uid); } catch (Throwable ignored) {}
                String out;
                // The shell listing is used only when no package resolved directly. Its lines look
                // like package:name uid:N, and only the number before any comma is kept.
                if (uid.isEmpty()) {
                    ShellResult r1 = new ShizukuShell().run("cmd package list packages -U </dev/null 2>&1", 20000);
                    out = r1.out;
                    for (String l : r1.out.split("\n")) {
                        l = l.trim(); if (!l.startsWith("package:")) continue;
                        String[] t = l.split("\\s+"); String pk = t[0].substring(8); boolean known = false; for (String want : PKGS) if (want.equals(pk)) known = true;
                        if (known) for (String x : t) if (x.startsWith("uid:")) try { uid.put(pk, Integer.parseInt(x.substring(4).split(",")[0])); } catch (Exception ignored) {}
                    }
                } else {
                    out = "";
                }
                // parses an empty result, so nothing is added here
                for (String l : new ShellResult(0, "", "").out.split("\n")) {
                    l = l.trim(); if (!l.startsWith("package:")) continue;
                    String[] t = l.split("\\s+"); String pk = t[0].substring(8);
                    for (String x : t) if (x.startsWith("uid:")) try { uid.put(pk, Integer.parseInt(x.substring(4).split(",")[0])); } catch (Exception ignored) {}
                }
                List<String> have = new ArrayList<>(); for (String pk : PKGS) if (uid.containsKey(pk)) have.add(pk);
                if (have.isEmpty()) { res.error = I.t("مقدرتش ألاقي PUBG Mobile (") + String.join(", ", PKGS) + I.t(") لا من مدير الحزم ولا من الشل. رد الشل: ")
                    + out.replace('\n', ' '); }

                if (res.error.isEmpty()) {
                // 2) connections + owner uid (one call)
                ShellResult r2 = new ShizukuShell().run("cat /proc/net/tcp /proc/net/tcp6 /proc/net/udp /proc/net/udp6 </dev/null 2>&1", 15000);
                // An empty reply, or a permission or missing-file message, means the tables could
                // not be read, and the raw output is appended to the error.
                if (r2.out.trim().isEmpty() || r2.out.contains("Permission denied") || r2.out.contains("No such file")) { res.error = I.t("محتاج ربط") + r2.out.trim().replace('\n', ' '); }
                else {
                Map<String, Map<String, Peer>> byPkg = new LinkedHashMap<>();
                String proto = "TCP"; int cur = -1, total = 0, own = 0, outC = 0;
                for (String l : r2.out.split("\n")) {
                    // The four files are concatenated, and each starts with a header line holding
                    // local_address. Counting headers makes 0 and 1 the tcp files and 2 and 3 the
                    // udp files.
                    if (l.contains("local_address")) { cur++; proto = cur < 2 ? "TCP" : "UDP"; continue; }
                    // Whitespace columns: t[2] is the remote address:port, t[3] the state and t[7]
                    // the owner uid; shorter lines are skipped.
                    String[] t = l.trim().split("\\s+"); if (t.length < 8) continue;
                    int u; try { u = Integer.parseInt(t[7]); } catch (Exception e) { continue; }
                    total++;
                    String ownPkg = null; for (String pk : have) if (uid.get(pk) == u) ownPkg = pk;
                    if (ownPkg == null) continue;  // not the game's socket
                    own++;
                    String[] la = t[2].split(":"); if (la.length != 2) continue;
                    String ip = ipOf(la[0]); if (!publicIp(ip)) continue; // external addresses only
                    int port; try { port = Integer.parseInt(la[1], 16); } catch (Exception e) { continue; }
                    if (port == 0) continue;
                    // State 01 is an established TCP connection; UDP rows skip this check and all
                    // pass.
                    if (proto.equals("TCP") && !t[3].equals("01")) continue; // established only
                    outC++;
                    Peer p = new Peer(); p.ip = ip; p.port = port; p.proto = proto; p.pkg = ownPkg;
                    // Keyed by ip plus protocol, so several ports to one host collapse into one
                    // peer holding the last port seen.
                    byPkg.computeIfAbsent(ownPkg, k -> new LinkedHashMap<>()).put(ip + ":" + proto, p);
                }
                // pick the package with the most external peers
                String pick = null; int max = -1;
                // Strict > means a tie keeps the package inserted first into byPkg.
                for (Map.Entry<String, Map<String, Peer>> e : byPkg.entrySet()) if (e.getValue().size() > max) { max = e.getValue().size(); pick = e.getKey(); }
                // With no external peers, the first found package in PKGS order is reported, and
                // the error carries the counts of table rows, rows owned by the package and
                // external rows.
                res.pkg = pick != null ? pick : have.get(0); res.uid = uid.get(res.pkg);
                if (pick == null) { res.error = I.t("ملقتش اتصالات خارجية للعبة (") + res.pkg + ", uid " + res.uid + I.t("). افتح اللعبة وادخل اللوبي وارجع تاني. (صفوف الجدول: ") + total + I.t("، للعبة: ") + own + I.t("، خارجية: ") + outC + ")";
                } else {
                res.peers = new ArrayList<>(byPkg.get(pick).values());
                // At most eight peers are pinged.
                if (res.peers.size() > 8) res.peers = new ArrayList<>(res.peers.subList(0, 8));
                // 3) pings in one shell call
                StringBuilder cmd = new StringBuilder();
                // Each ping sends 5 probes with a 2 s reply wait and an 8 s deadline, so eight
                // hosts take about 64 s at most, within the 90 s timeout. The echoed == marker
                // separates each host's output.
                for (Peer p : res.peers) if (safe(p.ip)) cmd.append("echo \"== ").append(p.ip).append("\"; ping -c 5 -W 2 -w 8 ").append(p.ip).append(" </dev/null 2>&1; ");
                ShellResult r3 = new ShizukuShell().run(cmd.toString(), 90000);
                Map<String, String> seg = new HashMap<>(); StringBuilder section = new StringBuilder(); String host = null;
                for (String l : r3.out.split("\n")) {
                    // A marker line closes the previous host's section and opens a new one; the
                    // last section is stored after the loop.
                    if (l.startsWith("== ")) { if (host != null) seg.put(host, section.toString()); host = l.substring(3).trim(); section = new StringBuilder(); }
                    else section.append(l).append('\n');
                }
                if (host != null) seg.put(host, section.toString());
                for (Peer p : res.peers) {
                    String o = seg.get(p.ip); if (o == null) continue;
                    // Matches the min/avg/max/mdev summary: group 2 is the average and group 4 the
                    // mean deviation, which is stored as jitter.
                    Matcher m = Pattern.compile("= ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+) ms").matcher(o);
                    if (m.find()) { p.avg = Double.parseDouble(m.group(2)); p.jit = Double.parseDouble(m.group(4)); }
                    Matcher mm = Pattern.compile("(\\d+)% packet loss").matcher(o);
                    if (mm.find()) p.loss = Integer.parseInt(mm.group(1));
                }
                // Unmeasured peers (avg -1) sort as 1e9 ms, after every measured one.
                Collections.sort(res.peers, (a, b) -> Double.compare(a.avg < 0 ? 1e9 : a.avg, b.avg < 0 ? 1e9 : b.avg));
                // 4) reverse DNS names
                for (Peer p : res.peers) try {
                    // A lookup that returns the address itself leaves name empty.
                    Thread th = new Thread(() -> { try { p.name = java.net.InetAddress.getByName(p.ip).getCanonicalHostName(); if (p.name.equals(p.ip)) p.name = ""; } catch (Throwable ignored) {} });
                    // Each lookup is waited on for at most 2.5 s, so eight peers can add 20 s; a
                    // lookup still running after that may set name later.
                    th.start(); th.join(2500);
                } catch (Throwable ignored) {}
                AppLog.add("GAMENET", res.pkg + " peers=" + res.peers.size());
                }
                }
                }
            } catch (Throwable e) { res.error = e.getClass().getSimpleName() + ": " + e.getMessage(); AppLog.add("GAMENET", "err " + res.error); }
            return res;
        }
    }
