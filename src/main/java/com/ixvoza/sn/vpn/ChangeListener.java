package com.ixvoza.sn.vpn;

/**
 * A change listener.
 * Used to communicate results through the {@link StateObservable}.
 */
public interface ChangeListener {

    /**
     * Notification callback which is called when data is ready to be retrieved e.g. user is
     * authenticated.
     *
     * @param observable the producer of the notification
     */
    void onReady(StateObservable observable);

    /**
     * Notification callback which is called when the observed object has reached a terminating
     * state and produced an error.
     *
     * @param observable the producer of the notification
     * @param errorCode the error code
     */
    void onError(StateObservable observable, int errorCode);

    /**
     * Notification callback which is called when the observed object has reached a terminating
     * state and produced an result.
     *
     * @param observable the producer of the notification
     * @param result the result
     */
    void onResult(StateObservable observable, Object result);

    /**
     * Notification callback which is called when an observers mark is cleared.
     *
     * @param observable the producer of the notification
     */
    void onCleared(StateObservable observable);
}
