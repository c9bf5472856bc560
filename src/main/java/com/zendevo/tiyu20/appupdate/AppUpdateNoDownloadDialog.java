/*
 * Offers to install an APK that is already on disk, while rotating short promotional texts in the
 * dialog. The install button hands the stored path to the system installer. The close icon
 * dismisses the dialog and asks the app's web page to show its newcomer panel. When texts is not
 * empty, a Timer thread posts each entry to a Handler every five seconds, and the handler splits
 * the entry into the two description views. The timer is cancelled in onStop and in close().
 * close() casts the context to an Activity, so the context must be one.
 */
package com.zendevo.tiyu20.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AppUpdateNoDownloadDialog extends Dialog {
    private final Context mContext;
    private final String title;

    private TextView titleView;
    private Button updateButton;

    private final String path;

    /**
     * Scheduling happens only in the constructor. Once onStop or close() cancels the timer, a
     * dialog shown again no longer rotates its texts.
     */
    private final Timer timer = new Timer();


    private final JSONArray texts;
    private TextView descriptionContent;
    private TextView descriptionBottom;
    private ImageView dialogCloseView;

    public AppUpdateNoDownloadDialog(Context context, String ver, String apkPath, JSONArray texts) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        this.title = "亲,新版" + ver + "已备好";
        this.path = apkPath;
        this.texts = texts;

        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.app_update_nodownload_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        descriptionContent = (TextView) findViewById(R.id.description_content);

        descriptionBottom = (TextView) findViewById(R.id.description_bottom);

        updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener(updateButtonClickListener);

        dialogCloseView = (ImageView) findViewById(R.id.dialog_close);
        dialogCloseView.setOnClickListener(dialogCloseViewClickListener);
        setCanceledOnTouchOutside(false);

        // 轮播说明文字，每条显示5秒
        if (texts.length() > 0) {
            // The period of 5000 × n ms equals one pass of run(), which sleeps five seconds after
            // each of the n entries. For example, 3 texts give 15 s per pass, so the next pass
            // starts as the previous one ends.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        for (int i = 0; i < texts.length(); i++) {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = texts.get(i);
                            // This runs on the Timer thread, so entries go through the Handler
                            // instead of touching the views directly.
                            mHandler.sendMessage(message);
                            TimeUnit.MILLISECONDS.sleep(5000);
                        }

                    }catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 0, 5000 * texts.length());
        }

    }

    private final View.OnClickListener updateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File installFile = new File(path);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", installFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(installFile), "application/vnd.android.package-archive");
            }
            // Launching the installer leaves the dialog open, and the text rotation keeps running.
            mContext.startActivity(intent);

        }
    };

    private final View.OnClickListener dialogCloseViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
            App.instance.getWebView()
                    .loadUrl("javascript:Global.showNewcomerActivityPanel()");
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog. That must
     * be the UI thread for these setText calls to be valid.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String text = msg.obj.toString();
                // Each entry is split on a literal '|', escaped for the regex. For example, "A|B"
                // puts A in the content view and B in the bottom view. An entry without '|' makes
                // texts[1] throw ArrayIndexOutOfBoundsException.
                String[] texts = text.split("\\|");
                descriptionContent.setText(texts[0]);

                descriptionBottom.setText(texts[1]);
            }
        }
    };

    @Override
    protected void onStop() { // dismissed by the back key as well as by close()
        super.onStop();
        this.timer.cancel();
    }

    public void close() {
        if(!((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppUpdateNoDownloadDialog.this.isShowing()) {
                        AppUpdateNoDownloadDialog.this.dismiss();
                    }
                }
            });
        }
        // The timer is cancelled even when the activity is finishing and the dismissal is skipped.
        this.timer.cancel();
    }
}
