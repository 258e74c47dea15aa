/*
 * Records configured system events into an SQLite table and keeps the table pruned. Callers go
 * through sendStamp and requestDeleteStamp, which queue messages to one handler thread.
 * EventHandler then passes each message to onStamp or deleteStampById. onStamp checks the event id
 * against the XML-derived StampConfig and applies a per-event daily cap. It then inserts a row
 * with the time, day, hour, OTA version, id and a JSON copy of the key/value map. The database is
 * opened and closed around every operation through the shared db field. Rows older than 60 days
 * are purged on the first insert of each day, and the table is cut to 20000 rows at startup and
 * every 800 inserts.
 */
package com.coloros.exsystemservice.additional;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.SimpleDateFormat;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;

import com.coloros.util.XmlConfigHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StampEventRecorder {

    /**
     * Parsed form of one event element: the id split into three two-character parts, type 1 for
     * "history" and 2 for anything else, and the daily record cap taken from its frequency level.
     */
    private static final class EventConfig {
        public boolean needLog;
        public String group;
        public String module;
        public String event;
        public String key;
        public int type;
        public int limit;

        public EventConfig(String group, String module, String event, int type, boolean needLog, int limit) {
            this.group = group;
            this.module = module;
            this.event = event;
            // Joining the three parts gives the first six characters of the id, while the events
            // map itself is keyed by the full id.
            this.key = group + module + event;
            this.type = type;
            this.needLog = needLog;
            this.limit = limit;
        }
    }

    /**
     * Event table built once, in this constructor, from the XML file; onStamp and isUpToLimit read
     * it, and no shown code reloads it.
     */
    private static final class StampConfig {
        private final Map<String, EventConfig> events = new HashMap<>();

        public StampConfig() {
            loadConfigXml();
        }

        // The copy under data/system takes precedence over the one shipped with the system.
        private void loadConfigXml() {
            StringBuilder xml = new StringBuilder();
            File stampConfigOtaFile = new File("system/system_ext/etc/sys_stamp_config.xml");
            File stampConfigDataFile = new File("data/system/sys_stamp_config.xml");
            if (stampConfigDataFile.exists()) {
                stampConfigOtaFile = stampConfigDataFile;
            } else if (!stampConfigOtaFile.exists()) {
                Log.v("AcmeStampEventRecorder", "can not find any config");
                return;
            }
            // Default daily caps for the low, medium and high levels, used until a level element
            // supplies its own times value.
            int lowTimes = 10;
            int mediumTimes = 50;
            int highTimes = 100;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(stampConfigOtaFile));
                // The whole file is read line by line and joined without separators before
                // parsing, so text split across lines runs together.
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    xml.append(line);
                }
                Log.d("AcmeStampEventRecorder", "get xml end");
                StringReader xmlReader = null;
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    xmlReader = new StringReader(xml.toString());
                    parser.setInput(xmlReader);
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String currentType = parser.getName();
                            if (currentType.equals("event")) {
                                // A missing id, frequency, type or need_log attribute makes trim
                                // throw a NullPointerException, which the inner catch does not
                                // handle, so it reaches the outer catch and ends parsing with the
                                // events stored so far.
                                String id = parser.getAttributeValue(null, "id").trim();
                                String frequency = parser.getAttributeValue(null, "frequency").trim();
                                String type = parser.getAttributeValue(null, "type").trim();
                                String needLogValue = parser.getAttributeValue(null, "need_log").trim();
                                Log.d("AcmeStampEventRecorder", "id: " + id + " frequency: " + frequency + " type: " + type + " log: " + needLogValue);
                                // The id needs at least six characters, or substring throws and
                                // parsing stops; an id "123456" yields the parts "12", "34" and
                                // "56".
                                String errorCode = id.substring(0, 2);
                                String module = id.substring(2, 4);
                                String eventCode = id.substring(4, 6);
                                // the limit uses the level values read so far
                                int limit = "medium".equals(frequency) ? mediumTimes : "high".equals(frequency) ? highTimes : lowTimes;
                                boolean needLog = "true".equals(needLogValue);
                                // Any type other than "history" already maps to 2, so the status
                                // check below does not change the result.
                                int typeInt = "history".equals(type) ? 1 : 2;
                                if ("status".equals(type)) {
                                    typeInt = 2;
                                }
                                EventConfig config = new EventConfig(errorCode, module, eventCode, typeInt, needLog, limit);
                                // A repeated id replaces the earlier entry, so the last definition
                                // in the file wins.
                                events.put(id, config);
                            }
                            // Level elements only affect events after them: with a low level of
                            // times 5 placed first, a later low event gets limit 5, while a low
                            // event placed before it keeps the default 10. A missing state throws
                            // in the switch and a non-numeric times throws NumberFormatException,
                            // both ending the parse via the outer catch.
                            if (currentType.equals("level")) {
                                String state = parser.getAttributeValue(null, "state");
                                switch (state) {
                                    case "low":
                                        lowTimes = Integer.parseInt(parser.getAttributeValue(null, "times"));
                                        break;
                                    case "medium":
                                        mediumTimes = Integer.parseInt(parser.getAttributeValue(null, "times"));
                                        break;
                                    case "high":
                                        highTimes = Integer.parseInt(parser.getAttributeValue(null, "times"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                } catch (XmlPullParserException | IOException e) {
                    // a malformed config keeps the events parsed so far
                } finally {
                    if (xmlReader != null) {
                        xmlReader.close();
                    }
                }
            } catch (Exception e) {
                // Catches what the inner block lets through, such as file read errors and runtime
                // exceptions from attribute handling; events already put into the map are kept.
                Log.e("AcmeStampEventRecorder", "e : " + e.toString());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e("AcmeStampEventRecorder", "e : " + e.toString());
                    }
                }
            }
        }

        /**
         * Matches the full id exactly, so any id not listed in the config is rejected; this is the
         * first check in onStamp.
         */
        public boolean isValidEvent(String id) {
            Set<String> keys = events.keySet();
            if (keys != null) {
                return events.containsKey(id);
            }
            Log.v("AcmeStampEventRecorder", "has no config id = " + id);
            return false;
        }

        /**
         * Returns 0 for an id with no entry; onStamp only gets here for ids that passed
         * isValidEvent, so the configured limit is what it sees.
         */
        public int getEventTimesLimit(String id) {
            EventConfig eventConfig = events.get(id);
            if (eventConfig != null) {
                return eventConfig.limit;
            }
            Log.v("AcmeStampEventRecorder", "eventId : " + id + "is empty");
            return 0;
        }
    }

    /**
     * Runs on the handlerThread looper, so queued stamps and deletes are processed one at a time,
     * in the order they were sent.
     */
    private final class EventHandler extends Handler {
        private EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STAMP:
                    handleStampMessage(msg);
                    return;
                // Messages with these codes are dropped without any work.
                case MSG_EXC_STAMP_HISTORY_START:
                case MSG_EXC_STAMP_SHORT_START:
                case MSG_EXC_STAMP_HISTORY_END:
                    return;
                case MSG_STAMP_DELETE:
                    handleDeleteMessage(msg);
                    // continues into the default handling
                default:
                    super.handleMessage(msg);
                    return;
            }
        }
    }

    /**
     * Gives the same OTA and data XML paths that StampConfig reads to XmlConfigHelper; the
     * override only calls the superclass.
     */
    private static class StampConfigHelper extends XmlConfigHelper {
        public StampConfigHelper(Context context, String name, String otaXmlPath, String dataXmlPath) {
            super(context, name, otaXmlPath, dataXmlPath);
        }

        @Override
        public void onConfigUpdated() {
            super.onConfigUpdated();
        }
    }

    /**
     * Retention period of 60 days: 60 × 86,400,000 ms = 5,184,000,000 ms.
     */
    private static final long FILE_SURVIVAL_TIME = 5184000000L;
    private static final int MSG_EXC_STAMP_HISTORY_END = 10004;
    private static final int MSG_EXC_STAMP_HISTORY_START = 10002;
    private static final int MSG_EXC_STAMP_SHORT_START = 10003;
    private static final int MSG_STAMP = 10001;
    private static final int MSG_STAMP_DELETE = 10005;
    private final Context context;
    private StampConfig config;
    private SQLiteDatabase db;
    private Handler handler;
    private final HandlerThread handlerThread = new HandlerThread("AcmeStamp");
    /**
     * Inserts since the last size trim; when it reaches 800, onStamp trims the table and resets it
     * to 0.
     */
    private int dbWriteCount = 0;
    /**
     * Day, as yyyyMMdd, that the counts in timesCount belong to; because it starts empty, the
     * first isUpToLimit call resets the counters.
     */
    private String dayno = "";
    /**
     * Records accepted today per event id, held in memory only, so counts restart whenever a new
     * recorder is created.
     */
    private final HashMap<String, Integer> timesCount = new HashMap<>();
    /**
     * Day of the last purge of old records; its empty start value sorts below any yyyyMMdd string,
     * so the first insert purges.
     */
    private String lastCleanDayno = "";

    /**
     * Deletes the database file on a factory-reset notification and then unregisters itself, so
     * the deletion happens at most once per recorder.
     */
    private final BroadcastReceiver factoryResetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.w("AcmeStampEventRecorder", "intent not available");
                return;
            }
            if ("android.intent.action.MASTER_CLEAR_NOTIFICATION".equals(intent.getAction())) {
                Log.i("AcmeStampEventRecorder", "delete stamp.db in factory reset: " + new File("data/oppo/log/stamp" + File.separator + "stamp.db").delete());
            }
            StampEventRecorder.this.unregisterFactoryResetReceiver();
        }
    };
    private SharedPreferences prefs;

    /**
     * Setup runs in a fixed order: receiver, handler thread and prefs, directory and database
     * file, one-time permissions, table, helper-based config, then a size trim. An exception skips
     * the remaining steps and closes the connection.
     */
    @SuppressLint("SetWorldReadable")
    public StampEventRecorder(Context context) {
        this.context = context;
        registerFactoryResetReceiver();
        try {
            startHandlerThread();
            initPrefs();
            File dir = new File("data/oppo/log/stamp");
            if (!dir.exists()) {
                Log.v("AcmeStampEventRecorder", "need to create path");
                if (dir.mkdirs()) {
                    Log.v("AcmeStampEventRecorder", "create path success");
                } else {
                    Log.v("AcmeStampEventRecorder", "create path fail");
                    // Returning here leaves the constructor before config is assigned at its end;
                    // only the exception path reaches that assignment.
                    return;
                }
            }
            File db_file = new File("data/oppo/log/stamp/stamp.db");
            if (!db_file.exists()) {
                if (!db_file.createNewFile()) {
                    Log.w("AcmeStampEventRecorder", "db file not exists and create db file fail");
                    return;
                } else {
                    // A newly created file is made readable by everyone and executable by its
                    // owner.
                    db_file.setReadable(true, false);
                    db_file.setExecutable(true);
                }
            }
            // The has_initialized flag limits the chmod to the first run with fresh preferences,
            // setting the directory to 0775 and the database to 0664; the -1 arguments leave owner
            // and group unchanged.
            if (!hasInitialized()) {
                Log.v("AcmeStampEventRecorder", "set permissions in first boot");
                FileUtils.setPermissions(dir, 0775, -1, -1);
                FileUtils.setPermissions(db_file, 0664, -1, -1);
                markInitialized();
            }
            openDb();
            // All columns are TEXT, so timestamps and days are stored and compared as strings.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT);", "systemstamp", "timestamp", "dayno", "otaversion", "hour", "eventid", "logmap"));
            closeDb();
            initStampConfig(context);
            trimDbSize();
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "construction failed : " + e.toString());
            closeDb();
        }
        // Placed after the try block, so the config is parsed even when setup threw an exception.
        config = new StampConfig();
    }

    private void startHandlerThread() {
        // getLooper waits until the started thread has its looper, so the handler exists before
        // any sendStamp call.
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new EventHandler(looper);
    }

    private void registerFactoryResetReceiver() {
        Log.d("AcmeStampEventRecorder", "registerFactoryResetReceiver()");
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MASTER_CLEAR_NOTIFICATION");
        this.context.registerReceiver(this.factoryResetReceiver, intentFilter);
    }

    private void unregisterFactoryResetReceiver() {
        try {
            // Exceptions are ignored, for example when the receiver is already unregistered.
            this.context.unregisterReceiver(this.factoryResetReceiver);
        } catch (Exception e) {
        }
    }

    private void initPrefs() {
        this.prefs = this.context.getSharedPreferences("stamp_preferences", 0);
    }

    private boolean hasInitialized() {
        return this.prefs.getBoolean("has_initialized", false);
    }

    private void markInitialized() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean("has_initialized", true);
        editor.apply();
    }

    /**
     * Queues the stamp and returns at once; the caller's map object is passed along and later
     * rewritten in place by sanitizeLogMap.
     */
    public void sendStamp(String stamp_id, Map<String, String> keyValue) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_STAMP;
        msg.obj = new Object[]{stamp_id, keyValue};
        handler.sendMessage(msg);
    }

    /**
     * Queues removal of every row carrying this event id.
     */
    public void requestDeleteStamp(String stamp_id) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_STAMP_DELETE;
        msg.obj = new Object[]{stamp_id};
        handler.sendMessage(msg);
    }

    private void handleStampMessage(Message msg) {
        Object[] pairs = (Object[]) msg.obj;
        onStamp((String) pairs[0], (Map) pairs[1]);
    }

    private void handleDeleteMessage(Message msg) {
        Object[] pairs = (Object[]) msg.obj;
        deleteStampById((String) pairs[0]);
    }

    /**
     * Order matters: the config and daily-cap checks come before any database work, and
     * cleanupIfNewDay needs the connection still open. trimDbSize opens its own connection, so it
     * runs after closeDb. On any exception the error is logged and the connection closed, and the
     * write counter does not advance.
     */
    public void onStamp(String stamp_id, Map<String, String> para_map) {
        try {
            if (!config.isValidEvent(stamp_id)) {
                Log.d("AcmeStampEventRecorder", stamp_id + " not included or invalid");
                return;
            }
            long stampTime = System.currentTimeMillis();
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // dayno is a yyyyMMdd string used both for the daily cap and for the stored row.
            String dayno = dayFormat.format(new Date());
            String hour = new SimpleDateFormat("HH", Locale.US).format(new Date());
            // A refused stamp returns before sanitizing or touching the database.
            if (isUpToLimit(stamp_id, dayno)) {
                Log.d("AcmeStampEventRecorder", stamp_id + " record times up to limit");
                return;
            }
            // A null or unmodifiable map throws inside sanitizeLogMap, which only logs it; the
            // insert still goes ahead, and toJson turns a null or empty map into {}.
            sanitizeLogMap(para_map);
            openDb();
            String otaVersion = getOtaVersion();
            JSONObject para = toJson(para_map);
            String sql = "INSERT INTO systemstamp (timestamp, dayno, otaversion, hour, eventid, logmap) VALUES (?, ?, ?, ?, ?, ?)";
            Log.v("AcmeStampEventRecorder", "onStamp id : " + stamp_id);
            // Values go in as bind arguments, and the timestamp is the millisecond time written as
            // a decimal string.
            db.execSQL(sql, new Object[]{Long.valueOf(stampTime).toString(), dayno, otaVersion, hour, stamp_id, para.toString()});
            cleanupIfNewDay();
            closeDb();
            dbWriteCount++;
            // For example, the 800th successful insert since the last trim triggers a trim and
            // restarts the count at 0.
            if (dbWriteCount >= 800) {
                trimDbSize();
                dbWriteCount = 0;
            }
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "onStamp failed : " + e.toString());
            closeDb();
        }
    }

    private void cleanupIfNewDay() {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String dayno = dayFormat.format(new Date());
        // yyyyMMdd strings sort in date order, so a positive compareTo means a later day than the
        // last purge.
        if (dayno.compareTo(lastCleanDayno) > 0) {
            deleteOldRecords();
            lastCleanDayno = dayno;
        }
    }

    /**
     * Runs on the connection opened by onStamp and leaves it open for the caller to close.
     */
    private void deleteOldRecords() {
        try {
            long time = System.currentTimeMillis();
            // The cutoff is the day 60 days before now; rows whose dayno sorts below it are
            // deleted, so rows from the cutoff day itself stay.
            String deleteTime = formatDayno(new Date(time - FILE_SURVIVAL_TIME));
            String sql = String.format("DELETE FROM %s  WHERE dayno<'%s'", "systemstamp", deleteTime);
            db.execSQL(sql);
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "deleteOldDBDate failed : " + e.toString());
        }
    }

    private String formatDayno(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return format.format(date);
    }

    /**
     * Uses its own connection and removes every row with this eventid; an id with no rows leaves
     * the table unchanged.
     */
    private void deleteStampById(String id) {
        try {
            openDb();
            String sql = String.format("DELETE FROM %s  WHERE eventid=?", "systemstamp");
            db.execSQL(sql, new Object[]{id});
            closeDb();
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "onDeleteStampId failed : " + e.toString());
            closeDb();
        }
    }

    private JSONObject toJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        if (map == null || map.isEmpty()) {
            return json;
        }
        try {
            for (String key : map.keySet()) {
                json.put(key, map.get(key));
            }
        } catch (Exception e) {
            Log.w("AcmeStampEventRecorder", "Exception: " + e);
        }
        return json;
    }

    /**
     * Replaces the shared db field with a fresh connection; if opening fails, db keeps its
     * previous value and the caller's next statement throws into its own catch.
     */
    private void openDb() {
        try {
            db = SQLiteDatabase.openOrCreateDatabase(new File("data/oppo/log/stamp/stamp.db"), null);
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "excuteDbBegin e:" + e.toString());
        }
    }

    private void closeDb() {
        try {
            // db is not cleared after closing; the next openDb overwrites it.
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "excuteDbEnd e:" + e.toString());
        }
    }

    private static String getOtaVersion() {
        // Returns the literal string "null" when the property is empty, so the otaversion column
        // always gets a non-empty value.
        String value = SystemProperties.get("ro.build.version.ota");
        return (value == null || value.isEmpty()) ? "null" : value;
    }

    private static String replaceQuote(String key, String value) {
        // Only the value is used: each single quote becomes '|', so "it's" is stored as "it|s".
        return value.replace('\'', '|');
    }

    // Replaces single quotes in the values of the log map.
    private void sanitizeLogMap(Map<String, String> para_map) {
        try {
            para_map.replaceAll((key, value) -> replaceQuote(key, value));
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "logmap error e:" + e.toString());
        }
    }

    // Keeps at most 20000 rows, ordered by day.
    private void trimDbSize() {
        try {
            openDb();
            // In SQLite, LIMIT -1 means no limit, so the subquery selects every row after the
            // 20000 with the latest dayno, and those rows are deleted; among rows of the same day
            // the order is not defined.
            String sql = "DELETE FROM systemstamp WHERE _id IN (SELECT _id FROM systemstamp ORDER BY dayno DESC LIMIT -1 OFFSET 20000)";
            db.execSQL(sql);

            closeDb();
        } catch (Exception e) {
            Log.v("AcmeStampEventRecorder", "adjustDBSize e:" + e.toString());
            closeDb();
        }
    }

    // Counts records per event and day; the counters are reset when the day changes.
    private boolean isUpToLimit(String key, String curDayno) {
        // On a new day the counters are cleared and this call counts as the first, returning false
        // without looking up the limit.
        if (!dayno.equals(curDayno)) {
            Log.v("AcmeStampEventRecorder", "dayno changed reset count");
            timesCount.clear();
            dayno = curDayno;
            timesCount.put(key, 1);
            return false;
        }
        // With a limit of 10, calls one to ten store counts 1 to 10 and return false. The eleventh
        // computes 11 > 10 and returns true without storing, so every later call that day is
        // refused.
        int times = timesCount.get(key) == null ? 0 : timesCount.get(key).intValue();
        int curTime = times + 1;
        // 10 applies only while config is null; otherwise the configured limit replaces it.
        int maxTimes = 10;
        StampConfig config = this.config;
        if (config != null) {
            maxTimes = config.getEventTimesLimit(key);
        }
        if (curTime > maxTimes) {
            Log.v("AcmeStampEventRecorder", "isUpToLimit maxTimes = " + maxTimes + "curTime = " + curTime);
            return true;
        }
        timesCount.put(key, Integer.valueOf(curTime));
        return false;
    }

    private void initStampConfig(Context context) {
        Log.v("AcmeStampEventRecorder", "initStampConfigHelper");
        // Loads the config through XmlConfigHelper using the same paths that StampConfig reads;
        // the helper object is not kept after this method.
        StampConfigHelper helper = new StampConfigHelper(context, "sys_stamp_config", "system/system_ext/etc/sys_stamp_config.xml", "data/system/sys_stamp_config.xml");
        helper.init();
        helper.loadConfig();
    }
}
