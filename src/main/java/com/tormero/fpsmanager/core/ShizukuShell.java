package com.tormero.fpsmanager.core;

import com.tormero.fpsmanager.adb.AdbShell;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

/**
 * الشل المميّز: بيمشي عبر ADB لو الربط شغّال، وإلا عبر عملية Shizuku (نفس ترتيب Engine).
 * abort بيوقف أي أمر شغّال أو جديد بفشل.
 */
public class ShizukuShell implements Shell {
    public static volatile boolean abort = false;

    public ShizukuShell() {}

    @Override public ShellResult run(String command) throws Exception { return run(command, 20000); }

    public ShellResult run(final String command, final long timeoutMs) throws Exception {
        if (abort) return new ShellResult(-3, "", "aborted");
        final Callable<ShellResult> job;
        if (Engine.adbReady() || (AdbShell.paired() && !Engine.binderReady()))
            job = () -> AdbShell.get().run(command, timeoutMs);
        else if (Engine.binderReady())
            job = () -> binder(command, timeoutMs);
        else throw new IllegalStateException("no privileged route (adb/Shizuku)");
        FutureTask<ShellResult> task = new FutureTask<>(job);
        Thread t = new Thread(task, "shell"); t.setDaemon(true); t.start();
        while (true) {
            try { return task.get(100, TimeUnit.MILLISECONDS); }
            catch (java.util.concurrent.TimeoutException w) {
                if (abort) { task.cancel(true); return new ShellResult(-3, "", "aborted"); }
            } catch (java.util.concurrent.ExecutionException e) {
                Throwable c = e.getCause();
                if (c instanceof Exception) throw (Exception) c;
                throw e;
            }
        }
    }

    /** عملية `sh -c` عبر Shizuku (newProcess خاصة في الـ API فبننادِيها بالـ reflection). */
    private static ShellResult binder(String command, long timeoutMs) throws Exception {
        Method m = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
        m.setAccessible(true);
        Process p = (Process) m.invoke(null, new String[]{"sh", "-c", command}, null, null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        Thread a = drain(p.getInputStream(), out), b = drain(p.getErrorStream(), err);
        boolean done = timeoutMs <= 0 ? p.waitFor() >= Integer.MIN_VALUE : p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        if (!done) { p.destroy(); a.join(400); b.join(400); return new ShellResult(-1, out.toString("UTF-8"), "timeout"); }
        a.join(1500); b.join(1500);
        return new ShellResult(p.exitValue(), out.toString("UTF-8"), err.toString("UTF-8"));
    }

    private static Thread drain(final InputStream in, final ByteArrayOutputStream to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192]; int n;
            try { while ((n = in.read(buf)) > 0) synchronized (to) { to.write(buf, 0, n); } } catch (Throwable ig) {}
        });
        t.setDaemon(true); t.start(); return t;
    }
}
