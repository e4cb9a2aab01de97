/*
 * Decodes an audio file in the background and lets the user pick a frame range with two seek bars.
 * ReadTask reads the file through SoundFile.readFile, then sets both bars' ranges to the frame
 * count and stores the result in soundFile; until that happens onSave does nothing. Each bar
 * change reprints both times, converting frame numbers to seconds. onSave packs the range and
 * soundFile into the static ringtoneData and then starts the naming screen, which reads that
 * field.
 */
package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.storage.chunk.EditedRingtoneData;
import com.dravilix.calltalk.storage.chunk.SoundFile;

import java.io.IOException;

/**
 * Reads the audio given as the intent's data (a file URI or a plain path) and lets the user choose
 * the start and end of the ringtone, frame by frame. Save keeps the range in ringtoneData and
 * opens RingtoneNamingScreen.
 */
public class TrimAudioActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /** The range chosen last; RingtoneNamingScreen writes it. */
    public static EditedRingtoneData ringtoneData;

    private SoundFile soundFile;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.trim_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        startBar = findViewById(R.id.seek_start);
        endBar = findViewById(R.id.seek_end);
        startText = findViewById(R.id.text_start);
        endText = findViewById(R.id.text_end);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        // Only the URI's path is passed on, so the data must name a readable local file.
        new ReadTask().execute(getIntent().getData().getPath());
    }

    private double secondsAt(int frame) {
        // A frame holds getSamplesPerFrame samples per channel; with 1024 samples per frame at
        // 44100 Hz, frame 100 is 102400 / 44100 ≈ 2.322 s.
        return (double) frame * soundFile.getSamplesPerFrame() / soundFile.getSampleRate();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Both labels are redrawn whichever bar moved.
        startText.setText(getString(R.string.start_time, secondsAt(startBar.getProgress())));
        endText.setText(getString(R.string.end_time, secondsAt(endBar.getProgress())));
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    public void onSave(View view) {
        if (soundFile == null) {
            return;
        }
        int startFrame = startBar.getProgress();
        int endFrame = endBar.getProgress();
        // Example at 44100 Hz: frames 100 and 431 give 2.322 s and 10.008 s, so durationMs =
        // round(7.6858 * 1000) = 7686.
        int durationMs = (int) Math.round((secondsAt(endFrame) - secondsAt(startFrame)) * 1000);
        // Held in a static field rather than in the intent, so the next screen receives the
        // SoundFile together with its decoded samples.
        ringtoneData = new EditedRingtoneData(secondsAt(startFrame), secondsAt(endFrame), startFrame, endFrame, durationMs, soundFile);
        startActivity(new Intent(this, RingtoneNamingScreen.class));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Reads the file off the main thread with its progress shown. */
    private class ReadTask extends AsyncTask<String, Integer, SoundFile> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TrimAudioActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.reading_audio));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SoundFile doInBackground(String... paths) {
            try {
                return SoundFile.readFile(paths[0], new SoundFile.ProgressListener() {
                    @Override
                    public boolean reportProgress(double fractionComplete) {
                        publishProgress((int) (fractionComplete * 100));
                        // Returning false once the activity is finishing makes readFile stop and
                        // return null, which onPostExecute reports as a failure.
                        return !isFinishing();
                    }
                });
            } catch (IOException | RuntimeException e) {
                // Read errors, including a file with no audio track, turn into null and lead to
                // the failure toast.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            progressDialog.setProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(SoundFile result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(TrimAudioActivity.this, R.string.audio_import_failed_msg, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            soundFile = result;
            // The max must be set before the progress, because a bar clamps progress to its
            // current max.
            startBar.setMax(result.getNumFrames());
            endBar.setMax(result.getNumFrames());
            startBar.setProgress(0);
            endBar.setProgress(result.getNumFrames());
            // Refreshes both labels directly rather than relying on the bars' change callbacks
            // having fired.
            onProgressChanged(endBar, endBar.getProgress(), false);
        }
    }
}
