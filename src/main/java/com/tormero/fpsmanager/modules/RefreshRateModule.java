/*
 * Raises the system peak and min refresh-rate settings to the highest rate the default display
 * reports, rounded to a whole number. The first time it runs, it stores the current values in the
 * "license" shared preferences under rrPeak and rrMin, with rrChanged marking that they were
 * saved. It then writes both settings and reads them back, succeeding only if both equal the
 * target string exactly.
 */
package com.tormero.fpsmanager.modules;

import android.content.SharedPreferences;
import android.view.Display;
import android.view.WindowManager;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.Step;

// بيضبط peak و min على أعلى معدل تدعمه الشاشة، مقرب لرقم صحيح.
public class RefreshRateModule implements Step {
    @Override
    public String name() { return I.t("معدل تحديث الشاشة"); }

    @Override
    public StepResult run(Context c) {
        try {
            Display d = ((WindowManager) c.app.getSystemService("window")).getDefaultDisplay();
            // Starting at 60 keeps the target at 60 Hz or more, even if the display lists no modes
            // or only slower ones.
            float max = 60f;
            for (Display.Mode m : d.getSupportedModes()) max = Math.max(max, m.getRefreshRate());
            c.log.log("refresh", I.t("أعلى معدل مدعوم للشاشة: ") + max + " Hz");
            // For example, a max of 119.88 rounds to 120, giving the target "120.0", the exact
            // string the read-back below compares against.
            String target = String.valueOf(Math.round(max)) + ".0";

            // أول مرة بس: نحفظ المعدل الأصلي قبل ما نغيره.
            SharedPreferences lic = c.app.getSharedPreferences("license", 0);
            // rrChanged is set in the same edit, so later runs skip this block and keep the values
            // from before the first change rather than the already raised ones.
            if (!lic.getBoolean("rrChanged", false)) {
                lic.edit().putBoolean("rrChanged", true)
                    .putString("rrPeak", c.shell.run("settings get system peak_refresh_rate").out.trim())
                    .putString("rrMin", c.shell.run("settings get system min_refresh_rate").out.trim())
                    .apply();
            }

            // If the peak write fails, && skips the min write, and echo exit=$? logs the last
            // status either way.
            ShellResult r = c.shell.run("settings put system peak_refresh_rate " + target
                + " && settings put system min_refresh_rate " + target + "; echo exit=$?");
            c.log.log("refresh", r.out + r.err);
            ShellResult peak = c.shell.run("settings get system peak_refresh_rate");
            ShellResult min = c.shell.run("settings get system min_refresh_rate");
            c.log.log("refresh", I.t("بعد التعديل: peak=") + peak.out + " min=" + min.out);
            // The comparison is exact, so a value read back as 120 instead of 120.0 counts as
            // unchanged.
            if (!peak.out.equals(target) || !min.out.equals(target))
                return StepResult.fail(I.t("القيم ما اتغيرتش"));
            return StepResult.ok(I.t("المعدل اتضبط على ") + target + " Hz");
        } catch (Exception e) { return StepResult.fail(e.toString()); }
    }
}
