package com.tormero.fpsmanager.fps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.tormero.fpsmanager.GameNet;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.SessionActivity;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Expiry;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background FPS sampler. Detects the foreground app (dumpsys window),
 * picks its SurfaceFlinger layer and reads presentation timestamps —
 * retrying the variant name list if the shell rejects a name, and
 * re-picking when the layer goes silent.
 * Draggable overlay shows the result; everything is written to the
 * log panel so failures are visible on the phone.
 */
public class FpsService extends Service {

    public static final String EXTRA_PKG = "pkg";
    public static volatile boolean running = false;
    public static volatile float lastFps = -1f;

    private final ShizukuShell sh = new ShizukuShell();
    private WindowManager wm;
    private FpsOverlayView view;
    private WindowManager.LayoutParams olp;
    private Handler ui;
    private Handler bg;
    private HandlerThread thread;

    private String pkg;
    private volatile boolean wantVisible = true;
    private String layer;
    private long lastNewest, lastPeriod, lastPick, lastFg;
    private int stuck, candCount;
    private long lastLayerCheck;
    private int fgMisses;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A tile or auto start may run in a cold process: without init the licence reads as valid
        // and the shell has no link.
        com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this);
        if (Lock.gate(this)) return START_NOT_STICKY;
        Expiry.watch(this);
        String p = intent != null ? intent.getStringExtra(EXTRA_PKG) : null;
        if (p == null) { stopSelf(); return START_NOT_STICKY; }
        // Because running is static, a start while sampling is already active starts no second
        // sampler thread and leaves the sampled package to the sampler.
        if (running) return START_NOT_STICKY;           // already running: keep it
        pkg = p;
        try {
            // startForeground must succeed before running is set. Otherwise the service stops
            // without starting the sampler.
            startForeground(77, notification());
        } catch (Throwable e) {
            AppLog.add("svc", "startForeground failed " + e);
            stopSelf(); return START_NOT_STICKY;
        }
        running = true;

        FpsLog.clear();
        ui = new Handler(Looper.getMainLooper());
        // Without overlay permission, view stays null and every UI post becomes a no-op.
        if (Settings.canDrawOverlays(this)) addOverlay();
        thread = new HandlerThread("fps-sampler"); thread.start();
        bg = new Handler(thread.getLooper());
        bg.post(tick);
        return START_NOT_STICKY;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long cycleStart = SystemClock.elapsedRealtime();
            float fps = -1f; String src = "", dbg = "";
            try {
                // --- Foreground detection: which package is on screen right now.
                //     Prefer the game ids in GameNet.PKGS; never treat SystemUI's own
                //     windows or a keyboard as the foreground app, and never latch onto
                //     our own panel. Failures here are ignored and the current package is kept.
                if (cycleStart - lastFg > 2500) {
                    lastFg = cycleStart;
                    try {
                        ShellResult rfg =
                                sh.run("dumpsys window </dev/null 2>&1 | grep -E 'mCurrentFocus|mFocusedApp' | head -4");
                        // This matches a "package/activity" token that follows whitespace. The
                        // package must contain at least one dot.
                        Matcher m = Pattern.compile(
                                "\\s([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+")
                                .matcher(rfg.out);
                        String wantPkg = null, firstPkg = null;
                        while (m.find()) {
                            String p = m.group(1);
                            // never treat SystemUI system windows / a keyboard as the foreground app
                            if (p.equals("com.android.systemui") || p.contains("inputmethod")
                                    || p.contains("honeyboard") || p.contains("keyboard")) continue;
                            if (firstPkg == null) firstPkg = p;
                            if (wantPkg == null) {
                                // A package listed in GameNet.PKGS wins over the first match even
                                // if it appears later in the dumpsys output.
                                for (String k : GameNet.PKGS) if (k.equals(p)) { wantPkg = p; break; }
                            }
                        }
                        if (wantPkg == null) wantPkg = firstPkg;  // any real non-system app counts
                        // When our own panel has focus, foreground stays null and the previously
                        // measured package is kept.
                        boolean ownPanel = wantPkg != null && wantPkg.equals(getPackageName());
                        String foreground = (wantPkg != null && !ownPanel) ? wantPkg : null;

                        // bring the overlay back once a foreground app is read
                        if (wantPkg != null && !wantVisible) {
                            wantVisible = true;
                            FpsLog.add("overlay shown (foreground " + wantPkg + ")", 0);
                        }

                        if (foreground != null && wantVisible) {
                            if (!foreground.equals(pkg)) {
                                // a DIFFERENT app came to the foreground: switch to it and drop
                                // the OLD app's stale SF layer so we never read the previous app's FPS
                                FpsLog.add("foreground app changed: "+pkg+" -> "+foreground, 0);
                                // Clearing lastPick makes the layer pick below run in this same
                                // tick for the new package. Resetting lastNewest and stuck stops
                                // the previous app's timestamps from counting as stuck.
                                pkg = foreground; layer = null; lastPick = 0; lastNewest = 0; stuck = 0;
                            }
                        } else if (wantPkg == null && (fgMisses++ % 10 == 0)) {
                            FpsLog.add("foreground app not read, keeping " + pkg + " | " + head(rfg.out), 0);
                        }
                    } catch (Throwable ignore) {}
                }

                if (!wantVisible) {
                    ui.post(() -> { if (view != null) view.setVisibility(View.GONE); });
                    bg.postDelayed(this, 1000); return;   // overlay hidden: nothing to sample
                }

                // --- Layer pick: try variant names one by one; on failure or no live
                //     updates, re-pick. Also re-pick periodically in case a better
                //     (more frequently updating) layer appears.
                if ((layer == null && cycleStart - lastPick > 2500) ||
                        cycleStart - lastPick > 5000) {
                    lastPick = cycleStart;
                    ShellResult list = sh.run("dumpsys SurfaceFlinger --list");
                    List<String> cands = FpsMath.candidates(list.out, pkg);
                    candCount = cands.size();
                    FpsLog.add("list: "+list.out.split("\n").length+" layers, "+
                            cands.size()+" match "+pkg + (list.err.isEmpty()?"":" err="+list.err), 0);
                    if (cands.isEmpty()) {
                        String[] lines = list.out.split("\n");
                        StringBuilder sample = new StringBuilder();
                        for (int i = 0; i < Math.min(12, lines.length); i++) sample.append(lines[i]).append(" | ");
                        FpsLog.add("no match, first layers: " + sample, 0);
                    }
                    // pick the layer that is ACTUALLY live: require it to be alive NOW
                    // (its newest frame is within 1s of the very freshest candidate),
                    // then take the highest live rate.
                    List<FpsMath.Frames> frs = new ArrayList<>();
                    long candRealt = System.nanoTime();
                    long freshest = 0;
                    for (int i = 0; i < cands.size(); i++) {
                        String base = cands.get(i);
                        String hit = base; FpsMath.Frames f = null; ShellResult hr = null;
                        for (String v : variants(base)) {
                            hit = v;
                            hr = sh.run("dumpsys SurfaceFlinger --latency "+q(v));
                            f = FpsMath.parseLatency(hr.out);
                            // Two rows are the minimum for a rate. If no variant reaches that, the
                            // loop ends on the raw listing entry, which is always the last
                            // variant.
                            if (FpsMath.valid(f) >= 2) break;
                        }
                        // The name that worked is stored back so later --latency calls use it
                        // directly instead of retrying variants.
                        if (!hit.equals(base)) cands.set(i, hit);
                        frs.add(f); freshest = Math.max(freshest, FpsMath.newest(f));
                        FpsLog.add("cand "+cands.get(i)+" rows="+FpsMath.valid(f)+" rate="+
                                FpsMath.rateAtNewest(f, 1000000000L)+" newest_vs_device_clock_ms="+(FpsMath.valid(f)==0?"n/a":((candRealt-FpsMath.newest(f))/1000000L)) + " tried="+variants(cands.get(i)).size() + " head="+head(hr.out) + (hr.err.isEmpty()?"":" err="+hr.err), 0);
                    }
                    String bl = null; float br = -1;
                    for (int i = 0; i < cands.size(); i++) {
                        FpsMath.Frames f = frs.get(i);
                        if (FpsMath.valid(f) < 2) continue;
                        // Freshness is measured against the newest frame of any candidate, not the
                        // device clock. If the freshest candidate ends at 5.0 s and this one at
                        // 3.8 s, it is 1.2 s behind and is skipped.
                        if (freshest - FpsMath.newest(f) > 1000000000L) continue; // only BRIEFLY stale layers qualify
                        float r = FpsMath.rateAtNewest(f, 1000000000L);
                        if (r > br) { br = r; bl = cands.get(i); }
                    }
                    layer = bl; stuck = 0; lastNewest = 0;
                    FpsLog.add("picked: "+layer+" rate="+br, 0);
                }

                fps = -1f;
                FpsMath.Frames fr = null;

                // --- Layer sample (requires a pick).
                //     SF layers can stay registered after they stop rendering and still
                //     return OLD timestamps, so validity + a low rate are NOT enough.
                //     The same "stuck" check as for gfxinfo is used: if the newest frame
                //     timestamp hasn't advanced for two samples, show 0.
                if (layer != null) {
                    ShellResult sr = sh.run("dumpsys SurfaceFlinger --latency "+q(layer));
                    fr = FpsMath.parseLatency(sr.out);
                    src = "sf";
                    if (FpsMath.valid(fr) < 2) {
                        FpsLog.add("layer returned "+FpsMath.valid(fr)+" rows, re-picking", 0);
                        // Clearing lastPick makes the layer == null branch re-pick on the next
                        // tick. Clearing fr lets the gfxinfo fallback run in this same tick.
                        layer = null; lastPick = 0; fr = null;
                    } else if (lastPeriod != 0 && fr.refreshPeriodNs != lastPeriod) {
                        lastPeriod = fr.refreshPeriodNs; lastPick = 0;
                        FpsLog.add("refresh period changed, re-picking", 0);
                    } else {
                        lastPeriod = fr.refreshPeriodNs;
                        long newest = FpsMath.newest(fr);
                        // The stuck counter is shared by the SF path and the gfxinfo path through
                        // lastNewest. It reaches 2 only after the same newest timestamp is read
                        // three times in a row, which is about two seconds at this cadence.
                        if (newest == lastNewest) stuck++; else stuck = 0;
                        lastNewest = newest;
                        // If the layer hasn't shown a NEW frame for 2 samples, it is not
                        // rendering. Show 0 now. We deliberately do NOT re-pick here: the
                        // periodic re-pick (lastPick>5000ms) finds a still-live layer.
                        fps = (stuck >= 2) ? 0f : FpsMath.rateAtNewest(fr, 1000000000L);
                        dbg = "SF "+last(layer)+" rows:"+FpsMath.valid(fr)+" stuck:"+stuck;
                    }
                }

                // --- Fallback: frame timestamps from the app's own gfxinfo
                if (fr == null) {
                    ShellResult ga = sh.run("dumpsys gfxinfo "+pkg+" framestats");
                    FpsMath.Frames gf = FpsMath.parseFramestats(ga.out);
                    // gfxinfo timestamps may come from a different clock than System.nanoTime().
                    // Determine the frames' age against System.nanoTime(); if it's negative or
                    // implausibly old, the frames are NOT fresh -> ignore them.
                    long ageMs = (FpsMath.valid(gf) == 0) ? -1 : (System.nanoTime() - FpsMath.newest(gf)) / 1000000L;
                    // At least 10 rows are required, and the newest frame must be under 2 s old by
                    // System.nanoTime(). A negative age, or -1 when there are no rows, is
                    // rejected.
                    if (FpsMath.valid(gf) >= 10 && ageMs >= 0 && ageMs < 2000) {
                        fr = gf; src = "gfx";
                        long newest = FpsMath.newest(fr);
                        if (newest == lastNewest) stuck++; else stuck = 0;
                        lastNewest = newest;
                        fps = (stuck >= 2) ? 0f : FpsMath.rateAtNewest(fr, 1000000000L);
                        dbg = "gfxinfo rows:"+FpsMath.valid(fr);
                    } else {
                        // candCount comes from the last pick, which may be up to 5 s old.
                        String layInfo = (candCount == 0) ? "no layer" : "layers:" + candCount + " no live layer";
                        dbg = layInfo + " gfx rows:" + FpsMath.valid(gf) + " age_ms:" + ageMs + " (ignored, not fresh)";
                        FpsLog.add("gfxinfo head: " + head(ga.out), 0);
                    }
                }
                if (fr == null) FpsLog.add("no data: " + dbg, 0);
                else FpsLog.add(String.format("fps=%s src=%s frame_ms=%.1f panel=%dHz %s",
                        fps < 0 ? "n/a" : String.format("%.1f", fps), src,
                        FpsMath.lastFrameMs(fr), hz(),
                        dbg + (fr.refreshPeriodNs > 0 ? String.format(" sf_period=%.0fHz",
                                1e9 / fr.refreshPeriodNs) : "")), Math.max(0, fps));
            } catch (Throwable t) { layer = null; FpsLog.add("error " + t, 0); }

            // A value of -1 here means no reading was taken in this cycle.
            lastFps = fps;

            try { Session.onTick(FpsService.this, sh, fps, hz(), pkg); } catch (Throwable ignore) {}

            // The color is read again each tick so a change in settings reaches the overlay within
            // about a second.
            SharedPreferences sp = getSharedPreferences("fpsov", MODE_PRIVATE);
            final int color = sp.getInt("color", 0xFFFFFFFF);
            final float shown = fps;
            ui.post(() -> { if (view != null) { view.setVisibility(View.VISIBLE); view.setColor(color); view.setFps(shown); } });
            // fixed cadence: account for the sample's own runtime so slow samples
            // don't stretch the interval
            long spent = SystemClock.elapsedRealtime() - cycleStart;
            // The delay subtracts this cycle's own runtime so samples stay about one second apart:
            // a cycle that took 350 ms waits 650 ms, and one that took 900 ms or more still waits
            // at least 200 ms.
            bg.postDelayed(this, Math.max(200, 1000 - spent));
        }
    };

    /**
     * Keeps only the last 26 characters so long layer names fit the debug line.
     */
    private String last(String s) { if (s == null) return "-"; return s.length() > 26 ? s.substring(s.length()-26) : s; }
    /**
     * Keeps the first four lines of the output for compact log entries.
     */
    private static String head(String s) { String[] l = s.split("\n"); StringBuilder b = new StringBuilder(); for (int i=0;i<Math.min(4,l.length);i++) b.append(l[i]).append(" | "); return b.toString(); }

    /**
     * Single quotes are removed rather than escaped, so a layer name can never close the shell
     * quoting. A name that contains quotes is queried without them.
     */
    private String q(String s) { return "'" + s.replace("'", "") + "'"; }

    /** Candidate shell names for one SF layer listing entry, tried in order
     *  until one returns rows. */
    private static List<String> variants(String s) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        s = s.trim();
        int bi = s.indexOf('{');
        if (s.startsWith("RequestedLayerState") && bi >= 0) {
            // lastIndexOf keeps any braces inside the layer name and cuts only the final closing
            // brace.
            String inner = s.substring(bi + 1); int e = inner.lastIndexOf('}');
            if (e >= 0) inner = inner.substring(0, e);
            // Everything from the first attribute marker onward is cut, leaving only the layer
            // name.
            for (String st : new String[]{" parentId=", " relativeParentId=", " z="}) {
                int x = inner.indexOf(st); if (x >= 0) inner = inner.substring(0, x);
            }
            inner = inner.trim();
            out.add(inner);
            // The part after the last '#' is tried without its suffix. The check is s0 > 0 so that
            // a leading '#' never produces an empty name.
            int s0 = inner.lastIndexOf('#'); if (s0 > 0) out.add(inner.substring(0, s0));
            String noBlast = inner.replace("(BLAST)", "");
            if (!noBlast.equals(inner)) { out.add(noBlast); int s1 = noBlast.lastIndexOf('#'); if (s1 > 0) out.add(noBlast.substring(0, s1)); }
        }
        // The trimmed raw entry is always the last variant. The LinkedHashSet drops duplicates and
        // keeps the order in which variants were added.
        out.add(s);
        return new ArrayList<>(out);
    }

    /**
     * Returns 0 when the refresh rate cannot be read.
     */
    private int hz() { try { return Math.round(((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate()); } catch (Throwable t) { return 0; } }

    private void addOverlay() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        view = new FpsOverlayView(this);
        SharedPreferences sp = getSharedPreferences("fpsov", MODE_PRIVATE);
        olp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        olp.gravity = Gravity.TOP | Gravity.START;
        olp.x = sp.getInt("x", 40); olp.y = sp.getInt("y", 120);
        view.setCollapsed(sp.getBoolean("c", false));
        final int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy; int sx, sy; boolean drag;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: dx=e.getRawX(); dy=e.getRawY(); sx=olp.x; sy=olp.y; drag=false; return true;
                    case MotionEvent.ACTION_MOVE:
                        // A touch counts as a drag only after moving past the touch slop. A
                        // smaller movement is a tap, which toggles collapse.
                        if (!drag && (Math.abs(e.getRawX()-dx)>slop||Math.abs(e.getRawY()-dy)>slop)) drag=true;
                        // A failed layout update is ignored, and the drag continues on the next
                        // move.
                        if (drag) { olp.x = sx + (int)(e.getRawX()-dx); olp.y = sy + (int)(e.getRawY()-dy); try { wm.updateViewLayout(view, olp); } catch (Throwable ignore) {} }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The position is saved only at the end of a drag, not on every move.
                        if (drag) sp.edit().putInt("x", olp.x).putInt("y", olp.y).apply();
                        else { view.setCollapsed(!view.isCollapsed()); sp.edit().putBoolean("c", view.isCollapsed()).apply(); }
                        return true;
                } return false;
            }
        });
        // If addView fails, view is set to null so later posts skip the overlay.
        try { wm.addView(view, olp); } catch (Throwable t) { view = null; }
    }

    private void notifyReport() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("rep", "Report", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent pi = PendingIntent.getActivity(this, 3,
                    new Intent(this, SessionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, "rep").setContentTitle(I.t("تقرير الجلسة جاهز"))
                    .setContentText(I.t("افتح الجلسات وشوف نزلات الفريمات وأسبابها"))
                    .setSmallIcon(android.R.drawable.ic_menu_info_details).setContentIntent(pi).setAutoCancel(true).build();
            nm.notify(92, n);
        } catch (Throwable ignore) {}
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("fps", "FPS", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, "fps").setContentTitle(I.t("قياس الـ FPS شغال"))
                .setSmallIcon(android.R.drawable.ic_menu_info_details).setOngoing(true).build();
    }

    @Override public void onDestroy() {
        // Clearing running first makes any tick that starts after this point return at once.
        running = false;
        try {
            // ping the user when the session report is ready
            if (Session.end(this) != null) notifyReport();
        } catch (Throwable ignore) {}
        // Pending ticks are removed before the looper quits so no further samples are queued.
        if (bg != null) bg.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        if (wm != null && view != null) try { wm.removeView(view); } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
