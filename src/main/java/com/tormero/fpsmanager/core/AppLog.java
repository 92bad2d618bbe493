/*
 * Keeps a process-wide, thread-safe log in memory, capped at 4000 lines with the oldest dropped
 * first. Each line is stored as time, bracketed tag and message. count and dumpTag filter lines by
 * tag, and dump returns them all.
 */
package com.tormero.fpsmanager.core;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * سجلّ داخلي في ذاكرة البرنامج نفسه، يحتفظ بآخر 4000 سطر.
 */
public final class AppLog {

    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized add.
     */
    private static final SimpleDateFormat T =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private AppLog() {}

    public static synchronized void add(String tag, String msg) {
        lines.addLast(T.format(new Date()) + " [" + tag + "] " + msg);
        while (lines.size() > 4000) lines.removeFirst();
    }

    public static synchronized int count(String tag) {
        // This is a substring match anywhere in a line, so a message that itself contains "[tag] "
        // is counted too. An unknown tag gives 0.
        String key = "[" + tag + "] ";
        int n = 0;
        for (String s : lines) if (s.contains(key)) n++;
        return n;
    }

    public static synchronized String dumpTag(String tag) {
        StringBuilder sb = new StringBuilder("--- " + tag + " log ---\n");
        String key = "[" + tag + "] ";
        for (String s : lines) if (s.contains(key)) sb.append(s).append('\n');
        return sb.toString();
    }

    public static synchronized String dump() {
        StringBuilder sb = new StringBuilder("--- app log ---\n");
        for (String s : lines) sb.append(s).append('\n');
        return sb.toString();
    }
}
