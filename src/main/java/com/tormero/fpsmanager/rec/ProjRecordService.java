/*
 * Records the screen to an MP4 file from a foreground service. A start command arms the session,
 * and recording waits for a separate start signal. Setup then builds a muxer, an H.264 encoder fed
 * by a virtual display (optionally through a GL filter surface), and an optional AAC encoder fed
 * by internal playback capture and/or the microphone, trying up to four simpler configurations in
 * turn. A worker thread drains video while a second thread reads, mixes and encodes audio; both
 * write through one muxer under a shared lock, and the muxer starts only once every needed track
 * format is known. Static volatile fields expose running, stop, pause and status text, and
 * notification actions re-enter onStartCommand to stop, pause, start or show controls.
 */
package com.tormero.fpsmanager.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.RecordActivity;
import com.tormero.fpsmanager.core.AppLog;
import com.tormero.fpsmanager.core.Lock;
import com.tormero.fpsmanager.filter.GlFilter;
import com.tormero.fpsmanager.filter.Preset;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

/**
 * خدمة تسجيل الشاشة عبر MediaProjection: فلتر مباشر (GlFilter على نفس الـ
 * MediaProjection) + الصوت (داخلي عبر AudioPlaybackCapture + ميكروفون اختياري) + أزرار عائمة.
 * الدقة/الجودة مربوطة:
 *  - الطبقة 5 → أقصى بت-ريت وفريم ريت يدعمه المشفّر والشاشة في أول محاولتين.
 *  - المحاولات اللاحقة → تخفّض الدقة + البت-ريت.
 */
public class ProjRecordService extends Service {

    /**
     * Intent extra keys. EX_AUDIO carries a bitmask of AUDIO_INTERNAL and AUDIO_MIC, and EX_TIER
     * is a row index into RecordService.TIERS.
     */
    public static final String EX_CODE = "code", EX_DATA = "data", EX_TIER = "tier", EX_AUDIO = "audio", EX_FILTER = "filter";
    /**
     * Bit flags that are tested separately, so 3 asks for both sources and 0 records video only.
     */
    public static final int AUDIO_INTERNAL = 1, AUDIO_MIC = 2;

    /**
     * Action strings used by the notification buttons. onStartCommand checks them before any
     * setup, so they only steer a session that already exists.
     */
    public static final String ACT_STOP = "com.tormero.fpsmanager.PREC_STOP";
    public static final String ACT_PAUSE = "com.tormero.fpsmanager.PREC_PAUSE";
    public static final String ACT_GO = "com.tormero.fpsmanager.PREC_GO";
    public static final String ACT_SHOW = "com.tormero.fpsmanager.PREC_SHOW";

    /**
     * Shared across the main thread, the worker thread, the audio thread and overlay callbacks,
     * hence volatile. stopReq is the single exit signal that ends both the video loop and the
     * audio loop.
     */
    public static volatile boolean running = false, stopReq = false, paused = false;
    public static volatile long startMs = 0;
    public static volatile String filterNote = "";   // "تم إضافة الفلتر" أم لا ولماذا
    public static volatile String lastInfo = "", lastError = "", audioNote = "";
    public static volatile String qualityNote = "";          // الجودة/الفريم ريت المختار (الحد الأقصى للجهاز)
    /**
     * Set when a session is accepted and cleared at the end of work, so outside code sees it only
     * while a session is alive.
     */
    public static volatile ProjRecordService inst;
    public void togglePause() { setPaused(!paused); }
    /**
     * Preset index from the intent, -1 for none. It is used only while it lies between 0 and
     * Preset.total() - 1.
     */
    private int filterIdx = -1;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaCodec videoEncoder, audioEncoder;
    private MediaMuxer muxer;
    private AudioRecord recInt, recMic;
    private GlFilter glFilter;
    private HandlerThread glThread;
    private Handler glHandler;
    private RecOverlay overlay;
    /**
     * lastV and lastA hold the last written presentation times, which keep each track
     * non-decreasing. baseUs is the session start in microseconds on the System.nanoTime clock,
     * pausedUs is the total paused time so far, and pauseStartUs is when the current pause began.
     */
    private long lastV = 0, lastA = 0, baseUs = 0, pausedUs = 0, pauseStartUs = 0;
    /**
     * -1 until muxer.addTrack returns an index; cleanupSetup sets both back to -1 between setup
     * attempts.
     */
    private int vTrack = -1, aTrack = -1;
    private boolean muxStarted = false;
    /**
     * Guards muxer track registration, the muxStarted transition, sample writes and the pause
     * bookkeeping, which the video loop, the audio thread and setPaused reach from different
     * threads.
     */
    private final Object lock = new Object();

