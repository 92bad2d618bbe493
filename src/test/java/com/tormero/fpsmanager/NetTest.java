/*
 * Robolectric tests of the network features: the speed test from the main page, a test started
 * during the warm-up, the region and game ping panels, the DNS resolver comparison and IP location
 * lookup. They also cover the tunnel's DNS answers, the upstream pick on a slow network, and the
 * license hold on the network boost's ring, tile and service. Every test gets its application from
 * Env.app and works through real views, found by their text with the helpers at the end.
 * Asynchronous results are polled with waitFor, which idles the main looper between checks. Tests
 * that reach into NetVpnService set its static fields or call its private methods by reflection.
 * Global state they change, such as the ProxySelector, the resolver addresses and phone files, is
 * restored in finally blocks.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.adb.Phone;
import com.tormero.fpsmanager.core.GeoIp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Network jobs (N1-N4) against the internet's stand-in (stubs/net) and the phone's (stubs/device). */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Robolectric reports mobile data here, so the first press only shows the data warning. The
     * second press starts the run, shown by the button turning to ■, and the wait ends when the
     * start label returns.
     */
    @Test public void speedTestFromTheMainPageReadsDownloadUploadAndPing() {
        Application app = Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SpeedPage page = openSpeed(a);
        TextView go = find(page, I.t("ابدأ"));
        go.performClick();      // Robolectric's network is mobile data: the first press only warns
        assertNotNull(find(page, I.t("إنت على بيانات موبايل: الاختبار ممكن ياكل لحد ~500 ميجا. اضغط ابدأ تاني للتأكيد.")));
        go.performClick();
        assertEquals("■", go.getText().toString());
        waitFor(120000, () -> go.getText().toString().equals(I.t("ابدأ")));

        // The results are read back from the speed preferences.
        SharedPreferences last = app.getSharedPreferences("speed", 0);
        assertTrue(last.getFloat("down", 0) > 0);
        assertTrue(last.getFloat("up", 0) > 0);
        assertTrue(last.contains("ping"));
        assertTrue(find(page, I.t("أقرب سيرفر اتقاس: "), true).getText().length() > 0);
        // Both sources measured: the final download is their average (each shown to 0.1).
        String note = texts(page, "Speedtest.net (").get(0);
        assertTrue(note, note.contains("Fast.com / Netflix (Netflix "));
        // Matches each download figure that follows the download label in the note. The first
        // match is taken as Speedtest.net's and the second as Fast.com's, by their order in the
        // note. For example, 80.2 and 90.4 expect a stored download of 85.3, within 0.1.
        Matcher m = Pattern.compile(Pattern.quote(I.t("  •  تنزيل ")) + "([0-9.]+)").matcher(note);
        assertTrue(note, m.find()); double st = Double.parseDouble(m.group(1));
        assertTrue(note, m.find()); double nf = Double.parseDouble(m.group(1));
        assertEquals(note, (st + nf) / 2, last.getFloat("down", 0), 0.1);

        // After back, the page must be detached and the pager back on page 1.
        a.onBackPressed();      // the system back takes the page's own exit: it is removed and stops probing
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(page.getParent());
        assertEquals(1, a.pager.page());
    }

    /**
     * A Wi-Fi network is set so the page warms up, and a custom ProxySelector holds the probe of
     * server-21001 at its connect. A test is started mid-probe, then the probe is released once
     * warming ends and the network is switched back before a second press. No key in SpeedEngine's
     * private store may then start with bad:.
     */
    @Test public void aTestStartedWhileTheWarmUpProbesMarksNoServerFailed() throws Exception {
        Application app = Env.app();
        ShadowConnectivityManager net = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo mobile = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The warm-up's probe of the first server holds at its connect until the warm-up has ended.
        CountDownLatch probing = new CountDownLatch(1), ended = new CountDownLatch(1);
        // The default ProxySelector is JVM-wide, so it is saved here and restored in the finally
        // block.
        ProxySelector was = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                // Signals that the probe reached its connect, then blocks the probing thread for
                // up to 20 s until ended is counted down. An interrupt just ends the wait early.
                if (u.toString().contains("//server-21001.")) { probing.countDown(); try { ended.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { } }
                return List.of(Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI u, SocketAddress a, IOException e) { }
        });
        try {
            SpeedPage page = openSpeed(Robolectric.buildActivity(MainActivity.class).setup().get());   // on Wi-Fi the page warms the picks
            waitFor(60000, () -> probing.getCount() == 0);
            TextView go = find(page, I.t("ابدأ"));
            go.performClick();      // the user's test starts while the warm-up probes that server
            // Waits up to 10 s for SpeedEngine to report that warming is over before letting the
            // held probe go on.
            waitFor(10000, () -> !SpeedEngine.busyWarming());
            ended.countDown();
            net.setActiveNetworkInfo(mobile);
            go.performClick();
        } finally { ended.countDown(); ProxySelector.setDefault(was); }
        // store is a private static field, so it is read by reflection with a null receiver.
        Field store = SpeedEngine.class.getDeclaredField("store"); store.setAccessible(true);
        for (String k : ((SharedPreferences) store.get(null)).getAll().keySet()) assertFalse(k, k.startsWith("bad:"));
    }

    @Test public void regionsAndGamePanelsMeasureTheStandIns() throws Exception {
        Application app = Env.app();
        Env.phone("paired", "");
        AdbShell.init(app); AdbShell.setPaired(true);
        assertTrue(AdbShell.lastError(), AdbShell.get().connectAfterPair());
        try {
            // The game (com.tencent.ig, uid 10201) talks to two public peers; a private one and another app's are not its peers.
            Env.phone("net", "udp 10201 203.0.113.10:17500\ntcp 10201 203.0.113.20:443\nudp 10201 192.168.1.1:4500\ntcp 10160 198.51.100.7:443\n");
            // A lost address must show the no-reply text in its row instead of a time.
            Env.phone("ping.lost", "203.0.113.20\n");
            SpeedPage page = openSpeed(Robolectric.buildActivity(MainActivity.class).setup().get());

            find(page, "🌍").performClick();
            View regions = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            waitFor(30000, () -> find(regions, I.t("قيس تاني"), false) != null);
            List<String> ms = texts(regions, " ms");
            // The regions dialog must show nine texts that contain an ms figure.
            assertEquals(ms.toString(), 9, ms.size());
            // An unresolvable host makes SpeedEngine.tcp return -1.
            assertEquals(-1, SpeedEngine.tcp("no-such-host.invalid"), 0);

            find(page, "🎮").performClick();
            Dialog game = ShadowDialog.getLatestDialog();
            waitFor(60000, () -> find(game.getWindow().getDecorView(), I.t("قيس تاني"), false) != null);
            View g = game.getWindow().getDecorView();
            assertNotNull(find(g, I.t("التطبيق: ") + "com.tencent.ig"));
            // Rows are the texts containing two spaces. Only the two public peers of uid 10201
            // must appear: the UDP one with a time, and the TCP one with the no-reply text.
            List<String> rows = texts(g, "  ");
            assertEquals(rows.toString(), 2, rows.size());
            assertTrue(rows.get(0), rows.get(0).matches("203\\.0\\.113\\.10:17500  UDP   \\d+ ms.*"));
            assertEquals("203.0.113.20:443  TCP   " + I.t("مفيش رد"), rows.get(1));
            assertNotNull(find(g, "match-eu1.igamecj.com"));
        } finally { Phone.drop(); new File(Env.phone(), "net").delete(); new File(Env.phone(), "ping.lost").delete(); }
    }

    /**
     * Each entry to the network boost ends by starting an activity with the license extra. The
     * ring opens NetBoostActivity, which finishes at once. The tile starts no service. The VPN
     * service in game mode stops itself without setting running.
     */
    @Test public void networkRingOpensNetBoostHeldBehindTheGateLikeItsTileAndTunnel() {
        Application app = Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ring = null;
        // Keeps the last clickable view whose class is named Ring. If there is none, ring stays
        // null and the click throws.
        for (View v : all(a.pager)) if (v.getClass().getSimpleName().equals("Ring") && v.isClickable()) ring = v;
        ring.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(NetBoostActivity.class.getName(), open.getComponent().getClassName());
        NetBoostActivity nb = Robolectric.buildActivity(NetBoostActivity.class, open).setup().get();
        assertTrue(nb.isFinishing());
        assertTrue(shadowOf(nb).getNextStartedActivity().getBooleanExtra("license", false));

        NetTileService tile = Robolectric.buildService(NetTileService.class).create().get();
        tile.onClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("license", false));
        assertNull(shadowOf(app).getNextStartedService());

        NetVpnService vpn = Robolectric.buildService(NetVpnService.class, new Intent().putExtra("mode", "game")).create().startCommand(0, 1).get();
        assertFalse(NetVpnService.running);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        // Below the gate, measure and optimise time each public resolver with median: here the stand-in answers.
        for (String[] r : NetVpnService.RESOLVERS) assertTrue(r[0], NetVpnService.median(r[1], null) >= 0);
    }

    @Test public void dnsComparisonRanksTheResolversNearestFirst() {
        Application app = Env.app();
        DnsTestActivity d = Robolectric.buildActivity(DnsTestActivity.class, new Intent(app, DnsTestActivity.class)).setup().get();
        View root = d.getWindow().getDecorView();
        waitFor(30000, () -> find(root, I.t("قيس تاني"), false) != null);
        // Texts with an ms figure, minus the nearest-resolver summary, must be one per resolver,
        // in non-decreasing order of their ms value.
        List<String> ms = texts(root, " ms");
        ms.removeIf(s -> s.startsWith(I.t("الأقرب: ")));
        assertEquals(ms.toString(), NetVpnService.RESOLVERS.length, ms.size());
        for (int i = 1; i < ms.size(); i++) assertTrue(ms.toString(), num(ms.get(i - 1)) <= num(ms.get(i)));
        assertNotNull(find(root, I.t("الأقرب: "), true));
    }

    @Test public void ipLocationGivesCountryAndIspAndKeepsMisses() {
        Env.app();
        // The second lookup must return the same text from the cache that info filled. An address
        // missing from the lookup table gives an empty string.
        assertEquals("Germany / Example Transit GmbH", GeoIp.info("203.0.113.10"));
        assertEquals("Germany / Example Transit GmbH", GeoIp.cached("203.0.113.10"));
        assertEquals("", GeoIp.info("100.64.0.9"));    // not in the service's table
    }

    /** The tun device cannot be opened here: the tunnel's answer step is fed packets directly. */
    @Config(shadows = NetTest.NoVpn.class)
    @Test public void tunnelAnswersThroughTheResolverAndCachesOnlyRealAnswers() throws Exception {
        // Feeds four queries to the private answer method with a header length of 20: two for a
        // name that resolves and two for one that does not. The written file is then walked reply
        // by reply.
        Env.app();
        NetVpnService s = Robolectric.buildService(NetVpnService.class).create().get();
        Method answer = NetVpnService.class.getDeclaredMethod("answer", byte[].class, int.class, FileOutputStream.class);
        answer.setAccessible(true);
        // These fields are static, so they are set before the queries: mode to game, and both
        // counters to zero.
        NetVpnService.mode = "game"; NetVpnService.queries = 0; NetVpnService.cacheHits = 0;
        File tun = File.createTempFile("tun", ".bin");
        try (FileOutputStream out = new FileOutputStream(tun)) {
            for (Object[] q : new Object[][]{{0x1111, "match-eu1.igamecj.com"}, {0x2222, "match-eu1.igamecj.com"},
                    {0x3333, "nothing.example"}, {0x4444, "nothing.example"}})
                answer.invoke(s, query((Integer) q[0], (String) q[1]), 20, out);
        }
        byte[] r = Files.readAllBytes(tun.toPath());
        assertEquals(4, NetVpnService.queries);
        assertEquals(1, NetVpnService.cacheHits);   // the repeated A answer; NXDOMAIN is never cached
        int[] ids = {0x1111, 0x2222, 0x3333, 0x4444};
        for (int i = 0, p = 0; i < 4; i++) {
            // Each reply's total length is read from IPv4 bytes 2-3 and is the step to the next
            // reply. The ten 16-bit header words, with carries folded back, must sum to 0xFFFF for
            // a valid checksum.
            int len = u16(r, p + 2), sum = 0;
            for (int k = 0; k < 20; k += 2) sum += u16(r, p + k);
            while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
            assertEquals(0xFFFF, sum);                                     // IPv4 header checksum
            assertEquals("10.77.0.1>10.77.0.2", ip(r, p + 12) + ">" + ip(r, p + 16));
            assertEquals(53, u16(r, p + 20)); assertEquals(40000, u16(r, p + 22));
            assertEquals(ids[i], u16(r, p + 28));
            assertEquals(i < 2 ? 0 : 3, r[p + 31] & 0x0F);                  // NOERROR, then NXDOMAIN
            // For the two answered queries, the last four bytes hold the A record's address.
            if (i < 2) assertEquals("203.0.113.10", ip(r, p + len - 4));
            p += len;
        }
        // The answered address must also be kept, mapped back to its host name.
        assertEquals("203.0.113.10", NetVpnService.freshSrvIp());
        assertEquals("match-eu1.igamecj.com", NetVpnService.hostOf("203.0.113.10"));
    }

    /** A slow network: every resolver answers 200 ms late. The first round still picks an upstream. */
    @Config(shadows = NetTest.NoVpn.class)
    @Test public void slowNetworkStillPicksAnUpstreamInTheFirstRound() throws Exception {
        Env.app();
        String[][] rs = NetVpnService.RESOLVERS; String[] was = new String[rs.length];
        ScheduledExecutorService late = Executors.newSingleThreadScheduledExecutor();
        try (DatagramSocket slow = new DatagramSocket(53, InetAddress.getByName("127.0.0.19"))) {
            new Thread(() -> { byte[] b = new byte[512];
                // Echoing the query keeps its ID, so the reply matches. The copy is needed because
                // the buffer b is reused for the next receive.
                try { while (true) { DatagramPacket p = new DatagramPacket(b, b.length); slow.receive(p);   // echoed: the ID matches
                    DatagramPacket r = new DatagramPacket(Arrays.copyOf(b, p.getLength()), p.getLength(), p.getSocketAddress());
                    late.schedule(() -> { try { slow.send(r); } catch (Exception ignored) {} }, 200, TimeUnit.MILLISECONDS); }
                } catch (Exception closed) {}
            }).start();
            for (int i = 0; i < rs.length; i++) { was[i] = rs[i][1]; rs[i][1] = "127.0.0.19"; }
            // -1 marks that no upstream has been measured yet.
            NetVpnService.upstreamMs = -1;
            NetVpnService s = Robolectric.buildService(NetVpnService.class).create().get();
            Method measure = NetVpnService.class.getDeclaredMethod("measureLoop"); measure.setAccessible(true);
            new Thread(() -> { try { measure.invoke(s); } catch (Exception ignored) {} }).start();
            waitFor(10000, () -> NetVpnService.upstreamMs >= 150);
            s.onDestroy();
        } finally { for (int i = 0; i < rs.length; i++) if (was[i] != null) rs[i][1] = was[i]; late.shutdownNow(); }
    }

    /** VpnService.protect(DatagramSocket) needs Android's socket internals; with no VPN here every socket is direct. */
    @Implements(VpnService.class)
    public static class NoVpn extends ShadowVpnService {
        /**
         * Reports every socket as protected, so sockets can be used without a running VPN.
         */
        @Implementation protected boolean protect(DatagramSocket s) { return true; }
    }

    // ---- help ----
    private static SpeedPage openSpeed(MainActivity a) {
        // Opens the speed page from the home screen and idles the looper so the page is attached
        // before the search.
        find(a.home, I.t("اختبار السرعة")).performClick();
        ShadowLooper.idleMainLooper();
        for (View v : all(a.pager)) if (v instanceof SpeedPage) return (SpeedPage) v;
        throw new AssertionError("no speed page");
    }

    /** An app's DNS query as the tunnel reads it: IPv4 10.77.0.2:40000 -> 10.77.0.1:53. */
    private static byte[] query(int id, String name) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // DNS header: the ID, flags 0x0100 (recursion desired), a question count of one, and zero
        // answer, authority and additional counts.
        d.write(id >> 8); d.write(id); d.write(1); d.write(0); d.write(0); d.write(1); d.writeBytes(new byte[6]);
        // Writes each dot-separated label as its length byte followed by its bytes. Names are
        // assumed to be ASCII, with labels under 64 bytes.
        for (String l : name.split("\\.")) { d.write(l.length()); d.writeBytes(l.getBytes()); }
        // The root terminator, then QTYPE 1 (A) and QCLASS 1 (IN).
        d.write(0); d.write(0); d.write(1); d.write(0); d.write(1);
        byte[] q = d.toByteArray(), p = new byte[28 + q.length];
        // IPv4 header: version 4 with 5 header words, protocol 17 (UDP) and the total length. UDP
        // ports are 40000 and 53, with a UDP length of 8 plus the query, and checksums are left
        // zero. For match-eu1.igamecj.com the query is 12+23+4=39 bytes and the packet 67.
        p[0] = 0x45; p[9] = 17; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length;
        p[12] = 10; p[13] = 77; p[15] = 2; p[16] = 10; p[17] = 77; p[19] = 1;
        p[20] = (byte) (40000 >> 8); p[21] = (byte) 40000; p[23] = 53; p[25] = (byte) (8 + q.length);
        System.arraycopy(q, 0, p, 28, q.length);
        return p;
    }

    /**
     * Reads a big-endian unsigned 16-bit value at index i.
     */
    private static int u16(byte[] b, int i) { return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF); }
    private static String ip(byte[] b, int i) { return (b[i] & 0xFF) + "." + (b[i + 1] & 0xFF) + "." + (b[i + 2] & 0xFF) + "." + (b[i + 3] & 0xFF); }
    /**
     * Returns the first number written before " ms" in s, and fails the test if there is none.
     */
    private static int num(String s) { Matcher m = Pattern.compile("(\\d+) ms").matcher(s); assertTrue(s, m.find()); return Integer.parseInt(m.group(1)); }

    /**
     * Pre-order list of v followed by all of its descendants.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>(); out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Like the three-argument form with exact matching, but it fails the test, using the text as
     * the message, when nothing matches.
     */
    private static TextView find(View root, String text) { TextView t = find(root, text, false); assertNotNull(text, t); return t; }

    /**
     * Returns the first match in pre-order. prefix chooses startsWith instead of equality.
     */
    private static TextView find(View root, String text, boolean prefix) {
        for (View v : all(root))
            if (v instanceof TextView && (prefix ? ((TextView) v).getText().toString().startsWith(text) : ((TextView) v).getText().toString().equals(text))) return (TextView) v;
        return null;
    }

    /**
     * Collects, in pre-order, the text of every TextView containing part.
     */
    private static List<String> texts(View root, String part) {
        List<String> out = new ArrayList<>();
        for (View v : all(root)) if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /**
     * Polls ok every 50 ms, idling the main looper before each check so posted UI work has run. It
     * fails with "timed out" once ms has passed.
     */
    private static void waitFor(long ms, BooleanSupplier ok) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }
}
