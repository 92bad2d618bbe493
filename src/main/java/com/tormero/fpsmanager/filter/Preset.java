/*
 * Applies a per-pixel photo filter to a bitmap, using fixed parameter sets held in ALL and REF,
 * which byIdx reads as one combined list. apply copies the pixels into an int array and, for each
 * pixel, first adds a capped sharpening term from four neighbours and a glow term from sixteen
 * ring samples. It then applies brightness and contrast around 0.5, a saturation change that keeps
 * luminance and is weaker on colours that are already saturated, an S-shaped tone curve with
 * highlight compression, and a radial vignette. Samples that fall outside the image repeat the
 * nearest edge pixel.
 */
package com.tormero.fpsmanager.filter;

import android.graphics.Bitmap;

import com.tormero.fpsmanager.I;

/**
 * إعداد فلتر للصورة: حدّة، توهّج، سطوع/تباين، تشبّع، منحنى نغمي، تعتيم الحواف.
 * الحقول warm / clarity / wet و tag تُحفظ مع الإعداد ولا يستخدمها apply.
 */
public class Preset {
    public final String name, tag;
    /**
     * As apply uses them, bright is an offset in 0..1 units, contrast and sat are multipliers
     * where 1 changes nothing, curve 0 means no S-curve and 1 means the full smoothstep, vig is
     * the darkening reached at the far corners, sharp scales the edge difference, and glow scales
     * bright surroundings.
     */
    public final float bright, contrast, sat, curve, vig, sharp, glow;
    public final float warm, clarity, wet;
    public Preset(String n, float b, float c, float s, float cu, float v, float sh, float gl) {
        // The short form sets warm, clarity and wet to 0 and tag to the empty string.
        this(n, b, c, s, cu, v, sh, gl, 0, 0, 0, "");
    }
    public Preset(String n, float b, float c, float s, float cu, float v, float sh, float gl,
                  float w, float cl, float wt, String t) {
        name = n; bright = b; contrast = c; sat = s; curve = cu; vig = v; sharp = sh; glow = gl;
        warm = w; clarity = cl; wet = wt; tag = t;
    }

    // القوالب الثلاثة
    public static final Preset[] ALL = {
        new Preset(I.t("خفيف"),  0.02f, 1.10f, 1.15f, 0.30f, 0.100f, 0.250f, 0.100f),
        new Preset(I.t("ستريمر"), 0.02f, 1.25f, 1.55f, 0.50f, 0.200f, 0.450f, 0.280f),
        new Preset(I.t("قوي"),   0.03f, 1.38f, 1.85f, 0.70f, 0.300f, 0.650f, 0.400f),
    };

    // 9 طبقات ستايل مرجعية
    public static final Preset[] REF = {
        new Preset(I.t("1 • هدوء"),   0.08f, 1.188f, 1.00f,  0.45f, 0.12f, 0.30f, 0.08f),
        new Preset(I.t("2 • نقي"),   0.007f, 0.95f, 1.544f, 0.012f, 0.12f, 0.30f, 0.08f),
        new Preset(I.t("3 • حيوي"),  0.077f, 1.45f, 2.50f,  0.012f, 0.12f, 0.30f, 0.08f),
        new Preset(I.t("4 • سينما"), -0.033f, 0.812f, 0.981f, 0.188f, 0.12f, 0.30f, 0.08f),
        new Preset(I.t("5 • عميق"),  -0.01f, 1.75f, 2.50f,  0.012f, 0.12f, 0.30f, 0.08f),
        new Preset(I.t("6 • نيون ⭐"), -0.048f, 1.525f, 2.50f, 0.012f, 0.12f, 0.30f, 0.08f),
        new Preset(I.t("7 • ليلي"),  -0.103f, 1.20f, 2.706f, 0.012f, 0.12f, 0.30f, 0.08f),
        // طبقات مع warm / clarity / wet و tag
        new Preset(I.t("8 • ساطع"), 0.08f, 1.40f, 2.20f, 0.325f, 0.12f, 0.30f, 0.08f,
                   1.0f, 0.000f, 0.00f, I.t("مناسب جداً")),
        new Preset(I.t("9 • مراية"), 0.08f, 1.40f, 2.20f, 0.325f, 0.12f, 0.30f, 0.08f,
                   1.0f, 0.300f, 0.35f, I.t("ألوان بارزة + انعكاس")),
    };

