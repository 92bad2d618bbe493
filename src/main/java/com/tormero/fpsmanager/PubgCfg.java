package com.tormero.fpsmanager;

import android.util.Base64;

import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * وصول ملف إعدادات اللعبة عبر الشل المميّز (ShizukuShell): مكان Active.sav، حالة عملية اللعبة،
 * قراءة الملف بايت ببايت، وأوامر الشل. اللعبة هي SavWrite.PK.
 */
final class PubgCfg {
    private PubgCfg() {}

    /** أسماء العمليات الفاضلة من اللعبة (زي pkg:plugin) من آخر runningState رجّع 2. */
    static volatile String lastLeftovers = "";

    /** محتوى ملف: حرف لكل بايت (0..255)، فـ getBytes("ISO-8859-1") يرجّع نفس البايتات. */
    static final class FileContent { String text; }

    /** فولدر Active.sav جوه فولدر Saved بتاع اللعبة (نفس مسار core.Context). */
    static String savDir(String pkg) {
        return new Context(null, null, null, pkg, null).savedDir() + "/SaveGames";
    }

    /**
     * 0 = مفيش عملية للعبة، 1 = اللعبة شغالة (عمليتها الأساسية باسم الباكدج)، 2 = عمليات فرعية
     * فاضلة بس (pkg:xxx) وأسماؤها في lastLeftovers. لو ps ما ردّش بيرمي، فالحالة تفضل مجهولة.
     */
    static int runningState() throws Exception {
        String pk = SavWrite.PK;
        String out = sh("ps -A -o NAME 2>&1");
        if (!out.startsWith("NAME")) throw new IllegalStateException("ps: " + out);
        boolean main = false;
        StringBuilder left = new StringBuilder();
        for (String ln : out.split("\n")) {
            String n = ln.trim();
            if (n.equals(pk)) main = true;
            else if (n.startsWith(pk + ":")) left.append(left.length() > 0 ? ", " : "").append(n);
        }
        if (main) return 1;
        if (left.length() > 0) { lastLeftovers = left.toString(); return 2; }
        return 0;
    }

    /** ختم وقت ينفع في اسم ملف. */
    static String ts() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /** يقرأ الملف بالـ base64 عبر الشل؛ null لو الملف مش موجود. */
    static FileContent read(String path) throws Exception {
        String p = Context.q(path);
        ShellResult r = new ShizukuShell().run("if [ -f " + p + " ]; then base64 " + p + " && echo @@OK@@; else echo @@NONE@@; fi");
        if (r.out.endsWith("@@NONE@@")) return null;
        if (!r.out.endsWith("@@OK@@")) throw new IllegalStateException("read " + path + ": " + r.out + r.err);
        byte[] b = Base64.decode(r.out.substring(0, r.out.length() - 6), Base64.DEFAULT);
        FileContent f = new FileContent();
        f.text = new String(b, "ISO-8859-1");
        return f;
    }

    /** مخرجات أمر شل مميّز. */
    static String sh(String cmd) throws Exception {
        return new ShizukuShell().run(cmd).out;
    }
}
