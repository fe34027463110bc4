/*
 * Callback that AsyncPushEvents calls after saving its send status.
 */
package com.ixvoza.lib.seclibng.internal;

public interface CompletionListener {
    void onComplete(boolean value);
}
