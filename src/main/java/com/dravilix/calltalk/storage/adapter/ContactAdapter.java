/*
 * Binds a list of Contact objects to RecyclerView rows, each with name, number, photo and a
 * checkbox, and keeps checked rows in a boolean array parallel to the list. Rows for hidden
 * contacts show none of these views. A contact without a number gets it from a background
 * NumberLoadTask, which stores the number on the Contact and fills the row only if the row still
 * shows that contact. getSelectedContacts reads the array to return the checked contacts.
 */
package com.dravilix.calltalk.storage.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.ContactImageLoader;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contacts.ContactUtils;
import com.dravilix.calltalk.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Contact> contacts;
	/**
	 * Indexed by list position; the constructor and setContacts rebuild it at the list's size,
	 * which also clears every check.
	 */
	private boolean[] checkedStates;
	private final Activity activity;
	/**
	 * A third of the screen height in pixels, set whenever a holder is created; a 1920-pixel-tall
	 * display gives 640.
	 */
	private int itemHeight;

	public ContactAdapter(Activity activity, List<Contact> contacts, ContactImageLoader contactImageLoader) {
		this.contacts = contacts;
		checkedStates = new boolean[contacts.size()];
		this.activity = activity;
	}

	/**
	 * Walks positions in order, so contacts come back in list order; with no checks the result is
	 * an empty list.
	 */
	public List<Contact> getSelectedContacts() {
		List<Contact> selectedContacts = new ArrayList<>();
		for (int i = 0; i < contacts.size(); i++) {
			if (checkedStates[i]) {
				selectedContacts.add(contacts.get(i));
			}
		}
		return selectedContacts;
	}


	@Override
	public int getItemCount() {
		return contacts.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the one layout, so a single view type is enough.
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Views are looked up by id on every bind because the holder is a plain ViewHolder that
		// caches none of them.
		View cachedView = holder.itemView;
		TextView name = cachedView.findViewById(R.id.textview_contact_name);
		TextView number = cachedView.findViewById(R.id.textview_contact_number);
		ImageView image = cachedView.findViewById(R.id.imageview_contact_image);
		CheckBox selectionCheckbox = cachedView.findViewById(R.id.selectionCheckbox);
		if (contacts.get(position) != null && contacts.get(position).isHidden()) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			params.height = itemHeight;


			image.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			number.setVisibility(View.GONE);
			selectionCheckbox.setVisibility(View.GONE);
		} else {

			// A number that is not yet known is fetched off the main thread; the row shows it only
			// when the task finishes, and no number until then. The tag tells the task which
			// contact the row shows now.
			number.setText("");
			number.setTag(contacts.get(position));
			if (contacts.get(position).getPhoneNumber() == null) {
				new NumberLoadTask(contacts.get(position), number).execute();
			}
			selectionCheckbox.setVisibility(View.VISIBLE);
			// Restores the stored state, since a recycled row may still show another position's
			// check.
			selectionCheckbox.setChecked(checkedStates[position]);
			image.setVisibility(View.VISIBLE);
			if (contacts.get(position).getDisplayName() != null) {
				name.setVisibility(View.VISIBLE);
				name.setText(contacts.get(position).getDisplayName());
				if (contacts.get(position).getPhoneNumber() != null) {
					number.setText(contacts.get(position).getPhoneNumber());
					number.setVisibility(View.VISIBLE);
				}

			} else {
				// With no display name only the number is shown, and only once it is known.
				name.setVisibility(View.GONE);
				if (contacts.get(position).getPhoneNumber() != null) {
					number.setText(contacts.get(position).getPhoneNumber());
					number.setVisibility(View.VISIBLE);
				}
			}
			if (contacts.get(position).getPhotoUri() != null) {

				image.setImageURI(contacts.get(position).getPhotoUri());

			} else {
				image.setImageResource(R.drawable.contact_ringtones_svg);
			}
			// If the photo URI yields no drawable, the placeholder is set instead.
			if (image.getDrawable() == null) {
				image.setImageResource(R.drawable.contact_ringtones_svg);
			}
			selectionCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the stored state rather than reading the box, then mirrors it onto
					// the box.
					checkedStates[position] = !checkedStates[position];
					selectionCheckbox.setChecked(checkedStates[position]);

				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		itemHeight = context.getResources().getDisplayMetrics().heightPixels / 3;
		View view = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_list_item_3, parent, false);
		return new RecyclerView.ViewHolder(view) {
		};
	}

	private class NumberLoadTask extends AsyncTask<Void, Void, Void> {


		private final Contact contact;
		private final TextView numberView;

		public NumberLoadTask(Contact contact, TextView numberView) {

			this.contact = contact;
			this.numberView = numberView;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String phoneNumber = ContactUtils.lookupPhoneNumber(activity, contact.getLookupKey());
			// Stored on the Contact itself, so later binds show it without a new lookup; a null
			// result leaves it null and the next bind starts another lookup.
			contact.setPhoneNumber(phoneNumber);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The lookup can return null; the row is then left as it was, as is a row rebound to
			// another contact meanwhile.
			if (contact.getPhoneNumber() != null && numberView.getTag() == contact) {
				numberView.setText(contact.getPhoneNumber());
				numberView.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Replaces the list and clears all checks; it calls no notify method, so refreshing the rows
	 * is left to the caller.
	 */
	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
		checkedStates = new boolean[contacts.size()];
	}
}
