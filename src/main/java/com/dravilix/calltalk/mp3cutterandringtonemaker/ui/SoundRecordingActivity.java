/*
 * Records microphone audio into the ringtone directory and lets the user play it back, delete it,
 * rename and keep it, or open it in the trimmer. A take runs from record() through startRecording
 * until a second record() or the back prompt calls stopRecorder; a non-null mediaRecorder is what
 * marks a take in progress for onBackPressed. recordingPath, recordingFile and recordingDir are
 * set by startRecording and read by play, delete, rename and edit, so a take must have started
 * before those are used. Saving goes through showSaveDialog, then either TrimAudioActivity with
 * the path or showRenameDialog, which renames the file, checks its size and records it in the
 * media store.
 */
package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.core.BannerAdManager;
import app.ads.core.InterstitialAdManager;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.MediaStoreSaver;
import com.dravilix.calltalk.storage.StoragePaths;

import java.io.File;
import java.io.IOException;

public class SoundRecordingActivity extends AppCompatActivity {

    /**
     * Non-null only while a take is running; stopRecorder and the start failure path set it back
     * to null.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Absolute path of the current take, set in startRecording.
     */
    private String recordingPath;

    private ImageView recordButton;
    private TextView saveButton;
    private TextView deleteButton;
    private TextView playButton;
    /**
     * Flipped by record(), so the one button alternates between start and stop.
     */
    private boolean isRecording;
    private boolean isPlaying;
    /**
     * A timestamp name; record() gives each take a fresh one, so an earlier unsaved take keeps its
     * old file.
     */
    private String recordingName = "" + System.currentTimeMillis();
    private File recordingFile;
    private File recordingDir;

    /**
     * Kept across plays so the previous player can be stopped or released.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Read from the "isForResult" extra; when true, a finished rename opens MP3cutterActivity
     * before closing.
     */
    private boolean launchedForResult;
    private TextView recordingMessage;

    /**
     * Files of 512 bytes or less are deleted and reported: 512 bytes is rejected, 513 is kept.
     * Larger files are added to the media store with the given duration.
     */
    private void onRecordingSaved(final CharSequence title, final String filename, final int duration) {

        File outFile = new File(filename);
        long fileSize = outFile.length();
        if (fileSize <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }
        MediaStoreSaver.saveAudioToMediaStore(this, filename, duration);
// Tell the media scanner about the new file so that it is immediately available to the user.
        MediaScannerConnection.scanFile(this, new String[]{filename}, null, null);

    }

