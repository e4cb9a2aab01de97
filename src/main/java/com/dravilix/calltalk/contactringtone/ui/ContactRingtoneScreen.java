/*
 * Shows a contact list and sets a picked audio file as one contact's custom ringtone. The list
 * starts from the contacts cached in ContactStore and is replaced when ContactLoadTask reports
 * back through onContactsLoaded, which also refreshes that cache. A picker result for request 830
 * is copied by MediaDownloadTask. Its success callback then hands the resulting URI to
 * ContactUtils for the contact held in selectedContact.
 */
package com.dravilix.calltalk.contactringtone.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contacts.ContactLoadTask;
import com.dravilix.calltalk.contacts.ContactStore;
import com.dravilix.calltalk.contacts.ContactUtils;
import com.dravilix.calltalk.contacts.adapter.ContactAdapter;
import com.dravilix.calltalk.location.MediaDownloadTask;
import com.dravilix.calltalk.model.Contact;
import com.dravilix.calltalk.model.ContactsCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's contacts that have a number. Tapping a row's edit control keeps that contact
 * in selectedContact and opens the document picker (830); the picked audio is copied and set as
 * the contact's own ringtone.
 */
public class ContactRingtoneScreen extends AppCompatActivity implements ContactsCallback {
    public Contact selectedContact;
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_ringtone);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contact_ringtone_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Starting from the cached list lets rows appear at once, before the background load
        // finishes.
        adapter = new ContactAdapter(this, ContactStore.getInstance().getContacts(), null);
        list.setAdapter(adapter);
        new ContactLoadTask(this, this, true).execute();
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        // Saving the loaded list in the shared store lets the next screen start from it; the cast
        // requires the callback to pass an ArrayList.
        ContactStore.getInstance().setContacts((ArrayList<Contact>) contacts);
        adapter.setContacts((ArrayList<Contact>) contacts);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing result or no selected contact leaves everything unchanged.
        if (requestCode == 830 && resultCode == RESULT_OK && data != null && selectedContact != null) {
            // Captured in a final local so the copy's callback sets the ringtone of the contact
            // that was selected when the pick returned, even if selectedContact changes while the
            // copy runs.
            final Contact contact = selectedContact;
            new MediaDownloadTask(this, data.getData(), new MediaDownloadTask.DownloadCallback() {
                @Override
                public void onSuccess(Uri uri, File destFile, boolean success) {
                    ContactUtils.setCustomRingtone(ContactRingtoneScreen.this, contact.getLookupKey(), uri);
                    Toast.makeText(ContactRingtoneScreen.this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                    // Redraws the rows so they can reflect the new ringtone.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(ContactRingtoneScreen.this, R.string.audio_import_failed_msg, Toast.LENGTH_SHORT).show();
                }
            }).execute();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
