/*
 * Defines a named unit of work that runs against a shared Context and reports success or failure,
 * with a message, through the immutable StepResult.
 */
package com.tormero.fpsmanager.core;

/** خطوة واحدة من خطوات Pipeline. */
public interface Step {
    String name();
    StepResult run(Context ctx);

    final class StepResult {
        public final boolean ok;
        public final String message;

        private StepResult(boolean ok, String message) { this.ok = ok; this.message = message; }

        public static StepResult ok(String message) { return new StepResult(true, message); }
        public static StepResult fail(String message) { return new StepResult(false, message); }
    }
}
