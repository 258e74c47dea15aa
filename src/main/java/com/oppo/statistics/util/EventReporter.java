/*
 * Turns a caller's string map into JSON text and wraps it, with the tag, event id and real-time
 * flag, in an EventLog. It stores the app id in the extra field and hands the entry to
 * EventSender.
 */
package com.oppo.statistics.util;

import android.content.Context;

import java.util.Map;

import com.oppo.statistics.upload.EventSender;
import com.oppo.statistics.log.EventLog;

public class EventReporter extends JsonUtils {
    /* +-------------------------------------------------- */
    /*    NAME             DESCRIPTION                     */
    /*    case            通过这个接口上传统计信息              */
    /* +-------------------------------------------------- */
    public static void report(Context context,String appid,String tag,String eventId,Map<String,String> map,boolean isRealTime) {
        // A null or empty map becomes the text {}.
        String jsonMap = JsonUtils.toJson(map).toString();
        EventLog eventLog = new EventLog(tag,eventId,jsonMap,isRealTime);
        eventLog.setExtra(appid);
        EventSender.send(context,eventLog);
    }
}
