package com.tormero.fpsmanager.core;

/** نتيجة أمر شل: كود الخروج والمخرجات (مقصوصة، ومش null أبداً). */
public final class ShellResult {
    public final int exit;
    public final String out;
    public final String err;

    public ShellResult(int exit, String out, String err) {
        this.exit = exit;
        this.out = out == null ? "" : out.trim();
        this.err = err == null ? "" : err.trim();
    }

    public boolean ok() { return exit == 0; }
}
