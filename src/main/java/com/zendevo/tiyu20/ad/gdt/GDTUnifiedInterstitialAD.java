/*
 * Loads a GDT interstitial ad and shows it once the SDK reports that it has rendered. fetchAd gets
 * an ad object through getInterstitialAD, which keeps one instance per posId and replaces it when
 * the static posId changes, then starts a load; onRenderSuccess then calls showAd. A failed load,
 * a close, leaving the app, the end of a video, a video error and the video page closing all lead
 * to closeAd. The static mContext and posId are shared by every instance, and posId must be set
 * before fetchAd.
 */
package com.zendevo.tiyu20.ad.gdt;

import android.content.Context;
import android.util.Log;

import com.zendevo.tiyu20.App;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

/**
 * 广点通插屏广告
 */
public class GDTUnifiedInterstitialAD implements UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {

    private static final String TAG = "GDTUnifiedInterstitialAD";

    public static Context mContext; //上下文

    public static String posId; //广告 posId

    private UnifiedInterstitialAD iad;
    private String iadPosId; //iad 所属的 posId

    /**
     * 拉取广告
     */
    public void fetchAd() {
        getInterstitialAD().loadAD();
    }

    private UnifiedInterstitialAD getInterstitialAD() {
        if (iad != null) {
            // With the same posId, one ad object serves repeated fetches and keeps its listeners
            // attached.
            if (posId.equals(iadPosId)) {
                return iad;
            }
        }
        // A different posId closes and destroys the old ad before a new one is made.
        if (iad != null) {
            iad.close();
            iad.destroy();
            iad = null;
        }
        if (iad == null) {
            iad = new UnifiedInterstitialAD(App.instance, posId, this);
            iadPosId = posId;
            // This object listens for both ad events and video-playback events.
            iad.setMediaListener(this);
        }
        // Video auto-play is limited to Wi-Fi, and the option is applied again on every call, also
        // when an existing ad is reused.
        VideoOption.Builder builder = new VideoOption.Builder();
        VideoOption option = builder.build();
        option = builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI).build();
        iad.setVideoOption(option);
        return iad;
    }

    //关闭弹出广告
    private void closeAd() {
        // iad is null only before the first fetchAd, since the code here never leaves it null
        // after creating it.
        if (iad != null) {
            iad.close();
        } else {
            Log.i(TAG, "广告尚未加载!");
        }
    }

    //展示广告
    private void showAd() {
        if (iad != null) {
            iad.show();
        } else {
            Log.i(TAG, "请先加载广告...");
        }
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(TAG, "AdErrorCode:" + error.getErrorCode() + ",AdErrorMsg:" + error.getErrorMsg());
        closeAd();
    }

    @Override
    public void onADReceive() {
        Log.i(TAG, "onADReceive");
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i(TAG, "onADClosed");
        closeAd();
    }

    @Override
    public void onADOpened() {
    }

    @Override
    public void onRenderSuccess() {
        // Showing waits for render success, not for onADReceive.
        showAd();
    }

    @Override
    public void onRenderFail() {
        closeAd();
    }

    @Override
    public void onADClicked() {
        Log.i(TAG, "onADClicked");
    }

    @Override
    public void onADLeftApplication() {
        Log.i(TAG, "onADLeftApplication");
        closeAd();
    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady(long l) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {
        // The ad closes when playback ends, without waiting for the user.
        closeAd();
    }

    @Override
    public void onVideoError(AdError adError) {
        closeAd();
    }

    @Override
    public void onVideoPageOpen() {

    }

    @Override
    public void onVideoPageClose() {
        closeAd();
    }

    @Override
    public void onVideoCached() {

    }

}
