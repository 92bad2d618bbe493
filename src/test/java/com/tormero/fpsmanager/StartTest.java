package com.tormero.fpsmanager;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void resourcesLoad() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.getResources().getIdentifier("ic_t_boost", "drawable", a.getPackageName()) != 0);
        assertTrue(a.getResources().getIdentifier("sfx_tap", "raw", a.getPackageName()) != 0);
        assertTrue(a.getResources().getIdentifier("ruqaa", "font", a.getPackageName()) != 0);
    }
}
