/*
 * Caches decoded bitmaps in memory and maps image URLs to files in a cache folder.
 * findOrCreateCache hands out one instance per fragment manager, kept by a retained fragment, so
 * the memory cache survives activity recreation. Callers check memory first, then ask
 * getDiskCacheFile for a file they read or fill themselves. close turns off the file side only;
 * the memory side stays usable.
 */
package com.talvora.tvplay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two levels of bitmap cache: a memory LRU cache sized as a share of the app's memory, and a
 * folder of downloaded image files named by the hash of their URL. The memory cache is kept in a
 * retained headless fragment, so it outlives the activity being recreated.
 */
public class ImageCache {

    /**
     * Also the tag under which the retained fragment is found in the fragment manager.
     */
    private static final String TAG = "ImageCache";

    /**
     * Default memory budget of 5120 KB, in the same unit sizeOf counts in.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // KB

    private LruCache<String, Bitmap> mMemoryCache;
    private File mDiskCacheDir;

    /**
     * Settings of a cache: the folder for image files (under the app's cache folder) and the
     * memory cache size in KB.
     */
    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Sizes the memory cache as a share of the memory the app may use, e.g.
         * 0.1f of 64 MB gives 6553 KB.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            // maxMemory is in bytes; dividing by 1024 gives KB to match the unit of sizeOf.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        // The budget and each entry's size are both in KB, so the least recently used bitmaps are
        // evicted once their total passes memCacheSize.
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, 400*100/1024 = 39 KB;
                // anything under 1 KB counts as 1, so it still uses budget.
                int kb = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
        mDiskCacheDir = params.diskCacheDir;
    }

    /**
     * The cache kept by the manager's retained fragment, or a new one put there.
     */
    static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commit();
        }
        ImageCache imageCache = retainFragment.mCache;
        if (imageCache == null) {
            imageCache = new ImageCache(params);
            retainFragment.mCache = imageCache;
        } else {
            // A reused cache keeps its memory cache and size but takes the new params' folder,
            // which also reopens the file side after close.
            imageCache.mDiskCacheDir = params.diskCacheDir;
        }
        return imageCache;
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    void addBitmapToMemCache(String key, Bitmap bitmap) {
        // Puts only when the key is absent, so an existing entry is never replaced; null keys or
        // bitmaps, which LruCache rejects, are ignored.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * The file that holds, or is to hold, the image of a key; null once the cache is closed or
     * when its folder cannot be made.
     */
    synchronized File getDiskCacheFile(String key) {
        File dir = mDiskCacheDir;
        // mkdirs creates the folder and any missing parents on first use; if that fails, null is
        // returned.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, hashKeyForDisk(key));
    }

    /**
     * Stops using the file cache; the files stay for the next start.
     */
    synchronized void close() {
        // Later getDiskCacheFile calls return null, which makes the fetcher skip both file reads
        // and downloads.
        mDiskCacheDir = null;
    }

    static String hashKeyForDisk(String key) {
        try {
            // The file name is the 32-digit lowercase hex MD5 of the UTF-8 key, so any URL gives a
            // name made only of hex digits.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff gives the byte's unsigned value 0..255, printed as exactly two hex
                // digits, e.g. -1 gives ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the key's decimal hashCode, which may be negative and may be
            // the same for different URLs.
            return String.valueOf(key.hashCode());
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * A fragment without a view that survives configuration changes and carries the cache.
     */
    public static class RetainFragment extends Fragment {
        /**
         * Null until findOrCreateCache fills it; kept as long as this retained instance lives.
         */
        ImageCache mCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps this instance, and so its mCache, when the activity is recreated.
            setRetainInstance(true);
        }
    }
}
