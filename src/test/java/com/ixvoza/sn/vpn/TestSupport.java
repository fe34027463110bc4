package com.ixvoza.sn.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixvoza.lib.seclibng.SecLibContext;
import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared test set-up: a fresh process's singletons, the stand-in backend, Wi-Fi, waiting.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Robolectric keeps static fields from test to test, a new process starts without them: the
     * process-wide singletons are dropped and SMAPI is set up again as VpnApplication does.
     */
    public static void freshProcess() throws Exception {
        setStatic(SmapiClient.class, "instance", null);
        setStatic(ConnectionService.class, "instance", null);
        setStatic(SecLibContext.class, "instance", null);
        SmapiClient.init(app());
    }

    /** Starts the stand-in backend on the port the string resources name. */
    public static StubBackend startBackend() throws Exception {
        return StubBackend.start(URI.create(app().getString(R.string.openid_api_base_url)).getPort());
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in 20 s");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
