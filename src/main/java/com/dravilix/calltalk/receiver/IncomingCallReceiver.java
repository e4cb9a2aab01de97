/*
 * Watches phone call state so the app can announce incoming callers and show a call summary when a
 * call ends. onReceive needs a broadcast with extras. It posts a setup notification if call
 * screening or the notification listener is not enabled, then registers a CallStateListener with
 * the TelephonyManager. The listener shares the receiver's fields: the number, the ringer flags,
 * the last call state and whether the announcer was started. On ringing below Android 10 it saves
 * the ringer mode and may start the announcer through startCallHelperService. Off-hook and idle
 * stop the announcer, idle restores the ringer, then it shows the recent-call notification or
 * opens the call log screen.
 */
package com.dravilix.calltalk.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.CallStateHolder;
import com.dravilix.calltalk.ContactNameResolver;
import com.dravilix.calltalk.location.CallData;
import com.dravilix.calltalk.location.NotificationHelper;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.location.WorkScheduler;
import com.dravilix.calltalk.service.CallHelperService;
import com.dravilix.calltalk.ui.CallerPopup;
import com.dravilix.calltalk.ui.NotificationSettingActivity;
import com.dravilix.calltalk.ui.RecentCallLogScreen;

/**
 * The inner listener reads and writes this receiver's fields through the enclosing instance, so
 * onReceive must have run first to set context and prefs before any callback fires.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance and other classes see one value. It is written on ringing
     * and read by setRingerMuted when restoring.
     */
    public static int savedRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Set on ringing and cleared at the end of the idle branch; while true the call-log screen is
     * told the call was incoming rather than outgoing.
     */
    private boolean incomingCallActive = false;
    private boolean offhookFromIdle; // set when the phone goes off-hook straight from idle (outgoing call)
    /**
     * Created once per receiver instance and reused on later broadcasts to the same instance, so
     * the same listener is passed to listen again.
     */
    private CallStateListener phoneListener;
    /**
     * Assigned in onReceive and used by the listener, setRingerMuted and startCallHelperService,
     * none of which can work before it is set.
     */
    private Context context;
    /**
     * Read from preferences only in the ringing branch below Android 10; otherwise they keep their
     * earlier value, false if never set, and setRingerMuted takes its plain-restore path.
     */
    private boolean silentMode;
    private boolean vibrateMode;
    /**
     * Starts at the int default 0, which is CALL_STATE_IDLE, so a first off-hook with no ringing
     * seen counts as coming from idle.
     */
    private int lastCallState;
    /**
     * Filled from the broadcast extra, then overwritten by the listener with the callback number
     * or the stored last number when that is empty.
     */
    private String incomingNumber;
    /**
     * Keeps startCallHelperService from starting the announcer twice for one call; off-hook and
     * every idle branch set it back to false.
     */
    private boolean serviceStarted;

    /** True if the interruption filter is unknown, priority only, no interruptions or alarms only. */
    private boolean isDoNotDisturbOn(Context context) {
        // Below Android 6 there is no interruption filter to query, so it reports off and the idle
        // branch is free to restore the ringer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            int filter = nm.getCurrentInterruptionFilter();
            return filter == NotificationManager.INTERRUPTION_FILTER_NONE
                    || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                    || filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    || filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        }
        return false;
    }

    /**
     * Needs contacts permission and notification-policy access on all versions, and on Android 10
     * and above also the call screening role; any missing one makes it false.
     */
    private boolean isScreeningActive(Context context) {
        if (!PermissionChecker.hasContactsPermissions(context)) {
            return false;
        }
        if (!PermissionChecker.isNotificationPolicyGranted(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionChecker.isCallScreeningRoleHeld(context);
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A broadcast without extras carries no state or number, so nothing is set up and no
        // listener is registered.
        if (bundle == null) {
            return;
        }
        // Saved before anything else so the listener and helper methods, which use the field
        // rather than a parameter, have a context.
        this.context = context;

        // Only one setup notification is posted per broadcast: the screening one takes precedence,
        // and the announcer one is shown only once screening is active.
        if (!isScreeningActive(context)) {
            NotificationHelper.showSetupNotification(context);
        } else if (!NotificationSettingActivity.isNotificationListenerEnabled(context)) {
            NotificationHelper.showSetupAnnouncerNotification(context);
        }
        Log.i("IncomingCallReceiver", bundle.toString());
        Log.i("IncomingCallReceiver", "State: " + bundle.getString(TelephonyManager.EXTRA_STATE));
        // Assigned here because the listener reads it in the ringing branch; a callback before the
        // first onReceive would find it null.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // May be null; the listener replaces empty numbers with the last number stored by
        // CallerPopup.
        incomingNumber = bundle.getString("incoming_number");
        try {
            if (PermissionChecker.hasPhoneStatePermission(context)) {
                TelephonyManager telephony =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Reusing the one listener keeps its ringing and start-time state across
                // broadcasts handled by this receiver instance.
                if (phoneListener == null) {
                    phoneListener = new CallStateListener();
                }
                // Without the phone-state permission no listener is registered and none of the
                // call handling below runs.
                telephony.listen(phoneListener,
                        android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default shared preferences, set in onReceive; holds the silent, vibrate, disable-ringtone
     * and caller-name switches.
     */
    private SharedPreferences prefs;

    /**
     * Turns call-state changes into announcer start and stop, ringer restore and the end-of-call
     * summary; its timing fields live across callbacks of one call.
     */
    public class CallStateListener extends PhoneStateListener {
        /**
         * Reset to false in each ringing path and tested at idle; while false, idle restores the
         * ringer unless Do Not Disturb is on.
         */
        private boolean ringerHandled = false;
        /**
         * Set at ringing and reset at off-hook, so for an answered incoming call the time counts
         * from pickup, not from the first ring.
         */
        private long callStartMillis;
        private long callEndMillis;

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // An empty callback number falls back to the last number saved by CallerPopup, so the
            // announcer and summary still have one.
            if (TextUtils.isEmpty(phoneNumber))
            {
                phoneNumber = CallerPopup.getLastPhoneNumber(context);
                Log.e("PhoneNumber","phonenumber from preferences:" + phoneNumber);
            }
            Log.e("PhoneStateListener", "******" + state + "********");
            Log.e("PhoneStateListener", "incoming number" + phoneNumber);

            // Written to the outer field because startCallHelperService and the idle branch read
            // the receiver's number, not the callback argument.
            IncomingCallReceiver.this.incomingNumber = phoneNumber;
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Recorded on every version; the idle branch uses it as the call start unless
                    // off-hook later replaces it.
                    callStartMillis = System.currentTimeMillis();
                    incomingCallActive = true;
                    // The ringer mode is saved on every version, so idle restores the user's own.
                    savedRingerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                    // The rest of the ringer saving and announcer start happen only below Android 10.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // This is the start time the idle branch falls back to on Android 10 and
                        // above when this listener tracked none.
                        CallStateHolder.startTimeMillis = System.currentTimeMillis();
                        // Both switches are read fresh on each ring, so a change in settings
                        // applies to the next call.
                        silentMode = prefs.getBoolean(
                                context.getString(R.string.silent_mode), false);
                        vibrateMode = prefs.getBoolean(
                                context.getString(R.string.vibrate_mode), false);

                        // Recorded only here, below Android 10; on newer versions ringing leaves
                        // the previous state in place for the idle branch.
                        lastCallState = state;

                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // With the ringer silent or vibrate, the announcer starts only if silent
                        // or vibrate mode is chosen and either disable-ringtone or caller-name is
                        // on; otherwise it is not started.
                        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                                || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            savedRingerMode = am.getRingerMode();
                            if (silentMode || vibrateMode) {
                                if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                                    savedRingerMode = am.getRingerMode();
                                    if (prefs.getBoolean(context.getString(R.string.disable_ringtone), false) || prefs.getBoolean(context.getString(R.string.caller_name), false)) {
                                        ringerHandled = false;
                                        startCallHelperService();
                                    }
                                } else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                    savedRingerMode = am.getRingerMode();
                                    if (prefs.getBoolean(context.getString(R.string.disable_ringtone), false) || prefs.getBoolean(context.getString(R.string.caller_name), false)) {
                                        ringerHandled = false;
                                        startCallHelperService();
                                    }
                                }
                            }
                            ringerHandled = false;
                        } else {
                            // A ringer in normal mode always starts the announcer, and idle will
                            // put the ringer back to normal.
                            ringerHandled = false;
                            savedRingerMode = AudioManager.RINGER_MODE_NORMAL;
                            startCallHelperService();
                        }
                    }
                    break;


                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Restarting the clock here means duration is measured from pickup, for
                    // example off-hook at 10,000 ms and idle at 70,000 ms gives 60,000 ms.
                    callStartMillis = System.currentTimeMillis();
                    Log.e("PhoneStateListener", "CALL_STATE_OFFHOOK");
                    // Off-hook with no ringing since the last idle marks the call as outgoing; the
                    // flag is cleared at idle.
                    if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                        offhookFromIdle = true;
                    }

                    lastCallState = state;



                    Log.e("PhoneStateListener", "Phone is receive stop service with intent");
                    // From Android 11 the announcer runs as scheduled work, so cancelling that
                    // work stops it; on older versions the service is sent an END request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WorkScheduler.getInstance(context).cancelCallAnnounceWork();
                    } else {
                        Intent i = new Intent(context, CallHelperService.class);
                        i.putExtra("com.dravilix.calltalk.service.END", true);
                        // The END intent is delivered through startForegroundService on Android 8
                        // and above and through stopService below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(i);
                        } else {
                            context.stopService(i);
                        }
                    }

                    // Cleared so the next ringing can start the announcer again.
                    serviceStarted = false;
                    Log.e("PhoneStateListener", "Called stopService");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("PhoneStateListener", "idle " + lastCallState);
                    // End time of the call; duration is this minus callStartMillis.
                    callEndMillis = System.currentTimeMillis();

                    // Repeats the number fallback so the summary below has a number even if the
                    // field was emptied between callbacks.
                    if (TextUtils.isEmpty(incomingNumber))
                    {
                        incomingNumber = CallerPopup.getLastPhoneNumber(context);
                        Log.e("PhoneNumber","phonenumber from preferences:" + incomingNumber);
                    }

                    // Ringing then idle with no off-hook between is a missed call; the announcer
                    // is stopped and the ringer restored.
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup - a miss
                        Log.e("PhoneStateListener", "CALL_STATE_IDLE Missed Call==> " + incomingNumber);
                        // Clears the shared in-call flag kept in CallStateHolder.
                        CallStateHolder.active = false;
                        Log.e("PhoneStateListener", "Phone is diconnected stop service with intent");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WorkScheduler.getInstance(context).cancelCallAnnounceWork();
                        } else {
                            Intent i = new Intent(context, CallHelperService.class);
                            i.putExtra("com.dravilix.calltalk.service.END", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(i);
                            } else {
                                context.stopService(i);
                            }
                        }
                        serviceStarted = false;
                        Log.e("PhoneStateListener", "Phone is diconnected stop service with intent  ->" + ringerHandled);
                        // Under Do Not Disturb the ringer mode is left as the system set it;
                        // otherwise setRingerMuted(false) puts back the saved mode.
                        if (!ringerHandled && !isDoNotDisturbOn(context)) {

                            setRingerMuted(false);
                        }
                    } else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        //Ring but pickup - a talk
                        lastCallState = state;
                        // lastCallState was set to idle just above, so the next off-hook counts as
                        // coming from idle.
                        CallStateHolder.active = false;

                        Log.e("PhoneStateListener", "Phone is diconnected stop service with intent");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WorkScheduler.getInstance(context).cancelCallAnnounceWork();
                        } else {
                            Intent i = new Intent(context, CallHelperService.class);
                            i.putExtra("com.dravilix.calltalk.service.END", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(i);
                            } else {
                                context.stopService(i);
                            }
                        }
                        serviceStarted = false;
                        Log.e("PhoneStateListener", "Phone is diconnected stop service with intent---->" + ringerHandled);
                        if (!ringerHandled && !isDoNotDisturbOn(context)) {

                            setRingerMuted(false);
                        }


                    } else {
                        // Reached for idle after idle, and on Android 10 and above after a ring
                        // that was not recorded here; it also stops the announcer and restores the
                        // ringer.
                        lastCallState = state;
                        CallStateHolder.active = false;

                        Log.e("PhoneStateListener", "Phone is diconnected stop service with intent");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WorkScheduler.getInstance(context).cancelCallAnnounceWork();
                        } else {
                            Intent i = new Intent(context, CallHelperService.class);
                            i.putExtra("com.dravilix.calltalk.service.END", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(i);
                            } else {
                                context.stopService(i);
                            }
                        }
                        serviceStarted = false;
                        Log.e("PhoneStateListener", "Phone is diconnected stop service with intent---->" + ringerHandled);
                        if (!ringerHandled && !isDoNotDisturbOn(context)) {
                            setRingerMuted(false);
                        }
                    }

                    Log.e("PhoneStateListener", "Showing Recent Incoming or Dialled call Detail:" + incomingNumber);

                    // A summary is shown only when a number is known; with none it is only logged.
                    if (!TextUtils.isEmpty(incomingNumber)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Fall back to the start time recorded by the holder when none was tracked here
                            if (callStartMillis == 0) {
                                // callStartMillis is zero only when this listener saw neither
                                // ringing nor off-hook for the call.
                                callStartMillis = CallStateHolder.startTimeMillis;
                            }
                            long startMs = callStartMillis;
                            // Duration is end minus start, e.g. start 5,000 ms and end 65,000 ms
                            // gives 60,000 ms; the call type comes from CallStateHolder, not from
                            // this listener.
                            CallData data =
                                    new CallData(
                                            incomingNumber,
                                            startMs,
                                            callEndMillis - startMs,
                                            CallStateHolder.callType);
                            Log.e("KM", "Call Data -->" + data.toString());
                            NotificationHelper.showRecentCallNotification(context, data);
                        } else {
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                            // non-activity context. call_type is incoming when ringing was seen
                            // in this listener, otherwise outgoing.
                            context.startActivity(new Intent()
                                    .setClass(context, RecentCallLogScreen.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("number", incomingNumber)
                                    .putExtra("call_time", callStartMillis)
                                    .putExtra("call_duration", callEndMillis - callStartMillis)
                                    .putExtra("call_type", incomingCallActive ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE));
                        }
                    } else {
                        Log.e("PhoneNumber","empty phone number:" + incomingNumber);
                    }
                    // Both flags are cleared after the summary so the next call starts from
                    // incoming false and not-from-idle.
                    if (incomingCallActive) {
                        incomingCallActive = false;
                    }
                    if (offhookFromIdle) {
                        offhookFromIdle = false;
                    }
                    break;
            }


        }

    }

    /**
     * Muting forces silent mode; unmuting restores savedRingerMode, and when that is normal and no
     * silent or vibrate switch is set, it also re-applies the current ring volume with
     * FLAG_PLAY_SOUND, which plays a sound.
     */
    private void setRingerMuted(boolean mute) {

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mute) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {

                // With either switch on, the mode saved at ringing is put back as it was, whether
                // silent, vibrate or normal.
                if (silentMode) {
                    audioManager.setRingerMode(savedRingerMode);
                } else if (vibrateMode) {
                    audioManager.setRingerMode(savedRingerMode);
                } else {
                    if (savedRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // The volume is set to its own current value; the flags allow a
                        // ringer-mode change and play the feedback sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_RING,
                                audioManager.getStreamVolume(AudioManager.STREAM_RING),
                                AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
                    } else {
                        audioManager.setRingerMode(savedRingerMode);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the caller announcer at most once per call, passing the contact name, number and
     * whether the caller is unknown.
     */
    public void startCallHelperService() {


        Log.e("receiver", "in doSomething");

        // serviceStarted stays true until off-hook or idle clears it, so repeated ringing
        // callbacks start nothing more.
        if (!serviceStarted) {
            Log.e("receiver", "starting service from doSomething");
            String contact_name;
            // Without contacts permission the name is the hidden-caller string, which the check
            // below treats as an unknown caller.
            if (PermissionChecker.hasReadContactsPermission(context)) {
                contact_name = ContactNameResolver.resolveContactName(context, incomingNumber);
            } else {
                contact_name = context.getString(R.string.chat_call_hidden);
            }

            // From Android 11 the request goes as WorkManager data to WorkScheduler; older
            // versions get an intent to CallHelperService instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                androidx.work.Data.Builder dataBuilder = new androidx.work.Data.Builder();
                dataBuilder.putBoolean("com.dravilix.calltalk.service.START", true);
                // A resolved name equal to the hidden-caller string, ignoring case, makes the
                // caller unknown and sends the literal name Unknown Number.
                if (!contact_name.equalsIgnoreCase(context.getString(R.string.chat_call_hidden))) {
                    Log.e("receiver", "service Started contact_name : " + contact_name + " " + incomingNumber);
                    dataBuilder.putString("contact_name", contact_name);
                    dataBuilder.putString("phonenumber", incomingNumber);
                    dataBuilder.putBoolean("unknowncall", false);
                } else {
                    dataBuilder.putString("contact_name", "Unknown Number");
                    dataBuilder.putString("phonenumber", incomingNumber);
                    dataBuilder.putBoolean("unknowncall", true);
                    Log.e("receiver", "service Started contact_name : Unknown Number " + incomingNumber);
                }
                WorkScheduler.getInstance(context).startCallAnnounceWork(dataBuilder.build());

            } else {
                Log.e("CallerScreeningService", "starting service from doSomething");
                Intent i = new Intent(context, CallHelperService.class);
                i.putExtra("com.dravilix.calltalk.service.START", true);

                if (!contact_name.equalsIgnoreCase(context.getString(R.string.chat_call_hidden))) {
                    Log.e("CallerScreeningService", "service Started contact_name : " + contact_name + " " + incomingNumber);
                    i.putExtra("contact_name", contact_name);
                    i.putExtra("phonenumber", incomingNumber);
                    i.putExtra("unknowncall", false);
                } else {
                    i.putExtra("contact_name", "Unknown Number");
                    i.putExtra("phonenumber", incomingNumber);
                    i.putExtra("unknowncall", true);
                    Log.e("CallerScreeningService", "service Started contact_name : Unknown Number " + incomingNumber);
                }
                // From Android 8 the service has to be started as a foreground service; below that
                // startService is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }

            // Set only after the start request has been sent, so it also blocks further starts
            // when the request failed quietly.
            serviceStarted = true;
        }
    }


}
