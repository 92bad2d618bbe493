package com.tormero.fpsmanager.filter;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * الفلتر المباشر وقت التسجيل: الشاشة الافتراضية بترسم على inputSurface (تكستشر OES)، وكل فريم
 * بيترسم بشيدر الإعداد (Preset) على سطح المشفّر عن طريق EGL14.
 * الشيدر نفس خطوات Preset.apply (حدّة، توهّج، سطوع/تباين، تعتيم الحواف، تشبّع، منحنى) وكمان
 * warm (تخفيف البرتقالي) و clarity (وضوح) و wet (أرض مبلولة بانعكاس) اللي apply مش بيستخدمها.
 * كل النداءات على ثريد واحد (ثريد rec-gl في ProjRecordService) لأنه صاحب الـ EGL context.
 */
public class GlFilter {
    private static final String VS =
            "uniform mat4 uTex;\n"
            + "attribute vec4 aPos;\n"
            + "attribute vec4 aTc;\n"
            + "varying vec2 vTc;\n"
            + "varying vec2 vPos;\n"
            + "varying vec2 vRefl;\n"
            + "void main() { gl_Position = aPos; vTc = (uTex * aTc).xy; vPos = aTc.xy; vRefl = (uTex * vec4(aTc.x, 1.0 - aTc.y, 0.0, 1.0)).xy; }\n";

    // Pixel offsets are in screen pixels of the recorded size; uTexel turns them into texture
    // units. vPos is the on-screen position (0..1, y up) for the vignette and the wet ground.
    private static final String FS =
            "#extension GL_OES_EGL_image_external : require\n"
            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
            + "uniform samplerExternalOES sTex;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uAspect, uEw, uR1, uR2;\n"
            + "uniform float uBright, uContrast, uSat, uCurve, uVig, uSharp, uGlow, uWarm, uClarity, uWet;\n"
            + "varying vec2 vTc;\n"
            + "varying vec2 vPos;\n"
            + "varying vec2 vRefl;\n"
            + "vec3 px(vec2 o) { return texture2D(sTex, vTc + o * uTexel).rgb; }\n"
            + "void main() {\n"
            + "  vec3 c = px(vec2(0.0));\n"
            // sharpening: four neighbours eW pixels away, detail held within +-0.07
            + "  vec3 avg = (px(vec2(uEw, 0.0)) + px(vec2(-uEw, 0.0)) + px(vec2(0.0, uEw)) + px(vec2(0.0, -uEw))) * 0.25;\n"
            // glow: two rings of 8 taps, added where their mean passes 0.55
            + "  vec3 gl = vec3(0.0);\n"
            + "  for (int i = 0; i < 8; i++) {\n"
            + "    float a = float(i) * 0.78539816;\n"
            + "    vec2 d = vec2(cos(a), sin(a));\n"
            + "    gl += px(floor(d * uR1 + 0.5)) + px(floor(d * uR2 + 0.5));\n"
            + "  }\n"
            + "  gl /= 16.0;\n"
            + "  c = c + clamp(uSharp * (c - avg), -0.07, 0.07) + max(gl - 0.55, 0.0) * uGlow * 2.0;\n"
            // clarity: local contrast against the glow rings' mean
            + "  c = c + uClarity * (c - gl);\n"
            // brightness and contrast around 0.5
            + "  c = (c + uBright - 0.5) * uContrast + 0.5;\n"
            // wet ground: the lower half shines with a mirror of the picture above it
            + "  if (uWet > 0.0) {\n"
            + "    float g = 1.0 - smoothstep(0.0, 0.5, vPos.y);\n"
            + "    vec3 refl = texture2D(sTex, vRefl).rgb;\n"
            + "    c = mix(c, c * 0.85 + refl * 0.35, uWet * g);\n"
            + "  }\n"
            // vignette: smoothstep 0.30-0.75 from the centre, aspect kept
            + "  vec2 q = vec2(vPos.x - 0.5, (vPos.y - 0.5) * uAspect);\n"
            + "  float lum = 1.0 - uVig * smoothstep(0.30, 0.75, length(q));\n"
            // saturation around luma, weaker on colours already saturated
            + "  c = clamp(c, 0.0, 1.0);\n"
            + "  float luT = dot(c, vec3(0.299, 0.587, 0.114));\n"
            + "  float mx = max(c.r, max(c.g, c.b)), mn = min(c.r, min(c.g, c.b));\n"
            + "  float sD = (mx - mn) / max(mx, 0.001);\n"
            + "  float satM = 1.0 + (uSat - 1.0) * (1.0 - sD * 0.60);\n"
            + "  c = clamp(luT + (c - luT) * satM, 0.0, 1.0);\n"
            // warm: orange (red over green over blue) pulled towards its grey
            + "  float o = smoothstep(0.10, 0.45, c.r - c.b) * step(c.b, c.g) * step(c.g, c.r);\n"
            + "  c = mix(c, vec3(dot(c, vec3(0.299, 0.587, 0.114))), o * 0.35 * uWarm);\n"
            // S tone curve, highlights above 0.85 softened, then the vignette
            + "  vec3 comp = c + (c * c * (3.0 - 2.0 * c) - c) * uCurve;\n"
            + "  comp -= max(comp - 0.85, 0.0) * 0.5;\n"
            + "  gl_FragColor = vec4(clamp(comp * lum, 0.0, 1.0), 1.0);\n"
            + "}\n";

