// Stand-in for Umeng share's com.umeng.socialize.UMShareAPI: whether a platform's app is
// installed, and a plain sign-in stand-in (getPlatformInfo) that fails when the app is not
// installed and otherwise answers with a user id and access token made up per call.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return DeviceConfig.isAppInstalled(platform.getPackageName(), activity);
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final boolean installed = isInstall(activity, platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!installed) {
                    listener.onError(platform, ACTION_GET_PROFILE,
                            new IllegalStateException(platform.getPackageName() + " is not installed"));
                    return;
                }
                Map<String, String> data = new HashMap<String, String>();
                data.put("uid", UUID.randomUUID().toString().replace("-", ""));
                data.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
                listener.onComplete(platform, ACTION_GET_PROFILE, data);
            }
        });
    }
}
