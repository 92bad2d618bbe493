package com.tormero.fpsmanager.adb;
// SKELETON: to be filled (issue 3)
public class PairCodeService extends android.app.Service {
    public static volatile String code = "", addr = "";
    public static volatile boolean authTried = false;
    public static long addrAgeMs() { return Long.MAX_VALUE; }
    public static boolean shot() { return false; }
    @Override public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
