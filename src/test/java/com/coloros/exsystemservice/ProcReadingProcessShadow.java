package com.coloros.exsystemservice;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host behaviour: Android's Process reads /proc files natively; Robolectric leaves those readers
 * empty. This one reads them from this machine (killProcess stays Robolectric's record).
 */
@Implements(Process.class)
public class ProcReadingProcessShadow extends ShadowProcess {
    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Each line that starts with a requested label gives the number after it. */
    @Implementation
    protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
        String text = read(path);
        if (text == null) {
            return;
        }
        for (String line : text.split("\n")) {
            for (int f = 0; f < reqFields.length; f++) {
                if (line.startsWith(reqFields[f])) {
                    String value = line.substring(reqFields[f].length()).trim().split("\\s+")[0];
                    outSizes[f] = Long.parseLong(value);
                }
            }
        }
    }

    /** Splits the file into fields as the format says (terminator, parens, combine, outputs). */
    @Implementation
    protected static boolean readProcFile(String file, int[] format, String[] outStrings, long[] outLongs,
            float[] outFloats) {
        String text = read(file);
        if (text == null) {
            return false;
        }
        int i = 0;
        int di = 0;
        for (int mode : format) {
            char term = (char) (mode & Process.PROC_TERM_MASK);
            if (i >= text.length()) {
                return false;
            }
            int start = i;
            int end;
            if ((mode & Process.PROC_PARENS) != 0) {
                start = i + 1;
                end = text.lastIndexOf(')');
                i = end + 1;
            } else {
                while (i < text.length() && text.charAt(i) != term) {
                    i++;
                }
                end = i;
            }
            if (i < text.length() && text.charAt(i) == term) {
                i++;
            }
            if ((mode & Process.PROC_COMBINE) != 0) {
                while (i < text.length() && text.charAt(i) == term) {
                    i++;
                }
            }
            String field = text.substring(start, end);
            if ((mode & Process.PROC_OUT_STRING) != 0 && outStrings != null) {
                outStrings[di] = field;
            }
            if ((mode & Process.PROC_OUT_LONG) != 0 && outLongs != null) {
                outLongs[di] = (mode & Process.PROC_CHAR) != 0 ? field.charAt(0) : Long.parseLong(field.trim());
            }
            if ((mode & Process.PROC_OUT_FLOAT) != 0 && outFloats != null) {
                outFloats[di] = Float.parseFloat(field.trim());
            }
            if ((mode & (Process.PROC_OUT_STRING | Process.PROC_OUT_LONG | Process.PROC_OUT_FLOAT)) != 0) {
                di++;
            }
        }
        return true;
    }
}
