package com.ixvoza.lib.seclibng.comms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class CommsStringUtils {

    private CommsStringUtils() {
        //no instantiation of this class allowed
    }

    /**
     * "a.b.Outer$Inner" gives "Outer$Inner"; a name without a package is returned as is.
     */
    public static String formatClassName(String fullyQualifiedName) {
        return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
