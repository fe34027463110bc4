/*
 * Maps the phone's current mobile network type to a generation label such as 2G, 3G or 4G. A
 * static table keyed by TelephonyManager network type constants holds the labels.
 * getNetworkGeneration asks the telephony service for the current type on each call and looks it
 * up in that table.
 */
package com.ixvoza.sn.vpn.fragments;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

public class NetworkGenerationResolver {


    /**
     * Keyed by the int network type. The CDMA-family, iDEN and unknown types map to Unknown rather
     * than to a generation.
     */
    private static final SparseArray<String> GENERATION_BY_NETWORK_TYPE = new SparseArray<>();

    private Context context;

    static {
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_1xRTT, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_CDMA, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_EDGE, "2G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_EHRPD, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_GPRS, "2G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_HSDPA, "3G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_HSPA, "3G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_HSPAP, "3G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_HSUPA, "3G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_IDEN, "Unknown");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_LTE, "4G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_UMTS, "3G");
        GENERATION_BY_NETWORK_TYPE.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "Unknown");
    }

    public NetworkGenerationResolver(Context context) {
        this.context = context;
    }

    public String getNetworkGeneration() {
        TelephonyManager manager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
        // Types missing from the table, such as NETWORK_TYPE_NR, give null and are returned as
        // Unknown. For example, NETWORK_TYPE_LTE gives 4G and NETWORK_TYPE_EDGE gives 2G.
        String generation = GENERATION_BY_NETWORK_TYPE.get(manager.getNetworkType());
        return generation == null ? "Unknown" : generation;
    }
}
