/*
 * Serializable holder for one phone contact: lookup key, phone number, display name, photo and a
 * hidden flag, filled through setters after the no-argument constructor. The photo goes in and out
 * as a Uri but is stored as its string form, and null passes through unchanged in both directions.
 */
package com.dravilix.calltalk.model;

import android.net.Uri;

import java.io.Serializable;

public class Contact  implements Serializable {
    private String lookupKey;
    private String phoneNumber;
    private String displayName;
    /** Kept as text, because Uri is not Serializable. */
    private String photoUri;
    private boolean hidden;

    public Contact() {
    }



    public String getLookupKey() {
        return lookupKey;
    }


    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Parses the stored string on every call, so each call returns a new Uri object.
     */
    public Uri getPhotoUri() {
        return photoUri == null ? null : Uri.parse(photoUri);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri == null ? null : photoUri.toString();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
