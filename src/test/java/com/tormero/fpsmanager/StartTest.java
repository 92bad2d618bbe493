/*
 * Checks MainActivity without an activation code. A plain launch shows the licence status text and
 * no dialog. A launch with the "license" extra opens the code dialog, submits a code through the
 * positive button and polls until the status leaves the checking text, which must then be the
 * rejection message, with the licence still not ok.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsActivationStateBehindRefusingLicence() {
        Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(License.ok());
        assertEquals(License.statusText(), a.licenseLine.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void licenseExtraOpensDialogAndTheStandInRefusesTheCode() throws Exception {
        Env.app();
        Intent in = new Intent(Env.app(), MainActivity.class).putExtra("license", true);
        Robolectric.buildActivity(MainActivity.class, in).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText code = find((ViewGroup) d.getWindow().getDecorView(), EditText.class);
        code.setText("ABCD-EFGH-1234");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The status is the first TextView among the EditText's siblings, so this depends on the
        // dialog's child order.
        TextView status = find((ViewGroup) code.getParent(), TextView.class);
        // Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the text
        // changes, so a slow answer fails on the assertion below instead of hanging.
        for (int i = 0; i < 100 && status.getText().toString().equals(I.t("جاري التأكد...")); i++) {
            Thread.sleep(100); ShadowLooper.idleMainLooper();
        }
        assertEquals(I.t("الكود غلط.") + "\n", status.getText().toString());
        assertFalse(License.ok());
    }

    /**
     * Searches depth first in child order, testing each child before descending into it, and
     * returns the first match or null; the group passed in is never tested itself.
     */
    static <T extends View> T find(ViewGroup g, Class<T> c) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (c.isInstance(v)) return c.cast(v);
            if (v instanceof ViewGroup) { T t = find((ViewGroup) v, c); if (t != null) return t; }
        }
        return null;
    }
}
