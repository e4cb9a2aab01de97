/*
 * Static helpers that report whether the app holds a permission or special access, and that send
 * the user to the system screen or role dialog to grant one. Check methods ask the Context for a
 * grant and return a boolean. Request methods start an activity for result with the caller's
 * request code, so the outcome arrives in that activity's onActivityResult, where a check can be
 * run again. Several branch on API level, because notification-policy access and the
 * write-settings screen exist only from Marshmallow.
 */
package com.dravilix.calltalk.location;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class PermissionChecker {
    //==== All permission Part ========
    public static boolean isNotificationPolicyGranted(Context ctx) {
        NotificationManager n = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Marshmallow there is no policy-access grant, so the method reports false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return n.isNotificationPolicyAccessGranted();
        }
        return false;
    }

    public static boolean hasPhoneStatePermission(Context ctx) {
        // checkCallingOrSelfPermission also accepts a grant held by an IPC caller; called from the
        // app's own code it checks the app itself.
        int result = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCallScreeningRoleHeld(Context ctx) {
        // RoleManager and ROLE_CALL_SCREENING are available from Android 10 (Q).
        RoleManager roleManager = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    public static boolean hasReadContactsPermission(Context ctx) {
        int result = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * True only when both READ_CONTACTS and WRITE_CONTACTS are granted; if either is missing the
     * result is false.
     */
    public static boolean hasContactsPermissions(Context ctx) {
        int readResult = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        boolean readPermission = false;
        boolean writePermission = false;
        if (readResult == PackageManager.PERMISSION_GRANTED) {
            readPermission = true;
        }
        int writeResult = ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS);
        if (writeResult == PackageManager.PERMISSION_GRANTED) {
            writePermission = true;
        }
        if (readPermission && writePermission) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasRecordAudioPermission(Context ctx) {
        int result = ctx.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasWriteStoragePermission(Context ctx) {
        int result = ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean canWriteSettings(Context context) {
        // From Marshmallow, WRITE_SETTINGS is a special access granted on a settings screen, so
        // Settings.System.canWrite is the check; earlier versions use the ordinary permission
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(context);
        }
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    //==== All permission Part ========
    public static void requestNotificationListenerAccess(Activity activity, int code) {
        // Opens the general notification-listener list, where the user must find and enable the
        // app.
        activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), code);
    }

    public static void requestCallScreeningRole(Activity activity, int code) {
        RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
        // The system role dialog reports the user's choice through onActivityResult under the
        // given code.
        activity.startActivityForResult(intent, code);
    }

    public static void requestNotificationPolicyAccess(Activity activity, int code) {
        // Nothing is started when access is already granted or the device is below Marshmallow, so
        // the caller gets no result callback in those cases.
        NotificationManager n = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the user has not granted this app access...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !n.isNotificationPolicyAccessGranted()) {
            // ...then send them to settings to change it
            activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), code);
        }
    }

    public static void requestWriteSettings(Activity activity, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The "package:" URI opens this app's own write-settings page instead of the full
            // list; below Marshmallow nothing is started.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, code);
        }
    }
}
