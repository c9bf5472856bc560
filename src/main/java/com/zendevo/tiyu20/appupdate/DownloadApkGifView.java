package com.zendevo.tiyu20.appupdate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zendevo.tiyu20.R;

/**
 * Shows the downloading picture (a placeholder image) while the apk downloads.
 */
public class DownloadApkGifView extends ImageView {

    public DownloadApkGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.download_apk_gif_placeholder);
    }
}
