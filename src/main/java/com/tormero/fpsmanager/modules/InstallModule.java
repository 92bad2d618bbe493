/*
 * Copies the downloaded pak in c.pakFile, set by DownloadModule, into the game's pak directory
 * under c.pakName. It then confirms the copy by comparing the byte sizes and SHA-256 hashes of
 * source and destination through shell commands. The cp exit status is only logged, and the step's
 * outcome rests on the two comparisons.
 */
package com.tormero.fpsmanager.modules;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.Step;

public class InstallModule implements Step {
    @Override
    public String name() { return I.t("نسخ الباتش للعبة"); }

    @Override
    public StepResult run(Context c) {
        try {
            if (c.pakFile == null) return StepResult.fail(I.t("مفيش باتش محمل"));
            String src = Context.q(c.pakFile.getAbsolutePath());
            String dst = Context.q(c.pakDir() + "/" + c.pakName);
            // echo exit=$? puts the cp status into the logged output, but it does not decide
            // success.
            ShellResult r = c.shell.run("cp " + src + " " + dst + " 2>&1; echo exit=$?");
            c.log.log("install", r.out + r.err);
            ShellResult ls = c.shell.run("ls -la " + Context.q(c.pakDir()));
            c.log.log("install", "\n" + ls.out);

            ShellResult a = c.shell.run("stat -c %s " + src);
            ShellResult b = c.shell.run("stat -c %s " + dst);
            c.log.log("install", "size src=" + a.out + " dst=" + b.out);
            // An empty source size means stat printed nothing, and that fails the step even if the
            // destination output is also empty.
            if (a.out.isEmpty() || !a.out.equals(b.out)) return StepResult.fail(I.t("الملف المنسوخ مش مطابق في الحجم"));

            ShellResult ha = c.shell.run("sha256sum " + src);
            ShellResult hb = c.shell.run("sha256sum " + dst);
            // sha256sum prints the hash followed by the file name, so the first space-separated
            // field is the hash.
            String xa = ha.out.split(" ")[0], xb = hb.out.split(" ")[0];
            c.log.log("install", "sha256 src=" + xa + " dst=" + xb);
            if (xa.isEmpty() || !xa.equals(xb)) return StepResult.fail(I.t("الملف المنسوخ مش مطابق في الـ hash"));
            return StepResult.ok(I.t("الباتش موجود في فولدر اللعبة ومتحقق منه"));
        } catch (Exception e) { return StepResult.fail(e.toString()); }
    }
}
