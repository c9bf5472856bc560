package com.zendevo.tiyu20.ad.toutiao.config;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.zendevo.tiyu20.App;

/**
 * Holds the Pangle ad manager; the SDK is initialised on first use.
 */
public class TTAdManagerHolder {

    public static TTAdManager get() {
        if (TTAdSdk.getAdManager() == null) {
            TTAdSdk.init(App.instance.getApplicationContext());
        }
        return TTAdSdk.getAdManager();
    }
}
