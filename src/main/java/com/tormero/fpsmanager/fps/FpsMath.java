package com.tormero.fpsmanager.fps;
import java.util.ArrayList;
import java.util.List;
// SKELETON: to be filled (issue 5)
final class FpsMath {
    static final class Frames { long refreshPeriodNs; }
    static List<String> candidates(String list, String pkg) { return new ArrayList<>(); }
    static Frames parseLatency(String t) { return new Frames(); }
    static Frames parseFramestats(String t) { return new Frames(); }
    static int valid(Frames f) { return 0; }
    static long newest(Frames f) { return 0; }
    static float rateAtNewest(Frames f, long windowNs) { return 0; }
    static float lastFrameMs(Frames f) { return 0; }
}
