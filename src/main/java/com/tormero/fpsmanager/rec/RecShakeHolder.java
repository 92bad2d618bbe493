package com.tormero.fpsmanager.rec;

import android.content.Context;

// Holds the single shake-to-stop detector, if any.
class RecShakeHolder {

    /**
     * Accessed only through the synchronized methods, under the class lock.
     */
    private static RecArm.Shake cur;

    /** (Re)arm: stop any existing detector, then create and start one if shake is enabled. */
    static synchronized void start(Context ctx, Runnable onStop) {
        // Stopping first keeps at most one detector listening, even when start is called
        // repeatedly.
        stop();
        if (RecArm.Shake.enabled(ctx))
            (cur = new RecArm.Shake(ctx, onStop)).start();
    }

    /** Disarm and drop the current detector. */
    static synchronized void stop() {
        if (cur != null) { cur.stop(); cur = null; }
    }
}
