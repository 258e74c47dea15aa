/*
 * Discovers services that answer two intent actions, one for binding and one for plain start, and
 * keeps a record for each one whose package holds the persistent permission. It then schedules
 * handler messages that later bind or start those services. init must run first: it loads stored
 * provider states and external config, builds serviceHolders keyed by message id from 1, writes
 * the list of packages that should start, and collects start-service records. Callers then trigger
 * sendBindMessages and startServicesIfNeed, while onPackageAdded, the provider-setting methods and
 * the forbid-list setters change records afterwards. providerSettings is shared under lock, and
 * ServiceAppInfo.shouldStart decides each bind message's arg1 and the persisted package list.
 */
package com.coloros.appmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.util.Slog;

import com.coloros.appmanager.provider.AppManagerDatabaseHelper;
import com.coloros.appmanager.utils.AppManagerConfigParser;
import com.coloros.appmanager.utils.ColorAppManagerConditionUtils;
import com.coloros.appmanager.utils.ColorAppManagerSettingsUtils;
import com.coloros.util.FeatureSupport;
import com.oplus.appfeature.utils.AppFeatureProviderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColorServicesInfoManager {
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully built object, not a
     * half-constructed one.
     */
    private static volatile ColorServicesInfoManager instance = null;
    private static final String TAG = "AppManager.ColorServicesInfoManager";
    private Context context = null;
    /**
     * Holders keyed by message id; registerBindServices numbers them from 1 upward, and
     * onPackageAdded reuses or extends those keys. The key is also the Message.what that handler
     * receives for that holder.
     */
    private Map<Integer, ServicesCompanion> serviceHolders = new HashMap();
    /**
     * Receives bind messages whose what is a holder key, plus the delayed runnables from
     * savePersistentPackageList; it must exist before any holder is built, since each
     * ServicesCompanion is given it.
     */
    private ServicesHandler handler;
    /**
     * Gets only start messages with what 1; being a separate handler, its what 1 never collides
     * with bind key 1 on handler.
     */
    private ColorServicesInfoManager.ServiceHandler messageHandler;
    /**
     * Set as the last step of init; sendBindMessages and startServicesIfNeed log and do nothing
     * until it is true, and setPersistentAppForbidList uses it to tell the startup load from a
     * later update.
     */
    private boolean initialized = false;
    /**
     * Set by the first sendBindMessages call with tempLock false, so the full bind pass runs once;
     * calls with tempLock true neither read nor set it.
     */
    private boolean bindCompleted = false;
    /**
     * Makes startServicesIfNeed schedule its records once only.
     */
    private boolean startCompleted = false;

    /**
     * Bind-service delay per package from external config; createAppServiceInfo removes an entry
     * once applied, so it reaches only the first holder built for that package.
     */
    private Map<String, Long> remoteDelayMap = null;
    /**
     * Packages whose bind records are forced off; replaced as a whole by
     * setPersistentAppForbidList.
     */
    private List<String> forbiddenPackages = null;
    /**
     * Start-service delay per package; unlike remoteDelayMap its entries are kept after use.
     */
    private Map<String, Long> startDelayMap = null;
    /**
     * Packages whose start records are force-disabled; read only while collectStartServices builds
     * records during init.
     */
    private List<String> startForbiddenPackages = null;

    /**
     * Packages reported by isPersistentApp; starts empty and is replaced, not merged, by
     * setPersistentAppList.
     */
    private List<String> persistentPackages = new ArrayList();
    /**
     * Cached start state per package as read from or written to the provider table, 1 meaning on;
     * createAppServiceInfo feeds it into defaultOn.
     */
    private Map<String, Integer> providerSettings = new HashMap();
    /**
     * Guards providerSettings only; serviceHolders and the other maps are accessed without it.
     */
    private Object lock = new Object();

    // message id used
    private int lastRemovedKey = -1;

    // start services
    private List<ColorStartServicesInfo> startServiceInfos = new ArrayList();


    /**
     * get the instance of ColorServicesInfoManager
     *
     * @return return a new instance if the {@link #instance} is null, or the exists instance
     */
    public static ColorServicesInfoManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from building two
        // instances.
        if (instance == null) {
            synchronized (ColorServicesInfoManager.class) {
                if (instance == null) {
                    instance = new ColorServicesInfoManager();
                }
            }
        }

        return instance;
    }

    /**
     * initialize the services
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        // The handlers come before loading so that createServiceHolder can hand handler to each
        // holder; messageHandler, made with the no-argument Handler constructor, runs on the
        // looper of the thread calling init.
        handler = new ServicesHandler(context);
        messageHandler = new ColorServicesInfoManager.ServiceHandler();
        // Settings load first so that stored provider states and any delay or forbid data already
        // set reach the records built by registerBindServices and collectStartServices;
        // savePersistentPackageList then writes, 500 ms later, which packages should start.
        loadSettings();
        registerBindServices();
        savePersistentPackageList();
        collectStartServices();
        // update initialized status
        initialized = true;
    }

    /**
     * loadSettings
     */
    private void loadSettings() {
        loadProviderSettingsFromDb();
        this.loadExternalData();
    }

    /**
     * loadExternalData: parse the external configuration for services
     */
    public void loadExternalData() {
        // The parser is given this manager, so it can reach the public setters; loadExternalData
        // is public and may run again after init, but changed delay data then only reaches holders
        // built later.
        AppManagerConfigParser parser = new AppManagerConfigParser(this);
        parser.updateConfig();
    }

    /**
     * loadProviderSettingsFromDb: parser the external provider database for services
     */
    private void loadProviderSettingsFromDb() {
        // Each row's packageName and startState go into providerSettings, so a package listed
        // twice keeps its last row. A null cursor is skipped, leaving the map unchanged.
        Cursor cursor = this.getContext().getContentResolver().query(AppConfig.uri, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                int startState = cursor.getInt(cursor.getColumnIndex("startState"));
                synchronized (lock) {
                    if (providerSettings != null) {
                        providerSettings.put(packageName, startState);
                    }
                }
                Slog.d(TAG, "initProviderSettingsFromDB: packageName = " + packageName + " startState = " + startState);
            }
            cursor.close();
        }
    }

    /**
     * send the bind message by the Handler
     *
     * @param tempLock whether only the auto start services are bound before unlock
     */
    public void sendBindMessages(boolean tempLock) {
        if (!initialized) {
            Slog.e(TAG, "isn't init complete");
        } else {
            Slog.d(TAG, "isBindCompleted = " + bindCompleted + ", beforeUnlock = " + tempLock);
            // Only the full pass (tempLock false) is limited to once. A pass with tempLock true
            // can repeat and sends only holders whose auto-start flag is set, for example
            // configFlag 1 on a package that is not gesture-blocked.
            if (!tempLock) {
                if (bindCompleted) {
                    return;
                }
                bindCompleted = true;
            }
            // index counts only messages actually sent, so skipped holders do not shift it.
            int index = 0;

            Map.Entry entry;
            ServicesCompanion serviceHolder;
            ServiceAppInfo serviceInfo;
            Iterator iterator = serviceHolders.entrySet().iterator();
            while (iterator.hasNext()) {
                entry = (Map.Entry) iterator.next();
                serviceHolder = (ServicesCompanion) entry.getValue();
                serviceInfo = serviceHolder.getServiceInfo();
                if (tempLock) {
                    if (!serviceInfo.isAutoStartFlagSet()) {
                        continue;
                    }
                    sendBindMessageDelayed(serviceInfo, index, false);
                } else {
                    sendBindMessageDelayed(serviceInfo, index, false);
                }
                ++index;
            }

        }
    }

    /**
     * register bind service
     */
    private void registerBindServices() {
        // Since messageId is raised before use, keys start at 1, and a service without the
        // permission takes no key: A permitted, B not, C permitted give A key 1 and C key 2. An
        // existing holder under a key is kept and the new one dropped.
        List holders = this.queryBindServices();
        int messageId = 0;

        Iterator iterator = holders.iterator();
        while (iterator.hasNext()) {
            ResolveInfo ri = (ResolveInfo) iterator.next();
            ServiceInfo si = ri.serviceInfo;
            Slog.d(TAG, "" + si);
            if (this.hasBindPermission(si)) {
                ++messageId;
                ServicesCompanion serviceHolder = this.createServiceHolder(si, messageId);
                if (!this.serviceHolders.containsKey(messageId)) {
                    this.serviceHolders.put(messageId, serviceHolder);
                } else {
                    Slog.d(TAG, "error!! count repeat :" + si);
                }
            }
        }

    }

    /**
     * collect start services
     */
    private void collectStartServices() {
        // Start services need the same permission as bind services; records are kept in query
        // order, the order startServicesIfNeed later schedules them in.
        List holders = this.queryStartServices();
        Iterator iterator = holders.iterator();

        while (iterator.hasNext()) {
            ResolveInfo ri = (ResolveInfo) iterator.next();
            ServiceInfo si = ri.serviceInfo;
            if (this.hasBindPermission(si)) {
                ColorStartServicesInfo startServicesInfo = this.createStartServiceInfo(si);
                this.startServiceInfos.add(startServicesInfo);
            }
        }
    }

    /**
     * start services by command
     */
    public void startServicesIfNeed() {
        if (!initialized) {
            Slog.e(TAG, "isn't init complete");
        } else if (!startCompleted) {
            // startCompleted is set before the loop, so a loop that ends early is not retried.
            // Each record is judged by its own shouldStart and scheduled with its own delay from
            // getTime.
            startCompleted = true;
            Iterator iterator = startServiceInfos.iterator();
            while (iterator.hasNext()) {
                ColorStartServicesInfo colorStartServicesInfo = (ColorStartServicesInfo) iterator.next();
                // A null record ends the whole method, so records after it are not scheduled.
                if (colorStartServicesInfo == null) {
                    Slog.d(TAG, "colorStartServicesInfo is null");
                    return;
                }
                Slog.d(TAG, "startServicesIfNeed: " + colorStartServicesInfo.getClassName() + ", shouldStart:" + colorStartServicesInfo.shouldStart());
                if (colorStartServicesInfo.shouldStart()) {
                    this.sendStartMessage(colorStartServicesInfo.getIntent(), colorStartServicesInfo.getTime());
                }
            }
        } else {
            Slog.e(TAG, "startServicesIfNeed : start is been completed");
        }
    }

    /**
     * send start message by Handler
     *
     * @param intent
     * @param delayTime
     */
    private void sendStartMessage(Intent intent, Long delayTime) {
        // A null intent schedules nothing; otherwise the message carries what 1 and the intent for
        // ServiceHandler.
        if (intent != null) {
            Message message = new Message();
            message.what = 1;
            message.obj = intent;
            messageHandler.sendMessageDelayed(message, delayTime);
        }
    }

    /**
     * handle the package added
     *
     * @param packageName
     */
    public synchronized void onPackageAdded(String packageName) {
        // Keys for the package's permitted bind services come from its existing key, else
        // lastRemovedKey, else the first free key from size + 1. For example, holders 1, 2, 3 give
        // key 4, but after key 2 is removed the next package gets key 2 and the one after it key 4.
        // If no permitted service remains, the package's holder is cancelled and removed and its
        // key is remembered until a new package takes it.
        boolean hasPermittedService = false;
        // Queries all bind services again and acts only on those of this package that still hold
        // the permission.
        List holders = this.queryBindServices();
        Iterator iterator = holders.iterator();

        while (iterator.hasNext()) {
            ResolveInfo ri = (ResolveInfo) iterator.next();
            ServiceInfo si = ri.serviceInfo;
            if (si.packageName.equals(packageName) && this.hasBindPermission(si)) {
                // Candidate key is the first free key from size + 1 upward; with keys 1, 2 and 4
                // the size is 3, 4 is taken, so the candidate is 5.
                int messageId = this.serviceHolders.size() + 1;
                while (this.serviceHolders.containsKey(messageId)) {
                    ++messageId;
                }
                if (lastRemovedKey != -1) {
                    messageId = lastRemovedKey;
                }
                // When the package has more than one permitted service, the second finds the first
                // one's key here and replaces that holder, so the package ends with one holder,
                // for the last service queried.
                int targetKey = findKeyForPackage(packageName, messageId);
                if (targetKey == lastRemovedKey) {
                    lastRemovedKey = -1;
                }
                // Different keys mean a holder for this package already exists; its pending
                // messages and watcher are stopped before the new holder overwrites it.
                if (messageId != targetKey) {
                    cancelServiceMessages(serviceHolders.get(targetKey));
                }
                ServicesCompanion serviceHolder = this.createServiceHolder(si, targetKey);
                this.serviceHolders.put(targetKey, serviceHolder);
                Slog.d(TAG, "handlePackageAdded:" + serviceHolder.getServiceInfo().className + "  targetKey:" + targetKey);
                // The new holder is scheduled with arg2 set to 1 after 500 ms, and the persisted
                // list is rewritten once per permitted service.
                this.sendBindMessageNow(serviceHolder.getServiceInfo());
                this.savePersistentPackageList();
                hasPermittedService = true;
            }
        }
        if (!hasPermittedService) {
            // -1 as the fallback means no holder exists for the package, and then nothing changes.
            int targetKey = findKeyForPackage(packageName, -1);
            if (targetKey != -1) {
                cancelServiceMessages(serviceHolders.get(targetKey));
                serviceHolders.remove(targetKey);
                Slog.d(TAG, "delete " + packageName + "from map in " + targetKey);
                lastRemovedKey = targetKey;
            }
        }
    }

    /**
     * Returns the key of the first holder in map iteration order whose package matches, else the
     * given fallback, which onPackageAdded passes as a candidate key or -1.
     */
    private int findKeyForPackage(String packageName, int targetKey) {
        for (Map.Entry<Integer, ServicesCompanion> entry : serviceHolders.entrySet()) {
            if (entry.getValue().getServiceInfo().packageName.equals(packageName)) {
                return entry.getKey();
            }
        }
        return targetKey;
    }

    /**
     * Removes pending bind messages for the holder's key and stops its settings watcher. It then
     * sets enabled false, so shouldStart returns false for this record from then on, and stops the
     * holder.
     */
    private void cancelServiceMessages(ServicesCompanion serviceHolder) {
        handler.removeMessages(serviceHolder.getServiceInfo().messageId);
        serviceHolder.stopWatcher();
        serviceHolder.getServiceInfo().setEnabled(false);
        serviceHolder.stop();
    }

    /**
     * check whether it has the permission to bind services
     *
     * @param si {@link ServiceInfo} to be checked
     * @return true if the permission is granted
     */
    private boolean hasBindPermission(ServiceInfo si) {
        // The permission is checked by package name, so all services of a package pass or fail
        // together; bind and start services use this same check.
        int ret = context.getPackageManager().checkPermission("com.oppo.permission.safe.PERSISTENT", si.packageName);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            Slog.d(TAG, "error !! app permission miss:" + si.packageName);
            return false;
        }
        return true;
    }

    /**
     * create a instance of {@link ServicesCompanion}
     *
     * @param si
     * @param messageId
     * @return
     */
    private ServicesCompanion createServiceHolder(ServiceInfo si, int messageId) {
        ServiceAppInfo appInfo = this.createAppServiceInfo(si, messageId);
        ServicesCompanion serviceHolder = new ServicesCompanion(this.context, appInfo, this.handler);
        // Only holders with watched settings start a watcher; their settingOn is seeded from the
        // current setting values, while the others keep the default true.
        if (appInfo.persistentSettings != null) {
            serviceHolder.startWatcher(this.context);
            boolean settingOn = ColorAppManagerSettingsUtils.matchSettingsMap(appInfo.persistentSettings, this.context);
            appInfo.setSettingOn(settingOn);
        }
        return serviceHolder;
    }

    private ServiceAppInfo createAppServiceInfo(ServiceInfo si, int messageId) {
        // Each record carries the bind action, and the key becomes its messageId, so
        // removeMessages on that id reaches this holder's messages.
        ServiceAppInfo appInfo = new ServiceAppInfo(si.packageName, "com.coloros.appmanager.APPMANAGER_BIND", si.name, messageId);
        synchronized (lock) {
            // A stored provider state is applied first. updateDefaultOn marks settings as loaded,
            // which makes parseAppFeatureDefault and parseProviderDefault return early, so the
            // stored value beats both metadata defaults.
            if (providerSettings != null && providerSettings.containsKey(si.packageName)) {
                int defaultOn = providerSettings.get(si.packageName);
                appInfo.updateDefaultOn(defaultOn == 1);
            }
        }

        Bundle metaData = si.metaData;
        if (metaData != null) {
            // Order matters. The app feature default, when present, also marks settings loaded and
            // so wins over provider_default_value. parseAppFeatureDelay runs after
            // parseDelayMetaData and overwrites its delays, and the remote delay below overwrites
            // both.
            parsePersistentSettings(appInfo, metaData);
            parseAppFeatureDefault(appInfo, metaData);
            parseProviderDefault(appInfo, metaData);
            parseDelayMetaData(appInfo, metaData);
            parseAppFeatureDelay(appInfo, metaData);
            parseConfigFlag(appInfo, metaData);
        }

        // parse remote configuration
        if (remoteDelayMap != null && remoteDelayMap.containsKey(si.packageName)) {
            Slog.d(TAG, "remote delay time is " + remoteDelayMap.get(si.packageName));
            appInfo.setDelayTime(remoteDelayMap.get(si.packageName));
            appInfo.setSecondaryDelayTime(remoteDelayMap.get(si.packageName));
            // Removed once applied, so a holder created later for the same package, such as by
            // onPackageAdded, falls back to the metadata delays.
            remoteDelayMap.remove(si.packageName);
        }
        // A forbidden record makes shouldStart false whatever its flags and settings.
        if (forbiddenPackages != null && forbiddenPackages.contains(si.packageName)) {
            appInfo.setForbidden(true);
            Slog.d(TAG, si.packageName + " is forbidden.");
        }
        // Gesture blocking only affects the auto-start flag check used by sendBindMessages;
        // shouldStart does not read it.
        if (isGestureBlocked(si.packageName)) {
            appInfo.setGestureBlocked(true);
        }
        return appInfo;
    }

    private boolean isGestureBlocked(String pkg) {
        // True only for the one package named here, and only when FeatureSupport reports no
        // file-encryption type.
        return "com.coloros.gesture".equals(pkg)
                && !FeatureSupport.isFileEncryptionType();
    }

    private ColorStartServicesInfo createStartServiceInfo(ServiceInfo si) {
        // Start records use the start action; metadata conditions and delays are parsed before the
        // remote config is applied.
        ColorStartServicesInfo colorStartServicesInfo = new ColorStartServicesInfo(si.packageName, "com.coloros.appmanager.APPMANAGER_START_SERVICE", si.name);
        Bundle metaData = si.metaData;
        if (metaData != null) {
            parseStartMetaData(colorStartServicesInfo, metaData);
            parseStartDelayMetaData(colorStartServicesInfo, metaData);
        }

        // A remote start delay sets both times to the same value, overriding the metadata delay.
        if (startDelayMap != null && startDelayMap.containsKey(si.packageName)) {
            Slog.d(TAG, "remote delay time is " + startDelayMap.get(si.packageName));
            colorStartServicesInfo.setStrongTime(startDelayMap.get(si.packageName));
            colorStartServicesInfo.setWeakTime(startDelayMap.get(si.packageName));
        }
        // Force-disabled records are still added to startServiceInfos.
        if (startForbiddenPackages != null && startForbiddenPackages.contains(si.packageName)) {
            colorStartServicesInfo.setForceDisabled(true);
            Slog.d(TAG, si.packageName + " is forbidden.");
        }

        return colorStartServicesInfo;
    }

    private void parseStartMetaData(ColorStartServicesInfo colorStartServicesInfo, Bundle metaData) {
        parseStartSettings(colorStartServicesInfo, metaData);
        parseStartPackageInstalled(colorStartServicesInfo, metaData);
    }

    private void parseStartDelayMetaData(ColorStartServicesInfo colorStartServicesInfo, Bundle metaData) {
        // getInt yields 0 when the key is absent, so 0 means unset. delayTime sets both times,
        // then secondary_user_delayTime replaces only the weak one: 3000 and 5000 give strong 3000
        // and weak 5000, while 3000 alone gives 3000 for both.
        long delay = metaData.getInt("delayTime");
        if (delay != 0) {
            Slog.d(TAG, colorStartServicesInfo.getClassName() + " delayTime:" + delay);
            colorStartServicesInfo.setStrongTime(delay);
            colorStartServicesInfo.setWeakTime(delay);
        }

        long secondaryDelay = metaData.getInt("secondary_user_delayTime");
        if (secondaryDelay != 0) {
            Slog.d(TAG, colorStartServicesInfo.getClassName() + " secondaryDelayTime:" + secondaryDelay);
            colorStartServicesInfo.setWeakTime(secondaryDelay);
        }
    }

    private void parseStartSettings(ColorStartServicesInfo colorStartServicesInfo, Bundle bundle) {
        // Entries are split by ';' and hold three ':' fields: setting name, value and condition
        // name. For "s:1:c" setting s is compared with 1 and the result stored as condition c.
        // Entries with another field count are logged and skipped, and a non-numeric second field
        // makes Integer.valueOf throw out of this method.
        String mapInfo = bundle.getString("start_settings");
        String[] split;
        if (mapInfo != null && mapInfo.length() > 0) {
            String[] infoArrays = mapInfo.split(";");
            int count = infoArrays.length;

            String tempString;
            for (int index = 0; index < count; ++index) {
                tempString = infoArrays[index];
                split = tempString.split(":");
                if (split.length != 3) {
                    Slog.d(TAG, "error !! settings format is illegal!!  " + mapInfo);
                } else {
                    boolean matched = ColorAppManagerConditionUtils.matchSettingValue(context, split[0], Integer.valueOf(split[1]));
                    Slog.d(TAG, "analyzeSettingsInfo:" + colorStartServicesInfo.getClassName() + " settings:" + split[0] + " shouldstart:" + matched);
                    colorStartServicesInfo.setCondition(split[2], matched);
                }
            }
        }

    }

    private void parseStartPackageInstalled(ColorStartServicesInfo colorStartServicesInfo, Bundle bundle) {
        // Same three-field format as start_settings, but the first field is a package name and the
        // second a package state passed to matchPackageState.
        String mapInfo = bundle.getString("package_installed");
        String[] split;
        if (mapInfo != null && mapInfo.length() > 0) {
            String[] infoArrays = mapInfo.split(";");
            int count = infoArrays.length;

            String tempString;
            for (int index = 0; index < count; ++index) {
                tempString = infoArrays[index];
                split = tempString.split(":");
                if (split.length != 3) {
                    Slog.d(TAG, "error !! settings format is illegal!!  " + mapInfo);
                } else {
                    boolean enable = ColorAppManagerConditionUtils.matchPackageState(context, split[0], Integer.valueOf(split[1]));
                    Slog.d(TAG, "analyzePackageInstalledInfo:" + colorStartServicesInfo.getClassName() + " settings:" + split[0] + " shouldstart:" + enable);
                    colorStartServicesInfo.setCondition(split[2], enable);
                }
            }
        }

    }

    private void parseDelayMetaData(ServiceAppInfo appInfo, Bundle metaData) {
        // Same rule as for start records: 0 means unset, and delayTime sets both values. The
        // secondary key then overrides only secondaryDelayTime, which getDelayTime returns for
        // non-system users.
        long delayTime = metaData.getInt("delayTime");
        if (delayTime != 0) {
            Slog.d(TAG, appInfo.className + " delayTime:" + delayTime);
            appInfo.setDelayTime(delayTime);
            appInfo.setSecondaryDelayTime(delayTime);
        }

        long secondaryDelayTime = metaData.getInt("secondary_user_delayTime");
        if (secondaryDelayTime != 0) {
            Slog.d(TAG, appInfo.className + " secondaryDelayTime:" + secondaryDelayTime);
            appInfo.setSecondaryDelayTime(secondaryDelayTime);
        }

    }

    private void parseAppFeatureDelay(ServiceAppInfo appInfo, Bundle metaData) {
        // A non-empty label makes the app feature value win even when it reads as the default 0,
        // which then overwrites any metadata delay with 0.
        String labelForDelay = metaData.getString("appfeature_delayTime");
        long appfeatureDelayTime;
        if (labelForDelay != null && labelForDelay.length() > 0) {
            appfeatureDelayTime = AppFeatureProviderUtils.getLong(context.getContentResolver(), labelForDelay, 0L);
            Slog.d(TAG, appInfo.className + " appfeature: " + labelForDelay + " appfeatureDelayTime:" + appfeatureDelayTime);
            appInfo.setDelayTime(appfeatureDelayTime);
            appInfo.setSecondaryDelayTime(appfeatureDelayTime);
        }

        // The secondary label changes only secondaryDelayTime, after the primary label may have
        // set both.
        String labelForSecondaryDelay = metaData.getString("appfeature_secondary_delayTime");
        if (labelForSecondaryDelay != null && labelForSecondaryDelay.length() > 0) {
            appfeatureDelayTime = AppFeatureProviderUtils.getLong(context.getContentResolver(), labelForSecondaryDelay, 0L);
            Slog.d(TAG, appInfo.className + " appfeature: " + labelForSecondaryDelay + " appfeatureSecondaryDelayTime:" + appfeatureDelayTime);
            appInfo.setSecondaryDelayTime(appfeatureDelayTime);
        }

    }


    /**
     * parse the app feature default value
     *
     * @param appInfo  {@link ServiceAppInfo}
     * @param metaData to be parsed
     */
    private void parseAppFeatureDefault(ServiceAppInfo appInfo, Bundle metaData) {
        // Skipped when a stored provider state has already set the default, so the stored choice
        // is not overwritten.
        if (appInfo.isSettingsLoaded()) {
            return;
        }
        String label = metaData.getString("appfeature_default_value");
        if (label != null && label.length() > 0) {
            // The result updates defaultOn, the cache as 1 or 0, and the table. The table write
            // ignores conflicts, so a row already stored for a conflicting entry stays.
            boolean isAppFeatureOn = AppFeatureProviderUtils.isFeatureSupport(context.getContentResolver(), label);
            Slog.d(TAG, appInfo.className + " appfeature: " + label + " isAppFeatureOn:" + isAppFeatureOn);
            appInfo.updateDefaultOn(isAppFeatureOn);
            synchronized (lock) {
                if (providerSettings != null) {
                    providerSettings.put(appInfo.packageName, isAppFeatureOn ? 1 : 0);
                }
            }
            // sync value to provider
            writeProviderSetting(appInfo.packageName, isAppFeatureOn ? 1 : 0);
        }
    }

    /**
     * parse the config provider for Services
     *
     * @param appInfo  {@link ServiceAppInfo}
     * @param metaData to be parsed
     */
    private void parseProviderDefault(ServiceAppInfo appInfo, Bundle metaData) {
        if (appInfo.isSettingsLoaded()) {
            return;
        }
        // -1 marks the key as absent; any other value is cached and written, but only 1 turns
        // defaultOn on, so 2 counts as off.
        int defaultValue = metaData.getInt("provider_default_value", -1);
        if (defaultValue != -1) {
            Slog.d(TAG, appInfo.className + " defaultValue: " + defaultValue);
            appInfo.updateDefaultOn(defaultValue == 1);
            synchronized (lock) {
                if (providerSettings != null) {
                    providerSettings.put(appInfo.packageName, defaultValue);
                }
            }
            // sync value to provider
            writeProviderSetting(appInfo.packageName, defaultValue);
        }
    }

    private void parsePersistentSettings(ServiceAppInfo appInfo, Bundle metaData) {
        // Watched settings exist only for a non-empty string, and a null persistentSettings
        // changes both createServiceHolder and shouldStart.
        String settings = metaData.getString("persistent_settings");
        if (settings != null && settings.length() > 0) {
            appInfo.setPersistentSettings(this.parseSettingsMap(settings));
        }

    }

    private Map<String, Integer> parseSettingsMap(String mapInfo) {
        // Parses 'name:value' pairs split by ';', so "a:1;b:0" gives {a=1, b=0}. A repeated name
        // keeps its last value, and a pair without exactly two fields is skipped. A non-numeric
        // value makes Integer.parseInt throw. Only malformed pairs still yield an empty map, not
        // null, so watching starts anyway.
        HashMap resultMap = new HashMap();
        String[] infoArrays = mapInfo.split(";");
        int count = infoArrays.length;

        for (int index = 0; index < count; ++index) {
            String tempString = infoArrays[index];
            String[] split = tempString.split(":");
            if (split.length != 2) {
                Slog.d(TAG, "error !! settings format is illegal!!  " + mapInfo);
            } else {
                resultMap.put(split[0], Integer.parseInt(split[1]));
            }
        }

        return resultMap;
    }

    /**
     * parse the config flag
     *
     * @param appInfo  {@link ServiceAppInfo}
     * @param metaData to be parsed
     */
    private void parseConfigFlag(ServiceAppInfo appInfo, Bundle metaData) {
        // -1 means absent and leaves configFlag at 0. ServiceAppInfo reads bit 1 as auto start and
        // bit 2 as loaded default deciding. Bit 4 lets the watched settings decide, and bit 8
        // keeps the record off for non-system users.
        int flags = metaData.getInt("appmanager_config_flag", -1);
        if (flags != -1) {
            Slog.d(TAG, appInfo.className + " configFlag:" + flags);
            appInfo.setConfigFlag(flags);
        }
    }

    /**
     * check whether start services allowed by the key of the flag
     *
     * @param key {@link #serviceHolders}
     * @return {@link ServiceAppInfo#shouldStart()}
     */
    public boolean isStartAllowed(int key) {
        // An unknown key returns false, the same answer as a holder that should not start.
        ServicesCompanion serviceHolder = this.serviceHolders.get(key);
        if (serviceHolder != null) {
            ServiceAppInfo serviceInfo = serviceHolder.getServiceInfo();
            if (serviceInfo != null) {
                return serviceInfo.shouldStart();
            }
        }
        Slog.d(TAG, "error ! cannot find target app info ");
        return false;
    }

    /**
     * get the current provider setting
     *
     * @param key {@link #serviceHolders}
     * @return {@link ServiceAppInfo#isSettingOn()}
     */
    public boolean getProviderSetting(int key) {
        // An unknown key gives false; otherwise the watched-settings state, which stays true for
        // holders without watched settings unless set.
        ServicesCompanion serviceHolder = this.serviceHolders.get(key);
        if (serviceHolder != null) {
            ServiceAppInfo serviceInfo = serviceHolder.getServiceInfo();
            if (serviceInfo != null) {
                return serviceInfo.isSettingOn();
            }
        }
        Slog.d(TAG, "error ! cannot find target app info ");
        return false;
    }

    /**
     * set the provider setting
     *
     * @param key     {@link #serviceHolders}
     * @param setting {@link ServiceAppInfo#settingOn}
     */
    public void setProviderSetting(int key, boolean setting) {
        // Only changes settingOn; no bind message is sent and the persisted list is not rewritten
        // here.
        ServicesCompanion serviceHolder = this.serviceHolders.get(key);
        if (serviceHolder != null) {
            ServiceAppInfo serviceInfo = serviceHolder.getServiceInfo();
            if (serviceInfo != null) {
                serviceInfo.setSettingOn(setting);
                return;
            }
        }
        Slog.d(TAG, "cannot find target app info ");
    }

    /**
     * update the configuration of provider by the package name and the start state
     *
     * @param packageName packageName to be updated
     * @param startState  startState to be updated
     */
    public void updateProviderSetting(String packageName, int startState) {
        if (packageName == null) {
            Slog.d(TAG, "packageName is null");
            return;
        }

        // The cache is updated even when no holder has this package, so a holder built later
        // starts from this value.
        synchronized (lock) {
            if (providerSettings != null) {
                providerSettings.put(packageName, startState);
            }
        }

        ServiceAppInfo colorServicesInfo = findAppInfoByPackage(serviceHolders, packageName);
        if (colorServicesInfo == null) {
            Slog.d(TAG, "colorServicesInfo is null");
            return;
        }

        // A bind message goes out only if defaultOn changed and that flipped shouldStart. With
        // defaultOn true and startState 0, a record under flag 2 goes from true to false and gets
        // arg1 0 after 500 ms. The table is not written here.
        boolean origin = colorServicesInfo.shouldStart();
        if (colorServicesInfo.updateDefaultOn(startState == 1)) {
            Slog.d(TAG, packageName + "'s provider settings had changed:" + startState);
            if (origin != colorServicesInfo.shouldStart()) {
                sendBindMessage(colorServicesInfo, false);
                getInstance().savePersistentPackageList();
            }
        }
    }

    /**
     * find the {@link ServiceAppInfo} by the package name in the map
     *
     * @param map         {@link #serviceHolders}
     * @param packageName to be found in the map
     * @return the instance of {@link ServiceAppInfo} or null
     */
    private ServiceAppInfo findAppInfoByPackage(Map<Integer, ServicesCompanion> map, String packageName) {
        // A null package name is logged but the search goes on; no holder matches it, so the
        // result is null. The first match in iteration order is returned.
        if (packageName == null) {
            Slog.d(TAG, "packageName is null");
        }

        if (map != null) {
            Iterator iterator = this.serviceHolders.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ServicesCompanion serviceHolder = (ServicesCompanion) entry.getValue();
                ServiceAppInfo serviceInfo = serviceHolder.getServiceInfo();
                if (serviceInfo.packageName != null && serviceInfo.packageName.equals(packageName)) {
                    return serviceInfo;
                }
            }
        } else {
            Slog.d(TAG, "map is null");
        }

        Slog.d(TAG, "can not find " + packageName + " in map.");
        return null;
    }

    /**
     * get the instance of {@link ServicesCompanion} by the key of the flag
     *
     * @param key {@link #serviceHolders}
     * @return the instance of {@link ServicesCompanion}
     */
    public ServicesCompanion getServiceHolder(int key) {
        // Null when no holder has this key.
        return this.serviceHolders.get(key);
    }

    /**
     * get the {@link #context}
     *
     * @return {@link #context}
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Handler function to send the message
     *
     * @param serviceInfo {@link ServiceAppInfo} to contain the target message
     * @param index
     */
    private void sendBindMessageDelayed(ServiceAppInfo serviceInfo, int index, boolean isInit) {
        if (serviceInfo != null) {
            // Dropping pending messages for this key first leaves one queued bind message per
            // holder.
            handler.removeMessages(serviceInfo.messageId);
            Message message = new Message();
            message.what = serviceInfo.messageId;
            // arg1 is shouldStart at send time, not at delivery; arg2 is 1 when isInit is set.
            message.arg1 = serviceInfo.shouldStart() ? 1 : 0;
            message.arg2 = isInit ? 1 : 0;
            long messageDelay = 0;
            // getDelayTime picks the primary or secondary delay by user; with no delay the index
            // is multiplied by zero, so the message is sent with no delay.
            if (serviceInfo.getDelayTime() != 0) {
                messageDelay = serviceInfo.getDelayTime();
            } else {
                messageDelay = 0 * index;
            }

            handler.sendMessageDelayed(message, messageDelay);
        } else {
            Slog.d(TAG, "sendMessageDelayed: appinfo is null !");
        }
    }

    /**
     * Same message as sendBindMessageDelayed but with a fixed 500 ms delay; used by
     * onPackageAdded, updateProviderSetting and forbid-list updates.
     */
    private void sendBindMessage(ServiceAppInfo serviceInfo, boolean isInit) {
        if (serviceInfo != null) {
            handler.removeMessages(serviceInfo.messageId);
            Message message = new Message();
            message.what = serviceInfo.messageId;
            message.arg1 = serviceInfo.shouldStart() ? 1 : 0;
            message.arg2 = isInit ? 1 : 0;
            long messageDelay = 500;
            handler.sendMessageDelayed(message, messageDelay);
        } else {
            Slog.d(TAG, "sendMessageDelayed: appinfo is null !");
        }
    }

    private void sendBindMessageNow(ServiceAppInfo serviceInfo) {
        // Sets arg2 to 1 and keeps the 500 ms delay of sendBindMessage.
        sendBindMessage(serviceInfo, true);
    }

    public void savePersistentPackageList() {
        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                List<String> packageList = getEnabledPackages(serviceHolders);
                AppManagerFileUtils.persistList("appmanager_persist_package_list", packageList);
            }
        };
        // The list is built when the runnable runs 500 ms later on handler, so it reflects holders
        // at that time; each call posts its own runnable, so several quick calls write the file
        // several times.
        handler.postDelayed(saveRunnable, 500);
    }

    private List<String> getEnabledPackages(Map<Integer, ServicesCompanion> serviceHolders) {
        List<String> persistPackageList = new ArrayList();
        // An empty map gives null rather than an empty list.
        if (serviceHolders.isEmpty()) {
            Slog.d(TAG, "the map is empty.");
            return null;
        } else {
            Iterator iterator = serviceHolders.values().iterator();

            while (iterator.hasNext()) {
                ServicesCompanion serviceHolder = (ServicesCompanion) iterator.next();
                // A package is listed once per holder that should start, so a package with two
                // such holders appears twice.
                if (serviceHolder.getServiceInfo().shouldStart()) {
                    persistPackageList.add(serviceHolder.getServiceInfo().packageName);
                }
            }

            return persistPackageList;
        }
    }

    private List<ResolveInfo> queryBindServices() {
        return this.context.getPackageManager().queryIntentServices(new Intent("com.coloros.appmanager.APPMANAGER_BIND"), 786560);
    }

    private List<ResolveInfo> queryStartServices() {
        return this.context.getPackageManager().queryIntentServices(new Intent("com.coloros.appmanager.APPMANAGER_START_SERVICE"), 786560);
    }

    public void setPersistentAppDelayTime(String pkgName, Long delayTime) {
        // The map is created on first use; its values only reach records that createAppServiceInfo
        // builds afterwards.
        if (this.remoteDelayMap == null) {
            this.remoteDelayMap = new HashMap();
        }
        this.remoteDelayMap.put(pkgName, delayTime);
        Slog.d(TAG, "setPersistentAppDelaytimeMap packageName:" + pkgName + " + delayTime:" + delayTime);
    }

    public void setStartAppDelayTime(String pkgName, Long delayTime) {
        // Read only by createStartServiceInfo during init, so values set after init reach no start
        // record.
        if (this.startDelayMap == null) {
            this.startDelayMap = new HashMap();
        }
        this.startDelayMap.put(pkgName, delayTime);
        Slog.d(TAG, "setStartAppDelaytimeMap packageName:" + pkgName + " + delayTime:" + delayTime);
    }

    public void setPersistentAppForbidList(List<String> forbidList) {
        // A null list is ignored. Before init finishes the list is stored and applied to whatever
        // holders exist, which is none while loadSettings runs.
        if (forbidList == null) {
            return;
        }
        if (!initialized) {
            forbiddenPackages = forbidList;
            updateForbidStateFromList(forbidList, false);
        } else {
            List<String> oldList = null;
            if (forbiddenPackages != null && !forbiddenPackages.isEmpty()) {
                // Packages in the old list but not the new one: old [a, b] and new [b, c] give
                // [a], so b and c are marked forbidden while a is released and rebound after 500
                // ms. Newly forbidden packages get no bind message here, only the rewritten list.
                oldList = diffLists(forbiddenPackages, forbidList);
            }
            forbiddenPackages = forbidList;
            updateForbidStateFromList(forbidList, false);
            updateForbidStateFromList(oldList, true);
            savePersistentPackageList();
        }
    }

    private void updateForbidStateFromList(List<String> forbidList, boolean isOldList) {
        if (forbidList != null && !forbidList.isEmpty()) {
            for (String pkgName : forbidList) {
                ServiceAppInfo appInfo = findAppInfoByPackage(serviceHolders, pkgName);
                if (appInfo != null) {
                    Slog.d(TAG, "setPersistentAppForbidStateFromList:" + pkgName + " ,isOldList:" + isOldList);
                    if (isOldList) {
                        appInfo.setForbidden(false);
                        sendBindMessage(appInfo, false);
                    } else {
                        appInfo.setForbidden(true);
                    }
                }
            }
        } else {
            Slog.d(TAG, "setPersistentAppForbidStateFromList: persistentAppForbidList is null "
                    + ",isOldList:" + isOldList);
        }
    }

    /**
     * Returns null if either list is null, which updateForbidStateFromList treats as nothing to
     * do.
     */
    private List<String> diffLists(List<String> list1, List<String> newList) {
        if (list1 != null && newList != null) {
            List<String> oldList = new ArrayList<>(list1);
            oldList.removeAll(newList);
            return oldList;
        }
        return null;
    }

    public void setStartAppForbidList(List<String> forbidList) {
        // Null is ignored; the list only affects records built by collectStartServices.
        if (forbidList != null) {
            this.startForbiddenPackages = forbidList;
        }

    }

    /**
     * Any exception from the insert is logged and dropped; mode is the SQLite conflict rule passed
     * to insertWithOnConflict.
     */
    private void writeSettingsRow(String packageName, int startState, int mode) {
        AppManagerDatabaseHelper dbHelper = AppManagerDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("packageName", packageName);
            values.put("startState", startState);
            db.insertWithOnConflict("settings_table", null, values, mode);
        } catch (Exception e) {
            Slog.d(TAG, "put: error !! can not insert !!");
        }
    }

    /**
     * write the provider setting to local table
     *
     * @param packageName
     * @param startState
     */
    private void writeProviderSetting(String packageName, int startState) {
        // With CONFLICT_IGNORE, when the new row conflicts with a stored one, the stored one
        // stays.
        writeSettingsRow(packageName, startState, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void setPersistentAppList(List<String> persistentAppList) {
        // Null is ignored, so the list can be replaced but never set to null.
        if (persistentAppList != null) {
            this.persistentPackages = persistentAppList;
        }
    }

    public boolean isPersistentApp(String pkgName) {
        if (this.persistentPackages == null) {
            return false;
        } else {
            return this.persistentPackages.contains(pkgName);
        }
    }

    public boolean isSystemUser() {
        // User 0 is the system user; getDelayTime and shouldStart use this to pick the delay and
        // to apply the multi-user flag.
        int uid = UserHandle.myUserId();
        return uid == 0;
    }

    private final class ServiceHandler extends Handler {
        private ServiceHandler() {
        }

        public void handleMessage(Message msg) {
            // Only what 1 is handled, using the intent from sendStartMessage; other messages are
            // ignored.
            if (msg.what == 1) {
                Intent intent = (Intent) msg.obj;
                if (intent != null) {
                    Slog.d(ColorServicesInfoManager.TAG, "startService: " + intent);
                    context.startService(intent);
                }
            }
        }
    }
}
