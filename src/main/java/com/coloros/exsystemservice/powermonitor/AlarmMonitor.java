/*
 * Tallies device wakeups in two ways: a plain counter bumped by incrementWakeupCount, and a
 * per-package list of wakeup counts fed by increaseAppWakeup, which skips alarm types that do not
 * wake the device. Every method is synchronized on the instance, so the counter and the list
 * change together. getSortedRecords orders the list by count and returns a copy, and reset clears
 * both for the next period.
 */
package com.coloros.exsystemservice.powermonitor;

import android.app.AlarmManager;
import android.util.Slog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmMonitor {

    private final static String TAG = "AlarmMonitor";
    private final int WAKEUP_REASON_SIZE = 100;
    private int wakeupCount;
    private List<WakeupRecord> records = new ArrayList<>();

    public AlarmMonitor() {
        wakeupCount = 0;

    }

    public synchronized void incrementWakeupCount() {
        wakeupCount++;
    }

    public synchronized void increaseAppWakeup(int type, String packageName) {
        // Once the list holds more than 100 entries, nothing is added or incremented, so it never
        // grows past 101 packages.
        if(records.size() > WAKEUP_REASON_SIZE)
            return;
        // RTC and ELAPSED_REALTIME are the alarm types that do not wake the device, so only wakeup
        // alarms are counted.
        if ((type == AlarmManager.RTC) || (type == AlarmManager.ELAPSED_REALTIME)) {
            return;
        }

        if (packageName == null) {
            Slog.d(TAG,"appWakeupIncrease, pkgName illegal.");
            return;
        }

        boolean find = false;
        for(WakeupRecord e : records) {
            if(e.pkgName.equals(packageName)) {
                e.count++;
                find = true;
                break;
            }
        }

        if(!find) {
            WakeupRecord record = new WakeupRecord();
            record.pkgName = packageName;
            record.count = 1;

            records.add(record);
        }
    }

    public synchronized void reset() {
        wakeupCount = 0;
        records.clear();
    }

    public synchronized int getWakeupCount() {
        return wakeupCount;
    }

    public synchronized List<WakeupRecord> getSortedRecords() {
        // Sorts the shared list in place, highest count first; the returned ArrayList is a new
        // list but holds the same WakeupRecord objects.
        Collections.sort(records, new Comparator<WakeupRecord>() {
            @Override
            public int compare(WakeupRecord r1, WakeupRecord r2) {
                if(r2.count > r1.count) {
                    return 1;
                } else if(r2.count < r1.count) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        return new ArrayList<WakeupRecord>(records);
    }

    public class WakeupRecord {
        public String pkgName;
        public int count = 0;
    }

}
