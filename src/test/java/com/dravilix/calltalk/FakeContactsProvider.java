/*
 * In-memory contacts provider that Robolectric registers at the contacts authority so the app's
 * contact queries and ringtone writes reach it. Tests add rows with add and read them back with
 * row. The app's update calls set a row's ringtone field. Every query returns the same wide set of
 * columns. Phone lookups match by exact number, photo queries get nothing, and any other query
 * returns either all rows or the row whose id is the first selection argument.
 */
package com.dravilix.calltalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device's contacts for tests: rows a test adds, and the custom ringtones the app writes. */
public class FakeContactsProvider extends ContentProvider {
    public static class Row {
        public final String id, name, number;
        /**
         * Null until the app writes a custom ringtone through update, which may also set it back
         * to null.
         */
        public String ringtone;

        Row(String id, String name, String number) {
            this.id = id;
            this.name = name;
            this.number = number;
        }
    }

    /**
     * Kept in insertion order, which is the order every query returns, since sort order is
     * ignored.
     */
    public final List<Row> rows = new ArrayList<>();

    public static FakeContactsProvider install() {
        // Creates the provider and registers it under ContactsContract.AUTHORITY for the test's
        // application.
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public void add(String id, String name, String number) {
        rows.add(new Row(id, name, number));
    }

    public Row row(String id) {
        for (Row row : rows) {
            // Returns the first row with the id, so a later duplicate id is never found.
            if (row.id.equals(id)) return row;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // One column set serves every URI and ignores the projection, so callers find contact and
        // phone columns on the same row.
        String[] columns = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_URI,
                Contacts.CUSTOM_RINGTONE, Phone.NUMBER, Phone.CONTACT_ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        // A query asking for the photo column gets an empty cursor, so no contact has a photo.
        if (projection != null && Arrays.asList(projection).contains(ContactsContract.CommonDataKinds.Photo.PHOTO)) {
            return cursor; // no photos
        }
        String path = uri.toString();
        for (Row row : rows) {
            boolean match;
            // A phone lookup compares the URI's last segment with the stored number exactly;
            // "+12125550111" matches only the same string.
            if (path.startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
                match = row.number.equals(uri.getLastPathSegment());
            } else {
                // The selection text is ignored. With no arguments every row matches; otherwise
                // only the row whose id equals args[0] does.
                match = args == null || args.length == 0 || row.id.equals(args[0]);
            }
            if (match) {
                // Has-phone-number is always "1", the photo URI is null, and the contact id
                // repeats the row id.
                cursor.addRow(new Object[]{row.id, row.name, "1", null, row.ringtone, row.number, row.id});
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Looks the row up by the URI's last segment first, so ".../contacts/2" finds the row with
        // id "2".
        Row row = row(uri.getLastPathSegment());
        if (row == null && args != null && args.length > 0) row = row(args[0]);
        // Nothing matched, so the update reports zero rows changed.
        if (row == null) return 0;
        // A missing CUSTOM_RINGTONE key reads as null and clears the ringtone.
        row.ringtone = values.getAsString(Contacts.CUSTOM_RINGTONE);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
