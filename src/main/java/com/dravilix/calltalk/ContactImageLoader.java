package com.dravilix.calltalk;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/*
 Loads contact photos on a background thread and keeps the loaded drawables
 in a cache of soft references, keyed by phone number.
 */
public class ContactImageLoader {
    /**
     * Loads contact photos on a background thread and caches them by phone number.
     */
    private final Context context;
    private final Drawable defaultDrawable;

    // Used for already loaded images
    final HashMap<String, SoftReference<Drawable>> cache;

    // Used to invoke callback on the creating thread when an image finishes loading
    final Handler mainHandler;

    // Background thread loader
    private final LoaderThread loaderThread;

    public ContactImageLoader(Context context, Drawable defaultDrawable) {
        this.context = context;
        this.defaultDrawable = defaultDrawable;

        // Soft references let the garbage collector reclaim photos; a cleared entry counts as a
        // miss and is loaded again.
        cache = new HashMap<String, SoftReference<Drawable>>(256);
        // Binds to the constructing thread's looper, so callbacks and cache writes run on that
        // thread. That thread must have a Looper.
        mainHandler = new Handler();
        loaderThread = new LoaderThread();
        loaderThread.start();
        // getLooper waits until the thread has prepared its looper, so loadAsync can post at once.
        loaderThread.handler = new Handler(loaderThread.getLooper());
    }

    public interface Callback {
        void onImageLoaded(Drawable drawable, String number);
    }

    /**
     * The cache is only written on mainHandler's thread, so call this from that thread. A cache
     * hit is returned directly and the callback is not invoked.
     */
    public Drawable loadAsync(final String number, final Callback callback) {
        // Check if we've already cached it
        final Drawable drawable;
        SoftReference<Drawable> ref = cache.get(number);
        if (ref != null) {
            drawable = ref.get();
        } else {
            drawable = null;
        }

        if (drawable != null) {
            // It's in the cache
            return drawable;
        }

        // Not cached, or the drawable has been collected, so load it
        // at the front of the loader thread queue
        loaderThread.handler.postAtFrontOfQueue(new ImageLoadTask(this,number,callback));

        // Return a default drawable while they load
        return defaultDrawable;
    }

    /**
     * Its handler is assigned by the constructor, once the looper is prepared.
     */
    private class LoaderThread extends HandlerThread {
        public Handler handler;

        LoaderThread() {
            super("ContactImageLoader");
        }
    }

    // Loads the photo of the contact with the given lookup key
    public Drawable loadContactPhoto(String lookupKey) {
        // The lookup key is resolved to the current contact URI.
        Uri lookupUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(),
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
        // Both a missing contact and a contact without a photo give the default drawable.
        if (lookupUri == null)
            return defaultDrawable;
        InputStream inStream=  ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), lookupUri);
        if (inStream != null) {
            try (InputStream photo = inStream) {
                Drawable drawable = Drawable.createFromStream(photo, "contact_image");
                return drawable;
            } catch (IOException e) {
                return defaultDrawable;
            }
        }
        return defaultDrawable;
    }

    public Drawable loadContactPhotoByNumber(String number) {
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        // Only the first matching contact's lookup key is used. The cursor is closed on both the
        // match and the no-match path.
        Cursor cur = context.getContentResolver().query(phoneUri, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            String lookupKey = cur.getString(0);
            cur.close();
            return loadContactPhoto(lookupKey);
        }
        if (cur != null) {
            cur.close();
        }
        return defaultDrawable;
    }

}
