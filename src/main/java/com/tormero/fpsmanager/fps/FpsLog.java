/*
 * Keeps an in-process log of timestamped lines, capped at 600, and a matching series of the latest
 * FPS readings, capped at 60; every add trims both from the oldest end. All methods are
 * synchronized on the class, which also serialises use of the shared SimpleDateFormat. series
 * copies values out, so callers never hold the live deque.
 */
package com.tormero.fpsmanager.fps;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * سجل الـ FPS: يحفظ آخر 600 سطر مع الوقت،
 * وآخر 60 قراءة للرسم البياني.
 */
public final class FpsLog {
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static final ArrayDeque<Float> series = new ArrayDeque<>();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private FpsLog() {}

    public static synchronized void add(String msg, float fps) {
        lines.addLast(DATE_FORMAT.format(new Date()) + "  " + msg);
        while (lines.size() > 600) lines.removeFirst();
        series.addLast(fps); while (series.size() > 60) series.removeFirst();
    }

    public static synchronized float[] series() {
        float[] a = new float[series.size()]; int i = 0;
        for (float v : series) { a[i++] = v; }
        return a;
    }

    public static synchronized String dump() {
        StringBuilder b = new StringBuilder("--- FPS log ---\n");
        for (String l : lines) b.append(l).append('\n');
        return b.toString();
    }

    public static synchronized int count() { return lines.size(); }

    /** يصدّر آخر n سطر فقط. */
    public static synchronized String dumpLast(int n) {
        StringBuilder b = new StringBuilder("--- FPS log (last " + n + " lines) ---\n");
        int skip = lines.size() - n, i = 0;
        for (String l : lines) { if (i++ >= Math.max(0, skip)) b.append(l).append('\n'); }
        return b.toString();
    }

    public static synchronized void clear() { lines.clear(); series.clear(); }
}