    /**
     * Stops and releases the recorder, and nulls it so later checks see no take in progress. Stop
     * throws a RuntimeException when no audio was captured yet; that take is then too short to
     * keep.
     */
    private void stopRecorder() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Release runs even when stop failed, so the recorder is always freed here.
        mediaRecorder.release();
        mediaRecorder = null;
    }

    /**
     * Shown when back is pressed during a take. Save and Cancel stop and release the recorder.
     */
    private void showSaveConfirmation() {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(SoundRecordingActivity.this);
        alertDialogBuilder.setMessage(R.string.save_alert);
        alertDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mediaRecorder != null) {
                    stopRecorder();
                }
                isRecording = false;
                // Passes null as the view, which saveRecording does not use.
                saveRecording(null);

            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                isRecording = false;
                if (mediaRecorder != null) {
                    stopRecorder();
                }
                // Playback of a previous take is stopped before leaving.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                exitScreen();
            }
        });

        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The buttons exist only after show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Returns the duration in milliseconds. Integer.parseInt throws NumberFormatException if the
     * file has no duration metadata. The retriever is released either way.
     */
    private int getAudioDurationMs(String path) throws IOException {

        Uri uri = Uri.parse(path);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this, uri);

            return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            mmr.release();
        }
    }

    private void exitScreen() {
        finish();
    }

    /**
     * Not cancelable, so only the two buttons close it. The trimmed length decides whether a name
     * is accepted, but the name is used untrimmed: "   " is refused, " a" becomes " a.m4a".
     */
    private void showRenameDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SoundRecordingActivity.this);
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(SoundRecordingActivity.this);
        View dialogView = inflater.inflate(R.layout.layout_enter_file_name_dialog, null);
        final EditText nameInput = dialogView.findViewById(R.id.editTextFileName);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();

        final Button ok = dialogView.findViewById(R.id.btn_ok);
        final Button cancel = dialogView.findViewById(R.id.btn_cancel);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String fileName = nameInput.getText().toString();
                Boolean dismiss = false;
                if (fileName.trim().length() > 0) {

                    if (fileName.trim().length() > 0) {
                        try {
                            File sourceFile = new File(recordingPath);
                            // The renamed file stays in the recording directory with the .m4a
                            // extension.
                            File newFile = new File(recordingDir, fileName + ".m4a");
                            sourceFile.renameTo(newFile);
                            // Arguments are evaluated before the call, so if the duration lookup
                            // throws, onRecordingSaved is skipped and the user is told.
                            onRecordingSaved(fileName, newFile.getAbsolutePath(), getAudioDurationMs(newFile.getAbsolutePath()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SoundRecordingActivity.this, R.string.unable_to_save_file, Toast.LENGTH_SHORT).show();
                        }

                        // When launched for a result, MP3cutterActivity is opened before this
                        // screen closes.
                        if (launchedForResult) {
                            Intent intent = new Intent();
                            intent.setClass(SoundRecordingActivity.this, MP3cutterActivity.class);
                            startActivity(intent);
                        }
                        // The screen closes whether or not the save succeeded.
                        finish();

                    }
                } else {
                    Toast.makeText(SoundRecordingActivity.this, R.string.enter_some_text, Toast.LENGTH_SHORT).show();
                }

                if (dismiss) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });
        // Cancel only closes the dialog; the take stays under its timestamp name.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Unlike back, the home arrow closes at once, with no save prompt and no interstitial.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * MediaRecorder needs this order: source, then output format, then file and encoder, then
     * prepare, then start. The output is a THREE_GPP container with AMR_NB audio, written to a
     * name ending in .m4a.
     */
    private void startRecording() {

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recordingMessage.setVisibility(View.VISIBLE);
        recordingDir = new File(StoragePaths.ringtoneDirectory);
        if (!recordingDir.exists()) {
            recordingDir.mkdirs();
        }
        // The file is named after recordingName, which record() has just set.
        recordingFile = new File(recordingDir, recordingName + ".m4a");
        recordingPath = recordingFile.getAbsolutePath();

        mediaRecorder.setOutputFile(recordingPath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordButton.setImageResource(R.drawable.ic_stop);
        } catch (IOException ignored) {
            // No take is running: the recorder goes and the screen is as before recording.
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            recordingMessage.setVisibility(View.GONE);
            Toast.makeText(this, R.string.something_went_wrong_message, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recording);
        // Defaults to false when the extra is absent.
        launchedForResult = getIntent().getBooleanExtra("isForResult", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("");

        saveButton = findViewById(R.id.save_recording);
        playButton = findViewById(R.id.play_recording);
        deleteButton = findViewById(R.id.delete_recording);
        recordButton = findViewById(R.id.record_audio);
        recordingMessage = findViewById(R.id.recording_message);
        FrameLayout frameLayout = findViewById(R.id.adViewBottom);
        // Loads a banner into the bottom frame, and shows an interstitial if one is already
        // loaded.
        BannerAdManager.loadBanner(frameLayout, this);
        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
    }

    /**
     * Removes the current take's file if it exists and closes the screen; recordingPath must
     * already be set.
     */
    public void deleteRecording(View view) {
        File recFile = new File(recordingPath);
        if (recFile.exists()) {
            recFile.delete();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // During a take the user is asked whether to save; otherwise an interstitial may show
        // before the default back behavior.
        if (mediaRecorder != null) {
            showSaveConfirmation();
        } else {
            if (InterstitialAdManager.isAdLoaded(getApplication())) {
                InterstitialAdManager.showAd();
            }
            super.onBackPressed();
        }
    }

    /**
     * Toggles playback: a second tap stops and releases the player, the next tap builds a new one.
     * recordingFile must have been set by startRecording.
     */
    public void playRecording(View view) throws IOException {

        if (recordingFile.getAbsolutePath() != null) {
            if (isPlaying) {
                mediaPlayer.stop();
                mediaPlayer.release();
                playButton.setText(R.string.play);
                isPlaying = false;
            } else {
                // A player whose take played to its end is released before the next one.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(recordingFile.getAbsolutePath());
                // Audio attributes exist from Lollipop; older versions use the legacy stream type
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaPlayer.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build());
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                // Playback starts from the prepared callback, which is registered before
                // prepare().
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();

                    }
                });
                mediaPlayer.prepare();
                playButton.setText(R.string.stop);
                isPlaying = true;
            }
        } else {
            Toast.makeText(this, R.string.record_audio, Toast.LENGTH_SHORT).show();
        }
        // When playback reaches its end the toggle resets, so the next tap builds a fresh player;
        // the label is set to the literal "PLAY" here.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                isPlaying = false;
                playButton.setText("PLAY");
            }
        });

    }

    /**
     * Each tap toggles: the first starts a take under a new timestamp name, the second stops it.
     */
    public void record(View view) {
        if (!isRecording) {
            String fileName;
            fileName = "" + System.currentTimeMillis();
            if (fileName.trim().length() > 0) {
                if (fileName.trim().length() > 0) {
                    recordingName = fileName;
                    isRecording = true;
                    startRecording();

                }
            }
        } else {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured;
            // stopRecorder catches it and still releases the recorder, so the UI resets.
            if (mediaRecorder != null) {
                stopRecorder();
            }
            isRecording = false;
            // Play, save and delete only appear once a take has stopped.
            playButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            recordButton.setImageResource(R.drawable.ic_record_rec);
            recordingMessage.setVisibility(View.GONE);
            Toast.makeText(this, R.string.recording_completed, Toast.LENGTH_SHORT).show();

        }
    }

    public void saveRecording(View view) {
        showSaveDialog();
    }

    /**
     * Offers two paths: edit hands recordingPath, parsed as a URI, to TrimAudioActivity and closes
     * this screen; done opens the rename dialog.
     */
    public void showSaveDialog() {

        final Dialog dialog = new Dialog(SoundRecordingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_recording_dialouge);
        TextView done = dialog.findViewById(R.id.exit);
        TextView edit = dialog.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(SoundRecordingActivity.this, TrimAudioActivity.class);
                intent.setData(Uri.parse(recordingPath));
                startActivity(intent);
                finish();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                showRenameDialog();


            }
        });
        dialog.show();
    }
}
