/*
 * Starts the download as soon as it is constructed. The constructor prepares a notification (with
 * its own channel on Android 8 and later) and the target file, then download hands the URL to the
 * xUtils HTTP client. The callbacks keep one notification in step with the transfer: shown at
 * start, updated with percentages, turned into a tap-to-install entry on success, and removed on
 * error or cancel. On success the package installer is also opened at once.
 */
package com.zendevo.tiyu20.jsbrigde;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zendevo.tiyu20.Constants;
import com.zendevo.tiyu20.R;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 下载 apk 到应用的下载目录（通知栏显示进度），完成后打开安装界面
 */
public class DownloadApk {

    /**
     * A single fixed id, so each update replaces the same notification, and a second download
     * shares it too.
     */
    private static final int NOTIFY_ID = 0x4150;

    private final Context mContext;
    private final NotificationManager manager;
    private final Notification.Builder builder;

    public DownloadApk(Context context, String url) {
        mContext = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Kept as a field and rebuilt on each notify, so later calls only change progress and
        // text.
        builder = new Notification.Builder(context);
        builder.setAutoCancel(true)
                .setContentTitle(context.getString(R.string.bridge_downloading))
                .setSmallIcon(Constants.Ticai.ICON)
                .setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package name doubles as the channel id; creating a channel that already exists
            // again is harmless.
            String channelId = context.getPackageName();
            manager.createNotificationChannel(new NotificationChannel(channelId, "zendevo", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(channelId);
        }

        // Lives under the external storage root, next to the www folder that Constants.Ticai.PATH
        // names.
        File root = new File(Environment.getExternalStorageDirectory() + "/data/data/.zendevo/download/");
        root.mkdirs();
        // Named after the URL's last path segment, so ".../files/app-release.apk" saves as
        // app-release.apk; a URL with no path falls back to download.apk.
        String name = Uri.parse(url).getLastPathSegment();
        download(url, new File(root, name != null ? name : "download.apk"));
    }

    private void download(String url, final File apkFile) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(apkFile.getPath());
        x.http().get(params, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
                manager.notify(NOTIFY_ID, builder.build());
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Progress is shown only when the server reports a length; current 3,000,000 of
                // total 12,000,000 shows 25%.
                if (total > 0) {
                    builder.setProgress((int) total, (int) current, false)
                            .setContentText((int) (current * 100 / total) + "%");
                    manager.notify(NOTIFY_ID, builder.build());
                }
            }

            @Override
            public void onSuccess(File file) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                // setProgress(0, 0, false) removes the bar, and the content intent lets a tap on
                // the notification reopen the installer later.
                builder.setProgress(0, 0, false)
                        .setContentTitle(mContext.getString(R.string.bridge_download_done))
                        .setContentText(mContext.getString(R.string.bridge_click_install))
                        .setContentIntent(PendingIntent.getActivity(mContext, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                manager.notify(NOTIFY_ID, builder.build());
                // Works from a non-activity context because the intent carries
                // FLAG_ACTIVITY_NEW_TASK.
                mContext.startActivity(intent);
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Removes the notification and appends the failure message to the toast text.
                manager.cancel(NOTIFY_ID);
                Toast.makeText(mContext, mContext.getString(R.string.bridge_download_failed) + throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                manager.cancel(NOTIFY_ID);
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
