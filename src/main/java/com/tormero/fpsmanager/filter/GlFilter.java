package com.tormero.fpsmanager.filter;
// SKELETON: to be filled (issue 6)
public class GlFilter {
    public GlFilter(android.view.Surface s, Preset p, int w, int h) {}
    public void init(int w, int h, android.graphics.SurfaceTexture.OnFrameAvailableListener l, android.os.Handler hd) {}
    public void drawFrame(long tsNs, int w, int h) {}
    public android.view.Surface inputSurface() { return null; }
    public void release() {}
}
