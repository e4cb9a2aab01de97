/*
 * Drives the call-preference and voice-setting PreferenceActivity screens through clicks and their
 * dialogs. It reads the stored values back through CallerPopup's static getters on the same
 * application. find looks up a preference by the string resource that holds its key.
 * setSeekBarAndClose opens a seek-bar dialog, sets a level and presses a button. The last test
 * follows the home screen's call-settings action through the phone and contacts permission screen
 * and back.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.dravilix.calltalk.ui.CallPreferencesActivity;
import com.dravilix.calltalk.ui.CallerPopup;
import com.dravilix.calltalk.ui.MainActivity;
import com.dravilix.calltalk.ui.PhoneContactPermissionActivity;
import com.dravilix.calltalk.ui.TTSVoiceSettingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Call settings and voice settings, and the permission screen before them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * findPreference gives null for a key not on the screen, so callers fail with a
     * NullPointerException rather than an assertion message.
     */
    private static Preference find(PreferenceActivity screen, int keyId) {
        return screen.findPreference(screen.getString(keyId));
    }

    @Test
    public void disableRingtoneTogglesRepeatAndRepeatDialogStoresTheInterval() {
        CallPreferencesActivity screen = Robolectric.setupActivity(CallPreferencesActivity.class);
        Preference repeat = find(screen, R.string.repeat);
        // Repeat starts disabled while the ringtone is not disabled.
        assertFalse(repeat.isEnabled());

        // Each click toggles disable_ringtone and with it whether repeat is enabled: on, off, then
        // on again below so that the repeat dialog can be opened.
        find(screen, R.string.disable_ringtone).performClick(screen.getPreferenceScreen());
        assertTrue(repeat.isEnabled());
        find(screen, R.string.disable_ringtone).performClick(screen.getPreferenceScreen());
        assertFalse(repeat.isEnabled());

        find(screen, R.string.disable_ringtone).performClick(screen.getPreferenceScreen());
        repeat.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the list is the three-second choice; picking it stores 3, which
        // getRepeatInterval returns and the summary shows as "3 " followed by the seconds string.
        assertEquals(app.getString(R.string.three_seconds), shadowOf(dialog).getItems()[2].toString());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(3, CallerPopup.getRepeatInterval(app));
        assertEquals("3 " + app.getString(R.string.seconds), repeat.getSummary().toString());
    }

    /**
     * The dialog's whole view is the SeekBar. The looper is idled after the button so that dialog
     * handling posted to the main thread runs before the caller reads the stored level.
     */
    private static void setSeekBarAndClose(Preference preference, PreferenceActivity screen, int level, int button) {
        preference.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(dialog).getView()).setProgress(level);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void voiceScreenStoresConfirmedPitchAndKeepsItOnCancel() {
        TTSVoiceSettingScreen screen = Robolectric.setupActivity(TTSVoiceSettingScreen.class);
        Preference pitch = find(screen, R.string.pitch_key);
        assertNotNull(find(screen, R.string.speech_rate_key));
        // Pitch level is 9 before anything is stored.
        assertEquals(9, CallerPopup.getPitchLevel(app));

        setSeekBarAndClose(pitch, screen, 14, DialogInterface.BUTTON_POSITIVE);
        assertEquals(14, CallerPopup.getPitchLevel(app));

        // The negative button discards level 3, so the stored level stays 14; the value string is
        // a float form, "14.0".
        setSeekBarAndClose(pitch, screen, 3, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(14, CallerPopup.getPitchLevel(app));
        assertEquals("14.0", ((SeekBarPreferenceString) pitch).getValueString());
    }

    @Test
    public void storedValueIsReadByItsLeadingNumber() {
        // Stored strings are read by their leading number: "12.5 dB" gives 12.5, and "abc", which
        // has none, gives 0.0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pitch_key), "12.5 dB")
                .putString(app.getString(R.string.speech_rate_key), "abc").commit();
        TTSVoiceSettingScreen screen = Robolectric.setupActivity(TTSVoiceSettingScreen.class);
        assertEquals("12.5", ((SeekBarPreferenceString) find(screen, R.string.pitch_key)).getValueString());
        assertEquals("0.0", ((SeekBarPreferenceString) find(screen, R.string.speech_rate_key)).getValueString());
    }

    @Test
    public void callSettingsFromHomeAskForPhoneAndContactsFirst() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Without the phone and contacts permissions, home opens the permission screen instead of
        // the settings.
        home.onCallSettings(null);
        assertEquals(PhoneContactPermissionActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        PhoneContactPermissionActivity permission = Robolectric.setupActivity(PhoneContactPermissionActivity.class);
        permission.onClickAllowPermission(null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The result arrays are empty, yet the screen finishes, so it goes by the permissions
        // granted in the shadow just above.
        permission.onRequestPermissionsResult(145, new String[0], new int[0]);
        assertTrue(permission.isFinishing());

        // With those permissions granted, the same action now opens the call settings directly.
        home.onCallSettings(null);
        assertEquals(CallPreferencesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
