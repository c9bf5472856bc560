// Stand-in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTNativeExpressAd: one placeholder
// express ad. render builds the placeholder view at the slot's size (dp; a height of 0 is taken as
// two thirds of the width) and reports onRenderSuccess; showInteractionExpressAd puts it in a
// dialog (onAdShow); a tap reports onAdClicked; closing the dialog reports onAdDismiss.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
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

public class TTNativeExpressAd {

    /** Interaction type of a landing-page ad (4 would be an app download). */
    private static final int INTERACTION_TYPE_BROWSER = 2;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onAdDismiss();
        void onRenderFail(View view, String msg, int code);
        void onRenderSuccess(View view, float width, float height);
    }

    private final Context context;
    private final AdSlot slot;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private TextView view;
    private Dialog dialog;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setExpressInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Always gives 2, whatever the ad; the SDK reports the type of the ad it loaded.
     */
    public int getInteractionType() {
        return INTERACTION_TYPE_BROWSER;
    }

    /**
     * The listener is kept but never called in this stub, while the SDK reports download progress
     * through it for download ads.
     */
    public void setDownloadListener(TTAppDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Builds a coloured text placeholder at the slot's size, not the SDK's rendered ad content.
     */
    public void render() {
        final float width = slot.expressViewWidth;
        final float height = slot.expressViewHeight > 0 ? slot.expressViewHeight : width * 2 / 3;
        float density = context.getResources().getDisplayMetrics().density;
        view = new TextView(context);
        view.setText("AD " + slot.codeId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFFE91E63);
        view.setGravity(Gravity.CENTER);
        view.setWidth(Math.round(width * density));
        view.setHeight(Math.round(height * density));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(v, INTERACTION_TYPE_BROWSER);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRenderSuccess(view, width, height);
            }
        });
    }

    public void showInteractionExpressAd(Activity activity) {
        if (view == null || dialog != null) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                listener.onAdDismiss();
            }
        });
        dialog.show();
        listener.onAdShow(view, INTERACTION_TYPE_BROWSER);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
