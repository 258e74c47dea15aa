/*
 * Reaches two vendor hardware interfaces, IOplusProject and IEngineer, only through reflection, so
 * this class compiles without those interface classes. Each public dci method resolves IEngineer
 * and the named method, gets a fresh service object from getEngineerService, invokes the method
 * with boxed arguments and unboxes the result. Any failure is caught and becomes a fixed fallback:
 * -1 for numeric results, false for boolean ones. getEngVersion does the same against
 * IOplusProject and keeps its answer in engVersion. No method requires another to be called first.
 */
package com.coloros.exsystemservice.engineer.dci;

import android.util.Log;
import android.util.Slog;

import java.lang.reflect.Method;

public class EngineerDciHelper {
    /**
     * Shared by the Slog calls on the project path and by logDebug, so every message from this
     * class carries the same tag.
     */
    private static final String TAG = "OplusProjectHelper";
    private static int cachedVersionA = -1;
    private static int cachedVersionB = -1;
    private static int cachedVersionC = -1;
    private static int cachedVersionD = -1;
    private static int cachedVersionE = -1;
    /**
     * -1 means "not known yet"; only getEngVersion writes it, and only after a successful call
     * that returned a value.
     */
    private static int engVersion = -1;

    /**
     * Returns the IOplusProject service object, or null if the class, method or call fails; the
     * exception text is logged at info level rather than thrown.
     */
    private static Object getProjectService() {
        try {
            Class<?> portClass = Class
                    .forName("vendor.oplus.hardware.stability.oplus_project.V1_0.IOplusProject");
            Method method = portClass.getMethod("getService");
            // The Class object is passed as the target; Method.invoke ignores its target argument
            // when the looked-up method is static, so a static getService works.
            return method.invoke(portClass);
        } catch (Exception e) {
            Slog.i(TAG, e.toString());
            return null;
        }
    }

    /**
     * Lazily fetches the engineering version once and serves it from engVersion afterwards;
     * failures are not cached, so a later call tries again.
     */
    public static int getEngVersion() {
        // A failed attempt leaves -1 in place, so the next call repeats the whole lookup. If the
        // service itself reports -1, every call queries it again. There is no lock, so concurrent
        // first calls may each query the service.
        if (engVersion == -1) {
            try {
                Class<?> portClass = Class
                        .forName("vendor.oplus.hardware.stability.oplus_project.V1_0.IOplusProject");
                // The method is resolved before the service is fetched, so a missing interface
                // class ends in ClassNotFoundException without any service call.
                Method method = portClass.getMethod("get_eng_version");
                Object portObj = getProjectService();
                if (portObj != null) {
                    Object obj = method.invoke(portObj);
                    if (obj != null) {
                        Slog.i(TAG, "eng version=" + obj);
                        // Casting the Object to int means a cast to Integer followed by unboxing.
                        // Any other result type throws ClassCastException, which the catch logs,
                        // and engVersion stays -1.
                        engVersion = (int) obj;
                    }
                }
            } catch (Exception e) {
                Slog.i(TAG, e.toString());
            }
        }
        return engVersion;
    }

    /**
     * Looks the service up again on every call; nothing is cached, so each dci method pays one
     * reflective lookup for the class and one for the service. Failures go to the debug log and
     * yield null.
     */
    private static Object getEngineerService() {
        Object portObj = null;
        try {
            Class<?> portClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = portClass.getMethod("getService");
            portObj = method.invoke(portClass);
        } catch (Exception e) {
            logDebug(e.toString());
        }
        return portObj;
    }

