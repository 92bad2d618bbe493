/*
 * Records a sampled game session as CSV text, reads it back into Meta and Row objects, and turns
 * the rows into statistics and readable summaries. csv writes and load reads the same layout: a
 * "#v1" header line followed by 14-column rows, so the two must change together. stats, line,
 * compare and build all work from one Data. drops finds frame-rate dips, which stats counts and
 * build explains through causes by comparing each dip with the rows just before it. Negative
 * sentinel values in Row mark missing readings, and the aggregates test for them before using a
 * field.
 */
package com.tormero.fpsmanager.fps;

import com.tormero.fpsmanager.I;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SessionReport {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private SessionReport() {}

    /** بيانات الجلسة (أول سطر في الـCSV). age = من كام دقيقة اتسجل السيرفر. */
    public static final class Meta {
        /**
         * Defaults are empty strings, so load and build can call isEmpty on these fields when a
         * header field is absent; csv additionally passes src, diag, host, info and age through
         * clean, which maps null to empty.
         */
        public String pkg = "", target = "", src = "", diag = "", host = "", info = "", age = "";
        /**
         * Epoch milliseconds of the session start; it stays 0 when the header is missing or
         * unparsable, and build prints a date only when it is positive.
         */
        public long startWall;
    }

    /** قراءة واحدة (صف في الـCSV). t = الوقت من بداية الجلسة بالملّي ثانية. */
    public static final class Row {
        /**
         * stats takes the last row's t as the session duration, so rows are expected in time
         * order.
         */
        public long t;
        public int hz;
        /**
         * For fps, temp, cpu and freq a negative value means no reading; freq is only used where
         * it is strictly positive.
         */
        public float fps = -1, temp = -1, cpu = -1, freq = -1, ping = -2; // -2=لا قياس, -1=ضياع, >=0 البنج
        /**
         * thermal and mem use -1 for no reading; causes takes the maximum thermal as is, so -1
         * never outranks a real level.
         */
        public int thermal = -1, mem = -1, rssi = -127;  // -127 = لا قياس
        public String top = "", fg = "";   // top = الأعلى استهلاكاً للـCPU، fg = اللي على الشاشة
        /**
         * Percentage paired with top; causes keeps the highest value seen per app and needs at
         * least 15 before naming that app.
         */
        public int topPct;
        /**
         * load restores the same 'g' default when the column is empty.
         */
        public char pk = 'g';
    }

    /**
     * Returned by load and read by every analysis method; a failed load still yields a Data with a
     * default Meta and an empty row list.
     */
    public static final class Data {
        public Meta meta = new Meta();
        public List<Row> rows = new ArrayList<>();
    }

    /** يحوّل الجلسة لصيغة CSV (سطر بيانات الجلسة + سطر لكل قراءة). */
    public static String csv(Meta m, List<Row> rows) {
        StringBuilder sb = new StringBuilder();
        // Header line: the marker plus eight fields. pkg and target are written as given, while
        // the last five fields go through clean.
        sb.append("#v1,").append(m.pkg).append(',').append(m.startWall).append(',')
                .append(m.target).append(',').append(clean(m.src)).append(',').append(clean(m.diag))
                .append(',').append(clean(m.host)).append(',').append(clean(m.info))
                .append(',').append(clean(m.age)).append('\n');
        for (Row r : rows) {
            // Each row has 14 fields in exactly the order load parses them; commas in top and fg
            // become '_' so the split stays aligned, and floats use Java's default text form (for
            // example -1.0), which Float.parseFloat reads back.
            sb.append(r.t).append(',').append(r.fps).append(',').append(r.hz).append(',').append(r.temp).append(',')
                    .append(r.thermal).append(',').append(r.cpu).append(',').append(r.freq).append(',')
                    .append(r.mem).append(',').append(r.top.replace(',', '_')).append(',').append(r.topPct).append(',')
                    .append(r.rssi).append(',').append(r.ping).append(',').append(r.pk).append(',')
                    .append(r.fg.replace(',', '_')).append('\n');
        }
        return sb.toString();
    }

    /**
     * null becomes empty, ',' becomes ';' so the header keeps its field count, and '\n' becomes a
     * space so the header stays on the first line.
     */
    private static String clean(String s) { return s == null ? "" : s.replace(',', ';').replace('\n', ' '); }

    /** يقرأ CSV الجلسة؛ السطور الناقصة أو البايظة بتتساب. */
    public static Data load(File f) {
        // The outer catch swallows every failure, including a missing file, so the caller gets
        // whatever was parsed up to that point.
        Data d = new Data();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            // The first line is always taken as the header slot; without the "#v1," marker it is
            // parsed neither as meta nor as a row.
            String line = br.readLine();
            if (line != null && line.startsWith("#v1,")) {
                // A limit of -1 keeps trailing empty fields, so an empty age still counts toward
                // p.length; only marker, pkg, startWall and target are required, and later fields
                // are filled when present.
                String[] p = line.split(",", -1);
                if (p.length >= 4) {
                    d.meta.pkg = p[1];
                    // An unparsable start time leaves startWall at 0.
                    try { d.meta.startWall = Long.parseLong(p[2]); } catch (Throwable ignored) {}
                    d.meta.target = p[3];
                    if (p.length >= 5) d.meta.src = p[4];
                    if (p.length >= 6) d.meta.diag = p[5];
                    if (p.length >= 7) d.meta.host = p[6];
                    if (p.length >= 8) d.meta.info = p[7];
                    if (p.length >= 9) d.meta.age = p[8];
                }
            }
            while ((line = br.readLine()) != null) {
                String[] p = line.split(",", -1);
                // Thirteen fields are the minimum because fg in column 13 is optional.
                if (p.length < 13) continue;   // سطر ناقص
                // A parse error in any column drops only this row.
                try {
                    Row r = new Row();
                    r.t = Long.parseLong(p[0]); r.fps = Float.parseFloat(p[1]);
                    r.hz = Integer.parseInt(p[2]);
                    r.temp = Float.parseFloat(p[3]); r.thermal = Integer.parseInt(p[4]);
                    r.cpu = Float.parseFloat(p[5]); r.freq = Float.parseFloat(p[6]);
                    r.mem = Integer.parseInt(p[7]); r.top = p[8]; r.topPct = Integer.parseInt(p[9]);
                    r.rssi = Integer.parseInt(p[10]); r.ping = Float.parseFloat(p[11]);
                    r.pk = p[12].isEmpty() ? 'g' : p[12].charAt(0);
                    if (p.length >= 14) r.fg = p[13];
                    d.rows.add(r);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return d;
    }

    // ================= إحصائيات =================

    public static final class Stats {
        /**
         * secs is the row count, not a value derived from t; durMs is the last row's t; drops
         * counts dip spans and dropSecs is the total number of rows in them.
         */
        public int secs, drops, dropSecs;
        public long durMs;
        /**
         * All five stay -1 when no row has fps >= 0, and build and compare test for < 0 before
         * printing.
         */
        public float avg = -1, min = -1, p5 = -1, med = -1, max = -1;
        public float maxTemp = -1;
        public float avgPing = -1, maxPing = -1;
        // تحليل البنج:
        public float pingMin = -1;     // أقل بنج
        public float pingMed = -1;     // وسيط البنج
        public float pingJitter = -1;  // متوسط فرق العيّنات المتتالية (استقرار الشبكة)
        public float pingSpread = -1;  // maxPing - pingMin
        /**
         * Rows with ping >= 0 count as ok, exactly -1 as lost, and any other negative value, such
         * as the -2 default, as no read.
         */
        public int pingOk, pingLost, pingNoRead; // عينات صحيحة / ضياع / من غير قراءة
        public float lossPct = -1;     // نسبة ضياع البنج من عينات القياس
    }

    /**
     * Sorts a copy, so the caller's list keeps its order; for an even size it returns the upper
     * middle, e.g. [1,2,3,4] gives 3; an empty list gives the -1 sentinel.
     */
    private static float median(List<Float> vals) {
        if (vals.isEmpty()) return -1f;
        List<Float> s = new ArrayList<>(vals);
        Collections.sort(s);
        return s.get(s.size() / 2);
    }

    /**
     * Sums in float; an empty list gives -1, so callers compare the result against 0 or -127 to
     * tell a missing value from a real one.
     */
    private static float avg(List<Float> vals) {
        if (vals.isEmpty()) return -1f;
        float s = 0;
        for (float v : vals) s += v;
        return s / vals.size();
    }

    public static String[] dominant(Data d) { return dominant(d.rows); }

    /** أكتر تطبيق ظهر على الشاشة ونسبته المئوية. */
    public static String[] dominant(List<Row> rows) {
        // Only rows with a non-empty fg are counted, so the percentage is relative to those rows.
        // Ties go to whichever key the HashMap yields first because the comparison is strict; e.g.
        // 3 of 4 counted rows gives {app, "75"}, and no counted rows gives {"", "0"}.
        java.util.Map<String, Integer> cnt = new java.util.HashMap<>();
        int n = 0;
        for (Row r : rows) {
            if (r.fg == null || r.fg.isEmpty()) continue;
            cnt.put(r.fg, cnt.containsKey(r.fg) ? cnt.get(r.fg) + 1 : 1);
            n++;
        }
        String best = "";
        int mx = 0;
        for (java.util.Map.Entry<String, Integer> e : cnt.entrySet())
            if (e.getValue() > mx) { mx = e.getValue(); best = e.getKey(); }
        return new String[]{best, n > 0 ? String.valueOf(Math.round(mx * 100f / n)) : "0"};
    }

    public static String dominantPkg(List<Row> rows) { return dominant(rows)[0]; }

    public static Stats stats(Data d) {
        Stats s = new Stats();
        List<Row> rows = d.rows;
        // With no rows every statistic keeps its -1 or 0 default.
        if (rows.isEmpty()) return s;
        s.secs = rows.size();
        s.durMs = rows.get(rows.size() - 1).t;
        List<Float> f = new ArrayList<>();
        List<Float> pn = new ArrayList<>();
        for (Row r : rows) {
            // Zero fps is kept here, unlike the baseline in drops, which takes only values above
            // 0.
            if (r.fps >= 0) f.add(r.fps);
            // maxTemp stays -1 when no row has a temperature.
            if (r.temp > s.maxTemp) s.maxTemp = r.temp;
            if (r.ping >= 0) pn.add(r.ping);
        }
        if (!f.isEmpty()) {
            List<Float> sorted = new ArrayList<>(f);
            Collections.sort(sorted);
            s.min = sorted.get(0);
            // The 5th percentile index is (int)(size*0.05), clamped to the last index: 100 samples
            // give index 5, and fewer than 20 give index 0, which equals min; med is the upper
            // middle as in median.
            s.p5 = sorted.get(Math.min(sorted.size() - 1, (int) (sorted.size() * 0.05)));
            s.med = sorted.get(sorted.size() / 2);
            s.max = sorted.get(sorted.size() - 1);
            s.avg = avg(f);
        }
        if (!pn.isEmpty()) {
            s.avgPing = avg(pn);
            // pn is non-empty here, so mn and mx are both replaced by real values; starting mx at
            // 0 is enough because every value is >= 0.
            float mx = 0, mn = 1_000_000_000;
            for (float v : pn) { mx = Math.max(mx, v); mn = Math.min(mn, v); }
            s.maxPing = mx;
            s.pingMin = mn;
            s.pingMed = median(pn);
            s.pingSpread = mx - mn;
        }
        // تحليل استقرار البنج (جيتر + ضياع) من العينات المتتالية؛
        // الضياع بيقطع سلسلة الجيتر، والعينة من غير قراءة لأ.
        double jit = 0; int jc = 0; float last = -1;
        // Trace for pings 50, -2, 60, -1, 70, 72: the -2 keeps the chain, so 10 is added; -1
        // resets it; 70 starts fresh, and 72 adds 2. Jitter is 12/2 = 6, with ok=4, lost=1,
        // noRead=1.
        for (Row r : rows) {
            if (r.ping >= 0) {
                s.pingOk++;
                if (last >= 0) { jit += Math.abs(r.ping - last); jc++; }
                last = r.ping;
            } else if (r.ping == -1) {
                s.pingLost++; last = -1;
            } else {
                s.pingNoRead++;
            }
        }
        if (jc > 0) s.pingJitter = (float) (jit / jc);
        // Loss is taken over ok plus lost only, so no-read rows do not dilute it; the trace above
        // gives 1*100/5 = 20%.
        if (s.pingOk + s.pingLost > 0) s.lossPct = s.pingLost * 100f / (s.pingOk + s.pingLost);

        List<int[]> spans = drops(rows);
        s.drops = spans.size();
        // Spans are inclusive and may contain tolerated non-suspicious rows, which are counted
        // too.
        for (int[] sp : spans) s.dropSecs += (sp[1] - sp[0] + 1);
        return s;
    }

    // كشف النزلات: القراءة مشكوك فيها لو أقل من 80% من وسيط آخر 30 قراءة قبلها
    // (محتاج 8 قراءات على الأقل ووسيط 20 فريم أو أكتر).

    private static List<int[]> drops(List<Row> rows) {
        // Rows with fps exactly 0 are left out of the baseline window but can still be flagged.
        // Example: a baseline median of 60 gives a threshold of 48, so a reading of 45 is
        // suspicious.
        int n = rows.size();
        boolean[] sus = new boolean[n];
        for (int i = 0; i < n; i++) {
            // A row without a frame reading is never suspicious.
            if (rows.get(i).fps < 0) continue;
            List<Float> ctx = new ArrayList<>();
            for (int j = Math.max(0, i - 30); j < i; j++)
                if (rows.get(j).fps > 0) ctx.add(rows.get(j).fps);
            // With fewer than 8 baseline values base is -1, which also fails the 20-frame check
            // below.
            float base = ctx.size() >= 8 ? median(ctx) : -1;
            if (base < 20) continue;
            if (rows.get(i).fps < base * 0.80f) sus[i] = true;
        }
        // تجميع القراءات المشكوك فيها في فترات؛ قراءة سليمة واحدة بين اتنين مشكوك فيهم مش بتقطع الفترة.
        List<int[]> spans = new ArrayList<>();
        // Trace: suspicious, ok, suspicious gives span [0,2] with length 3; suspicious, ok, ok
        // stops at the first ok row, leaving a length-1 run that is discarded.
        for (int i = 0; i < n; ) {
            if (!sus[i]) { i++; continue; }
            int last = i, j = i + 1;
            while (j < n) {
                if (sus[j]) last = j;
                else if (j + 1 >= n || !sus[j + 1]) break;
                j++;
            }
            if (last - i + 1 >= 2) spans.add(new int[]{i, last}); // قراءتين على الأقل = نزلة
            // Resumes after the span; when the loop broke on a non-suspicious row, j already
            // equals last+1.
            i = Math.max(j, last + 1);
        }
        return spans;
    }

    /**
     * Uses a 32-row window rather than the 30 rows used for detection, so the reported starting
     * value can differ slightly from the detection baseline; it gives -1 when no earlier row has
     * fps > 0.
     */
    private static float baseAt(List<Row> rows, int i) {
        // وسيط الفريمات في آخر 32 قراءة قبل النزلة.
        List<Float> ctx = new ArrayList<>();
        for (int j = Math.max(0, i - 32); j < i; j++)
            if (rows.get(j).fps > 0) ctx.add(rows.get(j).fps);
        return median(ctx);
    }

    // ================= ملخص ومقارنة الجلسات =================

    public static String line(Data d) {
        // A session with fewer than two rows gets only the empty-session text.
        Stats s = stats(d);
        if (s.secs < 2) return I.t("جلسة فاضية");
        return mmss(s.durMs) + "  •  "
                + (s.avg < 0 ? I.t("مفيش قراءة فريمات") : formatNoDecimals(s.avg) + " FPS")
                + "  •  " + I.t("نزلات: ") + s.drops;
    }

    /** مقارنة جلستين: الأحدث مقابل اللي قبلها. */
    public static String compare(Data cur, Data prev) {
        // a is the newer session and b the older one; every line prints "newer / older", with '-'
        // for a missing value.
        Stats a = stats(cur), b = stats(prev);
        StringBuilder sb = new StringBuilder();
        sb.append(I.t("مقارنة آخر جلستين (الأحدث مقابل اللي قبلها)")).append("\n\n");
        sb.append(I.t("متوسط الفريمات: ")).append(a.avg < 0 ? "-" : formatOneDecimal(a.avg))
                .append("  /  ").append(b.avg < 0 ? "-" : formatOneDecimal(b.avg)).append("\n");
        sb.append(I.t("أقل فريمات (أسوأ 5%): ")).append(a.p5 < 0 ? "-" : formatNoDecimals(a.p5))
                .append("  /  ").append(b.p5 < 0 ? "-" : formatNoDecimals(b.p5)).append("\n");
        sb.append(I.t("عدد النزلات: ")).append(a.drops)
                .append("  /  ").append(b.drops).append("\n");
        sb.append(I.t("أعلى حرارة: ")).append(a.maxTemp < 0 ? "-" : formatOneDecimal(a.maxTemp))
                .append("  /  ").append(b.maxTemp < 0 ? "-" : formatOneDecimal(b.maxTemp)).append("\n");
        sb.append(I.t("متوسط البنج: ")).append(a.avgPing < 0 ? "-" : formatNoDecimals(a.avgPing))
                .append("  /  ").append(b.avgPing < 0 ? "-" : formatNoDecimals(b.avgPing)).append("\n");
        sb.append(I.t("المدة: ")).append(mmss(a.durMs)).append("  /  ").append(mmss(b.durMs)).append("\n\n");
        // حكم بسيط
        if (a.avg >= 0 && b.avg >= 0) {
            // A gap under 2 FPS counts as equal, e.g. 58.5 against 57.0 gives 1.5.
            float diff = a.avg - b.avg;
            if (Math.abs(diff) < 2) sb.append(I.t("متوسط الفريمات تقريبا زي بعضه.")).append("\n");
            else if (diff > 0) sb.append(I.t("الجلسة الأحدث أحسن في المتوسط.")).append("\n");
            else sb.append(I.t("الجلسة الأحدث أضعف في المتوسط.")).append("\n");
        }
        // Equal drop counts add no line.
        if (a.drops != b.drops)
            sb.append(a.drops < b.drops ? I.t("نزلات أقل في الجلسة الأحدث.")
                    : I.t("نزلات أكتر في الجلسة الأحدث.")).append("\n");
        sb.append(I.t("ملحوظة: الجلستين ممكن يكونوا على ماتشات مختلفة، فالمقارنة تقريبية."));
        return sb.toString();
    }

    /**
     * Locale.US forces '.' as the decimal separator whatever the device locale is.
     */
    private static String formatOneDecimal(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Rounds to a whole number, e.g. 59.5 prints as "60".
     */
    private static String formatNoDecimals(float value) {
        return String.format(Locale.US, "%.0f", value);
    }

    // ================= توليد التقرير العربي =================

    public static String build(Data d, String target) { return build(d, target, ""); }

    /**
     * @param recent سطر إضافي تحت العنوان (فاضي = مفيش).
     */
    public static String build(Data d, String target, String recent) {
        // Fewer than 10 rows produce only the short-session message, without statistics.
        List<Row> rows = d.rows;
        int n = rows.size();
        if (n < 10)
            return I.t("الجلسة قصيرة: ") + n
                    + I.t(" قراءة بس (أقل من 10)، مفيش تحليل.");

        Stats s = stats(d);
        StringBuilder o = new StringBuilder();
        o.append(I.t("تقرير الجلسة")).append("\n");
        // SimpleDateFormat formats in the device's default time zone.
        if (d.meta.startWall > 0)
            o.append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(d.meta.startWall))).append("  •  ");
        o.append(target).append("  •  ").append(mmss(s.durMs)).append("\n");
        // A null or empty recent line is skipped.
        if (recent != null && !recent.isEmpty()) o.append(recent).append("\n");
        o.append("\n");

        // أي الأعمدة متاحة (عمود بكل قراءاته ناقصة = الجهاز مش بيوفّرها)
        boolean hasTemp = false, hasThermal = false, hasFreq = false, hasCpu = false, hasMem = false, hasRssi = false, hasPing = false;
        float firstTemp = -1, lastTemp = -1;   // the first and last readings that have a temperature
        for (Row r : rows) {
            if (r.temp >= 0) { hasTemp = true; if (firstTemp < 0) firstTemp = r.temp; lastTemp = r.temp; }
            // freq counts only above 0, while cpu, mem and thermal count from 0 up, matching the
            // tests in causes.
            if (r.freq > 0) hasFreq = true;
            if (r.cpu >= 0) hasCpu = true;
            if (r.mem >= 0) hasMem = true;
            if (r.rssi > -127) hasRssi = true;
            if (r.ping >= 0) hasPing = true;
            if (r.thermal >= 0) hasThermal = true;
        }

        // ---- 1) الفريمات (الخلاصة الأولى) ----
        o.append(I.t("الفريمات")).append("\n");
        // A negative average means no row had fps >= 0.
        if (s.avg < 0) {
            o.append("• ").append(I.t("مفيش قراءة فريمات في الجلسة دي (العداد مش لاقي الشاشة).")).append("\n");
        } else {
            o.append("• ").append(I.t("المتوسط: ")).append(formatOneDecimal(s.avg))
                    .append("  |  ").append(I.t("الوسيط: ")).append(formatNoDecimals(s.med))
                    .append("  |  ").append(I.t("الأقل: ")).append(formatNoDecimals(s.min))
                    .append("  |  ").append(I.t("أسوأ 5%: ")).append(formatNoDecimals(s.p5))
                    .append("  |  ").append(I.t("الأعلى: ")).append(formatNoDecimals(s.max)).append("\n");
            o.append("• ").append(I.t("عدد نزلات الفريمات: ")).append(s.drops)
                    .append(I.t("  (مجموع ")).append(s.dropSecs).append(I.t(" ثانية)")).append("\n");
        }

        // ---- 2) حالة الجهاز (بس اللي متاح) ----
        o.append("\n").append(I.t("الجهاز")).append("\n");
        // firstTemp and lastTemp are the chronologically first and last valid readings, not the
        // extremes; the maximum comes from stats.
        if (hasTemp)
            o.append("• ").append(I.t("الحرارة: من ")).append(formatOneDecimal(firstTemp))
                    .append(I.t(" إلى ")).append(formatOneDecimal(lastTemp))
                    .append(I.t(" (الأعلى ")).append(formatOneDecimal(s.maxTemp)).append(")").append("\n");
        else
            o.append("• ").append(I.t("الحرارة: مش متاحة على الموبايل ده")).append("\n");
        // The thermal column is mentioned only when it is absent.
        if (!hasThermal)
            o.append("• ").append(I.t("حالة الحرارة من النظام: مش متاحة")).append("\n");
        if (!hasFreq)
            o.append("• ").append(I.t("سرعة المعالج: مش متاحة على الموبايل ده (النظام مانع القراءة)")).append("\n");
        if (!hasCpu)
            o.append("• ").append(I.t("حمل المعالج: مش متاح على الموبايل ده")).append("\n");
        if (!hasMem)
            o.append("• ").append(I.t("الرام: مش متاحة على الموبايل ده")).append("\n");
        if (!hasRssi)
            o.append("• ").append(I.t("قوة الواي فاي: مش متاحة (ممكن تكون على داتا الموبايل)")).append("\n");

        // ---- 3) البنج + حكم الربط (السيرفر مقابل الشبكة) ----
        o.append("\n").append(I.t("البنج")).append("\n");
        // hasPing is true exactly when stats found at least one ok ping, so the ping statistics
        // below are real values.
        if (!hasPing) {
            o.append("• ").append(I.t("مفيش قراءة بنج في الجلسة دي (الفحص مرد).")).append("\n");
        } else {
            o.append("• ").append(I.t("المتوسط: ")).append(formatNoDecimals(s.avgPing))
                    .append(" ms  |  ").append(I.t("الوسيط: ")).append(formatNoDecimals(s.pingMed))
                    .append(" ms  |  ").append(I.t("الأقل: ")).append(formatNoDecimals(s.pingMin))
                    .append(" ms  |  ").append(I.t("الأعلى: ")).append(formatNoDecimals(s.maxPing))
                    .append(" ms").append("\n");
            o.append("• ").append(I.t("الجيتر: ")).append(formatNoDecimals(s.pingJitter))
                    .append(" ms").append(I.t(" (متوسط فرق القراءات المتتالية)"))
                    .append("  |  ").append(I.t("أوسع فرق: ")).append(formatNoDecimals(s.pingSpread)).append(" ms").append("\n");
            // Math.max(0, ...) guards the -1 sentinel; with hasPing true, lossPct is already >= 0.
            o.append("• ").append(I.t("الفقد: ")).append(formatNoDecimals(Math.max(0, s.lossPct)))
                    .append("%  (").append(s.pingLost).append(I.t(" فحص ضايع من ")).append(s.pingOk + s.pingLost).append(")").append("\n");
            o.append("• ").append(I.t("قراءة كل ثانية أثناء الجلسة.")).append("\n");
            // مصدر القياس: اتصال اللعبة (sock/udp)، أو سيرفر من الـDNS، أو سيرفر عام.
            String proofSrc = d.meta.target == null ? "" : d.meta.target;
            // The source comes from meta.src: "sock" or "udp" with a target, then "dns" with a
            // target, and otherwise the generic branch, which also covers those sources when
            // target is empty.
            if (("sock".equals(d.meta.src) || "udp".equals(d.meta.src)) && !proofSrc.isEmpty()) {
                o.append("• ").append(I.t("القياس لسيرفر الماتش (اتصال حقيقي من اللعبة): ")).append(proofSrc)
                        .append(d.meta.host.isEmpty() ? "" : " (" + d.meta.host + ")").append("\n");
                if (!d.meta.info.isEmpty()) o.append("• ").append(I.t("السيرفر في: ")).append(d.meta.info).append("\n");
            } else if ("dns".equals(d.meta.src) && !proofSrc.isEmpty()) {
                o.append("• ").append(I.t("أقرب سيرفر للعبة (مش سيرفر الماتش): ")).append(proofSrc)
                        .append(d.meta.host.isEmpty() ? "" : " (" + d.meta.host + ")").append("\n");
                if (!d.meta.info.isEmpty()) o.append("• ").append(I.t("السيرفر في: ")).append(d.meta.info).append("\n");
                // The age of the recorded server is shown only in the dns branch.
                if (d.meta.age != null && !d.meta.age.isEmpty())
                    o.append("• ").append(I.t("السيرفر ده اتسجل قبل ") + d.meta.age
                            + I.t(" دقيقة، مش من الجلسة دي.")).append("\n");
                o.append("• ").append(I.t("مش مضمون إنه سيرفر الماتش نفسه، ممكن يكون سيرفر دخول أو لوبي.")).append("\n");
            } else {
                o.append("• ").append(I.t("القياس لسيرفر عام (1.1.1.1) مش سيرفر اللعبة. بيدل على النت بس.")).append("\n");
                // The diag text is shown only in the generic branch.
                if (d.meta.diag != null && !d.meta.diag.isEmpty())
                    o.append("• ").append(I.t("ليه ملقيتش سيرفر اللعبة: ") + d.meta.diag).append("\n");
            }
            o.append("• ").append(I.t("ده مش نفس الرقم اللي ظاهر جوه اللعبة.")).append("\n");
        }

        // ---- 4) النزلات + سلسلة الأسباب ----
        List<int[]> drops = drops(rows);
        // The spans are recomputed here because stats keeps only their count and total length.
        o.append("\n").append(I.t("نزلات الفريمات وأسبابها المحتملة")).append("\n");
        if (drops.isEmpty())
            o.append("• ").append(I.t("مفيش نزلات واضحة في الجلسة دي.")).append("\n");
        java.util.Map<String, Integer> causeCount = new java.util.LinkedHashMap<>();
        // At most 12 spans are detailed; the remainder is reported as a count after the loop.
        int shown = 0;
        for (int[] sp : drops) {
            if (shown >= 12) break;
            shown++;
            int a = sp[0], b = sp[1];
            float minF = 1_000_000_000;
            // The span's first row is suspicious and therefore has fps >= 0, so minF is always
            // replaced.
            for (int i = a; i <= b; i++) if (rows.get(i).fps >= 0) minF = Math.min(minF, rows.get(i).fps);
            o.append("\n⏱ ").append(mmss(rows.get(a).t)).append(" → ").append(mmss(rows.get(b).t))
                    .append("  (").append(b - a + 1).append(I.t(" ث): نزلت من ")).append(formatNoDecimals(baseAt(rows, a))).append(I.t(" إلى ")).append(formatNoDecimals(minF))
                    .append("\n");
            // Each entry is a pair of cause text and advice text.
            List<String[]> caus = causes(d, a, b);
            if (caus.isEmpty())
                o.append("   • ").append(I.t("مفيش سبب واضح من قراءات الموبايل. غالبا مشهد تقيل في اللعبة أو السيرفر.")).append("\n");
            for (String[] cv : caus) {
                o.append("   • ").append(cv[0]).append("\n     ").append(I.t("الحل: ")).append(cv[1]).append("\n");
                // Only causes of the detailed spans are tallied.
                causeCount.put(cv[0], causeCount.containsKey(cv[0]) ? causeCount.get(cv[0]) + 1 : 1);
            }
        }
        if (drops.size() > shown)
            o.append("\n").append(I.t("+ نزلات تانية: ")).append(drops.size() - shown).append("\n");
        if (!causeCount.isEmpty()) {
            String top = null; int tc = 0;
            // LinkedHashMap order plus a strict comparison means a tie goes to the cause seen
            // first.
            for (java.util.Map.Entry<String, Integer> e : causeCount.entrySet()) if (e.getValue() > tc) { tc = e.getValue(); top = e.getKey(); }
            o.append("\n").append(I.t("أكتر سبب ظهر: ")).append(top).append("  (").append(tc).append("×)").append("\n");
        }

        // ---- 5) ارتفاع البنج وفقد الاتصال ----
        if (hasPing) {
            List<Float> pnAll = new ArrayList<>();
            for (Row r : rows) if (r.ping >= 0) pnAll.add(r.ping);
            // This is the same median as s.pingMed.
            float base = median(pnAll);
            List<int[]> spikes = new ArrayList<>();
            for (int i = 0; i < n; ) {
                // A lost probe is always hot; otherwise the threshold is max(2*base, base+40):
                // base 50 gives 100, and base 20 gives 60.
                boolean hot = rows.get(i).ping == -1 || (rows.get(i).ping >= 0 && base > 0
                        && rows.get(i).ping >= Math.max(2 * base, base + 40));
                if (!hot) { i++; continue; }
                int a = i, j = i + 1;
                // Unlike drops there is no gap tolerance: a no-read row or a normal ping ends the
                // run, and single-row runs are discarded.
                while (j < n && (rows.get(j).ping == -1 || (rows.get(j).ping >= 0 && base > 0
                        && rows.get(j).ping >= Math.max(2 * base, base + 40)))) j++;
                if (j - 1 - a + 1 >= 2) spikes.add(new int[]{a, j - 1});
                i = j;
            }
            o.append("\n").append(I.t("ارتفاع البنج / فقد الاتصال")).append("\n");
            if (spikes.isEmpty()) o.append("• ").append(I.t("مفيش ارتفاع واضح في البنج.")).append("\n");
            // At most six spikes are listed, with no count of the rest.
            for (int si = 0; si < Math.min(6, spikes.size()); si++) {
                int a = spikes.get(si)[0], b = spikes.get(si)[1];
                float maxP = 0; int lost = 0;
                // Spike rows are either lost or valid, so maxP is taken over the valid ones and
                // stays 0 if all were lost.
                for (int i = a; i <= b; i++) { if (rows.get(i).ping == -1) lost++; else maxP = Math.max(maxP, rows.get(i).ping); }
                // مع/بدون نزلة فريمات تتقاطع مع الفترة
                boolean withFps = false;
                // The drop span is widened by one row on each side: drop [10,12] and spike [13,14]
                // count as together because 12 >= 13-1.
                for (int[] dr : drops) if (dr[0] <= b + 1 && dr[1] >= a - 1) withFps = true;
                o.append("• ").append(mmss(rows.get(a).t)).append(" → ").append(mmss(rows.get(b).t))
                        .append(": ").append(I.t("أعلى ")).append(formatNoDecimals(maxP)).append(" ms")
                        .append(lost > 0 ? I.t("، ضايع ") + lost + I.t(" فحص") : "")
                        .append(withFps ? I.t("  (مع نزلة فريمات)") : I.t("  (من غير نزلة فريمات)")).append("\n");
            }
        }

        o.append("\n").append(I.t("ملحوظة: الأسباب دي محتملة مش مؤكدة. التقرير بيربط الأحداث بالوقت بس.")).append("\n");
        return o.toString();
    }

    /** يجمع الأسباب المحتملة لنزلة في الفترة [a, b] مع الحل لكل سبب. */
    private static List<String[]> causes(Data d, int a, int b) {
        // The dip window is [a,b] and the baseline is [a-32, a-3], so the two rows just before the
        // dip are left out; e.g. a=40 gives baseline rows 8 to 37.
        List<Row> rows = d.rows;
        List<String[]> out = new ArrayList<>();
        int bs = Math.max(0, a - 32), be = a - 3;
        List<Float> fT = new ArrayList<>(), beT = new ArrayList<>();
        List<Float> fF = new ArrayList<>(), beF = new ArrayList<>();
        List<Float> fC = new ArrayList<>();
        List<Float> fR = new ArrayList<>(), beR = new ArrayList<>(), beP = new ArrayList<>();
        java.util.Map<String, Integer> appSamples = new java.util.HashMap<>();
        java.util.Map<String, Integer> appPct = new java.util.HashMap<>();
        // thrMax starts at -1 and takes thermal values as they are.
        float maxPing = -1; int lost = 0, thrMax = -1; int memMin = Integer.MAX_VALUE, memPeak = -1;
        for (int i = a; i <= b; i++) {
            Row r = rows.get(i);
            if (r.temp >= 0) fT.add(r.temp);
            if (r.freq > 0) fF.add(r.freq);
            if (r.cpu >= 0) fC.add(r.cpu);
            if (r.rssi > -127) fR.add((float) r.rssi);
            thrMax = Math.max(thrMax, r.thermal);
            if (r.mem >= 0) memMin = Math.min(memMin, r.mem);
            if (r.ping == -1) lost++; else if (r.ping >= 0) maxPing = Math.max(maxPing, r.ping);
            // All other fields of this row are collected before the skip; only the app tally
            // ignores empty top and the session's own package.
            if (r.top.isEmpty() || r.top.equals(d.meta.pkg)) continue; // نفس اللعبة مش سبب
            appSamples.put(r.top, appSamples.containsKey(r.top) ? appSamples.get(r.top) + 1 : 1);
            // The highest topPct seen for each app is kept.
            appPct.put(r.top, Math.max(r.topPct, appPct.containsKey(r.top) ? appPct.get(r.top) : 0));
        }
        // When a < 3, be is negative, the loop runs zero times and every baseline list stays
        // empty.
        for (int i = bs; i <= be && i >= 0; i++) {   // قاعدة سبقت النزلة
            Row r = rows.get(i);
            if (r.temp >= 0) beT.add(r.temp);
            if (r.freq > 0) beF.add(r.freq);
            if (r.rssi > -127) beR.add((float) r.rssi);
            if (r.ping >= 0) beP.add(r.ping);
            // Memory rule: the dip's minimum below 500 MB, or the baseline peak minus that minimum
            // above 300, e.g. 1200 down to 850 gives 350 and fires; memPeak stays -1 without
            // baseline readings.
            if (r.mem >= 0) memPeak = Math.max(memPeak, r.mem);
        }
        // avg gives -1 for an empty list, which passes the > -127 test, so the wifi rule also
        // requires fR and beR to be non-empty; it fires at an average of -75 dBm or lower, or a
        // fall of 10 dBm or more, e.g. -55 to -66.
        float at = avg(fT), af = avg(fF), bf = avg(beF), ac = avg(fC), ar = avg(fR), beRssi = avg(beR);
        // The ping cause uses the same threshold as the spike scan against this baseline median,
        // or fires on 2 or more lost probes. When a < 3 or the baseline has no valid ping, only
        // lost probes count.
        float bp = median(beP);
        // 1) حرارة/سخونة
        boolean throttle = af > 0 && bf > 0 && af < bf * 0.85f;
        // The frequency counts as lowered when the dip's average is below 85% of the baseline:
        // 2000 to 1600 is under 1700. With an average temperature of 39 or more, or any thermal
        // level of 1 or more, the heat text is chosen; at most one of these three messages is
        // added.
        if (throttle && (at >= 39 || thrMax >= 1))
            out.add(new String[]{I.t("سخونة: المعالج قلل سرعته (حرارة ") + formatNoDecimals(at) + I.t("°)"),
                    I.t("برّد الموبايل: شيل الغطا، بلاش شحن وقت اللعب، ومكان فيه هوا.")});
        else if (throttle)
            out.add(new String[]{I.t("المعالج قلل سرعته من غير سخونة (غالبا توفير طاقة)"), I.t("اقفل وضع توفير الطاقة وخلي الأداء عالي من إعدادات البطارية.")});
        else if (at >= 43)
            out.add(new String[]{I.t("حرارة عالية (") + formatNoDecimals(at) + I.t("°) ممكن تأثر على الأداء"), I.t("برّد الموبايل قبل الماتش الجاي.")});
        // 2) البنج / فقد الاتصال
        if (a >= 3 && bp > 0 && (maxPing >= Math.max(2 * bp, bp + 40) || lost >= 2))
            out.add(new String[]{I.t("النت: البنج ارتفع أو فحوصات ضاعت"),
                    I.t("قرّب من الراوتر أو افصل الأجهزة التانية عن الواي فاي، وجرب داتا الموبايل.")});
        else if (lost >= 2)
            out.add(new String[]{I.t("النت: فحوصات ضاعت"), I.t("قرّب من الراوتر أو جرب شبكة تانية.")});
        // 3) ضغط على المعالج
        if (ac >= 90)
            out.add(new String[]{I.t("المعالج مضغوط (حمل ") + formatNoDecimals(ac) + "%)",
                    I.t("قلل الظلال والتأثيرات في إعدادات اللعبة.")});
        // 4) تطبيق شغال في الخلفية بياكل معالج
        String bgTop = null; int bgTopPct = 0;
        // Among apps whose highest topPct is at least 15, the one with the most dip rows wins;
        // bgTopPct holds that row count, and appPct always has an entry for each key in
        // appSamples.
        for (java.util.Map.Entry<String, Integer> e : appSamples.entrySet())
            if (e.getValue() > bgTopPct && appPct.get(e.getKey()) >= 15) { bgTopPct = e.getValue(); bgTop = e.getKey(); }
        // At most one background app is reported per dip.
        if (bgTop != null)
            out.add(new String[]{I.t("تطبيق شغال في الخلفية بياكل معالج: ") + bgTop,
                    I.t("اقفله قبل اللعب (زرار قبل اللعب بيعمل ده).")});
        // 5) الرام قليلة أو نزلت كتير عن اللي قبل النزلة
        if (memMin != Integer.MAX_VALUE && (memMin < 500 || (memPeak > 0 && memPeak - memMin > 300)))
            out.add(new String[]{I.t("الرام قليلة (فاضل ") + memMin + " MB)",
                    I.t("اقفل التطبيقات المفتوحة وانضف قبل اللعب.")});
        // 6) الواي فاي ضعيف أو أضعف من اللي قبل النزلة
        if (ar > -127 && !fR.isEmpty() && (ar <= -75 || (beRssi > -127 && !beR.isEmpty() && beRssi - ar >= 10)))
            out.add(new String[]{I.t("الواي فاي ضعيف (") + formatNoDecimals(ar) + " dBm)",
                    I.t("قرّب من الراوتر.")});
        // Causes come out in a fixed order: heat, network, CPU load, background app, memory, wifi.
        return out;
    }

    /**
     * Truncates to whole seconds and does not wrap minutes into hours: 3725000 ms gives "62:05".
     */
    private static String mmss(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