    /**
     * With three entries in ALL and nine in REF, the combined count is 12.
     */
    public static int total() { return ALL.length + REF.length; }
    /**
     * Indexes 0..2 read ALL and 3..11 read REF[i - 3], so byIdx(3) is the first REF entry. A
     * negative or too-large index throws ArrayIndexOutOfBoundsException.
     */
    public static Preset byIdx(int i) { return i < ALL.length ? ALL[i] : REF[i - ALL.length]; }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float smoothstep(float e0, float e1, float x) {
        // This needs e1 != e0. For example, e0 0.3, e1 0.75 and x 0.525 give t 0.5, so the result
        // is 0.5, and any x past e1 gives 1.
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }
    /**
     * Coordinates are clamped so edge pixels are repeated. The caller must pass w and h of at
     * least 1, and s must hold w*h pixels in rows.
     */
    private static int sampleClamped(int[] s, int w, int h, int x, int y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        return s[y * w + x];
    }
    // إزاحة الحدّة ونصفا قطر حلقتي التوهّج، كنسبة من عرض الصورة
    public static final float SHARP_OFF = 0.0012f;
    /**
     * For a 1080-pixel-wide image, R1 is 6.48 px, R2 is 15.12 px, and the sharpening offset is
     * 1.296 px.
     */
    public static final float GLOW_R1 = 0.006f, GLOW_R2 = 0.014f;

