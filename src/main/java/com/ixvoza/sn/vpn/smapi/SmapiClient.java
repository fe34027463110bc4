package com.ixvoza.sn.vpn.smapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.ixvoza.lib.seclibng.SecLib;
import com.ixvoza.sn.vpn.exceptions.SmapiException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SmapiClient {

    /**
     * Maps reported error codes to the category text sent with connectivity events. It is filled
     * once in the static block.
     */
    private static final SparseArray<String> errorMessages = new SparseArray<>();

    private String osPlatform = null;
    private String osVersion = null;
    private String clientVersion = null;
    private String deviceLanguage = null;
    private String deviceName = null;
    private String acr = null;
    private boolean initialised = false;
    private SharedPreferences preferences;

    private SmapiClient(Context context) {
        SecLib.getInstance().setup(context, "environment_pro");
        SecLib.getInstance().setVerbose(false);
        initialised = false;

        osPlatform = "android";
        osVersion = Build.VERSION.RELEASE;
        deviceLanguage = Locale.getDefault().getLanguage();
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, events report the client version as "unknown".
            clientVersion = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.getMessage();
            clientVersion = "unknown";
        }
    }

    static {
        errorMessages.put(0x0201, "Lifecycle API network errors");
        errorMessages.put(0x0401, "Facade network errors");
        errorMessages.put(0x1001, "Config proxy network errors");
        errorMessages.put(0x2001, "VPN network errors");
        errorMessages.put(0x0102, "ULA HTTP server errors");
        errorMessages.put(0x0202, "Lifecycle API HTTP errors");
        errorMessages.put(0x0204, "Lifecycle API authorization errors");
        errorMessages.put(0x0208, "Lifecycle API unexpected result errors");
        errorMessages.put(0x0402, "Facade HTTP errors");
        errorMessages.put(0x0404, "Facade authorization errors");
        errorMessages.put(0x0408, "Facade unexpected result errors");
        errorMessages.put(0x1002, "Config proxy HTTP errors");
        errorMessages.put(0x1004, "Config proxy authorization errors");
        errorMessages.put(0x1008, "VPN configuration import error");
        errorMessages.put(0x2002, "VPN backend errors");
        errorMessages.put(0x2004, "VPN backend authorization errors");
        errorMessages.put(0x4002, "Show TnC HTTP errors");
    }

    private static SmapiClient instance;

    /**
     * Each event is handed to its own AsyncTask, so SecLib is called off the calling thread.
     */
    protected void send(EventParams eventParams) {
        new SendEventTask().execute(eventParams);
    }

    public static void trackVpnStart() {
        Map<String, String> attributes = new HashMap<>();
        long startTime = System.currentTimeMillis();
        // The connect moment is stored under the duration key. trackVpnStop later reads it as the
        // start of the session.
        requireInstance().preferences.edit().putLong("preferences.smapi.duration", startTime).apply();

        // Time between trackVpnEnabled storing start_time and this call. For example, 1000 then
        // 3500 gives 2500 ms. If start_time was never stored, the default is startTime, so the
        // result is 0.
        long timeToConnect = startTime - requireInstance().preferences.getLong("preferences.smapi.start_time", startTime);
        attributes.put("start_time", Long.toString(timeToConnect));
        requireInstance().trackEventWithParams("vpn_start", "use", attributes);
    }

    public static void trackVpnStop() {
        // The disconnected flag is written before the event is queued, whether or not sending
        // succeeds.
        requireInstance().preferences.edit().putBoolean("preferences.smapi.vpn_connected", false).apply();

        Map<String, String> attributes = new HashMap<>();
        long endTime = System.currentTimeMillis();
        // Whole seconds, because integer division truncates: 125400 ms gives 125. Without a stored
        // connect time this is 0.
        long networkDuration = (endTime - requireInstance().preferences.getLong("preferences.smapi.duration", endTime)) / 1000;
        attributes.put("duration", Long.toString(networkDuration));
        requireInstance().trackEventWithParams("vpn_stop", "use", attributes);
    }

    /**
     * This static call initialize SmapiClient to track events.
     */
    public static void init(Context context) {
        // Only the first call creates the instance. The Context passed to later calls, including
        // calls to getInstance, is ignored.
        if (instance == null) {
            instance = new SmapiClient(context);
        }
    }

    /**
     * This static call initialize SmapiClient and returns the instance, creating it if necessary.
     */
    public static synchronized SmapiClient getInstance(Context context) {
        if (instance == null) {
            instance = new SmapiClient(context);
        }
        return instance;
    }

    /**
     * This static call returns a SmapiClient instance. It throws an IllegalStateException if the
     * SMAPI has not been previously inited (using {@link #init(Context)})
     */
    public static synchronized SmapiClient requireInstance() {
        // Only init or getInstance create the instance. Every static track method goes through
        // here and throws until one of them has run.
        if (instance == null) {
            throw new IllegalStateException("SmapiClient is not yet initialised");
        }

        return instance;
    }

    /**
     * Common params go in first, so attributes added afterwards by callers can override them.
     */
    private EventParams createEvent(String category, String action) {
        EventParams eventParams = new EventParams(category, action);
        addCommonParams(eventParams);

        return eventParams;
    }

    /**
     * This static call starts tracking an external link event
     **/
    public static void trackExternalLink() {
        requireInstance().trackEvent("secure_net_portal", "external_link");
    }

    /**
     * This static call starts tracking a main screen show
     **/
    public static void trackShowMain() {
        requireInstance().trackEvent("show_main", "use");
    }


    /**
     * This static call starts tracking a VPN configuration change
     **/
    public static void trackConfigChange() {
        requireInstance().trackEvent("VPN_config_change", "config");
    }

    /**
     * This static call starts tracking a VPN disabling
     **/
    public static void trackVpnDisabled() {
        requireInstance().trackEvent("VPN_disabled", "config");
    }

    /**
     * This static call starts tracking a VPN enabling
     **/
    public static void trackVpnEnabled() {
        SmapiClient smapiReference = requireInstance();
        long startTime = System.currentTimeMillis();
        smapiReference.preferences.edit().putLong("preferences.smapi.start_time", startTime).apply();

        smapiReference.trackEvent("VPN_enabled", "config");
    }

    /**
     * This static call starts tracking an error.
     **/
    public static void reportErrorCode(int errorCode) {
        requireInstance().reportError(errorCode);
    }

    /**
     * Two fields are always sent as "NA". The returned string is not read anywhere.
     */
    private static class SendEventTask extends AsyncTask<EventParams, Void, String> {
        @Override
        protected String doInBackground(EventParams... params) {
            for (EventParams ev : params) {
                SecLib.getInstance().logCustomEvent(
                        ev.getAction(), ev.getCategory(),
                        "NA", "NA", ev.getAttributes());
            }
            return "Executed";
        }
    }

    /**
     * This method allows client library to set the Account Contract Reference (ACR) associated
     * to this client library.
     *
     * @param accountContractReference The ACR
     */
    public synchronized void setAcr(String accountContractReference) {
        // acr is replaced on every call and appears in later events, but SecLib's user id is set
        // only by the first call.
        acr = accountContractReference;
        initLibrary(accountContractReference);
    }

    /**
     * This method allows client library to track an event through SMAPI.
     *
     * @param category The general category of the event
     * @param action   The action
     */
    public void trackEvent(String category, String action) {
        send(createEvent(category, action));
    }

    /**
     * This method allows client library to report an error through SMAPI.
     *
     * @param errorCode The client library error codes
     */
    public void reportError(int errorCode) {
        try {
            // The error text becomes the event category. Codes missing from the table throw, the
            // exception is caught below, and no event is sent.
            EventParams ev = createEvent(getErrorMessage(errorCode), "connectivity");
            ev.putAttribute("error-code", Integer.toString(errorCode));
            send(ev);
        } catch (SmapiException ex) {
            ex.getMessage();
        }
    }

    private static String getErrorMessage(int stdErrorCode) throws SmapiException {
        // Unlisted codes map to "", which is treated as unknown.
        String msg = errorMessages.get(stdErrorCode, "");
        if (msg.isEmpty()) {
            throw new SmapiException("unknown error code");
        }
        return msg;
    }

    /**
     * This method allows client library to track an event through SMAPI, including a list of
     * additional parameters.
     *
     * @param category       The general category of the event
     * @param action         The action
     * @param attributes A map of the additional parameters
     */
    public void trackEventWithParams(String category, String action, Map<String, String> attributes) {
        EventParams eventParams = createEvent(category, action);
        eventParams.putAttributes(attributes);
        send(eventParams);
    }

    /**
     * This method adds common parameters to the {@link EventParams} object that will be
     * sent through SMAPI.
     *
     * @param eventParams The {@link EventParams} event object to append the common params
     */
    private void addCommonParams(EventParams eventParams) {
        eventParams.putAttribute("os_platform", osPlatform);
        eventParams.putAttribute("os_version", osVersion);
        eventParams.putAttribute("device_language", deviceLanguage);
        eventParams.putAttribute("client_version", clientVersion);
        eventParams.putAttribute("device_name", deviceName);
        eventParams.putAttribute("source_id", "android:com.example.vpn");
        // acr is sent only after setAcr has been called. msisdn is sent only when the preference
        // holds a non-empty value.
        if (acr != null) {
            eventParams.putAttribute("acr", acr);
        }
        String msisdn = preferences.getString("preferences.lifecycle.msisdn", "");
        if (!"".equals(msisdn)) {
            eventParams.putAttribute("msisdn", msisdn);
        }
    }

    /**
     * This method passes the ACR to SMAPI as user id, only the first time it is called.
     */
    private synchronized void initLibrary(String accountContractReference) {
        // The flag is set once and never reset, so a later ACR does not change the user id.
        if (!initialised) {
            SecLib.getInstance().setUserId(accountContractReference);
            initialised = true;
        }
    }

}
