package com.tormero.fpsmanager.adb;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormero.fpsmanager.core.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * خدمة إمكانية الوصول بتاعة الإقران: بتقرا كود الإقران والـ IP:بورت من نافذة
 * «Pair device with pairing code»، وبتدوس «سماح» مرة واحدة في نافذة تصحيح USB
 * لما AdbShell يستنى الإذن، وبتاخد لقطة شاشة لـ ShotTileService.
 */
public class PairCodeService extends AccessibilityService {

    /** آخر كود وآخر عنوان اتقروا من نافذة الإقران ("" = لسه) */
    public static volatile String code = "", addr = "";
    /** اتحاولت «سماح» في نافذة الإذن الحالية؟ AdbShell بيصفّرها مع كل نافذة جديدة */
    public static volatile boolean authTried = false;
    private static volatile long addrAt = 0;
    private static volatile PairCodeService inst;

    private static final Pattern CODE = Pattern.compile("(?<![\\d.:])\\d{6}(?![\\d.:])");
    private static final Pattern ADDR = Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}:\\d{2,5}");

    /** عمر العنوان المقروء (ms)؛ أكبر قيمة لو ما اتقراش. */
    public static long addrAgeMs() { return addrAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - addrAt; }

    /** لقطة شاشة عن طريق الخدمة لو شغّالة؛ false = مش متاحة (يروح لـ screencap). */
    public static boolean shot() {
        PairCodeService s = inst;
        if (s == null) return false;
        try { return s.performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT); }
        catch (Throwable t) { return false; }
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        inst = this;
        AdbShell.init(this);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        AccessibilityNodeInfo root;
        try { root = getRootInActiveWindow(); } catch (Throwable t) { return; }
        if (root == null) return;
        StringBuilder all = new StringBuilder();
        texts(root, all);
        String s = all.toString();

        // نافذة الإقران: كود ٦ أرقام + IP:بورت
        Matcher a = ADDR.matcher(s), c = CODE.matcher(s);
        if (a.find() && c.find()) {
            String nc = c.group(), na = a.group();
            if (!nc.equals(code) || !na.equals(addr)) AppLog.add("adb", "pairing dialog read: code ****** addr " + na);
            code = nc; addr = na; addrAt = System.currentTimeMillis();
            Pairing.noteCode();
            PairNotif.setAddr(na);
        }

        // نافذة «السماح بتصحيح USB؟»: «سماح دائماً» ثم «سماح»، مرة واحدة لكل نافذة
        if (AdbShell.awaitingAuth && !authTried) {
            AccessibilityNodeInfo always = find(root, true, "always allow", "السماح دائم", "سماح دائم");
            AccessibilityNodeInfo allow = find(root, false, "allow", "سماح", "السماح");
            if (allow != null) {
                authTried = true;
                if (always != null && !always.isChecked()) always.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                allow.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                AppLog.add("adb", "tapped allow on the USB debugging prompt");
            }
        }
    }

    private static void texts(AccessibilityNodeInfo n, StringBuilder to) {
        if (n == null) return;
        if (n.getText() != null) to.append(n.getText()).append('\n');
        for (int i = 0; i < n.getChildCount(); i++) texts(n.getChild(i), to);
    }

    /** أول مربع اختيار (box) أو زرار نصه بيبدأ بواحدة من الكلمات */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo n, boolean box, String... words) {
        if (n == null) return null;
        CharSequence t = n.getText();
        if (t != null && n.isCheckable() == box && (box || n.isClickable())) {
            String s = t.toString().trim().toLowerCase();
            for (String w : words) if (s.startsWith(w)) return n;
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo r = find(n.getChild(i), box, words);
            if (r != null) return r;
        }
        return null;
    }

    @Override public void onInterrupt() { }

    @Override public void onDestroy() {
        if (inst == this) inst = null;
        super.onDestroy();
    }
}
