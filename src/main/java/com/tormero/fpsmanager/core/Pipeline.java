package com.tormero.fpsmanager.core;

import java.util.List;

/** Runs steps in order, stopping at the first failure. An exception from a step counts as a failure. */
public class Pipeline {
    public static volatile String lastFailStep = "";
    public static volatile String lastFailMsg = "";

    public static boolean run(Context ctx, List<Step> steps) {
        // The fields are cleared before the steps run, so a run that succeeds leaves no stale
        // failure behind. They are static, so concurrent runs share them.
        lastFailStep = ""; lastFailMsg = "";
        for (Step s : steps) {
            ctx.log.log(s.name(), "start");
            Step.StepResult r;
            try { r = s.run(ctx); } catch (Throwable t) { r = Step.StepResult.fail("exception: " + t); }
            ctx.log.log(s.name(), (r.ok ? "OK: " : "FAIL: ") + r.message);
            if (!r.ok) { lastFailStep = s.name(); lastFailMsg = r.message; return false; }
        }
        return true;
    }
}
