package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contactringtone.ui.RingtoneListScreen;
import com.dravilix.calltalk.contacts.adapter.RingtoneAdapter;
import com.dravilix.calltalk.location.MediaDownloadTask;
import com.dravilix.calltalk.model.RingtoneInfo;

import java.io.File;

/**
 * Below SDK 29, and after a recording saved for the cutter: lists the device's audio and opens the
 * chosen one, copied like a picked document, in TrimAudioActivity.
 */
public class MP3cutterActivity extends AppCompatActivity {
    private RingtoneAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_audio);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RingtoneAdapter(this, RingtoneListScreen.loadDeviceAudio(this));
        list.setAdapter(adapter);
    }

    public void onDone(View view) {
        RingtoneInfo chosen = adapter.getSelectedRingtone();
        if (chosen == null) {
            return;
        }
        new MediaDownloadTask(this, Uri.parse(chosen.getFileUri()), new MediaDownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(Uri uri, File destFile, boolean success) {
                startActivity(new Intent(MP3cutterActivity.this, TrimAudioActivity.class).setData(Uri.fromFile(destFile)));
            }

            @Override
            public void onFailure() {
                Toast.makeText(MP3cutterActivity.this, R.string.audio_import_failed_msg, Toast.LENGTH_SHORT).show();
            }
        }).execute();
    }

    @Override
    protected void onPause() {
        adapter.stopPlayback();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
