/*
 * Stores a string list under a key in the shared config store, and reads or overwrites UTF-8 text
 * files. Failures are logged, not thrown, so callers get null or partial results instead of an
 * exception.
 */
package com.coloros.appmanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.util.OplusCommonConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AppManagerFileUtils {
    public static void persistList(String key, List<String> list) {
        if (list == null) {
            Log.d("AppManager.ColorAppManagerFileUtils", "list is empty!");
            return;
        }
        Bundle bundle = new Bundle();
        // putStringArrayList needs an ArrayList, so the list is copied into one.
        bundle.putStringArrayList(key, new ArrayList<>(list));
        Log.d("AppManager.ColorAppManagerFileUtils", "the appManager persist list: " + list);
        OplusCommonConfig.getInstance().putConfigInfo(key, bundle, 1);
    }

    public static String readFile(String path) {
        // Null means the path is empty or the file is absent; an existing empty file yields "".
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        StringBuilder result = new StringBuilder();
        if (file.exists()) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader bufReader = null;

            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                bufReader = new BufferedReader(isr);
                String readText;
                while ((readText = bufReader.readLine()) != null) {
                    // readLine strips \n and \r\n, and each line gets \n back, so "a\r\nb" reads
                    // as "a\nb\n".
                    result.append(readText + "\n");
                }
            } catch (IOException e1) {
                Log.e("AppManager.ColorAppManagerFileUtils", "read " + path + " failed " + e1.getLocalizedMessage());
            } finally {
                try {
                    // The outermost reader is closed first, which also closes the streams it
                    // wraps.
                    if (bufReader != null) bufReader.close();
                    if (isr != null) isr.close();
                    if (fis != null) fis.close();
                } catch (IOException ignored) {

                }
            }

            return result.toString();
        }
        return null;
    }

    public static boolean fileExists(String path) {
        // A null path throws NullPointerException from the File constructor.
        File file = new File(path);
        return file.exists();
    }

    public static void writeFile(String string, String path) {
        File file = new File(path);
        BufferedWriter bufWriter = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos;
        try {
            if (!file.exists()) { // new file
                // mkdirs then createNewFile make missing parent folders. With no parent,
                // FileOutputStream below still creates the file.
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            }
            // Existing content is truncated. Because of the trailing \n, writeFile("x") followed
            // by readFile returns "x\n".
            fos = new FileOutputStream(file); // overwrite file
            osw = new OutputStreamWriter(fos, "UTF-8");
            bufWriter = new BufferedWriter(osw);
            bufWriter.write(string + "\n");
        } catch (IOException e) {
            Log.e("AppManager.ColorAppManagerFileUtils", "writeToFile error: " + e);
        } finally {
            try {
                if (bufWriter != null) bufWriter.close();
                if (osw != null) osw.close();
            } catch (IOException e2) {
                Log.e("AppManager.ColorAppManagerFileUtils", "writeToFile error " + e2);
            }
        }
    }
}
