/*
 * Runnable queued on ContactImageLoader's background thread: it loads the photo for one number,
 * then posts the drawable, or the default one, to the loader's mainHandler as a PostResultTask.
 */
package com.dravilix.calltalk;

import android.graphics.drawable.Drawable;

class ImageLoadTask implements Runnable {
    final ContactImageLoader loader;
    final String number;
    final ContactImageLoader.Callback callback;
    ImageLoadTask(ContactImageLoader loader, String number, ContactImageLoader.Callback callback) {
        this.loader = loader;
        this.number = number;
        this.callback = callback;
    }
    public void run() {
        Drawable drawable = loader.loadContactPhotoByNumber(number);

        // Post the result back to the loader's handler thread
        loader.mainHandler.post(new PostResultTask(this,drawable));
    }

}
