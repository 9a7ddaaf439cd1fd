/*
 * Small file helpers over string paths: pick an app storage directory, read a file whole as text,
 * overwrite it with text, delete it and test that it exists. The two readers differ on failure.
 * readFile returns null for a missing or unreadable file and rethrows read errors. readFileStrict
 * throws when the file cannot be opened and returns an empty string when reading fails midway.
 */
package com.tencent.kgvmp.util;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {
    private static final String tag = Constants.tag;

    public static String getExternalFilesPath(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the app's
        // internal files directory is used instead.
        File dir = ctx.getExternalFilesDir("");
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        return dir.getPath();
    }

    private static String readStream(InputStream in) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        StringBuilder result = new StringBuilder();
        String line;
        // readLine strips line endings, so each line is re-terminated with "\n". For example,
        // "a\r\nb" comes back as "a\nb\n".
        while ((line = reader.readLine()) != null) {
            result.append(line);
            result.append("\n");
        }
        reader.close();
        return result.toString();
    }

    public static String readFile(final String fPath) throws IOException {
        File file = new File(fPath);
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        FileInputStream fIn = new FileInputStream(file);
        byte[] buf = new byte[1024];
        int rLength = 0;
        // The bytes are decoded once, so a character split across two reads stays whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // read returns -1 at end of file, which ends the loop.
            while ((rLength = fIn.read(buf)) > 0) {
                out.write(buf, 0, rLength);
            }
        } catch(Exception e) {
            LogUtil.debug(tag, "FileUtil:readFile: exception.");
            throw e;
        } finally {
            fIn.close();
        }
        // Decoded with the platform default charset.
        return out.toString();
    }

    public static void saveFile(final String fPath, final String content) throws IOException{
        // Truncates an existing file. Write errors are logged and thrown, as open and close
        // errors are.
        FileOutputStream fOut = new FileOutputStream(fPath);
        try {
            // getBytes uses the platform default charset, the same one readFile decodes with.
            fOut.write(content.getBytes());
        } catch(Exception e) {
            LogUtil.debug(tag, "FileUtil:saveFile: exception.");
            throw e;
        } finally {
            fOut.close();
        }
    }

    /** Deletes the file at path; false when there is none or it cannot be deleted. */
    public static boolean delete(final String path) {
        return path != null && new File(path).delete();
    }

    public static String readFileStrict(final String fPath) throws IOException {
        File file = new File(fPath);
        FileInputStream in = new FileInputStream(file);
        String content = "";
        try {
            // On a read failure the stack trace is printed and content stays "", the same result
            // as for an empty file.
            content = readStream(in);
        } catch(Exception e) {
            e.printStackTrace();
        }
        in.close();
        return content;
    }

    public static boolean fileExists(final String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

}
