/*
 * Prompts for an update, downloads the APK with xUtils and hands it to the system installer,
 * mirroring progress in a notification. The constructor builds the notification builder, manager
 * and channel, then the layout. The update button starts a visible download and switches the
 * dialog to its progress view. The bottom text, when getConn returns 1, asks a server whether to
 * auto-download and, if so, downloads with isInstall set to 0. That path skips progress and
 * installation. Every download outcome, and each of the other buttons, ends in close(). close()
 * casts the context to an Activity, so the context must be one.
 */
package com.zendevo.tiyu20.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.Constants;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.util.DeviceInfo;

import java.io.File;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppUpdateDialog extends Dialog {

    private final String title;
    private final String updateDescription;
    private final String downloadUrl;
    private final String path;
    private final String accessToken;
    private TextView titleView;
    private Button updateButton;
    private TextView updateDescriptionView;
    private TextView bottomTextView;
    private TextView backgroundDownload;
    private NumberProgressBar numberProgressBar;
    private DownloadApkGifView downloadApkGif;
    private Context mContext;
    /**
     * A value of 1 means the download callbacks update progress and launch the installer. The
     * bottom-text path sets it to 0, which makes the same callbacks do neither.
     */
    private int isInstall = 1;
    private NotificationManager manager;
    private Notification.Builder builder;

    public AppUpdateDialog(Context context, String downloadUrl, String path, String updateDescription, String ver, String accessToken) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        // mContext must be assigned before this call, because the notification builder and the
        // system service are both obtained from it.
        createNotification();
        this.mContext = context;
        this.downloadUrl = downloadUrl;
        this.path = path;
        this.updateDescription = updateDescription;
        this.title = "澳客新版本 V" + ver;
        this.accessToken = accessToken;

        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.app_update_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touches outside the dialog do not dismiss it. Only the buttons or the download callbacks
        // close it.
        setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        updateDescriptionView = (TextView) findViewById(R.id.updateDescription);
        // The server's update description is rendered as HTML markup, not plain text.
        updateDescriptionView.setText(Html.fromHtml(updateDescription));

        bottomTextView = (TextView) findViewById(R.id.bottom_text);
        bottomTextView.setOnClickListener(bottomTextClickListener);

        backgroundDownload = (TextView) findViewById(R.id.background_download);
        backgroundDownload.setOnClickListener(backgroundDownloadClickListener);

        updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener(updateButtonClickListener);

        numberProgressBar = (NumberProgressBar) findViewById(R.id.number_progress);
        downloadApkGif = (DownloadApkGifView) findViewById(R.id.download_apk_gif);

    }



    /**
     * Called from the download progress callback with a whole-number percent.
     */
    public void setProgress(int mProgress) {
        numberProgressBar.setProgress(mProgress);

    }

    private final View.OnClickListener bottomTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The autoUpload query is made only when getConn returns 1. For any other value the
            // click just closes the dialog.
            Integer conn = DeviceInfo.getConn(mContext);
            if (conn == 1){
                RequestParams params = new RequestParams("https://mp.sportsfeed.example/user/info/autoUpload");
                params.addQueryStringParameter("access_token", accessToken);
                x.http()
                        .get(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                try {
                                    JSONObject object = new JSONObject(s);
                                    int code = object.getInt("code");
                                    if (code == 0) {
                                        boolean info = object.getBoolean("info");
                                        // Only a response with code 0 and info true starts the
                                        // quiet download. Any other reply, or a parse error, is
                                        // swallowed silently.
                                        if (info == true) {
                                            // Set before download() so that every callback of this
                                            // download skips the progress display and the
                                            // installer.
                                            isInstall = 0;
                                            download(downloadUrl,path);
                                        }
                                    }

                                } catch (Exception e) {

                                }

                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {
                                Toast.makeText(mContext, "调用失败：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();

                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });

            }
            // Runs immediately after the request is queued, so the dialog closes whatever the
            // server replies. A download started afterwards still runs its callbacks.
            close();


        }
    };

    private final View.OnClickListener backgroundDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only hides the dialog. A download already started is not cancelled and keeps
            // updating the notification.
            close();
        }
    };

    private final View.OnClickListener updateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the download, then replaces the button, description and bottom text with the
            // progress bar, the animation and the background-download link.
            download(downloadUrl,path);
            updateButton.setVisibility(View.GONE);
            numberProgressBar.setVisibility(View.VISIBLE);
            downloadApkGif.setVisibility(View.VISIBLE);
            updateDescriptionView.setVisibility(View.GONE);
            bottomTextView.setVisibility(View.GONE);
            backgroundDownload.setVisibility(View.VISIBLE);

        }
    };

    private void download(String url, final String path) {
        RequestParams params = new RequestParams(url);
        // With auto-rename the saved name may differ from path, so the installer uses the File
        // passed to onSuccess rather than path.
        params.setSaveFilePath(path);
        params.setAutoRename(true);
        x.http()
                .post(params, new Callback.ProgressCallback<File>() {


                    @Override
                    public void onWaiting() {

                    }

                    @Override
                    public void onStarted() {

                        Log.d("zendevo", "conn...");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean b) {
                        if (isInstall == 1) {
                            // Example: total 20,000,000 and current 5,000,000 give a rate of 0.25,
                            // so 25%. If total is 0, the division yields Infinity or NaN, which
                            // the int cast turns into Integer.MAX_VALUE or 0.
                            double rate = 1.0 * current / total;

                            double multiply = rate * 100;
                            int progress = (int)multiply;//当前下载百分比
                            // The notification bar uses the raw byte counts cast to int, while its
                            // text shows the percent.
                            builder.setProgress((int) total,(int)current,false) .setContentText((int)multiply+"%");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The same id is used on every update, so one notification is
                                // replaced in place. onSuccess later reuses the id to turn it into
                                // the finished notice.
                                manager.notify(R.layout.notification_item,builder.build());
                            }
                            setProgress(progress);
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        if (isInstall == 1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            }
                            builder.setContentTitle("下载完成");
                            builder.setContentText("点击安装");

                            // Tapping the finished notification reopens the installer.
                            // FLAG_UPDATE_CURRENT replaces the intent of any earlier PendingIntent
                            // with the same request code.
                            builder.setContentIntent(PendingIntent.getActivity(App.instance, R.layout.notification_item,intent,PendingIntent.FLAG_UPDATE_CURRENT));
                            manager.notify(R.layout.notification_item,builder.build());
                            mContext.startActivity(intent);

                        }
                        // Closing the dialog and showing the newcomer panel happen for quiet
                        // downloads too, not only when the installer is launched.
                        close();

                        App.instance.getWebView()
                                .loadUrl("javascript:Global.showNewcomerActivityPanel()");
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        // The dialog closes first, then the error is logged and shown as a toast.
                        close();
                        Log.d("zendevo", String.valueOf(throwable.getMessage()));
                            Toast.makeText(mContext, "下载失败！" + throwable.getMessage(), Toast.LENGTH_SHORT).show();


                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        close();
                    }

                    @Override
                    public void onFinished() {
                        // xUtils calls onFinished after success, error or cancel, so close() runs
                        // twice. The isShowing check in close() makes the second call do nothing.
                        close();
                    }
                });
    }
    private void createNotification() {
        builder = new Notification.Builder(mContext);
        builder.setAutoCancel(true)
                .setContentTitle("正在下载")
                .setSmallIcon(Constants.Ticai.ICON)
                .setShowWhen(true);
        manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);



        // From Android O a notification must name a channel. The package name serves as the
        // channel id, and low importance is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 如果这里用IMPORTANCE_NONE就需要在系统的设置里面开启渠道，
            // 通知才能正常弹出
            String channelId = mContext.getPackageName();
            String channelName = "zendevo";
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
    }



    /**
     * Can be called from download callbacks: dismissal is posted to the UI thread, skipped when
     * the activity is finishing, and guarded by isShowing so repeated calls do nothing.
     */
    public void close() {
        if(!((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppUpdateDialog.this.isShowing()) {
                        AppUpdateDialog.this.dismiss();
                    }
                }
            });
        }
    }
}
