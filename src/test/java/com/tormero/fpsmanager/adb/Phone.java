package com.tormero.fpsmanager.adb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import com.tormero.fpsmanager.Env;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test help for the link: a phone that forgot this client, the pairing notification, waiting. */
public final class Phone {
    private Phone() {}

    /** Env.app(), AdbShell pointed at it, and a link/phone with nothing paired or connected. */
    public static Application fresh() {
        Application app = Env.app();
        AdbShell.init(app);
        AdbShell.get().unpair();
        try {   // a new AdbShell, as in a new process (no backoff or transport from an earlier test)
            java.lang.reflect.Field f = AdbShell.class.getDeclaredField("inst");
            f.setAccessible(true); f.set(null, null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        AdbShell.awaitingAuth = false; AdbShell.connecting = false;
        for (String f : new String[]{"paired", "unauthorized", "refuse", "ip", "adb.log"}) new File(Env.phone(), f).delete();
        PairCodeService.code = ""; PairCodeService.addr = ""; PairNotif.setAddr("");
        return app;
    }

    /** Leaves no link behind for the next test. */
    public static void drop() { AdbShell.get().unpair(); }

    public static String state(String f) {
        try { return new String(Files.readAllBytes(new File(Env.phone(), f).toPath()), "UTF-8").trim(); }
        catch (Exception e) { return ""; }
    }

    /** The pairing notification, or null when it is gone. */
    public static Notification notif(Application app) {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(4711);
    }

    /** Types CODE into the notification's reply field and sends it, as the user does. */
    public static void reply(Application app, String code) throws Exception {
        Notification.Action a = notif(app).actions[0];
        Intent fill = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(PairNotif.KEY, code);
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
        a.actionIntent.send(app, 0, fill);
        ShadowLooper.idleMainLooper();
    }

    public static void waitFor(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (ok.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }
}
