// Stand-in for the vendor engineer HAL (HIDL vendor.oplus.hardware.engineer@1.0::IEngineer), a device:
// keeps what is written in memory so it reads back; RF test calls are logged under tag "IEngineer".
package vendor.oplus.hardware.engineer.V1_0;

import android.os.IHwBinder;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Keeps every written value in memory on one shared instance, so reads give back copies of what
 * was last saved, while the RF test calls only log their arguments. Unlike a generated HIDL proxy,
 * no method here declares RemoteException, and the HAL process stopping is imitated through
 * setRunning.
 */
public class IEngineer {
    private static final String TAG = "IEngineer";
    private static final IEngineer SERVICE = new IEngineer();
    private static boolean running = true;

    private final Map<IHwBinder.DeathRecipient, Long> deathRecipients = new HashMap<>();
    private final Map<Integer, ArrayList<Byte>> engineerData = new HashMap<>();
    private final Map<String, ArrayList<Byte>> batteryConfigs = new HashMap<>();
    private final ArrayList<Byte> productLineResult = new ArrayList<>();
    private ArrayList<Byte> secrecyConfig = new ArrayList<>();
    private boolean writeProtected;

    /** Like HIDL's getService: the running HAL, or NoSuchElementException when it is not running. */
    public static synchronized IEngineer getService() {
        // Only setRunning(false) makes this throw, and the same instance comes back after
        // setRunning(true).
        if (!running) {
            throw new NoSuchElementException("vendor.oplus.hardware.engineer@1.0::IEngineer/default");
        }
        return SERVICE;
    }

    /** The device's side: the HAL process stops (its death recipients are told) or starts again. */
    public static void setRunning(boolean run) {
        List<Map.Entry<IHwBinder.DeathRecipient, Long>> died;
        synchronized (IEngineer.class) {
            running = run;
            died = run ? List.of() : new ArrayList<>(SERVICE.deathRecipients.entrySet());
        }
        for (Map.Entry<IHwBinder.DeathRecipient, Long> recipient : died) {
            recipient.getKey().serviceDied(recipient.getValue());
        }
    }

