// Stand-in for the maker's lucky-money client: the telemetry names DcsReporter reads from it.
package com.oppo.luckymoney;

/**
 * Holds only constant telemetry names and one mode value, with no methods.
 */
public class LMManager {
    public static final String LOGTAG = "2016101";
    public static final String EVENT_ID = "LuckyMoney";
    public static final String KEY_CURRENT_TIME = "CURRENT_TIME";
    public static final String KEY_DETECT_RETURN = "DETECT_RETURN";
    public static final String KEY_SPEND_TIME = "SPEND_TIME";
    public static final String DETECT_IMAGEVIEW = "DETECT_IMAGEVIEW";
    public static final String DETECT_TEXT = "DETECT_TEXT";
    public static final String DETECT_CNN = "DETECT_CNN";
    public static final String DETECT_NETWORK = "DETECT_NETWORK";
    public static final String OPEN_LUCKYMONEY = "OPEN_LUCKYMONEY";
    public static final String SWITCH_MODE = "SWITCH_MODE";
    public static final int TYPE_MODE_MM = 0;
}
