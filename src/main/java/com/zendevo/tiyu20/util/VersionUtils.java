package com.zendevo.tiyu20.util;

import android.content.Context;

public class VersionUtils {

    /** 1 when v1 is newer than v2, -1 when older, 0 when equal; dotted numbers, missing parts count as 0 */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /** the leading digits of a version part ("4W" is 4) */
    private static int number(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /** the CodeVer of the start page in use */
    public static String getCurrentCodeVersion(Context context) {
        return DeviceInfo.getPageValue(context, "CodeVer");
    }
}
