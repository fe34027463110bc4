package com.ixvoza.lib.seclibng.comms;

import com.google.gson.Gson;
import com.ixvoza.lib.seclibng.Event;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class EventSender {

    /**
     * Posts the events as one JSON array to the collector URL of the environment. A non-2xx answer
     * and any I/O failure, a missing URL included, end in a ProtocolException.
     */
    public void sendEvents(Event... events) throws ProtocolException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(EventFlushHelper.getEndPointUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(events).getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                CommonUtils.throwProtocolException(responseCode, connection);
            }
        } catch (IOException e) {
            throw new ProtocolException("Error " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
