/*
 * Bounds a string-keyed bitmap cache by memory: each entry weighs its pixel bytes in kilobytes, so
 * the constructor's max size counts kilobytes.
 */
package com.selmetia;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {
    final HowfarApplication application;

    BitmapLruCache(HowfarApplication application, int maxSize) {
        super(maxSize);
        this.application = application;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return bitmapSizeKb(key, value);
    }

    protected int bitmapSizeKb(String key, Bitmap value) {
        // Integer division rounds down, e.g. 400 row bytes times 300 rows is 120000 bytes, giving
        // 117.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

}
