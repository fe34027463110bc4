/*
 * Checks SecLib's rules against the backend that WithBackend provides as the field backend. One
 * test calls CommonUtils directly to check cosine similarity scores and ProtocolException
 * messages. The other tests drive the SecLib and ExceptionHandler singletons, then read what the
 * backend received. Those tests look for the events of two distinct failures, the stored send
 * status after a refused and an accepted send, and the user id used when none is set. Received
 * events are read up to a marker through SecLibJobsTest.receivedUpToMarker and filtered by field
 * value.
 */
package com.ixvoza.lib.seclibng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.JsonObject;
import com.ixvoza.lib.seclibng.comms.CommonUtils;
import com.ixvoza.lib.seclibng.comms.EventFlushHelper;
import com.ixvoza.lib.seclibng.comms.ProtocolException;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecLibRulesTest extends WithBackend {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setWifi(true);
        app = TestSupport.app();
    }

    /**
     * URI.resolve with an absolute path such as "/health/1" replaces the whole path of the
     * environment_pro base and keeps its scheme, host and port.
     */
    private String backendUrl(String path) {
        return URI.create(app.getString(R.string.environment_pro)).resolve(path).toString();
    }

    /** A connection that has posted to the path and read the answer's status. */
    private HttpURLConnection answered(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(backendUrl(path)).toURL().openConnection();
        connection.setRequestMethod("POST");
        // Reading the status is what sends the POST, so the answer's status line and error stream
        // are ready when the connection is handed to throwProtocolException.
        connection.getResponseCode();
        return connection;
    }

    // ExceptionHandler's near-repeat rule rests on these scores (above 0.8 is skipped).
    @Test
    public void cosineSimilarityWeighsSharedWordsByFrequency() {
        assertEquals(1.0, CommonUtils.cosineSimilarity("string resource id 0x0", "string resource id 0x0"), 1e-9);
        // A worked score: "a b" counts a=1, b=1 and "a a" counts a=2, so the dot product is 2 and
        // the norms are √2 and 2, giving 2/(2√2) = √0.5.
        assertEquals(Math.sqrt(0.5), CommonUtils.cosineSimilarity("a b", "a a"), 1e-9);
        // The two strings share no word, so the dot product and the score are 0.
        assertEquals(0.0, CommonUtils.cosineSimilarity("java.lang.x: one", "android.y two"), 1e-9);
    }

    // A different failure after a reported one is reported as well; only its repeat is skipped.
    @Test
    public void differentFailureAfterAReportedOneIsReportedToo() throws Exception {
        // Clearing the last error keeps a failure from an earlier test from being treated as the
        // repeat of this test's first failure.
        ExceptionHandler.getInstance().lastError = null;
        // Setting up with an environment name that has no string resource throws, which is the
        // first failure to be reported.
        assertThrows(Resources.NotFoundException.class, () -> SecLib.getInstance().setup(app, "environment_missing"));
        FragmentLifeCycle_LifecycleAdapter broken = new FragmentLifeCycle_LifecycleAdapter(null);
        // The same null adapter fails twice with the same exception, so the second failure is the
        // repeat that should be skipped.
        for (int i = 0; i < 2; i++) {
            assertThrows(NullPointerException.class,
                    () -> broken.callMethods(null, Lifecycle.Event.ON_START, false, null));
        }

        List<JsonObject> events = SecLibJobsTest.receivedUpToMarker(backend);
        assertEquals(1, SecLibJobsTest.matching(events, "eventElement", "android.content.res.Resources.NotFoundException").size());
        // Exactly one event for each failure: the resource failure is not suppressed by the
        // earlier one, and the adapter failure is counted once despite two throws.
        assertEquals(1, SecLibJobsTest.matching(events, "pageName", "FragmentLifeCycle_LifecycleAdapter").size());
    }

    // A failed send always ends in a ProtocolException naming the code, with or without an answer body.
    @Test
    public void throwProtocolExceptionAlwaysThrowsProtocolException() throws Exception {
        ProtocolException noConnection = assertThrows(ProtocolException.class,
                () -> CommonUtils.throwProtocolException(500, null));
        // Without a connection the message is only "Error " followed by the code.
        assertEquals("Error 500", noConnection.getMessage());

        ProtocolException withBody = assertThrows(ProtocolException.class,
                () -> CommonUtils.throwProtocolException(404, answered("/nowhere")));
        // Only the prefix is checked: two spaces, the reason phrase, then the start of the error
        // page's body, whose remainder is not fixed here.
        assertTrue(withBody.getMessage(), withBody.getMessage().startsWith("Error 404  Not Found <h1>404"));

        // The health path now answers 503 with nothing to read, so the message ends right after
        // the reason phrase and its trailing space.
        backend.setHealth(503, 204);
        ProtocolException emptyBody = assertThrows(ProtocolException.class,
                () -> CommonUtils.throwProtocolException(503, answered("/health/1")));
        assertEquals("Error 503  Service Unavailable ", emptyBody.getMessage());

        // An unconnected HttpURLConnection whose connect and disconnect do nothing supplies a
        // reason phrase and an empty error stream without touching the network; the code 502 comes
        // only from the argument.
        HttpURLConnection emptyErrorStream = new HttpURLConnection(URI.create(backendUrl("/health/1")).toURL()) {
            @Override public String getResponseMessage() { return "Bad Gateway"; }
            @Override public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
        assertEquals("Error 502  Bad Gateway ", assertThrows(ProtocolException.class,
                () -> CommonUtils.throwProtocolException(502, emptyErrorStream)).getMessage());
    }

    // EventSender's non-2xx answer makes the stored send status "fail"; a 2xx answer "success".
    @Test
    public void sendStatusIsFailForNon2xxAnswerAndSuccessFor2xx() throws Exception {
        SharedPreferences store = app.getSharedPreferences("seclibng_preferences", Context.MODE_PRIVATE);
        backend.setHealth(500, 204);
        // Events are now sent to a path that answers 500, so the stored status should become
        // "fail".
        EventFlushHelper.setEndPointUrl(backendUrl("/health/1"));
        SecLib.getInstance().logCustomEvent("refused", "NA", "NA", "NA", Collections.emptyMap());
        // The status is written only after the send completes, so the test polls for it rather
        // than reading it once.
        TestSupport.waitFor(() -> "fail".equals(store.getString("send_event_service_result_status", null)));

        // Setting up again from environment_pro points sending back at the backend's accepting
        // endpoint before the second event.
        SecLib.getInstance().setup(app, "environment_pro");
        SecLib.getInstance().logCustomEvent("accepted", "NA", "NA", "NA", Collections.emptyMap());
        TestSupport.waitFor(() -> "success".equals(store.getString("send_event_service_result_status", null)));
    }

    // Without a user id (null or empty) events carry the user "Unknown".
    @Test
    public void eventsWithoutUserIdCarryUnknownUser() throws Exception {
        SecLib.getInstance().setUserId(null);
        SecLib.getInstance().logCustomEvent("noUser", "NA", "NA", "NA", Collections.emptyMap());
        // The empty string is the second case that must also fall back to "Unknown".
        SecLib.getInstance().setUserId("");
        SecLib.getInstance().logCustomEvent("emptyUser", "NA", "NA", "NA", Collections.emptyMap());

        List<String> users = new ArrayList<>();
        // Other events the backend received before the marker are ignored; only the two named
        // events are collected, in the order received.
        for (JsonObject event : SecLibJobsTest.receivedUpToMarker(backend)) {
            if (Arrays.asList("noUser", "emptyUser").contains(event.get("eventElement").getAsString())) {
                users.add(event.get("userId").getAsString());
            }
        }
        assertEquals(Arrays.asList("Unknown", "Unknown"), users);
    }
}
