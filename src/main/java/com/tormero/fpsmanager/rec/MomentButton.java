package com.tormero.fpsmanager.rec;
// SKELETON: to be filled (issue 6)
class MomentButton {
    MomentButton(android.content.Context c, Runnable onSave) {}
    void show() {} void hide() {} void setRecording(boolean r) {}
}
