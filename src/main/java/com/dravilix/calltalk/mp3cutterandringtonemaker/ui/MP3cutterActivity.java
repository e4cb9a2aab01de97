/*
 * Reuses RingtoneListScreen's media-store list and layout, but sends the choice on to trimming
 * instead of setting a ringtone. onDone copies the chosen content URI with MediaDownloadTask and
 * then opens TrimAudioActivity on the copied file.
 */
package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contactringtone.ui.RingtoneListScreen;
import com.dravilix.calltalk.location.MediaDownloadTask;
import com.dravilix.calltalk.model.RingtoneInfo;

import java.io.File;

/**
 * Below SDK 29, and after a recording saved for the cutter: lists the device's audio as
 * RingtoneListScreen does, and opens the chosen one, copied like a picked document, in
 * TrimAudioActivity.
 */
public class MP3cutterActivity extends RingtoneListScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has installed the toolbar as the action bar, so the title set
        // there is replaced.
        getSupportActionBar().setTitle(R.string.choose_audio);
    }

    @Override
    public void onDone(View view) {
        RingtoneInfo chosen = adapter.getSelectedRingtone();
        if (chosen == null) {
            // Unlike the parent screen, this one stays open when nothing is chosen.
            return;
        }
        new MediaDownloadTask(this, Uri.parse(chosen.getFileUri()), new MediaDownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(Uri uri, File destFile, boolean success) {
                // TrimAudioActivity reads only the data URI's path, so the copy is passed as a
                // file URI rather than the original content URI.
                startActivity(new Intent(MP3cutterActivity.this, TrimAudioActivity.class).setData(Uri.fromFile(destFile)));
            }

            @Override
            public void onFailure() {
                Toast.makeText(MP3cutterActivity.this, R.string.audio_import_failed_msg, Toast.LENGTH_SHORT).show();
            }
        }).execute();
    }
}
