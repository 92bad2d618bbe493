/*
 * Reads and patches 4-byte property values inside the game's Active.sav, restores or copies that
 * file, and re-checks a pending render-quality 8 request. findInt, findFloat and countName walk
 * the raw bytes as a name string, then a type string ending in "Property", then the value fields.
 * write and writeFloat run the same guarded sequence: a process-state check, one exact match per
 * key, a backup, a re-parse of the patched copy, a shell write, and a disk re-read. All file I/O
 * goes through PubgCfg.read and the shell helper writeBytes, and the path depends on the shared PK
 * field. write, writeFloat and restore leave their step-by-step log in lastWriteBlock, and each
 * consumes the one-shot confirmedLeftover flag.
 */
package com.tormero.fpsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tormero.fpsmanager.core.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Verified Active.sav editor: patches 4-byte values in place, never writes
 *  partially. A backup is taken and an in-memory re-parse must show exactly the
 *  intended changes before any byte goes to disk; the file is re-read afterwards.
 */
final class SavWrite {
    private SavWrite() {}

    private static final String logTag = "PUBGCFG";
    /**
     * Package whose save directory path() targets and whose tag names the backups. Volatile so a
     * change from one thread is seen by later calls on another; every path-dependent call reads it
     * fresh.
     */
    static volatile String PK = "com.tencent.ig";
    /**
     * Backup file tag: the default package maps to the short tag "ig", and any other package name
     * is used as it stands. This keeps each package's .original and snapshots apart in the shared
     * backups folder.
     */
    static String bkTag() {
        return PK.equals("com.tencent.ig") ? "ig" : PK;
    }
    /**
     * One-shot consent for runningState()==2. write, writeFloat and restore proceed past that
     * state only when this is true, and they reset it to false before touching the file. A caller
     * that received NEED_CONFIRM must therefore set it again before each retry.
     */
    static volatile boolean confirmedLeftover = false;

    /**
     * Built from PK on every call, so changing PK redirects reads, writes and the shell cat target
     * together.
     */
    static String path() { return PubgCfg.savDir(PK) + "/Active.sav"; }
    /**
     * Sentinel return value meaning "paused, needs the leftover-process confirmation"; callers
     * compare against it with equals rather than showing it.
     */
    static final String NEED_CONFIRM = "@@NEED_CONFIRM@@";

    /**
     * One matched property: size is the 4-byte size field right after the type string, valOff is
     * where the 4-byte value starts, and val is that value read by SavScan.i32 (raw bits for
     * floats).
     */
    static class Hit { int size; int valOff; int val; }

    /** every IntProperty <name> occurrence, structurally anchored. */
    static List<Hit> findInt(byte[] d, String name) {
        // Collects every match, not just the first, so callers can reject a key that appears zero
        // or several times.
        List<Hit> out = new ArrayList<Hit>();
        int i = 0;
        // The loop stops 12 bytes before the end, so a name starting in that tail is never tried.
        while (i < d.length - 12) {
            int[] p = {i};
            // fstr reads a string at p[0]; the code then uses p[0] as the position just past that
            // string, so a non-null result starts a candidate name.
            String nm = SavScan.fstr(d, p);
            if (nm != null) {
                // The type string is read from where the name ended. A separate cursor q keeps p
                // untouched if this is not a property.
                int[] q = {p[0]};
                String tp = SavScan.fstr(d, q);
                // The q[0]+13 check keeps the 4-byte value at q[0]+9 inside the array. For
                // example, with a type string ending at 100 the size is read at 100..103, the
                // value at 109..112, and 113 must not exceed d.length.
                if (tp != null && tp.endsWith("Property") && q[0] + 13 <= d.length) {
                    if (nm.equals(name) && tp.equals("IntProperty")) {
                        Hit h = new Hit();
                        // The size field is kept so callers can demand exactly 4 before patching.
                        h.size = SavScan.i32(d, q[0]);
                        h.valOff = q[0] + 9;
                        h.val = SavScan.i32(d, q[0] + 9);
                        out.add(h);
                    }
                    // On any structurally valid property, whatever its name or type, scanning
                    // resumes at the end of the type string. This skips the name and type bytes
                    // instead of re-testing every offset inside them.
                    i = q[0];
                    continue;
                }
            }
            // No name/type pair starts here, so the scan advances one byte and tries again.
            i++;
        }
        return out;
    }

    /** raw name count over properties of any type. */
    static int countName(byte[] d, String name) {
        // Counts a name under any ...Property type. Callers use it to tell "absent" from "present
        // with another type" when findInt or findFloat returned nothing.
        int n = 0, i = 0;
        while (i < d.length - 12) {
            int[] p = {i};
            String nm = SavScan.fstr(d, p);
            if (nm != null) {
                int[] q = {p[0]};
                String tp = SavScan.fstr(d, q);
                // Only needs the bytes up to q[0]+9, since no value is read here. A property near
                // the end can therefore be counted by this method yet missed by findInt.
                if (tp != null && tp.endsWith("Property") && q[0] + 9 <= d.length) {
                    if (nm.equals(name)) n++;
                    i = q[0];
                    continue;
                }
            }
            i++;
        }
        return n;
    }

