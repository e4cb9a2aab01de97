/*
 * Loads the phone's contacts off the main thread and hands them to a ContactsCallback.
 * onPreExecute optionally shows a spinner the user cannot cancel, doInBackground fills the
 * contacts field through ContactUtils.loadContacts, and onPostExecute, back on the main thread,
 * dismisses the spinner and delivers the list. The contacts field is the only hand-off between the
 * two threads.
 */
package com.dravilix.calltalk.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.model.Contact;
import com.dravilix.calltalk.model.ContactsCallback;

import java.util.ArrayList;

public class ContactLoadTask extends AsyncTask<String, Void, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private ArrayList<Contact> contacts;
    private ContactsCallback callback;
    private boolean showProgress;

    public ContactLoadTask(Context context, ContactsCallback callback, boolean showProgress) {
        this.context = context;
        this.callback = callback;
        this.showProgress = showProgress;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The cast holds because loadContacts builds an ArrayList; any failure leaves contacts
            // null.
            contacts = (ArrayList<Contact>) ContactUtils.loadContacts(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        if (showProgress) {
            progressDialog.dismiss();
        }

        // An empty or failed load calls no callback at all, so the caller gets no signal for it.
        if (contacts != null && contacts.size() > 0) {
            callback.onContactsLoaded(contacts);
        }

    }

    @Override
    protected void onPreExecute() {
        if (showProgress && context != null) {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.text_loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
