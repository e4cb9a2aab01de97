/*
 * Announces an incoming caller aloud from a foreground Android service. onCreate reads the user's
 * preferences and the current ringer mode, then starts the text-to-speech engine, which
 * initialises asynchronously. onStartCommand builds the announcement from the intent extras, and
 * onInit decides whether to silence the ringer once the engine is ready. Either of the two may
 * start a one-second poll that speaks as soon as the engine is ready. onUtteranceCompleted then
 * repeats the text, or shuts the engine down once an end request has set serviceShouldStop, and
 * the saved ringer mode and music volume are put back at the end.
 */
package com.dravilix.calltalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.NotificationHelper;
import com.dravilix.calltalk.ui.CallerPopup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends Service for executing the task in background.
 * With help of Text To Speech framework for Voice Conversion from Text of Caller to Audio.
 */
public class CallHelperService extends Service implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {


    private TextToSpeech tts;
    /**
     * The announcement that the poll and the completion callback speak; it is set from the start
     * intent and cleared to "" when the call ends.
     */
    private String textToSpeak = "";
    /**
     * When the preferences are unset, callerNameEnabled is true and ringtoneDisabled is false;
     * together they choose between a single announcement and a repeating one.
     */
    private boolean callerNameEnabled, ringtoneDisabled;
    /**
     * The ringer mode is read in onCreate, before any muting, so that setMuted(false) can put back
     * the mode the user had.
     */
    private int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /** The music volume from before the first utterance raised it; -1 while it is not raised. */
    private int previousMusicVolume = -1;
    /**
     * muteRinger is decided in onInit. Once serviceShouldStop is true, the next utterance
     * completion shuts the engine down instead of speaking again.
     */
    private boolean muteRinger, serviceShouldStop;

    /**
     * delaySeconds is the pause between repeats and is read in onCreate; notificationId identifies
     * the foreground notification posted from onCreate.
     */
    private int delaySeconds, notificationId = 101;
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * These preference switches are read in onCreate; canSpeak and onInit compare them with
     * previousRingerMode.
     */
    private boolean silentModeEnabled, vibrateModeEnabled;
    private SharedPreferences preferences;

    /**
     * Created only when onInit succeeds. It holds the stream key and, for each utterance, its id,
     * so speak must not run before onInit succeeds.
     */
    private HashMap<String, String> utteranceParams;
    /**
     * The field is static, so every instance of this service shares one pending poll; starting a
     * new poll cancels the old one.
     */
    protected static Timer timer;

    /**
     * Volatile because the Timer thread reads this flag while onInit sets it on another thread.
     */
    private volatile boolean ttsStarted;
    /**
     * Lets the first completion repeat the text at once; later repeats wait delaySeconds.
     */
    boolean firstUtteranceDone = false;


