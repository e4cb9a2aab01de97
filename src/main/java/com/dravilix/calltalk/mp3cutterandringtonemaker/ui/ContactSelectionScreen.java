package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import androidx.appcompat.app.AppCompatActivity;

public class ContactSelectionScreen extends AppCompatActivity {

}
