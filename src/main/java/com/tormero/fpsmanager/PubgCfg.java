package com.tormero.fpsmanager;
// SKELETON: to be filled (issue 4)
final class PubgCfg {
    static volatile String lastLeftovers = "";
    static final class F { String text; }
    static String savDir(String pkg) { return ""; }
    static int runningState() { return 0; }
    static String ts() { return ""; }
    static F read(String path) { return null; }
    static String sh(String cmd) { return ""; }
}
