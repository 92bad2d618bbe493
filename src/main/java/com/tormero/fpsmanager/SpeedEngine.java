/*
 * Measures download, upload and ping on background threads and reports each step to a Listener
 * through the main-thread Handler. run starts a thread that calls go, which pings (TCP connect to
 * a saved nearest host, else a parallel scan of well-known hosts, else timed HTTP requests),
 * resolves test servers through ensurePicks, runs timed multi-stream transfers, then a separate
 * download from fast.com servers, and finally posts done with a text breakdown. warm can run
 * earlier on its own thread: scan and choose fill the static server cache and ping host, which
 * init loads from and save writes back to SharedPreferences. cancel sets the shared stop flag and
 * disconnects every connection registered in the open list, and the transfer, probe and scan loops
 * exit when they see stop.
 */
package com.tormero.fpsmanager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tormero.fpsmanager.core.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Speedtest-style engine: multi-stream download/upload, TCP-connect ping, nearest-server probe. */
public class SpeedEngine {

  /**
   * Every callback below is invoked inside post, so it runs on the main looper and may touch UI
   * state.
   */
  public interface Listener {
    /**
     * Keys sent by go: "connect" around the ping stage, "down" and "up" for the main transfers,
     * "fdown" for the fast.com download.
     */
    void phase(String phase); // "connect", "down", "up", "fdown"
    /**
     * Sent by transfer once per 100 ms tick with the eased rate, then once more with the final
     * steady-window figure.
     */
    void live(String phase, double mbps); // ~every 100ms, smoothed
    /**
     * Median and jitter in milliseconds, the server label, and a text listing runners-up (empty
     * for the HTTP fallback).
     */
    void ping(double ms, double jitterMs, String server, String others);
    void server(String name);
    /**
     * go clamps a failed rate to 0 and reports failure through the booleans; failure is null when
     * no step added failure text.
     */
    void done(double download, double upload, boolean downOk, boolean upOk, String failure);
  }

  public static final String BASE = "https://speed.cloudflare.com";

  /** HTTP ping endpoints, tried in order. */
  private static final String[][] PING = {
    {"Cloudflare", "https://speed.cloudflare.com/__down?bytes=0"},
    {"Cloudflare (cp)", "https://cp.cloudflare.com/generate_204"},
    {"Google", "https://www.gstatic.com/generate_204"}
  };

  private static final String[][] DOWN = {
    {"Cloudflare", "https://speed.cloudflare.com/__down?bytes=25000000"},
    {"CacheFly", "https://cachefly.cachefly.net/100mb.test"},
    {"Hetzner", "https://fsn1-speed.hetzner.com/100MB.bin"},
    {"OVH", "https://proof.ovh.net/files/100Mb.dat"}
  };

  private static final Srv CLOUDFLARE =
      new Srv(
          "Cloudflare",
          "https://speed.cloudflare.com/__down?bytes=25000000&r=@R",
          "https://speed.cloudflare.com/__up");
  /**
   * Has no upload URL, so it never enters the upload list built in go.
   */
  private static final Srv CACHEFLY =
      new Srv("CacheFly", "https://cachefly.cachefly.net/100mb.test?r=@R", null);

  private final Listener listener;
  /**
   * Handler bound to the main looper; post uses it for every Listener call.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * connUrl registers each connection here so cancel and the end of transfer can disconnect
   * connections still in use; iteration is done inside synchronized(open) because the wrapper list
   * does not lock its iterators.
   */
  private final List<HttpURLConnection> open = Collections.synchronizedList(new ArrayList<>());
  /**
   * Set by cancel; read by worker, probe and sampling loops, which stop on their next check.
   */
  private volatile boolean stop;

  /**
   * Labels filled by go and shown by used(); an empty label prints as a dash there.
   */
  public volatile String usedDown = "", usedUp = "", usedPing = "";
  /**
   * Latest failure text, written by worker threads; go clears it before each transfer so the
   * failure line names that attempt's error.
   */
  private final AtomicReference<String> lastErr = new AtomicReference<>("");
  /**
   * Stays -1 until a TCP ping (fastPing or scan) sets a median; go's final log falls back to HTTP
   * samples when it is still -1.
   */
  private volatile double lastPingMs = -1;
  /**
   * Servers for the current test, set by ensurePicks, quickPick or choose and read by go for
   * download, upload and the Ookla ping.
   */
  private volatile List<Srv> picks = new ArrayList<>();
  /**
   * Multi-line summary built at the end of go; it stays empty if the test is cancelled.
   */
  public volatile String breakdown = "";
  /**
   * When non-null, transfer uses this as its phase key; go sets "fdown" only around the fast.com
   * download and resets it in a finally block.
   */
  private volatile String phaseOverride = null;
  /**
   * A value above 0 replaces the download time budget; go uses 12000 for fast.com, and upload
   * ignores it.
   */
  private volatile int msOverride = 0;
  /**
   * A value above 0 replaces the download warm-up length; go uses 3500 alongside msOverride.
   */
  private volatile int warmOverride = 0;

  public SpeedEngine(Listener l) {
    listener = l;
  }

  public String used() {
    return I.t("تنزيل: ")
        + (usedDown.isEmpty() ? "-" : usedDown)
        + I.t(" • رفع: ")
        + (usedUp.isEmpty() ? "-" : usedUp)
        + I.t(" • بنج: ")
        + (usedPing.isEmpty() ? "-" : usedPing);
  }

  /**
   * Logs only on the first call, since stop is already true afterwards. Disconnecting makes
   * blocked reads and connects throw, so worker threads leave their loops promptly instead of
   * waiting out their timeouts.
   */
  public void cancel() {
    if (!stop) AppLog.add("SPEED", "cancelled by the screen (stop pressed, app left or screen switched), not a network failure");
    stop = true;
    synchronized (open) {
      for (HttpURLConnection c : open) {
        try {
          c.disconnect();
        } catch (Throwable ignored) {}
      }
    }
  }

  /**
   * Runs go on a thread named "speed". The static testing flag lets a concurrent warm-up's
   * probeSrv and choose notice a running test and abandon their work. Any throwable from go ends
   * the test with a done call reporting zero rates and the exception text.
   */
  public void run() {
    new Thread(
            () -> {
              try {
                testing = true;
                go();
              } catch (Throwable t) {
                testing = false;
                AppLog.add("SPEED", "fatal " + t);
                post(
                    () ->
                        listener.done(
                            0,
                            0,
                            false,
                            false,
                            I.t("استثناء غير متوقع: ") + exceptionText(t)));
              }
              testing = false;
            },
            "speed")
        .start();
  }

  private void post(Runnable r) {
    ui.post(r);
  }

  private static String exceptionText(Throwable e) {
    return e.getClass().getSimpleName() + ": " + e.getMessage();
  }

