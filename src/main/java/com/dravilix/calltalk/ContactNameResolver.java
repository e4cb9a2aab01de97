/*
 * Looks up a phone number through ContactsContract.PhoneLookup and returns the first matching
 * contact's display name, falling back to the R.string.chat_call_hidden text for a null number, no
 * match, or any exception.
 */
package com.dravilix.calltalk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactNameResolver {
    public static String resolveContactName(Context context, String phoneNumber) {
        String contactName = context.getString(R.string.chat_call_hidden);
        if (phoneNumber != null) {
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = cr.query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Data.DISPLAY_NAME and Contacts.DISPLAY_NAME are the same column name, so
                    // this finds the one projected column.
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("contacts", "getContactName error: Phone number = " + phoneNumber, e);
                contactName = context.getString(R.string.chat_call_hidden);
            }
        }
        return contactName;
    }
}
