/*
 * Groups static helpers for the TV screens: splitting item lists into numbered pages of PAGE_COUNT
 * entries, decoding and resizing bitmaps, reading the screen width, and querying external storage.
 * The four paging methods share one algorithm and differ only in element type; each returns a new
 * map keyed by page number, counting up from base. decodeSampledBitmapFromResource and
 * calculateInSampleSize work as a pair: the first reads only the image bounds, asks the second for
 * a whole-number shrink factor, then decodes for real.
 */
package com.talvora.tvplay.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.talvora.tvplay.model.ItemInfo;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.model.TvAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Utilities {
    /**
     * Number of items on one page; every paging method cuts its list into chunks of this size.
     */
    public static final int PAGE_COUNT = 5;

    /**
     * Pages the list into a map from page number to sublist. Example: base 2 and 12 items give
     * pageCount 3, so keys 2, 3 and 4 hold 5, 5 and 2 items. An empty list gives an empty map, and
     * a null list throws.
     */
    public static Map<Integer, List<RecentInfo>> generateRecentMap(int base, List<RecentInfo> list) {
        Map<Integer, List<RecentInfo>> map = new HashMap<Integer, List<RecentInfo>>();
        int size = list.size();
        // Ceiling division adds one extra page when the size is not a multiple of PAGE_COUNT, so
        // 10 items give 2 pages and 11 give 3.
        int pageCount = size % PAGE_COUNT == 0 ? size / PAGE_COUNT :  size / PAGE_COUNT + 1 ;
        for (int i = base; i < (base +  pageCount); i ++) {      
           List<RecentInfo> subList = new ArrayList<RecentInfo>();
           for (int j = 0; j < PAGE_COUNT; j ++) {
                // Only the last page can be short, and this check stops at the end of the list
                // instead of reading past it. For page key i the items taken run from (i - base) *
                // PAGE_COUNT through that value plus PAGE_COUNT - 1.
                if ((i - base) * PAGE_COUNT + j < size) {
                    subList.add(list.get((i - base)* PAGE_COUNT + j));
                }    
           }
           // Each page is a new list, so changing it leaves the input list alone, though both hold
           // the same item objects.
           map.put(i, subList);
        }

        return map;
    }

    /**
     * Uses the same paging as generateRecentMap, here for app entries.
     */
    public static Map<Integer, List<TvAppInfo>> generateAppInfoMap(int base, List<TvAppInfo> list) {
        Map<Integer, List<TvAppInfo>> map = new HashMap<Integer, List<TvAppInfo>>();
        int size = list.size();
        int pageCount = size % PAGE_COUNT == 0 ? size / PAGE_COUNT :  size / PAGE_COUNT + 1 ;
        for (int i = base; i < (base +  pageCount); i ++) {      
           List<TvAppInfo> subList = new ArrayList<TvAppInfo>();
           for (int j = 0; j < PAGE_COUNT; j ++) {
                if ((i - base) * PAGE_COUNT + j < size) {
                    subList.add(list.get((i - base)* PAGE_COUNT + j));
                }    
           }
           map.put(i, subList);
        }

        return map;

    }
   
    /**
     * Uses the same paging, but the pages are typed as ItemInfo lists, which TvAppInfo entries fit
     * because TvAppInfo extends ItemInfo.
     */
    public static Map<Integer, List<ItemInfo>> generateItemInfoFromTvAppInfo(int base,
                                                                             List<TvAppInfo> list) {
        Map<Integer, List<ItemInfo>> map = new HashMap<Integer, List<ItemInfo>>();
        int size = list.size();
        int pageCount = size % PAGE_COUNT == 0 ? size / PAGE_COUNT :  size / PAGE_COUNT + 1 ;
        for (int i = base; i < (base +  pageCount); i ++) {      
           List<ItemInfo> subList = new ArrayList<ItemInfo>();
           for (int j = 0; j < PAGE_COUNT; j ++) {
                if ((i - base) * PAGE_COUNT + j < size) {
                    subList.add(list.get((i - base)* PAGE_COUNT + j));
                }    
           }
           map.put(i, subList);
        }

        return map;
    }
    /**
     * Uses the same paging for recent entries, with pages typed as ItemInfo lists.
     */
    public static Map<Integer, List<ItemInfo>> generateItemInfoFromTvRecentInfo(int base,
                                                                             List<RecentInfo> list) {

        Map<Integer, List<ItemInfo>> map = new HashMap<Integer, List<ItemInfo>>();
        int size = list.size();
        int pageCount = size % PAGE_COUNT == 0 ? size / PAGE_COUNT :  size / PAGE_COUNT + 1 ;
        for (int i = base; i < (base +  pageCount); i ++) {      
           List<ItemInfo> subList = new ArrayList<ItemInfo>();
           for (int j = 0; j < PAGE_COUNT; j ++) {
                if ((i - base) * PAGE_COUNT + j < size) {
                    subList.add(list.get((i - base)* PAGE_COUNT + j));
                }    
           }
           map.put(i, subList);
        }

        return map;
    }
     
    /**
     * Returns a whole-number shrink factor from the bounds that a bounds-only decode stored in
     * options. It stays 1 unless the image exceeds the requested size in either dimension. In that
     * case it divides one side by its requested size and rounds. Example: a 1920x1080 image with a
     * 480x270 request is wider than tall, so it takes 1080 / 270 = 4.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
    
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth); 
                 }    
           }

        return inSampleSize;
    }
    
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                   int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels, so the
        // factor is chosen before any full-size bitmap exists.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options); 
    }
    /**
     * Stretches the bitmap to exactly newWidth by newHeight, scaling each axis separately, so the
     * aspect ratio is not kept: going from 200x100 to 100x100 scales by 0.5 and 1.0. The filter
     * flag smooths the result.
     */
    public static Bitmap scaleBitmap(Bitmap icon, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        float iconscaleWidth = ((float) newWidth) / iconWidth;
        float iconscaleHeight = ((float) newHeight) / iconHeight;
        matrix.postScale(iconscaleWidth, iconscaleHeight);
        return Bitmap.createBitmap(icon, 0, 0, iconWidth, iconHeight, matrix, true);
    }

    public static int getScreenWidthPixels(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * True only when the given value exactly matches the current display width.
     */
    public static boolean isMatchWidthPixels(Context context, int widthPixels) {
        return (getScreenWidthPixels(context) == widthPixels);
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
    public static String getSdcardAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
   }
    /**
     * Compares against MEDIA_MOUNTED only, so a read-only mount reports false.
     */
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    public static boolean isSdcardCanWrite() {
       // Builds a File from the storage path and asks whether this process may write to that
       // directory.
       File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
       return sdcardDir.canWrite();
    }
}
