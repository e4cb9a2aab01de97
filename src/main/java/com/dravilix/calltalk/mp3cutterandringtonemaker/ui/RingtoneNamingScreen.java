/*
 * Lets the user name a trimmed clip, writes its selected frame range to storage on a background
 * thread, then either reopens the file for editing or offers what to do with it. The trim data
 * comes from a static field of TrimAudioActivity read in onCreate, and the name is read from the
 * text field when a button is pressed. saveRingtoneFile tries M4A, falls back to WAV, reads the
 * result back, and posts onFileSaved to the main thread through the Handler made in onCreate.
 * onFileSaved rejects tiny files, sets the FileProvider URI as the result and shows
 * RingtoneSaveDialog, whose callbacks set the default ringtone, open the contact picker or close
 * the screen. ringtoneUri is shared by onMakeDefault and the two permission callbacks that finish
 * setting the default once permission is granted.
 */
package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.MediaStoreSaver;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.storage.StoragePaths;
import com.dravilix.calltalk.storage.chunk.EditedRingtoneData;
import com.dravilix.calltalk.storage.chunk.SoundFile;
import com.dravilix.calltalk.ui.PermissionContactActivity;
import com.dravilix.calltalk.ui.PermissionWriteSettingActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class RingtoneNamingScreen extends AppCompatActivity  implements RingtoneSaveDialog.SaveOptionListener {

    /**
     * Set to the exception text by the save thread when writing or reading back fails.
     */
    private String saveError;
    /**
     * The name as typed, stored before saveRingtoneFile runs; the save thread builds the output
     * path from it and passes it on as the title.
     */
    private String fileName;
    private File outputDirectory;
    /**
     * Supplies the source sound file, the start and end frames and the duration used by the save
     * thread.
     */
    private EditedRingtoneData ringtoneData;
    private ProgressDialog progressDialog;
    private EditText fileNameInput;
    /**
     * The URI last offered or chosen; kept so the permission results can still set it as default
     * after the user returns.
     */
    private Uri ringtoneUri;
    /**
     * Made in onCreate on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler;
    private Thread saveThread;

    /**
     * Closes the screen without writing anything.
     */
    public void onCancel(View view) {
        finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_naming);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("");
        // The screen depends on TrimAudioActivity having filled this static field before it is
        // launched.
        ringtoneData = TrimAudioActivity.ringtoneData;


        outputDirectory = new File(StoragePaths.ringtoneDirectory);
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }

        // Prefills the name as CallerNameRingtone_ followed by the current time in milliseconds,
        // so each visit suggests a new name.
        setDefaultFileName();

        // Must exist before any save, because the save thread posts its result here.
        handler = new Handler();
    }

    /**
     * Saves and then reopens the new file in the trimmer; TextUtils.isEmpty only rejects an empty
     * string, so a name of spaces is accepted.
     */
    public void onEditClick(View view) {
        fileName = fileNameInput.getText().toString();
        if (!TextUtils.isEmpty(fileName)) {
            saveRingtoneFile(true);
        } else {
            Toast.makeText(this, "Please enter a name for ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the main thread once the file has been written and read back. Output of 512 bytes or
     * less is deleted and reported as too small; a 400-byte file is rejected, a 600-byte one is
     * kept. Otherwise the content URI is set as a RESULT_OK result for any caller.
     */
    private void onFileSaved(final CharSequence title, final String filename, final int duration, boolean isEditClick) {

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


        // The authority is the package name plus ".FileProvider", which must match the provider
        // declared for the app.
        ringtoneUri = FileProvider.getUriForFile(RingtoneNamingScreen.this, getPackageName() + ".FileProvider", new File(filename));
        Intent intent = new Intent();
        // The result is set before branching, so it holds whether the editor opens or the dialog
        // is shown.
        setResult(RESULT_OK, intent.setData(ringtoneUri));
        if (ringtoneUri != null) {
            if (isEditClick) {
                Intent editScreen = new Intent(RingtoneNamingScreen.this, TrimAudioActivity.class);
                // The editor is given a file URI of the saved path, not the content URI.
                editScreen.setData(Uri.fromFile(new File(filename)));
                startActivity(editScreen);
                finish();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                RingtoneSaveDialog dialog = RingtoneSaveDialog.newInstance(ringtoneUri);
                // The save may end while the screen is in the background, after its state was
                // saved; the dialog is then added all the same and shows when the screen returns.
                transaction.add(dialog, "dialog").commitAllowingStateLoss();
            }
        } else {
            Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_SHORT).show();
        }

        // finish() does not leave the method, so the media store entry is written after either
        // branch, including when the URI was null.
        MediaStoreSaver.saveAudioToMediaStore(this, filename, duration);
    }

    /**
     * With contacts permission the picker opens directly with ACTION_EDIT on the URI; otherwise
     * PermissionContactActivity is started with the URI and the simple class name of the screen to
     * open next. Request code 1 makes onActivityResult close this screen whatever the outcome; any
     * exception is printed and dropped.
     */
    private void openContactPicker(Uri uri) {
        try {
            Intent contactIntent;
            if (PermissionChecker.hasContactsPermissions(RingtoneNamingScreen.this)) {
                contactIntent = new Intent(Intent.ACTION_EDIT, uri);
                contactIntent.setClass(RingtoneNamingScreen.this, ContactSelectionScreen.class);
            } else {
                contactIntent = new Intent(RingtoneNamingScreen.this, PermissionContactActivity.class);
                contactIntent.setData(uri);
                contactIntent.putExtra("screen_to_open", ContactSelectionScreen.class.getSimpleName());
            }
            startActivityForResult(contactIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the extension from the path and maps it to a MIME type, so "tone.m4a" gives the type
     * registered for "m4a"; returns null when no type is known.
     */
    public static String getMimeTypeFromUrl(String path) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Also binds fileNameInput, which both save buttons read, so it must run in onCreate.
     */
    private void setDefaultFileName() {
        fileNameInput = findViewById(R.id.editTextFileName);
        fileNameInput.setText("CallerNameRingtone_" + System.currentTimeMillis());
    }

    /**
     * Shows a non-cancelable spinner and writes on a new thread; the frame count is end minus
     * start, so start 100 and end 350 writes 250 frames.
     */
    private void saveRingtoneFile(final boolean isEditClick) {

        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            saveThread = new Thread() {
                @Override
                public void run() {
                    boolean fallbackToWAV = false;
                    // The typed name is used as the file name as is, under the ringtone directory.
                    String outPath = outputDirectory.getAbsolutePath() + File.separator + fileName + ".m4a";
                    File outFile = new File(outPath);

                    try {
                        ringtoneData.getSoundFile()
                                .writeM4aFile(outFile,
                                        ringtoneData.getStartFrame(),
                                        ringtoneData.getEndFrame() - ringtoneData.getStartFrame());
                    } catch (Exception e) {
                        // A partial M4A is removed before the WAV attempt.
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        StringWriter writer = new StringWriter();
                        e.printStackTrace(new PrintWriter(writer));
                        Log.e("Ringdroid", "Error: Failed to create " + outPath);
                        Log.e("Ringdroid", writer.toString());
                        fallbackToWAV = true;
                    }

                    if (fallbackToWAV) {
                        // Same name and folder, only the extension changes.
                        outPath = outputDirectory.getAbsolutePath() + File.separator + fileName + ".wav";
                        outFile = new File(outPath);
                        try {
                            ringtoneData.getSoundFile()
                                    .writeWavFile(outFile,
                                            ringtoneData.getStartFrame(),
                                            ringtoneData.getEndFrame() - ringtoneData.getStartFrame());
                        } catch (Exception e) {
                            // When both formats fail, the thread dismisses the spinner, tells the
                            // user and ends; onFileSaved is not called.
                            progressDialog.dismiss();
                            if (outFile.exists()) {
                                outFile.delete();
                            }
                            saveError = e.toString();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(RingtoneNamingScreen.this, R.string.unable_to_save_file, Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }
                    }

                    // Reading the written file back checks that it can be parsed before it is
                    // offered. Any failure tells the user and ends the thread here without
                    // calling onFileSaved.
                    try {
                        SoundFile.readFile(outPath,
                                new SoundFile.ProgressListener() {
                                    public boolean reportProgress(double fractionComplete) {
                                        return true;
                                    }
                                });
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        saveError = e.toString();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(RingtoneNamingScreen.this, R.string.unable_to_save_file, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    progressDialog.dismiss();
                    // Copied into a final local so the runnable below can capture it.
                    final String finalOutPath = outPath;

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            onFileSaved(fileName, finalOutPath, ringtoneData.getDuration(), isEditClick);

                        }
                    };
                    // onFileSaved shows dialogs and adds a fragment, so it is posted to the main
                    // thread rather than called from here.
                    handler.post(runnable);
                }

            };
            saveThread.start();
        } catch (NullPointerException e) {
            Toast.makeText(this, R.string.unable_to_save_file, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The home arrow acts as back, and the item still goes on to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves and then offers make-default, choose-contact or close through RingtoneSaveDialog.
     */
    public void onSaveExit(View view) {
        fileName = fileNameInput.getText().toString();
        if (!TextUtils.isEmpty(fileName)) {
            saveRingtoneFile(false);
        } else {
            Toast.makeText(this, "Please enter a name for ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The URI is stored first because, without write-settings permission, the default is set later
     * in onActivityResult or onRequestPermissionsResult. From Android M the permission activity is
     * opened; below M a runtime request is made; both use request code 101.
     */
    @Override
    public void onMakeDefault(Uri uri) {
        ringtoneUri = uri;
        if (PermissionChecker.canWriteSettings(this)) {
            RingtoneManager.setActualDefaultRingtoneUri(RingtoneNamingScreen.this, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent permissionActivityForWriteSetting = new Intent(this, PermissionWriteSettingActivity.class);
                startActivityForResult(permissionActivityForWriteSetting, 101);
            } else {
                ActivityCompat.requestPermissions(RingtoneNamingScreen.this, new String[]{Manifest.permission.WRITE_SETTINGS}, 101);
            }
        }
    }

    /**
     * Closes the screen; the RESULT_OK result was already set in onFileSaved.
     */
    @Override
    public void onDoNothing() {
        finish();
    }

    @Override
    public void onChooseContact(Uri uri) {
        openContactPicker(uri);
    }

    /**
     * For 101 the permission is checked again instead of trusting resultCode; canWrite needs API
     * 23, which is why the lint warning is suppressed, and code 101 comes through here only from
     * the M and later path. Request 1, the contact picker, closes this screen on any result.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 && Settings.System.canWrite(this)) {
            RingtoneManager.setActualDefaultRingtoneUri(RingtoneNamingScreen.this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
        }
        if (requestCode == 1) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested with code 101, so the first entry is its outcome.
        if (requestCode == 101 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            RingtoneManager.setActualDefaultRingtoneUri(RingtoneNamingScreen.this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
        }
    }
}
