/*
 * Hosts the start page in a full-screen WebView with a splash image laid over it, and exposes a
 * JsObject to the page as androidobj. onCreate picks the start page, appends any url extra, starts
 * and binds WsService and registers the broadcast receiver. onDestroy unregisters the receiver and
 * unbinds the service. Other classes reach the WebView through the static instance. webViewThread
 * and loadURL post JavaScript or hash routes to the UI thread, and hideSplashScreen removes the
 * overlay.
 */
package com.zendevo.tiyu20;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：加载起始页的WebView，页面通过androidobj调用本地方法
 */
public class App extends BaseActivity {
    /**
     * Set in onCreate and never cleared, so it can still point at a destroyed activity;
     * LaunchActivity checks isDestroyed for that reason. JsObjectManager and AvatarActivity call
     * back into the page through it.
     */
    public static App instance;
    public static List<ImageItem> mDataList = new ArrayList<ImageItem>();
    private WebView webView;
    private View splash;
    private WsBroadcastServer wsBroadcastServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Must run before setContentView, because Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout layout = new FrameLayout(this);
        webView = new WebView(this);
        WebViewActivity.setSettings(webView.getSettings());
        webView.addJavascriptInterface(new JsObject(this), "androidobj");
        webView.setWebViewClient(new WebViewClient());
        layout.addView(webView);
        ImageView splashView = new ImageView(this);
        splashView.setImageResource(Constants.Ticai.ICON);
        splashView.setBackgroundColor(Color.WHITE);
        splash = splashView;
        // Added after the WebView so it is drawn on top of it until hideSplashScreen hides it.
        layout.addView(splash);
        setContentView(layout);

        // 起始页：版本未变且更新完整时用更新后的页面，否则用assets中的页面
        UpdateService updateService = new UpdateService(this);
        String page = updateService.isDeleteOldPath(this) && updateService.updatedSuccess()
                ? updateService.getCurrentStartPagePath() : "file:///android_asset/www/" + Constants.Ticai.INDEX;
        String url = getIntent().getStringExtra("url");
        // The url extra is appended as it is: with page ".../index.html" and extra "#/news" that
        // route loads. With no extra the bare start page loads.
        webView.loadUrl(url == null ? page : page + url);

        // 推送服务
        startService(new Intent(this, WsService.class));
        // The shared connection object is used so that onDestroy can unbind with the same
        // instance.
        bindService(new Intent(this, WsService.class), BackgroundServiceConnection.getInstance(), Context.BIND_AUTO_CREATE);
        wsBroadcastServer = new WsBroadcastServer(this);
        wsBroadcastServer.doRegisterReceiver();
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * WebView calls must run on the UI thread, so JavaScript coming from bridge or network
     * callbacks is posted there; js is a full "javascript:..." URL.
     */
    public void webViewThread(final String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    public void loadURL(String route) {
        // Changes only the location hash, so the already loaded start page switches route without
        // a reload.
        webViewThread("javascript:window.location.hash='" + route + "';");
    }

    public void hideSplashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splash.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; the activity handles Back only when that
        // history is empty.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        wsBroadcastServer.unRegisterReceiver();
        unbindService(BackgroundServiceConnection.getInstance());
        super.onDestroy();
    }
}
