/*
 * Callback that receives a whole list of Contact objects in a single call.
 */
package com.dravilix.calltalk.model;

import java.util.List;

public interface ContactsCallback {
    void onContactsLoaded(List<Contact> contacts);

}
