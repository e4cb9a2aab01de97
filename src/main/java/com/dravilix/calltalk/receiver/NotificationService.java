/*
 * Speaks the title and text of posted notifications with text-to-speech. onCreate records the
 * ringer mode and the silent and vibrate switches and creates the engine; onInit decides whether
 * speech works and may set the ringer to silent. onNotificationPosted picks what to speak:
 * WhatsApp notifications each time, the app's own never, any other once per package and id per
 * hour, tracked by timestamps in SharedPreferences. speak raises music volume to its maximum and
 * onUtteranceCompleted restores the earlier level.
 */
package com.dravilix.calltalk.receiver;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.TextChecks;
import com.dravilix.calltalk.ui.CallerPopup;

import java.util.HashMap;
import java.util.Locale;

public class NotificationService extends NotificationListenerService implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private static String TAG = NotificationService.class.getSimpleName();
    Context context;
    private TextToSpeech tts;
    private HashMap<String, String> speechParams;
    /**
     * Ringer mode read once in onCreate; shouldAnnounce, onInit and the unmute path all use this
     * value, not the current one.
     */
    private int ringerModeAtStart;
    private boolean silentMode, vibrateMode, ringerMuted;
    private SharedPreferences prefs;
    /**
     * True only after onInit succeeded with a supported language; speech requests before that are
     * dropped.
     */
    private boolean ttsAvailable;
    /** The music volume from before speak raised it; -1 while it is not raised. */
    private int musicVolumeBefore = -1;

    /**
     * True when the stored time for package name plus id is at most one hour old, e.g. stored at T
     * and asked at T+30 min gives 1,800,000 ms, which is within 3,600,000, so it is true.
     */
    public static boolean wasAnnouncedRecently(Context context, String name, int id) {

        String key = name + "_" + id;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE);
        // A key never written reads as 0, so the difference is the whole current time and the
        // result is false.
        long lastTime = prefs.getLong(key, 0);

        long now = System.currentTimeMillis();
        long diff = now - lastTime;

        Log.e("time:", diff + "");
        // One announcement per notification per hour.
        return diff <= 60L * 60L * 1000L;

    }

    /**
     * Joins the title and text on a new line, keeping only parts TextChecks accepts, and speaks
     * the result if it is still meaningful after trimming.
     */
    private void announceNotification(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        CharSequence charSequence = extras.getCharSequence(Notification.EXTRA_TITLE);
        String msg_title = TextChecks.isMeaningfulText(charSequence) ? charSequence.toString() : "";
        charSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
        String msg_text = TextChecks.isMeaningfulText(charSequence) ? charSequence.toString() : "";
        String msg = "";
        if (!msg_title.equals(""))
            msg += msg_title;
        if (!msg_text.equals(""))
            msg += '\n' + msg_text;
        // Collapses a doubled line break into one and trim removes a leading one left when the
        // title was dropped.
        msg = msg.replace("\n\n", "\n");
        msg = msg.trim();
        if (TextChecks.isMeaningful(msg))
            speakIfAllowed(msg);
    }

    /**
     * False in two cases only: silent switch with the phone in vibrate, or vibrate switch with the
     * phone in silent; every other combination is true.
     */
    private boolean shouldAnnounce() {

        if (silentMode && ringerModeAtStart == AudioManager.RINGER_MODE_VIBRATE) {
            return false;
        } else if (vibrateMode && ringerModeAtStart == AudioManager.RINGER_MODE_SILENT) {
            return false;
        } else if (silentMode && ringerModeAtStart == AudioManager.RINGER_MODE_SILENT) {
            return true;
        } else if (vibrateMode && ringerModeAtStart == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        } else {
            return true;
        }
    }

    private void speakIfAllowed(String text) {
        if (shouldAnnounce() && ttsAvailable) {
            speak(text);
        }
    }

    /**
     * Stores the current time under the same name plus id key that wasAnnouncedRecently reads.
     */
    public static void markAnnounced(Context context, String name, int id) {
        String key = name + "_" + id;
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE);

        // commit writes synchronously, so a notification posted right after sees the new time.
        prefs.edit().putLong(key, now).commit();
    }

    /**
     * Unmuting restores the ringer mode from onCreate rather than a fixed mode.
     */
    private void setRingerMuted(boolean mute) {

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mute) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                audioManager.setRingerMode(ringerModeAtStart);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CallHelperService", "Set Mute Exception " + e.getMessage());
        }
    }

    private void speak(String textToSpeak) {

        Log.e("service", "Got text to speak " + textToSpeak);

        AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to its maximum with no UI, and onUtteranceCompleted sets it back.
        // QUEUE_FLUSH cuts off any announcement still playing.
        if (musicVolumeBefore < 0) {
            // Saved only when no earlier level is held, so a second speak before completion does
            // not replace the user's level with the maximum.
            musicVolumeBefore = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The text itself is the utterance id, and speechParams exists here because ttsAvailable
        // is set only after onInit creates it.
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, textToSpeak);
        tts.setLanguage(Locale.getDefault());
        tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, speechParams);

    }

    /**
     * Matches any package name containing the string, so related packages with longer names also
     * count.
     */
    public boolean isWhatsAppPackage(String packageName) {

        if (packageName.contains("com.whatsapp")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOwnAppPackage(String packageName) {

        if (packageName.contains("com.dravilix.calltalk")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Restores the saved music volume once and marks it unsaved with -1, so repeat callbacks
        // change nothing.
        if (musicVolumeBefore >= 0) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolumeBefore, 0);
            musicVolumeBefore = -1;
        }
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept for system services, toasts and preferences across the
        // service's life.
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Captured once; a ringer change after the service starts does not affect shouldAnnounce
        // or the restore.
        ringerModeAtStart = audioManager.getRingerMode();

        silentMode = prefs.getBoolean(context.getString(R.string.silent_mode), false);
        vibrateMode = prefs.getBoolean(context.getString(R.string.vibrate_mode), false);

        if (tts == null) {
            tts = new TextToSpeech(context, this);
            // Stored levels map to a tenth of level plus one, e.g. level 9 gives 1.0 and level 4
            // gives 0.5; speech rate uses the same formula.
            float pitch = (float) (CallerPopup.getPitchLevel(context) + 1) / 10;
            tts.setPitch(pitch);
            float rate = (float) (CallerPopup.getSpeechRateLevel(context) + 1) / 10;
            tts.setSpeechRate(rate);

        }

    }

    @Override
    public void onInit(int status) {

        // Either of these start modes, with a silent or vibrate switch on, makes onInit put the
        // ringer into silent.
        boolean ringerModeBlocksTts = (ringerModeAtStart == AudioManager.RINGER_MODE_SILENT)
                || (ringerModeAtStart == AudioManager.RINGER_MODE_VIBRATE);

        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            // A missing or unsupported default language turns speech off and leaves the ringer
            // untouched.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
                ringerMuted = false;
                ttsAvailable = false;
                Toast.makeText(context, "TTS not working",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.e("TTS", "TTS Started Normally");
                // When this is false, setRingerMuted keeps the ringer mode the phone had at start.
                ringerMuted = (silentMode || vibrateMode) && ringerModeBlocksTts;
                ttsAvailable = true;
                tts.setOnUtteranceCompletedListener(this);
                // Routes speech to the music stream, whose volume speak raises.
                speechParams = new HashMap<String, String>();
                speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                        String.valueOf(AudioManager.STREAM_MUSIC));
                try {
                    // setRingerMuted(false) restores ringerModeAtStart, so when muting is not
                    // wanted the ringer mode does not change.
                    setRingerMuted(ringerMuted);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CallHelperService", "Set Mute Exception " + e.getMessage());
                }
            }
        } else {
            ttsAvailable = false;
            ringerMuted = false;
            Toast.makeText(context, R.string.initilization_failed,
                    Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.e(TAG, "********** onNotificationPosted");
        Log.e(TAG, "ID :" + sbn.getId() + " \t " + sbn.getNotification().tickerText + " \t " + sbn.getPackageName());
        // WhatsApp notifications skip the hourly limit and are spoken on every post.
        if (isWhatsAppPackage(sbn.getPackageName())) {
            announceNotification(sbn);
        } else if (isOwnAppPackage(sbn.getPackageName())) {
            // The app's own notifications are not announced
        } else {
            // Other packages are spoken only when not spoken within the last hour for this package
            // and id.
            if (!wasAnnouncedRecently(this, sbn.getPackageName(), sbn.getId())) {
                announceNotification(sbn);
                // The time is stored even when speech was declined or the text was empty, so the
                // hour starts counting either way.
                markAnnounced(this, sbn.getPackageName(), sbn.getId());
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal only logs; announcement times stay stored.
        Log.i(TAG, "********** onNotificationRemoved");
        Log.i(TAG, "ID :" + sbn.getId() + " \t " + sbn.getNotification().tickerText + " \t " + sbn.getPackageName());
    }
}
