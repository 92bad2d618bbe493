/*
 * Checks that Pipeline.run runs steps in order, stops at the first step that fails or throws, and
 * records that step's name and message in static fields. It also checks that ShizukuShell refuses
 * to run with no route, and returns a failed result once the static abort flag is set.
 */
package com.tormero.fpsmanager.core;

import static org.junit.Assert.*;

import com.tormero.fpsmanager.Env;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * ShizukuShell.abort is static, so it is reset after each test; otherwise the abort set in the
     * shell test would stay on for later tests in the same run.
     */
    @After public void clear() { ShizukuShell.abort = false; }

    /**
     * Builds a step that adds its name to ran whenever it runs, so a test can see which steps
     * actually executed. The name boom throws instead of returning; any other name passes or fails
     * depending on ok.
     */
    private static Step step(String name, boolean ok, List<String> ran) {
        return new Step() {
            public String name() { return name; }
            public StepResult run(Context c) {
                ran.add(name);
                if (name.equals("boom")) throw new IllegalStateException("boom");
                return ok ? StepResult.ok("fine") : StepResult.fail("broke");
            }
        };
    }

    @Test public void pipelineStopsAtFirstFailureAndRecordsIt() {
        Context c = new Context(null, new Logger(), Env.app(), "com.tencent.ig", new File("/tmp"));
        List<String> ran = new ArrayList<>();
        // a passes and b fails, so c is never reached and run returns false.
        assertFalse(Pipeline.run(c, Arrays.asList(step("a", true, ran), step("b", false, ran), step("c", true, ran))));
        assertEquals(Arrays.asList("a", "b"), ran);
        assertEquals("b", Pipeline.lastFailStep);
        assertEquals("broke", Pipeline.lastFailMsg);
        assertTrue(c.log.dump().contains("[b] FAIL: broke"));

        ran.clear();
        // A thrown exception also counts as a failure, and its message is recorded with the prefix
        // exception:.
        assertFalse(Pipeline.run(c, Arrays.asList(step("boom", true, ran), step("c", true, ran))));
        assertEquals("boom", Pipeline.lastFailStep);
        assertTrue(Pipeline.lastFailMsg.startsWith("exception: "));

        // A fully passing run clears lastFailStep.
        assertTrue(Pipeline.run(c, Arrays.asList(step("a", true, ran))));
        assertEquals("", Pipeline.lastFailStep);
    }

    @Test public void shellWithNoRouteFailsAndAbortEndsRuns() throws Exception {
        Env.app();
        // With no route, the one-argument run throws IllegalStateException. After abort is set,
        // the run with a 1000 ms timeout returns a result whose ok() is false instead.
        assertEquals("none", Engine.route());
        try { new ShizukuShell().run("echo hi"); fail("ran with no route"); }
        catch (IllegalStateException expected) {}
        ShizukuShell.abort = true;
        ShellResult r = new ShizukuShell().run("echo hi", 1000);
        assertFalse(r.ok());
    }
}
