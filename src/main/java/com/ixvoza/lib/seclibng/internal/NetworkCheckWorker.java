/*
 * WorkManager job that checks connectivity. doWork succeeds only when
 * CommsStringUtils.isDeviceOnline returns true for the context kept from construction, and fails
 * otherwise, logging each run.
 */
package com.ixvoza.lib.seclibng.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvoza.lib.seclibng.comms.CommsStringUtils;
import com.ixvoza.lib.seclibng.comms.Logger;

public class NetworkCheckWorker extends Worker {

    /**
     * global class variables
     */
    Context context;
    private static String TAG = "NetworkCheckWorker";

    public NetworkCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        Logger.info(TAG, "in NetworkCheckWorker constructor");
    }

    @NonNull
    @Override
    public Result doWork() {

        Logger.info(TAG, "NetworkCheckWorker::doWork method trigger");

        // A null context skips the connectivity check and goes straight to failure.
        if (null != context) {
            if (CommsStringUtils.isDeviceOnline(context))
                return Result.success();

            Logger.info(TAG, "Device is offline");
            // Returns failure rather than retry, so WorkManager does not back off and rerun this
            // attempt.
            return Result.failure();
        }
        return Result.failure();
    }

}
