/*
 * Shows a dialog of device identifiers (IMEI, MEID and software version number), choosing its
 * layout from the radio multi-SIM property, the engineering version and the region. showDeviceId
 * picks one of three dialog builders. Each builder creates an AlertDialog from the shared
 * imei_and_meid_dialog_content layout and shows it as an application overlay. It then passes the
 * layout's four text views through findMessageView, which sets their visibility and adds a
 * long-press copy to the clipboard. SIM presence, single-SIM status and card type are read from
 * OplusOSTelephonyManager by reflection, so a failure there becomes false or null rather than an
 * exception.
 */
package com.coloros.exsystemservice.engineer.code;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Slog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.coloros.exsystemservice.R;
import com.coloros.exsystemservice.engineer.dci.DeviceRegionConfig;
import com.coloros.exsystemservice.engineer.dci.EngineerDciHelper;
import com.oplus.theme.OplusThemeStyle;

import java.lang.reflect.Method;

public class DeviceIdHandler {

    /**
     * True only when persist.radio.multisim.config is exactly dsds, dsda or tsts. An unset
     * property, or any other value, counts as a single-SIM configuration.
     */
    private static boolean isMultiSimConfig() {
        boolean flag = false;
        String gemini = SystemProperties.get("persist.radio.multisim.config");
        if (gemini != null && ("dsds".equals(gemini)
                || "dsda".equals(gemini) || "tsts".equals(gemini))) {
            flag = true;
        }
        return flag;
    }

    /**
     * Looks up OplusOSTelephonyManager by reflection, gets its instance through
     * getDefault(Context) and calls isSimInsert(slotId). Any exception, such as a missing class or
     * method or a failed invocation, is logged and leaves the result false. So on a build without
     * that class, every slot reads as empty.
     */
    private static boolean isSimInserted(Context context, int slotId) {
        boolean flag = false;
        try {
            Class<?> clsOsTelephonyMgr = Class.forName("android.telephony.OplusOSTelephonyManager");
            Method method = clsOsTelephonyMgr.getMethod("getDefault", Context.class);
            Method m = null;
            m = clsOsTelephonyMgr.getMethod("isSimInsert", int.class);
            flag = (boolean)m.invoke(method.invoke(clsOsTelephonyMgr, context), slotId);
        } catch (Exception e) {
            Slog.w("DeviceIdHandler", "isSimInsert failed, " + e.getMessage());
        }
        Slog.i("DeviceIdHandler", "isSimInsert[" + slotId + "] = " + flag);
        return flag;
    }

    /**
     * Uses the same reflection path as isSimInserted, calling isOplusSingleSimCard. Any failure
     * yields false, which makes showSimImeiDialog treat the device as dual-SIM.
     */
    private static boolean isSingleSimCard(Context context) {
        boolean flag = false;
        try {
            Class<?> clsOsTelephonyMgr = Class.forName("android.telephony.OplusOSTelephonyManager");
            Method method = clsOsTelephonyMgr.getMethod("getDefault", Context.class);
            Method m = null;
            m = clsOsTelephonyMgr.getMethod("isOplusSingleSimCard");
            flag = (boolean)m.invoke(method.invoke(clsOsTelephonyMgr, context));
        } catch (Exception e) {
            Slog.w("DeviceIdHandler", "isOplusSingleSimCard failed, " + e.getMessage());
        }
        Slog.i("DeviceIdHandler", "isSingleSimCard = " + flag);
        return flag;
    }

