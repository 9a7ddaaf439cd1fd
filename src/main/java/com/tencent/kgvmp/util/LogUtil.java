/*
 * Logs messages to logcat and, once openLogFile succeeds, also appends them with a timestamp to a
 * file. A message passes when the static logLevel is at least the android.util.Log constant for
 * its severity, or whenever file logging is on. The default of 1 is below Log.VERBOSE (2), so
 * nothing is emitted until setLogLevel raises it or a log file is opened. The file stream and the
 * enabled flag are static state set by openLogFile and used by writeToFile.
 */
package com.tencent.kgvmp.util;

import android.util.Log;

import com.tencent.kgvmp.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LogUtil {

    private static int logLevel = 1; //default level (1)

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static FileOutputStream logStream = null;
    private static boolean fileLogEnabled = false;

    public static void verbose(String tag, String msg) {
        if (logLevel >= Log.VERBOSE || fileLogEnabled) {
            if(msg == null) {
                msg = "";
            }
            if (fileLogEnabled) {
                // Each file line reads "time tag : msg" and ends in a newline, with the time
                // formatted by TimeFormat.
                writeToFile(TimeFormat.format(TimeFormat.TimePattern.PATTERN2.getPattern()) + " " + tag + " : " + msg + "\n");
            }
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (logLevel >= Log.DEBUG || fileLogEnabled) {
            if(msg == null) {
                msg = "";
            }
            if (fileLogEnabled) {
                writeToFile(TimeFormat.format(TimeFormat.TimePattern.PATTERN2.getPattern()) + " " + tag + " : " + msg + "\n");
            }
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel >= Log.INFO || fileLogEnabled) {
            if(msg == null) {
                msg = "";
            }
            if (fileLogEnabled) {
                writeToFile(TimeFormat.format(TimeFormat.TimePattern.PATTERN2.getPattern()) + " " + tag + " : " + msg + "\n");
            }
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel >= Log.ERROR || fileLogEnabled) {
            if(msg == null) {
                msg = "";
            }
            if (fileLogEnabled) {
                writeToFile(TimeFormat.format(TimeFormat.TimePattern.PATTERN2.getPattern()) + " " + tag + " : " + msg + "\n");
            }
            Log.e(tag, msg);
        }
    }

    public static void printMap(String tag, HashMap<String,String> map) {
        // Each entry goes through debug under Constants.tag, prefixed with the given tag, in the
        // HashMap's unspecified order.
        if (logLevel >= Log.DEBUG || fileLogEnabled) {
            Set<Map.Entry<String, String>> set = map.entrySet();
            Iterator<Map.Entry<String, String>> iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> e = iter.next();
                debug(Constants.tag, tag + ": key: " + e.getKey() + " , value: " + e.getValue());
            }
        }
    }

    public static boolean openLogFile(String fPath) {
        if (fPath == null) {
            return false;
        }
        File logFile = new File(fPath);
        // Only an existing, readable file turns file logging on. Otherwise the current state is
        // returned unchanged, so an earlier successful open stays active.
        if (!logFile.exists() || !logFile.canRead()) {
            return fileLogEnabled;
        }
        fileLogEnabled = true;
        try {
            // A file larger than 10 MiB (10,485,760 bytes) is deleted and recreated empty before
            // appending begins.
            if(logFile.length() > (1024 * 1024 * 10)) {
                logFile.delete();
                logFile.createNewFile();
            }
            logStream = new FileOutputStream(logFile, true);
        } catch (Exception e) {
            e.printStackTrace();
            // The flag was set before the stream existed, so it is cleared again when opening
            // fails.
            fileLogEnabled = false;
        }
        return fileLogEnabled;
    }

    private static void writeToFile(String msg) {
        try {
            if(logStream != null) {
                // Write errors are printed and dropped rather than thrown to the code that logged.
                logStream.write(msg.getBytes());
                logStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
