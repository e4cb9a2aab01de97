package com.dravilix.calltalk.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dravilix.calltalk.R;

/**
 * Voice settings: pitch and speech rate levels, stored in the default shared preferences where
 * CallerPopup reads them.
 */
public class TTSVoiceSettingScreen extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.voice_settings_title);
        addPreferencesFromResource(R.xml.prefs_voice);
    }
}
