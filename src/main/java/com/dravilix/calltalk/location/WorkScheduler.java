package com.dravilix.calltalk.location;

import android.content.Context;
import android.util.Log;

import androidx.work.n;
import androidx.work.o;
import androidx.work.w;

import com.dravilix.calltalk.service.CallHelperServicetask;

/**
 * The single shared entry point for scheduling and cancelling call-announcement work.
 */
public class WorkScheduler {
    private static WorkScheduler instance;
    private final w workManager;

    // Private constructor to ensure Singleton pattern
    private WorkScheduler(Context context) {
        workManager = w.g(context);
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
     * Stops/cancels the ongoing sync work using the specified tag.
     */
    public void cancelSync() {
        Log.e("RV", "cancelWorkId");
        // This string must stay identical to the one used in startCallAnnounceWork, or cancelling
        // will not reach that work.
        workManager.d("SYNC_WORK_TAG"); // Cancel work associated with SYNC_WORK_TAG
    }

    /**
     * Starts a call announcement work request.
     *
     * @param inputData The input data to be passed to the work request.
     */
    public void startCallAnnounceWork(androidx.work.e inputData) {
        // The input data goes unchanged to CallHelperServicetask. While offline, the announcement
        // waits until a network connection is available.
        Log.e("RV", "startCallAnnounce");

        // Build a new OneTimeWorkRequest object, specifying the work to be done (CallHelperServiceTask)
        o.a dataToSyncBuilder = new o.a(CallHelperServicetask.class);

        // Define constraints for the work request, specifying that a network connection is required
        androidx.work.c_2.a constraints = new androidx.work.c_2.a();
        constraints.b(n.CONNECTED); // Ensure network connectivity
        dataToSyncBuilder.e(constraints.a()); // Attach the constraints to the work request

        // Set any input data to be passed to the work request
        dataToSyncBuilder.f(inputData);

        // Build the final WorkRequest
        o dataSyncWork = dataToSyncBuilder.b();

        // Enqueue the WorkRequest using the specified tag to allow for cancellation
        workManager.a("SYNC_WORK_TAG", androidx.work.f.KEEP, dataSyncWork).a();
    }


}
