package com.dravilix.calltalk.contactringtone.ui;

import androidx.appcompat.app.AppCompatActivity;

public class ContactRingtoneScreen extends AppCompatActivity {
    public com.dravilix.calltalk.model.Contact selectedContact;
}
