package com.dravilix.calltalk.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.TelephonyManager;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for helper methods to deal with contacts directly.
 */
public class ContactUtils {

    public static final String NAME_COLUMN = ContactsContract.Contacts.DISPLAY_NAME;
    // Handle change of photo columns
    private static final String PHOTO_COLUMN =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts.PHOTO_ID;

    /**
     * Hook for filtering the loaded contacts; currently returns the list unchanged.
     * @param context <code>Context</code>
     * @param contacts the loaded contacts
     * @return the filtered contacts
     */
    public static List<Contact> applyFilter(Context context, List<Contact> contacts) {
        return contacts;
    }

    /**
     * Loads all contacts that have a phone number, ordered by name.
     * @param context <code>Context</code>
     * @return {@link List} [{@link Contact}]
     */
    public static List<Contact> loadContacts(Context context) {
        final List<Contact> contacts = new ArrayList<>();
        final ContentResolver contentResolver = context.getContentResolver();
        // Sorting on the upper-cased name makes the order ignore case.
        final Cursor cursorContacts =
                contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                        null,
                        null,
                        null,
                        "UPPER (" + ContactUtils.NAME_COLUMN + ") ASC");
        Contact contact;
        String id;

        String displayName;

        // A null or empty cursor yields an empty list, never null.
        if (null != cursorContacts && !cursorContacts.isClosed() && cursorContacts.getCount() > 0) {
            while (cursorContacts.moveToNext()) {
                id = cursorContacts.getString(cursorContacts.getColumnIndex(
                        ContactsContract.Contacts._ID));
                displayName = cursorContacts.getString(cursorContacts.getColumnIndex(
                        ContactUtils.NAME_COLUMN));
                // HAS_PHONE_NUMBER is read as a string and parsed. Only rows with a value above 0
                // become contacts.
                if (Integer.parseInt(
                        cursorContacts.getString(cursorContacts.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    contact = new Contact();
                    // The contact's _ID is stored as its lookup key. lookupPhoneNumber and
                    // hasCustomRingtone query by _ID with this value.
                    contact.setLookupKey(id);
                    contact.setDisplayName(displayName);
                    contact.setHidden(false);
                    try {
                        // Uri.parse throws NullPointerException on a null column value, so a
                        // contact without a photo gets a null photo URI.
                        contact.setPhotoUri(Uri.parse(cursorContacts.getString(cursorContacts
                                .getColumnIndex(PHOTO_COLUMN))));
                    } catch (NullPointerException npe) {
                        contact.setPhotoUri(null);
                    }
                    contacts.add(contact);
                }
            }
        }
        if (null != cursorContacts && !cursorContacts.isClosed()) {
            cursorContacts.close();
        }
        applyFilter(context, contacts);
        return contacts;
    }

    /**
     * Looks up the display name of the contact with the given phone number.
     * @param context <code>Context</code>
     * @param number the phone number
     * @return the display name, or null if none was found
     */
    public static String lookupContactName(Context context, String number) {
        // Returns the display name of the first match, or null when nothing matches or the query
        // throws. The isClosed checks make the repeated closes harmless.
        Cursor cursor = null;
        String contactName = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                    null,
                    null,
                    null);

            if (null != cursor && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    contactName =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return contactName;
    }

    /**
     * contactId is a contact _ID. When the contact has several numbers, the loop keeps
     * overwriting, so the last row's number is returned. The result is null when there are none.
     */
    public static String lookupPhoneNumber(Context context, String contactId) {
        Cursor phoneCursor = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
                null,
                CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId},
                null);
        String phoneNumber = null;
        if (null != phoneCursor && !phoneCursor.isClosed()) {
            while (phoneCursor.moveToNext()) {
                phoneNumber =
                        phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            }
        }

        if (null != phoneCursor && !phoneCursor.isClosed()) {
            phoneCursor.close();
        }

        return phoneNumber;
    }


    public static String toInternationalNumber(String number, Context context) {
        // Any number containing "+" anywhere is returned unchanged, as is null.
        if (number != null && !number.contains("+")) {

            TelephonyManager manager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String countryCode = manager.getSimCountryIso();
            if (countryCode != null) {
                countryCode = getCountryCode(context, countryCode);
                // With an entry "1,us" and SIM country "us", "5550100" becomes "+15550100".
                // Without a matching entry the code is "", giving "+5550100".
                number = "+" + countryCode + number;
            }
        }
        return number;
    }

    /**
     * Returns the dialing code listed in the CountryCodes array for the given ISO country code,
     * or an empty string if there is none.
     */
    private static String getCountryCode(Context context, String isoCode) {
        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            // Each entry is "dialing code,ISO code". An entry without a comma makes entry[1] throw.
            // The ISO code is compared trimmed and case-insensitively.
            String[] entry = countryCodes[i].split(",");
            if (entry[1].trim().equalsIgnoreCase(isoCode.trim())) {
                return entry[0];
            }
        }
        return "";
    }

    /**
     * Sets the ringtone that plays for one contact; contactId is the contact's _ID, which Contact
     * keeps as its lookup key. Returns whether the contact was updated.
     */
    public static boolean setCustomRingtone(Context context, String contactId, Uri ringtoneUri) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        return context.getContentResolver().update(contactUri, values, null, null) > 0;
    }
}
