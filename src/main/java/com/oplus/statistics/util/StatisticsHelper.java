/*
 * Gives callers the statistics identifier, which is whatever PreferenceHelper.getSsoid returns for
 * the given context.
 */
package com.oplus.statistics.util;

import android.content.Context;

import com.oplus.statistics.preference.PreferenceHelper;

/**
 * @Tags 统计SDK：数据采集工具类
 */
public class StatisticsHelper {


    /**
     * 获取统计唯一ID ，作为统计唯一标识使用
     */
    public static String getStatisticsId(Context context) {
        return PreferenceHelper.getSsoid(context);
    }

}
