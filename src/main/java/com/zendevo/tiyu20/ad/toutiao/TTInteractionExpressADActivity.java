/*
 * Shows a single interaction express ad for the ad unit id passed in the "codeId" intent extra,
 * and closes the activity as soon as the ad is no longer useful. onCreate creates the SDK's
 * TTAdNative and requests the ad. The load callback keeps the first ad in mTTAd, attaches its
 * listeners, records startTime and calls render(). Only onRenderSuccess calls
 * showInteractionExpressAd, so the ad is shown after it has rendered. A load error, an empty
 * result, a render failure, a click, a dismissal or a failed download each call finish(), and
 * onDestroy releases the ad.
 */
package com.zendevo.tiyu20.ad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.zendevo.tiyu20.ad.toutiao.config.TTAdManagerHolder;

import java.util.List;


public class TTInteractionExpressADActivity extends Activity {


    private TTAdNative mTTAdNative;

    private TTNativeExpressAd mTTAd;

    private Context mContext;
    /**
     * Set just before render(), so the two render log lines report the milliseconds from the
     * render request to its result.
     */
    private long startTime = 0;
    /**
     * Flips to true on the first download-progress callback and is never reset.
     */
    private boolean mHasShowDownloadActive = false;
    private TTAdDislike mTTAdDislike;







    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        initTTSDKConfig();
        String codeId = getIntent().getStringExtra("codeId");
        // The SDK receives a width of 300 dp and a height of 0. If the extra is missing, codeId is
        // null and goes to setCodeId unchanged.
        loadExpressAd(codeId, 300, 0);

    }


    /**
     * 创建TTAdNative对象并申请权限
     */
    private void initTTSDKConfig() {
        //创建TTAdNative对象
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this);
        //在合适的时机申请权限，此处仅为参考
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);

    }


    /**
     * 加载express广告
     */
    private void loadExpressAd(String codeId, int expressViewWidth, int expressViewHeight) {
        //创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight) //期望个性化模板广告view的size,单位dp
                .build();
        //请求广告，调用mTTAdNative对象的loadInteractionExpressAd方法
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // Any load error ends the activity, so nothing is left on screen.
                finish();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list also ends the activity. Otherwise mTTAd would stay null and
                // there would be nothing to render.
                if (ads == null || ads.size() == 0) {
                    finish();
                    return;
                }
                // Only the first ad is used, which matches setAdCount(1) in the request.
                mTTAd = ads.get(0);

                // Listeners are attached before render() so that the render result reaches
                // onRenderSuccess or onRenderFail.
                bindAdListener(mTTAd);
                startTime = System.currentTimeMillis();
                mTTAd.render();
            }
        });

    }


    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                finish();
            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onAdDismiss() {
                finish();

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - startTime));
                finish();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime));

                // The activity itself hosts the shown ad, so the activity must still be alive when
                // rendering succeeds.
                mTTAd.showInteractionExpressAd(TTInteractionExpressADActivity.this);
            }
        });
        // 仅下载类广告需要下载监听
        if (ad.getInteractionType() != 4) {
            return;
        }
        //下载监听
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                // A failed download closes the activity. Pause, finish and install leave it open.
                finish();

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }

            @Override
            public void onIdle() {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mTTAd is null when loading failed or returned nothing, so destroy() runs only for an ad
        // that was actually loaded.
        if (mTTAd != null) {
            mTTAd.destroy();
        }
    }
}
