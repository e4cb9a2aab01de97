/*
 * Voice settings screen that inflates a toolbar into the PreferenceActivity's own layout, wires
 * its Up arrow to back navigation and then loads the pitch and speech rate preferences from XML.
 */
package com.dravilix.calltalk.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.dravilix.calltalk.R;

/**
 * Voice settings: pitch and speech rate levels, stored in the default shared preferences where
 * CallerPopup reads them. The app theme has no action bar, so the title and Up sit on the app bar
 * placed above the list, as in CallPreferencesActivity.
 */
public class TTSVoiceSettingScreen extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.voice_settings_title);
        // Climbs three parents from the list view to reach the root LinearLayout of the activity's
        // layout; the cast fails if that layout is nested differently.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.app_bar, root, false);
        // Index 0 places the bar above the list.
        root.addView(bar, 0);
        bar.setTitle(R.string.voice_settings_title);
        bar.setNavigationIcon(R.drawable.ic_arrow_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        addPreferencesFromResource(R.xml.prefs_voice);
    }
}
