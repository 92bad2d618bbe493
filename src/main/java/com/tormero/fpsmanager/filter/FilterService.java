package com.tormero.fpsmanager.filter;
// SKELETON: to be filled (issue 6)
public class FilterService extends android.app.Service {
    @Override public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
