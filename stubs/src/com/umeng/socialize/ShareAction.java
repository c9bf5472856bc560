// Stand-in for Umeng share's com.umeng.socialize.ShareAction: hands the content to the platform's
// app (an ACTION_SEND intent to its package; a picture, or a link's thumbnail, goes as a file
// shared through the app's FileProvider) and reports the outcome to the listener on the main
// looper, an error when the app is not installed. The content is prepared off the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.DeviceConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private BaseMediaObject media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        new Thread() {
            @Override
            public void run() {
                Intent intent = null;
                Exception error = null;
                try {
                    intent = buildIntent();
                } catch (Exception e) {
                    error = e;
                }
                final Intent built = intent;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (failure != null) {
                                throw failure;
                            }
                            activity.startActivity(built);
                            listener.onResult(platform);
                        } catch (Exception e) {
                            listener.onError(platform, e);
                        }
                    }
                });
            }
        }.start();
    }

    private Intent buildIntent() throws Exception {
        String packageName = platform.getPackageName();
        if (!DeviceConfig.isAppInstalled(packageName, activity)) {
            throw new IllegalStateException(packageName + " is not installed");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
        byte[] bytes = media instanceof UMImage ? ((UMImage) media).toByte()
                : ((UMWeb) media).getThumb() == null ? null : ((UMWeb) media).getThumb().toByte();
        if (bytes != null) {
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            if (type == null || !type.startsWith("image/")) {
                type = "image/jpeg";
            }
            File dir = new File(Environment.getExternalStorageDirectory(), "zendevo/share");
            dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + "." + type.substring(6));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, media instanceof UMWeb
                ? media.getDescription() + "\n" + ((UMWeb) media).toUrl() : media.getDescription());
        return intent;
    }
}