    /**
     * Calls getIccCardTypeGemini(slotId) by reflection. It returns null on any failure, which
     * isCtccCard then treats as a card that is neither CSIM nor RUIM.
     */
    private static String getIccCardType(Context context, int slotId) {
        String text = null;
        try {
            Class<?> clsOsTelephonyMgr = Class.forName("android.telephony.OplusOSTelephonyManager");
            Method method = clsOsTelephonyMgr.getMethod("getDefault", Context.class);
            Method m = null;
            m = clsOsTelephonyMgr.getMethod("getIccCardTypeGemini", int.class);
            text = (String) m.invoke(method.invoke(clsOsTelephonyMgr, context), slotId);
        } catch (Exception e) {
            Slog.w("DeviceIdHandler", "getIccCardTypeGemini failed," + e.getMessage());
        }
        Slog.i("DeviceIdHandler", "getIccCardTypeGemini[" + slotId + "] = " + text);
        return text;
    }

    public static void showDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a telephony service no dialog is shown at all. The single-SIM path later fetches
        // its own TelephonyManager instead of using this one.
        if (telephonyManager == null) {
            return;
        }
        if (isMultiSimConfig()) {
            // On a multi-SIM device, the MEID dialog is used when the engineering version is 2 or
            // the region is cn. Otherwise the IMEI-only dialog is used, and it always hides the
            // MEID row.
            if (EngineerDciHelper.getEngVersion() != 2
                    && !"cn".equals(DeviceRegionConfig.getInstance().getRegion())) {
                showSimImeiDialog(context, telephonyManager);
            } else {
                showMeidImeiDialog(context, telephonyManager);
            }
        } else {
            showImeiDialog(context);
        }
    }

    private static void showImeiDialog(Context context) {
        String imei;
        String sv = null;
        boolean showSV = false;
        final TelephonyManager telephonyManager =
                context.getSystemService(TelephonyManager.class);
        if (telephonyManager == null) {
            return;
        }
        // Only slot 0 is read, because this path is reached only when isMultiSimConfig is false.
        imei = telephonyManager.getImei(0);
        boolean showImeiSvn = com.oplus.a.a.b.a(
                context.getContentResolver(), "com.android.contacts.show_imei_sv");
        // The "IMEI:" prefix is added only when a non-empty software version will also be shown,
        // so the two lines can be told apart. A lone IMEI line stays unlabelled.
        if (showImeiSvn) {
            sv = getSoftwareVersion(context);
            showSV = !TextUtils.isEmpty(sv);
            if (showSV) {
                imei = "IMEI:" + imei;
            }
        }
        int theme = new OplusThemeStyle().getDialogThemeStyle(1);
        AlertDialog dialog = new AlertDialog.Builder(context, theme)
                .setTitle(R.string.imei)
                .setPositiveButton(R.string.known, null)
                .setCancelable(true)
                .setView(R.layout.imei_and_meid_dialog_content)
                .create();
        // The overlay window type lets the dialog appear even though the context need not be an
        // activity with its own window token.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
        // The view lookups must come after show(), because AlertDialog only installs its content
        // view by then. Before that, findViewById would return null.
        findMessageView(context, dialog, R.id.message_meid, false);
        TextView imeiView = findMessageView(context, dialog, R.id.message_imei1, true);
        imeiView.setText(imei);
        findMessageView(context, dialog, R.id.message_imei2, false);
        TextView imeiSvView = findMessageView(context, dialog, R.id.message_imeisv, showSV);
        // The text is set even when the row is hidden. With sv still null, the hidden row simply
        // holds that text.
        imeiSvView.setText("SVN:" + sv);
    }

    private static boolean isCtccCard(Context context, int slotId) {
        boolean isCTCCCard = false;
        String iccCardType = getIccCardType(context, slotId);
        Slog.d("DeviceIdHandler", "isCTCCCard: iccCardType = " + iccCardType + ", slotId = " + slotId);
        // Only the CSIM and RUIM card types count. Any other type string, or null, gives false.
        isCTCCCard = "CSIM".equals(iccCardType) || "RUIM".equals(iccCardType);
        Slog.d("DeviceIdHandler", "isCTCCCard: flag = " + isCTCCCard);
        return isCTCCCard;
    }

    private static void showMeidImeiDialog(Context context, TelephonyManager telephonyManager) {
        String imei = telephonyManager.getImei(0);
        String imei2 = telephonyManager.getImei(1);
        String meid = telephonyManager.getMeid(0);
        String meid2 = telephonyManager.getMeid(1);
        // A slot-1 MEID starting with "A" replaces the slot-0 value. Otherwise slot 0's MEID is
        // kept even if it is empty.
        if (!TextUtils.isEmpty(meid2) && meid2.startsWith("A")) {
            meid = meid2;
        }
        boolean isSimInserted0 = isSimInserted(context, 0);
        boolean isSimInserted1 = isSimInserted(context, 1);
        boolean isCTCardInserted0 = isSimInserted0 && isCtccCard(context, 0);
        boolean isCTCardInserted1 = isSimInserted1 && isCtccCard(context, 1);
        // MEID is shown when neither slot has a SIM, or when either slot holds a CSIM/RUIM card.
        // It must also be non-empty and not "0". For example, a CSIM in slot 1 with meid "A1..."
        // shows it, but a single non-CSIM SIM in slot 0 hides it.
        boolean showMeid = ((!isSimInserted0 && !isSimInserted1) || isCTCardInserted0 || isCTCardInserted1)
                && !TextUtils.isEmpty(meid) && !"0".equalsIgnoreCase(meid);
        boolean showImei1 = false;
        boolean showDualImei = false;
        boolean showSingleImei = false;
        // TextUtils.equals also matches two nulls, so two null IMEIs give showSingleImei false and
        // neither IMEI row is shown. Equal non-empty values, such as "123" and "123", give a
        // single row.
        if (TextUtils.equals(imei, imei2)) {
            showSingleImei = !TextUtils.isEmpty(imei);
        } else if (!TextUtils.isEmpty(imei) && !TextUtils.isEmpty(imei2)) {
            showDualImei = true;
        } else if (!TextUtils.isEmpty(imei) && TextUtils.isEmpty(imei2)) {
            showImei1 = true;
        } else if (!TextUtils.isEmpty(imei2) && TextUtils.isEmpty(imei)) {
        }
        int theme = new OplusThemeStyle().getDialogThemeStyle(1);
        AlertDialog dialog = new AlertDialog.Builder(context, theme)
                .setTitle(R.string.meid_imei_title)
                .setPositiveButton(R.string.known, null)
                .setCancelable(true)
                .setView(R.layout.imei_and_meid_dialog_content)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
        TextView meidView = findMessageView(context, dialog, R.id.message_meid, showMeid);
        meidView.setText("MEID:" + meid);
        // When the values differ and both are present, both rows are shown, labelled IMEI1 and
        // IMEI2. In the else branch, a row appears only if its own value exists, and both rows are
        // labelled "IMEI:".
        if (showDualImei) {
            TextView imeiView = findMessageView(context, dialog, R.id.message_imei1, true);
            imeiView.setText("IMEI1:" + imei);
            TextView imeiView2 = findMessageView(context, dialog, R.id.message_imei2, true);
            imeiView2.setText("IMEI2:" + imei2);
        } else {
            TextView imeiView = findMessageView(context, dialog, R.id.message_imei1, showImei1);
            imeiView.setText("IMEI:" + imei);
            TextView imeiView2 = findMessageView(context, dialog, R.id.message_imei2, !TextUtils.isEmpty(imei2));
            imeiView2.setText("IMEI:" + imei2);
        }
        // This runs after the branch above on purpose. For equal IMEIs the else branch has just
        // hidden row 1 and shown row 2. Here that is reversed, so the shared value appears once,
        // in the first row.
        if (showSingleImei) {
            findMessageView(context, dialog, R.id.message_imei1, true).setText("IMEI:" + imei);
            findMessageView(context, dialog, R.id.message_imei2, false);
        }
        findMessageView(context, dialog, R.id.message_imeisv, false);
    }

    private static void showSimImeiDialog(Context context, TelephonyManager telephonyManager) {
        String imei;
        String imei2;

        // showDeviceId calls this only when isMultiSimConfig is true. Only a direct single-SIM
        // call would reach the getImei() branch with an empty second IMEI.
        if (isMultiSimConfig()) {
            imei = telephonyManager.getImei(0);
            imei2 = telephonyManager.getImei(1);
        } else {
            imei = telephonyManager.getImei();
            imei2 = "";
        }

        boolean isSingleSimCard = isSingleSimCard(context);
        boolean showImeiSvn = com.oplus.a.a.b.a(context.getContentResolver(), "com.android.contacts.show_imei_sv");
        String sv = null;
        boolean showSV = false;
        if (showImeiSvn) {
            sv = getSoftwareVersion(context);
            // In single-card or single-SIM mode the IMEI is labelled "IMEI:" whenever the
            // show_imei_sv lookup is true, even if the software version then turns out empty.
            boolean singleOrSingMode = isSingleSimCard || !isMultiSimConfig();
            if (singleOrSingMode) {
                imei = "IMEI:" + imei;
            }
            showSV = !TextUtils.isEmpty(sv);
        }
        int theme = new OplusThemeStyle().getDialogThemeStyle(1);
        AlertDialog dialog = new AlertDialog.Builder(context,theme)
                .setTitle(R.string.imei)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .setView(R.layout.imei_and_meid_dialog_content)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
        findMessageView(context, dialog, R.id.message_meid, false);
        // One unlabelled or "IMEI:" row is used for a single card; otherwise two rows are labelled
        // IMEI1 and IMEI2. Because isSingleSimCard falls back to false when reflection fails, such
        // a failure still gives two rows.
        if (isSingleSimCard || !isMultiSimConfig()) {
            TextView imeiView = findMessageView(context, dialog, R.id.message_imei1, true);
            imeiView.setText(imei);
            findMessageView(context, dialog, R.id.message_imei2, false);
        } else {
            TextView imeiView = findMessageView(context, dialog, R.id.message_imei1, true);
            imeiView.setText("IMEI1:" + imei);
            TextView imeiView2 = findMessageView(context, dialog, R.id.message_imei2, true);
            imeiView2.setText("IMEI2:" + imei2);
        }

        TextView imeiSvView = findMessageView(context, dialog, R.id.message_imeisv, showSV);
        imeiSvView.setText("SVN:" + sv);
    }

    /**
     * Returns "" for a null context and keeps "" if the lookup throws. It can still return null if
     * getDeviceSoftwareVersion does, so callers test the result with TextUtils.isEmpty.
     */
    private static String getSoftwareVersion(Context context) {
        if (context == null) {
            return "";
        }

        String softwareVersion = "";
        try {
            softwareVersion = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getDeviceSoftwareVersion();
        } catch (Exception e) {
            Slog.e("DeviceIdHandler", "get sv error: " + e);
        }
        return softwareVersion;
    }

    /**
     * Returns null when the id is missing from the inflated layout, and then sets nothing. The
     * long-press listener captures this text view, so it copies whatever text the caller sets
     * afterwards.
     */
    private static TextView findMessageView(final Context context, AlertDialog dialog, int id, boolean visible) {
        TextView textView = dialog.findViewById(id);
        if (textView != null) {
            textView.setVisibility(visible ? View.VISIBLE : View.GONE);
            textView.setClickable(true);
            textView.setOnLongClickListener(v -> copyTextToClipboard(context, textView, v));
        }
        return textView;
    }

    /**
     * Always returns true, so the long click counts as consumed even when copying fails. Any
     * exception, including a null clipboard service, is logged at debug level and shows no toast.
     */
    private static boolean copyTextToClipboard(Context context, TextView textView, View v) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(textView.getText().toString());
            Toast.makeText(context, R.string.text_copied, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Slog.d("DeviceIdHandler", " imeiLongPressCopy Exception e" + e);
        }
        return true;
    }
}