    /**
     * Registers the channel that the foreground notification needs on Android O and above, then
     * returns its id; re-creating a channel with the same id does not add a second channel.
     */
    private String createNotificationChannel() {

        NotificationChannel notificationChannel = new NotificationChannel("Id_CallHelperService",
                "Channel_CallHelperService", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationService =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationService.createNotificationChannel(notificationChannel);
        return "Id_CallHelperService";
    }

    /**
     *
     * @return Icon for the foreground Service
     */
    public static int getNotificationIcon() {
        // Lollipop (API 21) and above get the voice-settings drawable and older versions get the
        // launcher icon; here the result is used only as the notification's large icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.btn_voicesettings_selected : R.drawable.ic_launcher;
    }

    /**
     *
     * @return true for silent or vibrate mode depending on users preferences
     */
    private boolean canSpeak() {
        // Returns false only when the preference and the ringer mode cross: silent preference with
        // the phone on vibrate, or vibrate preference with the phone on silent. With both
        // preferences on, silent mode and vibrate mode each return false, and normal mode always
        // returns true.
        if (silentModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return false;
        } else if ((vibrateModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_SILENT)) {
            return false;
        }
        // Every branch from here returns true, so any case not rejected above may speak.
        if (silentModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_SILENT ||
                vibrateModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        } else if (!vibrateModeEnabled && !silentModeEnabled) {
            return true;
        }

        return true;
    }


    /**
     *
     * @param isMuted ,pass true to silence the ringer, false to restore the mode from before the call
     */
    private void setMuted(boolean isMuted) {

        try {
            // setRingerMode can throw, for example a SecurityException when the app lacks Do Not
            // Disturb access on newer Android versions; the error is logged and the call goes on.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (isMuted) {

                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                // Restores the mode captured in onCreate, not the mode that is current at this
                // moment.
                audioManager.setRingerMode(previousRingerMode);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CallHelperService", "Set Mute Exception " + e.getMessage());
        }
    }

    private void speak(String text) {

        Log.e("service", "Got text to speak " + text);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The music stream is raised to its maximum, and flags 0 means no volume UI is shown. The
        // volume it had is set back when the announcement ends.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is saved only on the first call, so later repeats, which find the stream
        // already at its maximum, don't overwrite it. For example, a volume of 5 out of 15 is
        // saved and raised to 15, and the next call keeps 5 as the value to restore.
        if (previousMusicVolume < 0) {
            previousMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max
                , 0);

        // The text itself is the utterance id, so onUtteranceCompleted receives the announcement
        // text as its id.
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
        tts.setLanguage(Locale.getDefault());
        // QUEUE_FLUSH drops anything still queued, so each call replaces the announcement instead
        // of stacking another one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
    }

    /** Sets the music volume back to what it was before speak raised it. */
    private void restoreMusicVolume() {
        // -1 means nothing has been raised, so a second call after a restore does nothing.
        if (previousMusicVolume >= 0) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0);
            previousMusicVolume = -1;
        }
    }

    /**
     * Creates Notification using createNotificationChannel()
     */
    private void showForegroundNotification() {
        // The large icon follows the API-level choice made by getNotificationIcon, while the small
        // icon is always the launcher drawable.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                getNotificationIcon());
        // Channels don't exist below Android O, so an empty id is passed there and
        // NotificationCompat ignores it.
        String notificationChannelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        NotificationCompat.Builder
                notificationBuilder = new NotificationCompat.Builder
                (this, notificationChannelId);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(icon);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        final Notification notification = notificationBuilder.build();

        // Puts the service in the foreground with this ongoing notification while it announces the
        // call.
        startForeground(notificationId, notification);
    }

    /**
     * Timer utility to delay the speak process.
     */
    private void startTimer() {
        Log.e("service", "Timer started");
        // Both branches end with a fresh Timer whose task runs at once and then every 1000 ms. A
        // cancelled java.util.Timer cannot schedule again, so a new Timer is made each time.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new SpeakTimerTask(), 0, 1000);
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer();
            timer.schedule(new SpeakTimerTask(), 0, 1000);
        }
    }

    /**
     * Sets up the defaults method to be run when service starts.
     */
    @Override
    public void onCreate() {
        showForegroundNotification();

        // Instantiate the Shared Preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Captured before onInit can silence the ringer, so it holds the mode from before the
        // call.
        previousRingerMode = audioManager.getRingerMode();
        silentModeEnabled = preferences.getBoolean(getString(R.string.silent_mode), false);
        vibrateModeEnabled = preferences.getBoolean(getString(R.string.vibrate_mode), false);
        ringtoneDisabled = preferences.getBoolean(getString(R.string.disable_ringtone), false);
        callerNameEnabled = preferences.getBoolean(getString(R.string.caller_name), true);
        delaySeconds = CallerPopup.getRepeatInterval(this);

        if (tts == null) {
            // Initialize text-to-speech. This is an asynchronous operation.
            // The OnInitListener (second argument) is called after initialization completes.
            tts = new TextToSpeech(this, this);

            // Maps a stored level onto the engine's scale, where 1.0 is normal: a level of 9 gives
            // (9 + 1) / 10 = 1.0, and a level of 4 gives 0.5. The speech rate below uses the same
            // mapping.
            float pitch = (CallerPopup.getPitchLevel(this) + 1.0F) / 10.0F;
            tts.setPitch(pitch);
            float rate = (CallerPopup.getSpeechRateLevel(this) + 1.0F) / 10.0F;
            tts.setSpeechRate(rate);
        }
        Log.e("CallHelperService", "onCreate()");
    }

    /**
     * Cleans up TTS to avoid its memory leak.
     */
    @Override
    public void onDestroy() {

        if (tts != null) {
            // Set before stop so that a completion callback that still arrives takes the shutdown
            // branch instead of speaking again.
            serviceShouldStop = true;
            tts.stop();
            // Don't forget to shutdown tts!
            tts.shutdown();
        }
        // A poll still waiting for an engine that never started ends with the service.
        if (timer != null) {
            timer.cancel();
        }
        // Puts the music stream back if an utterance raised it.
        restoreMusicVolume();
        textToSpeak = "";
        super.onDestroy();
    }

    /**
     * This will be called when TTS initialisation completes
     *
     * @param status initialisation status
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // With an unsupported language ttsStarted stays false, so a running poll keeps
                // ticking without speaking until onDestroy cancels it.
                Log.e("TTS", "This Language is not supported");
                muteRinger = false;
                ttsStarted = false;
                Toast.makeText(getBaseContext(), "TTS not working", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("TTS", "TTS Started Normally");

                // A disabled ringtone always silences the ringer. With caller names on, the ringer
                // is silenced only when a silent or vibrate preference is set and the phone was
                // already on silent or vibrate. For example, vibrate preference on and phone on
                // vibrate gives true, and phone on normal gives false.
                if (ringtoneDisabled) {
                    muteRinger = true;

                } else if (callerNameEnabled) {
                    if (silentModeEnabled || vibrateModeEnabled) {

                        if (previousRingerMode == AudioManager.RINGER_MODE_SILENT
                                || previousRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                            muteRinger = true;
                        } else {
                            muteRinger = false;
                        }

                    } else {
                        muteRinger = false;
                    }

                } else if (!ringtoneDisabled && !callerNameEnabled) {
                    muteRinger = false;

                }
                // This callback drives the repeats and the final shutdown.
                tts.setOnUtteranceCompletedListener(this);

                utteranceParams = new HashMap<String, String>();
                // Routes the speech to the music stream, whose volume speak raises.
                utteranceParams.put(
                        TextToSpeech.Engine.KEY_PARAM_STREAM,
                        String.valueOf(AudioManager.STREAM_MUSIC));
                // speak() needs utteranceParams, which is created only in this branch.
                // SpeakTimerTask checks ttsStarted before it calls speak, so it is set last.
                ttsStarted = true;
                // The finally block starts the poll whether or not muting throws.
                try {
                    setMuted(muteRinger);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CallHelperService", "Set Mute Exception " + e.getMessage());
                } finally {
                    // This is the same gate as in onStartCommand. Whichever of the two runs last
                    // restarts the poll, and the poll speaks whatever textToSpeak holds when it
                    // fires.
                    if (ringtoneDisabled || callerNameEnabled) {
                        if (canSpeak()){
                            startTimer();
                        }
                    }
                }
            }

        } else {
            // The engine failed to start: nothing is spoken and the ringer is left as it was.
            ttsStarted = false;
            muteRinger = false;
            Toast.makeText(getBaseContext(), R.string.initilization_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("CallHelperService", "Received start id " + startId + ": " + intent);

        Log.e("CallHelperService", "Service STarted");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and above the service is put in the foreground again, with a separate
            // notification built by NotificationHelper.
            startForeground(-1,
                    NotificationHelper.buildTtsNotification(this));
        }

        try {

            // A null intent throws here and lands in the catch, which stops the service.
            boolean isEnd = intent.getBooleanExtra("com.dravilix.calltalk.service.END", false);
            if (isEnd) {
                // An end request flags the shutdown, silences the engine, stops the service (whose
                // onDestroy shuts the engine down) and restores the ringer mode saved in onCreate.
                serviceShouldStop = true;

                textToSpeak = "";
                Log.e("CallHelperService", "call ended");
                tts.stop();
                Log.e("CallHelperService", "tts speak stopped");
                stopSelf();
                setMuted(false);
            }
            boolean shouldStart = intent.getBooleanExtra("com.dravilix.calltalk.service.START", false);

            if (shouldStart) {
                String callerName = intent.getStringExtra("contact_name");
                String phoneNumber = intent.getStringExtra("phonenumber");
                Boolean unknownCall =intent.getBooleanExtra("unknowncall", false);

                Log.e("CallHelperService", "Caller : "+callerName +" "+phoneNumber +" "+ unknownCall);
                // For an unknown caller the number is spelled out: "123" becomes "1 2 3 ", so the
                // engine reads each digit instead of one large number.
                if (unknownCall && phoneNumber!=null) {
                    // Spell the number out digit by digit
                    String digitString = "";
                    for (int i = 0; i < phoneNumber.length(); i++) {
                        digitString = digitString + phoneNumber.charAt(i) + " ";
                    }
                    textToSpeak = "You have a Call from " + callerName + " " + digitString;
                } else {
                    textToSpeak = "You have a Call from " + callerName;

                }
                Log.e("CallHelperService", textToSpeak);

                if (ringtoneDisabled || callerNameEnabled) {
                    if(canSpeak())
                        startTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            Toast.makeText(getBaseContext(), R.string.something_went_wrong_message, Toast.LENGTH_SHORT).show();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {

        Log.e("tts", "******************");
        Log.e("tts", "Done talking utteranceId " +
                "isCallerName-->" + callerNameEnabled
                + " , isRingtoneEnable -> " + ringtoneDisabled);

        if (!serviceShouldStop) {
            // With the ringtone disabled the announcement keeps repeating. The first completion
            // speaks again at once, and each later one first sleeps delaySeconds on the callback
            // thread, for example 5000 ms for a delay of 5.
            if (ringtoneDisabled) {

                if (canSpeak()) {

                    if (!firstUtteranceDone){
                        firstUtteranceDone = true;
                        speak(textToSpeak);
                    }else{
                        try {
                            Thread.sleep(delaySeconds * 1000);
                            speak(textToSpeak);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (callerNameEnabled) {
                // With caller names on and the ringtone kept, speak is followed at once by stop,
                // and textToSpeak is cleared, so no further repeat follows from here.
                if (canSpeak()) {
                    if (!ringtoneDisabled) {
                        speak(textToSpeak);
                        tts.stop();
                        textToSpeak = "";
                    }

                }
            }
        } else {
            // Shutdown branch: the engine is shut down, the volume restored and the service
            // stopped.
            Log.e("tts","in onUtteranceCompleted serviceShouldStop = "+ serviceShouldStop);
            tts.stop();
            tts.shutdown();
            restoreMusicVolume();
            stopSelf();
            textToSpeak = "";
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * Runs on the Timer thread. Once ttsStarted is true, it speaks the current text and cancels
     * the shared timer, so each poll speaks at most once.
     */
    private class SpeakTimerTask extends TimerTask {
        @Override
        public void run() {
            speakPending();
        }

        private void speakPending() {

            Log.e("service", "updateTime : TTS started = " + ttsStarted);
            if (ttsStarted) {
                speak(textToSpeak);
                if (timer != null)
                    timer.cancel();
            }
        }
    }
}
