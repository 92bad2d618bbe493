/*
 * Checks the preconditions for the later steps and stops at the first one that fails. The checks
 * are readable device info, the game package being installed, its files directory existing, and
 * the pak directory being creatable and writable. Along the way it stores the device model in
 * c.model, which DownloadModule sends to the server.
 */
package com.tormero.fpsmanager.modules;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.Step;

// بيتأكد من بيانات الجهاز وإن اللعبة متسطبة وفولدر الباتشات قابل للكتابة.
public class PathModule implements Step {
    @Override
    public String name() { return I.t("المسارات"); }

    @Override
    public StepResult run(Context c) {
        try {
            ShellResult id = c.shell.run("id -u; getprop ro.product.model; getprop ro.build.version.release; getprop ro.build.version.sdk");
            // The four commands print one line each, in order uid, model, Android release and SDK
            // level. split drops trailing empty strings, so an empty SDK value also makes
            // lines.length fall below 4.
            String[] lines = id.out.split("\n");
            if (lines.length < 4) return StepResult.fail(I.t("مش قادر أقرأ بيانات الجهاز: ") + id.out + id.err);
            c.model = lines[1].trim();
            c.log.log("path", "shell uid=" + lines[0] + " model=" + c.model + " android=" + lines[2] + " sdk=" + lines[3]);
            // The model sits in the middle of the output, so an empty value survives the split and
            // needs this separate check.
            if (c.model.isEmpty()) return StepResult.fail(I.t("موديل الجهاز فاضي"));

            ShellResult pkg = c.shell.run("dumpsys package " + Context.q(c.gamePkg) + " | grep -E 'versionName|versionCode' | head -2");
            c.log.log("path", "game " + c.gamePkg + ": " + pkg.out.replace('\n', ' '));
            // grep prints nothing when dumpsys shows no version lines for the package, and that is
            // taken as not installed.
            if (pkg.out.isEmpty()) return StepResult.fail(I.t("اللعبة ") + c.gamePkg + I.t(" مش متسطبة"));

            ShellResult exists = c.shell.run("[ -d " + Context.q(c.gameFiles()) + " ] && echo yes || echo no");
            c.log.log("path", "game files dir: " + c.gameFiles() + " -> " + exists.out);
            if (!exists.out.equals("yes")) return StepResult.fail(I.t("فولدر بيانات اللعبة مش موجود. شغل اللعبة مرة واحدة الأول."));

            // mkdir -p creates the directory if needed, and "writable" is echoed only when both
            // mkdir and the -w test succeed.
            ShellResult wr = c.shell.run("mkdir -p " + Context.q(c.pakDir()) + " && [ -w " + Context.q(c.pakDir()) + " ] && echo writable");
            c.log.log("path", "paks dir: " + c.pakDir() + " -> " + wr.out + wr.err);
            if (!wr.out.contains("writable")) return StepResult.fail(I.t("مش قادر أكتب في فولدر الباتشات"));
            return StepResult.ok(I.t("كل المسارات تمام"));
        } catch (Exception e) { return StepResult.fail(e.toString()); }
    }
}
