/*
 * Cleans the app caches of user-installed launchable apps through privileged shell commands and a
 * binder call, runs as a foreground service, and reports how much it verifiably freed.
 * onStartCommand resets the shared counters and starts work on a background thread; work runs the
 * phases in a fixed order: a size probe, optional system-wide trims, an optional force-stop and
 * second trim, a per-app loop, and a late recheck of failures. Progress and results live in public
 * static volatile fields, which summary() turns into text. A stop intent raises stopped and
 * ShizukuShell.abort, which every phase checks between steps.
 */
package com.tormero.fpsmanager.clean;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.tormero.fpsmanager.CleanActivity;
import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Expiry;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.core.PmBinder;
import com.tormero.fpsmanager.core.ShellResult;
import com.tormero.fpsmanager.core.ShizukuShell;
import com.tormero.fpsmanager.ui.Sfx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CleanService extends Service {
    /**
     * Action of the stop intent; the ongoing notification's stop button sends it back to this
     * service.
     */
    public static final String ACT_STOP = "com.tormero.fpsmanager.CLEAN_STOP";
    /** شرايح التنظيف - تمرر كـ extras */
    public static final String EX_DEEP = "deep";
    /**
     * Boolean extras like EX_DEEP; any that are missing read as false.
     */
    public static final String EX_GAMES = "games";
    public static final String EX_HIDE = "hide";
    /**
     * Takes effect only together with EX_DEEP and only when cache sizes can be measured.
     */
    public static final String EX_FORCE = "force";

    /**
     * Written by the worker thread and readable from any thread. verifiable turns false when the
     * first size probe fails, and every later count then depends only on the command's own reply.
     */
    public static volatile boolean running=false, finished=false, verifiable=true, stopped=false;
    public static volatile int total,done,cleaned,empty,failed,unverified,partial;
    /**
     * -1 in cacheBefore, cacheAfter or storFreeAfter means that value was not measured in this
     * run.
     */
    public static volatile long freedBytes,freeDelta,cacheBefore=-1,cacheAfter=-1,storTotal,storFreeBefore,storFreeAfter=-1;
    public static volatile String current="", note="";
    /** الحزم اللي فشل تنظيفها. */
    public static final Map<String, String> failedPkgs =
            Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Labels of the failed apps, kept alongside failedPkgs; both are synchronized wrappers because
     * the worker thread changes them while other threads may read them.
     */
    public static final List<String> failedNames =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Left out by eligible unless the games extra is set.
     */
    private static final String[] GAMES = {"com.tencent.igfit","com.tencent.ig","com.pubg.imobile","com.pubg.krmobile","com.vng.pubgmobile"};

    @Override public IBinder onBind(Intent i){ return null; }

    /**
     * The stop action is handled before the gate checks, so a stop is never blocked by them; it
     * only sets flags, and the worker notices them between steps.
     */
    @Override public int onStartCommand(Intent in, int f, int id){
        if(in!=null && ACT_STOP.equals(in.getAction())){
            if(running){ stopped=true; ShizukuShell.abort=true; AppLog.add("clean","stop requested"); }
            return START_NOT_STICKY;
        }
        // A true result from the gate ends the request without cleaning anything.
        if(Lock.gate(this)) return START_NOT_STICKY;
        Expiry.watch(this);
        // A second start while a run is active is ignored, so only one worker thread at a time
        // uses the shared counters.
        if(running) return START_NOT_STICKY;

        ShizukuShell.abort=false; stopped=false;
        failedInfo.clear();
        final boolean deep = in != null && in.getBooleanExtra(EX_DEEP, false);
        final boolean games = in != null && in.getBooleanExtra(EX_GAMES, false);
        final boolean hide = in != null && in.getBooleanExtra(EX_HIDE, false);
        final boolean force = in != null && in.getBooleanExtra(EX_FORCE, false);
        running=true; finished=false; verifiable=true;
        partial=0; unverified=0; failed=0; empty=0; cleaned=0; done=0; total=0;
        freedBytes=0; freeDelta=0; cacheAfter=-1; cacheBefore=-1; storFreeAfter=-1;
        current=""; note=""; failedNames.clear(); failedPkgs.clear();
        // Notification id 78 matches post(), so every progress and final update replaces this
        // notification. If promotion fails, running is cleared so a later start is not refused.
        try{ startForeground(78, notif(I.t("جاري تنظيف الكاش..."), true)); }catch(Throwable t){ AppLog.add("svc","startForeground failed "+t); running=false; stopSelf(); return START_NOT_STICKY; }

        // خيط في الخلفية عشان التطبيق ميعلقش
        new Thread(() -> work(games, hide, deep, force)).start();
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification for the status text. Only ongoing ones get the stop action, so the
     * final result carries no button.
     */
    private Notification notif(String text, boolean ongoing){
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("clean", I.t("تنظيف الكاش"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,CleanActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b=new Notification.Builder(this,"clean").setContentTitle(I.t("تنظيف الكاش"))
                .setContentText(text).setSmallIcon(android.R.drawable.ic_menu_delete)
                .setOngoing(ongoing).setContentIntent(open).setOnlyAlertOnce(true);

        // Request code 1 keeps this service PendingIntent apart from the activity PendingIntent
        // that uses 0.
        if(ongoing) b.addAction(new Notification.Action.Builder(null, I.t("إيقاف"),
                PendingIntent.getService(this,1,new Intent(this,CleanService.class).setAction(ACT_STOP),PendingIntent.FLAG_IMMUTABLE)).build());
        return b.build();
    }
    private void post(String t, boolean ongoing){
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(78, notif(t, ongoing));
    }

    /** التطبيقات اللي تتنظف. الألعاب لا تدخل إلا لو اتطلبت. */
    public static List<String[]> eligible(Context ctx, boolean games){
        // Returns {package, label} pairs for apps that have a launcher activity and are neither
        // system apps nor updated system apps. This app, the listed helper packages, the current
        // home app and the default keyboard are all skipped.
        PackageManager pm=ctx.getPackageManager();
        Set<String> skip=new HashSet<>(Arrays.asList(ctx.getPackageName(),"moe.shizuku.privileged.api","com.tormero.permsplus"));
        if(!games) skip.addAll(Arrays.asList(GAMES));
        try{
            ResolveInfo h=pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),0);
            // Each lookup has its own catch, so a failure only means that package is not skipped.
            if(h!=null) skip.add(h.activityInfo.packageName);
        }catch(Throwable t){}
        // The default input method is stored as "package/class", so only the part before the slash
        // is used.
        try{ String ime=Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD); if(ime!=null&&ime.contains("/")) skip.add(ime.substring(0,ime.indexOf('/'))); }catch(Throwable t){}

        List<String[]> out=new ArrayList<String[]>(); Set<String>seen=new HashSet<>();
        for(ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),0)){
            ApplicationInfo ap=ri.activityInfo.applicationInfo;
            if((ap.flags & (ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))!=0) continue;
            // An app with several launcher activities is added once, because seen.add returns
            // false for repeats.
            if(skip.contains(ap.packageName) || !seen.add(ap.packageName)) continue;
            out.add(new String[]{ap.packageName, String.valueOf(pm.getApplicationLabel(ap))});
        }
        return out;
    }

    /** آخر فشل لكل حزمة، عشان يعاد فحصها بعد فترة سماح وتطلع محسوبة ناجحة لو بدت نضيفة (الفشل الكاذب)
        pkg -> {كاش قبل, اسم التطبيق} */
    private final Map<String,Object[]> failedInfo = new LinkedHashMap<>();

    /**
     * Reads the cache size on a helper thread and waits at most 4 s for it. Returns -1 on a
     * timeout or exception, since r starts at -1; a timed-out query is logged and left running.
     */
    private long cacheBytes(StorageStatsManager sm, String pkg){
        final long[] r={-1}; final String[] err={""};
        Thread t=new Thread(() -> { try{ r[0]=sm.queryStatsForPackage(StorageManager.UUID_DEFAULT,pkg,android.os.Process.myUserHandle()).getCacheBytes(); }catch(Throwable e){ err[0]=String.valueOf(e); } });
        t.start(); try{ t.join(4000); }catch(InterruptedException ignored){}
        if(t.isAlive()){ AppLog.add("clean","cacheBytes TIMEOUT for "+pkg); return -1; }
        if(r[0]<0 && !err[0].isEmpty()) AppLog.add("clean","cacheBytes failed for "+pkg+": "+err[0]);
        return r[0];
    }

    /** يراقب نزول كاش الحزمة بعد أمر التنظيف، والفحص داخل نافذة زمنية. */
    private long pollDrop(StorageStatsManager sm, String pkg, long before, int windowMs){
        // Measures once, then again every 500 ms until the size drops below before, the window
        // ends, or stop is requested. An unknown (-1) reading keeps it waiting. With windowMs 2000
        // there are at most four retries, each of which may take up to another 4 s.
        long now=cacheBytes(sm,pkg);
        for(int spent=0; spent<windowMs && (now<0 || before<0 || now>=before) && !stopped; spent+=500){
            try{Thread.sleep(500);}catch(InterruptedException ignored){}
            now=cacheBytes(sm,pkg);
        }
        return now;
    }

    /** نداء shell مع لوق خفيف. */
    private ShellResult sh(ShizukuShell sh, String cmd, long ms){
        // Runs the command and logs its exit, timing and shortened output. Any exception becomes a
        // result with exit -2 and the exception as error text, so callers never see a throw.
        long t0=System.currentTimeMillis();
        try{ ShellResult r=sh.run(cmd, ms);
             AppLog.add("clean","$ "+cmd+" ["+(System.currentTimeMillis()-t0)+"ms] -> exit "+r.exit+(r.err.isEmpty()?"":(" err="+r.err))+" out="+cut(r.out));
             return r;
        }catch(Throwable t){ AppLog.add("clean","$ "+cmd+" -> EXC "+t); return new ShellResult(-2,"",String.valueOf(t)); }
    }
    /**
     * Puts the output on one line and cuts it to 160 characters plus "...".
     */
    private static String cut(String s){ String o=s.replace('\n',' ');
        return o.length()>160? o.substring(0,160)+"...":o;
    }

    private void work(boolean games, boolean hide, boolean deep, boolean force){
        AppLog.add("clean","start games="+games+" deep="+deep+" hide="+hide+" sdk="+Build.VERSION.SDK_INT);
        try{
            ShizukuShell sh=new ShizukuShell();
            // Gives this app GET_USAGE_STATS through the shell, because StorageStatsManager needs
            // usage access to read other packages' sizes.
            sh(sh, "appops set "+getPackageName()+" GET_USAGE_STATS allow 2>&1", 8000);

            StorageStatsManager sm=(StorageStatsManager)getSystemService(STORAGE_STATS_SERVICE);
            List<String[]> apps=eligible(this,games); total=apps.size();
            AppLog.add("clean","eligible apps: "+total);

            // فحص: ممكن نقيس حجم الكاش أصلا ولا لأ
            if(total>0){
                // Only the first app is probed. A -1 here turns off every size-based phase, and
                // successes are then counted as unverified.
                long probe=cacheBytes(sm, apps.get(0)[0]);
                AppLog.add("clean","first size probe "+apps.get(0)[0]+" = "+probe);
                if(probe<0) verifiable=false;
            }
            AppLog.add("clean","verifiable="+verifiable);

            // مساحة التخزين الفعلية قبل التنظيف
            StatFs sf=new StatFs(Environment.getDataDirectory().getPath());
            storTotal=sf.getTotalBytes();
            storFreeBefore=sf.getAvailableBytes();

            // حجم الكاش الكلي قبل
            if(verifiable){
                // Only positive sizes are added, so -1 failures do not lower the total.
                long sum=0;
                for(String[] a:apps){ long c=cacheBytes(sm,a[0]); if(c>0) sum+=c; }
                cacheBefore=sum;
                AppLog.add("clean","cache before (eligible apps) = "+sum);
            }

            // Packages already counted as cleaned; later phases skip them so none is counted
            // twice.
            Set<String> freed=new HashSet<>();

            // الأمر الشامل: pm trim-caches 500G يشيل كاش كل التطبيقات
            if(deep && verifiable && total>0){
                // The trim asks the system to free up to 500G of cache across all apps, which in
                // effect asks for all of it.
                current=I.t("تنظيف شامل للنظام");
                Map<String,Long> beforeTrim=new LinkedHashMap<>();
                // Sizes are taken before the trim so each app's drop can be credited to it
                // afterwards.
                for(String[] a:apps) if(!stopped) beforeTrim.put(a[0], cacheBytes(sm,a[0]));
                File dataDir=Environment.getDataDirectory();
                long fs0=new StatFs(dataDir.getPath()).getAvailableBytes();
                ShellResult tr=sh(sh,"pm trim-caches 500G 2>&1", 120000);
                // Waits 3 s before measuring free space, giving the trim time to take effect.
                try{Thread.sleep(3000);}catch(InterruptedException ignored){}
                long fs1=new StatFs(dataDir.getPath()).getAvailableBytes();
                // Free space on the whole data volume can also change for other reasons, so a fall
                // is clamped to 0.
                freeDelta=Math.max(0, fs1-fs0);
                AppLog.add("clean","trim-caches exit="+tr.exit+" free space "+fs0+" -> "+fs1);
                for(String[] a:apps){
                    Long b=beforeTrim.get(a[0]); if(b==null||b<=0) continue;
                    long after=cacheBytes(sm,a[0]);
                    AppLog.add("clean","trim result "+a[0]+" before="+b+" now="+after);
                    // Example: before=10485760 and after=2097152 count as one cleaned app and add
                    // 8388608 to freedBytes.
                    if(after>=0 && after<b){ cleaned++; freedBytes+=(b-after); freed.add(a[0]); done++; }
                }
            }

            // مرحلة الإغلاق الإجباري + تنظيف شامل ثاني: بس لو المستخدم طلب
            // A) سكان المسارات على التطبيقات اللي فيها كاش > 1MB وما اتمسحوش
            if(deep && verifiable && !stopped){
                // Only logs du output for up to eight apps still holding at least 1 MiB; no
                // counter changes here.
                int scanned=0;
                for(String[] a:apps){
                    if(freed.contains(a[0])) continue;
                    if(scanned>=8) break; // حد للكلفة
                    long c=cacheBytes(sm,a[0]); if(c<1048576) continue; // >1MB فقط
                    scanned++;
                    sh(sh,"du -sk /sdcard/Android/data/"+a[0]+"/cache /sdcard/Android/media/"+a[0]+" 2>&1 </dev/null; echo total_cache="+c, 5000);
                }
            }
            // B) إغلاق إجباري للعنيد (>=1MB بعد المحاولة)
            if(force && deep && verifiable && !stopped){
                List<String[]> stubborn=new ArrayList<>();
                Map<String,Long> stubBefore=new LinkedHashMap<>();
                // Apps still holding at least 1 MiB of cache after the first trim are
                // force-stopped. Their sizes are saved so the second trim's effect can be credited
                // per app.
                for(String[] a:apps){
                    if(freed.contains(a[0])) continue;
                    long c=cacheBytes(sm,a[0]); if(c<1048576) continue;
                    stubborn.add(a); stubBefore.put(a[0],c);
                }
                AppLog.add("clean","stubborn apps (>=1MB after trim): "+stubborn.size());
                if(!stubborn.isEmpty()){
                    current=I.t("إغلاق التطبيقات العنيدة");
                    for(String[] a:stubborn){
                        if(stopped) break;
                        sh(sh,"am force-stop "+a[0]+" </dev/null 2>&1", 5000);
                    }
                    // Waits 1.5 s after the force-stops before the second trim, and 2.5 s after it
                    // before measuring.
                    try{Thread.sleep(1500);}catch(InterruptedException ignored){}
                    File dataDir=Environment.getDataDirectory();
                    long fa=new StatFs(dataDir.getPath()).getAvailableBytes();
                    if(!stopped) sh(sh,"pm trim-caches 500G 2>&1", 60000); // تنظيف ثاني
                    try{Thread.sleep(2500);}catch(InterruptedException ignored){}
                    long fb=new StatFs(dataDir.getPath()).getAvailableBytes();
                    freeDelta+=Math.max(0,fb-fa);
                    AppLog.add("clean","second trim free space "+fa+" -> "+fb);
                    for(String[] a:stubborn){
                        // Only apps from the stubborn list are checked, so stubBefore always has
                        // their entry.
                        long b=stubBefore.get(a[0]); long now=cacheBytes(sm,a[0]);
                        AppLog.add("clean","after force-stop+trim "+a[0]+" before="+b+" now="+now);
                        if(now>=0 && now<b){ cleaned++; freedBytes+=(b-now); freed.add(a[0]); done++; }
                    }
                }
            }

            // المرحلة الأساسية: كل تطبيق على حدة.
            long hardStop = System.currentTimeMillis() + 30*1000; // 30ث كحد أقصى
            // لكل تطبيق: تخطي الفاضي، تعطيل الاستراتيجية بعد 3 فشل بدون أي نجاح
            String[] strategies = {"binder"};
            // Per-strategy counters. With only "binder" in the list, three apps in a row failing
            // before any success turn it off, and every later app goes straight to the
            // external-path fallback.
            int[] fails=new int[strategies.length]; boolean[] disabled=new boolean[strategies.length]; boolean[] everWorked=new boolean[strategies.length];
            for(String[] a:apps){
                if(stopped) break;
                if(freed.contains(a[0])) continue;
                current=a[1];
                if(deep && verifiable){
                    long c=cacheBytes(sm,a[0]);
                    // تخطي الفاضي (أقل من 1MB)
                    if(c<1048576){ empty++; done++; continue; }
                    // رجل أمان: بعد 30ث، الباقي يتحسب فاشل
                    if(System.currentTimeMillis()>hardStop){ failed++; failedNames.add(a[1]); failedPkgs.put(a[0],a[1]); done++; AppLog.add("clean",a[0]+" skipped, fallback time cap, cache="+c); continue; }
                }
                long before=verifiable?cacheBytes(sm,a[0]):-1;
                if(verifiable && before==0){ empty++; done++; AppLog.add("clean",a[0]+" cache already empty"); continue; }
                long lastCache=before; boolean appOk=false;
                for(int strat=0; strat<strategies.length && !appOk && !stopped; strat++){
                    if(disabled[strat]) continue;
                    boolean ok=false;
                    if(strategies[strat].equals("binder")){
                        final String[] res={null};
                        // The call runs on its own thread with a 4 s wait; on a timeout res[0] is
                        // still null, so ok is false.
                        Thread bt=new Thread(() -> res[0]=PmBinder.deleteCache(a[0]));
                        bt.start(); try{ bt.join(4000); }catch(InterruptedException ignored){}
                        String rg=res[0]; ok = rg!=null && rg.equals("ok");
                        AppLog.add("clean","binder deleteCache "+a[0]+" -> "+(bt.isAlive()?"TIMEOUT":res[0]));
                    } else {
                        String clearCmd = strategies[strat].equals("pm-user0") ? "pm clear --cache-only --user 0 " + a[0] + " </dev/null 2>&1"
                                       : (strategies[strat].equals("cmd-pkg") ? "cmd package clear --cache-only --user 0 " + a[0] + " </dev/null 2>&1"
                                       : "pm clear --cache-only " + a[0] + " 2>&1");
                        ShellResult rs = sh(sh, clearCmd, 15000);
                        ok = rs.out.contains("Success");
                    }
                    // Every attempt adds to fails, including successful ones; everWorked keeps a
                    // strategy that has worked at least once from being turned off.
                    fails[strat]++;
                    long prev=lastCache;
                    // After a reported success the drop is polled for up to 2 s; otherwise the
                    // size is read once.
                    if(verifiable) lastCache = ok ? pollDrop(sm,a[0],prev,2000) : cacheBytes(sm,a[0]);
                    else lastCache = -1;
                    // Success is judged by a measured drop, not by the reply. Example:
                    // prev=5000000 and lastCache=1000000 add 4000000 to freedBytes.
                    if(verifiable && lastCache>=0 && prev>=0 && lastCache<prev){
                        everWorked[strat]=true; cleaned++; freedBytes+=(prev-lastCache); appOk=true;
                        AppLog.add("clean", a[0]+" cleaned by "+strategies[strat]+" "+prev+" -> "+lastCache);
                    }
                    else if(!verifiable && ok){ everWorked[strat]=true; unverified++; appOk=true; }
                    // الاستراتيجية فشلت - تتعطل بعد 3 محاولات بدون أي نجاح سابق
                    else if(fails[strat]>=3 && !everWorked[strat]){ disabled[strat]=true; AppLog.add("clean","strategy "+strategies[strat]+" switched off (no success in 3 tries)"); }
                    // After a failed verified attempt the new reading is kept unless it is -1, in
                    // which case the earlier value is used.
                    if(!appOk && verifiable){ if(lastCache<0) lastCache=prev; }
                    else lastCache=prev;
                }
                // The app's external cache folder is removed as a fallback, and the app counts as
                // partial only if its measured cache then drops.
                if(!appOk && !stopped){
                    // مسار خارجي فقط: نعدّه جزئي لو الكاش نزل
                    sh(sh,"rm -rf /sdcard/Android/data/"+a[0]+"/cache 2>&1 </dev/null", 4000);
                    long after=verifiable?cacheBytes(sm,a[0]):-1;
                    AppLog.add("clean",a[0]+" external-only: before="+lastCache+" after="+after);
                    if(verifiable && after>=0 && lastCache>=0 && after<lastCache){ partial++; freedBytes+=(lastCache-after); }
                    else { failed++; failedNames.add(a[1]); failedPkgs.put(a[0],a[1]); failedInfo.put(a[0], new Object[]{Long.valueOf(before), a[1]}); }
                }
                // An app interrupted by stop is left out of done, so done shows only finished
                // apps.
                if(stopped){ AppLog.add("clean","stopped during "+a[0]+", not counted"); break; }
                // The progress notification is updated every third app to avoid posting for each
                // one.
                done++; if(done%3==0) post(I.t("نضّفت ")+done+I.t(" من ")+total, true);
            }

            // إعادة فحص الفاشلين بعد فترة سماح
            if(verifiable && !stopped && !failedInfo.isEmpty()){
                // Waits 3 s, then rechecks each failed app. Those now below their starting size
                // move from failed to cleaned. The loop goes over a copy of the entries.
                try{Thread.sleep(3000);}catch(InterruptedException ignored){}
                for(Map.Entry<String,Object[]> e : new ArrayList<>(failedInfo.entrySet())){
                    long b=((Long)e.getValue()[0]).longValue(); long now=cacheBytes(sm,e.getKey());
                    AppLog.add("clean","late recheck "+e.getKey()+" before="+b+" now="+now);
                    if(now>=0 && b>=0 && now<b){ cleaned++; failed--; failedNames.remove(e.getValue()[1]); failedPkgs.remove(e.getKey()); freedBytes+=(b-now); }
                }
            }

            // Empties this app's own cache folder but keeps the folder itself.
            try{ File d=getCacheDir(); if(d!=null && d.isDirectory()) for(File f:d.listFiles()) del(f); }catch(Throwable t){}
        }catch(Throwable t){ note = I.t("حصلت مشكلة أثناء التنظيف"); AppLog.add("clean","fatal "+t); }

        try{
            // Runs even after a fatal error, so the result fields are filled whenever possible.
            storFreeAfter=new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
            if(verifiable && cacheBefore>=0){
                StorageStatsManager sm=(StorageStatsManager)getSystemService(STORAGE_STATS_SERVICE);
                // The eligible list is built again here, so the after total covers the apps
                // installed at that moment.
                long sum=0; for(String[] a:eligible(this,games)){ long c=cacheBytes(sm,a[0]); if(c>0) sum+=c; }
                cacheAfter=sum;
                AppLog.add("clean","cache after = "+sum+" storage free "+storFreeBefore+" -> "+storFreeAfter);
            }
        }catch(Throwable t){ AppLog.add("clean","ring measure failed "+t); }

        current="";
        // The stop's abort was for this run's commands only; left raised, every later shell command
        // of the app would fail as aborted.
        ShizukuShell.abort=false;
        running=false; finished=true;
        AppLog.add("clean","done: cleaned="+cleaned+" failed="+failed+" empty="+empty+" unverified="+unverified+" freed="+freedBytes+" partial="+partial);
        if(stopped) AppLog.add("clean","STOPPED by user after "+done+" of "+total);
        String msg = stopped ? (I.t("اتوقف يدويا بعد ") + done + I.t(" من ") + total + "\n" ) : "";
        msg += summary();
        // The notification is kept when leaving the foreground, and post then replaces it with the
        // final text without the stop action.
        stopForeground(false);
        post(msg, false);
        // The success sound needs zero failures and no fatal error note.
        Sfx.play(failed == 0 && note.isEmpty() ? "success" : "fail");
        stopSelf();
    }

    /** ملخص النتيجة */
    public static String summary(){
        // Builds the result text from the static counters; it can be called at any time, even in
        // the middle of a run.
        StringBuilder b=new StringBuilder();
        if(verifiable){
            b.append(I.t("نُظّف فعلا: ")).append(cleaned)
             .append(I.t("   •   جزئي (الكاش الخارجي بس): ")).append(partial).append(I.t("   •   فشل: ")).append(failed)
             .append(I.t("   •   كاشه فاضي أصلا: ")).append(empty);
            // المساحة الفاضية الفعلية أولا، وإلا حجم الكاش الممسوح
            if(CleanService.freeDelta>0) b.append(I.t("\nالمساحة الفاضية زادت فعلا: ")).append(mb(CleanService.freeDelta));
            else if(cleaned>0) b.append(I.t("\nحجم الكاش اللي اتمسح: ")).append(mb(freedBytes));
        }else{
            b.append(I.t("مقدرتش أقيس حجم الكاش، فمش متأكد. الأمر اتقبل لـ "))
             .append(unverified).append(I.t(" تطبيق (غير مؤكد)   •   فشل: ")).append(failed);
        }
        return b.toString();
    }
    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries.
     */
    private static void del(File f){ if(f.isDirectory()){ File[] xs=f.listFiles(); if(xs!=null) for(File x:xs) del(x); } f.delete(); }
    /**
     * 1 MiB and more is shown in MB with one decimal (1572864 gives "1.5 MB"); smaller values are
     * shown in whole KB (524288 gives "512 KB").
     */
    private static String mb(long b){ return b>=1048576? String.format(Locale.US,"%.1f MB",b/1048576.0):(b/1024)+" KB"; }
}
