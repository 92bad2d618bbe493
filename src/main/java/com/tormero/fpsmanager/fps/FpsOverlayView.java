package com.tormero.fpsmanager.fps;
// SKELETON: to be filled (issue 5)
class FpsOverlayView extends android.view.View {
    FpsOverlayView(android.content.Context c) { super(c); }
    void setColor(int c) {}
    void setFps(float f) {}
    void setCollapsed(boolean b) {}
    boolean isCollapsed() { return false; }
}
