// Stand-in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTAdSdk: init makes the ad
// manager; getAdManager returns it (null before init).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdManager adManager;

    public static synchronized void init(Context context) {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
