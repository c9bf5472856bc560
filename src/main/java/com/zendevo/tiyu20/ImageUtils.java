package com.zendevo.tiyu20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /** decodes the picture at path, sampled down so its longer side is at most about 800 px; null when it cannot be decoded */
    public static Bitmap createBitmap(Context context, String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int w = options.outWidth;
            int h = options.outHeight;
            double ratio = 0;
            if (w >= 800 || h >= 800) {
                ratio = (double) Math.max(w, h) / 800;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = (int) ratio + 1;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
    }

    /** saves the bitmap as JPEG at quality 75; returns the path, or "" on failure */
    public static String saveToLocal(Bitmap bitmap, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
