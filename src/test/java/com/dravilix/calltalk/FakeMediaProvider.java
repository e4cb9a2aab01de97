/*
 * In-memory media store that Robolectric registers at the MediaStore authority. Tests add audio
 * rows with addAudio and point content at a file. Every query returns the same cursor of those
 * rows, and every openFile serves that file read-only whatever URI is asked for. Inserts are
 * recorded in inserted and answered with made-up ids.
 */
package com.dravilix.calltalk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for tests: the audio rows a test adds (id, artist, title, duration). */
public class FakeMediaProvider extends ContentProvider {
    /**
     * One cursor holds every row, and that same cursor is returned by every query.
     */
    private final MatrixCursor audio = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION});

    public static FakeMediaProvider install() {
        return Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    public void addAudio(long id, String artist, String title, long durationMs) {
        audio.addRow(new Object[]{id, artist, title, durationMs});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Rewinds to before the first row, so each caller that iterates from moveToNext starts at
        // row 0 even after an earlier read.
        audio.moveToPosition(-1);
        return audio;
    }

    /** The bytes behind every audio row. */
    public File content;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI is ignored: every audio row opens the same file, read-only.
        return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** What the app published. */
    public final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        // Ids follow the count of inserts plus 100, so the first insert returns id 101 appended to
        // the given URI.
        return ContentUris.withAppendedId(uri, 100 + inserted.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
