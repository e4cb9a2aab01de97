/*
 * Shows contacts in a RecyclerView and lets the user pick a ringtone for each contact. Each bind
 * of a visible row queries the contacts provider for a custom ringtone to tint the edit icon. When
 * the contact has no number yet, the bind also starts a PhoneNumberLoadTask, which stores the
 * number on the shared Contact object. The edit icon and the edit text both call
 * openRingtonePicker, which routes by Android version to a document picker or to the in-app
 * ringtone list.
 */
package com.dravilix.calltalk.contacts.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.ContactImageLoader;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contactringtone.ui.ContactRingtoneScreen;
import com.dravilix.calltalk.contactringtone.ui.RingtoneListScreen;
import com.dravilix.calltalk.contacts.ContactUtils;
import com.dravilix.calltalk.model.Contact;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.ui.StoragePermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Serves as the context for provider queries and as the activity that starts the picker
     * screens.
     */
    private final Activity activity;
    private int itemHeight;
    private List<Contact> contacts;

    public ContactAdapter(Activity context, List<Contact> contacts, ContactImageLoader contactImageLoader) {
        this.contacts = contacts;
        activity = context;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * On Android Q and later the activity must be a ContactRingtoneScreen: the contact is stored
     * on it, and the system document picker for audio opens with request code 830, so the result
     * arrives in that activity's onActivityResult. Earlier versions open RingtoneListScreen with
     * the contact's _ID and name as extras, or StoragePermissionActivity when write storage
     * permission is missing.
     */
    private void openRingtonePicker(Activity activity, Contact contact) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((ContactRingtoneScreen) activity).selectedContact = contact;
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            activity.startActivityForResult(intent, 830);
        } else {
            Intent intent;
            if (PermissionChecker.hasWriteStoragePermission(this.activity)) {
                intent = new Intent(this.activity, RingtoneListScreen.class);
                intent.putExtra("contact_id", contact.getLookupKey());
                intent.putExtra("contact_name", contact.getDisplayName());
            } else {
                intent = new Intent(this.activity, StoragePermissionActivity.class);
            }
            this.activity.startActivity(intent);
        }
    }

    /**
     * Swaps the list without notifying the RecyclerView; rows show the new data only after a
     * notify call.
     */
    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        View view = viewHolder.itemView;

        TextView nameView = view.findViewById(R.id.textview_contact_name);
        TextView numberView = view.findViewById(R.id.textview_contact_number);
        ImageView imageView = view.findViewById(R.id.imageview_contact_image);
        ImageView ringEdit = view.findViewById(R.id.iv_ring_edit);
        TextView tvEdit = view.findViewById(R.id.tv_edit);

        // Hidden contacts keep their row but show none of its views.
        if (contacts.get(position) != null && contacts.get(position).isHidden()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.height = itemHeight;
            imageView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            numberView.setVisibility(View.GONE);
            ringEdit.setVisibility(View.GONE);
            tvEdit.setVisibility(View.GONE);
        } else {
            // A missing number is fetched in the background and written back onto the Contact, so
            // later binds of that row skip the lookup. Until then the row shows no number, and the
            // tag tells the lookup which contact the row shows now.
            numberView.setText("");
            numberView.setTag(contacts.get(position));
            // The task writes even a null result back, so a contact with no number stays null and
            // is looked up again on every bind.
            if (contacts.get(position).getPhoneNumber() == null) {
                new PhoneNumberLoadTask(contacts.get(position), numberView).execute();
            }
            tvEdit.setVisibility(View.VISIBLE);
            ringEdit.setVisibility(View.VISIBLE);
            // A stored custom ringtone tints the edit icon with the primary-light colour;
            // otherwise the icon is darkened by multiplying it with the black_12 colour.
            if (hasCustomRingtone(activity, contacts.get(position).getLookupKey())) {
                ringEdit.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimaryLight));
            } else {
                ringEdit.setColorFilter(ContextCompat.getColor(activity, R.color.black_12), PorterDuff.Mode.MULTIPLY);
            }

            imageView.setVisibility(View.VISIBLE);
            // A missing name hides the name view; in both cases the number view is filled only
            // once the contact has a number.
            if (contacts.get(position).getDisplayName() != null) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(contacts.get(position).getDisplayName());
                if (contacts.get(position).getPhoneNumber() != null) {
                    numberView.setText(contacts.get(position).getPhoneNumber());
                    numberView.setVisibility(View.VISIBLE);
                }
            } else {
                nameView.setVisibility(View.GONE);
                if (contacts.get(position).getPhoneNumber() != null) {
                    numberView.setText(contacts.get(position).getPhoneNumber());
                    numberView.setVisibility(View.VISIBLE);
                }
            }
            if (contacts.get(position).getPhotoUri() != null) {
                imageView.setImageURI(contacts.get(position).getPhotoUri());
            } else {
                imageView.setImageResource(R.drawable.contact_ringtones_svg);
            }
            // setImageURI can leave the view without a drawable when the photo cannot be loaded,
            // so the placeholder is set again.
            if (imageView.getDrawable() == null) {
                imageView.setImageResource(R.drawable.contact_ringtones_svg);
            }

            // The listeners look up the contact at click time, from whatever list the adapter then
            // holds at the position bound here.
            ringEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openRingtonePicker(activity, contacts.get(position));
                }
            });
            tvEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openRingtonePicker(activity, contacts.get(position));
                }
            });
        }
    }

    /**
     * Runs one contacts-provider query on every bind, matching the Contacts _ID against the key
     * the Contact stores. Returns true only when a row exists and its CUSTOM_RINGTONE is
     * non-empty; a null cursor or no match gives false, and the cursor is closed on each path.
     */
    public boolean hasCustomRingtone(Context context, String lookupKey) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactUtils.NAME_COLUMN, ContactsContract.Data.CUSTOM_RINGTONE
                }, ContactsContract.Data._ID + "=?",
                new String[]{
                        lookupKey
                }, "UPPER (" + ContactUtils.NAME_COLUMN + ") ASC");

        try {
            if (cursor != null && cursor.moveToFirst()) {
                String customRingtone = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));

                return !TextUtils.isEmpty(customRingtone);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * All rows share one layout, so a single view type is used.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        // A third of the screen height, e.g. 2400 px gives 800; recomputed for each new holder.
        itemHeight = context.getResources().getDisplayMetrics().heightPixels / 3;

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contactView = inflater.inflate(R.layout.contact_list_item_2, parent, false);
        // An empty anonymous subclass because RecyclerView.ViewHolder is abstract;
        // onBindViewHolder finds its views through itemView on each bind.
        return new RecyclerView.ViewHolder(contactView) {
        };
    }


    /**
     * Fetches one contact's number off the main thread and shows it in the given view once found,
     * if the view still shows that contact. Nothing changes when no number exists.
     */
    private class PhoneNumberLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The same object the adapter's list holds, so the number written here persists in that
         * list.
         */
        private final Contact contact;
        /**
         * The row's number view, whose tag marks the contact it currently shows.
         */
        private final TextView phoneView;

        public PhoneNumberLoadTask(Contact contact, TextView phoneView) {
            this.contact = contact;
            this.phoneView = phoneView;
        }

        @Override
        protected Void doInBackground(Void... entities) {
            // lookupPhoneNumber keeps the last number row of the contact, or null when there is
            // none.
            String number = ContactUtils.lookupPhoneNumber(activity, contact.getLookupKey());
            contact.setPhoneNumber(number);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A row rebound to another contact meanwhile is left alone.
            if (contact.getPhoneNumber() != null && phoneView.getTag() == contact) {
                phoneView.setText(contact.getPhoneNumber());
                phoneView.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(aVoid);
        }
    }
}
