package com.tormero.fpsmanager;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsActivationStateBehindRefusingLicence() {
        Env.app();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(License.ok());
        assertEquals(License.statusText(), a.licenseLine.getText().toString());
        assertTrue(a.getResources().getIdentifier("ic_t_boost", "drawable", a.getPackageName()) != 0);
    }
}