    /**
     * Writes v little-endian, low byte first. For example, 0x12345678 becomes 78 56 34 12 at
     * off..off+3, and -1 becomes FF FF FF FF. There is no bounds check; callers pass offsets that
     * findInt or findFloat already bounded.
     */
    static void putInt(byte[] d, int off, int v) {
        d[off] = (byte) v; d[off + 1] = (byte) (v >> 8);
        d[off + 2] = (byte) (v >> 16); d[off + 3] = (byte) (v >> 24);
    }

    /** structurally anchored FloatProperty occurrences. Size and
     *  exactly-one-occurrence checks are left to the caller. */
    static List<Hit> findFloat(byte[] d, String name) {
        // Same walk as findInt, but only FloatProperty entries of the given name are kept.
        List<Hit> out = new ArrayList<Hit>();
        int i = 0;
        while (i < d.length - 12) {
            int[] p = {i};
            String nm = SavScan.fstr(d, p);
            if (nm != null) {
                int[] q = {p[0]};
                String tp = SavScan.fstr(d, q);
                if (tp != null && tp.endsWith("Property") && q[0] + 13 <= d.length) {
                    if (nm.equals(name) && tp.equals("FloatProperty")) {
                        Hit h = new Hit();
                        h.size = SavScan.i32(d, q[0]);
                        h.valOff = q[0] + 9;
                        h.val = SavScan.i32(d, q[0] + 9); // raw float bits in int slot
                        out.add(h);
                    }
                    i = q[0];
                    continue;
                }
            }
            i++;
        }
        return out;
    }

