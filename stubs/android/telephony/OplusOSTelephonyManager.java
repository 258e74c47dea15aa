// Stand-in for the maker's telephony manager extension: SIM insertion and single-SIM mode from the
// platform's TelephonyManager (SIM state of the slot, active modem count); the card type of a slot
// ("SIM", "USIM", "RUIM", "CSIM"), which the platform does not give, from system property
// gsm.sim.card_type<slot>, e.g. gsm.sim.card_type0.
package android.telephony;

import android.content.Context;
import android.os.SystemProperties;

public class OplusOSTelephonyManager {
    private final TelephonyManager telephonyManager;

    private OplusOSTelephonyManager(Context context) {
        this.telephonyManager = context.getSystemService(TelephonyManager.class);
    }

    public static OplusOSTelephonyManager getDefault(Context context) {
        return new OplusOSTelephonyManager(context);
    }

    /** A card is in the slot when its SIM state is known and not absent. */
    public boolean isSimInsert(int slotId) {
        int state = telephonyManager.getSimState(slotId);
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public boolean isOplusSingleSimCard() {
        return telephonyManager.getActiveModemCount() == 1;
    }

    public String getIccCardTypeGemini(int slotId) {
        return SystemProperties.get("gsm.sim.card_type" + slotId);
    }
}
