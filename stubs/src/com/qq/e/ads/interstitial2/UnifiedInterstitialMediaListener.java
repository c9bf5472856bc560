// Stand-in for the GDT ad SDK's com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener
// (video events; the stand-in's placeholder ad is no video, so none are sent).
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialMediaListener {
    void onVideoInit();
    void onVideoLoading();
    void onVideoReady(long videoDuration);
    void onVideoStart();
    void onVideoPause();
    void onVideoComplete();
    void onVideoError(AdError error);
    void onVideoPageOpen();
    void onVideoPageClose();
}
