/*
 * Builds the album list by scanning the external MediaStore image table and grouping rows by
 * BUCKET_ID, then caches the result in a per-Context singleton until a refresh is asked for. Each
 * row becomes an ImageItem appended to its bucket while the bucket's count is incremented
 * alongside, so count equals imageList.size() after a scan. decodeScaled is static and separate
 * from the cache: it reads the image bounds first, then decodes with a power-of-two sample so
 * adapters and the zoom screen get bitmaps near the size they display.
 */
package com.zendevo.tiyu20.jsbrigde.multiphotopicker.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageBucket;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's images from MediaStore and groups them by album (bucket).
 */
public class ImageFetcher {

    /**
     * Shared instance; replaced whenever getInstance gets another Context object, which also drops
     * the cached bucket list.
     */
    private static ImageFetcher instance;

    private final Context mContext;
    /**
     * Result of the last scan; null until getImagesBucketList first runs.
     */
    private List<ImageBucket> mBucketList;

    private ImageFetcher(Context context) {
        mContext = context;
    }

    public static synchronized ImageFetcher getInstance(Context context) {
        // Contexts are compared by reference, so any other Context object creates a new instance
        // whose first list request scans again.
        if (instance == null || instance.mContext != context) {
            instance = new ImageFetcher(context);
        }
        return instance;
    }

    /**
     * The albums in the order their first image comes from MediaStore; read again when refresh is
     * true or nothing was read yet.
     */
    public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (!refresh && mBucketList != null) {
            return mBucketList;
        }
        // LinkedHashMap keeps buckets in the order their first row was seen, which becomes the
        // order of the returned list.
        LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
        String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
        // A null cursor leaves the map empty, so an empty list is cached and returned rather than
        // null.
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String bucketId = cursor.getString(bucketIdIndex);
                    ImageBucket bucket = buckets.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        // The name is taken from the bucket's first row only; later rows with the
                        // same BUCKET_ID reuse it.
                        bucket.bucketName = cursor.getString(bucketNameIndex);
                        buckets.put(bucketId, bucket);
                    }
                    ImageItem item = new ImageItem();
                    item.imageId = cursor.getString(idIndex);
                    item.sourcePath = cursor.getString(dataIndex);
                    bucket.imageList.add(item);
                    bucket.count++;
                }
            } finally {
                // Closed in finally so a missing column reported by getColumnIndexOrThrow does not
                // leave the cursor open.
                cursor.close();
            }
        }
        // A new list is built per scan, so a list handed out earlier is not changed by a refresh.
        mBucketList = new ArrayList<ImageBucket>(buckets.values());
        return mBucketList;
    }

    /**
     * Decodes the file scaled down by a power of two so that its longer side is near maxSide.
     */
    public static Bitmap decodeScaled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles the sample while halving again still leaves the longer side at or above maxSide;
        // with side 1000 and maxSide 160 it stops at 4, giving 250 pixels.
        while (side / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
