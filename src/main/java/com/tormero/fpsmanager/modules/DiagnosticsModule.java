/*
 * Runs a fixed list of read-only shell commands and writes each command with its output to the
 * log. The commands cover device properties, the game package's version info, listings of the pak,
 * saved and backup directories, and the two refresh-rate settings. No output is checked, so the
 * step returns ok whenever the loop finishes without throwing.
 */
package com.tormero.fpsmanager.modules;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.Step;

// أوامر قراءة بس، ونتيجتها بتتكتب في اللوج.
public class DiagnosticsModule implements Step {
    @Override
    public String name() { return I.t("فحص"); }

    @Override
    public StepResult run(Context c) {
        try {
            String[] cmds = {
                "getprop ro.product.model; getprop ro.product.manufacturer; getprop ro.build.version.release; getprop ro.build.fingerprint",
                "dumpsys package " + Context.q(c.gamePkg) + " | grep -E 'versionName|versionCode|lastUpdateTime'",
                "ls -la " + Context.q(c.pakDir()),
                "find " + Context.q(c.savedDir()) + " -maxdepth 4 \\( -name 'Active.sav' -o -name 'UserCustom.ini' -o -name '*.sav' \\) -exec ls -la {} +",
                "settings get system peak_refresh_rate; settings get system min_refresh_rate",
                "ls -la " + Context.q(c.backupDir()),
            };
            for (String cmd : cmds) {
                // 2>&1 folds errors into out, so a missing directory shows up in the log instead
                // of being lost.
                ShellResult r = c.shell.run(cmd + " 2>&1");
                // Only the echoed command has the game files path replaced by <game>, and the
                // output itself may still contain the full path.
                c.log.log("diag", "$ " + cmd.replace(c.gameFiles(), "<game>") + "\n" + r.out);
            }
            return StepResult.ok(I.t("انتهى الفحص (قراءة فقط)"));
        } catch (Exception e) { return StepResult.fail(e.toString()); }
    }
}