  /**
   * Shared setup for transfer and probe connections: 7 s connect and 9 s read timeouts, no
   * caching, and an identity Accept-Encoding so counted bytes are the uncompressed payload. The
   * connection is added to open, and callers must remove it when finished.
   */
  private HttpURLConnection connUrl(String url, boolean post) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(7000);
    c.setReadTimeout(9000);
    c.setUseCaches(false);
    c.setRequestProperty("Accept-Encoding", "identity");
    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) 120fps");
    if (post) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
    }
    open.add(c);
    return c;
  }

  /** True while the background warm-up runs. */
  private static volatile boolean warming = false;

  /** True while a test runs; a running warm-up stops probing then. */
  private static volatile boolean testing = false;

  /** Preferences holding the saved server picks and ping host. */
  private static SharedPreferences store;

  /**
   * Cache lifetime in milliseconds: 10 × 60 × 1000 = 600000, ten minutes.
   */
  private static final long TTL = 10 * 60 * 1000;
  /** Load the saved picks and ping host from preferences, once. */
  private static boolean inited = false;

  /**
   * Runs once per process, guarded by inited. The picks array holds objects with keys n, d and
   * optional u. An empty array leaves cache null, and any parse error is swallowed, leaving cache
   * unset and skipping the ping fields that follow it.
   */
  public static synchronized void init(SharedPreferences s) {
    if (inited) return;
    inited = true;
    store = s;
    try {
      String json = s.getString("picks", null);
      if (json != null) {
        org.json.JSONArray a = new org.json.JSONArray(json);
        List<Srv> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
          org.json.JSONObject o = a.getJSONObject(i);
          l.add(new Srv(o.getString("n"), o.getString("d"), o.optString("u", null)));
        }
        if (!l.isEmpty()) {
          cache = l;
          cacheAt = s.getLong("at", 0);
        }
      }
      pingHost = s.getString("ph", null);
      pingName = s.getString("pn", "");
      pingOthers = s.getString("po", "");
    } catch (Throwable ignored) {
    }
  }

  /** Saves the server picks and ping host to preferences. */
  private static void save() {
    // Does nothing before init or when no servers were picked; apply writes asynchronously, so the
    // caller does not block on storage.
    try {
      if (store == null || cache == null) return;
      org.json.JSONArray a = new org.json.JSONArray();
      for (Srv s : cache) {
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("n", s.name);
        o.put("d", s.downUrl);
        if (s.upUrl != null) o.put("u", s.upUrl);
        a.put(o);
      }
      store
          .edit()
          .putString("picks", a.toString())
          .putLong("at", cacheAt)
          .putString("ph", pingHost)
          .putString("pn", pingName)
          .putString("po", pingOthers)
          .apply();
    } catch (Throwable ignored) {
    }
  }

  /**
   * True while the picks are under ten minutes old: picked 5 minutes ago gives true, 11 minutes
   * ago gives false, and a null cache gives false.
   */
  private static boolean fresh() {
    return cache != null && System.currentTimeMillis() - cacheAt < TTL;
  }

  /**
   * Lets callers see whether a warm-up thread is still probing.
   */
  public static boolean busyWarming() {
    return warming;
  }
  /**
   * Upload stops once 100 × 1024 × 1024 = 104857600 bytes are counted.
   */
  public static final long UP_CAP = 100L * 1024 * 1024;

  /** Warm up in the background: build the best-endpoint cache and the ping host before the user presses start. */
  public void warm() {
    // Starts only when the cache is stale and no warm-up is running; warming is set before the
    // thread starts so a repeat call skips it. scan runs before choose, and warming is cleared in
    // finally even when either throws.
    if (!fresh() && !warming) {
      warming = true;
      long begun = System.currentTimeMillis();
      AppLog.add("SPEED", "prep started, cache " + (cache == null ? "none" : ("age " + ((begun - cacheAt) / 1000) + "s")));
      new Thread(
              () -> {
                try {
                  scan();
                  choose();
                  AppLog.add("SPEED", "prep finished in " + ((System.currentTimeMillis() - begun) / 1000.0) + "s, cache " + (cache == null ? "none" : names(cache)));
                } catch (Throwable e) {
                  AppLog.add("SPEED", "warm " + exceptionText(e));
                } finally {
                  warming = false;
                }
              },
              "speed-warm")
          .start();
    }
  }

  /** Which servers to test: the saved picks (waiting briefly for a running warm-up), else a quick pick. */
  private void ensurePicks() {
    // With no cache but a running warm-up, waits up to 20 × 100 ms = 2 s for choose to publish its
    // picks.
    if (cache == null) {
      for (int i = 0; i < 20 && cache == null && warming && !stop; i++) {
        try { Thread.sleep(100); } catch (InterruptedException ie) { }
      }
    }
    // A stale cache is still used; the note then marks it as taken from the last choice.
    List<Srv> cached = cache;
    if (cached != null) {
      picks = cached;
      String note = I.t("سيرفرات الاختبار: ") + names(picks) + (fresh() ? "" : I.t(" (من آخر اختيار)"));
      AppLog.add("SPEED", "using cached " + names(picks) + " age " + ((System.currentTimeMillis() - cacheAt) / 1000) + "s");
      if (listener != null) post(() -> listener.server(note));
      return;
    }
    quickPick();
  }

  /** No cache: get a near-side server list with one small request, and use it at once. */
  private void quickPick() {
    // Fallback when no cache exists: up to three servers from a list of four, with no probing.
    // Cloudflare is always appended, so picks is never empty, and the result is not written to the
    // cache.
    java.util.List<Srv> out = new java.util.ArrayList<>();
    try {
      org.json.JSONArray arr =
          new org.json.JSONArray(
              httpGet("https://www.speedtest.net/api/js/servers?engine=js&limit=4", 4000));
      for (int i = 0; i < arr.length() && out.size() < 3; i++) {
        org.json.JSONObject o = arr.getJSONObject(i);
        String id = o.optString("id");
        if (id.isEmpty()) continue;
        // The download and upload URLs are built from the listed server id on port 8080; @R is
        // replaced per request in transfer.
        String base = "https://server-" + id + ".prod.hosts.ooklaserver.net:8080";
        out.add(new Srv(o.optString("sponsor") + " " + o.optString("name"),
            base + "/download?nocache=@R&size=50000000",
            base + "/upload?nocache=@R"));
      }
    } catch (Throwable e) {
      AppLog.add("SPEED", "quick list failed " + exceptionText(e));
    }
    out.add(CLOUDFLARE);
    picks = out;
    AppLog.add("SPEED", "quick pick " + names(out));
    String note = I.t("سيرفرات الاختبار: ") + names(out);
    if (listener != null) post(() -> listener.server(note));
  }

  /** Plain GET of a small text body (capped near 200 KB). */
  private String httpGet(String url, int timeoutMs) throws IOException {
    // This connection is not registered in open, so cancel cannot cut it short; only the timeouts
    // bound it.
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(timeoutMs);
    c.setReadTimeout(timeoutMs);
    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) 120fps");
    try (InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream()) {
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) >= 0 && body.size() < 200000) body.write(b, 0, n);
      return body.toString("UTF-8");
    } finally {
      c.disconnect();
    }
  }

  /**
   * Holds a test server's name and URLs; mbps is filled only by probeSrv during choose and is used
   * to rank the pool.
   */
  static final class Srv {
    final String name, downUrl, upUrl;
    double mbps;

    Srv(String n, String d, String u) {
      name = n;
      downUrl = d;
      upUrl = u;
    }
  }
  /**
   * Download stops at 400 × 1024 × 1024 bytes; DOWN_MS and UP_MS are time budgets in ms, and the
   * WARM values are the initial spans excluded from the steady rate.
   */
  public static final long DOWN_CAP = 400L * 1024 * 1024;
  public static final int DOWN_MS = 18000;
  public static final int UP_MS = 14000;
  public static final int DOWN_WARM = 4500;
  public static final int UP_WARM = 3000;

  // Last picked servers and when they were picked.
  private static volatile List<Srv> cache = null;
  /**
   * Static, so the picks and their age are shared by every SpeedEngine instance and by the warm-up
   * thread.
   */
  private static volatile long cacheAt = 0;

  /**
   * Quick rate probe: two download streams run for about 1.1 s, and only bytes after the 0.4 s
   * mark count. For example, 1,000,000 bytes at 0.4 s and 3,000,000 at 1.1 s give 2,000,000 × 8 /
   * 0.7 / 1e6 ≈ 22.9 Mbps. Returns -1 when the window has no growth or is under 0.4 s.
   */
  private double probeSrv(Srv s) {
    AtomicLong bytes = new AtomicLong();
    AtomicBoolean halt = new AtomicBoolean();
    java.util.List<Thread> ts = new java.util.ArrayList<>();
    for (int i = 0; i < 2; i++) {
      Thread th = new Thread(() -> {
        HttpURLConnection c = null;
        try {
          c = connUrl(s.downUrl.replace("@R", String.valueOf(System.nanoTime())), false);
          // An error status ends this stream with no bytes counted; if both streams fail this way,
          // the probe returns -1.
          if (c.getResponseCode() >= 400) return;
          InputStream in = c.getInputStream();
          byte[] b = new byte[65536];
          while (!halt.get() && !stop) { int n = in.read(b); if (n < 0) break; bytes.addAndGet(n); }
        } catch (Throwable ignore) {
        } finally { if (c != null) { open.remove(c); try { c.disconnect(); } catch (Throwable ig) { } } }
      });
      th.start(); ts.add(th);
    }
    long t0 = System.nanoTime();
    long b0 = -1; double t2 = 0;
    // Also exits when a test starts (testing), which usually leaves too short a window and yields
    // -1. It gives up after 2.5 s if no byte has arrived.
    while (!stop && !testing) {
      try { Thread.sleep(100); } catch (InterruptedException e) { }
      double t = (System.nanoTime() - t0) / 1e9;
      // b0 and t2 are latched once, at the first tick past 0.4 s, so connection setup and slow
      // start are left out of the rate.
      if (b0 < 0 && t >= 0.4) { b0 = bytes.get(); t2 = t; }
      if (t >= 1.1 || (bytes.get() == 0 && t > 2.5)) break;
    }
    halt.set(true);
    double t3 = (System.nanoTime() - t0) / 1e9;
    long b3 = bytes.get();
    // halt makes readers exit after their current read; each join waits at most 800 ms so a stuck
    // stream cannot hold the probe.
    for (Thread th : ts) { try { th.join(800); } catch (InterruptedException e) { } }
    if (b0 < 0 || b3 <= b0 || (t3 - t2) < 0.4) return -1;
    return (b3 - b0) * 8.0 / (t3 - t2) / 1e6;
  }

  /** Probe the candidate servers and keep up to three within 60% of the fastest; Cloudflare if none worked. */
  private void choose() {
    // Candidates are up to five servers from a list of eight, plus CacheFly appended after a list
    // failure or success alike.
    java.util.List<Srv> cand = new java.util.ArrayList<>();
    try {
      org.json.JSONArray arr =
          new org.json.JSONArray(
              httpGet("https://www.speedtest.net/api/js/servers?engine=js&limit=8", 6000));
      for (int i = 0; i < arr.length() && cand.size() < 5; i++) {
        org.json.JSONObject o = arr.getJSONObject(i);
        String id = o.optString("id");
        if (id.isEmpty()) continue;
        String base = "https://server-" + id + ".prod.hosts.ooklaserver.net:8080";
        cand.add(new Srv(o.optString("sponsor") + " " + o.optString("name"),
            base + "/download?nocache=@R&size=50000000",
            base + "/upload?nocache=@R"));
      }
    } catch (Throwable e) {
      AppLog.add("SPEED", "server list failed " + exceptionText(e));
    }
    cand.add(CACHEFLY);
    // Skip servers whose probe failed in the last 24 hours.
    for (java.util.Iterator<Srv> it = cand.iterator(); it.hasNext();) {
      Srv s = it.next();
      try {
        if (store != null && System.currentTimeMillis() - store.getLong("bad:" + s.name, 0) < 24L * 3600 * 1000) {
          it.remove();
          AppLog.add("SPEED", "skip " + s.name + " (failed earlier today)");
        }
      } catch (Throwable ig) { }
    }
    java.util.List<Srv> pool = new java.util.ArrayList<>();
    for (Srv s : cand) {
      // Checked before each probe so a test starting mid-scan stops the warm-up without touching
      // the cache.
      if (stop || testing) return;
      s.mbps = probeSrv(s);
      // A probe cut short by a stop or a starting test measured nothing: abandon the choice too.
      if (stop || testing) return;
      AppLog.add("SPEED", "probe " + s.name + " = " + String.format(java.util.Locale.US,
          "%.1f", s.mbps) + " Mbps");
      if (s.mbps > 0) pool.add(s);
      else { try { if (store != null) store.edit().putLong("bad:" + s.name, System.currentTimeMillis()).apply(); } catch (Throwable ig) { } }
    }
    // Sorted fastest first, so pool.get(0) is the reference rate for the 60% rule.
    java.util.Collections.sort(pool, (a, b) -> Double.compare(b.mbps, a.mbps));
    java.util.List<Srv> chosen = new java.util.ArrayList<>();
    if (!pool.isEmpty()) {
      // Example: rates 100, 70, 55 and 65 Mbps sort to 100, 70, 65, 55; the threshold is 60, so
      // 100, 70 and 65 are kept, and 55 would be dropped even if fewer than three passed.
      for (Srv s : pool)
        if (chosen.size() < 3 && s.mbps >= pool.get(0).mbps * 0.6) {
          chosen.add(s);
        }
    }
    // When every probe failed, or the list was empty, the test still has one server.
    if (chosen.isEmpty()) chosen.add(CLOUDFLARE);
    picks = chosen;
    // picks is set even when stopped, but only an uncancelled run updates the cache, its timestamp
    // and the saved preferences.
    if (!stop) { cache = chosen; cacheAt = System.currentTimeMillis(); save(); }
    StringBuilder sb = new StringBuilder();
    for (Srv s : chosen) sb.append(sb.length() > 0 ? " + " : "").append(s.name);
    AppLog.add("SPEED", "using " + sb);
    String push = I.t("سيرفرات الاختبار: ") + sb;
    if (listener != null) post(() -> listener.server(push));
  }

  /** fast.com API token; replaced from their app script when the first list request fails. */
  private static volatile String fastTok = "YXNkZmFzZGxmbnNkYWZoYXNkZmhrYWxm";

  /** Netflix's own fast.com servers, as picked by fast.com. */
  private java.util.List<Srv> fetchNetflix() {
    // At most two rounds, ending early once a server is found. The second round reads the fast.com
    // page, finds its app script with a regex, and replaces the static token with the one quoted
    // there before retrying the server request. At most three targets are kept, each with no
    // upload URL.
    java.util.List<Srv> out = new java.util.ArrayList<>();
    for (int attempt = 0; attempt < 2 && out.isEmpty(); attempt++) {
      try {
        if (attempt == 1) {
          String h = httpGet("https://fast.com/", 5000);
          java.util.regex.Matcher js = java.util.regex.Pattern.compile("/app-[a-z0-9]+\\.js").matcher(h);
          if (js.find()) {
            String scr = httpGet("https://fast.com" + js.group(), 6000);
            java.util.regex.Matcher tok = java.util.regex.Pattern.compile("token:\"([^\"]+)\"").matcher(scr);
            if (tok.find()) fastTok = tok.group(1);
          }
        }
        org.json.JSONObject j = new org.json.JSONObject(
            httpGet("https://api.fast.com/netflix/speedtest/v2?https=true&token=" + fastTok + "&urlCount=5", 6000));
        org.json.JSONArray urls = j.getJSONArray("targets");
        for (int i = 0; i < urls.length() && out.size() < 3; i++) {
          org.json.JSONObject t = urls.getJSONObject(i);
          String url = t.getString("url");
          // "/speedtest?" is 11 characters long, so cut + 11 keeps the original query after '?';
          // the path becomes a range request for bytes 0 to 25,000,000.
          int cut = url.indexOf("/speedtest?");
          if (cut < 0) continue;
          // The label uses the target's city when a location object is present, else only the
          // prefix.
          String city = t.optJSONObject("location") != null ? t.getJSONObject("location").optString("city") : "";
          out.add(new Srv("Netflix " + city,
              url.substring(0, cut) + "/speedtest/range/0-25000000?" + url.substring(cut + 11) + "&r=@R", null));
        }
      } catch (Throwable e) { AppLog.add("SPEED", "fast.com list round " + attempt + " failed " + exceptionText(e)); }
    }
    AppLog.add("SPEED", "fast.com servers: " + names(out));
    return out;
  }

  /**
   * Returns null for a malformed URL; callers then skip the ping.
   */
  private static String hostOf(String u) {
    try { return new URL(u).getHost(); } catch (Throwable e) { return null; }
  }

  /** TCP-connect samples to this exact endpoint: median and jitter, or null with fewer than 3. */
  private static double[] pingStats(String host, int port) {
    // Nine connects with the first dropped leave at most 8 samples. Jitter is the mean absolute
    // difference between consecutive samples in measured order, for example 20, 22, 21 ms gives
    // differences 2 and 1, so jitter 1.5 and median 21.
    java.util.List<Double> s = tcpSamples(host, 9, port);
    if (s.size() < 3) return null;
    double jit = 0;
    for (int i = 1; i < s.size(); i++) jit += Math.abs(s.get(i) - s.get(i - 1));
    return new double[] {median(s), jit / (s.size() - 1)};
  }

  /** One ping sample: HTTP round-trip to an endpoint, also reports its colo/ASN headers. */
  private double pingOne(String url, boolean wantMeta, String[] meta) throws IOException {
    // The time covers connect, response and draining the body, and it is taken before the status
    // check, so an error status throws after the full round trip. The connection is removed from
    // open in finally.
    long t = System.nanoTime();
    HttpURLConnection c = connUrl(url, false);
    try {
      int code = c.getResponseCode();
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in != null) {
        byte[] b = new byte[512];
        while (in.read(b) >= 0) {}
        in.close();
      }
      double dt = (System.nanoTime() - t) / 1e6;
      if (code >= 400) throw new IOException("HTTP " + code);
      if (wantMeta && meta != null) {
        String colo = c.getHeaderField("cf-meta-city");
        String cf = c.getHeaderField("cf-meta-colo");
        String asn = c.getHeaderField("asn");
        String cfRay = c.getHeaderField("CF-RAY");
        // Without a colo header, the text after the last '-' of the CF-RAY value is used, for
        // example "abc-XYZ" gives "XYZ".
        if (cf == null && cfRay != null && cfRay.contains("-")) cf = cfRay.substring(cfRay.lastIndexOf('-') + 1);
        meta[0] = I.t("سيرفر Cloudflare") + (cf != null ? ": " + cf : "")
            + ((asn != null || colo != null) ? I.t("\nشبكتك") + (asn != null ? " ASN " + asn : "") + (colo != null ? " • " + colo : "") : "");
      }
      return dt;
    } finally {
      open.remove(c);
    }
  }

  /** Well-known hosts, scanned for the nearest one. */
  private static String[][] near() {
    // The list is rebuilt on each call; scan uses its length for bounds and column 1 as the host
    // to connect to.
    return
        new String[][] {
          {"Cloudflare", "speed.cloudflare.com"},
          {"Cloudflare DNS", "one.one.one.one"},
          {"Google", "www.google.com"},
          {"YouTube", "www.youtube.com"},
          {"Facebook", "www.facebook.com"},
          {"TikTok", "www.tiktok.com"},
          {"Fastly CDN", "www.fastly.com"},
          {I.t("موقع PUBG Mobile الرسمي (CDN)"), "www.pubgmobile.com"},
          {"Steam CDN", "cdn.cloudflare.steamstatic.com"},
          {"Snapchat", "www.snapchat.com"},
          // AWS regional endpoints
          {I.t("AWS الإمارات"), "dynamodb.me-central-1.amazonaws.com"},
          {I.t("AWS إيطاليا"), "dynamodb.eu-south-1.amazonaws.com"},
          {I.t("AWS ألمانيا"), "dynamodb.eu-central-1.amazonaws.com"},
          {I.t("AWS أيرلندا"), "dynamodb.eu-west-1.amazonaws.com"},
          {I.t("AWS السويد"), "dynamodb.eu-north-1.amazonaws.com"},
        };
  }

  /** TCP-connect to port 443 and time the handshake; returns the successful samples in ms. */
  private static java.util.List<Double> tcpSamples(String host, int n) { return tcpSamples(host, n, 443); }

  /**
   * Resolves DNS once, so every sample times only the TCP handshake; a lookup failure returns an
   * empty list. Each connect waits at most 2500 ms, and failed connects add no sample.
   */
  private static java.util.List<Double> tcpSamples(String host, int n, int port) {
    java.util.List<Double> s = new java.util.ArrayList<>();
    java.net.InetAddress ip;
    try { ip = java.net.InetAddress.getByName(host); } catch (IOException e) { return s; }
    for (int i = 0; i < n; i++) {
      try (java.net.Socket sock = new java.net.Socket()) {
        long t = System.nanoTime();
        sock.connect(new java.net.InetSocketAddress(ip, port), 2500);
        double ms = (System.nanoTime() - t) / 1e6;
        if (i > 0) s.add(ms); // the first connect is dropped as warm-up
      } catch (IOException ignore) {
      }
    }
    return s;
  }

  /**
   * Sorts a copy and takes index size / 2, the upper middle for even sizes: [1, 2, 3, 4] gives 3.
   * An empty list would throw, so callers check the size first.
   */
  private static double median(java.util.List<Double> s) {
    java.util.List<Double> c = new java.util.ArrayList<>(s);
    java.util.Collections.sort(c);
    return c.get(c.size() / 2);
  }

  /** Instant ping: TCP-measure to the saved nearest host. */
  private boolean fastPing() {
    // Needs at least 4 of the up to 8 samples; otherwise it returns false and go falls through to
    // a full scan.
    String h = pingHost;
    if (h == null) return false;
    java.util.List<Double> s = tcpSamples(h, 9);
    if (s.size() < 4) return false;
    double jit = 0;
    for (int i = 1; i < s.size(); i++) jit += Math.abs(s.get(i) - s.get(i - 1));
    jit /= (s.size() - 1);
    double med = median(s);
    final double jitter = jit;
    String nm = pingName, oth = pingOthers;
    usedPing = nm + " (TCP)";
    lastPingMs = med;
    post(() -> listener.ping(med, jitter, nm, oth));
    return true;
  }

  private static volatile String pingHost = null;
  private static volatile String pingName = "", pingOthers = "";

  /** Scan the near list in parallel, rank by median TCP-connect ping. */
  private boolean scan() {
    // Four threads pull indices from one shared counter, so each host is measured once. Each
    // result slot is written by a single thread and read only after every join. A host counts only
    // with at least 3 of its up to 5 samples.
    Object[][] res = new Object[near().length][];
    AtomicInteger idx = new AtomicInteger();
    java.util.List<Thread> ts = new java.util.ArrayList<>();
    for (int t = 0; t < 4; t++) {
      Thread th =
          new Thread(
              () -> {
                while (!stop) {
                  int i = idx.getAndIncrement();
                  if (i >= near().length) break;
                  java.util.List<Double> s = tcpSamples(near()[i][1], 6);
                  if (s.size() >= 3) res[i] = new Object[] {near()[i][0], median(s), near()[i][1]};
                }
              });
      th.start();
      ts.add(th);
    }
    for (Thread th : ts) {
      try {
        th.join();
      } catch (InterruptedException ignore) {
      }
    }
    java.util.List<Object[]> ok = new java.util.ArrayList<>();
    for (Object[] r : res)
      if (r != null) ok.add(r);
    // A cancelled or fully failed scan reports false, so go tries HTTP ping.
    if (ok.isEmpty() || stop) return false;
    java.util.Collections.sort(ok, (a, b) -> Double.compare((Double) a[1], (Double) b[1]));
    // final reading: 15 samples on the winner
    Object[] win = ok.get(0);
    // Fifteen connects give up to 14 samples; with fewer than 4, four copies of the scan median
    // stand in, which gives zero jitter.
    java.util.List<Double> fine = tcpSamples((String) win[2], 15);
    if (fine.size() < 4)
      fine = new java.util.ArrayList<>(java.util.Arrays.asList((Double) win[1], (Double) win[1], (Double) win[1], (Double) win[1]));
    double jitter = 0;
    for (int i = 1; i < fine.size(); i++) jitter += Math.abs(fine.get(i) - fine.get(i - 1));
    jitter /= (fine.size() - 1);
    final double jit = jitter;
    // fine always holds at least four samples here, so the median comes from the fine reading.
    double medianPing = fine.size() >= 4 ? median(fine) : (Double) win[1];
    StringBuilder others = new StringBuilder();
    // Lists up to three runners-up, indices 1 to 3, with their rounded medians.
    for (int i = 1; i < Math.min(4, ok.size()); i++)
      others
          .append(i > 1 ? " • " : "")
          .append(ok.get(i)[0])
          .append(" ")
          .append(Math.round((Double) ok.get(i)[1]))
          .append(" ms");
    String sname = (String) win[0];
    String soth = others.toString() + I.t("  (من ") + ok.size() + I.t(" سيرفر اتقاسوا)");
    usedPing = sname + " (TCP)";
    AppLog.add("SPEED", "nearest " + sname + " " + medianPing + " jit " + jitter + " of " + ok.size());
    lastPingMs = medianPing;
    // Stored in static fields for fastPing on later tests; they reach preferences only when save
    // runs after choose in warm.
    pingHost = (String) win[2];
    pingName = sname;
    pingOthers = soth;
    if (listener != null) post(() -> listener.ping(medianPing, jit, sname, soth));
    return true;
  }

  /**
   * Ping stage first, then picks, download with a fallback, upload with one retry, the Ookla
   * port-8080 ping, the fast.com download, and finally the breakdown and done. Each stage checks
   * stop, and a cancel returns without calling done.
   */
  private void go() throws Exception {
    AppLog.add("SPEED", "start pressed: cache " + (cache == null ? "none" : ("age " + ((System.currentTimeMillis() - cacheAt) / 1000) + "s")) + ", prep running=" + warming + ", ping host " + pingHost);
    post(() -> listener.phase("connect"));
    StringBuilder fails = new StringBuilder();
    java.util.List<Double> samples = new java.util.ArrayList<>();
    String[] server = new String[] {null};
    String knownHost = pingHost;
    // Only on a first run with no saved ping host: one request whose response headers name the
    // serving location, shown at once.
    if (knownHost == null) {
      // No saved ping host yet: one Cloudflare request to show the serving colo and network.
      try {
        pingOne(PING[0][1], true, server);
        final String n = server[0];
        if (n != null) post(() -> listener.server(n));
      } catch (IOException e) {
        AppLog.add("SPEED", "hdr " + exceptionText(e));
      }
    }
    boolean scanned;
    // TCP ping to the saved nearest host, else scan for the nearest one; HTTP ping is the fallback.
    scanned = (knownHost != null && fastPing()) || scan();
    for (String[] p : PING) {
      if (stop || scanned) break;
      samples.clear();
      int pingFails = 0;
      // Up to 13 requests per host, abandoned after 4 failures. The first request reads the
      // headers and is not kept, so at most 12 samples count.
      for (int i = 0; i < 13 && !stop && pingFails < 4; i++) {
        try {
          double dt = pingOne(p[1], i == 0, server);
          if (i > 0 || server[0] == null) {
            if (i > 0) samples.add(dt);
          }
          if (i == 0 && server[0] != null) {
            final String n = server[0];
            post(() -> listener.server(n));
          }
        } catch (IOException e) {
          pingFails++;
          AppLog.add("SPEED", "ping " + p[0] + " " + exceptionText(e));
          lastErr.set(I.t("بنج/") + p[0] + " " + exceptionText(e));
        }
      }
      // Three HTTP samples suffice to accept this host; otherwise its failure is recorded and the
      // next host starts with cleared samples.
      if (samples.size() >= 3) {
        usedPing = p[0];
        break;
      }
      fails.append(I.t("فشل البنج عبر ")).append(p[0]).append(": ").append(lastErr.get()).append("\n");
    }
    if (stop) return;
    // No TCP ping: report the HTTP samples (the first request of each host is not counted).
    if (!scanned && samples.size() >= 3) {
      java.util.List<Double> sorted = new java.util.ArrayList<>(samples);
      java.util.Collections.sort(sorted);
      // Upper-middle median of the sorted copy; jitter uses the unsorted samples so consecutive
      // differences follow the order they were measured in.
      double med = sorted.get(sorted.size() / 2);
      double jitter = 0;
      for (int i = 1; i < samples.size(); i++) jitter += Math.abs(samples.get(i) - samples.get(i - 1));
      jitter /= (samples.size() - 1);
      final double jit = jitter;
      post(() -> listener.ping(med, jit, "Cloudflare (HTTP)", ""));
    }
    post(() -> listener.phase("connect"));

    // --- download + upload on the picked servers ---
    ensurePicks();
    if (stop) return;
    post(() -> listener.phase("down"));
    lastErr.set("");
    java.util.List<Srv> pickList = picks;
    double down = transfer(false, pickList);
    usedDown = names(pickList);
    // A failed download clears the cache so the next test picks again, then retries once on
    // Cloudflare and CacheFly with the full download budget.
    if (down < 0 && !stop) {
      cache = null;
      fails.append(I.t("فشل التنزيل من ")).append(usedDown).append(": ").append(lastErr.get().isEmpty() ? I.t("مفيش بيانات اتنقلت") : lastErr.get()).append("\n");
      java.util.List<Srv> fallback = java.util.Arrays.asList(CLOUDFLARE, CACHEFLY);
      post(() -> listener.phase("down"));
      lastErr.set("");
      down = transfer(false, fallback);
      usedDown = names(fallback);
    }
    double up = -1;
    if (!stop) {
      post(() -> listener.phase("up"));

      // Upload picks: any server offering an upload endpoint; otherwise Cloudflare. Retry once
      // on Cloudflare before declaring failure.
      java.util.List<Srv> upPicks = new java.util.ArrayList<>();
      // Only servers with an upload endpoint qualify; fast.com and CacheFly entries never do.
      for (Srv s : picks) if (s.upUrl != null) upPicks.add(s);
      if (upPicks.isEmpty()) upPicks.add(CLOUDFLARE);
      // At most two rounds: the first on the upload picks, the second on Cloudflare alone, and
      // each failure adds its own failure line.
      for (int u = 0; u < 2 && up < 0 && !stop; u++) {
        lastErr.set("");
        up = transfer(true, upPicks);
        usedUp = names(upPicks);
        if (up < 0) {
          fails.append(I.t("فشل الرفع إلى ")).append(usedUp).append(": ").append(lastErr.get().isEmpty() ? I.t("مفيش بيانات اتنقلت") : lastErr.get()).append("\n");
          upPicks = java.util.Collections.singletonList(CLOUDFLARE);
        }
      }
    }
    // --- Speedtest.net: ping to the first picked Ookla server ---
    String stLabel = names(picks);
    double stPing = -1, stJitter = -1;
    {
      String stHost = null;
      // The first server whose URL is an Ookla host supplies the speedtest row's label and a TCP
      // ping to port 8080; without one, the row's ping shows a dash.
      for (Srv s : picks)
        if (s.downUrl.contains("ooklaserver")) {
          stHost = hostOf(s.downUrl);
          stLabel = s.name;
          break;
        }
      if (!stop && stHost != null) {
        double[] ps = pingStats(stHost, 8080);
        if (ps != null) {
          stPing = ps[0];
          stJitter = ps[1];
        }
      }
    }

    // --- fast.com / Netflix's own servers ---
    String nfLabel = "";
    double nfPing = -1, nfDown = -1;
    if (!stop) {
      post(() -> listener.server(I.t("Fast.com (Netflix): تجهيز السيرفرات...")));
      java.util.List<Srv> nf = fetchNetflix();
      if (!nf.isEmpty()) {
        nfLabel = names(nf);
        String nfHost = hostOf(nf.get(0).downUrl);
        if (nfHost != null) {
          // Pings the first fast.com server on port 443; only the median is shown.
          double[] ps = pingStats(nfHost, 443);
          if (ps != null) {
            nfPing = ps[0];
          }
        }
        final String nfShown = nfLabel;
        post(() -> { listener.phase("fdown"); listener.server("Fast.com (Netflix): " + nfShown); });
        // Set after the phase post and before transfer reads them, and cleared in finally so the
        // main download settings are untouched even when transfer throws.
        phaseOverride = "fdown";
        msOverride = 12000; warmOverride = 3500;
        lastErr.set("");
        try { nfDown = transfer(false, nf); } finally { phaseOverride = null; msOverride = 0; warmOverride = 0; }
        if (nfDown < 0 && !stop) {
          fails.append(I.t("Fast.com: التحميل من سيرفرات Netflix فشل ")).append(lastErr.get()).append("\n");
        }
      } else {
        fails.append(I.t("Fast.com: مقدرتش أجيب قائمة سيرفرات Netflix\n"));
      }
    }

    // Cancelled: no result is shown.
    if (stop) {
      AppLog.add("SPEED", "test cancelled before the end, no result shown");
      return;
    }
    StringBuilder br = new StringBuilder();
    br.append("Speedtest.net (")
        .append(stLabel)
        .append(I.t("):\n  بنج "))
        .append(stPing >= 0 ? Math.round(stPing) + I.t(" ms (جيتر ") + Math.round(stJitter) + ")" : "-")
        .append(I.t("  •  تنزيل "))
        .append(down >= 0 ? String.format(Locale.US, "%.1f", down) : I.t("فشل"))
        .append(I.t("  •  رفع "))
        .append(up >= 0 ? String.format(Locale.US, "%.1f", up) : I.t("فشل"))
        .append(" Mbps\n");
    br.append(I.t("(البنج هنا لكل سيرفر اختبار على حدة. البنج الكبير فوق لأقرب موقع عام: "))
        .append(usedPing)
        .append(")\n");
    br.append("Fast.com / Netflix")
        .append(nfLabel.isEmpty() ? "" : " (" + nfLabel + ")")
        .append(I.t(":\n  بنج "))
        .append(nfPing >= 0 ? Math.round(nfPing) + " ms" : "-")
        .append(I.t("  •  تنزيل "))
        .append(nfDown >= 0 ? String.format(Locale.US, "%.1f", nfDown) : I.t("غير متاح"))
        .append(I.t(" Mbps (رفع: Fast.com بيقيس تنزيل بس)\n"));
    // Final download: the average of both sources, or the one that worked.
    double downOut;
    // Averages the two sources and states the gap relative to the larger: 80 and 100 Mbps give 90
    // Mbps and a 20% gap, above 15%, so the warning line is added.
    if (down >= 0 && nfDown >= 0) {
      downOut = (down + nfDown) / 2;
      double hi = Math.max(down, nfDown), gap = (hi - Math.min(down, nfDown)) / hi * 100;
      br.append(I.t("النتيجة النهائية للتنزيل: متوسط المصدرين = "))
          .append(String.format(Locale.US, "%.1f", downOut))
          .append(" Mbps\n");
      if (gap > 15) {
        br.append(I.t("تنبيه: المصدرين مختلفين "))
            .append(Math.round(gap))
            .append(I.t("% (الأسرع ")).append(down > nfDown ? "Speedtest.net" : "Fast.com")
            .append(
                I
                    .t("). ده طبيعي لأن كل مصدر بيقيس لسيرفر مختلف، والرقم الحقيقي في الاستخدام ممكن يختلف.\n"));
      } else {
        br.append(I.t("المصدرين متقاربين (فرق ")).append(Math.round(gap)).append("%).\n");
      }
    } else {
      // With one source missing, max picks the one that is 0 or more; when both are -1, the result
      // stays -1 and no final line is written.
      downOut = Math.max(down, nfDown);
      if (downOut >= 0) {
        br.append(I.t("النتيجة النهائية للتنزيل: "))
            .append(String.format(Locale.US, "%.1f", downOut))
            .append(I.t(" Mbps (من مصدر واحد بس، التاني مجاش)\n"));
      }
    }
    breakdown = br.toString().trim();
    AppLog.add("SPEED", "breakdown " + breakdown.replace('\n', ' '));
    // Ping counts as measured when a TCP path succeeded or the HTTP fallback gathered at least
    // three samples.
    boolean pingOk = scanned || samples.size() >= 3;
    AppLog.add(
        "SPEED",
        "ping source: "
            + usedPing
            + " | down="
            + downOut
            + " ("
            + usedDown
            + ") up="
            + up
            + " ping="
            + (pingOk
                ? (lastPingMs >= 0 ? String.format(Locale.US, "%.1f", lastPingMs) : (samples.isEmpty() ? "?" : String.valueOf(samples.get(samples.size() / 2))))
                : "-1")
            + "\n"
            + fails);
    String failure = fails.toString().trim();
    // A cancel can arrive during the summary steps, so this is checked again before done is
    // posted.
    if (stop) return; // canceled due to screen switch or backgrounding: no result
    final double downFinal = downOut, upFinal = up;
    // Negative rates become 0 for display, while the flags keep whether each rate was measured.
    post(
        () ->
            listener.done(
                Math.max(downFinal, 0),
                Math.max(upFinal, 0),
                downFinal >= 0,
                upFinal >= 0,
                failure.isEmpty() ? null : failure));
  }

  /**
   * Joins server names with " + "; an empty list gives an empty string.
   */
  private static String names(java.util.List<Srv> l) {
    StringBuilder sb = new StringBuilder();
    for (Srv s : l) sb.append(sb.length() > 0 ? " + " : "").append(s.name);
    return sb.toString();
  }

  /** Parallel up or down streams against the given servers for a time budget; returns sustained Mbps, or -1. */
  private double transfer(boolean up, java.util.List<Srv> servers) throws Exception {
    // Runs parallel streams until the time budget, the byte cap or a cancel. Threads are spread
    // round-robin: with 3 servers and 10 download threads, the servers get 4, 3 and 3 streams. The
    // result is the rate after warm-up, or -1 when cancelled or nothing was counted.
    AtomicLong bytes = new AtomicLong();
    long cap = up ? UP_CAP : DOWN_CAP;
    int budget = (!up && msOverride > 0) ? msOverride : (up ? UP_MS : DOWN_MS);
    int warmMs = (!up && warmOverride > 0) ? warmOverride : (up ? UP_WARM : DOWN_WARM);
    int threads = up ? 6 : 10;
    AtomicBoolean done = new AtomicBoolean();
    // The fixed seed 7 makes the upload body the same bytes on every run.
    byte[] upBlock = new byte[32 * 1024]; // fixed-seed random upload block
    new Random(7).nextBytes(upBlock);
    java.util.List<Thread> ts = new java.util.ArrayList<>();
    for (int t = 0; t < threads; t++) {
      final int start = t;
      Thread th =
          new Thread(
              () -> {
                byte[] buf = new byte[131072];
                Srv srv = servers.get(start % servers.size());
                while (!done.get() && !stop) {
                  HttpURLConnection c = null;
                  try {
                    if (!up) {
                      c = connUrl(srv.downUrl.replace("@R", String.valueOf(System.nanoTime())), false);
                      int code = c.getResponseCode();
                      // On an error status this thread switches to Cloudflare for all later
                      // requests; the throw sends it through the catch's pause.
                      if (code >= 400) {
                        lastErr.set("HTTP " + code);
                        srv = CLOUDFLARE;
                        throw new IOException("HTTP " + code);
                      }
                      InputStream in = c.getInputStream();
                      int n;
                      while (!done.get() && (n = in.read(buf)) >= 0) bytes.addAndGet(n);
                      in.close();
                    } else {
                      // POST a fixed 256 KB body per request
                      c = connUrl(srv.upUrl.replace("@R", String.valueOf(System.nanoTime())), true);
                      // Each POST sends 256 × 1024 = 262144 bytes as eight 32 KB block writes.
                      c.setFixedLengthStreamingMode(256 * 1024);
                      c.setRequestProperty("Content-Type", "application/octet-stream");
                      OutputStream out = c.getOutputStream();
                      int sent = 0;
                      while (sent < 256 * 1024 && !done.get() && !stop) {
                        out.write(upBlock);
                        sent += upBlock.length;
                      }
                      // Leaves the thread mid-body once the test ends; the unfinished upload is
                      // not counted.
                      if (done.get() || stop) break;
                      out.flush();
                      int code = c.getResponseCode();
                      InputStream din = code >= 400 ? c.getErrorStream() : c.getInputStream();
                      if (din != null) {
                        while (din.read(buf) >= 0) {}
                        din.close();
                      }
                      // Bytes count only after an HTTP 200, as a whole 262144-byte step, so the
                      // upload counter grows in steps rather than per write.
                      if (code == 200) { if (!done.get()) bytes.addAndGet(256 * 1024); }
                      else {
                        lastErr.set("HTTP " + code);
                        srv = CLOUDFLARE;
                      }
                    }
                  } catch (Throwable ex) {
                    // Exceptions caused by done or cancel-triggered disconnects end the thread
                    // quietly instead of counting as a server error.
                    if (done.get() || stop) break; // stopped, not a server failure
                    lastErr.set(exceptionText(ex));
                    AppLog.add("SPEED", (up ? "up " : "down ") + srv.name + " " + exceptionText(ex));
                    srv = CLOUDFLARE;
                    // short pause so a failing host does not make this thread spin
                    try { Thread.sleep(250); } catch (InterruptedException ie) { }
                  } finally {
                    if (c != null) {
                      open.remove(c);
                      try { c.disconnect(); } catch (Throwable ig) { }
                    }
                  }
                }
              },
              "speed-w");
      th.start();
      ts.add(th);
    }
    // The monitor runs every 100 ms on the calling thread while the workers run.
    long t0 = System.nanoTime();
    long warmBytes = -1;
    double warmTs = 0; // steady-state window starts after warm-up
    double shown = 0;
    String phaseKey = (phaseOverride != null) ? phaseOverride : (up ? "up" : "down");
    ArrayDeque<double[]> rolling = new ArrayDeque<>();
    StringBuilder trace = new StringBuilder();
    int traceSec = 0;
    long traceBytes = 0;
    while (!stop) {
      Thread.sleep(100);
      double t = (System.nanoTime() - t0) / 1e9;
      long b = bytes.get();
      rolling.addLast(new double[] {t, b});
      while (rolling.size() > 1 && t - rolling.peekFirst()[0] > 3.0) rolling.removeFirst();
      double[] old = rolling.peekFirst();
      double inst3 = (t - old[0] > 0.5) ? (b - old[1]) * 8.0 / (t - old[0]) / 1e6 : 0;
      double inst;
      // Before the warm-up latch, the rate is the average from the start; after it, the rate is
      // the average since the latch once 1 s has passed, otherwise still the average from the
      // start.
      if (warmBytes < 0) inst = (t > 0.5) ? b * 8.0 / t / 1e6 : 0;
      else { double e2 = t - warmTs; inst = (e2 >= 1.0) ? (b - warmBytes) * 8.0 / e2 / 1e6 : b * 8.0 / t / 1e6; }
      // Eases 10% toward each reading per tick: after 10 ticks (1 s), about 1 − 0.9^10 ≈ 65% of a
      // step change is shown.
      shown += (inst - shown) * 0.10; // ~1s ease-out into each new reading
      final double s = shown;
      post(() -> listener.live(phaseKey, s));
      int whole = (int) t;
      // Logs once per whole second with the megabits moved in that second; traceBytes carries the
      // count forward.
      if (whole > traceSec) {
        double sec = (b - traceBytes) * 8.0 / 1e6;
        trace.append(String.format(Locale.US, " %d:%.1f", whole, sec));
        AppLog.add("SPEED", phaseKey + " t=" + whole + "s 1s=" + String.format(Locale.US, "%.1f", sec) + " roll3s=" + String.format(Locale.US, "%.1f", inst3) + " shown=" + String.format(Locale.US, "%.1f", shown) + (warmBytes < 0 ? " (warm-up, discarded)" : ""));
        traceSec = whole;
        traceBytes = b;
      }
      // Warm-up window, then latch the steady-state start point.
      if (warmBytes < 0 && t * 1000 >= warmMs)

      { warmTs = t; warmBytes = b; }
      // Gives up after 6 s with no bytes at all; the return below then yields -1.
      if (b == 0 && t > 6) break;
      // The time budget and the byte cap both end the run, whichever comes first.
      if (t * 1000 >= budget || b >= cap) break;
    }
    // The end time and byte count are taken before the joins, so bytes arriving while threads wind
    // down do not count.
    done.set(true);
    double total = (System.nanoTime() - t0) / 1e9;
    long bb = bytes.get();
    for (Thread th : ts) th.join(1500);
    // Disconnects connections still registered, so threads that outlived their 1500 ms join are
    // cut off.
    synchronized (open) {
      for (HttpURLConnection c : open)
        try {
          c.disconnect();
        } catch (Throwable ignore) {
        }
    }
    if (stop || bb <= 0) return -1;
    // The steady window needs at least 2 s after warm-up. Example: latched at 4.5 s with
    // 50,000,000 bytes and ending at 18.0 s with 230,000,000 gives 180,000,000 × 8 / 13.5 / 1e6 ≈
    // 106.7 Mbps. With no latch or a shorter window, the whole-run average is used.
    double mbps = (warmBytes >= 0 && (total - warmTs) >= 2.0)
        ? (bb - warmBytes) * 8.0 / (total - warmTs) / 1e6
        : bb * 8.0 / total / 1e6;
    post(() -> listener.live(phaseKey, mbps));
    AppLog.add("SPEED", phaseKey + " final " + mbps + " Mbps (steady window avg), threads " + threads + ", bytes " + bb + " in " + total + "s, warmup " + warmMs + "ms discarded");
    return mbps;
  }

  // ---- median of up to 4 TCP connects to port 443; -1 when fewer than 2 succeed ----
  public static double tcp(String host) {
    // Four port-443 connects with none dropped, each limited to 2500 ms; at least two must
    // succeed, and with an even count the upper middle value is returned.
    java.util.List<Double> s = new java.util.ArrayList<>();
    for (int i = 0; i < 4; i++) {
      try (java.net.Socket sock = new java.net.Socket()) {
        long t = System.nanoTime();
        sock.connect(new java.net.InetSocketAddress(host, 443), 2500);
        s.add((System.nanoTime() - t) / 1e6);
      } catch (IOException ignore) {
      }
    }
    if (s.size() < 2) return -1;
    java.util.Collections.sort(s);
    return s.get(s.size() / 2);
  }
}
