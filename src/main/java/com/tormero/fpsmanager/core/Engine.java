/*
 * Picks the privileged route to use, with an ADB connection first and otherwise a Shizuku binder
 * whose permission is granted. Every probe catches all Throwables and answers false, so a missing
 * or crashing service simply counts as not ready.
 */
package com.tormero.fpsmanager.core;

import android.content.pm.PackageManager;

import com.tormero.fpsmanager.adb.AdbShell;

import rikka.shizuku.Shizuku;

/**
 * بوّابة موحّدة لطريقة الربط: ADB أولاً، ثم Shizuku.
 */
public final class Engine {
    private Engine() {}

    /** binder شغّال والإذن ممنوح */
    public static boolean binderReady() {
        try { return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    /** الربط عبر ADB شغّال */
    public static boolean adbReady() {
        try { return AdbShell.connected(); } catch (Throwable t) { return false; }
    }

    public static boolean ready() { return adbReady() || binderReady(); }

    /** أي طريقة متاحة */
    public static String route() {
        // Every call probes again, and when both routes work the answer is "adb".
        return adbReady() ? "adb" : binderReady() ? "binder" : "none";
    }
}