    public Bitmap apply(Bitmap in) {
        int w = in.getWidth(), h = in.getHeight(), n = w * h;
        int[] src = new int[n], dst = new int[n];
        in.getPixels(src, 0, w, 0, 0, w, h);
        // The offset is never below one pixel: 1080 wide rounds to 1, and 2000 wide rounds 2.4 to
        // 2.
        int eW = Math.max(1, Math.round(SHARP_OFF * w));
        final int TAPS = 16; // توهّج شعاعي (حلقتان × 8 اتجاهات)
        int[][] glowTap = new int[TAPS][2];
        for (int i = 0; i < TAPS; i++) {
            // i % 8 steps the angle by 45°, taps 0..7 sit on ring R1 and taps 8..15 on ring R2. At
            // width 1080, tap 1 is cos 45° × 6.48 ≈ 4.58, which rounds to offset (5, 5).
            double ang = Math.PI * (i % 8) / 4;
            float rad = (i < 8 ? GLOW_R1 : GLOW_R2) * w;
            glowTap[i][0] = (int) Math.round(Math.cos(ang) * rad);
            glowTap[i][1] = (int) Math.round(Math.sin(ang) * rad);
        }

        for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            int p = src[i];
            // Each channel is scaled to 0..1, and alpha is discarded.
            float r = ((p >> 16) & 255) / 255f, g = ((p >> 8) & 255) / 255f, b = (p & 255) / 255f;

            // ── الجيران الأربعة على بعد eW للحدّة ──
            int rgt = sampleClamped(src, w, h, x + eW, y);
            int lft = sampleClamped(src, w, h, x - eW, y);
            int bot = sampleClamped(src, w, h, x, y + eW);
            int top = sampleClamped(src, w, h, x, y - eW);
            // توهّج شعاعي
            float gr = 0, gg = 0, gb = 0;
            for (int t = 0; t < TAPS; t++) {
                int s2 = sampleClamped(src, w, h, x + glowTap[t][0], y + glowTap[t][1]);
                gr += ((s2 >> 16) & 255) / 255f; gg += ((s2 >> 8) & 255) / 255f; gb += (s2 & 255) / 255f;
            }
            {
                float[] ch = {r, g, b};
                for (int c = 0; c < 3; c++) {
                    int sh = c == 0 ? 16 : (c == 1 ? 8 : 0);
                    float avg = ((((rgt >> sh) & 255) / 255f) + (((lft >> sh) & 255) / 255f)
                            + (((bot >> sh) & 255) / 255f) + (((top >> sh) & 255) / 255f)) / 4f;
                    // The sharpening term is the pixel minus the mean of its four neighbours,
                    // times sharp, capped at ±0.07. For example, sharp 0.45, pixel 0.8 and mean
                    // 0.6 give 0.09, which is capped to 0.07.
                    float sharpC = Math.max(-0.07f, Math.min(0.07f, sharp * (ch[c] - avg)));
                    float gl = (c == 0 ? gr : (c == 1 ? gg : gb)) / TAPS;
                    // Glow adds only the part of the ring mean above 0.55, times glow × 2. A mean
                    // of 0.75 with glow 0.28 adds 0.2 × 0.56 = 0.112. Results can exceed 1 until
                    // the clamp further down.
                    ch[c] = ch[c] + sharpC + Math.max(gl - 0.55f, 0f) * glow * 2f;
                }
                r = ch[0]; g = ch[1]; b = ch[2];
            }

            // ── سطوع/تباين حول 0.5 ──
            r = ((r + bright - 0.5f) * contrast) + 0.5f;
            g = ((g + bright - 0.5f) * contrast) + 0.5f;
            b = ((b + bright - 0.5f) * contrast) + 0.5f;

            // ── vignette (smoothstep 0.3–0.75 من وسط الصورة) ──
            float cx = (x + 0.5f) / w - 0.5f, cy = ((y + 0.5f) / h - 0.5f) * (h / (float) w);
            float lum = 1.0f - vig * smoothstep(0.30f, 0.75f, (float) Math.sqrt(cx * cx + cy * cy));

            // ── تشبّع حول الإضاءة، أضعف على الألوان المشبّعة أصلاً ──
            r = clamp01(r); g = clamp01(g); b = clamp01(b);
            float luT = 0.299f * r + 0.587f * g + 0.114f * b;
            float mx = Math.max(r, Math.max(g, b)),
                  mn = Math.min(r, Math.min(g, b));
            // sD is chroma over max: 0 for grays and 1 for pure hues. The 0.001 floor avoids
            // dividing by zero on black.
            float sD = (mx - mn) / Math.max(mx, 0.001f);
            // With sat 1.55, a gray gets satM 1.55 while a fully saturated pixel gets 1 + 0.55 ×
            // 0.4 = 1.22.
            float satM = 1.0f + (sat - 1.0f) * (1.0f - sD * 0.60f);
            r = clamp01(luT + (r - luT) * satM);
            g = clamp01(luT + (g - luT) * satM);
            b = clamp01(luT + (b - luT) * satM);
            // منحنى نغمي + تخفيف الإضاءات فوق 0.85
            { float[] ch = {r, g, b};
              for (int c = 0; c < 3; c++) {
                  float v = ch[c];
                  // This blends v toward smoothstep(v); 0, 0.5 and 1 stay fixed. For example, v
                  // 0.25 with curve 0.5 gives 0.25 + (0.15625 − 0.25) × 0.5 ≈ 0.203.
                  float comp = v + (v * v * (3 - 2 * v) - v) * curve; // منحنى S بقوة curve
                  // Anything above 0.85 is halved, so 1.0 becomes 0.925.
                  comp -= Math.max(comp - 0.85f, 0f) * 0.5f;          // تخفيف الإضاءات
                  ch[c] = clamp01(comp * lum);                        // vignette
              }
              r = ch[0]; g = ch[1]; b = ch[2];
            }

            // Channels are already clamped, so each rounds to 0..255. Alpha is forced opaque
            // whatever the input held.
            dst[i] = 0xFF000000
                    | (Math.round(r * 255) << 16)
                    | (Math.round(g * 255) << 8)
                    | Math.round(b * 255);
        }}
        // The result is a new bitmap; the input's pixels are only read.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(dst, 0, w, 0, 0, w, h);
        return out;
    }
}
