/*
 * Fetches the patch for this device by posting its model to a fixed server and streaming the reply
 * into staged.pak in workDir, hashing it with SHA-256 as it goes. c.model must already be set, and
 * PathModule fills it. A non-200 status, a body under 100,000 bytes, or one shorter than the
 * announced Content-Length fails the step. c.pakFile, which InstallModule reads, is set only on
 * success.
 */
package com.tormero.fpsmanager.modules;

import com.tormero.fpsmanager.I;
import com.tormero.fpsmanager.core.Context;
import com.tormero.fpsmanager.core.Step;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

// الموبايل هو اللي بينزل الباتش مباشرة من السيرفر.
public class DownloadModule implements Step {
    @Override
    public String name() { return I.t("تحميل الباتش"); }

    @Override
    public StepResult run(Context c) {
        HttpURLConnection conn = null;
        try {
            c.workDir.mkdirs();
            File out = new File(c.workDir, "staged.pak");
            // A staged.pak left by an earlier run is removed first, so it is never taken as this
            // download's result.
            if (out.exists()) out.delete();

            conn = (HttpURLConnection) new URL("https://patch-server.example/endpoint").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            // Double quotes are stripped so the model cannot break the hand-built JSON; for
            // example, Pixel "7" is sent as {"model":"Pixel 7"}.
            byte[] body = ("{\"model\":\"" + c.model.replace("\"", "") + "\"}").getBytes("UTF-8");
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }

            int code = conn.getResponseCode();
            c.log.log("download", "HTTP " + code + " type=" + conn.getContentType() + " len=" + conn.getContentLength());
            if (code != 200) return StepResult.fail(I.t("السيرفر رد ") + code);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                // read returns -1 at end of stream, and total counts the bytes written, which the
                // size checks below rely on.
                while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); md.update(buf, 0, n); total += n; }
            }
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256; the
            // hash is only logged, never compared.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            c.log.log("download", "size=" + total + " sha256=" + hex);
            if (total < 100_000) return StepResult.fail(I.t("الملف صغير جداً (") + total + I.t(" بايت)، غالباً مش باتش"));
            long clen = conn.getContentLength();
            // An unknown length (-1) skips this check, while for example clen 5,000,000 against
            // total 3,200,000 fails as incomplete.
            if (clen > 0 && clen != total) return StepResult.fail(I.t("التحميل ناقص: ") + total + I.t(" من ") + clen);

            c.pakFile = out;
            return StepResult.ok(I.t("تم تحميل ") + total + I.t(" بايت"));
        } catch (Exception e) {
            return StepResult.fail(I.t("فشل التحميل: ") + e);
        } finally {
            // disconnect runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }
}
