package com.coloros.exsystemservice.engineer.code;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.util.Slog;

/**
 * Handles the display APN related secret code.
 * Opens the APN settings directly for the SIM slot of the default subscription.
 */
public class ApnDisplayHandler {

    /**
     * Opens APN settings for the slot of the default subscription, if the feature is enabled.
     */
    public static void openApnSettings(Context context) {
        // The whole handler depends on this check. When it returns false, nothing is built or
        // started.
        boolean open = com.oplus.a.a.b.a(context.getContentResolver(), "com.android.contacts.display_apn");
        if (!open) return;

        int subId = SubscriptionManager.getDefaultSubscriptionId();
        Slog.i("APNDisplayHandler", "subId== " + subId);
        // Both the subscription and its slot must be valid, because the settings screen is opened
        // by slot index.
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            int slotId = SubscriptionManager.getSlotIndex(subId);
            Slog.i("APNDisplayHandler", "slotId== " + slotId);
            if (slotId != SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.android.phone", "com.android.simsettings.apn.ApnSettings"));
                // The "subscription" extra carries the slot index, not the subscription id.
                intent.putExtra("subscription", slotId);
                intent.putExtra("show_ims_from_dial", "show_ims_from_dial");
                // Needed because the context may not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Only start the activity if it can be resolved
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                }
            }
        }
    }
}
