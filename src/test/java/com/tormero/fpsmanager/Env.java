package com.tormero.fpsmanager;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;

/**
 * Test environment, as the installer and the start set it up: the app's nativeLibraryDir is the
 * phone stand-in (stubs/device), License talks to the refusing licence stand-in and the phone's
 * packages are installed.
 */
public final class Env {
    private static int licencePort;
    private static Process licence;

    public static File root() { return new File(System.getProperty("basedir", ".")).getAbsoluteFile(); }

    public static Application app() {
        Application a = RuntimeEnvironment.getApplication();
        a.getApplicationInfo().nativeLibraryDir = new File(root(), "stubs/device").getAbsolutePath();
        startLicence();
        startNet();
        a.getSharedPreferences("license", 0).edit().putString("url", "http://127.0.0.1:" + licencePort).commit();
        install(a);
        return a;
    }

    /** The phone's installed packages (its state's `packages`, made by phone.sh) in the app's PackageManager, as the phone has them. */
    static void install(Application a) {
        try {
            new ProcessBuilder("bash", "-c", ". \"$0\"", new File(root(), "stubs/device/phone.sh").getPath()).inheritIO().start().waitFor();
            for (String line : java.nio.file.Files.readAllLines(new File(phone(), "packages").toPath())) {
                String[] f = line.split(" ");   // pkg uid [sys]
                PackageInfo p = new PackageInfo();
                p.packageName = f[0];
                if (f.length < 2 || p.packageName.equals(a.getPackageName())) continue;
                p.applicationInfo = new ApplicationInfo();
                p.applicationInfo.packageName = p.packageName;
                p.applicationInfo.uid = Integer.parseInt(f[1]);
                org.robolectric.Shadows.shadowOf(a.getPackageManager()).installPackage(p);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The phone stand-in's state folder (surefire sets PHONE_STATE to <buildDir>/phone). */
    public static File phone() {
        String s = System.getenv("PHONE_STATE");
        return s != null ? new File(s) : new File(root(), "stubs/device/state");
    }

    /** Writes one file of the phone's state, e.g. phone("front", "com.tencent.ig"). */
    public static void phone(String rel, String content) {
        try {
            File f = new File(phone(), rel);
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static synchronized void startLicence() {
        if (licence != null && licence.isAlive()) return;
        try {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { licencePort = s.getLocalPort(); }
            licence = new ProcessBuilder("python3", new File(root(), "stubs/licence/server.py").getPath(),
                    String.valueOf(licencePort)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(licence::destroy));
            for (int i = 0; i < 50 && !open(licencePort); i++) Thread.sleep(100);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The internet's stand-in (stubs/net/start.sh: setup once, HTTPS on 443 and 8080, DNS on 53). */
    private static boolean netUp;

    static synchronized void startNet() {
        if (netUp) return;   // start.sh makes its files once and starts only what is not answering
        netUp = true;
        try {
            if (new ProcessBuilder("bash", new File(root(), "stubs/net/start.sh").getPath()).inheritIO().start().waitFor() != 0)
                throw new IllegalStateException("stubs/net/start.sh failed");
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
    }
}
