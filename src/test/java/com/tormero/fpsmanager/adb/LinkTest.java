/*
 * Tests the wireless adb link against a simulated phone kept in files under Env.phone(). The tests
 * cover pairing by a notification reply, where a short code is rejected locally, a wrong code is
 * refused and the right one connects. They also cover pairing from PairActivity, the link keeper
 * stopping without a licence, redialing after a port change once the backoff passes, output
 * without a trailing newline, and dialing loopback before the advertised address while waiting for
 * the user's allow. Phone.fresh() resets the shell before each test and drop() unpairs after it.
 */
package com.tormero.fpsmanager.adb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.tormero.fpsmanager.Env;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Engine;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Unpairs after every test so no link carries over into the next one.
     */
    @After public void drop() { Phone.drop(); }

    /**
     * String.valueOf turns a missing text into "null", so comparisons fail instead of throwing.
     */
    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** adb calls of one kind, in order, from the stand-in's log */
    private static List<String> calls(String sub) {
        List<String> l = new ArrayList<>();
        // Reads the phone's adb log line by line. An empty log yields one empty line, which
        // matches nothing.
        for (String ln : Phone.state("adb.log").split("\n")) {
            // Drops everything up to the first space. For a line with no space, indexOf gives -1,
            // so the whole line is kept.
            String a = ln.substring(ln.indexOf(' ') + 1);
            if (a.startsWith(sub + " ")) l.add(a.substring(sub.length() + 1));
        }
        return l;
    }

    @Test public void notificationReplyShortThenWrongThenRightCode() throws Exception {
        Application app = Phone.fresh();
        PairNotif.show(app);
        // Four digits are rejected before any pair call reaches the phone.
        Phone.reply(app, "1234");
        assertEquals(I.t("الكود ناقص — اكتب ٦ أرقام"), text(Phone.notif(app)));
        assertTrue(calls("pair").isEmpty());

        String code = Phone.state("pair.code");
        // Picks a six-digit code that is sure to differ from the phone's real one.
        Phone.reply(app, code.equals("000000") ? "111111" : "000000");
        Phone.waitFor("wrong-code prompt", 30000, () -> text(Phone.notif(app)).equals(I.t("الكود غلط — اكتب كود جديد")));
        assertTrue(AdbShell.lastError().contains("Wrong password"));
        assertFalse(AdbShell.paired());
        assertEquals("none", Engine.route());

        Phone.reply(app, code);
        // Success is seen as the pairing notification being removed.
        Phone.waitFor("pairing", 30000, () -> Phone.notif(app) == null);
        assertTrue(AdbShell.connected());
        assertEquals("adb", Engine.route());
        Intent keeper = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.class.getName(), keeper.getComponent().getClassName());
        ShellResult r = new ShizukuShell().run("getprop ro.product.model");
        assertEquals(0, r.exit);
        // The (?s) flag lets .* span lines, so the regex extracts the value of the
        // ro.product.model line from the phone's props.
        assertEquals(Phone.state("props").replaceAll("(?s).*ro\\.product\\.model=([^\n]*).*", "$1"), r.out);
    }

    @Test public void pairScreenPairsWithTheTypedCode() throws Exception {
        Application app = Phone.fresh();
        PairActivity a = Robolectric.buildActivity(PairActivity.class).setup().get();
        a.codeIn.setText(Phone.state("pair.code"));
        a.go.performClick();
        // The in-progress text is already set when performClick returns, before pairing completes.
        assertEquals(I.t("بقرن..."), a.status.getText().toString());
        Phone.waitFor("pairing", 30000, a::isFinishing);
        assertTrue(AdbShell.connected());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712);
        assertEquals(I.t("تم الاقتران ✓"), done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void linkKeeperIsHeldByTheLicenceAndTheLinkRedialsANewPort() throws Exception {
        Phone.fresh();
        Env.phone("paired", "");
        ServiceController<LinkService> c = Robolectric.buildService(LinkService.class).create().startCommand(0, 1);
        Phone.waitFor("keeper to stop behind the licence", 5000, () -> shadowOf(c.get()).isStoppedBySelf());
        assertTrue(com.tormero.fpsmanager.core.AppLog.dumpTag("adb").contains("link service stopped: no active code"));

        // below the gate: the keeper's pass (ensure when up) after the phone restarted wireless debugging
        assertTrue(AdbShell.get().connectAfterPair());
        // The phone now listens one port higher than the port the link is connected to.
        int port = Integer.parseInt(Phone.state("connect.port")) + 1;
        Env.phone("connect.port", String.valueOf(port));
        assertFalse(AdbShell.get().ensure());            // within connect's 5 s backoff: no dial
        Thread.sleep(5100);
        // After the 5.1 s sleep the backoff has passed, so ensure dials again and lands on the new
        // port.
        assertTrue(AdbShell.get().ensure());
        assertEquals("127.0.0.1:" + port, AdbShell.serial());
    }

    @Test public void sessionCommandWhoseOutputEndsWithoutNewline() throws Exception {
        Phone.fresh();
        Env.phone("paired", "");
        assertTrue(AdbShell.get().connectAfterPair());
        ShellResult r = AdbShell.get().run("printf %s ok", 3000);
        assertEquals(0, r.exit);
        assertEquals("ok", r.out);
    }

    @Test public void connectTriesLoopbackThenAdvertisedAndWaitsForTheAllow() throws Exception {
        Phone.fresh();
        Env.phone("paired", "");
        Env.phone("ip", "192.0.2.10");                   // documentation address: the stand-in sends nothing
        Env.phone("refuse", "127.0.0.1\n");
        Env.phone("unauthorized", "");
        // Set beforehand so the test can see connect clear it once authorization is pending.
        PairCodeService.authTried = true;
        String port = Phone.state("connect.port");
        assertFalse(AdbShell.get().connect());
        assertEquals("unauthorized", AdbShell.lastError());
        assertTrue(AdbShell.awaitingAuth);
        assertFalse(PairCodeService.authTried);
        List<String> dials = new ArrayList<>();
        dials.add("127.0.0.1:" + port); dials.add("192.0.2.10:" + port);
        // Loopback is refused and dialed first. The advertised address comes second, and no dial
        // follows the unauthorized answer.
        assertEquals(dials, calls("connect"));            // stops at the unauthorized endpoint
        assertFalse(AdbShell.connected());

        new java.io.File(Env.phone(), "unauthorized").delete();   // the user taps "Allow"
        // A background wait keeps retrying and connects within eight seconds once the endpoint
        // stops answering unauthorized.
        Phone.waitFor("auth wait to adopt the device", 8000, AdbShell::connected);
        assertEquals("192.0.2.10:" + port, AdbShell.serial());
        assertFalse(AdbShell.awaitingAuth);
    }
}
