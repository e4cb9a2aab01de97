/*
 * Screens calls on API 29 and later. Each call is let through, silenced when the disable_ringtone
 * preference is on, and then looked at again seven seconds later. The first delayed run shows
 * CallerPopup. For an incoming call it also saves the ringer mode into
 * IncomingCallReceiver.savedRingerMode and, depending on the ringer mode and preferences, starts
 * the helper once through startCallHelper. The same Runnable then reposts itself each second while
 * the phone is not idle. Once the phone goes idle, the helper is stopped or its work cancelled,
 * and the saved ringer mode is restored unless DND is on. The fields carry state between these
 * runs.
 */
package com.dravilix.calltalk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.Data;

import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.location.WorkScheduler;
import com.dravilix.calltalk.receiver.IncomingCallReceiver;
import com.dravilix.calltalk.service.CallHelperService;
import com.dravilix.calltalk.ui.CallerPopup;

public class CallerScreeningService extends CallScreeningService {

    /**
     * Lets startCallHelper start the helper only once; the two call-ended branches set it back to
     * false.
     */
    private boolean serviceStarted = false;
    /**
     * Read from preferences when an incoming call is first seen, and read again by applyRingerMode
     * at the end of the call.
     */
    private boolean silentModeEnabled, vibrateModeEnabled;
    /**
     * When true, both call-ended branches return before checking DND or restoring the ringer mode.
     */
    private boolean pendingReset;
    /**
     * Starts at 0, which equals TelephonyManager.CALL_STATE_IDLE, so the first delayed run takes
     * the popup branch; it becomes RINGING for an incoming call, OFFHOOK once answered, and IDLE
     * again when the end is handled.
     */
    private int callState;
    private SharedPreferences prefs;

