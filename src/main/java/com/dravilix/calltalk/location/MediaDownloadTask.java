/*
 * Copies the content behind a content URI into a local .mp3 file under CallStateHolder.RECORD_PATH
 * on a background thread, with a progress dialog shown meanwhile. onPreExecute runs first on the
 * UI thread and shows the dialog if the activity still exists. doInBackground then streams the
 * bytes and reports success as a Boolean. onPostExecute turns the copied file into a FileProvider
 * URI, hands it to the callback or calls onFailure, and dismisses the dialog.
 */
package com.dravilix.calltalk.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dravilix.calltalk.CallStateHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MediaDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final ContentResolver contentResolver;
    /**
     * Held weakly so a running task does not keep a finished activity in memory; the content
     * resolver is taken up front for the background copy.
     */
    private final WeakReference<Activity> activityRef;
    private final Uri sourceUri;
    private  ProgressDialog progressDialog;
    private final File destFile;
    private final DownloadCallback callback;

    public MediaDownloadTask(Activity act, Uri sourceUri, DownloadCallback callback) {
        this.contentResolver = act.getContentResolver();
        this.activityRef = new WeakReference<>(act);
        this.sourceUri = sourceUri;
        this.callback = callback;
        // The record directory is created if absent so the FileOutputStream in doInBackground has
        // a parent folder to write into.
        File file = new File(CallStateHolder.RECORD_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name is the hashCode of the URI string, so the same source always maps to the same
        // file and a repeat download overwrites it; the hash may be negative, giving names like
        // "-12345.mp3".
        destFile = new File(file.getAbsolutePath(), sourceUri.toString().hashCode() + ".mp3");
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            //here sourceURI will be the URI which can be opened from content resolver
            // its content is copied to the local destination file
            Log.e("KM" , "source file URI :" + sourceUri);
            // The streams are closed whether the copy succeeds or fails.
            try (InputStream is = contentResolver.openInputStream(sourceUri);
                 BufferedInputStream bis = new BufferedInputStream(is);
                 FileOutputStream fos = new FileOutputStream(destFile)) {

                byte[] buffer = new byte[1024]; // 1KB buffer
                int read;
                // read returns -1 at end of stream, and only the bytes actually read are written,
                // so a final 300-byte chunk writes 300 bytes, not 1024.
                while ((read = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }

                fos.flush();
            }

            // Reached only after all three streams were closed without an exception.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Starts as the source URI and becomes a FileProvider URI only after a successful copy;
        // the authority is the package name plus ".FileProvider", which must match the app's
        // declared provider.
        Uri uri = sourceUri;
        if (success) {
            uri = FileProvider.getUriForFile(activityRef.get(), (activityRef.get()).getPackageName() + ".FileProvider", destFile);
        }
        if (callback != null) {
            if (success)
                callback.onSuccess(uri, destFile, success);
            else
                callback.onFailure();
        }
        // The dialog is null when the activity was already gone in onPreExecute.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activityRef.get() != null) {
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage("Getting image...");
            progressDialog.show();

        }
    }

    /**
     * Called on the UI thread from onPostExecute; the boolean passed to onSuccess is true whenever
     * it is called.
     */
    public interface DownloadCallback {
        void onSuccess(Uri uri, File destFile, boolean success);

        void onFailure();
    }
}
