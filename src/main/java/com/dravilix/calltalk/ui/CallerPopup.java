/*
 * Stores and reads the caller and announcement settings in the default shared preferences. show
 * records the incoming number and toasts the caller's name. The getters read pitch, rate and
 * repeat interval back, with fallbacks when nothing or a bad value is stored. All methods are
 * static and keep no fields, so the preferences file is the only shared state.
 */
package com.dravilix.calltalk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dravilix.calltalk.ContactNameResolver;
import com.dravilix.calltalk.R;

/**
 * Shows who is calling and keeps the caller's number, and reads the voice and repeat settings
 * that the announcer uses. Everything lives in the default shared preferences, where the settings
 * screens store it.
 */
public class CallerPopup {
    /**
     * Key for the number that show stores; getLastPhoneNumber returns an empty string until show
     * has run once.
     */
    private static final String LAST_PHONE_NUMBER = "last_phone_number";
    /** Level 9 is the engine's normal pitch and rate: (9 + 1) / 10 = 1.0. */
    private static final int NORMAL_LEVEL = 9;
    /**
     * Used when no repeat interval has been stored yet.
     */
    private static final int DEFAULT_REPEAT_INTERVAL = 2;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps the number for getLastPhoneNumber and shows the contact's name, or the number when
     * the contact is unknown.
     */
    public static void show(Context context, String phoneNumber) {
        // Stored before the name lookup. apply updates the in-memory preferences at once, so
        // getLastPhoneNumber sees the number straight away even though the disk write is
        // asynchronous.
        prefs(context).edit().putString(LAST_PHONE_NUMBER, phoneNumber).apply();
        String name = ContactNameResolver.resolveContactName(context, phoneNumber);
        // The resolver's hidden-caller string marks an unknown contact, so in that case the toast
        // falls back to the raw number.
        String caller = name.equals(context.getString(R.string.chat_call_hidden)) ? phoneNumber : name;
        Toast.makeText(context, context.getString(R.string.call_from) + " " + caller, Toast.LENGTH_LONG).show();
    }

    public static String getLastPhoneNumber(Context context) {
        return prefs(context).getString(LAST_PHONE_NUMBER, "");
    }

    public static int getPitchLevel(Context context) {
        return readLevel(context, R.string.pitch_key);
    }

    public static int getSpeechRateLevel(Context context) {
        return readLevel(context, R.string.speech_rate_key);
    }

    /** The voice screen's seek bars store their value as a string such as "14.0". */
    private static int readLevel(Context context, int keyId) {
        String stored = prefs(context).getString(context.getString(keyId), null);
        try {
            // The null check is needed because Float.parseFloat(null) throws NullPointerException,
            // which the catch below would not handle. The cast truncates, so "14.0" gives 14 and
            // "9.7" gives 9.
            return stored == null ? NORMAL_LEVEL : (int) Float.parseFloat(stored);
        } catch (NumberFormatException e) {
            return NORMAL_LEVEL;
        }
    }

    /** Seconds between repeated announcements, 1 to 4. */
    public static int getRepeatInterval(Context context) {
        return prefs(context).getInt(context.getString(R.string.repeat), DEFAULT_REPEAT_INTERVAL);
    }

    public static void setRepeatInterval(Context context, int seconds) {
        prefs(context).edit().putInt(context.getString(R.string.repeat), seconds).apply();
    }
}
