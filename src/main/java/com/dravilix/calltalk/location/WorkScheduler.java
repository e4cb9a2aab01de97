package com.dravilix.calltalk.location;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dravilix.calltalk.service.CallHelperServicetask;

/**
 * The single shared entry point for scheduling and cancelling call-announcement work.
 */
public class WorkScheduler {
    private static WorkScheduler instance;
    private final WorkManager workManager;

    // Private constructor to ensure Singleton pattern
    private WorkScheduler(Context context) {
        workManager = WorkManager.getInstance(context);
    }

    // Singleton instance retrieval method
    public static WorkScheduler getInstance(Context context) {
        // The context from the first call is the one kept for the life of the process. Later
        // contexts are ignored.
        if (instance == null) {
            instance = new WorkScheduler(context);
        }
        return instance;
    }

    /**
     * Cancels the call announcement work, whether queued or running.
     */
    public void cancelCallAnnounceWork() {
        Log.e("RV", "cancelWorkId");
        // This string must stay identical to the one used in startCallAnnounceWork, or cancelling
        // will not reach that work.
        workManager.cancelUniqueWork("SYNC_WORK_TAG"); // Cancel work associated with SYNC_WORK_TAG
    }

    /**
     * Starts a call announcement work request.
     *
     * @param inputData The input data to be passed to the work request.
     */
    public void startCallAnnounceWork(Data inputData) {
        // The input data goes unchanged to CallHelperServicetask. While offline, the announcement
        // waits until a network connection is available.
        Log.e("RV", "startCallAnnounce");

        // Build a new OneTimeWorkRequest object, specifying the work to be done (CallHelperServiceTask)
        OneTimeWorkRequest.Builder announceWorkBuilder = new OneTimeWorkRequest.Builder(CallHelperServicetask.class);

        // Define constraints for the work request, specifying that a network connection is required
        Constraints.Builder constraints = new Constraints.Builder();
        constraints.setRequiredNetworkType(NetworkType.CONNECTED); // Ensure network connectivity
        announceWorkBuilder.setConstraints(constraints.build()); // Attach the constraints to the work request

        // Set any input data to be passed to the work request
        announceWorkBuilder.setInputData(inputData);

        // Build the final WorkRequest
        OneTimeWorkRequest announceWork = announceWorkBuilder.build();

        // Enqueue the WorkRequest using the specified tag to allow for cancellation; a newer call
        // replaces an announcement that is still queued or running.
        workManager.beginUniqueWork("SYNC_WORK_TAG", ExistingWorkPolicy.REPLACE, announceWork).enqueue();
    }


}
