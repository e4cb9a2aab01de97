package com.dravilix.calltalk.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.RingtoneNamingScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Publishes a local audio file to the shared Music collection so that other apps can see it.
 */
public class MediaStoreSaver {

    /**
     * Returns true only when the copy and registration finish without an exception. The duration
     * is stored exactly as passed in.
     */
    public static boolean saveAudioToMediaStore(Context context, String filePath, int duration) {
        // Create the file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp and the original file name are joined with no separator, so the original
        // extension stays at the end. The per-second stamp keeps repeated saves of one file apart.
        String displayName = context.getString(R.string.app_name) + "_" + timeStamp + new File(filePath).getName();
        String mimeType = RingtoneNamingScreen.getMimeTypeFromUrl(filePath); // Get MIME type based on file path
        // If MIME type is not found, use a default value based on file extension
        if (mimeType == null) {
            // The extension checks are case-sensitive, so ".M4A" falls through to the audio/mpeg
            // default.
            if (filePath.endsWith(".m4a")) {
                mimeType = "audio/mp4a-latm";
            } else if (filePath.endsWith(".wav")) {
                mimeType = "audio/wav";
            } else {
                mimeType = "audio/mpeg";  // Default fallback for unknown types
            }
        }
        // Artist metadata
        String artistName = "" + context.getResources().getText(R.string.artist_name);
        ContentResolver resolver = context.getContentResolver();
        Uri fileUri;

        try {
            // Set up the MediaStore content values
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.ARTIST, artistName);  // Artist info
            values.put(MediaStore.Audio.Media.DURATION, duration);   // Duration in milliseconds
            // Places the item in a Music subfolder named after the app.
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + context.getString(R.string.app_name));

            // From Q onward MediaStore creates the file itself and the bytes are written through
            // the returned URI, so no file path in shared storage is touched directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Get the content URI for external storage
                Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                fileUri = resolver.insert(collection, values);
                // Both streams are closed, which also completes the written file.
                try (OutputStream outputStream = resolver.openOutputStream(fileUri);
                     InputStream in = new FileInputStream(filePath)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }
            } else {
                // For API 28 and below, we'll use a different approach
                File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                // Before Q the file is copied straight into the public Music folder, which on
                // those releases needs the write-storage permission that
                // PermissionChecker.hasWriteStoragePermission reports.
                if (!musicDir.exists()) {
                    musicDir.mkdirs();
                }
                // On this path the file lands directly in Music, not in the app-named subfolder.
                String newFilePath = musicDir.getAbsolutePath() + File.separator + displayName;
                boolean isSuccess = copyFile(filePath, newFilePath);
                if (isSuccess) {
                    File newFile = new File(newFilePath);
                    // Before Q the audio collection has no RELATIVE_PATH; the copy is named by its
                    // path.
                    values.remove(MediaStore.Audio.Media.RELATIVE_PATH);
                    values.put(MediaStore.Audio.Media.DATA, newFilePath);
                    resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // Uses the same FileProvider authority as MediaDownloadTask, so both must stay
                    // in step with the declared provider.
                    fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", newFile);}
                else {
                    Toast.makeText(context, context.getString(R.string.error_failed_to_add_music_folder), Toast.LENGTH_SHORT).show();fileUri = null;}
            }
            context.getContentResolver().notifyChange(fileUri, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Creates any missing parent folders, then copies in 1 KB chunks. Returns false and logs on
     * any exception; the streams are closed either way.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        try {
            File outputFile = new File(outputPath);
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            try (InputStream in = new FileInputStream(inputPath);
                 OutputStream out = new FileOutputStream(outputPath)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            return true;
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return false;
    }
}
