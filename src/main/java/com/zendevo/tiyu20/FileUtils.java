/*
 * Static helpers that check external storage state and file existence, and delete single files or
 * whole folder trees.
 */
package com.zendevo.tiyu20;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    public static boolean existSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /** deletes a file, or a folder with everything in it */
    public static boolean deleteDir(File dir) {
        // Children are deleted first because File.delete only removes an empty folder; the first
        // failure stops the walk and returns false, leaving the remaining entries in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteDir(new File(dir, child))) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a folder or a missing path instead of deleting anything.
        return file.isFile() && file.delete();
    }
}
