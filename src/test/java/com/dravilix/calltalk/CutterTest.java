/*
 * Robolectric tests that drive the ringtone cutter end to end. The flow goes from the home
 * screen's file picker, through copying the chosen audio into TrimAudioActivity, to the naming
 * screen's save, and then to making the result the default ringtone or giving it to a contact.
 * Error paths for a too-small clip, a failed save and a failed import are covered too. setUp runs
 * async work inline, registers a FileProvider and a WAV MIME type, and installs an AAC encoder
 * that always throws, so every save in these tests is a WAV file. pickAndTrim must run before
 * nameAndSave: it leaves the trimmer having opened RingtoneNamingScreen, and nameAndSave then
 * builds its own copy of that screen and waits for the save's outcome. failedSaveShowsMessage
 * skips pickAndTrim and writes the static TrimAudioActivity.ringtoneData directly instead.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.ContactSelectionScreen;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.MP3cutterActivity;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.RingtoneNamingScreen;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.TrimAudioActivity;
import com.dravilix.calltalk.storage.StoragePaths;
import com.dravilix.calltalk.storage.adapter.ContactAdapter;
import com.dravilix.calltalk.storage.chunk.EditedRingtoneData;
import com.dravilix.calltalk.ui.MainActivity;
import com.dravilix.calltalk.ui.PermissionWriteSettingActivity;
import com.dravilix.calltalk.ui.StoragePermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The ringtone cutter, from the home screen's picker to the saved ringtone. */
@RunWith(RobolectricTestRunner.class)
public class CutterTest {
    /**
     * Every test shares this one application, so permissions, app ops and providers set through
     * its shadows reach the code under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Background work runs on the calling thread, so a save or import finishes inside the call
        // that starts it. Results posted back to the main looper still need the idleMainLooper
        // calls used below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's parts: the app's file provider and the platform's type for WAV.
        ProviderInfo fileProvider = new ProviderInfo();
        fileProvider.authority = app.getPackageName() + ".FileProvider";
        fileProvider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(fileProvider);
        // Without this mapping, the WAV extension has no known type on the test host.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // This host's AAC encoder fails, so ringtones are saved as WAV.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    // Every attempt to encode AAC fails here, which is what sends the save down
                    // the WAV path.
                    throw new IllegalStateException("no AAC encoder");
                }));
    }

    /** The user's answer on the system's write-settings page. */
    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's own uid and package: MODE_IGNORED reads as
        // refused and MODE_ALLOWED as granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The latest request for a result that opened the given screen. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult next;
        // Drains the queue of for-result starts and skips entries with no component or another
        // class. Anything skipped or matched is consumed, so a second call for the same screen
        // fails.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        // Reached when the queue runs dry before the wanted screen turns up.
        throw new AssertionError(screen.getSimpleName() + " was not opened");
    }

    /** Home -> picker (830) -> copy -> TrimAudioActivity with a 5000-sample track, range as given. */
    private TrimAudioActivity pickAndTrim(int startFrame, int endFrame) throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The click handler is called directly with a null view, so it must not read its argument.
        home.onClickmp3Cutter(null);
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // 830 is the picker's request code; HomeTest checks the same value for the drawer's cutter
        // item.
        assertEquals(830, picker.requestCode);
        File picked = new File(app.getCacheDir(), "song.mp3");
        Files.write(picked.toPath(), new byte[2000]);
        // Delivers the picked file's URI back to the home screen as if the picker had returned it.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Lets the copy's completion, posted to the main looper, open the trimmer.
        ShadowLooper.idleMainLooper();
        Intent trim = shadowOf(home).getNextStartedActivity();
        assertEquals(TrimAudioActivity.class.getName(), trim.getComponent().getClassName());
        // The trimmer's data is a file URI for the app's own copy; an equal length of 2000 shows
        // the whole file was copied.
        File copy = new File(trim.getData().getPath());
        assertEquals(2000, copy.length());

        // Per the helper's doc, the copy gets a 5000-sample ramp as its decoded content, so the
        // saved samples can be checked by value.
        SoundFileTest.supplyTrack(copy, SoundFileTest.ramp(5000));
        TrimAudioActivity trimmer = Robolectric.buildActivity(TrimAudioActivity.class, trim).setup().get();
        // Lets the trimmer finish loading the track before the seek bars are moved.
        ShadowLooper.idleMainLooper();
        ((SeekBar) trimmer.findViewById(R.id.seek_start)).setProgress(startFrame);
        ((SeekBar) trimmer.findViewById(R.id.seek_end)).setProgress(endFrame);
        // Saving from the trimmer only opens the naming screen, which the next assertion checks;
        // the file is written later by nameAndSave.
        trimmer.onSave(null);
        assertEquals(RingtoneNamingScreen.class.getName(),
                shadowOf(trimmer).getNextStartedActivity().getComponent().getClassName());
        return trimmer;
    }

    private RingtoneNamingScreen nameAndSave(String name) throws Exception {
        // The usual case keeps the screen in the foreground for the whole save.
        return nameAndSave(name, false);
    }

    /** Names the ringtone and saves it, maybe leaving the screen meanwhile, and waits for the save to finish. */
    private RingtoneNamingScreen nameAndSave(String name, boolean leaveWhileSaving) throws Exception {
        ActivityController<RingtoneNamingScreen> screen = Robolectric.buildActivity(RingtoneNamingScreen.class).setup();
        RingtoneNamingScreen naming = screen.get();
        ((EditText) naming.findViewById(R.id.editTextFileName)).setText(name);
        File wav = new File(StoragePaths.ringtoneDirectory, name + ".wav");
        SoundFileTest.supplyTrack(wav, SoundFileTest.ramp(10)); // the host reads the saved file back
        naming.onSaveExit(null);
        if (leaveWhileSaving) {
            // Pauses, saves state and stops the screen to move it into the background before the
            // save's result is handled.
            screen.pause().saveInstanceState(new Bundle()).stop();
        }
        // Polls at most 100 times, 50 ms apart (about 5 s), and stops once the options dialog is
        // found or a toast appears. It also stops once the latest alert is no longer a
        // ProgressDialog, for example the too-small error. If no alert was ever shown, the
        // instanceof test is false and the loop ends at once.
        for (int i = 0; i < 100 && naming.getSupportFragmentManager().findFragmentByTag("dialog") == null
                && ShadowToast.getLatestToast() == null
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return naming;
    }

    @Test
    public void savedRangeBecomesTheDefaultRingtoneOnceSettingsMayBeWritten() throws Exception {
        // Write access starts refused, so Make default has to go through the permission screen
        // before it can take effect.
        setWriteSettings(AppOpsManager.MODE_IGNORED);
        pickAndTrim(1, 3);
        RingtoneNamingScreen naming = nameAndSave("MyTone");
        File wav = new File(StoragePaths.ringtoneDirectory, "MyTone.wav");
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2048 * 2, data.capacity());
        // The first sample sits right after the header, at byte 44.
        assertEquals(1024, data.getShort(44));
        assertEquals(3071, data.getShort(data.capacity() - 2));

        // The save's options are shown in a DialogFragment tagged "dialog", the same tag
        // nameAndSave waits for.
        DialogFragment dialog = (DialogFragment) naming.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.button_make_default).performClick();
        // Tapping Make default without write access opens PermissionWriteSettingActivity for a
        // result.
        ShadowActivity.IntentForResult permission = startedForResult(naming, PermissionWriteSettingActivity.class);

        // Access is granted before the result comes back, so the screen's check on return finds it
        // allowed.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(naming).receiveResult(permission.intent, Activity.RESULT_OK, null);
        // The default ringtone is expected as a content URI from the file provider, not as a raw
        // file URI.
        Uri expected = FileProvider.getUriForFile(app, app.getPackageName() + ".FileProvider", wav);
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void chooseContactAssignsTheRingtoneToTheCheckedContact() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add("1", "Alice", "+12125550100");
        contacts.add("2", "Bob", "+12125550111");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Range 0 to 2 keeps the clip large enough that the save is not refused.
        pickAndTrim(0, 2);
        RingtoneNamingScreen naming = nameAndSave("ForBob");

        DialogFragment dialog = (DialogFragment) naming.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.button_choose_contact).performClick();
        ShadowActivity.IntentForResult choose = startedForResult(naming, ContactSelectionScreen.class);
        // The naming screen opens contact selection with request code 1, and its intent's data is
        // the ringtone later written to the contact.
        assertEquals(1, choose.requestCode);

        ContactSelectionScreen selection = Robolectric.buildActivity(ContactSelectionScreen.class, choose.intent)
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = selection.findViewById(R.id.recycler_list);
        // Without a measure and a layout pass the list creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Position 1 is Bob, because the fake provider returns rows in the order they were added
        // and ignores the sort order.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selectionCheckbox).performClick();
        selection.onDone(null);
        // The contact's custom ringtone is the string form of the URI the naming screen passed in;
        // the unchecked contact keeps null.
        assertEquals(choose.intent.getData().toString(), contacts.row("2").ringtone);
        assertEquals(null, contacts.row("1").ringtone);
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
    }

    @Test
    public void outputOf512BytesOrLessIsRefused() throws Exception {
        // Equal start and end give an empty clip, so the output is little more than a header and
        // falls within the 512-byte limit.
        pickAndTrim(2, 2);
        nameAndSave("Empty");
        assertEquals(app.getString(R.string.too_small_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused save leaves no file behind in the ringtone directory.
        assertFalse(new File(StoragePaths.ringtoneDirectory, "Empty.wav").exists());
    }

    @Test
    public void saveFinishingWhileTheScreenIsInTheBackgroundStillOffersTheOptions() throws Exception {
        pickAndTrim(1, 3);
        // The screen is stopped before the save's result is handled; the options dialog must still
        // be added once it is.
        RingtoneNamingScreen naming = nameAndSave("Later", true);
        assertTrue(naming.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment);
    }

    @Test
    public void failedSaveShowsMessage() throws Exception {
        // The clip data is null, so no audio can be written. The static field is set in place of
        // calling pickAndTrim.
        TrimAudioActivity.ringtoneData = new EditedRingtoneData(0, 1, 0, 10, 1000, null); // no clip data
        nameAndSave("Lost");
        assertEquals(app.getString(R.string.unable_to_save_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recycledContactRowShowsOnlyItsOwnNumber() {
        // Only Bob is in the provider, while the adapter is given the three contacts from
        // aliceBobAndZoe.
        FakeContactsProvider.install().add("2", "Bob", "+12125550111");
        ContactRingtoneTest.assertRecycledRowShowsOnlyItsOwnNumber(
                new ContactAdapter(Robolectric.setupActivity(Activity.class), ContactRingtoneTest.aliceBobAndZoe(), null));
    }

    @Test
    public void failedImportShowsMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.onClickmp3Cutter(null);
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.mp3"))));
        ShadowLooper.idleMainLooper();
        shadowOf(home).getNextStartedActivity(); // the picker
        assertEquals(app.getString(R.string.audio_import_failed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void storagePermissionScreenOpensTheCutterOnceGranted() {
        StoragePermissionActivity screen = Robolectric.setupActivity(StoragePermissionActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 145 with empty arrays: the outcome rests on the permission granted on the
        // line above, not on the arrays passed in.
        screen.onRequestPermissionsResult(145, new String[0], new int[0]);
        assertEquals(MP3cutterActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After handing off to the cutter, the permission screen closes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cutterListOpensTheChosenAudioInTheTrimmer() throws Exception {
        FakeMediaProvider media = FakeMediaProvider.install();
        // A single audio row, id 21, lasting 20000 ms, so the list's only entry is at position 0.
        media.addAudio(21, "Band", "Chorus", 20000);
        // Every open on the fake media provider returns this file, whatever row is asked for.
        media.content = new File(app.getCacheDir(), "chorus.mp3");
        Files.write(media.content.toPath(), new byte[3000]);
        MP3cutterActivity cutter = Robolectric.buildActivity(MP3cutterActivity.class).setup().visible().get();
        RecyclerView list = cutter.findViewById(R.id.recycler_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selectionCheckbox).performClick();
        cutter.onDone(null);
        ShadowLooper.idleMainLooper();
        Intent trim = shadowOf(cutter).getNextStartedActivity();
        assertEquals(TrimAudioActivity.class.getName(), trim.getComponent().getClassName());
        // The trimmer gets a copy of all 3000 bytes of the chosen audio.
        assertEquals(3000, new File(trim.getData().getPath()).length());
    }
}
