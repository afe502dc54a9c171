/*
 * Keeps one process-wide LRU cache of bitmaps keyed by URL, created lazily in the synchronized
 * getInstance. The capacity and each entry's size are both counted in KB, so eviction follows
 * pixel memory.
 */
package com.renvolia.framework.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One in-memory cache of downloaded images, keyed by URL and bounded to an eighth of the heap.
 */
public class BitmapCacheManager {

    private static BitmapCacheManager instance = null;

    private final LruCache<String, Bitmap> memoryCache;

    private BitmapCacheManager() {
        // An eighth of the maximum heap in KB; for example, a 256 MB heap gives 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCacheManager getInstance() {
        if (instance == null) {
            instance = new BitmapCacheManager();
        }
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, not replaced.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }
}
