/*
 * Opens a directory in the desktop file browser on macOS or Windows by starting an external
 * process. The OS is detected once from os.name when the class loads. openFolder returns false,
 * without throwing, on any of these: an unsupported OS, a missing path, a non-directory, a
 * canonical-path failure or a process start failure.
 */
package com.fc2.pow2p.pgnet.util;

import java.io.File;
import java.io.IOException;

public class PGNetFolderOpener {
    private static boolean mac;
    private static boolean win;

    static {
        String os = System.getProperty("os.name").toLowerCase();
        // Tested before "win", so a name containing both is treated as mac.
        if (os.indexOf("mac") >= 0) {
            mac = true;
            win = false;
        } else {
            mac = false;
            if (os.indexOf("win") >= 0) {
                win = true;
            } else {
                win = false;
            }
        }
    }

    public static boolean isAvailable() {
        if (!mac && !win) {
            return false;
        }
        return true;
    }

    public static boolean openFolder(String folder) {
        if (!isAvailable()) {
            return false;
        }
        File f = new File(folder);
        if (!f.exists()) {
            return false;
        }
        if (!f.isDirectory()) {
            return false;
        }
        String canPath;
        try {
            canPath = f.getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        Runtime rt = Runtime.getRuntime();
        String command;
        if (mac) {
            command = "open";
        } else if (win) {
            command = "explorer.exe";
        } else {
            throw new IllegalStateException();
        }
        // Passing the command and path as separate elements keeps a path with spaces as one
        // argument, with no shell parsing.
        String[] arguments = new String[] {command, canPath};
        try {
            rt.exec(arguments);
        } catch (IOException e) {
            return false;
        }
        // True only means the process started; its exit status is not awaited.
        return true;
    }
}