    /** single-float variant of write(): one key, one 4-byte float slot, same
     *  guards (game-running refusal, leftover confirmation, exact name+type+size
     *  match, backup, verify pass, shell write, disk re-read). Returns a status
     *  message, NEED_CONFIRM or SKIPPED. */
    static String writeFloat(Context context, String name, float target) {
        // Collects a plain-text trace of this attempt; every return path stores it in
        // lastWriteBlock.
        StringBuilder log = new StringBuilder("=== WRITE Active.sav (" + PK + ") ===\n");
        try {
            // State 1 refuses outright. State 2 pauses unless the caller set confirmedLeftover,
            // and any other value proceeds.
            int state = PubgCfg.runningState();
            if (state == 1) {
                log.append("refused: game running\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0642\u0641\u0644 \u0627\u0644\u0644\u0639\u0628\u0629 \u0627\u0644\u0623\u0648\u0644 \u0648\u0628\u0639\u062f\u064a\u0646 \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a");
            }
            if (state == 2 && !confirmedLeftover) {
                log.append("paused: leftover child processes: ").append(PubgCfg.lastLeftovers).append('\n');
                lastWriteBlock = log.toString();
                return NEED_CONFIRM;
            }
            // Consent is used up here, before the file is read, so a later failure in this call
            // still requires fresh confirmation next time.
            confirmedLeftover = false;
            byte[] cur = readBytes();
            if (cur == null) {
                log.append("file not found\n");
                lastWriteBlock = log.toString();
                return I.t("\u0645\u0644\u0641 \u0627\u0644\u0644\u0639\u0628\u0629 \u0645\u0634 \u0645\u0648\u062c\u0648\u062f");
            }
            log.append("file: ").append(path()).append(" size=").append(cur.length).append('\n');
            // The match list comes from the bytes just read, so the offset used by putInt below
            // belongs to this exact snapshot.
            List<Hit> hits = findFloat(cur, name);
            // A name absent under every property type returns SKIPPED instead of an error, and
            // nothing is backed up or written.
            if (hits.isEmpty() && countName(cur, name) == 0) {
                // Key not in this file shape at all - skip, don't halt.
                AppLog.add(logTag, "SKIP " + name + ": not in this game's file, nothing written for it");
                log.append("skipped (not in file): ").append(name).append('\n');
                lastWriteBlock = log.toString();
                return SKIPPED;
            }
            // Zero FloatProperty hits with the name present under another type, or two or more
            // hits, both stop before the backup. The reason text distinguishes these cases for the
            // log.
            if (hits.size() != 1) {
                int exact = countName(cur, name);
                String why = hits.size() > 1 ? "found " + hits.size() + " times"
                        : (exact > 0 ? "exists but not as FloatProperty" : "not in file");
                AppLog.add(logTag, "STOP " + name + ": " + why + ". Nothing was written.");
                log.append("STOPPED: ").append(name).append(' ').append(why).append('\n');
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u062a\u0648\u0642\u0641\u062a \u0642\u0628\u0644 \u0645\u0627 \u062a\u0628\u062f\u0623: \u0645\u0641\u062a\u0627\u062d ") + name + " " + why
                        + I.t(". \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }
            Hit h = hits.get(0);
            // A size other than 4 means the 4 bytes at valOff might not be the whole value, so the
            // write stops.
            if (h.size != 4) {
                AppLog.add(logTag, "STOP " + name + ": size field=" + h.size + " expected 4. Nothing was written.");
                log.append("STOPPED: ").append(name).append(" size field ").append(h.size).append('\n');
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u062a\u0648\u0642\u0641\u062a: \u062d\u062c\u0645 \u0642\u064a\u0645\u0629 ") + name
                        + I.t(" \u0645\u0634 \u0645\u062a\u0648\u0642\u0639. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }
            // The comparison uses float ==, so a NaN target is never "already at target", and 0.0
            // and -0.0 count as equal even though their bits differ.
            float current = Float.intBitsToFloat(h.val);
            if (current == target) {
                log.append("already at target\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0642\u064a\u0645 \u062f\u064a \u0627\u0644\u0645\u0648\u062c\u0648\u062f\u0629 \u0623\u0635\u0644\u0627\u064b\u060c \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a");
            }
            // The backup must succeed before any patching. On failure the game file is untouched
            // and the message says so.
            if (!backup(context, cur)) {
                log.append("backup failed, nothing written\n");
                lastWriteBlock = log.toString();
                return I.t("\u0641\u0634\u0644 \u0639\u0645\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }
            // The patch goes into a copy, so cur stays the unmodified baseline for the diff and
            // for the backup already taken.
            byte[] out = cur.clone();
            putInt(out, h.valOff, Float.floatToIntBits(target));
            // verify pass first: exactly one field may differ between
            // in-memory patch and the original, or nothing is written.
            List<String> before = SavScan.scan(cur, 400);
            List<String> after = SavScan.scan(out, 400);
            // -1 marks a change in the number of parsed entries, which fails the "exactly one
            // difference" rule below without comparing lines.
            int diff = -1;
            if (before.size() == after.size()) {
                diff = 0;
                for (int i = 0; i < before.size(); i++) if (!before.get(i).equals(after.get(i))) diff++;
            }
            // Exactly one changed entry is required. Zero means the patch changed nothing the
            // scanner sees, and more means neighbouring fields shifted, so either case stops
            // before disk.
            if (diff != 1) {
                AppLog.add(logTag, "STOP: in-memory re-parse diff=" + diff + " expected=1. Nothing was written.");
                log.append("STOPPED: pre-write verify mismatch\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u062a\u0648\u0642\u0641\u062a: \u0627\u0644\u062a\u062d\u0642\u0642 \u0642\u0628\u0644 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0641\u0634\u0644. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }
            // Only a successful staged shell write reaches the re-read step.
            if (!writeBytes(out)) {
                log.append("shell write failed\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0641\u0634\u0644\u062a. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
            }
            // The whole file is re-read and compared byte for byte with the intended bytes. A
            // mismatch is reported in the message but is not rolled back.
            byte[] reread = readBytes();
            boolean confirmed = reread != null && Arrays.equals(reread, out);
            AppLog.add(logTag, "write Active.sav: " + name + " " + current + " -> " + target);
            AppLog.add(logTag, "Active.sav re-read: disk identical to intended=" + (confirmed ? "yes" : "NO"));
            log.append(name).append(' ').append(current).append(" -> ").append(target).append('\n');
            log.append("disk re-read: ").append(confirmed ? "identical to intended" : "MISMATCH").append('\n');
            log.append("backups: ").append(bkDir(context).getAbsolutePath()).append('\n');
            lastWriteBlock = log.toString();
            return confirmed
                    ? I.t("\u0627\u062a\u0643\u062a\u0628 \u0641\u064a \u0627\u0644\u0645\u0644\u0641 \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0623\u0643\u062f\u062a\u0647. \u0627\u0644\u0645\u0644\u0641 \u062f\u0644\u0648\u0642\u062a\u064a \u0641\u064a\u0647 \u0627\u0644\u0642\u064a\u0645\u0629\u060c \u0648\u0627\u0644\u0644\u0639\u0628\u0629 \u0647\u064a \u0627\u0644\u0644\u064a \u062a\u0642\u0631\u0631 \u0623\u062b\u0631\u0647\u0627 \u062c\u0648\u0647 \u0627\u0644\u0644\u0639\u0628.")
                    : I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0645\u0627\u062a\u0623\u0643\u062f\u062a\u0634 \u0628\u0639\u062f \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c \u0648\u0627\u0628\u0639\u062a\u0647\u0648\u0644\u064a.");
        } catch (Throwable t) {
            AppLog.add(logTag, "sav writeFloat error: " + t);
            log.append("error: ").append(t).append('\n');
            lastWriteBlock = log.toString();
            return I.t("\u062d\u0635\u0644 \u062e\u0637\u0623. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
        }
    }

    /**
     * Sentinel returned only by writeFloat when the key is absent from the file.
     */
    static final String SKIPPED = "@@SKIPPED@@";

    /**
     * Per-app external storage folder for the .original and timestamped copies; mkdirs runs on
     * every call, so callers can write into it directly.
     */
    static File bkDir(Context c) {
        File d = new File(c.getExternalFilesDir(null), "backups");
        d.mkdirs();
        return d;
    }

    /**
     * The single kept baseline per package tag, for example Active.sav.ig.original for the default
     * package.
     */
    static File original(Context c) {
        return new File(bkDir(c), "Active.sav." + bkTag() + ".original");
    }

    /**
     * Writes the .original only when it is missing or empty, so the first backup ever taken is
     * never replaced by later ones.
     */
    static boolean backup(Context c, byte[] data) {
        try {
            File o = original(c);
            if (!o.exists() || o.length() == 0) {
                try (FileOutputStream out = new FileOutputStream(o)) {
                    out.write(data);
                }
                AppLog.add(logTag, "Active.sav ORIGINAL backup created: " + o.getAbsolutePath() + " size=" + data.length);
            }
            // A fresh timestamped snapshot is written on every call, so each write leaves its own
            // pre-write copy beside the .original.
            File snap = new File(bkDir(c), "Active.sav." + bkTag() + "." + PubgCfg.ts());
            try (FileOutputStream out = new FileOutputStream(snap)) {
                out.write(data);
            }
            AppLog.add(logTag, "Active.sav pre-write backup: " + snap.getName() + " size=" + data.length);
            // Success requires a non-empty .original and a snapshot whose length equals the data
            // just written.
            return o.exists() && o.length() > 0 && snap.length() == data.length;
        } catch (Throwable t) {
            AppLog.add(logTag, "Active.sav backup error: " + t);
            return false;
        }
    }

    static byte[] fileBytes(File f) throws Exception {
        // The buffer is sized from f.length() cast to int. If the stream ends early, the loop
        // stops on -1 and the remaining bytes stay zero.
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        int off = 0, r;
        while (off < b.length && (r = in.read(b, off, b.length - off)) >= 0) off += r;
        in.close();
        return b;
    }

    /**
     * Returns null when PubgCfg.read finds nothing. The text is turned back into bytes with
     * ISO-8859-1, which maps each char 0..255 to one byte.
     */
    static byte[] readBytes() throws Exception {
        PubgCfg.FileContent s = PubgCfg.read(path());
        return s == null ? null : s.text.getBytes("ISO-8859-1");
    }

    /** base64 stage -> size check -> cat over the real file. */
    static boolean writeBytes(byte[] out) throws Exception {
        // NO_WRAP keeps the payload on one line, and the Base64 alphabet has no single quote, so
        // it can sit inside the quoted echo argument.
        String b64 = Base64.encodeToString(out, Base64.NO_WRAP);
        // Decodes into a staging file, compares its byte count from stat with out.length, and only
        // on a match uses cat to overwrite the target in place. The staging file is removed in
        // every branch.
        String res = PubgCfg.sh(
                "t=/data/local/tmp/instinct_savw; echo '" + b64
                        + "' | base64 -d > $t 2>&1; s=$(stat -c %s $t); if [ \"$s\" = \""
                        + out.length
                        + "\" ]; then cat $t > '" + path()
                        + "' 2>&1 && echo WROTE || echo WRITEFAIL; else echo STAGEFAIL $s; fi; rm -f $t");
        AppLog.add(logTag, "Active.sav write result: " + res.replace("\n", " "));
        // Only the WROTE marker counts as success. Both STAGEFAIL and WRITEFAIL return false with
        // the full shell output logged.
        return res.contains("WROTE");
    }

    /** current {BattleRenderQuality, BattleFPS}, or null */
    static int[] readCurrent(Context c, boolean log) {
        // Returns {BattleRenderQuality, BattleFPS} only when each appears exactly once as an
        // IntProperty. The Lobby pair is only logged, shown as "?" unless found once.
        try {
            byte[] d = readBytes();
            if (d == null) {
                if (log) AppLog.add(logTag, "CURRENT Active.sav: not found");
                return null;
            }
            List<Hit> q = findInt(d, "BattleRenderQuality");
            List<Hit> f = findInt(d, "BattleFPS");
            List<Hit> lq = findInt(d, "LobbyRenderQuality");
            List<Hit> lf = findInt(d, "LobbyFPS");
            if (q.size() == 1 && f.size() == 1) {
                if (log) AppLog.add(logTag, "CURRENT Active.sav: BattleRenderQuality=" + q.get(0).val
                        + " BattleFPS=" + f.get(0).val + " (Lobby quality=" + (lq.size() == 1 ? lq.get(0).val : "?")
                        + " fps=" + (lf.size() == 1 ? lf.get(0).val : "?") + ") size=" + d.length);
                return new int[]{q.get(0).val, f.get(0).val};
            }
            if (log) AppLog.add(logTag, "CURRENT Active.sav: key count quality=" + q.size() + " fps=" + f.size());
            return null;
        } catch (Throwable t) {
            AppLog.add(logTag, "readCurrent error: " + t);
            return null;
        }
    }

    /**
     * Trace text of the most recent write, writeFloat or restore attempt, including refusals and
     * errors; backupNow and ultraFallbackCheck do not set it.
     */
    static volatile String lastWriteBlock = "";

    /** Atomic, verified Active.sav editor. `patches` maps key name -> target value.
     *  Returns a status message or NEED_CONFIRM. Only 4-byte int values change,
     *  so every patched field keeps the 1-occurrence / size-4 guarantees. */
    static String write(Context c, LinkedHashMap<String, Integer> patches) {
        // Same trace convention as writeFloat, stored in lastWriteBlock on every exit path.
        StringBuilder log = new StringBuilder("=== WRITE Active.sav (" + PK + ") ===\n");
        try {
            int state = PubgCfg.runningState();
            if (state == 1) {
                log.append("refused: game running\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0642\u0641\u0644 \u0627\u0644\u0644\u0639\u0628\u0629 \u0627\u0644\u0623\u0648\u0644 \u0648\u0628\u0639\u062f\u064a\u0646 \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a");
            }
            if (state == 2 && !confirmedLeftover) {
                log.append("paused: leftover child processes: ").append(PubgCfg.lastLeftovers).append('\n');
                lastWriteBlock = log.toString();
                return NEED_CONFIRM;
            }
            // The leftover consent is cleared here, so it covers this one attempt only.
            confirmedLeftover = false;

            byte[] cur = readBytes();
            if (cur == null) {
                log.append("file not found\n");
                lastWriteBlock = log.toString();
                return I.t("\u0645\u0644\u0641 \u0627\u0644\u0644\u0639\u0628\u0629 \u0645\u0634 \u0645\u0648\u062c\u0648\u062f");
            }
            log.append("file: ").append(path()).append(" size=").append(cur.length).append('\n');

            // Each entry holds a value offset and its target. Nothing is patched until every key
            // in patches has passed its checks, so one bad key leaves the file untouched.
            List<int[]> offs = new ArrayList<int[]>();
            List<String> desc = new ArrayList<String>();
            for (Map.Entry<String, Integer> e : patches.entrySet()) {
                String name = e.getKey();
                int target = e.getValue();
                List<Hit> hits = findInt(cur, name);
                // A missing key is skipped only when absent under every type and not named
                // Battle*. For example, a missing LobbyFPS is skipped, while a missing BattleFPS
                // falls through to the stop below.
                if (hits.isEmpty() && countName(cur, name) == 0 && !name.startsWith("Battle")) {
                    // Non-Battle keys missing from this file are skipped and the
                    // other keys are still written; Battle* keys stay strict.
                    AppLog.add(logTag, "SKIP " + name + ": not in this game's file, other keys still written");
                    log.append("skipped (not in file): ").append(name).append('\n');
                    continue;
                }
                if (hits.size() != 1) {
                    String why = "found " + hits.size() + " times";
                    int exact = countName(cur, name);
                    // With one hit or none the reason becomes type mismatch or absence; with
                    // several hits the "found N times" text stays.
                    if (hits.size() <= 1) why = exact > 0 ? "exists but not as IntProperty" : "not in file";
                    AppLog.add(logTag, "STOP " + name + ": " + why + ". Nothing was written.");
                    log.append("STOPPED: ").append(name).append(' ').append(why).append('\n');
                    lastWriteBlock = log.toString();
                    return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u062a\u0648\u0642\u0641\u062a \u0642\u0628\u0644 \u0645\u0627 \u062a\u0628\u062f\u0623: \u0645\u0641\u062a\u0627\u062d ") + name + " " + why + I.t(". \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
                }
                Hit h = hits.get(0);
                if (h.size != 4) {
                    AppLog.add(logTag, "STOP " + name + ": size field=" + h.size + " expected 4. Nothing was written.");
                    log.append("STOPPED: ").append(name).append(" size field ").append(h.size).append('\n');
                    lastWriteBlock = log.toString();
                    return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u062a\u0648\u0642\u0641\u062a: \u062d\u062c\u0645 \u0642\u064a\u0645\u0629 ") + name + I.t(" \u0645\u0634 \u0645\u062a\u0648\u0642\u0639. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
                }
                // Keys already at their target are left out of offs and desc, so they neither
                // count toward the expected diff nor appear in the change log.
                if (h.val == target) {
                    AppLog.add(logTag, name + " already " + target + ", skipped");
                    continue;
                }
                // Offsets come from cur, and every patch overwrites 4 bytes in place, so the file
                // length never changes and earlier offsets stay valid.
                offs.add(new int[]{h.valOff, target});
                desc.add(name + " " + h.val + " -> " + target);
            }

            // Reached when every key was skipped or already at its target; no backup or write
            // happens.
            if (offs.isEmpty()) {
                log.append("already at target values\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0642\u064a\u0645 \u062f\u064a \u0627\u0644\u0645\u0648\u062c\u0648\u062f\u0629 \u0623\u0635\u0644\u0627\u064b\u060c \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a");
            }
            if (!backup(c, cur)) {
                log.append("backup failed, nothing written\n");
                lastWriteBlock = log.toString();
                return I.t("\u0641\u0634\u0644 \u0639\u0645\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }

            // All collected patches are applied to one copy, so the verify pass checks the
            // combined result.
            byte[] out = cur.clone();
            for (int[] o : offs) putInt(out, o[0], o[1]);

            // verify pass first: exactly the intended fields may differ
            List<String> before = SavScan.scan(cur, 400);
            List<String> after = SavScan.scan(out, 400);
            // -1 means the re-parse found a different number of entries, which can never equal
            // desc.size().
            int diff = -1;
            if (before.size() == after.size()) {
                diff = 0;
                for (int i = 0; i < before.size(); i++) if (!before.get(i).equals(after.get(i))) diff++;
            }
            // The number of changed scan lines must equal the number of patched keys. For example,
            // patching BattleFPS and BattleRenderQuality needs exactly 2, and 1 or 3 stops
            // everything.
            if (diff != desc.size()) {
                AppLog.add(logTag, "STOP: in-memory re-parse diff=" + diff + " expected=" + desc.size() + ". Nothing was written.");
                log.append("STOPPED: pre-write verify mismatch\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u062a\u0648\u0642\u0641\u062a: \u0627\u0644\u062a\u062d\u0642\u0642 \u0642\u0628\u0644 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0641\u0634\u0644. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }

            // writeBytes stages and size-checks before overwriting, so a failed stage leaves the
            // game file as it was.
            if (!writeBytes(out)) {
                log.append("shell write failed\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0641\u0634\u0644\u062a. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
            }

            // The byte-for-byte comparison decides the returned message. readCurrent then
            // re-parses the disk copy to log the two Battle values.
            byte[] reread = readBytes();
            boolean confirmed = reread != null && Arrays.equals(reread, out);
            for (String d : desc) {
                AppLog.add(logTag, "write Active.sav: " + d);
                log.append(d).append('\n');
            }
            int[] now = readCurrent(c, true);
            AppLog.add(logTag, "Active.sav re-read: disk identical to intended=" + (confirmed ? "yes" : "NO")
                    + " size " + cur.length + " -> " + (reread == null ? -1 : reread.length));
            log.append("disk re-read: ").append(confirmed ? "identical to intended" : "MISMATCH").append('\n');
            if (now != null) log.append("confirmed values: BattleRenderQuality=").append(now[0]).append(" BattleFPS=").append(now[1]).append('\n');
            log.append("backups: ").append(bkDir(c).getAbsolutePath()).append('\n');
            lastWriteBlock = log.toString();
            return confirmed
                    ? I.t("\u0627\u062a\u0643\u062a\u0628 \u0641\u064a \u0627\u0644\u0645\u0644\u0641 \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0623\u0643\u062f\u062a\u0647. \u0627\u0644\u0645\u0644\u0641 \u062f\u0644\u0648\u0642\u062a\u064a \u0641\u064a\u0647 \u0627\u0644\u0642\u064a\u0645\u0629\u060c \u0648\u0627\u0644\u0644\u0639\u0628\u0629 \u0647\u064a \u0627\u0644\u0644\u064a \u062a\u0642\u0631\u0631 \u0623\u062b\u0631\u0647\u0627 \u062c\u0648\u0647 \u0627\u0644\u0644\u0639\u0628.")
                    : I.t("\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0645\u0627\u062a\u0623\u0643\u062f\u062a\u0634 \u0628\u0639\u062f \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c \u0648\u0627\u0628\u0639\u062a\u0647\u0648\u0644\u064a.");
        } catch (Throwable t) {
            AppLog.add(logTag, "sav write error: " + t);
            log.append("error: ").append(t).append('\n');
            lastWriteBlock = log.toString();
            return I.t("\u062d\u0635\u0644 \u062e\u0637\u0623. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
        }
    }

    /** Restore the kept original backup byte-for-byte. */
    static String restore(Context c) {
        StringBuilder log = new StringBuilder("=== RESTORE Active.sav (" + PK + ") ===\n");
        try {
            int state = PubgCfg.runningState();
            if (state == 1) {
                log.append("refused: game running\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0642\u0641\u0644 \u0627\u0644\u0644\u0639\u0628\u0629 \u0627\u0644\u0623\u0648\u0644 \u0648\u0628\u0639\u062f\u064a\u0646 \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a");
            }
            if (state == 2 && !confirmedLeftover) {
                log.append("paused: leftover child processes: ").append(PubgCfg.lastLeftovers).append('\n');
                lastWriteBlock = log.toString();
                return NEED_CONFIRM;
            }
            confirmedLeftover = false;
            // Restore has a source only when backup() has created the .original at some point.
            File o = original(c);
            if (!o.exists() || o.length() == 0) {
                log.append("no original backup\n");
                lastWriteBlock = log.toString();
                return I.t("\u0645\u0644\u0627\u062d\u0638\u0629: \u0645\u0641\u064a\u0634 \u0646\u0633\u062e\u0629 \u0623\u0635\u0644\u064a\u0629 \u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0633\u0647");
            }
            // The .original is read straight from app storage, while the game file goes through
            // the same reader as writes.
            byte[] orig = fileBytes(o);
            byte[] cur = readBytes();
            // An identical file is not rewritten, and the values are still logged through
            // readCurrent.
            if (cur != null && Arrays.equals(cur, orig)) {
                log.append("already identical to original\n");
                lastWriteBlock = log.toString();
                readCurrent(c, true);
                return I.t("\u0627\u0644\u0645\u0644\u0641 \u0623\u0635\u0644\u0627\u064b \u0645\u0637\u0627\u0628\u0642 \u0644\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0623\u0635\u0644\u064a\u0629");
            }
            // The current file is snapshotted before being replaced, so the pre-restore state is
            // kept as a timestamped copy. If the game file is missing, this step is skipped and
            // the original is still written.
            if (cur != null && !backup(c, cur)) {
                log.append("backup of current failed\n");
                lastWriteBlock = log.toString();
                return I.t("\u0641\u0634\u0644 \u0639\u0645\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }
            if (!writeBytes(orig)) {
                log.append("shell write failed\n");
                lastWriteBlock = log.toString();
                return I.t("\u0627\u0644\u0627\u0633\u062a\u0631\u062c\u0627\u0639 \u0641\u0634\u0644. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
            }
            // Same confirmation as write(): the disk bytes must equal the restored original
            // exactly.
            byte[] reread = readBytes();
            boolean confirmed = reread != null && Arrays.equals(reread, orig);
            AppLog.add(logTag, "Active.sav restore: disk identical to original=" + (confirmed ? "yes" : "NO")
                    + " size=" + (reread == null ? -1 : reread.length) + " (original " + orig.length + ")");
            log.append("disk re-read: ").append(confirmed ? "identical to original" : "MISMATCH").append('\n');
            int[] now = readCurrent(c, true);
            if (now != null) log.append("confirmed values: BattleRenderQuality=").append(now[0]).append(" BattleFPS=").append(now[1]).append('\n');
            lastWriteBlock = log.toString();
            return confirmed
                    ? I.t("\u062a\u0645 \u0627\u0644\u0627\u0633\u062a\u0631\u062c\u0627\u0639 \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0623\u0643\u062f\u062a\u0647. \u0627\u0644\u0645\u0644\u0641 \u0645\u0637\u0627\u0628\u0642 \u0644\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0623\u0635\u0644\u064a\u0629.")
                    : I.t("\u0627\u0644\u0627\u0633\u062a\u0631\u062c\u0627\u0639 \u0645\u0627\u062a\u0623\u0643\u062f\u0634. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
        } catch (Throwable t) {
            AppLog.add(logTag, "sav restore error: " + t);
            log.append("error: ").append(t).append('\n');
            lastWriteBlock = log.toString();
            return I.t("\u062d\u0635\u0644 \u062e\u0637\u0623. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
        }
    }

    /** Back up the current Active.sav to the external backups folder on demand.
     *  Does not write the game file. The first run keeps the copy as the .original
     *  via the same backup() the writer uses (an existing .original is never
     *  overwritten). Returns a status message. */
    static String backupNow(Context c) {
        // Unlike the writers, this only refuses state 1. State 2 needs no confirmation because the
        // game file is never written.
        try {
            int state = PubgCfg.runningState();
            if (state == 1) {
                return I.t("\u0627\u0642\u0641\u0644 \u0627\u0644\u0644\u0639\u0628\u0629 \u0627\u0644\u0623\u0648\u0644 \u0648\u0628\u0639\u062f\u064a\u0646 \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a");
            }
            byte[] cur = readBytes();
            if (cur == null) {
                return I.t("\u0641\u0634\u0644: \u0645\u0644\u0641 \u0627\u0644\u0644\u0639\u0628\u0629 \u0645\u0634 \u0645\u0648\u062c\u0648\u062f");
            }
            // Checked before backup() so the message can tell "original already existed" from
            // "original just created".
            boolean hadOriginal = original(c).exists() && original(c).length() > 0;
            if (!backup(c, cur)) {
                return I.t("\u0641\u0634\u0644: \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629 \u0645\u0627\u062a\u0639\u0645\u0644\u062a\u0634. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0627\u062a\u0643\u062a\u0628\u062a.");
            }
            // Matches the file name original(c) builds, for display in the message.
            String keeper = bkDir(c).getAbsolutePath() + "/Active.sav." + bkTag() + ".original";
            return hadOriginal
                    ? I.t("\u062a\u0645: \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0623\u0635\u0644\u064a\u0629 \u0645\u0648\u062c\u0648\u062f\u0629 \u0641\u064a ") + keeper + I.t(" \u0648\u0627\u062a\u062d\u0641\u0638\u062a \u0646\u0633\u062e\u0629 \u062c\u062f\u064a\u062f\u0629 \u0628\u0627\u0644\u0648\u0642\u062a \u062c\u0646\u0628\u0647\u0627.")
                    : I.t("\u062a\u0645: \u0627\u062a\u062d\u0641\u0638\u062a \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0623\u0635\u0644\u064a\u0629 \u0641\u064a ") + keeper;
        } catch (Throwable t) {
            AppLog.add(logTag, "backupNow error: " + t);
            return I.t("\u062d\u0635\u0644 \u062e\u0637\u0623. \u0634\u0648\u0641 \u0627\u0644\u0644\u0648\u062c.");
        }
    }

    /** Checks a pending render-quality 8 request stored in prefs: if the game
     *  kept 8 the marker is cleared, otherwise 6 is written through write().
     *  Returns an empty message when nothing is pending. */
    static String ultraFallbackCheck(Context c) {
        // The pending marker holds the property name that was set to 8; an empty value means no
        // check is due.
        android.content.SharedPreferences sp = c.getSharedPreferences("pubgcfg", Context.MODE_PRIVATE);
        String key = sp.getString("pending_ultra", "");
        if (key.isEmpty()) return "";
        try {
            // While state is 1 the marker stays, so the check repeats on a later call.
            if (PubgCfg.runningState() == 1) {
                // still running - cannot judge yet
                return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u0644\u0633\u0647 \u0645\u0633\u062a\u0646\u064a\u064a\u0646 \u0642\u0641\u0644\u0629 \u0627\u0644\u0644\u0639\u0628\u0629 \u0639\u0634\u0627\u0646 \u0646\u062a\u0623\u0643\u062f.");
            }
            byte[] d = readBytes();
            if (d == null) {
                return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u0641\u0634\u0644\u060c \u0645\u0644\u0641 \u0627\u0644\u0644\u0639\u0628\u0629 \u0645\u0634 \u0645\u0648\u062c\u0648\u062f.");
            }
            List<Hit> hits = findInt(d, key);
            // A missing key gives Integer.MIN_VALUE, which is never 8 and so leads to the fallback
            // write. Only the first hit is read; write() enforces the single-occurrence rule
            // itself.
            int now = hits.isEmpty() ? Integer.MIN_VALUE : hits.get(0).val;
            AppLog.add(logTag, "ULTRA check: " + key + " now=" + now);
            if (now == 8) {
                // commit() writes the preference change synchronously, so the marker is gone
                // before the result is returned.
                sp.edit().remove("pending_ultra").commit();
                AppLog.add(logTag, "ULTRA: game kept 8, no fallback");
                return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u0627\u0644\u0644\u0639\u0628\u0629 \u0642\u0628\u0644\u062a 8 \u0648\u062b\u0628\u062a\u062a\u0647. \u062c\u0647\u0627\u0632\u0643 \u0634\u063a\u0627\u0644 \u0639\u0644\u064a\u0647.");
            }
            // The game did not keep 8: fall back to 6 through the same guarded writer.
            java.util.LinkedHashMap<String, Integer> fallback = new java.util.LinkedHashMap<String, Integer>();
            fallback.put(key, 6);
            // The fallback goes through write(), so it keeps all of that method's guards,
            // including NEED_CONFIRM and a Battle* key's strict presence check.
            String result = write(c, fallback);
            if (NEED_CONFIRM.equals(result)) {
                // explain what to do instead of returning the bare status tag
                return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u0627\u0644\u0644\u0639\u0628\u0629 \u0631\u0641\u0636\u062a 8. \u0627\u0636\u063a\u0637 \u062a\u0623\u0643\u062f \u0628\u0639\u062f \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u062a\u0627\u0646\u064a \u0648\u0648\u0627\u0641\u0642 \u0639\u0644\u0649 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0639\u0634\u0627\u0646 \u0623\u0631\u062c\u0651\u0639 \u0625\u0643\u0633\u062a\u0631\u064a\u0645.");
            }
            // The prefix passed to I.t is the opening characters of write()'s confirmed-success
            // message. Only that outcome clears the marker here, and any other result leaves it
            // pending for the next check.
            if (result.startsWith(I.t("\u0627\u062a\u0643\u062a\u0628"))) {
                sp.edit().remove("pending_ultra").commit();
                AppLog.add(logTag, "ULTRA: game rejected 8 (now=" + now + "), fell back to 6");
                return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u0627\u0644\u0644\u0639\u0628\u0629 \u0631\u0641\u0636\u062a 8 (\u0631\u062c\u0651\u0639\u062a \u0627\u0644\u0642\u064a\u0645\u0629 ") + now + I.t(")\u060c \u0641\u0643\u062a\u0628\u062a \u0625\u0643\u0633\u062a\u0631\u064a\u0645 (6) \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0623\u0643\u062f\u062a\u0647.");
            }
            AppLog.add(logTag, "ULTRA: fallback to 7 failed: " + result);
            return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u0627\u0644\u0644\u0639\u0628\u0629 \u0631\u0641\u0636\u062a 8\u060c \u0648\u0627\u0644\u062a\u0631\u0627\u062c\u0639 \u0644\u0625\u0643\u0633\u062a\u0631\u064a\u0645 \u0641\u0634\u0644: ") + result;
        } catch (Throwable t) {
            AppLog.add(logTag, "ultra check error: " + t);
            return I.t("\u0627\u0644\u062a\u0631\u0627 \u0627\u0643\u0633\u062a\u0631\u064a\u0645: \u062d\u0635\u0644 \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u062a\u0623\u0643\u062f.");
        }
    }
}
