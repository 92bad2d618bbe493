/*
 * Covers an activity's content with a full-screen panel while Lock.open() is false, and removes
 * that panel once it becomes true. attach can be called repeatedly: a view tag finds any existing
 * panel, so a second copy is never added and an open lock removes the current one. The panel
 * consumes touches meant for the content underneath, and taps open License.showDialog, falling
 * back to License.openCode if that throws. A shared timestamp limits automatic dialog opening to
 * once per 45 seconds across all activities, and a self-rescheduling check every 1.2 s removes the
 * panel when the lock opens.
 */
package com.tormero.fpsmanager.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.License;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Lock;

public final class LockOverlay {

  private static final String TAG = "lock_overlay";
  /**
   * Time of the last automatic dialog open, shared by every call and activity.
   */
  private static long lastAuto = 0;

  private LockOverlay() {}

  
  /**
   * Any Throwable while building the panel is swallowed, so a failure leaves the activity without
   * an overlay rather than crashing it.
   */
  public static void attach(final Activity a) {
    try {
      final ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
      if (content == null) return;
      View existing = content.findViewWithTag(TAG);

      if (Lock.open()) {
        if (existing != null) content.removeView(existing);
        return;
      }
      if (existing != null) return;

      FrameLayout box = new FrameLayout(a);
      box.setTag(TAG);
      box.setBackgroundColor(0xF20A0F1E); 
      // Clickable and focusable so touches and focus stop here instead of reaching the views
      // underneath.
      box.setClickable(true);
      box.setFocusable(true);

      LinearLayout card = new LinearLayout(a);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setGravity(Gravity.CENTER);
      card.setPadding(dp(a, 18), dp(a, 16), dp(a, 18), dp(a, 16));
      GradientDrawable cg = new GradientDrawable();
      cg.setColor(0xFF101A33);
      cg.setCornerRadius(dp(a, 18));
      cg.setStroke(dp(a, 1), 0x66A78BFA);
      card.setBackground(cg);

      TextView title = new TextView(a);
      title.setText(I.t("التطبيق مقفول"));
      title.setTextSize(18f);
      title.setTextColor(0xFFFFFFFF);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setGravity(Gravity.CENTER);
      card.addView(title);

      TextView sub = new TextView(a);
      sub.setText(I.t("اكتب كود التفعيل الأول"));
      sub.setTextSize(13f);
      sub.setTextColor(0xFFF2A60C);
      sub.setGravity(Gravity.CENTER);
      sub.setPadding(0, dp(a, 6), 0, 0);
      card.addView(sub);

      String why = Lock.why(a);
      // The reason line is added only when Lock.why returns non-empty text.
      if (!why.isEmpty()) {
        TextView w = new TextView(a);
        w.setText(why);
        w.setTextSize(11f);
        w.setTextColor(0xFF9AA4B8);
        w.setGravity(Gravity.CENTER);
        w.setPadding(0, dp(a, 4), 0, 0);
        card.addView(w);
      }


      TextView codeBtn = new TextView(a);
      codeBtn.setText(I.t("صفحة الكود"));
      codeBtn.setTextSize(15f);
      codeBtn.setTextColor(0xFFFFFFFF);
      codeBtn.setTypeface(Typeface.DEFAULT_BOLD);
      codeBtn.setGravity(Gravity.CENTER);
      codeBtn.setPadding(dp(a, 10), dp(a, 11), dp(a, 10), dp(a, 11));
      GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
          new int[]{0xFF6D28D9, 0xFFA78BFA});
      cb.setCornerRadius(dp(a, 14));
      codeBtn.setBackground(cb);
      LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      blp.topMargin = dp(a, 12);
      card.addView(codeBtn, blp);
      codeBtn.setOnClickListener(v -> {
        try { License.showDialog(a); }
        catch (Throwable t) { AppLog.add("lock", "code button failed " + t); License.openCode(a); }
      });

      // Tapping anywhere on the dimmed cover opens the code dialog, the same way the button does.
      box.setOnClickListener(v -> {
        try { License.showDialog(a); }
        catch (Throwable t) { AppLog.add("lock", "cover tap failed " + t); License.openCode(a); }
      });


      FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      clp.gravity = Gravity.CENTER;
      clp.leftMargin = dp(a, 28);
      clp.rightMargin = dp(a, 28);
      box.addView(card, clp);

      content.addView(box, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

      
      // The 500 ms delay lets the panel attach first. Lock is checked again when the delay ends,
      // so no dialog opens if it was unlocked in the meantime.
      if (License.enabled() && System.currentTimeMillis() - lastAuto > 45000L) {
        lastAuto = System.currentTimeMillis();
        box.postDelayed(() -> {
          try { if (!Lock.open()) License.showDialog(a); }
          catch (Throwable t) { AppLog.add("lock", "auto code page failed " + t); }
        }, 500);
      }

      new Handler(Looper.getMainLooper());
      // Polls every 1200 ms and removes the panel once the lock opens, ending the loop. If
      // Lock.open throws, the panel stays and the poll repeats.
      box.postDelayed(new Runnable() {
        @Override public void run() {
          try {
            if (Lock.open()) { content.removeView(box); return; }
          } catch (Throwable ignored) {}
          box.postDelayed(this, 1200L);
        }
      }, 1200L);
    } catch (Throwable ignored) {}
  }

  /**
   * Delegates to Theme.dp for dp-to-pixel conversion.
   */
  private static int dp(Activity a, float v) {
    return Theme.dp(a, v);
  }
}
