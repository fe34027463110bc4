/*
 * Sends a batch of events through an EventSender on a background thread and records how it went.
 * doInBackground returns "success", or "fail" after logging a ProtocolException. onPostExecute
 * then runs on the main thread, saves that status string to preferences and notifies the optional
 * listener.
 */
package com.ixvoza.lib.seclibng.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.ixvoza.lib.seclibng.Event;
import com.ixvoza.lib.seclibng.comms.EventSender;
import com.ixvoza.lib.seclibng.comms.PreferenceStore;
import com.ixvoza.lib.seclibng.comms.ProtocolException;

public class AsyncPushEvents extends AsyncTask<Event, Void, String> {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private EventSender eventSender;
    /**
     * Stays null unless a caller assigns it before the task finishes.
     */
    public CompletionListener listener = null;

    public AsyncPushEvents(Context context, EventSender eventSender) {
        this.context = context;
        this.eventSender = eventSender;
    }

    @Override
    protected String doInBackground(Event... events) {
        try {
            eventSender.sendEvents(events);
            return "success";
        } catch (ProtocolException e) {
            com.ixvoza.lib.seclibng.comms.Logger.errorWithThrowable("AsyncPushEvents", "Error " + e.getMessage(), e);
            return "fail";
        }
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);

        // The status is saved before onComplete runs, so the key already holds this run's result
        // when the listener is called.
        PreferenceStore.saveString(context, "send_event_service_result_status", status);
        if (null != listener)
            listener.onComplete(true);
    }
}
