// Stand-in for the device's statistics service, another program: takes the records the bundled
// statistics SDK broadcasts and writes each to the log under the tag "DcsStatistics".
package com.oplus.dcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oppo.statistics.upload.EventSender;

public class DcsStatisticsReceiver extends BroadcastReceiver {
    public static final String TAG = "DcsStatistics";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, intent.getIntExtra(EventSender.EXTRA_TYPE, 0)
                + " " + intent.getStringExtra(EventSender.EXTRA_APP_ID)
                + " " + intent.getStringExtra(EventSender.EXTRA_TAG)
                + " " + intent.getStringExtra(EventSender.EXTRA_EVENT_ID)
                + " " + intent.getStringExtra(EventSender.EXTRA_MAP)
                + (intent.getBooleanExtra(EventSender.EXTRA_UPLOAD_NOW, false) ? " now" : ""));
    }
}
