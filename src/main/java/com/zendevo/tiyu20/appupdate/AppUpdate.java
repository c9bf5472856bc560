/*
 * Asks a release endpoint whether a newer build exists, and either prompts an update or tells the
 * app's web page to show its newcomer panel. The constructor builds a GET query from the app
 * version, device identifiers and channel constants, then sends it asynchronously. On success it
 * reads ver, downloadUrl, updateDescription and noDownloadDescriptions from the JSON. For a newer
 * version it marks the page, prepares an external-storage download folder and does one of two
 * things. If ticai.apk there already carries that exact version, it shows
 * AppUpdateNoDownloadDialog to install it. Otherwise it empties the folder and shows
 * AppUpdateDialog to download again.
 */
package com.zendevo.tiyu20.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.Constants;
import com.zendevo.tiyu20.FileUtils;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.zendevo.tiyu20.util.VersionUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate {

    /**
     * Must be an Activity: the success path casts it to check isFinishing() before showing either
     * dialog.
     */
    private final Context mContext;
    private JSONArray noDownloadDescriptions;
    private AppUpdateNoDownloadDialog noDownloadDialog = null;
    private AppUpdateDialog updateDialog = null;
    private String ver;
    private String path;


    /**
     * accessToken is not sent in this request. It is only handed to AppUpdateDialog.
     */
    public AppUpdate(Context context, final String accessToken) {
        this.mContext = context;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("https://as.sportsfeed.example/release/getver.php?");
        // Appended directly after '?', so it has to supply its own key=value pair. Every later
        // parameter starts with '&'.
        stringBuffer.append(Constants.Ticai.UPDATE);
        stringBuffer.append("&ver=" + DeviceInfo.getAppVersion(context));
        stringBuffer.append("&uuid=" + DeviceInfo.getUUID(context));
        stringBuffer.append("&channelid=" + Constants.Ticai.CHANNEL_ID);
        stringBuffer.append("&app_id=" + Constants.Ticai.WPAPP_ID);
        stringBuffer.append("&VersionNum=" + DeviceInfo.getAppVersion(context));
        stringBuffer.append("&udid=" + DeviceInfo.getUUID(context));
        stringBuffer.append("&imsi=" + DeviceInfo.getIMSI(context));
        stringBuffer.append("&firstsource=" + DeviceInfo.getFirstSource(context));



        HttpUtils httpUtils = new HttpUtils();
        String postUrl = stringBuffer.toString();
        // xUtils sends the request off the calling thread and delivers the callbacks later, so the
        // constructor returns before any dialog appears.
        httpUtils.send(HttpRequest.HttpMethod.GET,
                postUrl,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);

                            // getString and getJSONArray throw JSONException when a key is
                            // missing. In that case control jumps to the catch block, and neither
                            // a dialog nor the newcomer panel is shown.
                            ver = obj.getString("ver");

                            String downloadUrl = obj.getString("downloadUrl");
                            String updateDescription = obj.getString("updateDescription");
                            String appVersion = DeviceInfo.getAppVersion(mContext);
                            noDownloadDescriptions = obj.getJSONArray("noDownloadDescriptions");

                            String releaseVersion = DeviceInfo.getReleaseVersion();

                            // The update path needs both comparisons to return exactly 1. Any
                            // other result, for either the server version or the device release
                            // against "4.5", goes to the newcomer-panel branch.
                            if (VersionUtils.compareVersion(ver, appVersion) == 1 && VersionUtils.compareVersion(releaseVersion, "4.5") == 1) {

                                // The page is told a new version exists before it is known whether
                                // storage is available.
                                App.instance.getWebView()
                                        .loadUrl("javascript:Global.setVersion('true')");

                                if (FileUtils.existSDCard()) {
                                    String downloadPath = Environment.getExternalStorageDirectory() + "/data/data/.zendevo/download/";
                                    File root = new File(downloadPath);

                                    // A fixed file name lets the next check find a package
                                    // downloaded earlier.
                                    path = downloadPath + "ticai.apk";


                                    // A folder created just now cannot hold an old package, so the
                                    // reuse check runs only when the folder already existed.
                                    if (!root.exists()) {
                                        root.mkdirs();
                                    } else {
                                        if (FileUtils.fileIsExists(path)) {
                                            //已存在安装包的处理
                                            PackageManager pm = mContext.getPackageManager();
                                            // Returns null for a file that cannot be parsed, such
                                            // as a partial download. That case falls through to
                                            // cleanup and a fresh download.
                                            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);

                                            if (info != null) {
                                                String versionName = info.versionName;
                                                // The package is reused only when its versionName
                                                // matches the server's ver string exactly. For
                                                // example, "5.2" does not match "5.2.0".
                                                if (ver.equals(versionName)) {
                                                    noDownloadDialog = new AppUpdateNoDownloadDialog(mContext, ver, path, noDownloadDescriptions);
                                                    if(!((Activity) mContext).isFinishing()) {
                                                        noDownloadDialog.show();
                                                    }

                                                    // Returning here skips the folder cleanup below, so
                                                    // the ready package is not deleted.
                                                    return;
                                                }
                                            }
                                        }
                                        // Deletes every entry in the folder, including a stale
                                        // ticai.apk, before the new download. list() returns null
                                        // when the folder cannot be read.
                                        String[] children = root.list();
                                        if (children != null) {
                                            for (String aChildren : children) {
                                                FileUtils.deleteDir(new File(root, aChildren));
                                            }
                                        }
                                    }

                                    updateDialog = new AppUpdateDialog(mContext,
                                            downloadUrl, path, updateDescription, ver, accessToken);

                                    // Showing a dialog on a finishing activity's window fails, so
                                    // the prompt is skipped in that case.
                                    if(!((Activity) mContext).isFinishing()) {
                                        updateDialog.show();
                                    }

                                } else {
                                    // Without external storage the user only gets a toast, and no
                                    // download is attempted.
                                    Toast.makeText(mContext, "没有sd卡，下载失败！", Toast.LENGTH_SHORT).show();
                                }
                            } else {

                                // When there is no qualifying update, the page opens its newcomer
                                // panel instead.
                                App.instance.getWebView()
                                        .loadUrl("javascript:Global.showNewcomerActivityPanel()");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A network failure only produces a toast. The page is not told anything.
                        Toast.makeText(mContext, "e:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }
                });

    }



}