    /**
     * A started service only; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The four action intents return early and never touch recording setup, so pressing a
        // button while no session exists only flips a flag.
        if (intent != null && ACT_STOP.equals(intent.getAction())) {
            stopReq = true;                 // يكفي — الثريد يدمج ويغلق بشكل صحيح
            return START_NOT_STICKY;
        }
        if (intent != null && ACT_GO.equals(intent.getAction())) {
            RecArm.go = true;               // زر "ابدأ" العايم من الإشعار
            return START_NOT_STICKY;
        }
        if (intent != null && ACT_SHOW.equals(intent.getAction())) {
            // إعادة إظهار الأزرار العايمة
            if (overlay != null) overlay.show();
            return START_NOT_STICKY;
        }
        if (intent != null && ACT_PAUSE.equals(intent.getAction())) {
            // إيقاف مؤقت/كمّل — يعمل فقط بعد بدء فعلي (مو قبل "ابدأ")
            if (running && !RecArm.armed) togglePause();
            return START_NOT_STICKY;
        }
        // A cold process: without init the licence reads as valid.
        com.tormero.fpsmanager.License.init(this); com.tormero.fpsmanager.adb.AdbShell.init(this);
        // A true result from Lock.gate ends the command before any recording state is reset.
        if (Lock.gate(this)) return START_NOT_STICKY;
        com.tormero.fpsmanager.core.Expiry.watch(this);
        // A second start while a session runs is ignored. A null intent cannot carry the
        // projection token, so it also returns.
        if (running) return START_NOT_STICKY;
        if (intent == null) return START_NOT_STICKY;
        // State is reset on the main thread before the worker starts, so pollers never read the
        // previous session's error, info or notes.
        inst = this; running = true; stopReq = false; paused = false; startMs = System.currentTimeMillis();
        lastError = ""; lastInfo = ""; audioNote = "";
        filterIdx = intent.getIntExtra(EX_FILTER, -1);
        filterNote = "";
        // Defaults of 0 mean tier row 0 and no audio when the extras are missing.
        final int tier = intent.getIntExtra(EX_TIER, 0);
        final int audio = intent.getIntExtra(EX_AUDIO, 0);
        // code and data are the projection permission result; they are passed unchanged to
        // getMediaProjection on the worker thread.
        final int code = intent.getIntExtra(EX_CODE, 0);
        final Intent data = intent.getParcelableExtra(EX_DATA);
        AppLog.add("rec", "STEP1 service start: sdk=" + android.os.Build.VERSION.SDK_INT
                + " audio=" + intent.getIntExtra(EX_AUDIO, 0) + " tier=" + intent.getIntExtra(EX_TIER, 0)
                + " filter=" + filterIdx + " dataNull=" + (intent.getParcelableExtra(EX_DATA) == null)
                + " RECORD_AUDIO=" + (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                + " FGS_MIC=" + (checkSelfPermission(android.Manifest.permission.FOREGROUND_SERVICE_MICROPHONE) == android.content.pm.PackageManager.PERMISSION_GRANTED));

        // ننتظر زر "ابدأ" قبل التسجيل
        RecArm.armed = true;
        // RecArm.armed is set just before this call, so this first notification includes the start
        // action.
        Notification n = notif(I.t("اضغط الزر العايم للبدء"));
        // The media-projection type is always declared. The microphone type is added only under
        // the permission check below, because declaring it without RECORD_AUDIO makes
        // startForeground throw on recent releases.
        int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        // The microphone service type is claimed when RECORD_AUDIO is granted and the mic was
        // requested or may still be picked from the floating menu.
        if (((audio & AUDIO_MIC) != 0 || RecArm.floatIcon(this)) && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        AppLog.add("rec", "STEP2 startForeground types=" + types);
        try {
            // Notification id 80 is reused by every later notify call, so each status change
            // replaces this same ongoing notification.
            if (android.os.Build.VERSION.SDK_INT >= 29) startForeground(80, n, types);
            else startForeground(80, n);
            AppLog.add("rec", "STEP2 startForeground ok");
        } catch (Throwable t) {
            AppLog.add("rec", "startForeground failed " + t + " types=" + types);
            // The failure message is stored in lastError and running is cleared, so a later start
            // command can try again.
            lastError = I.t("التسجيل فشل عند بدء الخدمة: ") + t.getClass().getSimpleName() + " - " + t.getMessage();
            running = false; stopSelf(); return START_NOT_STICKY;
        }
        // work blocks while waiting for the start signal and then loops until stopReq, so it needs
        // its own thread instead of the main thread.
        new Thread(() -> work(tier, audio, code, data)).start();
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds the whole notification from current state; it is called again after each change to
     * RecArm.armed or paused. createNotificationChannel with an existing id does not create a
     * duplicate.
     */
    private Notification notif(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("rec", I.t("تسجيل الشاشة"), NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification body brings RecordActivity to the front, reusing the top
        // instance if it is already there.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, RecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "rec")
                .setContentTitle(I.t("تسجيل الشاشة")).setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setOngoing(true).setContentIntent(pi).setOnlyAlertOnce(true);
        // The start action appears only while the session waits for its start signal; later
        // rebuilds drop it.
        if (RecArm.armed) {
            b.addAction(new Notification.Action.Builder(null, I.t("ابدأ"),
                    PendingIntent.getService(this, 6,
                            new Intent(this, ProjRecordService.class).setAction(ACT_GO), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        // Each action has its own request code and action string, so their PendingIntents stay
        // distinct and each reaches onStartCommand with the right action.
        b.addAction(new Notification.Action.Builder(null, I.t("إظهار الأزرار"),
                PendingIntent.getService(this, 8,
                        new Intent(this, ProjRecordService.class).setAction(ACT_SHOW), PendingIntent.FLAG_IMMUTABLE)).build());
        // The label is taken from paused at build time, which is why setPaused rebuilds the
        // notification after flipping the flag.
        b.addAction(new Notification.Action.Builder(null, I.t(paused ? "كمّل" : "إيقاف مؤقت"),
                PendingIntent.getService(this, 5,
                        new Intent(this, ProjRecordService.class).setAction(ACT_PAUSE), PendingIntent.FLAG_IMMUTABLE)).build());
        b.addAction(new Notification.Action.Builder(null, I.t("إنهاء"),
                PendingIntent.getService(this, 3,
                        new Intent(this, ProjRecordService.class).setAction(ACT_STOP), PendingIntent.FLAG_IMMUTABLE)).build());
        return b.build();
    }

    /**
     * Runs one whole session on its own thread. It waits for the start signal, builds the pipeline
     * with fallbacks, and drains video until stopReq. It then records lastInfo or lastError and
     * releases every resource in dependency order. Any exception is caught at the end, so the
     * release steps always run.
     */
    private void work(int tierIdx, int audio, int code, Intent data) {
        final String outPath;
        // TIERS rows hold a display name, the short-side limit (0 means native size, as the third
        // try shows) and a bitrate in Mbps.
        String tName = (String) RecordService.TIERS[tierIdx][0];
        int shortLimit = (int) RecordService.TIERS[tierIdx][1];   // الحد الأقصى للضلع القصير
        int br = (int) RecordService.TIERS[tierIdx][2];

        // انتظار زر "ابدأ" العايم قبل ما يبدأ أي شي
        if (!RecArm.waitStart(this, () -> stopReq)) {
            // A false result from waitStart, which receives a supplier of stopReq, ends the
            // session before any encoder exists. Only the projection and the foreground state are
            // released here.
            AppLog.add("rec", "cancelled before start");
            stopReq = true; running = false; inst = null;
            try { if (projection != null) projection.stop(); } catch (Throwable ignored) {}
            stopForeground(true); stopSelf(); return;
        }
        // لو المستخدم اختار مصدر الصوت من القائمة العايمة بدل المدخلات/الإشعار
        if (RecArm.picked > 0) { audio = RecArm.picked; AppLog.add("rec", "audio source chosen from floating menu: " + audio); }
        // startMs is reset here so elapsed time counts from the real start rather than from
        // arming.
        startMs = System.currentTimeMillis();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(80, notif(I.t("التسجيل شغّال")));
        // هز الجهاز: يظهر الأزرار لو مخفية، وإلا ينهي التسجيل
        RecShakeHolder.start(this, () -> {
            // Shaking the device re-shows hidden controls with a vibration; with the controls
            // visible, it requests a normal stop.
            if (overlay != null && !overlay.isShown()) { overlay.show(); RecArm.buzz(this); }
            else stopReq = true;
        });
        // This sets time zero of the output timeline; every video and audio timestamp subtracts
        // baseUs and pausedUs.
        baseUs = System.nanoTime() / 1000; pausedUs = 0;
        // الأزرار العايمة تظهر دائماً مع بدء التسجيل
        if (android.provider.Settings.canDrawOverlays(this)) {
            // Overlay callbacks route into the same setPaused and stopReq paths as the
            // notification buttons, so both controls behave the same.
            overlay = new RecOverlay(this, new RecOverlay.Cb() {
                @Override public void onPauseToggle() { setPaused(!paused); }
                @Override public void onFinish() { stopReq = true; } // إيقاف صح يدمج/يصلّح الفيديو
                @Override public boolean isPaused() { return paused; }
            }, 150);
            overlay.show();
            AppLog.add("rec", "controls shown (always visible)");
        } else {
            AppLog.add("rec", "no overlay permission, floating controls skipped");
        }
        AppLog.add("rec", "proj start tier=" + tName + " audio=" + audio);
        // The US locale keeps the timestamp digits ASCII whatever the device language.
        outPath = "/sdcard/Movies/120fps/rec_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_audio.mp4";
        // used is the 1-based attempt number. first keeps the earliest failure so later messages
        // can explain why a fallback happened.
        int used = 0; Throwable first = null;

        try {
            // Paired with TouchOpt.end near the end of work, which runs on both success and
            // failure.
            TouchOpt.begin(this);
            new File("/sdcard/Movies/120fps").mkdirs();
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            AppLog.add("rec", "STEP3 getMediaProjection code=" + code);
            // This turns the permission result into a live projection; a null result is turned
            // into an exception so the outer catch reports it.
            projection = mpm.getMediaProjection(code, data);
            AppLog.add("rec", "STEP3 projection=" + (projection != null));
            if (projection == null) throw new IllegalStateException("no projection");
            // If the system or user ends the projection, onStop sets stopReq. The loop then exits
            // normally and the file is still finalized.
            projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { stopReq = true; } },
                    new Handler(Looper.getMainLooper()));

            // محاولات بالترتيب — جودة أعلى ما أمكن، مع fallback فوري عند أي فشل (ما يكسر)
            // {الحد الأقصى للقصر, البت-ريت Mbps, الفلتر(0/1)}
            int[][] tries = {
                    {shortLimit, br, 1},                                // 1: كامل + فلتر
                    {shortLimit, br, 0},                                // 2: كامل + بدون فلتر
                    {shortLimit == 0 ? 1080 : Math.min(shortLimit, 1080), Math.min(br, 12), 0}, // 3: وسط
                    {720, 6, 0},                                        // 4: منخفض
            };
            // Each row is {short side, Mbps, filter flag}. For a tier with limit 1440 and 20 Mbps,
            // the tries are 1440/20 with filter, 1440/20 without, 1080/12 without, then 720/6.
            // With limit 0, the third try becomes 1080.
            for (int t = 0; t < tries.length; t++) {
              used = t + 1;
              try {
                AppLog.add("rec", "STEP4 setup attempt " + used + " short=" + tries[t][0] + " mbps=" + tries[t][1] + " filter=" + tries[t][2]);
                // أقصى جودة للجهاز: للطبقة 5 في أول محاولتين فقط
                maxQ = (tierIdx == 5) && (t < 2);
                // maxQ must be assigned before setup, which reads it. It is true only for tier
                // index 5 in the first two attempts.
                setup(tries[t][0], tries[t][1], audio, tries[t][2] == 1, outPath);
                AppLog.add("rec", "STEP4 setup ok, venc=" + (videoEncoder != null) + " vd=" + (virtualDisplay != null)
                        + " aenc=" + (audioEncoder != null) + " recInt=" + (recInt != null) + " recMic=" + (recMic != null));
                // Remembered for the no-file error message, so the user sees which attempt was
                // recording.
                stepUsed = used;
                // An index of 1 means only the filter was dropped, and 2 or more means quality was
                // lowered. Either way the reason shown comes from the first failure.
                if (t > 0) {
                    String why = first == null ? "" : first.getClass().getSimpleName() + ": " + first.getMessage();
                    filterNote = (filterNote.isEmpty() ? "" : filterNote + " • ")
                            + I.t(t == 1 ? "اتسجل من غير فلتر" : "اتخفضت الجودة")
                            + I.t(" بسبب: ") + why;
                    AppLog.add("rec", "fallback step " + t + " used because " + why);
                }
                break;
              } catch (Throwable ts) {
                // The first failure is kept for the final message; later failures appear only in
                // the log.
                if (first == null) first = ts;
                StackTraceElement[] st = ts.getStackTrace();
                StringBuilder loc = new StringBuilder();
                // Collects at most four stack frames as class:line pairs, with the package prefix
                // removed, for a compact log line.
                for (int k = 0; k < Math.min(4, st.length); k++)
                    loc.append(" @").append(st[k].getClassName().replace("com.tormero.fpsmanager.", ""))
                            .append(":").append(st[k].getLineNumber());
                AppLog.add("rec", "setup step " + t + " failed: " + ts + loc);
                // cleanupSetup releases and nulls every field that setup filled, so the next
                // attempt starts from empty fields.
                cleanupSetup();                          // فشل → نظّف ونجرّب الأبسط (ما يكسر)
                // After the last attempt fails, one exception carries the last and first causes
                // plus their frames. The outer catch turns it into lastError.
                if (t == tries.length - 1) {
                    throw new Exception(I.t("فشل في كل المحاولات، آخر خطوة ") + used + "/" + tries.length
                            + " (" + ts.getClass().getSimpleName() + ": " + ts.getMessage() + ")"
                            + (first != ts && first != null ? I.t(" | أول خطأ: ") + first.getClass().getSimpleName() + ": " + first.getMessage() : "")
                            + loc);
                }
              }
            }

            // حلقة الترميز
            MediaCodec.BufferInfo vi = new MediaCodec.BufferInfo();
            // The muxer waits for an audio track only when an audio encoder exists; otherwise the
            // video format alone starts it.
            audioWanted = audioEncoder != null;
            vFmtMs = 0; vCount = 0; aCount = 0;
            long lastStat = System.currentTimeMillis();
            AppLog.add("rec", "STEP5 encode loop start, audioWanted=" + audioWanted);

            // The 100 ms dequeue timeout makes the loop check stopReq about ten times a second
            // even when the screen is static and no frames arrive.
            while (!stopReq) {
                int idx = videoEncoder.dequeueOutputBuffer(vi, 100000);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // addTrack must come before muxer.start. startMuxIfReady starts the muxer now
                    // if audio is not wanted or its track was already added.
                    synchronized (lock) { vTrack = muxer.addTrack(videoEncoder.getOutputFormat()); vFmtMs = System.currentTimeMillis(); AppLog.add("rec", "STEP6 video format ready, track=" + vTrack); startMuxIfReady(audioWanted); }
                } else if (idx >= 0) {
                    ByteBuffer buf = videoEncoder.getOutputBuffer(idx);
                    // Codec config data is already in the track format passed to addTrack, so its
                    // size is zeroed and it is not written as a sample.
                    if ((vi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) vi.size = 0;
                    // After a resume, frames are skipped until the requested key frame arrives.
                    if (needKey && (vi.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) vi.size = 0;
                    // Output that arrives before the muxer starts or during a pause is dropped,
                    // but the buffer is still released below.
                    if (vi.size > 0 && muxStarted && !paused) {
                        buf.position(vi.offset); buf.limit(vi.offset + vi.size);
                        synchronized (lock) {
                            // Example: with baseUs 1,000,000 and pausedUs 2,000,000, an encoder
                            // time of 10,000,000 is written as 7,000,000.
                            long pts = vi.presentationTimeUs - baseUs - pausedUs;
                            if (pts >= lastV) { // ضمان تصاعدي للفيديو (muxer MP4 يرفض التراجع)
                                vi.presentationTimeUs = pts; lastV = pts;
                                // needKey is cleared only after a key frame is actually written,
                                // so every earlier non-key frame after a resume is skipped.
                                muxer.writeSampleData(vTrack, buf, vi); vCount++; needKey = false;
                            }
                        }
                    }
                    // Every dequeued buffer is released whether written or not; without this the
                    // encoder runs out of output buffers and stalls.
                    videoEncoder.releaseOutputBuffer(idx, false);
                }

                // تشخيص دوري: يوضح أصل المشكلة (الصوت/الفيديو/التراك) في الـ log
                if (System.currentTimeMillis() - lastStat > 4000) {
                    // Logs counters more than four seconds apart, to show whether the muxer
                    // started and whether audio is arriving or silent.
                    lastStat = System.currentTimeMillis();
                    AppLog.add("rec", "STATUS muxStarted=" + muxStarted + " vTrack=" + vTrack
                            + " aTrack=" + aTrack + " videoSamples=" + vCount + " audioSamples=" + aCount
                            + " audioIn=" + audioInBytes + "B nonSilent=" + audioPeak + " paused=" + paused);
                }

                // لو مشفّر الصوت ما أعطى فورمات خلال 3 ثواني من فورمات الفيديو،
                // نبدأ الـ muxer ونكمّل فيديو بلا صوت.
                if (!muxStarted && vTrack >= 0 && audioWanted && aTrack < 0 && vFmtMs > 0
                        && System.currentTimeMillis() - vFmtMs > 3000) {
                    // Starts the muxer with the video track alone. Setting audioWanted false makes
                    // drainAudio skip addTrack, which the muxer rejects once it has started.
                    synchronized (lock) {
                        // Checked again under the lock because the audio thread may have started
                        // the muxer between the outer test and acquiring the lock.
                        if (!muxStarted) {
                            muxer.start(); muxStarted = true; audioWanted = false;
                            audioNote = (audioNote.isEmpty() ? "" : audioNote + " • ")
                                    + I.t("الصوت ما وصلش، اتسجل فيديو بس");
                            AppLog.add("rec", "audio encoder gave no data in 3s, recording video only");
                        }
                    }
                }
            }
            File f = new File(outPath);
            long sz = f.exists() ? f.length() : 0;
            AppLog.add("rec", "file " + outPath + " size=" + sz + " muxStarted=" + muxStarted);
            // A muxer that never started, or an empty file, counts as failure even when no
            // exception was thrown; otherwise the path becomes lastInfo.
            if (!muxStarted || sz == 0) {
                lastError = I.t("التسجيل ما كتبش ملف (الـ muxer ما بدأش). الخطوة: ") + stepUsed
                        + (audioNote.isEmpty() ? "" : " | " + audioNote);
            } else {
                lastInfo = outPath;
            }
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text "null", so that case is left out.
            // Long messages are cut to 320 characters.
            String em = String.valueOf(t.getMessage());
            lastError = I.t("التسجيل فشل: ") + t.getClass().getSimpleName()
                    + (em.equals("null") ? "" : (" - " + (em.length() > 320 ? em.substring(0, 320) : em)));
            AppLog.add("rec", "proj fatal " + t);
        }
        // تنظيف
        stopReq = true; paused = false;
        RecShakeHolder.stop(); RecArm.buzz(this);
        if (overlay != null) overlay.hide();
        // The audio thread is joined first because it still uses audioEncoder, recInt and recMic,
        // which are released below.
        try { if (audioThread != null) audioThread.join(2000); } catch (Throwable ignored) {}
        // The virtual display is released before the encoder so nothing keeps drawing into the
        // encoder's input surface.
        try { if (virtualDisplay != null) virtualDisplay.release(); } catch (Throwable ignored) {}
        try {
            // The GL filter is released on its own thread, where it was created. The wait is
            // bounded at two seconds so a stuck GL thread cannot block shutdown.
            if (glHandler != null && glFilter != null) {
                final java.util.concurrent.CountDownLatch rl = new java.util.concurrent.CountDownLatch(1);
                glHandler.post(() -> { try { glFilter.release(); } catch (Throwable ig) {} rl.countDown(); });
                rl.await(2, java.util.concurrent.TimeUnit.SECONDS);
            }
            if (glThread != null) glThread.quitSafely();
        } catch (Throwable ignored) {}
        // Encoders stop before the muxer, so no drain call is still writing while the muxer
        // closes.
        try { if (videoEncoder != null) { videoEncoder.stop(); videoEncoder.release(); } } catch (Throwable ignored) {}
        try { if (audioEncoder != null) { audioEncoder.stop(); audioEncoder.release(); } } catch (Throwable ignored) {}
        try { if (recInt != null) { recInt.stop(); recInt.release(); } if (recMic != null) { recMic.stop(); recMic.release(); } } catch (Throwable ignored) {}
        try {
            // stop writes the MP4 index, which makes the file playable. Calling it on a muxer that
            // never started throws, hence the muxStarted check.
            if (muxer != null && muxStarted) muxer.stop();
            if (muxer != null) muxer.release();
        } catch (Throwable t) { AppLog.add("rec", "mux stop " + t); }
        try { if (projection != null) projection.stop(); } catch (Throwable ignored) {}
        // يظهر الملف بالمعرض
        try {
            // Registers the new file with the media store so it shows in gallery apps; it is
            // attempted even after a failure.
            android.media.MediaScannerConnection.scanFile(this, new String[]{outPath}, null, null);
        } catch (Throwable ignored) {}
        TouchOpt.end(this);
        // running is cleared last, so a new start command is accepted only after all resources are
        // released.
        inst = null;
        running = false; AppLog.add("rec", "proj done file=" + lastInfo + " err=" + lastError);
        stopForeground(true); stopSelf();
    }

    /**
     * Attempt number that succeeded; volatile because it is read in error text built at the end of
     * work.
     */
    private volatile int stepUsed = 0; // الخطوة اللي نجح فيها الإعداد (للتنبيه)
    /**
     * Diagnostics: vFmtMs is when the video format arrived and drives the three-second audio
     * timeout. audioInBytes and audioPeak are written by the audio thread and read by the status
     * log.
     */
    private volatile long vFmtMs = 0, vCount = 0, aCount = 0, audioInBytes = 0; private volatile int audioPeak = 0;   // وقت وصول فورمات الفيديو + عدّاد العينات للتشخيص
    /**
     * Read by setup to decide whether to probe encoder and display limits instead of using the
     * tier's fixed bitrate and 30 fps.
     */
    private boolean maxQ = false;      // هل هذه المحاولة لأقصى جودة للجهاز

    /**
     * Undoes a partial setup between attempts in the same order as the end of work. It also nulls
     * each field and resets the track state. Only stopReqAudio is raised, so the session itself
     * keeps running for the next attempt.
     */
    private void cleanupSetup() {
        try { if (virtualDisplay != null) virtualDisplay.release(); } catch (Throwable ignored) {} virtualDisplay = null;
        try {
            if (glHandler != null && glFilter != null) {
                final java.util.concurrent.CountDownLatch rl = new java.util.concurrent.CountDownLatch(1);
                final GlFilter gf = glFilter;
                glHandler.post(() -> { try { gf.release(); } catch (Throwable ig) {} rl.countDown(); });
                rl.await(2, java.util.concurrent.TimeUnit.SECONDS);
            }
            if (glThread != null) glThread.quitSafely();
        } catch (Throwable ignored) {}
        glFilter = null; glThread = null; glHandler = null;
        try { if (videoEncoder != null) videoEncoder.stop(); } catch (Throwable ignored) {}
        try { if (videoEncoder != null) videoEncoder.release(); } catch (Throwable ignored) {} videoEncoder = null;
        try { if (audioEncoder != null) audioEncoder.stop(); } catch (Throwable ignored) {}
        try { if (audioEncoder != null) audioEncoder.release(); } catch (Throwable ignored) {} audioEncoder = null;
        try { if (recInt != null) { recInt.stop(); recInt.release(); } } catch (Throwable ignored) {} recInt = null;
        try { if (recMic != null) { recMic.stop(); recMic.release(); } } catch (Throwable ignored) {} recMic = null;
        try { if (muxer != null) muxer.release(); } catch (Throwable ignored) {} muxer = null;
        // Track indices belong to the released muxer, so they go back to -1 before a new muxer is
        // made.
        muxStarted = false; vTrack = -1; aTrack = -1;
        if (audioThread != null) {
            // Ends only the audio loop. It waits up to one second for that loop, and the thread
            // reference is dropped either way.
            stopReqAudio = true;
            try { audioThread.join(1000); } catch (Throwable ignored) {}
            audioThread = null;
        }
    }

    /**
     * Builds one full pipeline for a given short side, bitrate, audio mask and filter choice. Any
     * step may throw, leaving partly filled fields for cleanupSetup to release. The muxer is not
     * started here; that happens once track formats arrive.
     */
    private void setup(int shortTarget, int mbps, int audio, boolean withFilter, String outPath) throws Exception {
        // Cleared first, because a raised flag left by the previous cleanupSetup would end the new
        // audio thread at once.
        stopReqAudio = false;
        // الأبعاد
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
        // Real metrics include the system bars, so the capture covers the whole panel.
        DisplayMetrics real = new DisplayMetrics(); d.getRealMetrics(real);
        // الفلتر الثقيل: نحدّ الضلع القصير بـ 720
        if (withFilter) {
            // A preset with wet above 0 lowers the target to 720 when the target is native (0) or
            // larger than 720.
            if (filterIdx >= 0 && filterIdx < Preset.total() && Preset.byIdx(filterIdx).wet > 0f
                    && (shortTarget == 0 || shortTarget > 720)) {
                AppLog.add("rec", "heavy filter: capped to 720 short side");
                shortTarget = 720;
            }
        }
        int rw = real.widthPixels, rh = real.heightPixels;
        int shortOrig = Math.min(rw, rh);
        int w, h;
        // Example: a 1080x2400 panel with target 720 gives a scale of 2/3 and a size of 720x1600.
        // A target of 0, or one at least the native short side, keeps native size rounded down to
        // multiples of 16, for example 1072x2400.
        if (shortTarget > 0 && shortTarget < shortOrig) {
            float s = shortTarget / (float) shortOrig;
            w = (int) (rw * s) / 16 * 16; h = (int) (rh * s) / 16 * 16;
        } else { w = rw / 16 * 16; h = rh / 16 * 16; } // أصلي

        // The muxer is created first, so a later failure in this method leaves it for cleanupSetup
        // to release.
        muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // ترميز الفيديو
        MediaFormat vf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        // long multiplication keeps the value exact before it is capped or cast.
        long bitrate = (long) mbps * 1_000_000L;
        // في وضع أقصى جودة: البت-ريت والفريم ريت حسب قدرات المشفّر والشاشة
        int fps = 30;
        qualityNote = "";
        if (maxQ) try {
            // A throwaway encoder is created only to read H.264 capabilities and is released at
            // once.
            MediaCodec tmp = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities vc = tmp.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
            tmp.release();
            int maxBr = vc.getBitrateRange().getUpper();
            // Example: an encoder range topping at 100 Mbps gives 40 Mbps; one topping at 25 Mbps
            // gives 25.
            bitrate = Math.min(40_000_000L, maxBr);          // حد أعلى 40 Mbps
            // حدود دقة/فريم ريت المشفّر لهذا الترميز (مو بس بت-ريت)
            double encFps = 30; try { encFps = vc.getSupportedFrameRatesFor(w, h).getUpper(); } catch (Throwable ig) {}
            // معدل تحديث الشاشة؛ الفريم ريت محصور بين 24 و90
            int srr = Math.round(d.getRefreshRate());
            // Example: encoder 120 and display 120 give 90; encoder 60 and display 120 give 60; a
            // 20 Hz result is raised to 24.
            fps = (int) Math.max(24, Math.min(Math.min(encFps, srr), 90));

            qualityNote = w + "x" + h + " • " + fps + I.t("fps (الشاشة ") + srr + I.t("Hz، المشفّر يدعم ") + (int) encFps
                    + ") • " + (bitrate / 1_000_000) + I.t(" Mbps (المشفّر حده ") + (maxBr / 1_000_000) + ")";
            AppLog.add("rec", "max quality: " + qualityNote);
        } catch (Throwable t) { AppLog.add("rec", "max quality caps failed " + t); }
        // Surface input means frames come from a Surface, not from byte buffers.
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitrate);
        vf.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // A key frame every two seconds; resumes and the muxer start also request extra ones.
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface has to be called after configure and before start.
        Surface encSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        // الفلتر المباشر: GlFilter يرسم على سطح المشفّر، والشاشة الافتراضية ترسم على سطحه
        Surface vdSurface = encSurface;
        // With the filter, the virtual display draws into the GlFilter's input surface and the
        // GlFilter renders into the encoder surface; without it the display draws straight into
        // the encoder.
        if (withFilter && filterIdx >= 0 && filterIdx < Preset.total()) {
            final Throwable[] err = { null };
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            glThread = new HandlerThread("rec-gl"); glThread.start();
            glHandler = new Handler(glThread.getLooper());
            // The GlFilter is built and initialized on the GL thread, which then owns its context.
            // err carries any exception back, and the latch bounds the wait at five seconds.
            glHandler.post(() -> {
                try {
                    glFilter = new GlFilter(encSurface, Preset.byIdx(filterIdx), w, h);
                    // Each frame reaching the filter's input is drawn with its own timestamp. A
                    // failure in one frame is only logged, so one bad frame does not end
                    // recording.
                    glFilter.init(w, h, st -> { try { glFilter.drawFrame(st.getTimestamp(), w, h); }
                        catch (Throwable th) { AppLog.add("rec", "live filter frame failed " + th); } }, glHandler);
                } catch (Throwable t) { err[0] = t; }
                latch.countDown();
            });
            latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
            // A thrown error, a timeout with no filter, or a missing input surface all fall back
            // to the plain encoder surface. In that case the attempt records without the filter
            // rather than failing.
            if (err[0] == null && glFilter != null && glFilter.inputSurface() != null) {
                vdSurface = glFilter.inputSurface();
                filterNote = I.t("فلتر مباشر: ") + Preset.byIdx(filterIdx).name;
            } else {
                AppLog.add("rec", "live filter init failed " + err[0]);
                filterNote = I.t("الفلتر المباشر ما اشتغلش، التسجيل عادي (") + err[0] + ")";
                // The half-built filter is released on its GL thread and the thread quits, so a
                // failed filter holds no GL resources.
                try { // نحرر الـ GL thread/context لو فشل
                    final GlFilter gf = glFilter;
                    if (gf != null) {
                        final java.util.concurrent.CountDownLatch rl = new java.util.concurrent.CountDownLatch(1);
                        glHandler.post(() -> { try { gf.release(); } catch (Throwable ignored) {} rl.countDown(); });
                        rl.await(2, java.util.concurrent.TimeUnit.SECONDS);
                    }
                    glThread.quitSafely();
                } catch (Throwable ignored) {}
                glFilter = null; glThread = null; glHandler = null;
            }
        }

        // الشاشة الافتراضية
        virtualDisplay = projection.createVirtualDisplay("rec",
                w, h, real.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                vdSurface, null, null);

        // الصوت (اختياري) — يكمّل الفيديو حتى لو فشل، ويبلّغ عن حالته
        boolean wantAudio = audio != 0;
        // Audio problems never fail setup: a source that cannot initialize is dropped and the
        // outcome is written to audioNote.
        if (wantAudio) {
            AudioFormat af = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
            // Twice the platform minimum, but never below 8192 bytes.
            int bufSize = Math.max(AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, 8192);

            // Internal capture needs API 29 and the projection, and captures only the media, game
            // and unknown usages.
            if ((audio & AUDIO_INTERNAL) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) try {
                android.media.AudioPlaybackCaptureConfiguration cfg = new android.media.AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
                recInt = new AudioRecord.Builder().setAudioFormat(af).setBufferSizeInBytes(bufSize)
                        .setAudioPlaybackCaptureConfig(cfg).build();
                // A recorder that did not reach STATE_INITIALIZED is released and nulled, which
                // counts as that source failing.
                if (recInt.getState() != AudioRecord.STATE_INITIALIZED) { recInt.release(); recInt = null; }
            } catch (Throwable t) { AppLog.add("rec", "internal audio init failed " + t); recInt = null; }
            if ((audio & AUDIO_MIC) != 0) try {
                recMic = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                if (recMic.getState() != AudioRecord.STATE_INITIALIZED) { recMic.release(); recMic = null; }
            } catch (Throwable t) { AppLog.add("rec", "mic init failed " + t); recMic = null; }

            // Builds the note from the requested bits and the surviving recorders, joining the two
            // parts with a bullet only when both sources were requested.
            audioNote = ((audio & AUDIO_INTERNAL) != 0 ? (recInt != null ? I.t("صوت داخلي شغّال") : I.t("الصوت الداخلي ما اشتغلش")) : "")
                    + ((audio & AUDIO_INTERNAL) != 0 && (audio & AUDIO_MIC) != 0 ? " • " : "")
                    + ((audio & AUDIO_MIC) != 0 ? (recMic != null ? I.t("المايك شغّال") : I.t("المايك ما اشتغلش (اسمح بإذن المايك)")) : "");
            AppLog.add("rec", "audio: " + audioNote);

            // The encoder and thread exist only when at least one source works; otherwise
            // audioEncoder stays null and work records video only.
            if (recInt != null || recMic != null) {
                // Mono 44.1 kHz AAC-LC at 96 kbps, matching the PCM format both recorders use, so
                // the mixed bytes need no conversion.
                MediaFormat aacFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
                aacFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
                aacFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufSize);
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
                // Capture begins after the encoder starts, so the audio loop's first reads have
                // input buffers to go into.
                if (recInt != null) recInt.startRecording();
                if (recMic != null) recMic.startRecording();
                audioWanted = true;
                audioThread = new Thread(this::audioLoop);
                audioThread.start();
                AppLog.add("rec", "STEP4b audio encoder + thread started");
            }
        }
    }

    private Thread audioThread;
    private volatile boolean audioWanted = false;
    private volatile boolean stopReqAudio = false;
    private volatile boolean needKey = false;   // set on resume until a key frame is written

    /**
     * Pause bookkeeping. Example: a pause at 5,000,000 µs and a resume at 8,000,000 µs add
     * 3,000,000 to pausedUs, so output timestamps continue near five seconds without a gap.
     */
    private void setPaused(boolean p) {
        synchronized (lock) {
            // Setting the same state twice is a no-op, so repeated presses do not distort
            // pausedUs.
            if (p == paused) return;
            long now = System.nanoTime() / 1000;
            if (p) { pauseStartUs = now; }
            else { pausedUs += now - pauseStartUs; needKey = true; }
            paused = p;
        }
        // Frames encoded during the pause were dropped, so the resume needs a new key frame.
        if (!p) try {
            android.os.Bundle b = new android.os.Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoEncoder.setParameters(b);
        } catch (Throwable ignored) {}
        // The overlay, the log and the notification labels are updated outside the lock.
        if (overlay != null) overlay.setPaused(p);
        AppLog.add("rec", p ? "paused" : "resumed");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(80,
                notif(I.t(p ? "التسجيل متوقف مؤقتا" : "التسجيل شغّال")));
    }

    // نبدأ الماكسر بعد وصول format الفيديو (+ الصوت لو مطلوب)
    private void startMuxIfReady(boolean needAudio) {
        // Reached only from code that holds lock, from both the video and the audio threads, so
        // the check and the start happen together.
        if (muxStarted || vTrack < 0) return;
        if (needAudio && aTrack < 0) return;
        muxer.start(); muxStarted = true;
        AppLog.add("rec", "STEP7 muxer started (audioTrack=" + aTrack + ")");
        // نطلب فريم مفتاحي فوراً
        try {
            // Asks for an immediate key frame, so the first frames written after the muxer starts
            // can be decoded without an earlier reference.
            android.os.Bundle b = new android.os.Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoEncoder.setParameters(b);
        } catch (Throwable ignored) {}
    }

    /**
     * Audio thread. It reads from one or both recorders, mixes, tracks level statistics, feeds the
     * AAC encoder with monotonic timestamps, and drains encoded output into the muxer. It exits on
     * stopReq or stopReqAudio.
     */
    private void audioLoop() {
        byte[] ib = new byte[4096], mb = new byte[4096];
        MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
        long t0 = System.nanoTime();
        while (!stopReq && !stopReqAudio) {
            // Each read returns a byte count or a negative error code; a missing recorder counts
            // as 0 bytes.
            int ni = recInt != null ? recInt.read(ib, 0, ib.length) : 0;
            int nm = recMic != null ? recMic.read(mb, 0, mb.length) : 0;
            byte[] src; int len;
            if (recInt != null && recMic != null) {
                // نمزج المصدرين بالطول الأقصر
                len = Math.min(Math.max(ni, 0), Math.max(nm, 0));
                if (len > 0) {
                    for (int q = 0; q + 1 < len; q += 2) {
                        // Samples are 16-bit little-endian. Example: 20000 plus 20000 gives 40000,
                        // which is clipped to 32767.
                        short a = (short) (ib[q] & 0xff | ib[q + 1] << 8);
                        short b = (short) (mb[q] & 0xff | mb[q + 1] << 8);
                        int s = a + b; s = s > 32767 ? 32767 : (s < -32768 ? -32768 : s);
                        ib[q] = (byte) s; ib[q + 1] = (byte) (s >> 8);
                    } // المزج في buffer الداخلي مع قص على حدود 16-bit
                    // When only one recorder returned data, that one recorder's buffer is used
                    // without mixing.
                    src = ib;
                } else { len = Math.max(ni, nm); src = ni >= nm ? ib : mb; }
            } else if (recInt != null) { src = ib; len = ni; }
            else { src = mb; len = nm; }
            if (len <= 0 || paused) continue; // وقت الإيقاف ما نكتب — pausedUs يبقى دقيق
            { for (int q = 0; q + 1 < len; q += 2) { int s = Math.abs((short)(src[q] & 0xff | src[q + 1] << 8)); if (s > audioPeak) audioPeak = s; } audioInBytes += len; }

            // Waits up to 10 ms for an input buffer; if none is free, this chunk is dropped.
            int idx = audioEncoder.dequeueInputBuffer(10000);
            if (idx >= 0) {
                ByteBuffer b = audioEncoder.getInputBuffer(idx); b.clear();
                b.put(src, 0, len);
                // Uses the same time base as the video. The max with lastA keeps timestamps from
                // going backwards, and lastA is then moved up to at least the current time.
                audioEncoder.queueInputBuffer(idx, 0, len,
                        Math.max(lastA, (System.nanoTime() / 1000) - baseUs - pausedUs), 0);
                lastA = Math.max(lastA, (System.nanoTime() / 1000) - baseUs - pausedUs);
            }
            // Drains after each chunk so encoded output never piles up inside the encoder.
            drainAudio(ai);
        }
    }

    /**
     * Moves every ready encoder output into the muxer without blocking. A zero timeout makes any
     * negative status, including try-again-later, end the call.
     */
    private void drainAudio(MediaCodec.BufferInfo ai) {
        while (true) {
            int idx = audioEncoder.dequeueOutputBuffer(ai, 0);
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (lock) {
                    // The audio track is added only before the muxer starts and while audio is
                    // still wanted. After the video-only fallback, the format is ignored and later
                    // output is released without writing.
                    if (!muxStarted && audioWanted) {
                        aTrack = muxer.addTrack(audioEncoder.getOutputFormat());
                        AppLog.add("rec", "STEP6 audio format ready, track=" + aTrack);
                        startMuxIfReady(true);
                    }
                }
            }
            else if (idx >= 0) {
                ByteBuffer b = audioEncoder.getOutputBuffer(idx);
                // Codec config bytes are already in the track format, so they are skipped like the
                // video ones.
                if ((ai.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) ai.size = 0;
                if (ai.size > 0 && muxStarted && aTrack >= 0) {
                    b.position(ai.offset); b.limit(ai.offset + ai.size);
                    synchronized (lock) {
                        try {
                            // A failed write is ignored so the audio thread keeps running.
                            muxer.writeSampleData(aTrack, b, ai); aCount++;
                        } catch (Throwable ignored) {}
                    }
                }
                // Always released so the encoder keeps free output buffers.
                audioEncoder.releaseOutputBuffer(idx, false);
            } else return;
        }
    }
}
