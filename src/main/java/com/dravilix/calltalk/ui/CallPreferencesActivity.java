/*
 * Shows the call-announcement preference screen from an XML resource, with a toolbar inserted
 * above the list. The caller-name and disable-ringtone checkboxes each open the DND permission
 * screen when notification-policy access is missing. The ringtone checkbox also enables or
 * disables the repeat preference, and onCreate applies the same rule once from the stored value.
 * Tapping the repeat preference opens a single-choice dialog that stores a 1-based interval
 * through CallerPopup and updates the preference summary. The activity registers itself as a
 * shared-preference listener in onCreate and removes that registration in onDestroy.
 */
package com.dravilix.calltalk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.ads.core.InterstitialAdManager;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.PermissionChecker;

public class CallPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener {

    /**
     * Holds the last value chosen for the caller-name checkbox during this screen's life; only its
     * change listener writes it.
     */
    boolean callerNameEnabled;
    /**
     * A boxed Boolean that stays null until the ringtone checkbox is changed, so on open it does
     * not reflect the stored setting.
     */
    protected Boolean ringtoneDisabled;
    private SharedPreferences defaultPreferences;
    /**
     * Kept in a field so the item click handler can dismiss the dialog; each tap on the repeat
     * preference replaces it with a new dialog.
     */
    AlertDialog repeatDialog;
    private Preference repeatPreference;
    private CharSequence selectedRepeatSummary;

    /**
     * Uses plain startActivity, so no result comes back here; the preference change that triggered
     * it is accepted either way.
     */
    public void openDndPermission() {

        Intent intent = new Intent(CallPreferencesActivity.this, PermissionAudioDNDActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only request code 0x64 is handled. A pass result shows a toast, and any other result code
     * starts the platform TTS data installer. If starting that intent throws, for example because
     * no activity handles the action, the exception is logged and swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x64) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Toast.makeText(this, R.string.text_to_speech_avilablity, Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent installTTSIntent = new Intent();
                    installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTSIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The back press always goes ahead after the optional ad call.
     */
    @Override
    public void onBackPressed() {

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Insert the toolbar above the preference list
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // The root is reached by climbing three parents from the framework list view, so this
        // depends on how PreferenceActivity nests its layout, and a different nesting breaks the
        // cast. The toolbar is inflated unattached and added at index 0, which places it above the
        // list.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.app_bar, root, false);
        root.addView(bar, 0);
        bar.setTitle(R.string.call_preference_title);
        bar.setNavigationIcon(R.drawable.ic_arrow_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Routing through onBackPressed means the ad check there also runs for the toolbar
                // arrow.
                onBackPressed();
            }
        });

        // This must run before the findPreference calls below; otherwise they return null and the
        // casts and setters that follow fail.
        addPreferencesFromResource(R.xml.prefscall);

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }

        // Paired with the unregister call in onDestroy.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        repeatPreference = findPreference(getString(R.string.repeat));
        final CheckBoxPreference disableRingtonePreference = (CheckBoxPreference) findPreference(getString(R.string.disable_ringtone));
        CheckBoxPreference callerNamePreference = (CheckBoxPreference) findPreference(getString(R.string.caller_name));
        callerNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The permission check comes first, and the listener still returns true, so the
                // new value is saved even while the permission screen opens.
                if (!PermissionChecker.isNotificationPolicyGranted(CallPreferencesActivity.this)) {
                    openDndPermission();
                }
                if (newValue instanceof Boolean) {
                    callerNameEnabled = (boolean) newValue;
                }
                return true;
            }
        });
        disableRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (!PermissionChecker.isNotificationPolicyGranted(CallPreferencesActivity.this)) {
                    openDndPermission();
                }
                // A non-Boolean value leaves the field and the repeat state unchanged, but the
                // change is still accepted.
                if (newValue instanceof Boolean) {
                    ringtoneDisabled = (boolean) newValue;
                    // Repeat is usable only while the ringtone is disabled: checking the box
                    // enables Repeat, and unchecking it greys Repeat out.
                    if (ringtoneDisabled) {
                        repeatPreference.setEnabled(true);
                    } else {
                        repeatPreference.setEnabled(false);
                    }
                }
                return true;
            }
        });
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies the listener's rule at startup from the stored value. The default is false, so
        // on a fresh install Repeat starts disabled.
        if (defaultPreferences.getBoolean(getString(R.string.disable_ringtone), false)) {
            repeatPreference.setEnabled(true);
        } else {
            repeatPreference.setEnabled(false);
        }

        repeatPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Four labels, where index 0 to 3 stands for 1 to 4 seconds.
                final CharSequence repeatTimes[] = new CharSequence[]{getString(R.string.one_second), getString(R.string.two_seconds), getString(R.string.three_seconds), getString(R.string.four_seconds)};

                AlertDialog.Builder builder = new AlertDialog.Builder(CallPreferencesActivity.this);
                builder.setTitle(R.string.repeat_mode);

                // The stored interval is 1-based and the list is 0-based, so 1 is subtracted; a
                // stored value of 3 preselects index 2, the third label.
                builder.setSingleChoiceItems(repeatTimes, CallerPopup.getRepeatInterval(
                        CallPreferencesActivity.this) - 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        Log.e("CallPreferences", "item" + item);

                        // Adding 1 converts back, so tapping index 1 stores 2. The summary is then
                        // re-read from CallerPopup rather than built from the item, giving for
                        // example "2" followed by the seconds label.
                        CallerPopup.setRepeatInterval(CallPreferencesActivity.this, item + 1);
                        selectedRepeatSummary = String.valueOf(CallerPopup.getRepeatInterval(getApplicationContext()));
                        repeatPreference.setSummary(selectedRepeatSummary + " " + getString(R.string.seconds));
                        // A selection closes the dialog at once, so there is no separate confirm
                        // button.
                        repeatDialog.dismiss();

                    }
                });
                repeatDialog = builder.create();
                repeatDialog.show();

                return true;
            }
        });

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters before super, mirroring the registration in onCreate.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
