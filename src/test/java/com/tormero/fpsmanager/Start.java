/*
 * Launches one activity in Robolectric and saves a picture and the text of what it shows. start()
 * resolves the activity class, builds a launcher-style intent and drives the activity through
 * setup(). It then pumps the main looper so that posted work can settle. shoot() renders the decor
 * view of the activity, and of the latest dialog if one is showing, into a PNG. texts() then
 * prints every visible non-empty TextView in tree order.
 */
package com.tormero.fpsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (not a test; surefire leaves it out of the test run): boots Robolectric as
 * the app's host, launches MainActivity as the launcher does (or the activity named by
 * -Dstart.activity, with -Dstart.license=true adding the extra "license"), saves a PNG of the
 * screen under target/ and prints the texts on screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        Env.app();
        // An empty property falls back to MainActivity too. A name without a dot is taken as
        // relative to the app package, so "CleanActivity" becomes
        // com.tormero.fpsmanager.CleanActivity, and asSubclass throws if the class is not an
        // Activity.
        String name = System.getProperty("start.activity", "MainActivity");
        if (name.isEmpty()) name = "MainActivity";
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name
                : "com.tormero.fpsmanager." + name).asSubclass(Activity.class);
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tormero.fpsmanager", cls.getName());
        if (Boolean.getBoolean("start.license")) in.putExtra("license", true);
        Activity a = Robolectric.buildActivity(cls, in).setup().get();
        // Thirty rounds of idling with a 100 ms sleep between them give other threads about three
        // seconds to post results back to the main looper before the screen is captured.
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }

        File out = new File(Env.root(), "target");
        out.mkdirs();
        System.out.println("== " + cls.getSimpleName() + " ==");
        shoot(a.getWindow().getDecorView(), new File(out, "screen-" + cls.getSimpleName() + ".png"));
        // Only the most recently created dialog is captured; any earlier dialog still showing is
        // not.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog ==");
            shoot(d.getWindow().getDecorView(), new File(out, "screen-" + cls.getSimpleName() + "-dialog.png"));
        }
    }

    private static void shoot(View root, File png) throws Exception {
        // Math.max(1, ...) keeps the size at 1 or more, because createBitmap rejects a zero width
        // or height, which a view that was never laid out reports.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
        texts(root);
        System.out.println("(screen saved to " + png + ")");
    }

    private static void texts(View v) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }
}
