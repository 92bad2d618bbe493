package com.tormero.fpsmanager.filter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * الخدمة اللي Expiry.stopAll بيوقفها مع باقي الخدمات. الفلتر المباشر نفسه شغّال جوه
 * ProjRecordService (GlFilter)، فالخدمة دي مفيهاش شغل ولا حد بيبدأها.
 */
public class FilterService extends Service {
    @Override public IBinder onBind(Intent i) { return null; }
}