    /**
     * Any interruption filter except INTERRUPTION_FILTER_ALL counts as DND, UNKNOWN included;
     * below API 23 it reports false.
     */
    private boolean isDndActive(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            int filter = nm.getCurrentInterruptionFilter();
            return filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                    || filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    || filter == NotificationManager.INTERRUPTION_FILTER_NONE        // Total silence
                    || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS;
        }
        return false;
    }

    /**
     * Sets the ringer to silent when told DND was on, otherwise back to
     * IncomingCallReceiver.savedRingerMode. For a saved NORMAL mode it also sets the ring volume
     * to its current level with FLAG_PLAY_SOUND, which plays a sound. AudioManager failures are
     * printed and swallowed, so the polling Runnable keeps going.
     */
    private void applyRingerMode(boolean wasDndActiveAtStart) {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (wasDndActiveAtStart) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                if (silentModeEnabled) {
                    audioManager.setRingerMode(IncomingCallReceiver.savedRingerMode);
                } else if (vibrateModeEnabled) {
                    audioManager.setRingerMode(IncomingCallReceiver.savedRingerMode);
                } else {
                    if (IncomingCallReceiver.savedRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(IncomingCallReceiver.savedRingerMode);
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
                    } else {
                        // Restore the previous ringer mode
                        audioManager.setRingerMode(IncomingCallReceiver.savedRingerMode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Resolves the caller's name, then starts the helper at most once per call. On API 30+ it
     * enqueues WorkScheduler work with a Data input; below that it starts CallHelperService with
     * the same keys as Intent extras, as a foreground service on API 26+. If the resolver returns
     * the R.string.chat_call_hidden fallback, the name sent is "Unknown Number" with unknowncall
     * true; otherwise the contact name is sent with unknowncall false.
     */
    public void startCallHelper(String phone_number) {
        Log.e("CallerScreeningService", "in doSomething");
        if (!serviceStarted) {
            String contact_name = ContactNameResolver.resolveContactName(this, phone_number);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // ===== Use WorkManager for Android 11+ =====
                Data.Builder builder = new Data.Builder();
                builder.putBoolean("com.dravilix.calltalk.service.START", true);

                if (!contact_name.equalsIgnoreCase(getString(R.string.chat_call_hidden))) {
                    Log.e("receiver", "service Started contact_name : " + contact_name + " " + phone_number);
                    builder.putString("contact_name", contact_name);
                    builder.putString("phonenumber", phone_number);
                    builder.putBoolean("unknowncall", false);
                } else {
                    contact_name = "Unknown Number";
                    builder.putString("contact_name", contact_name);
                    builder.putString("phonenumber", phone_number);
                    builder.putBoolean("unknowncall",true);
                    Log.e("receiver", "service Started contact_name : " + contact_name + " " + phone_number);
                }

                WorkScheduler wm = WorkScheduler.getInstance(CallerScreeningService.this);
                wm.startCallAnnounceWork(builder.build());
            } else {
                // ===== Use old Foreground Service for Android <11 =====
                Log.e("CallerScreeningService", "starting service from doSomething");
                Intent svc = new Intent(CallerScreeningService.this, CallHelperService.class);
                svc.putExtra("com.dravilix.calltalk.service.START", true);
                if (!contact_name.equalsIgnoreCase(getString(R.string.chat_call_hidden))) {
                    Log.e("CallerScreeningService", "service Started contact_name : " + contact_name + " " + phone_number);
                    svc.putExtra("contact_name", contact_name);
                    svc.putExtra("phonenumber", phone_number);
                    svc.putExtra("unknowncall",false);
                } else {
                    svc.putExtra("contact_name", "Unknown Number");
                    svc.putExtra("phonenumber", phone_number);
                    svc.putExtra("unknowncall",true);
                    contact_name = "Unknown Number";
                    Log.e("CallerScreeningService", "service Started contact_name : " + contact_name + " " + phone_number);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(svc);
                else
                    startService(svc);
            }
            // Set on both paths; until a call-ended branch clears it, later calls to this method
            // do nothing.
            serviceStarted = true;

        }
    }


    /**
     * This method will be called when the user receives a call
     * @param details details of the call
     */
    @Override
    public void onScreenCall(final Call.Details details) {
        // The handle can be null, so it is logged only when present; the delayed Runnable makes
        // the same check before doing anything.
        if (details.getHandle() != null) {
            Log.e("RKT","CallerScreeningService call :"+details.getHandle().toString());
        }
        // Resets the shared per-call state at the start of each screened call, so values from the
        // previous call are not read.
        CallStateHolder.callType = CallLog.Calls.OUTGOING_TYPE;
        CallStateHolder.startTimeMillis = 0;
        CallStateHolder.active = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Below API 29 this method only resets the shared state and loads preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final CallResponse.Builder builder = new CallResponse.Builder();
            // Allow incoming call and add it to the call log of the device
            builder.setDisallowCall(false)
                    .setRejectCall(false);
            // The disable_ringtone preference silences ringing here; the call is still allowed,
            // logged and notified either way.
            if (prefs.getBoolean(getString(R.string.disable_ringtone), false)) {
                builder.setSilenceCall(true);
            }else {
                builder.setSilenceCall(false);
            }
                builder
                        .setSkipCallLog(false);
            builder
                    .setSkipNotification(false);

            respondToCall(details, builder.build());

            // Handle the call state after a delay
            final Handler handler = new Handler();
            final int delay = 7000; //milliseconds
            // The same Runnable is reposted as this each second, so state between runs lives only
            // in the service fields.
            handler.postDelayed(new Runnable(){
                public void run(){
                    Uri number = null;
                    if (details.getHandle() != null) {
                        number = details.getHandle();
                        String phoneNumber = Uri.decode(number.toString());
                        // After decoding, the scheme is stripped; for example "tel:%2B15551234567"
                        // becomes "+15551234567".
                        phoneNumber = phoneNumber.replace("tel:", "");
                        int direction = details.getCallDirection();
                        // Polling only happens after an incoming call has set callState; on the
                        // first run callState is still idle, so the popup branch is taken.
                        if (callState != TelephonyManager.CALL_STATE_IDLE) {
                            // Call.Details never reports the end of the call, so the phone's call
                            // state is looked at each second: idle means the call has ended.
                            TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                                // While the phone is not idle it records OFFHOOK once the call is
                                // answered and checks again in one second; RINGING leaves
                                // callState unchanged.
                                if (telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                                }
                                handler.postDelayed(this, 1000);
                                return;
                            }
                            direction = Call.Details.DIRECTION_UNKNOWN;
                        } else {
                            // Shown on the first run for every direction, outgoing included; the
                            // switch below still runs with the real direction.
                            CallerPopup.show(getBaseContext(), phoneNumber);
                        }
                        switch (direction) {
                            case Call.Details.DIRECTION_OUTGOING:
                                // No repost is scheduled for an outgoing call, so this is its only
                                // run.
                                CallStateHolder.callType = CallLog.Calls.OUTGOING_TYPE;
                                break;
                            // Incoming: records the start time and marks callState ringing, which the
                            // ended branch checks before restoring the ringer.
                            case Call.Details.DIRECTION_INCOMING:
                                CallStateHolder.startTimeMillis = System.currentTimeMillis();
                                CallStateHolder.callType = CallLog.Calls.INCOMING_TYPE;
                                //Call ringing
                                // Preferences
                                silentModeEnabled = prefs.getBoolean(getString(R.string.silent_mode), false);
                                vibrateModeEnabled = prefs.getBoolean(getString(R.string.vibrate_mode), false);
                                callState = TelephonyManager.CALL_STATE_RINGING;
                                AudioManager mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                                // Silent or vibrate: the mode is saved, and the helper starts only
                                // if silent_mode or vibrate_mode is on and also disable_ringtone
                                // or caller_name. For example, on vibrate with vibrate_mode on but
                                // caller_name and disable_ringtone off, nothing starts. Any other
                                // mode goes to the else branch.
                                if (mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT || mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
                                    IncomingCallReceiver.savedRingerMode = mAudioManager.getRingerMode();
                                    if (silentModeEnabled || vibrateModeEnabled ) {

                                        if (mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT) {
                                            IncomingCallReceiver.savedRingerMode = mAudioManager.getRingerMode();
                                            if (prefs.getBoolean(getString(R.string.disable_ringtone), false) ||
                                                    prefs.getBoolean(getString(R.string.caller_name), false)) {
                                                pendingReset = false;
                                               startCallHelper(phoneNumber);
                                            }
                                        }else if (mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
                                            IncomingCallReceiver.savedRingerMode = mAudioManager.getRingerMode();
                                            if (prefs.getBoolean(getString(R.string.disable_ringtone), false) ||
                                                    prefs.getBoolean(getString(R.string.caller_name), false)) {
                                                pendingReset = false;
                                                startCallHelper(phoneNumber);
                                            }
                                        }

                                    }
                                    pendingReset = false;

                                } else {
                                    pendingReset = false;

                                    // Every mode other than silent or vibrate is saved as NORMAL,
                                    // so applyRingerMode later takes its NORMAL branch, and the
                                    // helper always starts.
                                    IncomingCallReceiver.savedRingerMode = AudioManager.RINGER_MODE_NORMAL;
                                    startCallHelper(phoneNumber);
                                }
                                // The end of the call is looked for with the phone state
                                // permission, as IncomingCallReceiver does.
                                if (PermissionChecker.hasPhoneStatePermission(CallerScreeningService.this)) {
                                    // Without the permission this is the last run, so neither
                                    // call-ended branch runs for this call.
                                    handler.postDelayed(this, 1000);
                                }
                                break;
                            // The direction is set to unknown once the call has ended.
                            case Call.Details.DIRECTION_UNKNOWN:
                                CallStateHolder.callType = CallLog.Calls.MISSED_TYPE;
                                //Call ended
                                if(callState==TelephonyManager.CALL_STATE_RINGING){
                                    callState = TelephonyManager.CALL_STATE_IDLE;
                                    Log.e("KM","CALL_STATE_IDLE Missed Call==> "+phoneNumber);
                                    CallStateHolder.active = false;

                                    Log.e("KM", "Phone is diconnected stop service with intent");
                                    // On API 30+ the WorkManager job is cancelled; below that
                                    // CallHelperService gets the END extra through
                                    // startForegroundService on API 26+, or is stopped with
                                    // stopService below that.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        WorkScheduler wm = WorkScheduler.getInstance(CallerScreeningService.this);
                                        wm.cancelCallAnnounceWork();
                                    } else {
                                        Intent svc = new Intent(getBaseContext(), CallHelperService.class);
                                        svc.putExtra("com.dravilix.calltalk.service.END", true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            startForegroundService(svc);
                                        else
                                            stopService(svc);
                                    }
                                    // Cleared so that startCallHelper can start the helper again
                                    // for the next call.
                                    serviceStarted = false;
                                    Log.e("KM", "Phone is diconnected stop service with intent  ->" + pendingReset);
                                    if(pendingReset){
                                        return;
                                    }
                                    // DND is checked now, at the end of the call; while it is on
                                    // the ringer is left unchanged, otherwise the saved mode is
                                    // restored.
                                    boolean wasDndActiveAtStart = isDndActive(getBaseContext());
                                    if (wasDndActiveAtStart) {
                                        return;
                                    }

                                    applyRingerMode(false);

                                }else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    // An answered call has now ended: the same teardown as the
                                    // unanswered case, then the same DND check and ringer restore.
                                    callState = TelephonyManager.CALL_STATE_IDLE;
                                    CallStateHolder.active = false;
                                    Log.e("KM", "Phone is diconnected stop service with intent");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        WorkScheduler wm = WorkScheduler.getInstance(CallerScreeningService.this);
                                        wm.cancelCallAnnounceWork();
                                    } else {
                                        Intent svc = new Intent(getBaseContext(), CallHelperService.class);
                                        svc.putExtra("com.dravilix.calltalk.service.END", true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            startForegroundService(svc);
                                        else
                                            stopService(svc);
                                    }
                                    serviceStarted = false;
                                    Log.e("KM", "Phone is diconnected stop service with intent---->" + pendingReset);
                                    if (pendingReset) {
                                        return;
                                    }
                                    boolean wasDndActiveAtStart = isDndActive(getBaseContext());
                                    if (wasDndActiveAtStart) {
                                        return;
                                    }
                                    applyRingerMode(false);
                                }
                                break;
                        }
                    }
                }
            }, delay);
        }
    }
}
