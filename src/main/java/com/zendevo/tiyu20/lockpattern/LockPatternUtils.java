/*
 * Persists a gesture as the SHA-256 digest of its cell indices in gesture.key under the app's
 * files directory, and checks later attempts by hashing them the same way and comparing digests.
 * An empty or missing file means no pattern is set. Failures are absorbed: saving prints the stack
 * trace, checking returns false.
 */
package com.zendevo.tiyu20.lockpattern;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 手势密码工具：只在应用私有目录保存手势的 SHA-256 摘要
 */
public class LockPatternUtils {

    private static final String LOCK_PATTERN_FILE = "gesture.key";

    private final File mPatternFile;

    public LockPatternUtils(Context context) {
        mPatternFile = new File(context.getFilesDir(), LOCK_PATTERN_FILE);
    }

    public boolean savedPatternExists() {
        // File.length() is 0 for a missing file, so both a missing and an empty file report no
        // saved pattern.
        return mPatternFile.length() > 0;
    }

    public void saveLockPattern(List<Integer> pattern) {
        try {
            FileOutputStream fos = new FileOutputStream(mPatternFile);
            fos.write(patternToHash(pattern));
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean checkPattern(List<Integer> pattern) {
        try {
            // Sized from the file length, so a missing file gives an empty array and the
            // FileInputStream below throws, which returns false.
            byte[] stored = new byte[(int) mPatternFile.length()];
            FileInputStream fis = new FileInputStream(mPatternFile);
            int read = fis.read(stored);
            fis.close();
            // A short read fails the length test before the digests are compared.
            return read == stored.length && MessageDigest.isEqual(stored, patternToHash(pattern));
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] patternToHash(List<Integer> pattern) {
        byte[] cells = new byte[pattern.size()];
        for (int i = 0; i < cells.length; i++) {
            // Each cell 0..8 fits in one byte, so the pattern 0, 4, 8 is hashed as the three bytes
            // 0, 4, 8.
            cells[i] = (byte) pattern.get(i).intValue();
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(cells);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
