/*
 * Keeps a lookup from numeric category types to package names, loaded from a fixed list of
 * "type#package" strings when constructed and replaceable later from an array or a comma-separated
 * string. Both setters clear the map and then parse each entry into it, all under the map's own
 * monitor, so lookups and dumps wait for a replacement to finish. getCategoryType answers which
 * type a package belongs to, and dump prints the whole table.
 */
package com.coloros.exsystemservice.powermonitor;

import android.content.Context;
import android.util.ArrayMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public class AppCategoryList {
    /**
     * Each entry is "type#package". Several packages repeat within one type (bubei.tingshu,
     * com.xfplay.play and com.seblong.idream under their own type), so those lists hold them
     * twice. com.tencent.mobileqq and com.tencent.mm appear under both 1 and 2.
     */
    private static final String[] APP_CATEGORY_ENTRIES = {"1#com.tencent.qqmusic", "1#bubei.tingshu", "1#com.netease.cloudmusic", "1#com.kugou.android", "1#com.ximalaya.ting.android", "1#fm.qingting.qtradio", "1#com.xfplay.play", "1#bubei.tingshu", "1#com.yibasan.lizhifm", "1#com.heytap.music", "1#com.ximalaya.ting.android:player", "1#com.netease.cloudmusic:play", "1#cmccwm.mobilemusic", "1#com.xfplay.play", "1#fm.xiami.main", "1#cn.kuwo.player", "1#cn.missevan", "1#com.ting.mp3.android", "1#com.tencent.karaoke", "1#com.changba", "1#com.tencent.radio", "1#cn.fmsyjhgb", "1#com.tencent.mobileqq", "1#com.tencent.mm", "1#com.dragon.read", "2#com.tencent.mobileqq", "2#com.tencent.mm", "2#cn.soulapp.android", "2#com.immomo.momo", "2#me.yidui", "2#com.p1.mobile.putong", "4#air.tv.douyu.android", "4#com.duowan.mobile", "4#com.duowan.kiwi", "4#tv.danmaku.bili", "8#com.gotokeep.keep", "8#com.yuedong.sport", "8#com.heytap.health", "9#io.dushu.fandengreader", "9#com.kmxs.reader", "9#com.heytap.reader", "9#com.tencent.weread", "17#com.seblong.idream", "17#com.coloros.relax", "17#com.seblong.idream", "17#io.moreless.tide"};
    /**
     * Maps a type to its packages. It is never reassigned, so it also serves as the lock for every
     * public method.
     */
    private ArrayMap<Integer, ArrayList<String>> categoryMap = new ArrayMap<>();
    private Context context;

    private void parseCategoryArray(ArrayMap<Integer, ArrayList<String>> categoryMap, String[] entries) {
        // A null array leaves the map untouched, but setCategories has already cleared it, so a
        // null argument ends with an empty map.
        if (entries == null) {
            return;
        }
        if (entries != null && entries.length > 0) {
            ArrayList<String> entryList = new ArrayList<>();
            for (String entry : entries) {
                entryList.add(entry);
            }
            parseCategoryList(categoryMap, entryList);
        }
    }

    /**
     * Parsing writes into this.categoryMap, which is the same map every caller passes in.
     */
    private void parseCategoryList(ArrayMap<Integer, ArrayList<String>> categoryMap, ArrayList<String> entries) {
        String[] parts = null;
        for (String entry : entries) {
            parts = entry.split("#");
            // A malformed entry stops the whole parse. Entries before it stay, and entries after
            // it are lost: "1#a", "b", "2#c" keeps only a under type 1.
            if (parts == null || parts.length != 2) {
                return;
            }
            try {
                parts[0] = BatteryUtils.stripLineBreaks(parts[0]);
                parts[1] = BatteryUtils.stripLineBreaks(parts[1]);
                // A non-numeric type such as "x#pkg" throws NumberFormatException here, which the
                // catch below turns into the same early stop.
                Integer type = Integer.valueOf(parts[0]);
                String packageName = parts[1];
                ArrayList<String> packages = this.categoryMap.get(type);
                // The first package of a type creates its list. Putting an existing list back
                // again is harmless.
                if (packages == null) {
                    packages = new ArrayList<>();
                }
                packages.add(packageName);
                this.categoryMap.put(type, packages);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public AppCategoryList(Context context) {
        this.context = context;
        loadDefaultCategories();
    }

    private void loadDefaultCategories() {
        setCategories(APP_CATEGORY_ENTRIES);
    }

    private void parseCategoryString(ArrayMap<Integer, ArrayList<String>> categoryMap, String entries) {
        if (entries == null) {
            return;
        }
        // An empty string splits into one empty entry, which has no '#' and so stops the parse at
        // once, leaving the map empty.
        String[] entryArray = entries.split(",");
        if (entryArray != null && entryArray.length > 0) {
            ArrayList<String> entryList = new ArrayList<>();
            for (String entry : entryArray) {
                entryList.add(entry);
            }
            parseCategoryList(categoryMap, entryList);
        }
    }

    public void setCategories(String[] entries) {
        synchronized (this.categoryMap) {
            // Clearing first makes each call a full replacement rather than a merge.
            this.categoryMap.clear();
            parseCategoryArray(this.categoryMap, entries);
        }
    }

    public void setCategoriesFromString(String entries) {
        synchronized (this.categoryMap) {
            this.categoryMap.clear();
            parseCategoryString(this.categoryMap, entries);
        }
    }

    /**
     * ArrayMap iterates keys in hash-code order, which for Integer is the value itself, so the
     * lowest matching type wins: com.tencent.mobileqq, listed under 1 and 2, yields 1. 0 means no
     * type lists the package.
     */
    public int getCategoryType(String packageName) {
        synchronized (this.categoryMap) {
            for (Map.Entry<Integer, ArrayList<String>> entry : this.categoryMap.entrySet()) {
                ArrayList<String> value = entry.getValue();
                if (value != null && value.contains(packageName)) {
                    return entry.getKey().intValue();
                }
            }
            return 0;
        }
    }

    public void dump(PrintWriter printWriter) {
        synchronized (this.categoryMap) {
            printWriter.print("App category list\n");
            // Each type is printed as "type:N", followed by one indented "pkg:" line per entry,
            // duplicates included.
            for (Map.Entry<Integer, ArrayList<String>> entry : this.categoryMap.entrySet()) {
                ArrayList<String> value = entry.getValue();
                printWriter.print("type:" + entry.getKey() + "\n");
                if (value != null) {
                    int size = value.size();
                    for (int i = 0; i < size; i++) {
                        printWriter.print("  pkg:" + value.get(i) + "\n");
                    }
                }
            }
        }
    }
}
