package com.tormero.fpsmanager.adb;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Shell;
import com.tormero.fpsmanager.core.ShellResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Runs shell commands through a Wireless-debugging ADB link. The device is
 * paired once with `adb pair`; after that the link is re-established with
 * `adb connect`. Implements core.Shell.
 */
public final class AdbShell implements Shell {

    private static final String PREFS = "adb_link";
    private static volatile Context app;
    private static volatile AdbShell inst;

    /* commands that can run for a long time: they skip the persistent session
     * and go through a per-call `adb shell` */
    private static final Pattern LONG = Pattern.compile(
            "screenrecord|logcat|sleep |top -n|--time-limit");

    /**
     * Set when `adb devices` lists the target as unauthorized; it stops the connect retry loops
     * early and keeps the auth-wait poll running.
     */
    public static volatile boolean awaitingAuth = false;   // paired, waiting on USB-debugging allow
    public static volatile long    connectAt    = 0;       // time of the latest connect attempt
    public static volatile long    userPairAt   = 0;
    public static volatile boolean connecting   = false;   // a connect round is in flight

    /* ---- state ---- */
    private volatile String serial = "";            // current transport
    private volatile boolean serverUp = false;
    private volatile String lastError = "";
    private volatile long lastTry = 0;
    private volatile long lastLogAt = 0;
    private volatile long lastUse = 0;       // time of the last activity
    /**
     * Counted only when every endpoint in a connect round fails; at 3 or more the wait between
     * connect rounds grows from 5s to 30s.
     */
    private volatile int fails = 0;          // backoff after repeated failures
    private volatile boolean keepAliveRunning = false;
    /* persistent shell session (sh over adb), the fast path for short commands */
    private Process shellP;
    private OutputStream shellIn;
    private LinkedBlockingQueue<String> shellQ;
    private final Object shellLock = new Object();
    private volatile String shellMark = "";
    private volatile int seq = 0;

    private AdbShell() {}

    public static void init(Context ctx) { if (ctx != null) app = ctx.getApplicationContext(); }

    public static AdbShell get() {
        if (inst == null) synchronized (AdbShell.class) { if (inst == null) inst = new AdbShell(); }
        return inst;
    }

    /* ---------- small prefs helpers ---------- */
    private static Context ctx() { return app; }
    public static boolean paired() {
        Context c = ctx(); if (c == null) return false;
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("paired", false);
    }
    public static void setPaired(boolean v) {
        Context c = ctx(); if (c == null) return;
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("paired", v).apply();
    }
    public static String lastError() { return get().lastError; }
    public static String serial() { return get().serial; }
    public static boolean connected() { return get().serial.length() > 0; }

    /** Is the bundled ADB binary present? */
    public static boolean haveBinary() { return get().bin() != null; }

    /** Path to the adb binary. It is shipped as libadb.so so Android
     *  extracts it with exec permission to the app's nativeLibraryDir,
     *  and it is run from there directly. */
    private String bin() {
        Context c = ctx(); if (c == null) return null;
        try {
            File f = new File(c.getApplicationInfo().nativeLibraryDir, "libadb.so");
            return f.exists() ? f.getAbsolutePath() : null;
        } catch (Throwable t) { return null; }
    }

    /** A stable ADB server port, picked at random once and persisted. */
    private static int serverPort() {
        Context c = ctx(); if (c == null) return 5037;
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int p = sp.getInt("adbport", 0);
        // Also fails for the default 0, so the first call picks a port. New picks fall in
        // 20000..59999, inside the accepted range, so a stored port is never picked again.
        if (p < 1024 || p > 65000) {
            p = 20000 + new Random().nextInt(40000);
            sp.edit().putInt("adbport", p).apply();
        }
        return p;
    }

    /** Environment for adb: private dirs (keys live under HOME) + our server port */
    private static void adbEnv(Map<String, String> e, Context c) {
        // Pointing HOME at the private files dir keeps the adb keys there, so the pairing is kept
        // across server restarts.
        e.put("HOME", c.getFilesDir().getAbsolutePath());
        e.put("TMPDIR", c.getCacheDir().getAbsolutePath());
        // Every adb client call gets the same port, so they all talk to this app's server and not
        // to one on the default 5037.
        e.put("ANDROID_ADB_SERVER_PORT", String.valueOf(serverPort()));
    }

