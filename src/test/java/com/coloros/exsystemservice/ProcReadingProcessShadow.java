/*
 * Gives Process.readProcLines and Process.readProcFile real values from this machine's /proc
 * files. Both read the whole file as text: the first copies the number after each matching label,
 * and the second walks the text field by field as the format array directs, filling the output
 * arrays in order.
 */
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
    /**
     * Any read error, such as an absent file, gives null.
     */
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
        // An unreadable file leaves outSizes as it was.
        if (text == null) {
            return;
        }
        for (String line : text.split("\n")) {
            for (int f = 0; f < reqFields.length; f++) {
                if (line.startsWith(reqFields[f])) {
                    // For the line "MemTotal:  1024 kB" and label "MemTotal:", the first token
                    // after the label, 1024, is stored; a later matching line overwrites it.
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
        int i = 0;
        int di = 0;
        for (int mode : format) {
            // An unreadable file, or text running out before the format does, returns false;
            // outputs written so far stay.
            if (text == null || i >= text.length()) {
                return false;
            }
            char term = (char) (mode & Process.PROC_TERM_MASK);
            boolean parens = (mode & Process.PROC_PARENS) != 0;
            // A parenthesised field runs from just past the current position to the last ')' in
            // the file, so a name that itself contains ')' stays whole.
            int start = parens ? i + 1 : i;
            int end = parens ? text.lastIndexOf(')') : text.indexOf(term, i);
            end = end < 0 ? text.length() : end;
            i = parens ? end + 1 : end;
            // Steps past the terminator; with PROC_COMBINE, repeated terminators are skipped too,
            // so "1   2" with a space terminator gives two fields.
            do {
                i++;
            } while ((mode & Process.PROC_COMBINE) != 0 && i < text.length() && text.charAt(i) == term);
            String field = text.substring(start, end);
            if ((mode & Process.PROC_OUT_STRING) != 0) {
                outStrings[di] = field;
            }
            if ((mode & Process.PROC_OUT_LONG) != 0) {
                outLongs[di] = Long.parseLong(field.trim());
            }
            // Only fields with an output take an output slot, so skipped fields do not advance the
            // index.
            if ((mode & (Process.PROC_OUT_STRING | Process.PROC_OUT_LONG)) != 0) {
                di++;
            }
        }
        return true;
    }
}
