package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import androidx.appcompat.app.AppCompatActivity;

public class TrimAudioActivity extends AppCompatActivity {
    public static com.dravilix.calltalk.storage.chunk.EditedRingtoneData ringtoneData;
}
