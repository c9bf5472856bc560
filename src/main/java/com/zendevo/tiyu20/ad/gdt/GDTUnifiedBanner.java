/*
 * Shows a GDT banner in a non-focusable PopupWindow and closes it after a set time. The static
 * mContext, posId, gravity and bannerTime are shared by all instances and must be set before
 * fetchAd, because getBanner inflates from mContext and compares posId. fetchAd builds a fresh
 * popup through getBanner and starts a load. onADReceive shows the popup and arms a timer, and
 * either that timer or onADClosed tears it down through doCloseBanner.
 */
package com.zendevo.tiyu20.ad.gdt;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.R;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

/**
 * 腾讯广点通横幅广告
 */
public class GDTUnifiedBanner implements UnifiedBannerADListener {

    private static final String TAG = "GDTUnifiedBanner";

    public static Context mContext;  //上下文

    public static String posId;  //广告position

    //PopupWindow 显示位置
    public static int gravity;

    //显示时间 单位是毫秒
    public static long bannerTime;

    private PopupWindow mPopupWindow;
    private ViewGroup bannerContainer;
    private UnifiedBannerView bv;
    /**
     * Lets getBanner tell whether a change of posId needs a new view or the current one can be
     * kept.
     */
    private String bvPosId;  //bv 所属的广告position
    private Handler closeTimer;

    /**
     * 拉取广告
     */
    public void fetchAd() {
        // The popup stays hidden until the SDK calls onADReceive; if it calls onNoAD, the failure
        // is only logged.
        getBanner().loadAD();
    }

    /**
     * Every call inflates a new container and PopupWindow, replacing the ones held from earlier
     * calls; an earlier popup still showing is dismissed, and a banner kept for the same posId
     * moves into the new container.
     */
    private UnifiedBannerView getBanner() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        bannerContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.banner_layout, null);
        mPopupWindow = new PopupWindow(bannerContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(false);
        mPopupWindow.setContentView(bannerContainer);

        if (this.bv != null) {
            // When the slot is unchanged, the view leaves its old container first, because a View
            // that still has a parent can't be added to another one and addView would throw.
            if (posId.equals(bvPosId)) {
                ((ViewGroup) bv.getParent()).removeView(bv);
                bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
                return this.bv;
            }
        }

        // A live view gets here only when posId has changed, so it is detached and destroyed
        // before a new one is made.
        if (bv != null) {
            ((ViewGroup) bv.getParent()).removeView(bv);
            bv.destroy();
        }

        // The view is built with the application instance, while the container is inflated from
        // mContext.
        bv = new UnifiedBannerView(App.instance, posId, this);
        bvPosId = posId;
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    //横幅宽度为屏幕宽度，高度按 6.4:1 计算
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point outPoint = new Point();
        App.instance.getWindowManager().getDefaultDisplay().getSize(outPoint);
        // Example: a display 1080 px wide gives 1080 / 6.4 = 168.75, rounded to a height of 169
        // px.
        return new FrameLayout.LayoutParams(outPoint.x, Math.round(outPoint.x / 6.4f));
    }

    //关闭横幅广告
    private void doCloseBanner() {
        bannerContainer.removeAllViews();
        mPopupWindow.dismiss();
        if (bv != null) {
            bv.destroy();
            // Clearing bv makes the next getBanner create a new view instead of reusing a
            // destroyed one.
            bv = null;
        }
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(TAG, "AdErrorCode:" + error.getErrorCode() + ",AdErrorMsg:" + error.getErrorMsg());
    }

    @Override
    public void onADReceive() {
        Log.i(TAG, "onADReceive");
        //数据加载成功，调用PopWindow显示广告，bannerTime 后自动关闭
        mPopupWindow.showAtLocation(bannerContainer,gravity, 0, 0);
        // Binds to the calling thread's looper. The close fires bannerTime ms after display, even
        // if the user closed the banner first; a later display drops the earlier timer.
        if (closeTimer != null) {
            closeTimer.removeCallbacksAndMessages(null);
        }
        closeTimer = new Handler();
        closeTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                doCloseBanner();
            }
        }, bannerTime);
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i(TAG, "onADClosed");
        // After this bv is null, so when the pending timer later calls doCloseBanner it only
        // dismisses again and skips destroy.
        doCloseBanner();
    }

    @Override
    public void onADClicked() {
        Log.i(TAG, "onADClicked");
    }

    @Override
    public void onADLeftApplication() {
        Log.i(TAG, "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay() {
        Log.i(TAG, "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay() {
        Log.i(TAG, "onADCloseOverlay");
    }

}
