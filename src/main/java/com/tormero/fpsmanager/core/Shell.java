/*
 * Runs one shell command string and returns a ShellResult; implementations may throw.
 */
package com.tormero.fpsmanager.core;

/**
 * الواجهة اللي تمر منها كل أوامر الشل.
 */
public interface Shell {
    ShellResult run(String command) throws Exception;
}
