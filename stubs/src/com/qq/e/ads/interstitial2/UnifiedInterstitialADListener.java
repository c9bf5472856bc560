// Stand-in for the GDT ad SDK's com.qq.e.ads.interstitial2.UnifiedInterstitialADListener.
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onNoAD(AdError error);
    void onADReceive();
    void onADExposure();
    void onADClosed();
    void onADOpened();
    void onRenderSuccess();
    void onRenderFail();
    void onADClicked();
    void onADLeftApplication();
    void onVideoCached();
}