    /* ---------- exec helper (both streams drained on their own threads) ---------- */
    private ShellResult exec(String[] argv, long timeoutMs) throws Exception {
        Context c = ctx(); if (c == null) throw new IllegalStateException("no context");
        ProcessBuilder pb = new ProcessBuilder(argv);
        adbEnv(pb.environment(), c);
        pb.directory(c.getFilesDir());
        pb.redirectErrorStream(false);
        Process p = pb.start();
        final StringBuilder out = new StringBuilder(), err = new StringBuilder();
        Thread to = pump(p.getInputStream(), out);
        Thread te = pump(p.getErrorStream(), err);
        boolean done;
        // A timeout of 0 or less waits with no limit.
        if (timeoutMs <= 0) { p.waitFor(); done = true; }
        else done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        if (!done) { try { p.destroy(); } catch (Throwable ig) {} to.join(400); te.join(400);
            // The "timeout" err string is checked for in run(), so keep the two in step.
            return new ShellResult(-1, out.toString().trim(), "timeout"); }
        to.join(1500); te.join(1500);
        // Any failure to read the exit code is reported as -1.
        int rc; try { rc = p.exitValue(); } catch (Throwable z) { rc = -1; }
        return new ShellResult(rc, out.toString().trim(), err.toString().trim());
    }
    private static Thread pump(final InputStream in, final StringBuilder sb) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
            } catch (IOException ig) {} });
        t.setDaemon(true); t.start(); return t;
    }

    /* ---------- server lifecycle ---------- */
    private boolean startServer() {
        // Cached after the first success; it is cleared only by stopServer(), so a server that
        // died on its own is not restarted here.
        if (serverUp) return true;
        String b = bin(); if (b == null) { lastError = "binary missing"; return false; }
        try {
            ShellResult r = exec(new String[]{ b, "start-server" }, 25000);
            /* "* daemon started successfully" / already running are both fine */
            if (r.exit != 0 && !r.out.toLowerCase().contains("daemon")) {
                lastError = "start-server: " + (r.err.isEmpty() ? r.out : r.err);
                AppLog.add("adb", lastError); return false;
            }
            serverUp = true;
            try { Thread.sleep(800); } catch (InterruptedException ig) {}
            return true;
        } catch (Throwable t) { lastError = "start-server " + t; AppLog.add("adb", lastError); return false; }
    }

    /** ask the adb server (mDNS) for the IP:PORT of an advertised service
     *  whose line contains _kind_. Returns "" if none. */
    public String mdnsPort(String kind) throws Exception {
        String b = bin(); if (b == null) return "";
        if (!startServer()) return "";
        ShellResult r = exec(new String[]{ b, "mdns", "services" }, 20000);
        /* the endpoint is the last field of a matching line */
        for (String ln : r.out.split("\n")) {
            // Matched as a substring, so "_adb-tls-connect" and "_adb-tls-pairing" lines are told
            // apart only by the kind passed in.
            if (ln.contains(kind)) {   /* substring, e.g. "_adb-tls-connect" / "_adb-tls-pairing" */
                String[] f = ln.trim().split("\\s+");
                String hp = f[f.length - 1];
                if (hp.matches("\\d{1,3}(\\.\\d{1,3}){3}:\\d{2,5}")) return hp;
            }
        }
        return "";
    }

    /* ---------- transport ---------- */
    /* Adopt the single live device listed by `adb devices` as the target.
     * Fails when there is none or more than one. */
    private boolean adopt() {
        String b = bin(); if (b == null) return false;
        try {
            ShellResult r = exec(new String[]{ b, "devices" }, 8000);
            String found = "";
            for (String ln : r.out.split("\n")) {
                String t = ln.trim();
                // Skips the header, the "* daemon" notices and lines starting with "adb", which
                // are not device entries.
                if (t.isEmpty() || t.startsWith("List of devices") || t.startsWith("*") || t.startsWith("adb")) continue;
                String[] f = t.split("\\s+");
                if (f.length >= 2 && "device".equals(f[1])) {
                    // serial is left as it was when two or more devices are live.
                    if (!found.isEmpty()) return false; /* 2+ live targets, can't pick one implicitly */
                    found = f[0];
                }
            }
            if (found.isEmpty()) return false;
            // Overwrites any earlier target with the one live device.
            serial = found;
            return true;
        } catch (Throwable t) { return false; }
    }

    /** is a live transport available? First check the given target via
     *  `adb -s <target> get-state`; otherwise fall back to `devices` and adopt
     *  the single live device listed there. */
    private boolean devicesHas(String target) throws Exception {
        String b = bin(); if (b == null) return false;
        if (target != null && !target.isEmpty()) {
            ShellResult r = exec(new String[]{ b, "-s", target, "get-state" }, 8000);
            // A target that reports "device" is kept as it is and serial is not touched.
            if (r.out.trim().equals("device")) return true;
        }
        // The fallback may replace serial with a different live device than the one asked about.
        ShellResult r = exec(new String[]{ b, "devices" }, 8000);
        String found = "";
        for (String ln : r.out.split("\n")) {
            String t = ln.trim();
            if (t.isEmpty() || t.startsWith("List of devices") || t.startsWith("*") || t.startsWith("adb")) continue;
            String[] f = t.split("\\s+");
            if (f.length >= 2 && "device".equals(f[1])) {
                if (!found.isEmpty()) return false;
                found = f[0];
            }
        }
        if (found.isEmpty()) return false;
        serial = found;
        return true;
    }

    /** Pair: `adb pair host:port pairingCode` */
    public boolean pair(String hostPort, String code) {
        String b = bin(); if (b == null) { lastError = "binary missing"; return false; }
        try {
            if (!startServer()) return false;
            /* two passes over the given host:port and the mDNS pairing
             * endpoint, each as given and as 127.0.0.1 */
            for (int pass = 0; pass < 2; pass++) {
                for (String hp : pairCandidates(hostPort)) {
                    // Each pass runs pairCandidates again, so the mDNS lookup is repeated and may
                    // return a new pairing port.
                    ShellResult r = exec(new String[]{ b, "pair", hp, code }, 20000);
                    String msg = (r.out + " " + r.err).trim();
                    AppLog.add("adb", "pair " + hp + " -> exit " + r.exit + " " + msg);
                    // Both exit 0 and "success" in the output are needed before the pairing
                    // counts.
                    if (r.exit == 0 && msg.toLowerCase().contains("success")) {
                        setPaired(true); lastError = ""; return true;
                    }
                    lastError = msg.isEmpty() ? ("exit " + r.exit) : msg;
                }
                // The pause comes only between the two passes, not after the last one.
                if (pass == 0) { try { Thread.sleep(900); } catch (InterruptedException ig) {} }
            }
            return false;
        } catch (Throwable t) { lastError = String.valueOf(t); AppLog.add("adb", "pair failed " + t); return false; }
    }

    /* Pair candidate endpoints in order: the given host:port and its 127.0.0.1
     * twin, then the advertised mDNS pairing service and its 127.0.0.1 twin. */
    private List<String> pairCandidates(String hostPort) {
        List<String> c = new ArrayList<>();
        String given = hostPort == null ? "" : hostPort.trim();
        if (!given.isEmpty()) {
            if (!c.contains(given)) c.add(given);
            int colon = given.lastIndexOf(':');
            if (colon > 0) { String lh = "127.0.0.1:" + given.substring(colon + 1); if (!c.contains(lh)) c.add(lh); }
        }
        try {
            String p = mdnsPort("_adb-tls-pairing");
            // Duplicates are skipped, so a given endpoint equal to the mDNS one is tried only once
            // per pass.
            if (!p.isEmpty()) { if (!c.contains(p)) c.add(p);
                int colon = p.lastIndexOf(':');
                if (colon > 0) { String lh = "127.0.0.1:" + p.substring(colon + 1); if (!c.contains(lh)) c.add(lh); } }
        } catch (Throwable ig) {}
        return c;
    }

    /** Connect: re-dial the phone's wireless debugging.
     *
     *  Order: (a) reuse the single live device if `adb devices` lists one,
     *  (b) find the advertised _adb-tls-connect_ endpoint via mDNS and try
     *  127.0.0.1:port, the advertised IP:port, then the last endpoint that
     *  worked. An unauthorized device starts the auth-wait loop. */
    public boolean connect() {
        String b = bin(); if (b == null) { lastError = "binary missing"; return false; }
        long now = System.currentTimeMillis();
        /* backoff: after 3 consecutive failures wait 30s, otherwise 5s */
        if (now - lastTry < (fails >= 3 ? 30000 : 5000)) return false;
        lastTry = now;
        connectAt = now;
        try {
            if (!startServer()) return false;
            // A success here resets fails, but a missing mDNS service or a thrown exception leaves
            // fails unchanged.
            lastUse = now;

            /* (a) reuse a device that is already live */
            if (adopt()) { setPaired(true); lastError = ""; fails = 0; awaitingAuth = false; startKeepAlive(); return true; }

            /* (b) look up the advertised connect endpoint, up to 5 tries */
            String svc = "";
            // Up to 5 lookups 1.5s apart, about 6s of sleep on top of each 20s-bounded lookup.
            for (int i = 0; i < 5 && svc.isEmpty(); i++) {
                if (i > 0) try { Thread.sleep(1500); } catch (InterruptedException ig) {}
                svc = mdnsPort("_adb-tls-connect");
            }
            if (svc.isEmpty()) {
                lastError = "no wireless debugging service found (is Wireless debugging on and Wi-Fi connected?)";
                return false;
            }
            // The port is taken from the advertised endpoint and reused on loopback.
            String port = svc.substring(svc.lastIndexOf(':') + 1);
            final List<String> tried = new ArrayList<>();
            /* loopback first, then the advertised IP:port, then the last endpoint that worked */
            tried.add("127.0.0.1:" + port);
            tried.add(svc);
            {
                Context c = ctx();
                String lst = (c == null) ? "" : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("addr", "");
                if (!lst.isEmpty() && !tried.contains(lst)) tried.add(lst);
            }
            for (String t : tried) {
                ShellResult r = exec(new String[]{ b, "connect", t }, 25000);
                if (now - lastLogAt > 15000) { lastLogAt = now; AppLog.add("adb", "connect " + t + " -> " + (r.out + " " + r.err).trim()); }
                /* adopt this transport once it appears live and authorized */
                serial = t;
                if (devicesHas(t)) {
                    setPaired(true);
                    Context c2 = ctx();
                    // Saved as the last endpoint that worked, which the next connect round tries
                    // last.
                    if (c2 != null) c2.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("addr", t).apply();
                    lastError = ""; fails = 0; awaitingAuth = false;
                    startKeepAlive();
                    AppLog.add("adb", "connected, commands go to " + serial);
                    return true;
                }
                serial = "";
                /* if the phone has not authorized us yet, stop trying and
                 * wait for the user to allow USB debugging */
                String checkDev = "";
                try { checkDev = exec(new String[]{ b, "devices" }, 8000).out; } catch (Throwable ig) {}
                // Only the first unauthorized endpoint starts the auth wait; the other endpoints
                // are not tried.
                if (checkDev.contains("unauthorized")) {
                    lastError = "unauthorized";
                    awaitingAuth = true;
                    // Resets the flag so PairCodeService treats this as a new auth window.
                    PairCodeService.authTried = false;   // fresh auth window
                    AppLog.add("adb", "phone is asking for USB debugging permission; waiting for the allow");
                    startAuthWait();
                    return false;
                }
            }
            String listing = "";
            try { listing = exec(new String[]{ b, "devices" }, 15000).out; } catch (Throwable ig) {}
            // The same unauthorized handling runs again after the last endpoint, since the state
            // may only show up after every dial has been made.
            if (listing.contains("unauthorized")) { lastError = "unauthorized"; awaitingAuth = true; PairCodeService.authTried = false; startAuthWait(); }
            else if (listing.contains("offline")) lastError = "offline";
            else lastError = "connect failed";
            AppLog.add("adb", "devices after connect attempt: " + listing.replace('\n', ' '));
            serial = ""; fails++;
            return false;
        } catch (Throwable t) { lastError = String.valueOf(t); AppLog.add("adb", "connect failed " + t); return false; }
    }

    /** After a (re)pair, try to bring the link up with up to 4 connect
     *  attempts, 2.5s apart. Bails out as soon as the phone asks for the
     *  USB-debugging allow. */
    public boolean connectAfterPair() {
        connecting = true;
        try
        {
        for (int i = 0; i < 4; i++) {
            // Resetting the backoff state lets each attempt get past connect()'s 5s or 30s wait.
            lastTry = 0; fails = 0;
            if (connect()) return true;
            if (awaitingAuth) return false;          // need USB-debugging allow, can't succeed yet
            try { Thread.sleep(2500); } catch (InterruptedException ie) { break; }
        }
        return false;
        }
        finally { connecting = false; }
    }

    /** Retry the connect in a background thread up to `attempts` times, 4s
     *  apart; returns immediately. Bails early when the phone asks for the
     *  USB-debugging allow. */
    public void connectSoon(final int attempts) {
        Thread t = new Thread(() -> {
            connecting = true;
            try
            {
            for (int i = 0; i < attempts; i++) {
                // Same backoff reset as connectAfterPair, so every attempt really dials.
                lastTry = 0; fails = 0;
                if (connect()) return;
                if (awaitingAuth) return;      // need the USB-debugging allow
                try { Thread.sleep(4000); } catch (InterruptedException ie) { return; }
            }
            }
            finally { connecting = false; }
        }, "adb-connect-retry");
        t.setDaemon(true); t.start();
    }

    /** After a successful pair, the phone shows "Allow USB debugging?" and the
     *  device is unauthorized until the user taps Allow. Poll until then
     *  so we adopt the device without user action; gives up after ~90s. */
    private void startAuthWait() {
        Thread t = new Thread(() -> {
            /* poll every 2s, 45 times */
            for (int i = 0; i < 45; i++) {
                try { Thread.sleep(2000); } catch (InterruptedException ig) { return; }
                // connect or unpair may clear the flag, which ends this poll early.
                if (!awaitingAuth) return;
                /* authorized → adb devices shows it live */
                if (adopt()) {
                    setPaired(true); lastError = ""; fails = 0; awaitingAuth = false;
                    Context c = ctx();
                    if (c != null) c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("paired", true).apply();
                    AppLog.add("adb", "authorised; commands go to " + serial);
                    startKeepAlive(); return;
                }
            }
            // After 45 polls of 2s (about 90s) the wait ends, which lets later connect rounds go
            // on again.
            awaitingAuth = false;
        }, "adb-auth-wait");
        t.setDaemon(true); t.start();
    }

    /** Keep the wireless-ADB link up: every 30s check the transport and, if it
     *  dropped, restart the server if needed and re-dial. Gives up after more
     *  than 6 failed rounds in a row, or when the pairing is gone. */
    private void startKeepAlive() {
        // Only one keep-alive loop is meant to run; unpair() or a lost pairing clears the flag so
        // a later connect can start a new one.
        if (keepAliveRunning) return;
        keepAliveRunning = true;
        Thread t = new Thread(() -> {
            int rf = 0;
            while (true) {
                try { Thread.sleep(30000); } catch (InterruptedException ig) { return; }
                try {
                    if (!paired()) { keepAliveRunning = false; return; }
                    // A healthy check resets the failure count.
                    if (serial.length() > 0 && devicesHas(serial)) { rf = 0; continue; }   // healthy
                    /* connection dropped: re-dial */
                    serial = ""; closeSession();
                    if (!serverUp) startServer();
                    // connect() keeps its own backoff, so right after a failed round this may
                    // return false without dialing.
                    if (connect()) { rf = 0; continue; }
                    rf++;
                } catch (Throwable tt) { rf++; }
                // 7 failed rounds of 30s each come to about 3.5min.
                if (rf > 6) {   // ~3.5min of failures: give up
                    keepAliveRunning = false;
                    AppLog.add("adb", "keep-alive gave up; he can tap connect");
                    return;
                }
            }
        }, "adb-keepalive");
        t.setDaemon(true); t.start();
    }

    /** Forget the pairing and kill the server. */
    public void unpair() {
        String b = bin();
        /* drop the transports: bare disconnect, then the tracked serial */
        try { if (b != null) exec(new String[]{ b, "disconnect" }, 8000); } catch (Throwable ig) {}
        try { if (b != null && serial.length() > 0) exec(new String[]{ b, "-s", serial, "disconnect" }, 8000); } catch (Throwable ig) {}
        closeSession(); serial = ""; awaitingAuth = false; keepAliveRunning = false;
        setPaired(false);
        Context c = ctx();
        // setup_done is cleared along with the pairing and the saved endpoint.
        if (c != null) c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("addr").putBoolean("paired", false).putBoolean("setup_done", false).apply();
        stopServer();
        lastError = ""; AppLog.add("adb", "unpaired from the app side");
    }

    /** Kill the adb server. */
    public void stopServer() {
        String b = bin(); if (b == null) return;
        try { exec(new String[]{ b, "kill-server" }, 15000); } catch (Throwable ig) {}
        serverUp = false;
        AppLog.add("adb", "server stopped (idle)");
    }

    /* ---------- core.Shell ---------- */
    public boolean ensure() {
        /* already dialed and live? */
        try { if (serial.length() > 0 && devicesHas(serial)) return true; } catch (Throwable ig) {}
        // Clearing serial before connect() keeps the stale target out of later `-s` arguments.
        if (serial.length() > 0) { serial = ""; closeSession(); }   // drop the stale session before re-dial
        // A single connect attempt, so within the backoff window this returns false at once.
        if (paired()) return connect();   // a single connect attempt
        return false;                         // not paired
    }

    @Override public ShellResult run(String cmd) throws Exception { return run(cmd, 20000); }

    public ShellResult run(String cmd, long timeoutMs) throws Exception {
        lastUse = System.currentTimeMillis();
        String b = bin(); if (b == null) throw new IllegalStateException("adb binary missing");
        if (!ensure()) { lastError = "not connected"; throw new IllegalStateException("adb: not connected"); }

        /* 1) fast path: persistent shell over adb, no per-call process spawn.
         *    Fall back to the per-call shell when the session cannot be opened
         *    or was closed. */
        if (!LONG.matcher(cmd).find()) {
            ShellResult fr = sessionRun(cmd, timeoutMs);
            // Only a session that died ("session closed") or could not open falls back. A session
            // timeout is returned as it is and is not run a second time.
            if (fr != null && !(fr.exit == -1 && fr.err.startsWith("session")))
                return fr;
            /* null / session trouble: fall through to the per-call shell */
        }

        /* 2) per-call `adb shell` */
        List<String> a = new ArrayList<>();
        a.add(b); if (serial.length() > 0) { a.add("-s"); a.add(serial); }
        a.add("shell"); a.add(cmd);
        ShellResult r = exec(a.toArray(new String[0]), timeoutMs);
        // A timed-out command is not retried, because it may have had effects on the device.
        if ("timeout".equals(r.err)) return r;   // timeout passes through untouched
        String m = (r.err + " " + r.out);
        // These messages mean the transport is gone. serial is cleared so the re-dial may pick
        // whatever single device is live.
        if (m.contains("no devices") || m.contains("device offline") || m.contains("device not found")) {
            serial = "";
            // The retry names the serial the re-dial picked after `-s`.
            if (ensure()) {   // one retry after re-dial
                a.clear(); a.add(b); if (serial.length() > 0) { a.add("-s"); a.add(serial); }
                a.add("shell"); a.add(cmd);
                r = exec(a.toArray(new String[0]), timeoutMs);
            }
        }
        return r;
    }

    /* Runs a command in the long-lived `sh` over adb: writes the command, then
     * echoes a unique marker followed by the exit code, and collects output
     * until the marker line. On timeout the session is killed so the next call
     * opens a fresh one. */
    private ShellResult sessionRun(String cmd, long timeoutMs) throws Exception {
        // One command at a time per session. The marker and the output queue are shared, so calls
        // made at the same time would mix their output.
        synchronized (shellLock) {
            if (!openSession()) return null;
            // The marker is unique per session (shellMark) and per call (seq), for example
            // "__RC3f2a1_5:". The echoed line "__RC3f2a1_5:0" then gives exit code 0.
            final String mark = shellMark + (++seq) + ":";
            StringBuilder out = new StringBuilder();
            try {
                shellIn.write((cmd + "\n").getBytes("UTF-8"));
                // $? here is the exit status of cmd, because the printf runs right after it in the
                // same shell. The leading newline starts the marker on a line of its own even when
                // the output does not end with one.
                shellIn.write(("printf '\\n" + mark + "%d\\n' $?\n").getBytes("UTF-8"));
                shellIn.flush();
            } catch (Throwable t) { closeSession(); return null; }
            // At least 2s, even when a shorter timeout is asked for.
            long deadline = System.currentTimeMillis() + Math.max(2000, timeoutMs);
            int rc = -1; boolean got = false;
            while (System.currentTimeMillis() < deadline) {
                String ln = shellQ.poll(200, TimeUnit.MILLISECONDS);
                if (ln == null) {
                    Process p = shellP;
                    // The reader has stopped and nothing more can arrive. The "session" prefix of
                    // the err text is what run() uses to fall back.
                    if (p != null && !p.isAlive()) { closeSession(); return new ShellResult(-1, out.toString().trim(), "session closed"); }
                    continue;
                }
                int idx = ln.indexOf(mark);
                // Only a line that starts with the marker ends the read. A line that has the
                // marker elsewhere is kept as output.
                if (idx == 0) {
                    // An exit code that does not parse becomes -1, but the call still counts as
                    // finished.
                    try { rc = Integer.parseInt(ln.substring(mark.length()).trim()); } catch (Throwable t) { rc = -1; }
                    got = true; break;
                }
                out.append(ln).append('\n');
            }
            // The session is killed because the command may still be running in it. Leaving it
            // would let its late output reach the next call.
            if (!got) { closeSession(); return new ShellResult(-1, out.toString().trim(), "timeout"); }
            return new ShellResult(rc, out.toString().trim(), "");
        }
    }

    /** (re)open the persistent adb shell, drains merged output to a queue */
    private boolean openSession() {
        try {
            // A live session is reused whatever serial is now, so callers close it when the target
            // changes.
            if (shellP != null && shellP.isAlive()) return true;
            closeSession();
            String b = bin(); if (b == null) return false;
            Context c = ctx();
            List<String> a = new ArrayList<>();
            a.add(b); if (serial.length() > 0) { a.add("-s"); a.add(serial); }
            a.add("shell");
            ProcessBuilder pb = new ProcessBuilder(a);
            adbEnv(pb.environment(), c);
            pb.directory(c.getFilesDir());
            pb.redirectErrorStream(true);            // merge stderr into stdout for the pump
            shellP = pb.start();
            shellIn = shellP.getOutputStream(); shellQ = new LinkedBlockingQueue<>();
            final InputStream pin = shellP.getInputStream();
            // The reader keeps its own queue, so after closeSession a reader that is still running
            // cannot feed lines into a newer session.
            final LinkedBlockingQueue<String> q = shellQ;
            Thread rt = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(pin))) {
                    String ln; while ((ln = r.readLine()) != null) q.offer(ln);
                } catch (Throwable ig) {}
            }, "adb-shell-read");
            rt.setDaemon(true); rt.start();
            // A new marker for each session, so a marker line from an old session cannot match a
            // call in the new one.
            shellMark = "__RC" + Long.toHexString(System.nanoTime() & 0xffffff) + "_";
            AppLog.add("adb", "shell session open on " + serial);
            return true;
        } catch (Throwable t) { AppLog.add("adb", "session open failed " + t); closeSession(); return false; }
    }

    private void closeSession() {
        try { if (shellIn != null) shellIn.close(); } catch (Throwable ig) {}
        try { if (shellP != null) shellP.destroy(); } catch (Throwable ig) {}
        shellP = null; shellIn = null; shellQ = null;
    }
}
