/*
 * Static helpers that gather values about the device, the installed app and the network, plus one
 * that reads a value from the start page. getPageValue prefers the updated page on external
 * storage named by version.xml, otherwise reads the page packed in assets, then searches the text
 * with a regular expression. getUUID is the only method that keeps state, in a private
 * SharedPreferences file named by PREFS.
 */
package com.zendevo.tiyu20.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.zendevo.tiyu20.Constants;
import com.zendevo.tiyu20.UpdateInfo;
import com.zendevo.tiyu20.rlog.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * Name of the private preferences file holding the generated uuid.
     */
    private static final String PREFS = "DeviceInfo";

    /**
     * A `key:'value'` line of the start page in use: the updated www_&lt;CodeVer&gt; that version.xml names when it is
     * there, else the page shipped in assets/www. "" when the page has no such key.
     */
    public static String getPageValue(Context context, String key) {
        String content;
        try {
            InputStream is;
            File index = null;
            // version.xml is read from the same external directory that holds the updated page
            // folders.
            Version version = new ReadVersionXML().ReadXML(
                    Environment.getExternalStorageDirectory() + Constants.Ticai.PATH + "version.xml");
            // No version or an empty CodeVer leaves index null, which sends the read to the
            // bundled asset.
            if (version != null && !"".equals(version.getCodeVer())) {
                index = new File(Environment.getExternalStorageDirectory() + Constants.Ticai.PATH
                        + "www_" + version.getCodeVer() + "/" + Constants.Ticai.INDEX);
            }
            // An update folder named by version.xml but lacking the page file also falls back to
            // assets.
            if (index != null && index.exists()) {
                is = new FileInputStream(index);
            } else {
                is = context.getAssets().open("www/" + Constants.Ticai.INDEX);
            }
            // Collects the whole stream before decoding, so a UTF-8 character split across two
            // 1024-byte reads is decoded whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            content = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.w("DeviceInfo", "start page not readable: " + e);
            // A read failure gives the same empty result as a missing key, so callers cannot tell
            // them apart.
            return "";
        }
        // Pattern.quote makes the key literal, the lookbehind stops a match inside a longer word,
        // and the lazy group ends at the first closing quote; for key appId, "appId: 'abc'" yields
        // abc while "myappId: 'x'" is skipped, and only the first match counts.
        Matcher matcher = Pattern.compile("(?<!\\w)" + Pattern.quote(key) + ":\\s*'(.*?)'").matcher(content);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** versionName of the installed app */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** an id made at the first call and kept across runs */
    public static String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null result marks the first call; a stored value is returned unchanged on every later
        // call.
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /** the SIM's subscriber id, "" when there is none or it may not be read */
    public static String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null id becomes an empty string, and the SecurityException thrown without
            // phone-state permission gives the same.
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** the channel of the install */
    public static String getFirstSource(Context context) {
        // The value comes from Constants.Ticai, not from the device.
        return Constants.Ticai.CHANNEL_ID;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null with no active network, reported here as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 1 on Wi-Fi, 0 on another network, -1 without network */
    public static Integer getConn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Same checks as isNetWorkConnected, so -1 here matches false there.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type other than Wi-Fi, such as mobile data, gives 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /** logs the release the update check received */
    public static void WriteUpdateInfo(UpdateInfo info) {
        // The logged text is whatever toString of info returns, at debug level under the tag
        // update.
        AppLog.d("update", "release: " + info);
    }
}
