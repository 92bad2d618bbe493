/*
 * Saves the device's original refresh-rate settings and any existing game_patch pak files into the
 * backup directory, once, before other steps change them. run first checks for state.txt and
 * returns ok without touching anything if it exists, so a later run never overwrites the first
 * snapshot. Otherwise it creates the paks subfolder, copies the patch files there, and writes
 * state.txt last, so that file's presence marks a finished backup.
 */
package com.tormero.fpsmanager.modules;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.Step;

// الحالة الأصلية لازم تتحفظ قبل أول لمسة.
public class BackupModule implements Step {
    @Override
    public String name() { return I.t("النسخ الاحتياطي"); }

    @Override
    public StepResult run(Context c) {
        try {
            String bdq = Context.q(c.backupDir());
            // لو فيه نسخة أصلية قديمة، ما نكتبش فوقها أبداً
            ShellResult existing = c.shell.run("[ -f " + bdq + "/state.txt ] && echo yes || echo no");
            if (existing.out.equals("yes")) {
                c.log.log("backup", I.t("في نسخة احتياطية قديمة من الحالة الأصلية. هتتحفظ زي ما هي."));
                return StepResult.ok(I.t("النسخة الأصلية موجودة بالفعل"));
            }
            // mkdir -p also creates backupDir itself, and a failure here stops the step before any
            // file is copied or state.txt is written.
            ShellResult m = c.shell.run("mkdir -p " + bdq + "/paks");
            if (!m.ok()) return StepResult.fail(I.t("مش قادر أعمل فولدر النسخ: ") + m.err);

            // حالة الشاشة
            ShellResult peak = c.shell.run("settings get system peak_refresh_rate");
            ShellResult min = c.shell.run("settings get system min_refresh_rate");
            c.log.log("backup", "peak=" + peak.out + " min=" + min.out);
            // state.txt holds three key=value lines, for example peak=120.0, min=60.0 and
            // pkg=<package>, taken as-is from the command output.
            String state = "peak=" + peak.out + "\nmin=" + min.out + "\npkg=" + c.gamePkg + "\n";

            // الباتشات الأصلية الموجودة
            ShellResult ls = c.shell.run("ls " + Context.q(c.pakDir()) + "/game_patch*.pak 2>/dev/null");
            c.log.log("backup", I.t("باتشات موجودة قبل التعديل: ") + (ls.out.isEmpty() ? I.t("لا يوجد") : ls.out.replace('\n', ' ')));
            // With no existing patch files the copy is skipped and only state.txt is written,
            // which still counts as a complete backup for the check above.
            if (!ls.out.isEmpty()) {
                ShellResult cp = c.shell.run("cp " + Context.q(c.pakDir()) + "/game_patch*.pak "
                        + bdq + "/paks/ && ls -la " + bdq + "/paks");
                c.log.log("backup", cp.out + cp.err);
                // Returning here leaves state.txt unwritten, so a later run retries the whole
                // backup instead of keeping a partial copy as the original.
                if (!cp.ok()) return StepResult.fail(I.t("فشل نسخ الباتشات القديمة"));
            }
            // state.txt goes last: the check above takes it as a complete backup.
            ShellResult w = c.shell.run("printf '%s' " + Context.q(state) + " > " + bdq + "/state.txt");
            if (!w.ok()) return StepResult.fail(I.t("مش قادر أكتب state: ") + w.err);
            return StepResult.ok(I.t("تم حفظ الحالة الأصلية"));
        } catch (Exception e) { return StepResult.fail(e.toString()); }
    }
}
