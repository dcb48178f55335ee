/*
 * Shows remote images in ImageViews without blocking the UI thread. loadImage checks the memory
 * cache; otherwise it puts an AsyncDrawable naming a BitmapWorkerTask into the view and runs the
 * task on the shared two-thread executor. The task reads the image file from ImageCache or
 * downloads it there, decodes it down toward the fetcher's size and stores it in memory. Back on
 * the UI thread it shows the bitmap only if the view still holds that same task. addImageCache
 * must be called first; without a cache nothing is ever loaded.
 */
package com.talvora.tvplay.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.talvora.tvplay.common.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from HTTP URLs into ImageViews in the background. A downloaded image is kept as a
 * file in the cache folder and decoded scaled down to about the requested size; decoded bitmaps
 * stay in the memory cache. A view that is bound again drops the load it was waiting for.
 */
public class ImageFetcher {

    private static final String TAG = "ImageFetcher";
    /**
     * Fade duration in milliseconds.
     */
    private static final int FADE_IN_TIME = 200;
    /**
     * Copy buffer for downloads: 8 KB.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private final Resources mResources;
    private final int mImageWidth;
    private final int mImageHeight;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;

    public ImageFetcher(Context context, int imageSize) {
        mResources = context.getResources();
        // Width and height both come from the one size, so images are requested square.
        mImageWidth = imageSize;
        mImageHeight = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager,
            ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
    }

    /**
     * With fade-in on, a loaded image fades in over a transparent start.
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    /**
     * Shows the image of the URL in the view: at once when it is in memory, else after a
     * background load. A null URL does nothing.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        String key = String.valueOf(data);
        // Without a cache every call misses memory, and the task then returns null.
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (bitmap != null) {
            // A pending load for this view is cancelled first, so it cannot replace the bitmap
            // shown here when it finishes.
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView, key);
            // The AsyncDrawable must be in the view before the task runs, since the task and later
            // loadImage calls find the task only through the view's drawable.
            imageView.setImageDrawable(new AsyncDrawable(imageView.getDrawable(), task));
            // The key is also passed as a parameter, but the task reads its own mKey.
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, key);
        }
    }

    private static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * True when a new load must start: the view waits for no load, or for one of another URL,
     * which is cancelled.
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // Same URL: the running task is kept and will fill the view.
            if (key.equals(task.mKey)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Any other drawable means no load is pending for the view.
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * The file cache first, then the network into the file cache; decoded to the fetcher's size.
     * Nothing is loaded once the cache is closed.
     */
    private Bitmap processBitmap(String url) {
        // getDiskCacheFile returns null once the cache is closed or when the folder can't be made;
        // either way nothing is read or downloaded.
        File file = mImageCache == null ? null : mImageCache.getDiskCacheFile(url);
        if (file == null) {
            return null;
        }
        // An empty file counts as missing, so it is downloaded again.
        if (!file.exists() || file.length() == 0) {
            if (!downloadUrlToFile(url, file)) {
                return null;
            }
        }
        return decodeSampledBitmapFromFile(file.getAbsolutePath(), mImageWidth, mImageHeight);
    }

    private static boolean downloadUrlToFile(String urlString, File file) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream out = null;
        // Bytes go to a .part file beside the target and are renamed only when complete, so the
        // final name never holds a partial image.
        File part = new File(file.getPath() + ".part");
        try {
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // Both timeouts are 10 seconds; a timeout throws an IOException, and the download then
            // returns false.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = urlConnection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closed before the rename so every byte is written; out is set to null so finally
            // does not close it twice.
            out.close();
            out = null;
            // A failed rename counts as a failed download.
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            // Removes the .part file on every exit; after a successful rename it no longer exists,
            // and the delete does nothing.
            part.delete();
        }
    }

    private static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth,
            int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        // The second pass decodes with the sample size Utilities.calculateInSampleSize picks for
        // the stored size and the requested size; a file that cannot be decoded gives null.
        options.inSampleSize = Utilities.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            // Layer 0 is transparent and layer 1 is the bitmap; startTransition fades from the
            // first to the second.
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap)
            });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Loads one URL for one view, which it holds weakly.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The URL this task loads; cancelPotentialWork compares it with new requests for the same
         * view.
         */
        private final String mKey;
        /**
         * Weak, so a task still running does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(ImageView imageView, String key) {
            mKey = key;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Skips all work if cancelled, or if the view was collected or now waits for another
            // task.
            if (!isCancelled() && getAttachedImageView() != null) {
                bitmap = processBitmap(mKey);
            }
            // The bitmap goes into memory even when the view no longer wants it, so a later
            // request for the URL is a memory hit.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToMemCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // Shown only if the view still holds this task's AsyncDrawable, so a rebound view
            // never gets a stale image.
            ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setImageBitmap(imageView, bitmap);
            }
        }

        /**
         * The view, while it still waits for this task.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = mImageViewReference.get();
            // Identity check: the view's drawable must name this very task; a collected view gives
            // null from getBitmapWorkerTask and fails the check.
            if (this == getBitmapWorkerTask(imageView)) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * Keeps showing what the view showed (its placeholder) while the task loads; it names the task.
     */
    private static class AsyncDrawable extends InsetDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Drawable shown, BitmapWorkerTask task) {
            // A copy made from the drawable's constant state keeps the old picture on screen, with
            // zero inset; a drawable without one is replaced by transparent.
            super(shown == null || shown.getConstantState() == null ? new ColorDrawable(Color.TRANSPARENT)
                    : shown.getConstantState().newDrawable(), 0);
            // Weak, so the view's drawable does not keep a finished task alive.
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return mTaskReference.get();
        }
    }
}
