package com.tormero.fpsmanager.rec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.tormero.fpsmanager.core.AppLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * اللقطة المهمة: يختار أحدث مقاطع الحلقة اللي تغطي المدة المطلوبة ويدمجها في ملف واحد.
 * المقاطع اسمها seg_<وقت البدء بالملّي ثانية>.mp4 (MomentService) وكل مقطع أقصاه 30 ثانية.
 */
final class MomentRecorder {
    private MomentRecorder() {}

    /** Same length as MomentService.SEG_SEC: no segment runs longer than its time limit. */
    private static final long SEG_MS = 30_000;
    private static final Pattern NAME = Pattern.compile("seg_(\\d+)\\.mp4");

    /** Start stamp in the name, or -1 for any other file (such files are never picked). */
    private static long stamp(File f) {
        Matcher m = NAME.matcher(f.getName());
        if (!m.matches()) return -1;
        try { return Long.parseLong(m.group(1)); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Orders the segments by the stamp in their names and takes the newest ones until they cover
     * the asked seconds, returned oldest first. A segment lasts from its stamp to the next one's,
     * at most 30 s (a longer gap is a pause with no game in front); the newest lasts until now,
     * since save interrupts it just before. Example: stamps 0, 30000, 60000 at now = 70000 with
     * 30 s asked give the last two (10 s + 30 s).
     */
    static List<File> pick(File[] segs, int seconds) {
        List<File> all = new ArrayList<>();
        if (segs != null) for (File f : segs) if (f != null && stamp(f) >= 0) all.add(f);
        Collections.sort(all, Comparator.comparingLong(MomentRecorder::stamp));
        List<File> out = new ArrayList<>();
        long want = seconds * 1000L, covered = 0, next = System.currentTimeMillis();
        for (int i = all.size() - 1; i >= 0 && (out.isEmpty() || covered < want); i--) {
            long s = stamp(all.get(i));
            covered += Math.max(0, Math.min(SEG_MS, next - s));
            next = s;
            out.add(0, all.get(i));
        }
        return out;
    }

    /**
     * Joins the parts into out with MediaExtractor/MediaMuxer: each part's samples are shifted by
     * the length of the parts before it so time runs on, and the head is cut so that about the
     * last `seconds` remain, starting at the video sync sample at or before the cut (a decoder
     * can only start there). Returns out, or null when nothing could be joined.
     */
    static File join(List<File> parts, File out, int seconds) {
        if (parts == null || parts.isEmpty()) return null;
        MediaMuxer mux = null;
        boolean started = false;
        try {
            int n = parts.size();
            long[] first = new long[n], dur = new long[n];
            long total = 0;
            for (int i = 0; i < n; i++) { long[] fd = span(parts.get(i)); first[i] = fd[0]; dur[i] = fd[1]; total += dur[i]; }
            // Where the kept tail begins on the joined timeline.
            long cut = Math.max(0, total - seconds * 1_000_000L);

            mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // One muxer track per kind, taken from the first part (all parts share the encoder
            // settings of MomentService).
            int vTrack = -1, aTrack = -1, maxIn = 1 << 20;
            MediaExtractor ex0 = new MediaExtractor();
            try {
                ex0.setDataSource(parts.get(0).getAbsolutePath());
                for (int t = 0; t < ex0.getTrackCount(); t++) {
                    MediaFormat f = ex0.getTrackFormat(t);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null) continue;
                    if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) maxIn = Math.max(maxIn, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    if (mime.startsWith("video/") && vTrack < 0) vTrack = mux.addTrack(f);
                    else if (mime.startsWith("audio/") && aTrack < 0) aTrack = mux.addTrack(f);
                }
            } finally { ex0.release(); }
            if (vTrack < 0 && aTrack < 0) return null;
            mux.start(); started = true;

            ByteBuffer buf = ByteBuffer.allocateDirect(Math.max(maxIn, 4 << 20));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long base = 0;       // where the current part starts on the joined timeline
            long zero = -1;      // joined time of the sync sample the clip starts at
            int written = 0;
            for (int i = 0; i < n; i++) {
                // A part that ends before the cut adds only its length.
                if (base + dur[i] <= cut) { base += dur[i]; continue; }
                MediaExtractor ex = new MediaExtractor();
                try {
                    ex.setDataSource(parts.get(i).getAbsolutePath());
                    int[] map = new int[ex.getTrackCount()];
                    for (int t = 0; t < map.length; t++) {
                        String mime = ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME);
                        map[t] = mime == null ? -1 : mime.startsWith("video/") ? vTrack : mime.startsWith("audio/") ? aTrack : -1;
                        if (map[t] >= 0) ex.selectTrack(t);
                    }
                    // In the part holding the cut, jump to the sync sample at or before it.
                    if (zero < 0 && cut > base) ex.seekTo(first[i] + (cut - base), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    while (true) {
                        int t = ex.getSampleTrackIndex();
                        if (t < 0) break;
                        int size = ex.readSampleData(buf, 0);
                        if (size < 0) break;
                        int mt = map[t];
                        long at = base + ex.getSampleTime() - first[i];
                        int flags = ex.getSampleFlags();
                        boolean sync = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                        // The clip starts at the first video sync sample (first sample when there
                        // is no video); audio before it is dropped.
                        if (zero < 0) {
                            if (vTrack >= 0 && (mt != vTrack || !sync)) { ex.advance(); continue; }
                            zero = at;
                        }
                        long pts = at - zero;
                        if (mt >= 0 && pts >= 0) {
                            info.set(0, size, pts, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            buf.position(0); buf.limit(size);
                            mux.writeSampleData(mt, buf, info);
                            written++;
                        }
                        buf.clear();
                        ex.advance();
                    }
                } finally { ex.release(); }
                base += dur[i];
            }
            mux.stop(); started = false;
            mux.release(); mux = null;
            AppLog.add("moment", "join parts=" + n + " total=" + total / 1000 + "ms cut=" + cut / 1000 + "ms samples=" + written);
            return written > 0 && out.length() > 0 ? out : null;
        } catch (Throwable t) {
            AppLog.add("moment", "join failed " + t);
            return null;
        } finally {
            try { if (mux != null) { if (started) mux.stop(); mux.release(); } } catch (Throwable ignored) {}
        }
    }

    /**
     * First sample time and length of one part, in microseconds. The length is the track
     * duration when the file states it, else the last sample time plus one frame past the first.
     */
    private static long[] span(File f) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            long dur = 0;
            for (int t = 0; t < ex.getTrackCount(); t++) {
                MediaFormat fm = ex.getTrackFormat(t);
                if (fm.containsKey(MediaFormat.KEY_DURATION)) dur = Math.max(dur, fm.getLong(MediaFormat.KEY_DURATION));
                ex.selectTrack(t);
            }
            long firstT = Math.max(0, ex.getSampleTime()), last = firstT, prev = firstT;
            if (dur <= 0) {
                while (ex.getSampleTrackIndex() >= 0) { prev = last; last = Math.max(last, ex.getSampleTime()); ex.advance(); }
                dur = last - firstT + Math.max(0, last - prev);
            }
            return new long[]{firstT, dur};
        } finally { ex.release(); }
    }
}
