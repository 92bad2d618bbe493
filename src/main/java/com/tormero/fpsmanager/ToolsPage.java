/*
 * Builds the tools screen on top of an ArtLayout background: invisible Hot tap zones sit over the
 * background cards, and glowing labels and animated Ring views are placed by coordinates through
 * put(). Four zones start activities or the tile-request chain, and a fifth runs the onBack
 * callback. A solid Ring acts as its own network button. Hot gives press feedback from its touch
 * events. Each Ring runs its own looping animator while attached to a window. addTiles asks for
 * Quick Settings tiles one at a time, and each request's callback starts the next.
 */
package com.tormero.fpsmanager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.tormero.fpsmanager.clean.CleanTileService;
import com.tormero.fpsmanager.fps.FpsTileService;
import com.tormero.fpsmanager.rec.RecPauseTileService;
import com.tormero.fpsmanager.rec.RecTileService;
import com.tormero.fpsmanager.ui.ArtLayout;
import com.tormero.fpsmanager.ui.Sfx;
import com.tormero.fpsmanager.ui.Waves;

/** صفحة الأدوات: أقراص صورة الخلفية + 4 حلقات متحركة + زر تسريع الشبكة، ومناطق ضغط لأقراص الصورة. */
public class ToolsPage extends ArtLayout {
    /**
     * Kept so that lab, hot and addTiles, which run after super() returns, can create views and
     * reach system services.
     */
    private final Activity activity;

    public ToolsPage(Activity a, Runnable onBack, Runnable onBoost, Runnable onClean, Runnable onRec) {
        // The background name depends on I.isEn(); the same check later decides whether the extra
        // Latin-text labels are added.
        super(a, I.isEn() ? "bg_tools_en" : "bg_tools");
        this.activity = a;

        // Each zone takes its card's accent colour for the press glow. The first three start an
        // activity, the fourth begins the tile chain at index 0, and the last runs onBack.
        hot(298, 415, 270, 300, 0xFFFFB020, () -> a.startActivity(new Intent(a, BoostActivity.class)));
        hot(580, 415, 270, 300, 0xFF2EE59D, () -> a.startActivity(new Intent(a, CleanActivity.class)));
        hot(298, 704, 270, 300, 0xFFFF4D5E, () -> a.startActivity(new Intent(a, RecordActivity.class)));
        hot(578, 704, 270, 300, 0xFF3DB8FF, () -> addTiles(0));
        hot(73, 67, 100, 90, 0xFF3DB8FF, onBack);

        // عنوان التعزيز
        TextView big = new TextView(a);
        big.setText(I.t("تعزيز"));
        big.setTextColor(Color.WHITE);
        big.setTextSize(17);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        big.setGravity(Gravity.CENTER);
        big.setIncludeFontPadding(false);
        big.setShadowLayer(6f, 0, 0, 0x99FFB020);
        put(big, 303, 505, 130, 40);

        // عناوين إنجليزية عند تشغيل الإنجليزي
        if (I.isEn()) {
            lab("Tools", 439, 144, 330, 60, 30, 0xFF3DB8FF);
            lab("Memory Cleaner", 573, 506, 190, 40, 15, 0xFF2EE59D);
            lab("Record", 289, 808, 150, 40, 17, 0xFFFF4D5E);
            lab("Shortcuts", 571, 804, 170, 40, 17, 0xFF3DB8FF);
        }

        // -------- 4 حلقات داخل مراكز الكروت الأصلية --------
        put(new Ring(a, 0xFFFFB020, false), 301, 367, 262, 262);
        put(new Ring(a, 0xFF2EE59D, false), 577, 367, 262, 262);
        put(new Ring(a, 0xFFFF4D5E, false), 301, 671, 262, 262);
        put(new Ring(a, 0xFF3DB8FF, false), 577, 671, 262, 262);
        // -------- تسريع الشبكة: زر دائري مصمت --------
        Ring net = new Ring(a, 0xFFC27BFF, true);
        net.setClickable(true);
        net.setOnClickListener(v -> { Sfx.play("tap"); a.startActivity(new Intent(a, NetBoostActivity.class)); });
        put(net, 436, 983, 240, 240);
        Waves.attach(net, 0xFFC27BFF, false);
        TextView nl = new TextView(a);
        nl.setText(I.t("تسريع الشبكة"));
        nl.setTextColor(Color.WHITE);
        nl.setTextSize(17);
        nl.setTypeface(Typeface.DEFAULT_BOLD);
        nl.setGravity(Gravity.CENTER);
        nl.setIncludeFontPadding(false);
        nl.setShadowLayer(6f, 0, 0, 0x99C27BFF);
        put(nl, 438, 1126, 160, 40);
    }

