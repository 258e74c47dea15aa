package com.coloros.appmanager;

import java.util.Map;

/**
 * Per-service state for one bound service. shouldStart() combines the enabled and forbidden state,
 * the current user and the configFlag bits with the default and watched-setting state.
 */
public class ServiceAppInfo {
    public int messageId; // message id for Service
    // package name of the Service app
    public String packageName = null;
    // settings which current app want to watch
    public Map<String, Integer> persistentSettings = null;
    // action name for bind interface
    public String bindAction = null;
    // class name of the Service
    public String className = null;

    // delay time for current app
    private long delayTime = 0;
    // delay time for secondary user space
    private long secondaryDelayTime = 0;
    // current setting state
    private boolean settingOn = true;
    // default state in app
    private boolean defaultOn = true;
    /**
     * Set by the first updateDefaultOn call and never cleared. Until then no source has decided
     * defaultOn, and the metadata default parsers still run.
     */
    private boolean settingsLoaded = false;
    // whether the app is enabled
    private boolean enabled = true;
    // whether the app is forbidden
    private boolean forbidden = false;
    /**
     * Bit field read by the methods below: 1 means auto start before unlock, 2 means only the
     * default decides, 4 means only the watched settings decide, 8 means system user only.
     */
    private int configFlag = 0;
    private boolean gestureBlocked = false;

    /**
     * basic constructor for ServiceAppInfo
     *
     * @param packageName
     * @param bindAction
     * @param className
     * @param messageId
     */
    public ServiceAppInfo(String packageName, String bindAction, String className, int messageId) {
        this.packageName = packageName;
        this.bindAction = bindAction;
        this.className = className;
        this.messageId = messageId;
    }

    /**
     * set the settings to be watched
     *
     * @param persistentSettings {@link #persistentSettings}
     */
    public void setPersistentSettings(Map<String, Integer> persistentSettings) {
        this.persistentSettings = persistentSettings;
    }

    /**
     * set whether this app is enabled
     *
     * @param enabled {@link #enabled}
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * set the delay time of this app
     *
     * @param delayTime {@link #delayTime}
     */
    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * get this app delay time
     *
     * @return return the value of {@link #delayTime} or {@link #secondaryDelayTime}
     */
    public long getDelayTime() {
        // User 0 gets delayTime and every other user gets secondaryDelayTime, so both must be set
        // for a delay to apply everywhere.
        boolean result = ColorServicesInfoManager.getInstance().isSystemUser();
        if (result) {
            return delayTime;
        } else {
            return secondaryDelayTime;
        }
    }

    /**
     * set the delay time of this app for secondary users
     *
     * @param secondaryDelayTime {@link #secondaryDelayTime}
     */
    public void setSecondaryDelayTime(long secondaryDelayTime) {
        this.secondaryDelayTime = secondaryDelayTime;
    }

    /**
     * check whether app should start
     *
     * @return return true if app should start or false
     */
    public boolean shouldStart() {
        // Checks run in this order: disabled, forbidden, non-system user with flag 8. The flag
        // rules are consulted only when all of these pass.
        boolean enable = false;
        if (!enabled) {
            enable = false;
        } else if (forbidden) {
            enable = false;
        } else {
            boolean isSystemUser = ColorServicesInfoManager.getInstance().isSystemUser();
            if (!isSystemUser && isMultiUserOnly()) {
                enable = false;
            } else {
                enable = shouldStartForFlags(configFlag);
            }
        }
        return enable;
    }

    /**
     * Flag 2 wins over flag 4 when both are set. Without either flag: nothing known starts,
     * watched settings alone use settingOn, the default alone uses defaultOn, and with both one of
     * them on is enough. For example, settingOn false and defaultOn true with both present gives
     * true.
     */
    private boolean shouldStartForFlags(int flags) {
        boolean shouldStart;
        // flag 2: only the loaded default state decides
        if ((flags & 2) != 0) {
            if (settingsLoaded) {
                shouldStart = defaultOn;
            } else {
                shouldStart = false;
            }
        // flag 4: only the watched settings decide
        } else if ((flags & 4) != 0) {
            if (persistentSettings != null) {
                shouldStart = settingOn;
            } else {
                shouldStart = false;
            }
        } else if (persistentSettings == null && !settingsLoaded) {
            shouldStart = true;
        } else if (persistentSettings != null && !settingsLoaded) {
            shouldStart = settingOn;
        } else {
            if ((persistentSettings == null && settingsLoaded)) {
                shouldStart = defaultOn;
            } else {
                shouldStart = (settingOn || defaultOn);
            }
        }
        return shouldStart;
    }

    /**
     * get the current setting state
     *
     * @return return the value of {@link #settingOn}
     */
    public boolean isSettingOn() {
        return settingOn;
    }

    /**
     * set the current setting state
     *
     * @param on {@link #settingOn}
     */
    public void setSettingOn(boolean on) {
        this.settingOn = on;
    }

    /**
     * update the default on state
     *
     * @param on {@link #defaultOn}
     * @return whether the state has been updated or not
     */
    public boolean updateDefaultOn(boolean on) {
        // Marked loaded even when the value does not change, so later metadata defaults are still
        // skipped for this service.
        settingsLoaded = true;
        if (defaultOn == on) {
            // A false result tells callers that nothing changed and no rebind is needed.
            return false;
        }
        defaultOn = on;
        return true;
    }

    /**
     * get whether the default on state has been settled
     *
     * @return return the value of settingsLoaded
     */
    public boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    /**
     * set whether app has been forbidden
     *
     * @param forbidden {@link #forbidden}
     */
    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }

    /**
     * set the config flags
     *
     * @param flag {@link #configFlag}
     */
    public void setConfigFlag(int flag) {
        this.configFlag = flag;
    }

    public boolean isAutoStartFlagSet() {
        // gestureBlocked only removes the auto start bit; shouldStart() ignores it.
        return ((configFlag & 1) != 0) && !gestureBlocked;
    }

    public boolean isMultiUserOnly() {
        return (configFlag & 8) != 0;
    }

    public void setGestureBlocked(boolean blocked) {
        gestureBlocked = blocked;
    }
}
