/*
 * Keeps one process-wide contact list behind a lazily created singleton, so screens can share
 * loaded contacts.
 */
package com.dravilix.calltalk.contacts;

import com.dravilix.calltalk.model.Contact;

import java.util.ArrayList;

public class ContactStore {

    private static ContactStore instance;
    private ArrayList<Contact> contacts;

    private ContactStore() {
        contacts = new ArrayList<>();
    }

    public static ContactStore getInstance() {
        if (instance == null) {
            instance = new ContactStore();
        }

        return instance;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Replaces the list reference; later getContacts calls return this same list object.
     */
    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

}
