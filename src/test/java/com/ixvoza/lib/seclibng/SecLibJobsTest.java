/*
 * Checks the SecLib event path against the backend's stub collector. Each test logs through
 * SecLib, AutoLogManager, the FragmentLifeCycle adapter or NetworkCheckWorker, then inspects what
 * arrived. received flattens every posted JSON array into one list, and matching picks the
 * descriptions of the events whose field has a value. receivedUpToMarker logs a marker and waits
 * for it, so a test can also check that an event did not arrive. setUp turns Wi-Fi on before each
 * test.
 */
package com.ixvoza.lib.seclibng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.MethodCallsLogger;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvoza.lib.seclibng.auto.AutoLogManager;
import com.ixvoza.lib.seclibng.internal.NetworkCheckWorker;
import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import backend.StubBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecLibJobsTest extends WithBackend {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setWifi(true);
        app = TestSupport.app();
    }

    /** Every event the collector received, in order. */
    static List<JsonObject> received(StubBackend backend) {
        List<JsonObject> events = new ArrayList<>();
        // Each body is one JSON array as EventSender posts it, so a batch of held events adds
        // several entries at once.
        for (String body : backend.events()) {
            for (JsonElement event : JsonParser.parseString(body).getAsJsonArray()) {
                events.add(event.getAsJsonObject());
            }
        }
        return events;
    }

    /** Events go out one after another: once a marker arrives, all sent before it have arrived. */
    static List<JsonObject> receivedUpToMarker(StubBackend backend) throws InterruptedException {
        // Wi-Fi must be on at this point, or the marker itself is held and never arrives; the
        // first test switches it back on before calling.
        SecLib.getInstance().logCustomEvent("marker", "NA", "NA", "NA", Collections.emptyMap());
        TestSupport.waitFor(() -> !matching(received(backend), "eventElement", "marker").isEmpty());
        return received(backend);
    }

    /** The descriptions of the events whose field has the value. */
    static List<String> matching(List<JsonObject> events, String field, String value) {
        List<String> found = new ArrayList<>();
        for (JsonObject event : events) {
            // A missing field makes get return null, and getAsString then throws.
            if (value.equals(event.get(field).getAsString())) {
                found.add(event.get("eventDescription").getAsString());
            }
        }
        return found;
    }

    // Setup, user id, custom event -> the environment's collector; offline events wait for ConnectivityReceiver.
    @Test
    public void customEventReachesCollectorAndOfflineEventWaitsForConnectivityBroadcast() throws Exception {
        SecLib.getInstance().setup(app, "environment_pro");
        SecLib.getInstance().setUserId("acr-25");
        SecLib.getInstance().logCustomEvent("online25", "seen", "Page25", "Sub25", Collections.singletonMap("k", "v"));
        // An event logged while online is posted at once, so no connectivity broadcast is needed
        // to find it.
        TestSupport.waitFor(() -> !matching(received(backend), "eventElement", "online25").isEmpty());
        JsonObject online = received(backend).stream()
                .filter(e -> e.get("eventElement").getAsString().equals("online25")).findFirst().get();
        // Event reads the user id when it is built, so setUserId has to come before
        // logCustomEvent.
        assertEquals("acr-25", online.get("userId").getAsString());
        assertEquals("Page25", online.get("pageName").getAsString());
        assertEquals("v", online.getAsJsonObject("attributes").get("k").getAsString());

        TestSupport.setWifi(false);
        // Logged with Wi-Fi off, held25 goes into SecLibContext's held list, and switching Wi-Fi
        // back on does not send it by itself.
        SecLib.getInstance().logCustomEvent("held25", "held", "Page25", "Sub25", Collections.emptyMap());
        TestSupport.setWifi(true);
        // The marker is posted while online, so its arrival without held25 shows the held event is
        // still waiting.
        assertEquals(Collections.emptyList(), matching(receivedUpToMarker(backend), "eventElement", "held25"));

        // The broadcast reaches ConnectivityReceiver, which finds the device online and sends
        // every held event in one request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> !matching(received(backend), "eventElement", "held25").isEmpty());
    }

    // A failure inside a SecLib call is rethrown and reported once; its near repeat is skipped.
    @Test
    public void failingSetupIsRethrownAndReportedOnce() throws Exception {
        // Clears lastError so that an error left by an earlier test cannot make this first failure
        // look like a repeat.
        ExceptionHandler.getInstance().lastError = null;
        assertThrows(Resources.NotFoundException.class, () -> SecLib.getInstance().setup(app, "environment_missing"));
        // A second unknown environment throws the same exception type, and this is the near repeat
        // that must not be reported again.
        assertThrows(Resources.NotFoundException.class, () -> SecLib.getInstance().setup(app, "environment_gone"));

        // logException puts the type into eventElement and the message into eventDescription, so
        // reports are found by the exception's canonical name.
        List<String> reports = matching(receivedUpToMarker(backend), "eventElement",
                Resources.NotFoundException.class.getCanonicalName());
        assertEquals(1, reports.size());
        assertFalse(reports.get(0).isEmpty());
    }

    // AutoLogManager logs each activity step while registered, nothing after unregistering.
    @Test
    public void activityStepsAreLoggedOnlyWhileRegistered() throws Exception {
        // SecLib's setup has registered loggers of its own: each of them logs both activities.
        AutoLogManager manager = new AutoLogManager(app);
        manager.registerActivityLifecycleCallbacks();
        Robolectric.buildActivity(Activity.class).setup();
        manager.unregisterActivityLifecycleCallbacks();
        Robolectric.buildActivity(ListActivity.class).setup();

        List<JsonObject> events = receivedUpToMarker(backend);
        // Robolectric's setup runs create, start and resume, and no later steps. With one logger
        // from setup, Activity has six entries and ListActivity three. Removing one per
        // ListActivity step leaves this manager's three.
        List<String> registered = new ArrayList<>(matching(events, "pageName", "Activity"));
        for (String step : matching(events, "pageName", "ListActivity")) {
            registered.remove(step);
        }
        assertEquals(Arrays.asList("created", "started", "resumed"), registered);
    }

    // The generated adapter calls the matching FragmentLifeCycle step; ON_ANY and refused calls run nothing.
    @Test
    public void adapterRunsTheMatchingFragmentStep() throws Exception {
        FragmentLifeCycle_LifecycleAdapter adapter = new FragmentLifeCycle_LifecycleAdapter(new FragmentLifeCycle("Page28"));
        for (Lifecycle.Event event : Arrays.asList(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY)) {
            // Each event is sent twice. The false call runs the matching step and the true call is
            // the ON_ANY pass, which this observer has no method for, so each step arrives once.
            adapter.callMethods(null, event, false, null);
            adapter.callMethods(null, event, true, null);
        }
        MethodCallsLogger logger = new MethodCallsLogger();
        // The logger approves only the first call of a method, so the second ON_RESUME is refused
        // and seven events arrive in all.
        adapter.callMethods(null, Lifecycle.Event.ON_RESUME, false, logger);
        adapter.callMethods(null, Lifecycle.Event.ON_RESUME, false, logger);

        assertEquals(Arrays.asList("created", "started", "resumed", "paused", "stopped", "destroyed", "resumed"),
                matching(receivedUpToMarker(backend), "pageName", "Page28"));
    }

    // NetworkCheckWorker succeeds while online and fails offline.
    @Test
    public void networkCheckWorkerSucceedsOnlineAndFailsOffline() {
        // The direct executor and the completed-future callbacks only fill WorkerParameters,
        // because doWork is called directly and no WorkManager runs.
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, direct,
                new WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
                (ctx, id, data) -> done(), (ctx, id, info) -> done());

        // Result values compare by kind, so equals tells success from failure.
        assertEquals(ListenableWorker.Result.success(), new NetworkCheckWorker(app, params).doWork());
        TestSupport.setWifi(false);
        // Wi-Fi stays off after this test; setUp turns it back on for the next one.
        assertEquals(ListenableWorker.Result.failure(), new NetworkCheckWorker(app, params).doWork());
    }

    /**
     * An already completed future, so any progress or foreground update made with these parameters
     * finishes at once.
     */
    private static SettableFuture<Void> done() {
        SettableFuture<Void> future = SettableFuture.create();
        future.set(null);
        return future;
    }
}
