/*
 * Checks that the Arabic/English switch recreates MainActivity in the other language, and that
 * every literal key in the sources has an English pair in I18nData.P. The table stores Arabic and
 * English alternately, so even indexes are keys. The second test lexes the sources with tokens,
 * pulls key literals out of I.t calls with keys, adds the labels and GAME_NAMES arrays, and then
 * checks each English value. An English value must hold no Arabic, keep the key's leading and
 * trailing whitespace, and keep the success prefix that SavWrite's results are judged by.
 */
package com.tormero.fpsmanager;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    /**
     * One character from the Arabic block U+0600–U+06FF is enough to flag a text as Arabic.
     */
    static final Pattern AR = Pattern.compile("[\\u0600-\\u06FF]");

    /** An Arabic phone starts in Arabic; the switch recreates the screen in English, and back. */
    @Config(qualifiers = "ar")
    @Test public void switchRecreatesTheScreenInEnglishAndBack() {
        Application app = Env.app();
        // With no saved language, the app falls back to the "ar" locale qualifier.
        app.getSharedPreferences("lang", 0).edit().clear().commit();
        // The "license" extra opens the code dialog. It is dismissed here, and the later
        // assertSame proves that recreating the screen did not open a second one.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(app, MainActivity.class).putExtra("license", true)).setup();
        MainActivity a = c.get();
        android.app.Dialog code = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        code.dismiss();
        assertFalse(I.isEn());
        assertEquals("مدير الإطارات", title(a));

        button(a, "English").performClick();
        ShadowLooper.idleMainLooper();
        MainActivity en = c.get();
        // After recreation the controller holds a new activity instance.
        assertNotSame(a, en);
        assertSame(code, org.robolectric.shadows.ShadowDialog.getLatestDialog());   // no second code dialog
        assertTrue(I.isEn());
        assertEquals("en", app.getSharedPreferences("lang", 0).getString("l", null));
        assertFalse(AR.matcher(title(en)).find());
        // Nothing Arabic is left on the recreated screen but the button back to Arabic.
        List<String> arabic = new ArrayList<>();
        texts(en.getWindow().getDecorView(), arabic);
        // Removes one entry, the button that switches back to Arabic.
        arabic.remove("العربية");
        assertTrue("Arabic left: " + arabic, arabic.isEmpty());

        button(en, "العربية").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(I.isEn());
        assertEquals("مدير الإطارات", title(c.get()));
    }

    /** Every literal passed to I.t in the sources (and RecArm's labels) has a fitting pair. */
    @Test public void everyKeyInTheSourcesHasAnEnglishPair() throws Exception {
        Application app = Env.app();
        File src = new File(Env.root(), "src/main/java/com/tormero/fpsmanager");
        List<String> data = new ArrayList<>();
        // Every string literal in I18nData.java must be a table entry; the count check below fails
        // if the file holds any other literal.
        for (String[] t : tokens(read(new File(src, "I18nData.java")))) if (t[0].equals("s")) data.add(t[1]);
        assertEquals("the compiled table is the file", I18nData.P.length, data.size());
        Set<String> have = new LinkedHashSet<>();
        // Steps by two to take only the Arabic side of each pair.
        for (int i = 0; i < data.size(); i += 2) have.add(data.get(i));

        Set<String> keys = new LinkedHashSet<>();
        List<File> files = new ArrayList<>();
        collect(src, files);
        // I18nData itself is skipped so its own entries are not counted as keys.
        for (File f : files) if (!f.getName().equals("I18nData.java")) keys.addAll(keys(tokens(read(f))));
        // Arrays whose entries reach I.t by index: I.t(labels[k]) in RecArm, I.t(rows[i][1]) from GAME_NAMES.
        for (String[] a : new String[][]{{"rec/RecArm.java", "labels"}, {"MainActivity.java", "GAME_NAMES"}}) {
            // Matches "name = {" or "name = new String[] {" and captures the text up to the next
            // "}".
            Matcher m = Pattern.compile("\\b" + a[1] + "\\s*=\\s*(?:new\\s+String\\s*\\[\\s*\\]\\s*)?\\{([^}]*)\\}").matcher(read(new File(src, a[0])));
            assertTrue(a[1], m.find());
            // Empty literals are not keys.
            for (String[] t : tokens(m.group(1))) if (t[0].equals("s") && !t[1].isEmpty()) keys.add(t[1]);
        }
        // A floor on the count, so a scan that found too few keys cannot pass by accident.
        assertTrue(keys.size() > 541);
        keys.removeAll(have);
        assertTrue("keys without an English pair: " + keys, keys.isEmpty());

        I.set(app, true);
        try {
            for (int i = 0; i < I18nData.P.length; i += 2) {
                String ar = I18nData.P[i], en = I18nData.P[i + 1];
                assertFalse("Arabic in English: " + en, AR.matcher(en).find());
                // Whitespace at each end must match exactly: a key ending in one space needs an
                // English value ending in one space, so concatenations such as I.t(key) + 6 keep
                // their spacing.
                assertEquals("spaces kept: " + en, edge(ar, true), edge(en, true));
                assertEquals("spaces kept: " + en, edge(ar, false), edge(en, false));
                // SavWrite judges a write by result.startsWith(I.t("اتكتب")).
                if (ar.startsWith("اتكتب")) assertTrue(en, I.t(ar).startsWith(I.t("اتكتب")));
            }
            // Under English, I.t must really translate the success prefix.
            assertNotEquals("اتكتب", I.t("اتكتب"));
        } finally { I.set(app, false); }
    }

    // ---- source scan: the rules of /tmp/i18n_scan.py ----

    /** Literals in I.t's argument outside nested calls/brackets; "a" + "b" is one key, "a" + x none. */
    static List<String> keys(List<String[]> t) {
        // After each I . t ( sequence, every opening bracket pushes true only for a grouping
        // parenthesis; a call's parenthesis, any [ or { and a ( after > push false. A literal
        // counts only while no false is on the stack, and a closing bracket with an empty stack
        // ends the argument. Adjacent literals joined by + merge into one key, while a literal run
        // joined by + to anything else yields none. So I.t("a" + "b") gives "ab", I.t(("a")) gives
        // "a", and I.t(f("a")) and I.t("a" + x) give nothing.
        List<String> out = new ArrayList<>();
        for (int k = 0; k + 3 < t.size(); k++) {
            if (!(is(t.get(k), "i", "I") && is(t.get(k + 1), "o", ".") && is(t.get(k + 2), "i", "t") && is(t.get(k + 3), "o", "("))) continue;
            List<Boolean> stack = new ArrayList<>();
            for (int j = k + 4; j < t.size(); j++) {
                String[] x = t.get(j);
                if (x[0].equals("o") && "([{".contains(x[1])) {
                    String[] p = t.get(j - 1);
                    // A word before ( means a call unless it is one of these keywords, so return
                    // (…) or case (…) counts as grouping.
                    boolean call = p[0].equals("i") && !Pattern.matches("return|case|throw|new|else|yield|assert|instanceof", p[1]);
                    stack.add(x[1].equals("(") && !call && !is(p, "o", ">"));
                } else if (x[0].equals("o") && ")]}".contains(x[1])) {
                    if (stack.isEmpty()) break;
                    stack.remove(stack.size() - 1);
                } else if (x[0].equals("s") && !stack.contains(false)) {
                    int first = j;
                    StringBuilder run = new StringBuilder(x[1]);
                    while (j + 2 < t.size() && is(t.get(j + 1), "o", "+") && t.get(j + 2)[0].equals("s")) { run.append(t.get(j + 2)[1]); j += 2; }
                    // A + before the run or after it means a non-literal operand is involved.
                    boolean joined = is(t.get(first - 1), "o", "+") || (j + 1 < t.size() && is(t.get(j + 1), "o", "+"));
                    // Empty runs are dropped, so I.t("") adds no key.
                    if (!joined && run.length() > 0) out.add(run.toString());
                }
            }
        }
        return out;
    }

    /** Java tokens as {kind, text}: s = string literal as written (escapes kept), i = word, o = symbol. */
    static List<String[]> tokens(String s) {
        // Comments are skipped. A backslash skips two chars, so \" does not end a literal, and the
        // literal text is kept with its escapes. Char literals are skipped with no token. Every
        // other char that is not part of a word becomes a one-char symbol.
        List<String[]> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) i++;
            else if (s.startsWith("//", i)) { int e = s.indexOf('\n', i); i = e < 0 ? n : e; }
            else if (s.startsWith("/*", i)) { int e = s.indexOf("*/", i + 2); i = e < 0 ? n : e + 2; }
            else if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n && s.charAt(j) != c) j += s.charAt(j) == '\\' ? 2 : 1;
                if (c == '"') out.add(new String[]{"s", s.substring(i + 1, j)});
                i = j + 1;
            } else if (Character.isJavaIdentifierPart(c)) {
                int j = i;
                while (j < n && (Character.isJavaIdentifierPart(s.charAt(j)) || (Character.isDigit(c) && s.charAt(j) == '.'))) j++;
                out.add(new String[]{"i", s.substring(i, j)});
                i = j;
            } else { out.add(new String[]{"o", String.valueOf(c)}); i++; }
        }
        return out;
    }

    static boolean is(String[] t, String kind, String text) { return t[0].equals(kind) && t[1].equals(text); }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    static void collect(File d, List<File> out) {
        for (File f : d.listFiles()) { if (f.isDirectory()) collect(f, out); else if (f.getName().endsWith(".java")) out.add(f); }
    }

    static String edge(String s, boolean lead) {
        // Returns the leading whitespace when lead is true, else the trailing. For an
        // all-whitespace string, "  " gives "  " as leading and "" as trailing.
        int a = 0, b = s.length();
        while (a < b && Character.isWhitespace(s.charAt(a))) a++;
        while (b > a && Character.isWhitespace(s.charAt(b - 1))) b--;
        return lead ? s.substring(0, a) : s.substring(b);
    }

    /**
     * The first child of home is the title.
     */
    static String title(MainActivity a) { return ((TextView) a.home.getChildAt(0)).getText().toString(); }

    /**
     * Only direct children of home are searched, by exact text; a missing label throws.
     */
    static TextView button(MainActivity a, String label) {
        for (int i = 0; i < a.home.getChildCount(); i++) {
            View v = a.home.getChildAt(i);
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        throw new AssertionError("no button " + label);
    }

    static void texts(View v, List<String> arabic) {
        // Collects the text of every TextView in the tree that holds an Arabic character, in
        // depth-first order.
        if (v instanceof TextView && AR.matcher(((TextView) v).getText()).find()) arabic.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), arabic);
    }
}
