/*
 * Process-wide mutable call state that CallerScreeningService resets and fills, plus a folder path
 * under the app's external DCIM directory; that path is built when the class first loads, so
 * ApplicationController must already be created.
 */
package com.dravilix.calltalk;

import android.os.Environment;
import android.provider.CallLog;

import java.io.File;

public class CallStateHolder {
    public static int callType = CallLog.Calls.OUTGOING_TYPE;
    public static long startTimeMillis = 0;
    public static boolean active = false;

    public static final String RECORD_PATH = ApplicationController.getInstance().getExternalFilesDir(Environment.DIRECTORY_DCIM) +
        File.separator +  "examplevendor" + File.separator + ApplicationController.getInstance().getString(R.string.app_name) + File.separator + "RECENTLY_PICKED";
}