    /**
     * Template for every dci method below: start from a fallback value, resolve IEngineer and the
     * method by exact name and parameter types, fetch the service, and invoke only when the
     * service is non-null. For example, if IEngineer is absent, forName throws, the stack trace is
     * printed, and -1 comes back without the service being contacted.
     */
    public static int dciInit(int bit) {
        logDebug("dciInit state:" + bit);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            // getMethod matches parameter types exactly, so int.class must match the declared
            // primitive int; a mismatch throws NoSuchMethodException and the call returns -1.
            Method method = engineerClass.getMethod("dciInit", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                // bit is autoboxed to Integer for invoke. An exception thrown by the service
                // method arrives wrapped in InvocationTargetException, and the same catch handles
                // it.
                ret = (int) (method.invoke(engineer, bit));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * false is returned both on any failure and when the service answers false, so callers cannot
     * tell the two apart.
     */
    public static boolean dciDeinit(int bit) {
        logDebug("dciDeinit state:" + bit);
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciDeinit", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer, bit));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The fallback is a long -1. The cast requires the service to return a Long, so an Integer
     * result would throw ClassCastException and also give -1.
     */
    public static long dciGetSupportBand(int type) {
        logDebug("dciGetSupportBand networktype:" + type);
        long ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciGetSupportBand", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (long) (method.invoke(engineer, type));
            }
            // Runs only when nothing threw, so it logs -1 when the service was null but not when
            // an exception occurred.
            logDebug("dciGetSupportBand ret:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same pattern as dciInit. A null service, a missing method or a non-Integer result all return
     * -1.
     */
    public static int dciMobileEnterMode(int mode) {
        logDebug("dciMobileEnterMode state:" + mode);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciMobileEnterMode", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, mode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only the method name string differs from dciQlinkPingTest. Both return -1 on any failure.
     */
    public static int dciQlinkBlerTest(int type) {
        logDebug("dciQlinkBlerTest proc:" + type);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciQlinkBlerTest", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, type));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static int dciQlinkPingTest(int type) {
        logDebug("dciQlinkPingTest proc:" + type);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciQlinkPingTest", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, type));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The string passed to getMethod must match the interface's method name character for
     * character; any difference yields -1.
     */
    public static int dciQlinkReasSlavedId(int proc) {
        logDebug("dciQlinkReasSlavedId proc:" + proc);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciQlinkReasSlavedId", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, proc));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The log labels differ from the parameter names: freq prints as channel, rgiValue as dBm,
     * dutyCycle as onOff and txSlotNum as antenna. Search the logs by those labels.
     */
    public static int dciGsmSetTxOn(int band, int freq, int rgiValue, boolean dutyCycle,
                                    int txSlotNum) {
        logDebug("dciGsmSetTxOn band:" + band + ",channel:" + freq + ",dBm:" + rgiValue
                + ",onOff:" + dutyCycle + ",antenna:" + txSlotNum);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            // The class literals must follow the argument order used in invoke below (int, int,
            // int, boolean, int); swapping them changes which overload is sought and gives -1.
            Method method = engineerClass.getMethod("dciGsmSetTxOn", int.class, int.class,
                    int.class, boolean.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, rgiValue, dutyCycle,
                        txSlotNum));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads back a value for the given band, freq and rgiValue. -1 means either a failure or that
     * value.
     */
    public static int dciGsmGetTxAdc(int band, int freq, int rgiValue) {
        logDebug("dciGsmGetTxAdc band:" + band + ",channel:" + freq + ",dBm:" + rgiValue);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciGsmGetTxAdc", int.class, int.class,
                    int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, rgiValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The CDMA counterpart of dciGsmSetTxOn, with the same five-argument signature and the same
     * log labels.
     */
    public static int dciCdmaSetTxOn(int band, int freq, int rgiValue, boolean dutyCycle,
                                     int txSlotNum) {
        logDebug("dciCdmaSetTxOn band:" + band + ",channel:" + freq + ",dBm:" + rgiValue
                + ",onOff:" + dutyCycle + ",antenna:" + txSlotNum);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciCdmaSetTxOn", int.class, int.class,
                    int.class, boolean.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, rgiValue, dutyCycle,
                        txSlotNum));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same three-argument shape as dciGsmGetTxAdc. Only the invoked method name differs.
     */
    public static int dciCdmaGetTxAdc(int band, int freq, int rgiValue) {
        logDebug("dciCdmaGetTxAdc band:" + band + ",channel:" + freq + ",dBm:" + rgiValue);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciCdmaGetTxAdc", int.class, int.class,
                    int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, rgiValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Takes nine arguments, passed to invoke in declaration order. bandwidth prints as bandWidth,
     * and startRb and rbNumber are logged under their own names.
     */
    public static int dciLteSetTxOn(int band, int bandwidth, int freq, int dlchannel, int rgiValue,
                                    boolean dutyCycle, int txSlotNum, int startRb, int rbNumber) {
        logDebug("dciLteSetTxOn band:" + band + ",bandWidth:" + bandwidth + ",channel:" + freq
                + ",dlchannel:" + dlchannel
                + ",dBm:" + rgiValue + ",onOff:" + dutyCycle + ",antenna:" + txSlotNum
                + ",startRb:" + startRb + ",rbNumber:" + rbNumber);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            // Nine class literals, which must line up with the nine invoke arguments below: five
            // ints, one boolean, then three ints.
            Method method = engineerClass.getMethod("dciLteSetTxOn", int.class, int.class,
                    int.class, int.class, int.class, boolean.class, int.class, int.class,
                    int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, bandwidth, freq, dlchannel, rgiValue,
                        dutyCycle, txSlotNum, startRb, rbNumber));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The first five parameters of dciLteSetTxOn are forwarded unchanged. dutyCycle, txSlotNum and
     * the RB values are not part of this call.
     */
    public static int dciLteGetTxAdc(int band, int bandwidth, int freq, int dlchannel,
                                     int rgiValue) {
        logDebug("dciLteGetTxAdc band:" + band + ",bandWidth:" + bandwidth + ",channel:" + freq
                + ",dlchannel:" + dlchannel + ",dBm:" + rgiValue);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciLteGetTxAdc", int.class, int.class,
                    int.class, int.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, bandwidth, freq, dlchannel,
                        rgiValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike the GSM variant, this takes a separate dlfreq, logged as dlchannel, between freq and
     * rgiValue.
     */
    public static int dciWcdmaSetTxOn(int band, int freq, int dlfreq, int rgiValue,
                                      boolean dutyCycle, int txSlotNum) {
        logDebug("dciWcdmaSetTxOn band:" + band + ",channel:" + freq + ",dlchannel:" + dlfreq
                + ",dBm:" + rgiValue + ",onOff:" + dutyCycle + ",antenna:" + txSlotNum);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciWcdmaSetTxOn", int.class, int.class,
                    int.class, int.class, boolean.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, dlfreq, rgiValue,
                        dutyCycle, txSlotNum));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The read-back companion of dciWcdmaSetTxOn, taking the same first four arguments.
     */
    public static int dciWcdmaGetTxAdc(int band, int freq, int dlfreq, int rgiValue) {
        logDebug("dciWcdmaGetTxAdc band:" + band + ",channel:" + freq + ",dlchannel:" + dlfreq
                + ",dBm:" + rgiValue);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciWcdmaGetTxAdc", int.class, int.class,
                    int.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, dlfreq, rgiValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same signature and log format as dciGsmSetTxOn; only the method name differs.
     */
    public static int dciTdscdmaSetTxOn(int band, int freq, int rgiValue, boolean dutyCycle,
                                        int txSlotNum) {
        logDebug("dciTdscdmaSetTxOn band:" + band + ",channel:" + freq + ",dBm:" + rgiValue
                + ",onOff:" + dutyCycle + ",antenna:" + txSlotNum);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciTdscdmaSetTxOn", int.class, int.class,
                    int.class, boolean.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, rgiValue, dutyCycle,
                        txSlotNum));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same signature as dciGsmGetTxAdc; returns -1 on any failure.
     */
    public static int dciTdscdmaGetTxAdc(int band, int freq, int rgiValue) {
        logDebug("dciTdscdmaGetTxAdc band:" + band + ",channel:" + freq + ",dBm:" + rgiValue);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciTdscdmaGetTxAdc", int.class, int.class,
                    int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, freq, rgiValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * arfcn and ssbArfcn are long and are looked up with long.class. Callers passing int values
     * are widened at the call site, but the interface must declare long, or getMethod fails and -1
     * is returned.
     */
    public static int dciNr5gSetTxOn(int band, int subCarrierSpacing, long arfcn, long ssbArfcn,
                                     int power, boolean dutyCycle, int txSlotNum) {
        logDebug("dciNr5gSetTxOn band:" + band + ",bandWidth:" + subCarrierSpacing + ",channel:"
                + arfcn + ",dlchannel:" + ssbArfcn
                + ",dBm:" + power + ",onOff:" + dutyCycle + ",ant:" + txSlotNum);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciNr5gSetTxOn", int.class, int.class,
                    long.class, long.class, int.class, boolean.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, subCarrierSpacing, arfcn, ssbArfcn,
                        power, dutyCycle, txSlotNum));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Matches dciNr5gSetTxOn's first five parameters but ends with pathNum, logged as ant_index,
     * instead of dutyCycle and txSlotNum.
     */
    public static int dciNr5gGetTxAdc(int band, int subCarrierSpacing, long arfcn, long ssbArfcn,
                                      int power, int pathNum) {
        logDebug("dciNr5gGetTxAdc band:" + band + ",bandWidth:" + subCarrierSpacing + ",channel:"
                + arfcn + ",dlchannel:" + ssbArfcn
                + ",dBm:" + power + ",ant_index:" + pathNum);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciNr5gGetTxAdc", int.class, int.class,
                    long.class, long.class, int.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, band, subCarrierSpacing, arfcn, ssbArfcn,
                        power, pathNum));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Arguments are passed in the order pathNum, networkType. Both are logged before the lookup,
     * so a failing call still leaves them in the debug log.
     */
    public static int dciQueryAntNum(int pathNum, int networkType) {
        logDebug("dciQueryAntNum path_num:" + pathNum + ",nw_type:" + networkType);
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciQueryAntNum", int.class, int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer, pathNum, networkType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The four arrays must be non-null. Their lengths are read while building the log message
     * before the try block, so a null throws NullPointerException to the caller instead of
     * returning false.
     */
    public static boolean dciConfigPaIcqData(boolean onOff, int techType, int band, int rfMode,
                                             int[] regAddr, int[] addr0Range, int[] addr1Range,
                                             int[] addr2Range) {
        logDebug("dciConfigPaIcqData onOff:" + onOff + ",techtype:" + techType + ",band:" + band
                + ",rfmode:" + rfMode + ",regaddr:" + regAddr.length + ",addr0range:"
                + addr0Range.length + ",addr1range:" + addr1Range.length + ",addr2range:"
                + addr2Range.length);
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            // Arrays are matched with int[].class, so the interface must take primitive int
            // arrays, not Integer arrays or lists.
            Method method = engineerClass.getMethod("dciConfigPaIcqData", boolean.class,
                    int.class, int.class, int.class, int[].class, int[].class,
                    int[].class, int[].class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer, onOff, techType, band, rfMode,
                        regAddr, addr0Range, addr1Range, addr2Range));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Takes no arguments, so getMethod and invoke receive only the method name and the target.
     */
    public static boolean dciTriggerModemCrash() {
        logDebug("dciTriggerModemCrash");
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciTriggerModemCrash");
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false both when the call fails and when the service reports false.
     */
    public static boolean dciDisplayAllRffeRegistValue(int typeId) {
        logDebug("dciDisplayAllRffeRegistValue cmdtype:" + typeId);
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciDisplayAllRffeRegistValue", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer, typeId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same single-int boolean pattern as dciDisplayAllRffeRegistValue, with a different method
     * name.
     */
    public static boolean dciControlLteRxChains(int typeId) {
        logDebug("dciControlLteRxChains cmdtype:" + typeId);
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciControlLteRxChains", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer, typeId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * delayTimer is forwarded unchanged. No range check is made here.
     */
    public static boolean dciSetRfcInitDelayTimer(int delayTimer) {
        logDebug("dciSetRfcInitDelayTimer delaytimer:" + delayTimer);
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciSetRfcInitDelayTimer", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer, delayTimer));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * rfcStartData, rfcStopData and nvData must be non-null. Their lengths are read before the try
     * block, so a null escapes as NullPointerException.
     */
    public static boolean dciConfigGsmTimingData(int band, int isTx, int[] rfcStartData,
                                                 int[] rfcStopData, int[] nvData) {
        logDebug("dciConfigGsmTimingData band:" + band + ",is_tx:" + isTx + ",datainRFCstart:"
                + rfcStartData.length + ",datainRFCstop:" + rfcStopData.length + ",datainNV:" + nvData.length);
        boolean ret = false;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciConfigGsmTimingData", int.class,
                    int.class, int[].class, int[].class, int[].class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (boolean) (method.invoke(engineer, band, isTx, rfcStartData, rfcStopData,
                        nvData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * No state records whether this ran, so calling dciUnInitEM5G without it, or calling either
     * one twice, is passed straight to the service.
     */
    public static int dciInitEM5G() {
        logDebug("dciInitEM5G");
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciInitEM5G");
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same pattern as dciInitEM5G. -1 is returned on any failure.
     */
    public static int dciUnInitEM5G() {
        logDebug("dciUnInitEM5G");
        int ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciUnInitEM5G");
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (int) (method.invoke(engineer));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The fallback is -1.0, which cannot be told apart from a real parameter value of -1. The
     * service must return a Double, or the cast throws and -1 is returned.
     */
    public static double dciGetEM5GParams(int index) {
        logDebug("dciGetEM5GParams index:" + index);
        double ret = -1;
        try {
            Class<?> engineerClass = Class
                    .forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
            Method method = engineerClass.getMethod("dciGetEM5GParams", int.class);
            Object engineer = getEngineerService();
            if (engineer != null) {
                ret = (double) (method.invoke(engineer, index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Debug-level output via Log.d. The catch blocks of the dci methods print stack traces to
     * standard error instead of calling this.
     */
    private static void logDebug(String msg) {
        Log.d(TAG, msg);
    }
}
