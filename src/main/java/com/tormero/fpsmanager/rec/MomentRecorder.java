package com.tormero.fpsmanager.rec;
import java.io.File;
import java.util.List;
// SKELETON: to be filled (issue 6)
final class MomentRecorder {
    static List<File> pick(File[] segs, int seconds) { return new java.util.ArrayList<>(); }
    static File join(List<File> parts, File out, int seconds) { return null; }
}