    // full-screen quad as a triangle strip: position xy, texture st
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    private final Surface out;
    private final Preset p;
    private final int w, h;
    private EGLDisplay dpy = EGL14.EGL_NO_DISPLAY;
    private EGLContext ctx = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surf = EGL14.EGL_NO_SURFACE;
    private int program = 0, tex = 0;
    private SurfaceTexture st;
    private Surface in;
    private final float[] mtx = new float[16];
    private FloatBuffer quad;
    private boolean released = false;

    public GlFilter(Surface encoderInput, Preset p, int w, int h) {
        this.out = encoderInput; this.p = p; this.w = w; this.h = h;
    }

    /**
     * Makes the EGL context on the encoder's surface (recordable config), the shader and the OES
     * texture, and the input surface whose frames call l on hd. Any failure throws, and the
     * caller then records without the filter.
     */
    public void init(int w, int h, SurfaceTexture.OnFrameAvailableListener l, Handler hd) {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (dpy == EGL14.EGL_NO_DISPLAY) throw new IllegalStateException("no EGL display");
        int[] ver = new int[2];
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) throw new IllegalStateException("eglInitialize " + EGL14.eglGetError());
        int[] attr = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] cfg = new EGLConfig[1];
        int[] num = new int[1];
        if (!EGL14.eglChooseConfig(dpy, attr, 0, cfg, 0, 1, num, 0) || num[0] <= 0 || cfg[0] == null)
            throw new IllegalStateException("no recordable EGL config");
        ctx = EGL14.eglCreateContext(dpy, cfg[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("eglCreateContext " + EGL14.eglGetError());
        surf = EGL14.eglCreateWindowSurface(dpy, cfg[0], out, new int[]{EGL14.EGL_NONE}, 0);
        if (surf == null || surf == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("eglCreateWindowSurface " + EGL14.eglGetError());
        if (!EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) throw new IllegalStateException("eglMakeCurrent " + EGL14.eglGetError());

        program = link(compile(GLES20.GL_VERTEX_SHADER, VS), compile(GLES20.GL_FRAGMENT_SHADER, FS));
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        tex = t[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        st = new SurfaceTexture(tex);
        st.setDefaultBufferSize(w, h);
        st.setOnFrameAvailableListener(l, hd);
        in = new Surface(st);
    }

    /** The surface the virtual display draws on. */
    public Surface inputSurface() { return in; }

    /**
     * Latches the newest frame, draws it through the shader at w x h onto the encoder's surface
     * and hands it over stamped tsNs (the encoder takes it as the presentation time).
     */
    public void drawFrame(long tsNs, int w, int h) {
        if (released || st == null) return;
        st.updateTexImage();
        st.getTransformMatrix(mtx);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, mtx, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexel"), 1f / w, 1f / h);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAspect"), h / (float) w);
        // The same pixel sizes as Preset.apply: at least one pixel for the sharpening offset,
        // glow radii as a share of the width.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uEw"), Math.max(1, Math.round(Preset.SHARP_OFF * w)));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uR1"), Preset.GLOW_R1 * w);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uR2"), Preset.GLOW_R2 * w);
        uni("uBright", p.bright); uni("uContrast", p.contrast); uni("uSat", p.sat); uni("uCurve", p.curve);
        uni("uVig", p.vig); uni("uSharp", p.sharp); uni("uGlow", p.glow);
        uni("uWarm", p.warm); uni("uClarity", p.clarity); uni("uWet", p.wet);
        int aPos = GLES20.glGetAttribLocation(program, "aPos"), aTc = GLES20.glGetAttribLocation(program, "aTc");
        quad.position(0);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aPos);
        quad.position(2);
        GLES20.glVertexAttribPointer(aTc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aTc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aTc);
        EGLExt.eglPresentationTimeANDROID(dpy, surf, tsNs);
        EGL14.eglSwapBuffers(dpy, surf);
    }

    /** Frees the input surface, the texture, the shader and EGL; a second call does nothing. */
    public void release() {
        if (released) return;
        released = true;
        try { if (in != null) in.release(); } catch (Throwable ignored) {}
        try { if (st != null) st.release(); } catch (Throwable ignored) {}
        in = null; st = null;
        if (dpy != EGL14.EGL_NO_DISPLAY) {
            try {
                if (program != 0) GLES20.glDeleteProgram(program);
                if (tex != 0) GLES20.glDeleteTextures(1, new int[]{tex}, 0);
            } catch (Throwable ignored) {}
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf);
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(dpy);
        }
        program = 0; tex = 0;
        dpy = EGL14.EGL_NO_DISPLAY; ctx = EGL14.EGL_NO_CONTEXT; surf = EGL14.EGL_NO_SURFACE;
    }

    private void uni(String name, float v) { GLES20.glUniform1f(GLES20.glGetUniformLocation(program, name), v); }

    private static int compile(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(s);
            GLES20.glDeleteShader(s);
            throw new IllegalStateException("shader: " + log);
        }
        return s;
    }

    private static int link(int vs, int fs) {
        int pr = GLES20.glCreateProgram();
        GLES20.glAttachShader(pr, vs);
        GLES20.glAttachShader(pr, fs);
        GLES20.glLinkProgram(pr);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(pr, GLES20.GL_LINK_STATUS, ok, 0);
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (ok[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(pr);
            GLES20.glDeleteProgram(pr);
            throw new IllegalStateException("program: " + log);
        }
        return pr;
    }
}
