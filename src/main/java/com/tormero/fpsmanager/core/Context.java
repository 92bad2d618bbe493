/*
 * Holds the state shared by Pipeline steps: a fixed shell, logger, Android context, game package
 * and private work directory. Steps fill in the mutable fields as they run. Helpers build the
 * game's storage paths and quote paths for shell commands.
 */
package com.tormero.fpsmanager.core;

import java.io.File;

/** السياق المشترك بين الخطوات — يحمل كل شيء محسوب أثناء التنفيذ */
public class Context {
    public final Shell shell;
    public final Logger log;
    public final android.content.Context app;
    public final String gamePkg;
    public final File workDir; // مجلد كتابة التطبيق الخاص

    public String model = "";
    public String pakName = "game_patch_4.7.0.21753.pak"; // اسم ملف الباتش
    public File pakFile;

    public Context(Shell shell, Logger log, android.content.Context app,
                   String gamePkg, File workDir) {
        this.shell = shell;
        this.log = log;
        this.app = app;
        this.gamePkg = gamePkg;
        this.workDir = workDir;
    }

    /**
     * Every game path is built from gamePkg under shared external storage, so a null package
     * produces a path containing "null".
     */
    public String gameFiles() { return "/sdcard/Android/data/" + gamePkg + "/files"; }
    public String pakDir()    { return gameFiles() + "/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Paks"; }
    public String savedDir()  { return gameFiles() + "/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved"; }
    public String backupDir() { return workDir.getAbsolutePath() + "/backup"; }

    /** تهريب مسار لوضعه آمناً داخل أوامر الـ shell */
    public static String q(String path) {
        // Wraps the path in single quotes and turns each inner quote into close, escaped quote,
        // reopen; for example it's becomes 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }
}
