/*
 * Runs the same caller announcement as a WorkManager ListenableWorker instead of a service.
 * startWork creates the result future and calls initialize, which reads the preferences and ringer
 * mode, starts the text-to-speech engine asynchronously, and applies the worker's input data to
 * build the announcement and start the speaking poll. onInit then decides whether to silence the
 * ringer and restarts the poll. onUtteranceCompleted repeats the text until an end request or a
 * stopped worker sends it to the shutdown branch, which completes the future with success.
 * onStopped releases the engine, the poll and the raised volume.
 */
package com.dravilix.calltalk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.ui.CallerPopup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends ListenableWorker for executing the task in background.
 * With help of Text To Speech framework for Voice Conversion from Text of Caller to Audio.
 */
public class CallHelperServicetask extends ListenableWorker implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {


    /**
     * Created in initialize; it can be used only after onInit reports success.
     */
    private TextToSpeech tts;
    private String textToSpeak = "";
    private boolean callerNameEnabled, ringtoneDisabled;
    /**
     * The ringer mode is read in initialize before any muting, so that setMuted(false) can restore
     * it.
     */
    private int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /** The music volume from before the first utterance raised it; -1 while it is not raised. */
    private int previousMusicVolume = -1;
    /**
     * Once serviceShouldStop is true, the next utterance completion takes the shutdown branch and
     * completes result.
     */
    private boolean muteRinger, serviceShouldStop;

    private int delaySeconds;
    private boolean silentModeEnabled, vibrateModeEnabled;
    private SharedPreferences preferences;

    private HashMap<String, String> utteranceParams;
    /**
     * This static poll is shared by every instance of this worker and is separate from the
     * service's timer.
     */
    protected static Timer timer;
    /**
     * Returned from startWork and completed only when the last utterance finishes.
     */
    private SettableFuture<ListenableWorker.Result> result;

    /**
     * Volatile because the Timer thread reads this flag while onInit sets it on another thread.
     */
    private volatile boolean ttsStarted;
    boolean firstUtteranceDone = false;
    /**
     * A worker is not itself a Context, so this context is used for system services, preferences
     * and toasts.
     */
    private Context context;


    public CallHelperServicetask(Context context,
                                 WorkerParameters parameters) {
        super(context, parameters);
        this.context = context;

    }


    /**
     * @return true for silent or vibrate mode depending on users preferences
     */
    private boolean canSpeak() {
        // Returns false only for a silent preference with the phone on vibrate, or a vibrate
        // preference with the phone on silent; with both preferences on, either mode returns
        // false.
        if (silentModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return false;
        } else if ((vibrateModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_SILENT)) {
            return false;
        }
        if (silentModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_SILENT ||
                vibrateModeEnabled && previousRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        } else if (!vibrateModeEnabled && !silentModeEnabled) {
            return true;
        }

        return true;
    }


    /**
     * @param isMuted ,pass true to silence the ringer, false to restore the mode from before the call
     */
    private void setMuted(boolean isMuted) {

        try {
            // Ringer-mode changes can throw a SecurityException without Do Not Disturb access; the
            // exception is logged and the work goes on.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (isMuted) {

                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                audioManager.setRingerMode(previousRingerMode);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CallHelperService", "Set Mute Exception " + e.getMessage());
        }
    }

