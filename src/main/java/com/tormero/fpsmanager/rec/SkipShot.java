/*
 * Marks a view's window layer to be left out of screen captures by calling the hidden
 * SurfaceControl.Transaction.setSkipScreenshot through reflection. lift first gets hidden-API
 * exemptions from HiddenApiBypass, trying four named classes and then the prefix "L". It caches
 * the outcome in bypass so later calls skip that work. applyWhenReady retries on the main thread
 * up to ten times, 120 ms apart, because the view may not yet be attached or have a surface, and
 * reports through Done. keep re-applies at once, only if exemptions are already in place.
 */
package com.tormero.fpsmanager.rec;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tormero.fpsmanager.core.AppLog;

import java.lang.reflect.Method;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public final class SkipShot {
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * -1 is final, so a failed bypass is not retried again in this process.
     */
    private static volatile int bypass = 0; // 0 untried 1 targeted ok 2 wide ok -1 fail
    private static volatile String lastErr = "";

    private SkipShot() {}

    /**
     * The method is synchronized so two first calls cannot both run the exemption steps. Any
     * earlier result returns at once.
     */
    private static synchronized boolean lift() {
        if (bypass == 1 || bypass == 2) return true;
        if (bypass == -1) return false;
        try {
            boolean done = HiddenApiBypass.addHiddenApiExemptions(
                    "Landroid/view/View;",
                    "Landroid/view/ViewRootImpl;",
                    "Landroid/view/SurfaceControl;",
                    "Landroid/view/SurfaceControl$Transaction;");
            if (!done) throw new IllegalStateException("addHiddenApiExemptions returned false");
            bypass = 1;
            AppLog.add("rec", "skip: hidden-api bypass ok (targeted)");
            return true;
        } catch (Throwable t) {
            AppLog.add("rec", "skip: targeted bypass failed " + t);
            try {
                // "L" is a prefix of every class descriptor, so this exempts all classes.
                boolean done = HiddenApiBypass.addHiddenApiExemptions("L");
                if (!done) throw new IllegalStateException("wide addHiddenApiExemptions returned false");
                bypass = 2;
                AppLog.add("rec", "skip: hidden-api bypass ok (wide)");
                return true;
            } catch (Throwable t2) {
                bypass = -1;
                AppLog.add("rec", "skip: bypass failed " + t2);
                return false;
            }
        }
    }

    /**
     * This runs after a failed try made under the targeted exemption. It acts only from state 1,
     * and on failure it leaves the state at 1.
     */
    private static void widen() {
        if (bypass == 1) {
            try {
                if (HiddenApiBypass.addHiddenApiExemptions("L")) {
                    bypass = 2;
                    AppLog.add("rec", "skip: widened hidden-api exemption");
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * This walks up the superclass chain, because getDeclaredMethod sees only a class's own
     * members; a View subclass finds getViewRootImpl on View. It throws if no class up to the root
     * declares a no-arg method of that name.
     */
    private static Object call0(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name + " on " + o.getClass().getName());
    }

    public interface Done { void done(boolean ok); }

    /**
     * Goes from view to ViewRootImpl to SurfaceControl, then sets the skip flag on a new
     * Transaction and applies it. Any null link or thrown error yields false and records the
     * reason in lastErr.
     */
    private static boolean attempt(View host) {
        try {
            Object vri = call0(host, "getViewRootImpl");
            if (vri == null) { lastErr = "no ViewRootImpl"; return false; }
            Object sc = call0(vri, "getSurfaceControl");
            if (sc == null) { lastErr = "no SurfaceControl"; return false; }
            Class<?> scCls = Class.forName("android.view.SurfaceControl");
            Class<?> txCls = Class.forName("android.view.SurfaceControl$Transaction");
            Object tx = txCls.getDeclaredConstructor().newInstance();
            Method set = txCls.getDeclaredMethod("setSkipScreenshot", scCls, boolean.class);
            set.setAccessible(true);
            set.invoke(tx, sc, true);
            Method apply = txCls.getDeclaredMethod("apply");
            apply.setAccessible(true);
            Object ok = apply.invoke(tx);
            // When apply returns nothing, invoke gives null. Only an explicit Boolean false counts
            // as failure.
            if (ok instanceof Boolean && !((Boolean) ok).booleanValue()) {
                lastErr = "apply returned false";
                return false;
            }
            return true;
        } catch (Throwable t) {
            lastErr = String.valueOf(t);
            return false;
        }
    }

    public static void applyWhenReady(final View host, final Done done) {
        // A null host or a failed lift reports false right away on the caller's thread, not
        // through the handler.
        if (host == null) { if (done != null) done.done(false); return; }
        if (!lift()) { if (done != null) done.done(false); return; }
        tryApply(host, 0, done);
    }

    /**
     * attempt runs from 0 to 9, so there are at most ten tries with nine 120 ms gaps between them.
     * Each try runs on the main thread.
     */
    private static void tryApply(final View host, final int attempt, final Done done) {
        H.post(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    if (host.isAttachedToWindow() && attempt(host)) ok = true;
                } catch (Throwable ignored) {}
                // Within the same try, one more attempt is made after widening to the full
                // exemption.
                if (!ok && bypass == 1) {
                    widen();
                    try {
                        if (host.isAttachedToWindow() && attempt(host)) ok = true;
                    } catch (Throwable ignored) {}
                }
                if (ok) {
                    AppLog.add("rec", "skip: layer flagged on attempt " + (attempt + 1)
                            + " (" + (bypass == 2 ? "wide" : "targeted") + ")");
                    if (done != null) done.done(true);
                    return;
                }
                if (attempt >= 9) {
                    AppLog.add("rec", "skip: gave up after " + (attempt + 1) + " tries, last error " + lastErr);
                    if (done != null) done.done(false);
                    return;
                }
                H.postDelayed(new Runnable() {
                    public void run() { tryApply(host, attempt + 1, done); }
                }, 120);
            }
        });
    }

    // re-applies the skip flag when the bypass is already in place
    public static boolean keep(View host) {
        // This runs synchronously on the caller's thread with no retries. A bypass of 0 or -1
        // means there are no exemptions, so the call returns false.
        try {
            if (host == null || !host.isAttachedToWindow()) return false;
            if (bypass <= 0) return false;
            return attempt(host);
        } catch (Throwable t) {
            return false;
        }
    }
}
