/*
 * Reads battery figures from sysfs text files: the charge level, the full charge capacity and the
 * remaining charge. getBatteryRemaining reads the remaining-charge file and, when that read fails,
 * estimates the value from the other two readers, taking capacity from the PowerProfile if the
 * capacity file gives nothing usable. Each reader opens its file, parses the first or last line as
 * an integer and closes the reader in a finally block; the static debug flag only adds logging.
 */
package com.coloros.exsystemservice.powermonitor;

import android.content.Context;
import android.util.Slog;

import com.android.internal.os.PowerProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BatteryUtils {

    private static final String TAG = "OppoPowerMonitor_Utils";

    public static boolean debug = false;

    public static int getBatteryLevel(Context context) {
        // Returns -1 when the file is missing, cannot be read or is empty; only the first line is
        // parsed.
        int val = -1;
        File file = new File("/sys/class/power_supply/battery/capacity");
        if(!file.exists()) {
            Slog.d(TAG, "/sys/class/power_supply/battery/capacity not exists");
            return val;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));

            String str;

            if((str = br.readLine()) != null) {
                if(debug) Slog.d(TAG, "getBatteryLevel readLine :" + str);
                val = Integer.parseInt(str);
            }
        } catch (IOException e) {
            Slog.d(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Slog.d(TAG, "readFileByLines io close exception :" + e.getMessage());
            }
        }

        return val;
    }

    public static int getBatteryFcc() {
        int fcc = -1;
        File file = new File("/sys/class/power_supply/battery/batt_fcc");
        if(!file.exists()) {
            Slog.d(TAG, "/sys/class/power_supply/battery/batt_fcc not exists");
            return fcc;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));

            String str;

            if((str = br.readLine()) != null) {
                if(debug) Slog.d(TAG, "getBatteryFcc readLine :" + str);
                fcc = Integer.parseInt(str);
            }
        } catch (IOException e) {
            Slog.d(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Slog.d(TAG, "readFileByLines io close exception :" + e.getMessage());
            }
        }

        return fcc;
    }

    /**
     * Prefers the power_supply path and falls back to the oplus_chg path; returns null when
     * neither exists, which getBatteryRemaining turns into 0.
     */
    private static File getBatteryRmFile() {
        File fileRm = new File("/sys/class/power_supply/battery/batt_rm");
        File fileRmOld = new File("/sys/class/oplus_chg/battery/battery_rm");
        if(fileRm.exists()) {
            return fileRm;
        }

        if(fileRmOld.exists()) {
            return fileRmOld;
        }

        Slog.d(TAG, "battery capacity file not exist!");
        return null;
    }

    public static int getBatteryRemaining(Context context) {
        // Stays 0 when no file exists or the file has no non-empty line; any read or parse failure
        // sets it to -1, which triggers the estimate below.
        int rm = 0;

        File file = getBatteryRmFile();
        if(file == null) {
            return rm;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            // Reads every line, so the last non-empty line wins.
            while ((line = br.readLine()) != null) {
                if (line.length() != 0) {
                    rm = Integer.parseInt(line.trim());
                }
            }
        } catch (FileNotFoundException e) {
            rm = -1;
            e.printStackTrace();
        } catch (IOException e) {
            rm = -1;
            e.printStackTrace();
        } catch (NumberFormatException e) {
            rm = -1;
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (rm == -1) {
            int fcc = getBatteryFcc();
            // A missing or non-positive capacity falls back to the PowerProfile battery capacity.
            if(fcc <= 0) {
                // default fcc value
                fcc = (int)new PowerProfile(context).getBatteryCapacity();
            }

            int level = getBatteryLevel(context);
            // Capacity scaled by percent in integer arithmetic: fcc 4000 and level 55 give 4000 *
            // 55 / 100 = 2200.
            rm = fcc * level / 100;
        }

        return rm;
    }

    public static String stripLineBreaks(String str) {
        if (str != null) {
            // Trims the ends, then deletes every carriage return and line feed still inside, so "
            // a\nb\r\n " becomes "ab"; null passes through unchanged.
            str = str.trim().replaceAll("\r|\n", "");
        }
        return str;
    }
}
