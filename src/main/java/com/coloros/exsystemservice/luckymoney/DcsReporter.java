/*
 * Sends statistics events built from Bundle values through a reporting class reached by
 * reflection. start() must run first: it calls initValues, which loads a class by name and reads
 * its public static fields into the event tag, the event id and the map keys, each falling back to
 * a literal default when the class or field is missing. write() then copies four Bundle values
 * into a map under those keys and invokes a static onCommon method with the context, tag, id and
 * map. Until start() runs, the tag, id and keys are all null.
 */
package com.coloros.exsystemservice.luckymoney;

import android.content.Context;
import android.os.Bundle;
import android.util.Slog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DcsReporter {
    private String currentTimeKey2 = null;
    private long startTime = 0;
    private long endTime = 0;
    private String eventId = null;
    private String eventLogTag = null;
    private float threshold = 0.0f;

    /**
     * Bundle and map keys used by write(); initValues fills them from the loaded class's fields or
     * from their defaults.
     */
    private String currentTimeKey = null;
    private String detectReturnKey = null;
    private String spendTimeKey = null;
    private String detectImageViewKey = null;
    private String detectTextKey = null;
    private String detectCnnKey = null;
    private String detectNetworkKey = null;
    private String openLuckyMoneyKey = null;
    private String switchModeKey = null;
    private int typeModeMm = 0;
    private Context context = null;

    public DcsReporter(Context context) {
        this.context = context;
    }

    public void start() {
        initValues();
    }

    public void write(Bundle bundle) {
        if (bundle == null) {
            Slog.w("LMManagerDCS", "writeDCS: data empty!");
            return;
        }
        Map<String, String> map = new HashMap<>();
        // Each value falls back to a fixed default when the Bundle lacks the key. currentTimeKey
        // and currentTimeKey2 come from the same field with the same default, so both puts
        // normally hit one map entry and the later put wins: a Bundle without that key ends with
        // "00" in the map, not the empty default.
        map.put(this.currentTimeKey, bundle.getString(this.currentTimeKey, ""));
        map.put(this.detectReturnKey, bundle.getString(this.detectReturnKey, ""));
        map.put(this.spendTimeKey, bundle.getString(this.spendTimeKey, "0"));
        map.put(this.currentTimeKey2, bundle.getString(this.currentTimeKey2, "00"));
        Slog.d("LMManagerDCS", "writeDCS onCommon");
        try {
            // OplusStatistics is only reachable through reflection
            Method declaredMethod = Class.forName("oplus.util.OplusStatistics").getMethod("onCommon", Context.class, String.class, String.class, Map.class, Boolean.TYPE);
            declaredMethod.setAccessible(true);
            // The receiver argument is null because onCommon is invoked as a static method. Any
            // failure, including a missing class or method or an exception thrown inside onCommon,
            // is only printed, so the event is dropped and the caller sees no error.
            declaredMethod.invoke(null, this.context, this.eventLogTag, this.eventId, map, Boolean.FALSE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initValues() {
        try {
            Class<?> cls = null;
            try {
                cls = Class.forName("com.oppo.luckymoney.LMManager");
            } catch (ClassNotFoundException e) {
                // Without the class each lookup below fails and returns its default.
                Slog.w("LMManagerDCS", "initLMManagerValues failed.");
            }
            this.eventLogTag = getStringMemberOfLMManager(cls, "LOGTAG", "2016101");
            this.eventId = getStringMemberOfLMManager(cls, "EVENT_ID", "LuckyMoney");
            this.currentTimeKey = getStringMemberOfLMManager(cls, "KEY_CURRENT_TIME", "CURRENT_TIME");
            this.detectReturnKey = getStringMemberOfLMManager(cls, "KEY_DETECT_RETURN", "DETECT_RETURN");
            this.spendTimeKey = getStringMemberOfLMManager(cls, "KEY_SPEND_TIME", "SPEND_TIME");
            this.currentTimeKey2 = getStringMemberOfLMManager(cls, "KEY_CURRENT_TIME", "CURRENT_TIME");
            this.detectImageViewKey = getStringMemberOfLMManager(cls, "DETECT_IMAGEVIEW", "DETECT_IMAGEVIEW");
            this.detectTextKey = getStringMemberOfLMManager(cls, "DETECT_TEXT", "DETECT_TEXT");
            this.detectCnnKey = getStringMemberOfLMManager(cls, "DETECT_CNN", "DETECT_CNN");
            this.detectNetworkKey = getStringMemberOfLMManager(cls, "DETECT_NETWORK", "DETECT_NETWORK");
            this.openLuckyMoneyKey = getStringMemberOfLMManager(cls, "OPEN_LUCKYMONEY", "OPEN_LUCKYMONEY");
            this.switchModeKey = getStringMemberOfLMManager(cls, "SWITCH_MODE", "SWITCH_MODE");
            this.typeModeMm = getIntegerMemberOfLMManager(cls, "TYPE_MODE_MM", 0);
        } catch (Exception e) {
            Slog.w("LMManagerDCS", "initLMManagerValues failed.");
        }
    }

    private int getIntegerMemberOfLMManager(Class<?> cls, String fieldName, int defaultValue) {
        try {
            // A null cls makes getField throw, as does a missing or non-int field, and each case
            // logs and yields defaultValue. The object passed to getInt is ignored for a static
            // field.
            return cls.getField(fieldName).getInt(cls);
        } catch (Exception e) {
            Slog.w("LMManagerDCS", "getStringMemberOfLMManager failed.", e);
            return defaultValue;
        }
    }

    private String getStringMemberOfLMManager(Class<?> cls, String fieldName, String defaultValue) {
        try {
            // A field that is not a String fails the cast and, like a missing field, yields
            // defaultValue. A null or empty value also maps to the default, so a null LOGTAG gives
            // "2016101".
            String value = (String) cls.getField(fieldName).get(cls);
            return (value == null || "".equals(value)) ? defaultValue : value;
        } catch (Exception e) {
            Slog.w("LMManagerDCS", "getStringMemberOfLMManager failed.", e);
            return defaultValue;
        }
    }
}
