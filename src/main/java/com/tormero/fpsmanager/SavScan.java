package com.tormero.fpsmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * محلل عام لملفات SaveGame.
 * يمشي على تسلسل الخصائص: FString(اسم)+FString(نوع)+لاحق إذا "*Property".
 * يفحص بصرامة قبل القراءة (طول بحدود + ASCII + صفر نهائي)،
 * ويرجع null عند أول شيء مريب بدل ترجمة هراء.
 */
final class SavScan {
    private SavScan() {}

    /**
     * Reads a little-endian 32-bit int, and the caller must keep off+3 in range. For example,
     * bytes 05 00 00 00 give 5.
     */
    static int i32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off+1] & 0xFF) << 8)
                | ((b[off+2] & 0xFF) << 16) | ((b[off+3] & 0xFF) << 24);
    }

    /** FString بفحص صارم — يرجع القيمة ويحدّث off[0]، أو null عند أي ريبة. */
    static String fstr(byte[] b, int[] off) {
        int o = off[0];
        if (o < 0 || o + 4 > b.length) return null;
        int len = i32(b, o);
        // len includes the trailing zero, so 2 means one character. The most accepted is 90 bytes.
        if (len < 2 || len > 90 || o + 4 + len > b.length) return null;
        // b[o+3+len] is the last of the len bytes, which is the terminator position.
        if (b[o + 3 + len] != 0) return null; // صفر نهائي إلزامي
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < len - 1; k++) {
            int c = b[o + 4 + k] & 0xFF;
            if (c < 0x20 || c > 0x7E) return null; // ASCII قابل للطباعة بس
            sb.append((char) c);
        }
        // Skips the 4-byte length and all len bytes, terminator included. For example, len 5
        // advances off by 9.
        off[0] = o + 4 + len;
        return sb.toString();
    }

    /** يرجع سطور "الاسم [النوع] = قيمة" بحد أقصى. */
    static List<String> scan(byte[] b, int max) {
        List<String> out = new ArrayList<>();
        // Starting offsets stop 12 bytes short of the end. Shorter tails cannot begin a property.
        int i = 0, end = b.length - 12;
        while (i < end && out.size() < max) {
            int[] off = {i};
            String name = fstr(b, off);
            // When no valid name is found here, the scan slides one byte forward and retries,
            // which lets it resync after unrecognised data.
            if (name == null) { i++; continue; }
            int[] p = {off[0]};
            String type = fstr(b, p);
            // The check ensures the size field can be read. Deeper value reads that overrun are
            // caught below.
            if (type == null || !type.endsWith("Property") || p[0] + 9 > b.length) { i++; continue; }
            int size = i32(b, p[0]);
            // vp is 8 bytes past the start of the size field. Int, float and string values are
            // read from vp+1, while bool and enum values start at vp.
            int vp = p[0] + 8;
            String val = "?";
            try {
                if (type.equals("IntProperty")) {
                    val = String.valueOf(i32(b, vp + 1));
                } else if (type.equals("FloatProperty")) {
                    val = String.valueOf(Float.intBitsToFloat(i32(b, vp + 1)));
                } else if (type.equals("BoolProperty")) {
                    val = String.valueOf(b[vp] != 0);
                } else if (type.equals("StrProperty") || type.equals("NameProperty")) {
                    int[] t2 = {vp + 1};
                    String sv = fstr(b, t2);
                    val = sv == null ? "?" : sv;
                } else if (type.equals("ByteProperty") || type.equals("EnumProperty")) {
                    int[] t2 = {vp};
                    String ename = fstr(b, t2);
                    t2[0] += 1; // بايت المحتوى
                    if ("None".equals(ename)) {
                        val = "(byte) " + (b[t2[0]] & 0xFF);
                    } else {
                        String ev = fstr(b, t2);
                        val = "(" + ename + ") " + (ev == null ? "?" : ev);
                    }
                } else {
                    val = "size=" + size;
                }
            } catch (Throwable ignored) {
                // قيمة ما ترجمت — الاسم والنوع أهم
            }
            out.add(name + " [" + type.replace("Property", "") + "] = " + val);
            // Resume right after the type string, not after the value, so the value bytes are
            // scanned again for further names.
            i = p[0]; // نكمل بعد نوع الخاصية
        }
        return out;
    }
}