    private void speak(String text) {

        Log.e("service", "Got text to speak " + text);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is saved only on the first utterance, so repeats at the maximum volume don't
        // overwrite it; a saved 5 out of 15 stays 5 through every repeat.
        if (previousMusicVolume < 0) {
            previousMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max
                , 0);


        // The text doubles as the utterance id, and QUEUE_FLUSH below replaces anything still
        // queued.
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
        tts.setLanguage(Locale.getDefault());
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);


    }

    private void clearState() {
    }

    /** Sets the music volume back to what it was before speak raised it. */
    private void restoreMusicVolume() {
        if (previousMusicVolume >= 0) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0);
            previousMusicVolume = -1;
        }
    }

    /**
     * Timer utility to delay the speak process.
     */
    private void startTimer() {
        Log.e("service", "Timer started");
        // A cancelled Timer cannot be reused, so both branches build a new one that polls at once
        // and then every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new SpeakWorkerTimerTask(), 0, 1000);
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer();
            timer.schedule(new SpeakWorkerTimerTask(), 0, 1000);
        }
    }

    /**
     * Must run before any speaking, because it sets the fields that canSpeak and onInit read and
     * creates the engine whose onInit completes setup.
     */
    public void initialize() {

        clearState();

        // Instantiate the Shared Preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        previousRingerMode = audioManager.getRingerMode();
        silentModeEnabled = preferences.getBoolean(context.getString(R.string.silent_mode), false);
        vibrateModeEnabled = preferences.getBoolean(context.getString(R.string.vibrate_mode), false);
        ringtoneDisabled = preferences.getBoolean(context.getString(R.string.disable_ringtone), false);
        callerNameEnabled = preferences.getBoolean(context.getString(R.string.caller_name), true);
        delaySeconds = CallerPopup.getRepeatInterval(context);

        if (tts == null) {
            // Initialize text-to-speech. This is an asynchronous operation.
            // The OnInitListener (second argument) is called after initialization completes.
            tts = new TextToSpeech(context, this);

            // Maps a stored level to the engine's scale: a level of 9 gives (9 + 1) / 10 = 1.0,
            // the normal pitch; the speech rate uses the same mapping.
            float pitch = (CallerPopup.getPitchLevel(context) + 1.0F) / 10.0F;
            tts.setPitch(pitch);
            float rate = (CallerPopup.getSpeechRateLevel(context) + 1.0F) / 10.0F;
            tts.setSpeechRate(rate);
        }
        // Usually runs before onInit arrives, so the poll started here waits for ttsStarted.
        handleInputData(getInputData());


        Log.e("CallHelperServiceTask", "onCreate()");
    }

    public void release() {


        if (tts != null) {
            // Set before stop so that a late completion callback takes the shutdown branch.
            serviceShouldStop = true;
            tts.stop();
            // Don't forget to shutdown tts!
            tts.shutdown();
        }
        // A poll still waiting for an engine that never started ends here too.
        if (timer != null) {
            timer.cancel();
        }
        restoreMusicVolume();
        textToSpeak = "";
    }

    public void handleInputData(Data data) {


        Log.e("CallHelperService", "Service STarted");
        try {

            boolean isEnd = data.getBoolean("com.dravilix.calltalk.service.END", false);
            if (isEnd) {
                // No stop is requested here; the work ends when the next completion sees
                // serviceShouldStop and sets result.
                serviceShouldStop = true;

                textToSpeak = "";
                Log.e("CallHelperService", "call ended");
                tts.stop();
                Log.e("CallHelperService", "tts speak stopped");
                setMuted(false);
            }
            boolean shouldStart = data.getBoolean("com.dravilix.calltalk.service.START", false);

            if (shouldStart) {
                String callerName = data.getString("contact_name");
                String phoneNumber = data.getString("phonenumber");
                Boolean unknownCall = data.getBoolean("unknowncall", false);

                Log.e("CallHelperService", "Caller : " + callerName + " " + phoneNumber + " " + unknownCall);
                // An unknown caller's number is read digit by digit: "123" becomes "1 2 3 ".
                if (unknownCall && phoneNumber != null) {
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

                // Starts the poll only when an announcement is wanted and canSpeak allows speech
                // in the current ringer mode.
                if (ringtoneDisabled || callerNameEnabled) {
                    if (canSpeak())
                        startTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure here is only shown as a toast; result is not completed from this method.
            Toast.makeText(context, R.string.something_went_wrong_message, Toast.LENGTH_SHORT).show();
        }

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
                Log.e("TTS", "This Language is not supported");
                muteRinger = false;
                ttsStarted = false;
                Toast.makeText(context, "TTS not working", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("TTS", "TTS Started Normally");

                // A disabled ringtone always mutes the ringer. With caller names on, the ringer is
                // muted only when a silent or vibrate preference is set and the phone was already
                // on silent or vibrate.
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
                tts.setOnUtteranceCompletedListener(this);

                utteranceParams = new HashMap<String, String>();
                // Routes the speech to the music stream, whose volume speak raises.
                utteranceParams.put(
                        TextToSpeech.Engine.KEY_PARAM_STREAM,
                        String.valueOf(AudioManager.STREAM_MUSIC));
                // Set only once utteranceParams exists, as the timer thread speaks as soon as it
                // sees this.
                ttsStarted = true;
                try {
                    setMuted(muteRinger);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CallHelperService", "Set Mute Exception " + e.getMessage());
                } finally {
                    // Whether or not muting throws, the poll is restarted, and it speaks whatever
                    // textToSpeak holds when it fires.
                    if (ringtoneDisabled || callerNameEnabled) {
                        if (canSpeak()) {
                            startTimer();
                        }
                    }
                }
            }

        } else {
            // The engine failed to start, so nothing is spoken and the ringer is left unchanged.
            ttsStarted = false;
            muteRinger = false;
            Toast.makeText(context, R.string.initilization_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStopped() {
        Log.e("RV", "onStopped");
        // WorkManager calls this when the work is cancelled or stopped; release shuts the engine
        // down, cancels the poll and restores the volume.
        release();
        super.onStopped();
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {

        Log.e("tts", "******************");
        Log.e("tts", "Done talking utteranceId " +
                "isCallerName-->" + callerNameEnabled
                + " , isRingtoneEnable -> " + ringtoneDisabled
                + ", IsStopped " + isStopped());

        // isStopped also sends a cancelled worker to the shutdown branch.
        if (!serviceShouldStop && !isStopped()) {
            if (ringtoneDisabled) {

                if (canSpeak()) {

                    if (!firstUtteranceDone) {
                        firstUtteranceDone = true;
                        speak(textToSpeak);
                    } else {
                        try {
                            // Later repeats block the callback thread for delaySeconds, for
                            // example 5000 ms for a delay of 5.
                            Thread.sleep(delaySeconds * 1000);
                            speak(textToSpeak);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (callerNameEnabled) {
                if (canSpeak()) {
                    if (!ringtoneDisabled) {
                        // Speaks once more, then stops the engine and clears the text, so no
                        // further repeat follows from here.
                        speak(textToSpeak);
                        tts.stop();
                        textToSpeak = "";
                    }

                }
            }
        } else {
            Log.e("tts", "in onUtteranceCompleted serviceShouldStop = " + serviceShouldStop);
            tts.stop();
            tts.shutdown();
            restoreMusicVolume();
            serviceShouldStop = true;
            textToSpeak = "";
            // Completing the future tells WorkManager the work has succeeded.
            result.set(ListenableWorker.Result.success());
        }


    }


    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {

        // Created before initialize, so the callbacks that complete it always find it set.
        result = SettableFuture.create();

        try {

            // An exception during setup is only logged, and the returned future then waits for a
            // completion callback to set it.
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Polls on the Timer thread. Once ttsStarted is true, it speaks the current text and cancels
     * the shared timer.
     */
    private class SpeakWorkerTimerTask extends TimerTask {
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
