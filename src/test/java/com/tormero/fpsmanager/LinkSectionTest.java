/*
 * Drives the main screen's link section end to end. A connect press before pairing must show the
 * connect error. A pairing address entered and answered through the pairing notification must then
 * leave the link line showing adb with the device serial. The unpair press must return the line to
 * its unpaired text, clear the paired flag and log a kill-server. Phone.fresh supplies the
 * application, and Phone.drop clears the phone state after each test.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.adb.PairNotif;
import com.tormero.fpsmanager.adb.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LinkSectionTest {
    /**
     * Runs after every test, pass or fail, so the next test does not start from the phone state
     * this one set up.
     */
    @After public void drop() { Phone.drop(); }

    /**
     * Depth-first search for the first TextView whose text equals label exactly, checking a view
     * before its children. It returns null when nothing matches, so a missing button shows up as a
     * NullPointerException at performClick.
     */
    static TextView button(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = button(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void linkSectionPairsShowsTheLinkAndUnpairs() throws Exception {
        Application app = Phone.fresh();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The expected unpaired link line. It is reused at the end to confirm that unpairing
        // restores exactly this text.
        String none = I.t("الطريقة: ") + "none\n" + I.t("لسه ما اتربطش");
        assertEquals(none, a.linkLine.getText().toString());

        button(a.home, I.t("اتصل")).performClick();                 // not paired yet: the phone refuses
        // The error text is polled for, up to 30 s, rather than asserted at once.
        Phone.waitFor("connect error", 30000, () -> a.linkErr.getText().toString().equals(I.t("الاتصال فشل")));

        // Builds the pairing address in host:port form from the ip and pair.port values in the
        // phone state.
        String addr = Phone.state("ip") + ":" + Phone.state("pair.port");
        a.pairAddr.setText(addr);
        button(a.home, I.t("اقتران بسامسونج")).performClick();
        assertEquals(addr, PairNotif.addr());
        // Answers the pairing notification with the code held in the phone state. The wait then
        // ends once that notification is gone.
        Phone.reply(app, Phone.state("pair.code"));
        Phone.waitFor("pairing", 30000, () -> Phone.notif(app) == null);
        // Pause, resume and a focus change act as a return to the app, after which the link line
        // is expected to be refreshed. The looper is then idled so posted UI updates run before
        // the asserts.
        c.pause().resume().windowFocusChanged(false).windowFocusChanged(true);  // back to the app
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(I.t("الطريقة: ") + "adb\n" + I.t("متصل بالجهاز") + " (" + AdbShell.serial() + ")",
                a.linkLine.getText().toString());
        assertEquals("", a.linkErr.getText().toString());

        button(a.home, I.t("فك الاقتران")).performClick();
        Phone.waitFor("unpair", 15000, () -> a.linkLine.getText().toString().equals(none));
        assertFalse(AdbShell.paired());
        // Unpairing must also stop the adb server, which appears in the phone's adb log as a
        // kill-server command.
        assertTrue(Phone.state("adb.log").contains(" kill-server"));
    }
}
