/*
 * Lists the audio files in the shared media store and writes the chosen one as a contact's
 * ringtone. loadDeviceAudio turns each media-store row into a RingtoneInfo with a content URI
 * built from the row's ID. onCreate hands that list to RingtoneAdapter, which holds the selection
 * and the preview playback. onDone reads the selection, and onPause stops the preview.
 */
package com.dravilix.calltalk.contactringtone.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contacts.ContactUtils;
import com.dravilix.calltalk.contacts.adapter.RingtoneAdapter;
import com.dravilix.calltalk.model.RingtoneInfo;

import java.util.ArrayList;

/**
 * Below SDK 29: lists the device's audio (preview, single choice) and sets the chosen one as the
 * ringtone of the contact given by the contact_id extra.
 */
public class RingtoneListScreen extends AppCompatActivity {
    /**
     * Protected so a subclass can read the selection from its own onDone.
     */
    protected RingtoneAdapter adapter;

    /** The device's audio files from the media store, by title. */
    public static ArrayList<RingtoneInfo> loadDeviceAudio(Context context) {
        ArrayList<RingtoneInfo> ringtones = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        // When the resolver returns no cursor, the result is simply an empty list.
        if (cursor == null) {
            return ringtones;
        }
        while (cursor.moveToNext()) {
            // Columns are read by position in projection order: ID, artist, title, duration.
            long id = cursor.getLong(0);
            // Each item's URI is the collection URI with the row ID appended; onDone later parses
            // this string and writes it as the ringtone.
            Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            ringtones.add(new RingtoneInfo(cursor.getString(1), cursor.getString(2), fileUri.toString(),
                    String.valueOf(id), cursor.getLong(3)));
        }
        cursor.close();
        return ringtones;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is formatted with the contact_name extra.
        toolbar.setTitle(getString(R.string.choose_ringtone_for, getIntent().getStringExtra("contact_name")));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RingtoneAdapter(this, loadDeviceAudio(this));
        list.setAdapter(adapter);
    }

    /** Sets the chosen audio as the contact's ringtone; with none chosen nothing is written. */
    public void onDone(View view) {
        RingtoneInfo chosen = adapter.getSelectedRingtone();
        if (chosen != null) {
            ContactUtils.setCustomRingtone(this, getIntent().getStringExtra("contact_id"), Uri.parse(chosen.getFileUri()));
            Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
        }
        // Finishes whether or not anything was chosen.
        finish();
    }

    @Override
    protected void onPause() {
        // Stops any playing preview so it does not go on after the screen leaves the foreground.
        adapter.stopPlayback();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
