package com.tormero.fpsmanager.fps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * حسابات عداد الـ FPS: طبقات SurfaceFlinger بتاعة التطبيق، وقراءة طوابع الفريمات من
 * `--latency` ومن `gfxinfo framestats`، والمعدل عند أحدث فريم. أي مدخل بايظ أو فاضي
 * بيدّي صفر، ومفيش استثناء.
 */
final class FpsMath {
    private FpsMath() {}

    /** فريمات طبقة واحدة: طوابع العرض بالنانو ثانية من الأقدم للأحدث. */
    static final class Frames {
        long refreshPeriodNs;
        long[] t = new long[0];
    }

    /** سطور `dumpsys SurfaceFlinger --list` اللي فيها الباكدج (مش باكدج تانية بتبدأ بنفس الاسم). */
    static List<String> candidates(String list, String pkg) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (list == null || pkg == null || pkg.isEmpty()) return new ArrayList<>();
        Pattern p = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(pkg) + "(?![A-Za-z0-9_.])");
        for (String l : list.split("\n")) {
            l = l.trim();
            if (!l.isEmpty() && p.matcher(l).find()) out.add(l);
        }
        return new ArrayList<>(out);
    }

    /** أول سطر = مدة الريفريش، وبعده صفوف desired/actual/ready؛ صف فيه 0 أو INT64_MAX مش فريم. */
    static Frames parseLatency(String t) {
        Frames f = new Frames();
        if (t == null) return f;
        String[] lines = t.trim().split("\n");
        if (lines.length == 0) return f;
        try { f.refreshPeriodNs = Math.max(0, Long.parseLong(lines[0].trim())); } catch (Throwable e) { return f; }
        List<Long> st = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String[] c = lines[i].trim().split("\\s+");
            if (c.length < 3) continue;
            try {
                long d = Long.parseLong(c[0]), a = Long.parseLong(c[1]), r = Long.parseLong(c[2]);
                if (d <= 0 || a <= 0 || r <= 0 || d == Long.MAX_VALUE || a == Long.MAX_VALUE || r == Long.MAX_VALUE) continue;
                st.add(a);
            } catch (Throwable ignored) {}
        }
        f.t = sorted(st);
        return f;
    }

    /** جدول PROFILEDATA من `gfxinfo PKG framestats`: وقت انتهاء كل فريم، والفريمات اللي Flags بتاعتها مش صفر بتتساب. */
    static Frames parseFramestats(String t) {
        Frames f = new Frames();
        if (t == null) return f;
        List<Long> st = new ArrayList<>();
        int flags = -1, col = -1;
        boolean in = false;
        for (String l : t.split("\n")) {
            l = l.trim();
            if (l.startsWith("---PROFILEDATA---")) { in = !in; col = -1; continue; }
            if (!in || l.isEmpty()) continue;
            String[] c = l.split(",");
            if (l.startsWith("Flags")) {
                List<String> h = Arrays.asList(c);
                flags = h.indexOf("Flags");
                col = h.indexOf("FrameCompleted");
                if (col < 0) col = h.indexOf("IntendedVsync");
                continue;
            }
            if (col < 0 || c.length <= col) continue;
            try {
                if (flags >= 0 && Long.parseLong(c[flags].trim()) != 0) continue;
                long v = Long.parseLong(c[col].trim());
                if (v > 0 && v != Long.MAX_VALUE) st.add(v);
            } catch (Throwable ignored) {}
        }
        f.t = sorted(st);
        return f;
    }

    private static long[] sorted(List<Long> st) {
        long[] a = new long[st.size()];
        for (int i = 0; i < a.length; i++) a[i] = st.get(i);
        Arrays.sort(a);
        return a;
    }

    /** عدد الفريمات الصالحة. */
    static int valid(Frames f) { return f == null ? 0 : f.t.length; }

    /** طابع أحدث فريم (0 لو مفيش). */
    static long newest(Frames f) { return valid(f) == 0 ? 0 : f.t[f.t.length - 1]; }

    /** المعدل في الشباك اللي بينتهي عند أحدث فريم: (عدد الفريمات - 1) على المدة بينهم. */
    static float rateAtNewest(Frames f, long windowNs) {
        int n = valid(f);
        if (n < 2 || windowNs <= 0) return 0f;
        long last = f.t[n - 1];
        int i = n - 1;
        while (i > 0 && last - f.t[i - 1] <= windowNs) i--;
        long span = last - f.t[i];
        if (n - i < 2 || span <= 0) return 0f;
        return (float) ((n - 1 - i) * 1e9 / span);
    }

    /** المدة بين آخر فريمين بالملّي ثانية. */
    static float lastFrameMs(Frames f) {
        int n = valid(f);
        if (n < 2) return 0f;
        return (f.t[n - 1] - f.t[n - 2]) / 1e6f;
    }
}
