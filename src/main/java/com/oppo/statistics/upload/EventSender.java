/*
 * Copies each field of an EventLog into an extra of a new RECORD broadcast and sends it with the
 * caller's context. The constants are the key names the extras travel under, so changing one
 * changes what a receiver finds.
 */
package com.oppo.statistics.upload;

import android.content.Context;
import android.content.Intent;

import com.oppo.statistics.log.EventLog;

/**
 * Hands a record to the device's statistics service, another program: the record's fields go as
 * extras of an {@link #ACTION_RECORD} broadcast.
 */
public class EventSender {
    public static final String ACTION_RECORD = "com.oppo.statistics.action.RECORD";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EVENT_ID = "eventId";
    public static final String EXTRA_MAP = "map";
    public static final String EXTRA_UPLOAD_NOW = "uploadNow";

    public static void send(Context context, EventLog log) {
        Intent intent = new Intent(ACTION_RECORD);
        // For EventLog the type is its JSON code, 9, and it is sent as an int extra.
        intent.putExtra(EXTRA_TYPE, log.getType());
        // The app id travels as the log's extra field, which stays "" unless setExtra was called.
        intent.putExtra(EXTRA_APP_ID, log.getExtra());
        intent.putExtra(EXTRA_TAG, log.getTag());
        intent.putExtra(EXTRA_EVENT_ID, log.getEventId());
        intent.putExtra(EXTRA_MAP, log.getMap());
        intent.putExtra(EXTRA_UPLOAD_NOW, log.isUploadNow());
        context.sendBroadcast(intent);
    }
}