    /** عنوان نصي متوهج */
    private void lab(String txt, float l, float t, float w, float h, float size, int glow) {
        // Differs from the boost title only in the wider 8f shadow radius and in the caller-chosen
        // text size and glow colour.
        TextView lb = new TextView(activity);
        lb.setText(txt);
        lb.setTextColor(Color.WHITE);
        lb.setTextSize(size);
        lb.setTypeface(Typeface.DEFAULT_BOLD);
        lb.setGravity(Gravity.CENTER);
        lb.setIncludeFontPadding(false);
        lb.setShadowLayer(8f, 0, 0, glow);
        put(lb, l, t, w, h);
    }

    /** منطقة ضغط للأزرار */
    private void hot(float l, float t, float w, float h, int color, Runnable action) {
        // The listener plays the tap sound before running action.
        Hot b = new Hot(activity, color);
        b.setOnClickListener(v -> { Sfx.play("tap"); action.run(); });
        put(b, l, t, w, h);
    }

    /** يطلب إضافة البلاطات للوحة الإعدادات السريعة واحدة تلو الأخرى */
    private void addTiles(int i) {
        // The three arrays are parallel, so index i picks the service, label and drawable name of
        // one tile, and their order must stay in step.
        Class<?>[] services = {FpsTileService.class, CleanTileService.class, BoostTileService.class, NetTileService.class,
                RecTileService.class, RecPauseTileService.class};
        String[] labels = {I.t("عداد FPS"), I.t("تنظيف"), I.t("تعزيز"), I.t("تسريع الشبكة"),
                I.t("تسجيل الشاشة"), I.t("إيقاف مؤقت")};
        String[] icons = {"ic_tile", "ic_t_clean", "ic_t_boost", "ic_t_net", "ic_t_rec", "ic_t_pause"};
        // On API 33+ each callback calls addTiles(i + 1) whatever result code arrives, so the six
        // prompts appear in sequence. Once i reaches 6, neither branch does anything.
        if (i < 6 && Build.VERSION.SDK_INT >= 33) {
            try {
                StatusBarManager sbm = (StatusBarManager) activity.getSystemService("statusbar");
                // getIdentifier resolves the icon by name at runtime. The callback runs on the
                // main executor, so the next request and any toast happen on the UI thread.
                sbm.requestAddTileService(new ComponentName(activity, services[i]), labels[i],
                        Icon.createWithResource(activity,
                                activity.getResources().getIdentifier(icons[i], "drawable", activity.getPackageName())),
                        activity.getMainExecutor(), result -> addTiles(i + 1));
            } catch (Throwable e) {
                // Any failure stops the chain at the current index, and tiles already requested
                // keep whatever the user chose.
                Toast.makeText(activity, I.t("مقدرتش أطلب الإضافة، اسحبهم من تعديل اللوحة"),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Below API 33 there is no request call, so a toast tells the user to drag the tiles in by
        // editing the Quick Settings panel.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(activity, I.t("من تعديل لوحة الإعدادات السريعة اسحب البلاطات بإيدك"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Transparent tap zone that paints only a rounded glow while pressed or fading out.
     */
    private static class Hot extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        /**
         * glow runs 0 to 1 and scales the fill alpha. rip runs 0 to 1 during the release fade and
         * is -1 when idle.
         */
        private float glow = 0, rip = -1;
        private ValueAnimator anim;

        Hot(Activity a, int color) { super(a); this.color = color; setClickable(true); Waves.attach(this, color, false); }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int act = e.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) {
                animate().scaleX(0.95f).scaleY(0.95f).setDuration(70).start();
                glow = 1f; invalidate();
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                // Release and cancel both restore scale with an overshoot bounce. Only a real
                // release gets the fade animation, while cancel drops the glow at once.
                animate().scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(new OvershootInterpolator(3f)).start();
                if (act == MotionEvent.ACTION_UP) {
                    // Cancelling the old animator keeps two update listeners from writing glow
                    // together on fast repeated taps.
                    if (anim != null) anim.cancel();
                    anim = ValueAnimator.ofFloat(0f, 1f);
                    anim.setDuration(420);
                    // glow falls as rip rises; at rip 0.5 glow is 0.5 and the fill alpha is 27.
                    anim.addUpdateListener(an -> { rip = (float) an.getAnimatedValue(); glow = 1f - rip; invalidate(); });
                    anim.addListener(new AnimatorListenerAdapter() {
                        // Returns to idle so onDraw skips painting.
                        @Override public void onAnimationEnd(Animator a) { rip = -1; glow = 0; invalidate(); }
                    });
                    anim.start();
                } else { glow = 0; invalidate(); }
            }
            // Passing to super keeps View click handling, so the listener set in hot() still fires
            // on release.
            return super.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas c) {
            if (glow > 0) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(color);
                // Alpha is set after setColor because setColor replaces it with the colour's own
                // 0xFF; glow 1 gives alpha 55.
                p.setAlpha((int) (55 * glow));
                c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), getWidth() * 0.18f, getWidth() * 0.18f, p);
            }
        }
    }

    /** حلقة ضوئية نابضة بأقواس دوّارة؛ النسخة المصمتة تضيف خلفية ورمز Wi-Fi. */
    private static class Ring extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final boolean solid;
        /**
         * Animation phase from 0 to 1, repeating every 6000 ms.
         */
        private float t = 0;
        private ValueAnimator anim;

        Ring(Activity a, int color, boolean solid) {
            super(a);
            this.color = color;
            this.solid = solid;
            setLayerType(LAYER_TYPE_SOFTWARE, null); // مطلوب لمرشّح التمويه
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A new animator starts on each attach, and detaching cancels it so a removed ring
            // stops invalidating itself.
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(6000);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> { t = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (anim != null) anim.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), cx = w / 2f, cy = getHeight() / 2f;
            float dd = getResources().getDisplayMetrics().density;
            // Three full pulses per 6-second cycle, each between 0 and 1; at t = 1/12, sin(π/2) =
            // 1 gives pulse 1.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 2 * Math.PI * 3);

            if (solid) { // خلفية الزر المصمت
                p.setStyle(Paint.Style.FILL);
                // The gradient ends at 0.46w while the disc reaches 0.47w, so CLAMP fills the
                // outer edge with the last, darkest colour.
                p.setShader(new RadialGradient(cx, cy, w * 0.46f,
                        new int[]{0xFF14083A, 0xFF070420, 0xFF02010C},
                        new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, w * 0.47f, p);
                // Without clearing it, the stroke calls below would paint the gradient instead of
                // color.
                p.setShader(null);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            p.setStrokeWidth(solid ? dd * 5f : dd * 3f);
            // Alpha goes from 90 at pulse 0 to 230 at pulse 1. The blur radius goes from 4.8 to
            // 12.8 times density.
            p.setAlpha((int) (90 + 140 * pulse));
            p.setMaskFilter(new BlurMaskFilter(8f * dd * (0.6f + pulse), BlurMaskFilter.Blur.NORMAL));
            c.drawCircle(cx, cy, w * (solid ? 0.43f : 0.40f), p);
            // Cleared so the solid-style blur set for the arcs replaces it rather than mixing
            // states.
            p.setMaskFilter(null);

            // قوس ضوئي سريع يدور حول المحيط
            p.setStrokeWidth(dd * 2.5f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setAlpha(230);
            float ar = w * 0.455f;
            RectF arcR = new RectF(cx - ar, cy - ar, cx + ar, cy + ar);
            p.setMaskFilter(new BlurMaskFilter(3f * dd, BlurMaskFilter.Blur.SOLID));
            // Three 36° arcs spaced 120° apart make one turn per cycle.
            for (int i = 0; i < 3; i++) c.drawArc(arcR, t * 360f + i * 120f, 36f, false, p);
            // Two 28° arcs spaced 180° apart turn the other way, 540° per cycle.
            float ir = w * 0.37f;
            RectF innerR = new RectF(cx - ir, cy - ir, cx + ir, cy + ir);
            p.setAlpha(150);
            for (int i = 0; i < 2; i++) c.drawArc(innerR, -t * 360f * 1.5f + i * 180f, 28f, false, p);
            // Clearing the mask keeps the Wi-Fi mark sharp; the round stroke cap stays set for its
            // arcs.
            p.setMaskFilter(null);

            if (solid) { // رمز Wi-Fi: نقطة مضيئة + أقواس تنبض
                p.setColor(0xFFE4C2FF);
                p.setStrokeWidth(dd * 5.5f);
                // The dot sits 0.12w below centre so that the arcs, which open upward, rise around
                // the middle.
                float by = cy + w * 0.12f;
                p.setStyle(Paint.Style.FILL);
                p.setAlpha(255);
                c.drawCircle(cx, by, dd * 5f, p);
                p.setStyle(Paint.Style.STROKE);
                for (int i = 1; i <= 3; i++) { // متتالية: كل قوس يضيء بالدور
                    // Radii grow by 0.085w per arc plus 4 dp; at width 240 px and density 2 they
                    // are 28.4, 48.8 and 69.2 px.
                    float rr = w * 0.085f * i + dd * 4f;
                    // t*3 sweeps 0 to 3 across the arcs, and ph peaks at 1 when it equals i-1, so
                    // ph stays within 0.35 to 1. At t = 0.5 the arcs get alphas 172, 227 and 227.
                    float ph = 0.35f + 0.65f * (1f - Math.abs(((t * 3f) % 3f) - (i - 1)) / 3f);
                    p.setAlpha((int) (255 * Math.max(0.3f, Math.min(1f, ph))));
                    // Starting at -135° with a 90° sweep draws the top quarter, centred straight
                    // up.
                    c.drawArc(new RectF(cx - rr, by - rr, cx + rr, by + rr), -135f, 90f, false, p);
                }
            }
        }
    }

}
