// Stand-in for the GDT ad SDK's com.qq.e.ads.interstitial2.UnifiedInterstitialAD: a plain ad
// stand-in. loadAD with an empty position id ends in onNoAD; otherwise one placeholder ad is
// received and rendered (onADReceive, onRenderSuccess); show puts it in a dialog (onADOpened,
// onADExposure); a tap on it reports onADClicked; closing the dialog reports onADClosed.
// Callbacks run on the main looper.
package com.qq.e.ads.interstitial2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {

    private final Context context;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UnifiedInterstitialMediaListener mediaListener;
    private VideoOption videoOption;
    private boolean loaded;
    private Dialog dialog;

    public UnifiedInterstitialAD(Context context, String posId, UnifiedInterstitialADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Kept but never called in this stub, since the placeholder plays no video; the SDK sends
     * video events through it.
     */
    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /**
     * Stored but never applied in this stub, while the SDK uses it for video autoplay.
     */
    public void setVideoOption(VideoOption videoOption) {
        this.videoOption = videoOption;
    }

    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.length() == 0) {
                    listener.onNoAD(new AdError(4001, "empty position id"));
                    return;
                }
                loaded = true;
                listener.onADReceive();
                listener.onRenderSuccess();
            }
        });
    }

    /**
     * Shows a coloured text placeholder in a plain dialog, not the SDK's ad creative.
     */
    public void show() {
        if (!loaded || dialog != null) {
            return;
        }
        TextView ad = new TextView(context);
        ad.setText("AD " + posId);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF009688);
        ad.setGravity(Gravity.CENTER);
        ad.setMinHeight(400);
        ad.setMinWidth(600);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                listener.onADClosed();
            }
        });
        dialog.show();
        listener.onADOpened();
        listener.onADExposure();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        close();
        loaded = false;
    }
}
