// Stand-in for the GDT ad SDK's com.qq.e.ads.banner2.UnifiedBannerView: a plain ad stand-in.
// loadAD with an empty position id ends in onNoAD; otherwise the view shows one placeholder ad
// and reports onADReceive and onADExposure; a tap on the ad reports onADClicked, a tap on its
// close mark onADClosed. Callbacks run on the main looper.
package com.qq.e.ads.banner2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {

    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UnifiedBannerView(Context context, String posId, UnifiedBannerADListener listener) {
        super(context);
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.length() == 0) {
                    listener.onNoAD(new AdError(4001, "empty position id"));
                    return;
                }
                TextView ad = new TextView(getContext());
                ad.setText("AD " + posId);
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(0xFF3F51B5);
                ad.setGravity(Gravity.CENTER);
                ad.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                TextView close = new TextView(getContext());
                close.setText(" X ");
                close.setTextColor(Color.BLACK);
                close.setBackgroundColor(0xFFFFC107);
                close.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClosed();
                    }
                });
                removeAllViews();
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                listener.onADReceive();
                listener.onADExposure();
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
