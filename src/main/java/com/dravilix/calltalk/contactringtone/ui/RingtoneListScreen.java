package com.dravilix.calltalk.contactringtone.ui;

import androidx.appcompat.app.AppCompatActivity;

public class RingtoneListScreen extends AppCompatActivity {

}
