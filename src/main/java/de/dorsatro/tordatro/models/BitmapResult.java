/*
 * Pairs a bitmap with a flag telling whether it came from a cache; the one-argument constructor
 * sets that flag to false.
 */
package de.dorsatro.tordatro.models;

import android.graphics.Bitmap;

public class BitmapResult {
    public Bitmap bitmap;
    public boolean isFromCache;

    public BitmapResult(Bitmap bitmap) {
        this(bitmap, false);
    }

    public BitmapResult(Bitmap bitmap, boolean isFromCache) {
        this.bitmap = bitmap;
        this.isFromCache = isFromCache;
    }
}
