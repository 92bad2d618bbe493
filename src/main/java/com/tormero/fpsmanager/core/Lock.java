/*
 * Ties service start-up to the license. open says whether starting is allowed, and why turns
 * License.state codes into a message for the user. gate lets a service started with
 * startForegroundService post a minimal foreground notification and stop itself. Services call
 * gate first and return when it answers true.
 */
package com.tormero.fpsmanager.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;

/**
 * قفل الخدمات لما الكود ما يكونش صالح.
 */
public final class Lock {

    private Lock() {}

    /** حارس واحد لكل مفاتيح الخدمات: بيرجّع true لو الفتح مسموح */
    public static boolean open() {
        // An exception from the license check allows starting, as in Expiry's watcher.
        try { return License.ok(); } catch (Throwable t) { return true; }
    }

    /** سبب الرفض حسب حالة الكود */
    public static String why(android.content.Context c) {
        try {
            // A state not listed here, or an exception, gives an empty reason.
            int st = License.state();
            if (st == 4) return I.t("محتاج نت عشان تتأكد من الكود");
            if (st == 2) return I.t("مدة الكود خلصت — اكتب كود جديد");
            if (st == 3) return I.t("الكود اتوقف — اكتب كود جديد");
            if (st == 5) return I.t("ساعة الموبايل متغيرة — اظبطها");
            if (st == 1) return I.t("لسه مفيش كود");
        } catch (Throwable ignored) {}
        return "";
    }

    /** true = الخدمة أوقفت نفسها، اطلع مباشرة */
    public static boolean gate(Service svc) {
        if (open()) return false;
        try { AppLog.add("lock", "service stopped: no active code"); }
        catch (Throwable ignored) {}
        quietForeground(svc);              // تلزمنا startForegroundService بإشعار خلال 5 ثواني
        try { svc.stopSelf(); } catch (Throwable ignored) {}
        return true;
    }

    /** إشعار مقدمة هادي عشان الخدمة تقدر توقف بعد startForegroundService */
    public static void quietForeground(Service s) {
        try {
            NotificationManager nm7 = (NotificationManager)
                    s.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Minimum importance keeps the lock notice out of the way, and creating the same
            // channel id again is allowed.
            NotificationChannel ch = new NotificationChannel(
                    "lock", I.t("كود التفعيل"),
                    NotificationManager.IMPORTANCE_MIN);
            nm7.createNotificationChannel(ch);
            Notification n = new Notification.Builder(s, "lock")
                    .setContentTitle(I.t("التطبيق مقفول"))
                    .setContentText(I.t("اكتب كود التفعيل"))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setOngoing(true).build();
            // It uses the fixed id 99. Because all of this is wrapped in try, a failure here never
            // keeps gate from calling stopSelf.
            s.startForeground(99, n);
        } catch (Throwable ignored) {}
    }
}