    public synchronized boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        deathRecipients.put(recipient, cookie);
        return true;
    }

    public synchronized boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return deathRecipients.remove(recipient) != null;
    }

    public synchronized ArrayList<Byte> loadSecrecyConfig() {
        return new ArrayList<>(secrecyConfig);
    }

    /** Takes the secrecy config from the file at path. */
    public synchronized boolean saveSecrecyConfig(String path) {
        try {
            ArrayList<Byte> config = new ArrayList<>();
            for (byte b : Files.readAllBytes(Paths.get(path))) {
                config.add(b);
            }
            secrecyConfig = config;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "saveSecrecyConfig " + path + ": " + e);
            return false;
        }
    }

    public synchronized ArrayList<Byte> readEngineerData(int index) {
        ArrayList<Byte> data = engineerData.get(index);
        return data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    /** Keeps the first length bytes of data under index. */
    public synchronized boolean saveEngineerData(int index, ArrayList<Byte> data, int length) {
        if (data == null || length < 0 || length > data.size()) {
            return false;
        }
        engineerData.put(index, new ArrayList<>(data.subList(0, length)));
        return true;
    }

    public synchronized ArrayList<Byte> getProductLineTestResult() {
        return new ArrayList<>(productLineResult);
    }

    /** Sets the result of the product-line test at index item to flag. */
    public synchronized boolean setProductLineTestResult(int item, int flag) {
        if (item < 0) {
            return false;
        }
        while (productLineResult.size() <= item) {
            productLineResult.add((byte) 0);
        }
        productLineResult.set(item, (byte) flag);
        return true;
    }

    public synchronized boolean getPartionWriteProtectState() {
        return writeProtected;
    }

    public synchronized boolean setPartionWriteProtectState(boolean enable) {
        writeProtected = enable;
        return true;
    }

    public synchronized ArrayList<Byte> getBadBatteryConfig(int batteryId, int configIndex) {
        ArrayList<Byte> config = batteryConfigs.get(batteryId + "/" + configIndex);
        return config == null ? new ArrayList<>() : new ArrayList<>(config);
    }

    /** Returns 0 when the config is kept, -1 without config data. */
    public synchronized int setBatteryBatteryConfig(int batteryId, int configIndex, ArrayList<Byte> config) {
        if (config == null) {
            return -1;
        }
        batteryConfigs.put(batteryId + "/" + configIndex, new ArrayList<>(config));
        return 0;
    }

    /**
     * Every RF call ends here and gets a fixed 0. Set calls therefore report success, and queries
     * such as dciGetSupportBand or dciGetEM5GParams give 0 whatever their arguments.
     */
    private static int rf(String call, Object... args) {
        Log.i(TAG, call + Arrays.deepToString(args));
        return 0;
    }

    public int dciInit(int bit) {
        return rf("dciInit", bit);
    }

    public boolean dciDeinit(int bit) {
        return rf("dciDeinit", bit) == 0;
    }

    public long dciGetSupportBand(int type) {
        return rf("dciGetSupportBand", type);
    }

    public int dciMobileEnterMode(int mode) {
        return rf("dciMobileEnterMode", mode);
    }

    public int dciQlinkBlerTest(int type) {
        return rf("dciQlinkBlerTest", type);
    }

    public int dciQlinkPingTest(int type) {
        return rf("dciQlinkPingTest", type);
    }

    public int dciQlinkReasSlavedId(int proc) {
        return rf("dciQlinkReasSlavedId", proc);
    }

    public int dciGsmSetTxOn(int band, int freq, int power, boolean on, int slot) {
        return rf("dciGsmSetTxOn", band, freq, power, on, slot);
    }

    public int dciGsmGetTxAdc(int band, int freq, int power) {
        return rf("dciGsmGetTxAdc", band, freq, power);
    }

    public int dciCdmaSetTxOn(int band, int freq, int power, boolean on, int slot) {
        return rf("dciCdmaSetTxOn", band, freq, power, on, slot);
    }

    public int dciCdmaGetTxAdc(int band, int freq, int power) {
        return rf("dciCdmaGetTxAdc", band, freq, power);
    }

    public int dciLteSetTxOn(int band, int bandwidth, int freq, int dlChannel, int power, boolean on,
            int slot, int startRb, int rbNumber) {
        return rf("dciLteSetTxOn", band, bandwidth, freq, dlChannel, power, on, slot, startRb, rbNumber);
    }

    public int dciLteGetTxAdc(int band, int bandwidth, int freq, int dlChannel, int power) {
        return rf("dciLteGetTxAdc", band, bandwidth, freq, dlChannel, power);
    }

    public int dciWcdmaSetTxOn(int band, int freq, int dlFreq, int power, boolean on, int slot) {
        return rf("dciWcdmaSetTxOn", band, freq, dlFreq, power, on, slot);
    }

    public int dciWcdmaGetTxAdc(int band, int freq, int dlFreq, int power) {
        return rf("dciWcdmaGetTxAdc", band, freq, dlFreq, power);
    }

    public int dciTdscdmaSetTxOn(int band, int freq, int power, boolean on, int slot) {
        return rf("dciTdscdmaSetTxOn", band, freq, power, on, slot);
    }

    public int dciTdscdmaGetTxAdc(int band, int freq, int power) {
        return rf("dciTdscdmaGetTxAdc", band, freq, power);
    }

    public int dciNr5gSetTxOn(int band, int subCarrierSpacing, long arfcn, long ssbArfcn, int power,
            boolean on, int slot) {
        return rf("dciNr5gSetTxOn", band, subCarrierSpacing, arfcn, ssbArfcn, power, on, slot);
    }

    public int dciNr5gGetTxAdc(int band, int subCarrierSpacing, long arfcn, long ssbArfcn, int power,
            int pathNum) {
        return rf("dciNr5gGetTxAdc", band, subCarrierSpacing, arfcn, ssbArfcn, power, pathNum);
    }

    public int dciQueryAntNum(int pathNum, int networkType) {
        return rf("dciQueryAntNum", pathNum, networkType);
    }

    public boolean dciConfigPaIcqData(boolean on, int tech, int band, int rfMode, int[] regAddr,
            int[] addr0Range, int[] addr1Range, int[] addr2Range) {
        return rf("dciConfigPaIcqData", on, tech, band, rfMode, regAddr, addr0Range, addr1Range, addr2Range) == 0;
    }

    public boolean dciTriggerModemCrash() {
        return rf("dciTriggerModemCrash") == 0;
    }

    public boolean dciDisplayAllRffeRegistValue(int cmdType) {
        return rf("dciDisplayAllRffeRegistValue", cmdType) == 0;
    }

    public boolean dciControlLteRxChains(int cmdType) {
        return rf("dciControlLteRxChains", cmdType) == 0;
    }

    public boolean dciSetRfcInitDelayTimer(int delay) {
        return rf("dciSetRfcInitDelayTimer", delay) == 0;
    }

    public boolean dciConfigGsmTimingData(int band, int isTx, int[] rfcStart, int[] rfcStop, int[] nv) {
        return rf("dciConfigGsmTimingData", band, isTx, rfcStart, rfcStop, nv) == 0;
    }

    public int dciInitEM5G() {
        return rf("dciInitEM5G");
    }

    public int dciUnInitEM5G() {
        return rf("dciUnInitEM5G");
    }

    public double dciGetEM5GParams(int index) {
        return rf("dciGetEM5GParams", index);
    }
}
