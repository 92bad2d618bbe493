package com.tormero.fpsmanager.adb;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.AppLog;

/**
 * Pairs what was typed in the notification's reply field. No dialogs.
 */
public class PairReply extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !PairNotif.ACTION.equals(intent.getAction())) return;
        AdbShell.init(context);   // the process may start cold for this reply

        Bundle typed = RemoteInput.getResultsFromIntent(intent);
        // Missing reply results become "" and then fail the length check below.
        String code = typed == null ? "" : String.valueOf(
                typed.getCharSequence(PairNotif.KEY, "")).trim();

        // Only the length is checked here. Shorter input rewrites the prompt, and pairing is not
        // started.
        if (code.length() < 6) {
            PairNotif.update(context, I.t("الكود ناقص — اكتب ٦ أرقام"));
            return;
        }

        Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast alive past onReceive. finish must run exactly once, hence
        // the finally in the callback.
        PendingResult pending = goAsync();     // the work runs for seconds -> asynchronous
        AppLog.add("adb", "code typed in the notification");
        PairNotif.update(appContext, I.t("بقرن..."));

        // The callback runs on the pairing worker thread, not the main thread.
        Pairing.start(code, PairNotif.addr(), (ok, msg) -> {
            try {
                if (ok) {
                    PairNotif.done(appContext);    // code accepted, nothing left pending -> clear it
                    LinkService.start(appContext);  // keep the new link up
                } else {
                    // Pairing failed: keep the notification open and ask for a new code.
                    PairNotif.update(appContext, I.t("الكود غلط — اكتب كود جديد"));
                }
            } finally {
                pending.finish();
            }
        });
    }
}
