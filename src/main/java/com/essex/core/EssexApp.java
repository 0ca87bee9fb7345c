package com.essex.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * Application-wide values, set by the application before its controller is made, and helpers
 * that hand files and links to the desktop.
 */
public class EssexApp {
    public static String appVersion;
    public static String appDetailName;
    public static String logPath;
    public static Logger logger;
    public static EssexSettings settings;

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Get extension of a file
     * @param path file path or name
     * @return extension without its dot, or null when the name has none
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');

        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * Compare two dot-separated versions number by number, a missing number counting as 0.
     * @return above 0 when a is newer, below 0 when b is newer, 0 when they are equal
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");

        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                                       i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) return diff;
        }

        return 0;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));

        return writer.toString();
    }

    /**
     * @return true when an existing file can't be opened and locked for writing
     */
    public static boolean isFileLocked(File file) {
        if (!file.exists()) return false;

        try (RandomAccessFile access = new RandomAccessFile(file, "rw");
             FileLock lock = access.getChannel().tryLock()) {
            return lock == null;
        } catch (Exception e) {
            return true;
        }
    }

    public static void systemOpenFile(File file) {
        open(file.getAbsolutePath());
    }

    public static void openWebpage(String url) {
        open(url);
    }

    public static void openEmailClient(String email) {
        open("mailto:" + email);
    }

    /**
     * Hand a file, a link or an e-mail address to the desktop. A failure is logged.
     */
    private static void open(String target) {
        String[] command = {"xdg-open", target};

        if (isWindows()) {
            command = new String[]{"cmd", "/c", "start", "", target};
        } else if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
            command = new String[]{"open", target};
        }

        try {
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            logger.error("Can't open " + target + ": " + getStackTrace(e));
        }
    }
}
