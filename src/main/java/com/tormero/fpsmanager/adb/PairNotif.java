/*
 * Manages one ongoing pairing notification whose inline reply field broadcasts the typed text to
 * PairReply under ACTION, keyed by KEY. update replaces that notification's text, done removes it,
 * and celebrate swaps it for a short-lived result notification plus a toast. The static addr holds
 * the pairing address that PairReply hands to Pairing.start when a code comes from the
 * notification. Failures of the notification calls are swallowed, so none of these methods throw
 * from them.
 */
package com.tormero.fpsmanager.adb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tormero.fpsmanager.I;

/**
 * A notification with an inline reply field and a send button, so the
 * pairing code can be typed without the app sitting on screen.
 */
public final class PairNotif {

    public static final String CHANNEL = "pair";
    /**
     * Must match the key PairReply reads from the RemoteInput results; ACTION is checked there as
     * well.
     */
    public static final String KEY = "code";
    public static final String ACTION = "com.tormero.fpsmanager.PAIR_CODE";
    private static final int ID = 4711;

    // Pairing address used when the code is sent from the notification.
    private static volatile String addr = "";
    /**
     * Raised on each build so every reply PendingIntent gets its own request code.
     */
    private static int seq = 1;

    private PairNotif() {
    }

    public static void setAddr(String value) {
        // Null becomes empty and whitespace is trimmed; an empty value means no address is known,
        // and Pairing then relies on the ports it finds itself.
        addr = value == null ? "" : value.trim();
    }

    public static String addr() {
        return addr;
    }

    private static NotificationManager nm(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification build(Context context, String message) {
        nm(context).createNotificationChannel(new NotificationChannel(CHANNEL,
                I.t("إقران"), NotificationManager.IMPORTANCE_LOW));

        RemoteInput input = new RemoteInput.Builder(KEY)
                .setLabel(I.t("كود الإقران (٦ أرقام)"))
                .setAllowFreeFormInput(true)
                .build();

        Intent reply = new Intent(context, PairReply.class).setAction(ACTION);
        // FLAG_MUTABLE is needed because the system writes the typed reply into this intent; an
        // immutable one would arrive without the code.
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, seq++, reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Notification.Action action = new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_menu_send),
                I.t("اكتب الكود"), replyIntent)
                .addRemoteInput(input)
                .setAllowGeneratedReplies(false)
                .build();

        // Tapping the body instead of the reply action opens PairActivity.
        PendingIntent fallback = PendingIntent.getActivity(context, 0,
                new Intent(context, PairActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(I.t("اقرن البرنامج"))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(fallback)
                .addAction(action)
                .build();
    }

    public static void show(Context context) {
        update(context, I.t("اكتب كود الإقران (٦ أرقام)"));
    }

    public static void update(Context context, String message) {
        try {
            // The fixed ID makes each update replace the same notification rather than stack new
            // ones.
            nm(context).notify(ID, build(context, message));
        } catch (Throwable ignored) {
        }
    }

    public static void done(Context context) {
        try {
            nm(context).cancel(ID);
        } catch (Throwable ignored) {
        }
    }

    /** Done or failed — leaves one clear finish mark on the screen. */
    public static void celebrate(Context context, boolean connected) {
        // The ongoing prompt is removed first, so only the result stays on screen.
        done(context);
        String message = I.t(connected ? "تم الاقتران ✓"
                : "الإقران فشل — جرّب تاني");
        try {
            NotificationManager manager = nm(context);
            // A separate high-importance channel lets the result pop up while the prompt channel
            // stays low.
            manager.createNotificationChannel(new NotificationChannel("pair_done",
                    I.t("إقران"), NotificationManager.IMPORTANCE_HIGH));
            Notification.Builder b = new Notification.Builder(context, "pair_done")
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle(message)
                    .setContentText(I.t(connected ? "البرنامج متصل بالجهاز دلوقتي."
                            : "افتح «ربط البرنامج» وجرّب تاني."))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setTimeoutAfter(8000);
            // A different id from the prompt, so done does not cancel it; it clears on tap or
            // after 8000 ms.
            manager.notify(4712, b.build());
        } catch (Throwable ignored) {
        }
        toast(context, message);
    }

    /** Shows a long toast on the main thread. */
    public static void toast(Context context, String message) {
        try {
            // Posted to the main looper because celebrate can run on Pairing's worker thread, and
            // the toast is built there with the application context.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Toast.makeText(context.getApplicationContext(), message,
                            Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
