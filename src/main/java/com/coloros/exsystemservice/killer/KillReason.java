/*
 * Maps each kill reason to an integer code plus a level and a type, so code that only holds the
 * integer can recover the pair. Each constant keeps its three values in private fields set by the
 * constructor. The one public entry point, findLevelAndType, scans the constants and falls back to
 * a fixed pair when no code matches.
 */
package com.coloros.exsystemservice.killer;

public enum KillReason {
    SCROFF_CLEAR(1, 3, 6),
    ONEKEY_CLEAR_RECENT(2, 10, 0),
    DEEP_CLEAR(3, 13, 15),
    LOWMEM_CLEAR(4, 3, 6),
    GUARDELF_ALARM(5, 9, 0),
    GUARDELF_WAKELOCK(6, 9, 0),
    GUARDELF_SENSOR(7, 9, 0),
    GUARDELF_NET_WAKEUP(8, 9, 0),
    GUARDELF_WIFI_SCAN(9, 9, 0),
    GUARDELF_CAMERA(10, 9, 0),
    GUARDELF_SCREENON_WAKELOCK(11, 9, 0),
    ONEKEY_CLEAR_PHONEMGR(12, 10, 0),
    ONEKEY_CLEAR_CHILDSPACE(13, 10, 0),
    ONEKEY_CLEAR_GAMESPACE(14, 10, 0),
    ONEKEY_CLEAR_FRAME_MONITOR(15, 3, 6),
    ONEKEY_CLEAR_FIND_MYPHONE(16, 10, 0),
    GUARDELF_CPU_MONITOR(17, 10, 0),
    GUARDELF_ABNORMAL_APP_START(18, 9, 0),
    GUARDELF_MODIFY_APP_LABEL(19, 13, 0),
    GUARDELF_DEX2OAT(20, 13, 0),
    GUARDELF_HIGHTEMP_LEVELONE(21, 9, 0),
    GUARDELF_HIGHTEMP(22, 9, 0),
    RESMON(23, 3, 6),
    LMK(24, 3, 6),
    OTHER_CLEANUP_REASON(25, 13, 0),
    RAMCLEANUP_SUPERAPP_KILLER (26, 3, 6),
    SCRON_CLEAR(27, 3, 6),
    SWITCH_REGION(28, 10, 0),
    GUARDELF_POWERSAVE(29, 10, 0),
    SMART_CLEAR(30, 13, 15),
    ONEKEY_CLEAR_SPEECH_ASSIST(31, 10, 0),
    SMART_DEEP_CLEAR(32, 9, 0),
    SMART_LIGHT_CLEAR(33, 9, 0),
    GUARDELF_POWER_ISSUE_CLEAR(34, 9, 0),
    BOOT_CLEAR(35, 9, 0),
    ONEKEY_CLEAR_HIGH_PERF(36, 9, 0),
    DEEP_CLEAR_SUPERPOWER_SAVING(37, 10, 0),
    SCROFF_CLEAR_SUPERPOWER_SAVING(38, 10, 0),
    /**
     * Codes jump from 38 to 40 here, and later to 59, 70 and 99. A lookup for any code in a gap,
     * such as 39 or 50, finds no constant and gets the default pair.
     */
    KILL_SPEC_RECENTS(40, 10, 0),
    KILL_SPEC_BATTERY_TEMP(41, 10, 0),
    KILL_SPEC_ASSIST_APP(42, 10, 0),
    KILL_SPEC_OAT(43, 10, 0),
    KILL_SPEC_HIDE_ICON(44, 10, 0),
    KILL_SPEC_RELOAD_RESOURCE(45, 10, 0),
    KILL_SPEC_CPU_MANAGER(46, 10, 0),
    KILL_SPEC_POWER_SAVE(47, 10, 0),
    KILL_SPEC_ABNORMAL_APP(48, 10, 0),
    KILL_SPEC_UNKNOWN(59, 10, 0),
    ABNORMAL_MEMORY_CLEAR(70, 3, 6),
    /**
     * Its level and type equal the fallback that findLevelAndType returns for unmatched codes, so
     * code 99 and an unknown code both yield {13, 0}.
     */
    UNKNOWN_REASON(99, 13, 0);

    private int code;
    private int level;
    private int type;

    KillReason(int code, int level, int type) {
        this.code = code;
        this.level = level;
        this.type = type;
    }

    private int getCode() {
        return code;
    }

    private int getLevel() {
        return level;
    }

    private int getType() {
        return type;
    }

    /**
     * Looks up the level and type recorded for a kill reason code.
     *
     * @param code kill reason code
     * @return {level, type}, or {13, 0} for an unknown code
     */
    public static int[] findLevelAndType(int code) {
        // Linear scan over every constant. Every code in the table is distinct, so at most one
        // constant matches; for example, code 17 returns {10, 0} and code 4 returns {3, 6}.
        for (KillReason reason : KillReason.values()) {
            if (reason.getCode() == code) {
                // A new array is built on each call, so a caller may change its copy without
                // touching the table.
                return new int[]{reason.getLevel(), reason.getType()};
            }
        }
        return new int[]{13, 0};
    }
}
