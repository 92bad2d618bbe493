/*
 * Checks that ShotTileService shows a link-needed toast while the phone is unlinked. Once the
 * phone is paired and connected, the same tap must save exactly one PNG under Pictures/Screenshots
 * and send a media scan broadcast naming that file.
 */
package com.tormero.fpsmanager.rec;

import static org.junit.Assert.*;

import com.tormero.fpsmanager.Env;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.adb.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShotTileTest {
    @After public void drop() { Phone.drop(); }

    @Test public void tileSavesAPngWhenLinkedAndAsksForTheLinkOtherwise() throws Exception {
        Phone.fresh();
        ShotTileService t = Robolectric.buildService(ShotTileService.class).create().get();
        t.onClick();
        assertEquals(I.t("محتاج ربط"), ShadowToast.getTextOfLatestToast());

        Env.phone("paired", "");                       // the phone knows this client
        assertTrue(AdbShell.get().connectAfterPair());
        File dir = new File("/sdcard/Pictures/Screenshots");
        // One second of slack so a file stamped within the same second still passes the
        // lastModified filter below.
        long before = System.currentTimeMillis() - 1000;
        t.onClick();
        // The save completes after onClick returns, so the test polls up to 20 s for the success
        // toast before looking for the file.
        Phone.waitFor("shot toast", 20000, () -> I.t("اللقطة اتحفظت في الصور").equals(ShadowToast.getTextOfLatestToast()));
        File[] shots = dir.listFiles((d, n) -> n.startsWith("120fps_") && n.endsWith(".png") && new File(d, n).lastModified() >= before);
        assertNotNull(shots);
        assertEquals(1, shots.length);
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(shots[0])) { assertEquals(8, in.read(head)); }
        // The first eight bytes must match the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
        // The phone's am log must hold a media scan broadcast with the saved file's path.
        assertTrue(Phone.state("am.log").contains("broadcast -a android.intent.action.MEDIA_SCANNER_SCAN_FILE -d file://" + shots[0].getPath()));
    }
}
