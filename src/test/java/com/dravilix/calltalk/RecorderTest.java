/*
 * Exercises the voice recorder and its permission screen under Robolectric. recordTake starts and
 * stops a take through record(null) and reads the output path from the shadow of the activity's
 * private mediaRecorder field. It fills that file with 4096 zero bytes so the take has a known
 * content. Each test that needs a take calls recordTake first, which sets the recorder and take
 * fields, and then drives the take through save-with-name, playback, delete or the cutter. A
 * nested shadow makes stop throw, to cover pressing back just after starting. The last test feeds
 * the permission screen a denied result and then a granted one.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.SoundRecordingActivity;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.TrimAudioActivity;
import com.dravilix.calltalk.storage.StoragePaths;
import com.dravilix.calltalk.ui.RecordPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The voice recorder and its permission screen. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Robolectric's application, used to resolve the expected strings and to grant permissions in
     * its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records a take; the host's recorder writes nothing, so the take's bytes are written here. */
    private SoundRecordingActivity recorder;
    /**
     * The file the recorder wrote to; set by recordTake and checked for absence after a save under
     * a new name or a delete.
     */
    private File take;

    /**
     * The first record call starts recording into StoragePaths.ringtoneDirectory and the second
     * stops it; the next test shows the controls that appear once it is stopped.
     */
    private void recordTake() throws Exception {
        recorder = Robolectric.setupActivity(SoundRecordingActivity.class);
        recorder.record(null);
        // The activity exposes no output path, so it is read by reflection from the mediaRecorder
        // field's shadow; renaming that field breaks this only at run time.
        take = new File(ShadowMediaRecorder.class.cast(shadowOf(
                (MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"))).getOutputPath());
        assertEquals(StoragePaths.ringtoneDirectory, take.getParent());
        // Written between start and stop; the rename test checks this 4096-byte length on the
        // renamed file.
        Files.write(take.toPath(), new byte[4096]);
        recorder.record(null);
    }

    @Test
    public void stopShowsControlsAndSaveWithANameRenamesTheTake() throws Exception {
        recordTake();
        for (int id : new int[]{R.id.play_recording, R.id.save_recording, R.id.delete_recording}) {
            assertEquals(View.VISIBLE, recorder.findViewById(id).getVisibility());
        }

        // saveRecording opens a first dialog, and its exit view leads on to the name dialog.
        recorder.saveRecording(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // OK with an empty name must leave this dialog open, because the valid save below clicks
        // the same dialog again.
        nameDialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.enter_some_text), ShadowToast.getTextOfLatestToast());
        assertTrue(nameDialog.isShowing());

        // Installed just before the valid save so that the media insert it makes is captured in
        // inserted.
        FakeMediaProvider media = FakeMediaProvider.install();
        File renamed = new File(StoragePaths.ringtoneDirectory, "Greeting.m4a");
        // The duration is registered only for the renamed path, parsed as a Uri, so the 1500 ms
        // seen in the DURATION column shows the metadata is read from the file after renaming.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(renamed.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ((EditText) nameDialog.findViewById(R.id.editTextFileName)).setText("Greeting");
        nameDialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(4096, renamed.length());
        assertFalse(take.exists());
        // endsWith allows anything before the name, such as a folder prefix.
        assertTrue(media.inserted.get(0).getAsString(MediaStore.Audio.Media.DISPLAY_NAME).endsWith("Greeting.m4a"));
        assertEquals(1500, (int) media.inserted.get(0).getAsInteger(MediaStore.Audio.Media.DURATION));
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void playShowsStopWhileTheTakePlaysAndASecondTapStopsIt() throws Exception {
        recordTake();
        // The shadow player needs media info for a data source before it can prepare it; a 60 s
        // duration keeps it playing while the asserts run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        TextView play = recorder.findViewById(R.id.play_recording);
        play.performClick();
        // Lets work posted to the main looper, such as prepare and start callbacks, run before the
        // player's state is read.
        ShadowLooper.idleMainLooper();
        MediaPlayer player = ReflectionHelpers.getField(recorder, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(app.getString(R.string.stop), play.getText().toString());

        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(app.getString(R.string.play), play.getText().toString());
        // Stopping keeps the same player instance in the field rather than releasing it and making
        // a new one.
        assertTrue(player == ReflectionHelpers.getField(recorder, "mediaPlayer"));
    }

    /** The host's recorder when no audio has been captured yet: stop fails. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Makes the activity's stop call fail, as when stop comes before any audio has been
            // captured.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void backRightAfterStartingThenSaveOffersTheSaveDialog() {
        recorder = Robolectric.setupActivity(SoundRecordingActivity.class);
        recorder.record(null);
        // Back while recording brings up an AppCompat confirmation dialog, and its positive button
        // leads on to saving.
        recorder.onBackPressed();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The save dialog is recognised by its exit view; it must still open although stop threw.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.exit) != null);
    }

    @Test
    public void deleteRemovesTheTake() throws Exception {
        recordTake();
        recorder.deleteRecording(null);
        assertFalse(take.exists());
    }

    @Test
    public void editOpensTheCutterWithTheTake() throws Exception {
        recordTake();
        recorder.saveRecording(null);
        // The edit view of the save dialog starts TrimAudioActivity with the take's path as the
        // intent's data Uri.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(recorder).getNextStartedActivity();
        assertEquals(TrimAudioActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(take.getAbsolutePath(), edit.getData().getPath());
    }

    @Test
    public void permissionScreenOpensTheRecorderOnceGrantedAndShowsDenyWhenRefused() {
        RecordPermissionActivity screen = Robolectric.setupActivity(RecordPermissionActivity.class);
        screen.onClickAllowPermission(null);
        // A result of -1 is PERMISSION_DENIED: the deny layout shows and the screen stays open.
        screen.onRequestPermissionsResult(145, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutDeny).getVisibility());
        assertFalse(screen.isFinishing());

        // Granted in the shadow application as well as in the result array below, so a check of
        // the actual permission state also passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(145, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(SoundRecordingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
