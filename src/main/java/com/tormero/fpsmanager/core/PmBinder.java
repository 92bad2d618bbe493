/*
 * Clears another package's cache by calling IPackageManager through a system binder wrapped by
 * Shizuku. init runs once per process. It lifts the hidden-API restrictions, gets the "package"
 * binder, wraps it, and turns it into a proxy through Stub.asInterface. The result and any error
 * text are kept in static fields. deleteCache tries the per-user method first, then the
 * two-argument one, and returns "ok" or both failure causes.
 */
package com.tormero.fpsmanager.core;

import android.os.IBinder;

import java.lang.reflect.Method;

import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

/**
 * يستدعي IPackageManager مباشرة عبر binder Shizuku لمسح كاش التطبيقات.
 */
public final class PmBinder {

    private PmBinder() {}

    /**
     * Kept as Object because its type is reached only through reflection.
     */
    private static Object pm;
    /**
     * Once tried is set, init never retries, not even after a failure.
     */
    private static boolean tried = false;
    private static String initErr = "";

    /** كسر حظر الواجهات المخفية: استدعاء VMRuntime.setHiddenApiExemptions("L") انعكاسياً. */
    private static void bypassHiddenApi() {
        try {
            Method fc = Class.class.getDeclaredMethod("forName", String.class);
            Method gm = Class.class.getDeclaredMethod("getDeclaredMethod",
                    String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) fc.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method)
                    gm.invoke(vmRuntime, "getRuntime", null);
            Method setExempt = (Method)
                    gm.invoke(vmRuntime, "setHiddenApiExemptions", new Class[]{String[].class});
            Object rt = getRuntime.invoke(null);
            setExempt.invoke(rt, (Object) new String[]{"L"});
            AppLog.add("pmbinder", "hidden api exemption set");
        } catch (Throwable t) {
            AppLog.add("pmbinder", "hidden api bypass failed: " + t);
        }
    }

    private static synchronized boolean init() {
        // Answers from the first attempt: true only if that attempt produced a proxy.
        if (tried) return pm != null;
        tried = true;
        try {
            bypassHiddenApi();
            IBinder raw = SystemServiceHelper.getSystemService("package");
            if (raw == null) { initErr = "no package binder"; AppLog.add("pmbinder", initErr); return false; }
            IBinder b = new ShizukuBinderWrapper(raw);
            Class<?> stub = Class.forName("android.content.pm.IPackageManager$Stub");
            pm = stub.getMethod("asInterface", IBinder.class).invoke(null, b);
            AppLog.add("pmbinder", "IPackageManager ready: " + (pm != null));
        } catch (Throwable t) { initErr = t.toString(); AppLog.add("pmbinder", "init failed: " + t); }
        return pm != null;
    }

    /**
     * يمسح كاش الحزمة عبر IPackageManager.
     * يرجع "ok" أو سبب الفشل.
     */
    public static String deleteCache(String pkg) {
        if (!init()) return "init failed " + initErr;
        Class<?> obsC;
        try { obsC = Class.forName("android.content.pm.IPackageDataObserver"); }
        catch (Throwable t) { return "no observer class: " + t; }
        // جرّب أولاً توقيع 3 معاملات، ثم 2 كاحتياط
        try {
            Method m = pm.getClass().getMethod(
                    "deleteApplicationCacheFilesAsUser", String.class, int.class, obsC);
            // User 0 and no observer are passed, so "ok" means only that the call did not throw,
            // not that the cache was cleared.
            m.invoke(pm, pkg, 0, null);
            return "ok";
        } catch (Throwable t1) {
            // Reflection wraps the real error, so its cause is kept for the message.
            Throwable c1 = t1.getCause() != null ? t1.getCause() : t1;
            try {
                Method m2 = pm.getClass().getMethod(
                        "deleteApplicationCacheFiles", String.class, obsC);
                m2.invoke(pm, pkg, null);
                return "ok";
            } catch (Throwable t2) {
                Throwable c2 = t2.getCause() != null ? t2.getCause() : t2;
                // When both attempts fail, the result reads "A:" with the first cause, then " B:"
                // with the second.
                return "A:" + c1 + " B:" + c2;
            }
        }
    }
}
