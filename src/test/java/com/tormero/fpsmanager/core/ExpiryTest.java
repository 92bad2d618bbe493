package com.tormero.fpsmanager.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tormero.fpsmanager.NetVpnService;
import com.tormero.fpsmanager.adb.AdbShell;
import com.tormero.fpsmanager.adb.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** X2: once the licence fails, the phone's changed settings are put back and the services stop. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {
    @After public void drop() { Phone.drop(); }

    @Test public void failedLicencePutsSettingsBackAndStopsServices() throws Exception {
        Application app = Phone.fresh();
        com.tormero.fpsmanager.Env.phone("paired", "");
        AdbShell.setPaired(true);
        assertTrue(AdbShell.get().connectAfterPair());
        ShizukuShell sh = new ShizukuShell();
        sh.run("settings put system peak_refresh_rate 120; settings put global private_dns_mode hostname;"
                + " settings put global private_dns_specifier dns.example");
        // what the app saved when it changed them (a code was active then)
        app.getSharedPreferences("license", 0).edit().putBoolean("ever", true).putBoolean("reverted", false)
                .putBoolean("rrChanged", true).putString("rrPeak", "60").putString("rrMin", "").commit();
        app.getSharedPreferences("boost", 0).edit().putBoolean("dnsSaved", true)
                .putString("dnsMode", "off").putString("dnsSpec", "").commit();

        // the phone has been up a while (Expiry throttles checks to one per 15 s of uptime)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(16));
        // a gated service started with the refusing licence runs the expiry check and stops
        NetVpnService svc = Robolectric.buildService(NetVpnService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(svc).isStoppedBySelf());
        Phone.waitFor("revert", 10000, () -> !app.getSharedPreferences("boost", 0).getBoolean("dnsSaved", true));

        assertEquals("60", sh.run("settings get system peak_refresh_rate").out);
        assertEquals("null", sh.run("settings get system min_refresh_rate").out);
        assertEquals("off", sh.run("settings get global private_dns_mode").out);
        assertEquals("null", sh.run("settings get global private_dns_specifier").out);
        assertFalse(app.getSharedPreferences("license", 0).getBoolean("rrChanged", true));
        assertTrue(app.getSharedPreferences("license", 0).getBoolean("reverted", false));
    }
}
