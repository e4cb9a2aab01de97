/*
 * Runs on the thread that created the ContactImageLoader, since mainHandler is bound there. It
 * caches the drawable by number behind a soft reference, then calls back.
 */
package com.dravilix.calltalk;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

class PostResultTask implements Runnable {
    final Drawable drawable;
    private final ImageLoadTask imageLoadTask;
    PostResultTask(ImageLoadTask imageLoadTask, Drawable drawable) {
        this.imageLoadTask = imageLoadTask;
        this.drawable = drawable;
    }
    public void run() {
        imageLoadTask.loader.cache.put(imageLoadTask.number, new SoftReference<Drawable>(drawable));
        imageLoadTask.callback.onImageLoaded(drawable,imageLoadTask.number);
    }
}
