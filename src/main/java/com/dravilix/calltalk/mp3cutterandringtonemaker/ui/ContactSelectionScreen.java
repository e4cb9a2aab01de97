/*
 * Applies one ringtone to several contacts at once. The adapter starts empty and is filled when
 * ContactLoadTask calls onContactsLoaded. onDone then reads the checked contacts from the adapter
 * and writes the intent's data URI as each one's ringtone before returning RESULT_OK.
 */
package com.dravilix.calltalk.mp3cutterandringtonemaker.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contacts.ContactLoadTask;
import com.dravilix.calltalk.contacts.ContactUtils;
import com.dravilix.calltalk.model.Contact;
import com.dravilix.calltalk.model.ContactsCallback;
import com.dravilix.calltalk.storage.adapter.ContactAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts with checkboxes; done sets the ringtone given as the intent's data as the
 * custom ringtone of each checked contact and finishes with RESULT_OK.
 */
public class ContactSelectionScreen extends AppCompatActivity implements ContactsCallback {
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_contacts);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The list stays empty until the background load reports back.
        adapter = new ContactAdapter(this, new ArrayList<Contact>(), null);
        list.setAdapter(adapter);
        new ContactLoadTask(this, this, true).execute();
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        adapter.setContacts((ArrayList<Contact>) contacts);
        adapter.notifyDataSetChanged();
    }

    public void onDone(View view) {
        List<Contact> checked = adapter.getSelectedContacts();
        // Every checked contact gets the same URI, written one by one by lookup key.
        for (Contact contact : checked) {
            ContactUtils.setCustomRingtone(this, contact.getLookupKey(), getIntent().getData());
        }
        // The confirmation toast appears only when at least one contact was written.
        if (!checked.isEmpty()) {
            Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
        }
        // RESULT_OK is returned even with nothing checked; leaving through up navigation finishes
        // without setting a result, so the caller sees RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
