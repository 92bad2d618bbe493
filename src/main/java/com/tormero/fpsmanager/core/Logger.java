/*
 * Keeps a per-run log that appends timestamped stage lines to an in-memory buffer and hands each
 * line to an optional sink. Pipeline writes to it through Context.log.
 */
package com.tormero.fpsmanager.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** سجل مرحلي بسيط، مع مستقبل اختياري لكل سطر */
public class Logger {
    public interface Sink { void onLine(String line); }

    private final StringBuilder all = new StringBuilder();
    private Sink sink;
    private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public void setSink(Sink s) { sink = s; }

    public synchronized void log(String stage, String msg) {
        String line = fmt.format(new Date()) + " [" + stage + "] " + msg;
        all.append(line).append('\n');
        // The sink runs on the caller's thread while this logger's lock is held, so a sink that
        // updates the UI has to post its work.
        if (sink != null) sink.onLine(line);
    }

    /** يرجّع السجل بأكمله */
    public synchronized String dump() { return all.toString(); }

    /**
     * Empties the buffer but keeps the sink.
     */
    public synchronized void clear() { all.setLength(0); }
}
