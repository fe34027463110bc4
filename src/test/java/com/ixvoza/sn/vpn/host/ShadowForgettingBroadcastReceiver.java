package com.ixvoza.sn.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Android drops a queued broadcast once its receiver is unregistered; Robolectric still delivers
 * it. This shadow skips a delivery whose receiver is no longer registered when it runs, and
 * finishes its pending result so that an ordered broadcast goes on to the next receiver.
 */
@Implements(BroadcastReceiver.class)
public class ShadowForgettingBroadcastReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        if (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() == realReceiver)) {
            super.onReceive(context, intent, abort);
        } else if (realReceiver.getPendingResult() != null) {
            realReceiver.getPendingResult().finish();
        }
    }
}
