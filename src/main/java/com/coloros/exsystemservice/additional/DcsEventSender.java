/*
 * Sends quality statistics events through OplusStatistics on a background thread, filling each
 * event from an XML config of known event ids. The constructor starts the HandlerThread, builds a
 * handler on its looper and loads the config into a DcsConfigStore. sendEvent only queues a
 * message; the looper thread unpacks it in handleEvent and passes it to dispatch. dispatch drops
 * ids the store does not know, and otherwise merges fixed fields with the caller's extras and
 * reports the result. The store is filled at construction and then read by dispatch on the looper
 * thread.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oplus.util.OplusStatistics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.coloros.config.BaseConfigHelper;

public final class DcsEventSender {

    /**
     * Looper of the background thread, taken in startThread.
     */
    Looper looper;

    Context context;
    /**
     * Message code for queued events. The constructor sets it to msgBase + 1, which is 10001, and
     * SendHandler checks for it.
     */
    final int msgSend;

    /**
     * Runs on the background looper. Messages whose what equals msgSend go to handleEvent, and any
     * other code gets the default Handler handling.
     */
    class SendHandler extends Handler {

        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgSend) {
                DcsEventSender.this.handleEvent(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Created in startThread on the background looper; sendEvent posts every event through it.
     */
    Handler handler;

    /**
     * Event definitions loaded from XML; dispatch consults them for every event.
     */
    DcsConfigStore configStore;

    /**
     * Field initializers run before this body, so thread already exists and msgBase already holds
     * 10000 when msgSend is computed. An exception from starting the thread or from the config
     * helper is only logged. The config store is built outside the try, so it is loaded either
     * way.
     */
    public DcsEventSender(Context context) {

        msgSend = msgBase + 1;

        try {
            startThread();
            this.context = context;
            initConfigHelper(context);
        } catch (Exception e) {
            Log.v(TAG, "construction fali e : " + e.toString());
        }

        configStore = new DcsConfigStore(context);
    }

    /**
     * HandlerThread.getLooper blocks until the started thread has prepared its looper, so start
     * must come first; the handler is then bound to that looper.
     */
    void startThread() {
        thread.start();
        looper = thread.getLooper();
        handler = new SendHandler(looper);
    }

    /**
     * Can be called from any thread. The event id and extras are packed into a two-element array
     * and handled later on the looper thread, so the caller's map is read at that point, not at
     * the call.
     */
    public void sendEvent(String event, Map<String, String> extras) {
        Message msg = handler.obtainMessage();
        msg.what = msgSend;
        msg.obj = new Object[]{event, extras};

        handler.sendMessage(msg);
    }

    /**
     * Reverses the packing done in sendEvent: element 0 is the event id and element 1 is the
     * extras map, which may be null.
     */
    private void handleEvent(Message msg) {
        Object[] args = (Object[]) msg.obj;
        dispatch((String) args[0], (Map<String, String>) args[1]);
    }

    /**
     * The four fixed keys win over extras. For example, with extras {desc=x, pkg=a}, desc keeps
     * the config's text and only pkg is added. The report goes out under the event's logTag with
     * its nine-character typeCode.
     */
    private void dispatch(String event, Map<String, String> extras) {
        if (!configStore.hasEvent(event)) {
            // We don't know anything about this event
            return;
        }
        EventConfig eventConfig = configStore.getEvent(event);

        if (eventConfig == null) {
            Log.w(TAG, "send dcs failed for no this event config");
            return;
        }

        Map<String, String> contents = new HashMap<String, String>();
        contents.put("typeCode", eventConfig.typeCode);
        contents.put("desc", eventConfig.desc);
        contents.put("logTime", getLogTime());
        contents.put("otaVersion", getOtaVersion());
        if (extras != null && !extras.isEmpty()) {
            Iterator<String> iter = extras.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!contents.containsKey(key)) {
                    contents.put(key, extras.get(key));
                }
            }
        }

        OplusStatistics.onCommon(context, eventConfig.logTag, eventConfig.typeCode, contents, false);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * result is local time as year-month-day hour:minute:second.
     */
    public static String getLogTime() {
        long timeStamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date(timeStamp);
        return sdf.format(d);
    }

    /**
     * When the property is unset or empty, the literal four-letter string "null" is reported
     * instead.
     */
    public static String getOtaVersion() {
        String otaVersion = SystemProperties.get("ro.build.version.ota");
        return otaVersion != null && !otaVersion.isEmpty() ? otaVersion : "null";
    }

    /**
     * Holds events both as a list in file order and as a map keyed by the id string. A repeated id
     * replaces the map entry, but both copies stay in the list.
     */
    class DcsConfigStore {

        DcsConfigStore(Context context) {
            this.context = context;
            init();
        }

        List<EventConfig> events = new ArrayList<EventConfig>();
        Map<String, EventConfig> eventsById = new HashMap<String, EventConfig>();

        Context context;

        public void init() {
            loadConfig();
        }

        /**
         * The file under data/system takes precedence over the system_ext default. If neither
         * exists, the store stays empty and every event is ignored.
         */
        private void loadConfig() {
            String content = new String();
            File defaultConfig = new File(DEFAULT_CONFIG_PATH);
            File customConfig = new File(CUSTOM_CONFIG_PATH);

            File config = null;
            if (customConfig.exists()) {
                config = customConfig;
            } else if (defaultConfig.exists()) {
                config = defaultConfig;
            } else {
                Log.v(TAG, "can not find any config");
                return;
            }

            // Open the file and parse it
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(config));
                String readline;
                // Lines are joined without separators, so line breaks inside text or attribute
                // values disappear before parsing.
                while ((readline = in.readLine()) != null) {
                    content += readline;
                }
                Log.d(TAG, "get xml end");
                // Parse the config file
                StringReader reader;
                XmlPullParser eventParser;
                reader = null;
                try {
                    // Parse the file
                    eventParser = Xml.newPullParser();
                    reader = new StringReader(content);
                    eventParser.setInput(reader);

                    int eventType = eventParser.getEventType();

                    String level1 = null, logTag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String tagName = eventParser.getName();
                            Log.d(TAG, "tagName : " + tagName);
                            // A quality tag sets the current quality id and log tag for the event
                            // tags that follow it, until the next quality tag.
                            if (tagName.equals("quality")) {
                                level1 = eventParser.getAttributeValue(null, "qualityid").trim();
                                logTag = eventParser.getAttributeValue(null, "qualitydesc").trim();
                            }
                            if (tagName.equals("event")) {
                                String typeCode = eventParser.getAttributeValue(null, "id").trim();
                                String desc = eventParser.getAttributeValue(null, "desc").trim();
                                String chineseDesc = eventParser.getAttributeValue(null,"chn_desc").trim();

                                Log.d(TAG, "typeCode:" + typeCode + " desc:" + desc + " chineseDesc:" + chineseDesc);

                                // The id is split into 3, 2 and 4 characters: id 123450001 gives
                                // 123, 45 and 0001. An id shorter than nine characters, or a
                                // missing attribute that makes trim fail, throws to the outer
                                // catch and stops loading, keeping the events added so far.
                                // Characters past the ninth are dropped from the rebuilt typeCode
                                // but kept in the map key.
                                String l1 = typeCode.substring(0, 3);
                                String l2 = typeCode.substring(3, 5);
                                String l3 = typeCode.substring(5, 9);

                                Log.d(TAG, "l1: " + l1 + " l2:" + l2 + " l3:" + l3);
                                // Events whose first three characters differ from the enclosing
                                // quality id are skipped, as are events that come before any
                                // quality tag.
                                if (l1.equals(level1)) {
                                    EventConfig eventConfig = new EventConfig(l1, l2, l3, desc, chineseDesc, logTag);
                                    events.add(eventConfig);
                                    eventsById.put(typeCode, eventConfig);
                                    Log.d(TAG, "Add new config:" + eventConfig.toString());
                                }
                            }
                        }
                        eventType = eventParser.next();
                    }
                } catch (XmlPullParserException xppe) {
                    return;
                } catch (IOException ioe) {
                    return;
                } finally {
                    if (reader != null) reader.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "e : " + e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "e : " + e1.toString());
                    }
                }
            }
        }

        // Check whether an event id exists in the config map
        public boolean hasEvent(String id) {
            // Each lookup and its result are logged.
            if(eventsById == null  || eventsById.keySet() == null)
            {
                Log.v(TAG,"has no config id = " + id);
                return false;
            }
            boolean isHasId;
            isHasId = eventsById.keySet().contains(id);
            Log.v(TAG,"id : " + id + " is " + isHasId);
            return isHasId;
        }

        /**
         * Returns null both for unknown ids and when the map is missing, which is why dispatch
         * checks for null even after hasEvent.
         */
        public EventConfig getEvent(String id) {
            if(eventsById == null  || eventsById.keySet() == null)
            {
                Log.v(TAG,"has no config id = " + id);
                return null;
            }
            if(eventsById.keySet().contains(id))
            {
                return eventsById.get(id);
            }

            return null;
        }
    }

    /**
     * One configured event. typeCode is rebuilt from the three parts, so it holds at most the
     * first nine characters of the configured id.
     */
    public class EventConfig {

        @Override
        public String toString() {
            return "Level1:"+level1+" Level2:"+level2+" Level3:"+level3+" TypeCode:"+typeCode+ " Desc:"+desc+ " ChnDesc:"+chnDesc+ " logtag:"+logTag;
        }

        public EventConfig(String l1, String l2, String l3, String desc, String chineseDesc, String logTag) {
            this.level1 = l1;
            this.level2 = l2;
            this.level3 = l3;
            this.desc = desc;
            this.typeCode = l1 + l2 + l3;
            this.chnDesc = chineseDesc;
            this.logTag = logTag;
        }

        public String level1;
        public String level2;
        public String level3;
        public String typeCode;
        public String desc;
        public String chnDesc;
        public String logTag;
    }

    /**
     * Sets up a BaseConfigHelper on the same two XML paths and loads it once at construction.
     * dispatch reads events from configStore, which parses the files itself.
     */
    private void initConfigHelper(Context context) {
        Log.v(TAG, "initStampConfigHelper");
        configHelper = new DcsConfigHelper(context, "sys_quality_dcs_config", "system_ext/oppo/sys_quality_dcs_config.xml",
                "data/system/sys_quality_dcs_config.xml");
        configHelper.initConfig();
        configHelper.loadConfig();
    }

    private class DcsConfigHelper extends BaseConfigHelper {

        public DcsConfigHelper(Context context, String name, String defConfig,
                String customConfig) {
            super(context, name, defConfig, customConfig);
        }

        /**
         * Only defers to the base class.
         */
        @Override
        public void onConfigChanged() {
            super.onConfigChanged();

        }
    }

    private DcsConfigHelper configHelper;

    final static String TAG = "OppoQualityDCSEventSender";
    private static final String CUSTOM_CONFIG_PATH = "data/system/sys_quality_dcs_config.xml";
    private static final String DEFAULT_CONFIG_PATH = "system_ext/oppo/sys_quality_dcs_config.xml";
    /**
     * A compile-time constant field, so it is set before the constructor computes msgSend from it.
     */
    final int msgBase = 10000;
    /**
     * Created with the object, before the constructor body runs, and started in startThread.
     */
    HandlerThread thread = new HandlerThread("OppoQuality");
}
