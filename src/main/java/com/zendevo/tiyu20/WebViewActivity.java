/*
 * Shows a web page whose address comes from the launching intent's "url" extra, with a title bar
 * that the "type" extra can hide. onCreate builds the views, applies setSettings, exposes a
 * JsObject to page scripts, loads the page, and then installs two clients. The chrome client
 * mirrors page titles into the bar. The view client routes each navigation: ordinary web links
 * load in place, marker links close the activity, and app schemes are handed to other activities.
 * A receiver registered at the end of onCreate and removed in onDestroy closes the page when the
 * home key is pressed. The back key walks the WebView history before it finishes the activity.
 */
package com.zendevo.tiyu20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendevo.tiyu20.util.UiUtils;

public class WebViewActivity extends BaseActivity {

    private ImageView  btnBack;
    private WebView webView;
    private TextView txtTitle;
    //1表示隐藏标题栏，其他值显示标题栏
    private int type=0;

    /**
     * Reacts only to the system close-dialogs broadcast whose "reason" extra equals "homekey", and
     * ignores every other reason. It steps back one history entry if it can, reloads, and
     * finishes. It reads webView, so it must not be registered before webView is assigned.
     */
    private final BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                    webView.reload();
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and only on API 26 and later when UiUtils reports the window
        // as translucent or floating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && UiUtils.isTranslucentOrFloating(this)) {
            UiUtils.fixOrientation(this);
        }
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because the platform
        // rejects the request once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        try {
            // A missing extra gives null, and Integer.parseInt(null) also throws
            // NumberFormatException. So both an absent value and a non-numeric value fall back to
            // 0, which shows the title bar.
            type = Integer.parseInt(getIntent().getStringExtra("type"));
        } catch (NumberFormatException e) {
            type=0;
        }
                //初始化控件
        if(type==1){
            // With type 1, btnBack and txtTitle are never looked up and stay null. For this reason
            // the chrome client checks type again before it touches txtTitle.
            RelativeLayout topMain = (RelativeLayout) findViewById(R.id.titleLayout);
            topMain.setVisibility(View.GONE);
        }else{
            btnBack = findViewById(R.id.back);
            txtTitle = findViewById(R.id.title);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            });
        }
        webView =  findViewById(R.id.webView);
        //设置Web视图属性
        setSettings(webView.getSettings());
        // Page scripts reach the JsObject through the global name "androidobj". It is added before
        // loadUrl so that the first page loaded can already use it.
        webView.addJavascriptInterface(new JsObject(this), "androidobj");
        //加载需要显示的网页
        webView.loadUrl(getIntent().getStringExtra("url"));
        //设置Web视图
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // When the bar is visible, the title is shown. If the title matches the fixed
                // literal below, the view steps back one entry, and only when history exists.
                if(type!=1){
                    txtTitle.setText(title);
                    if("\u7f51\u9875\u65e0\u6cd5\u6253\u5f00".equals(title)){
                        if(webView.canGoBack()){
                            webView.goBack();
                        }
                    }
                }
            }
        });

        // This is the same settings object that setSettings configured; the text size is added on
        // top of those settings.
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("kestrel", url);
                //以scheme开始的url,调取本地app
                String scheme = getIntent().getStringExtra("scheme");
                if(url.contains("wpa.b.qq.com")){
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    intent.setClass(WebViewActivity.this, NoTitleWebViewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // For http(s) addresses containing this host, the page still loads here, and
                    // the activity finishes itself 15000 ms later.
                    if (url.contains("ds.alipay.com")) {
                        view.postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 15000);
                    }
                    // The platform's default WebViewClient returns false here, so http and https
                    // links load inside this WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }else if(url.contains("backandroid")){
                    //返回app原生页面
                    webView.reload();
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    return true;
                }else if(url.contains("backurl")){
                    //返回url
                    String[] urlStr = url.split("#");
                    // The address must contain '#'. For "x#route#y", split gives
                    // ["x","route","y"], and only "route" is passed to App.instance.loadURL before
                    // this page closes.
                    String resultUrl = urlStr[1];
                    App.instance.loadURL(resultUrl);
                    webView.reload();
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    return true;
                }else if(url.contains("platformapi/startapp")||url.contains("weixin://")||url.contains("mqqwpa://im/chat")||scheme!=null&&url.contains(scheme)){
                    //alipay、微信、QQ或指定scheme的url,调起对应的APP
                    try{
                        // The address is parsed as an intent URI. Adding BROWSABLE and clearing
                        // the component and selector limits the target to activities that accept
                        // browsable links, instead of a component named inside the URI. Parse or
                        // launch failures are swallowed, and the method still returns true so that
                        // the WebView never loads the scheme itself.
                        Intent schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        schemeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        schemeIntent.setComponent(null);
                        schemeIntent.setSelector(null);
                        startActivity(schemeIntent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }catch (Exception ignored){ }
                    return true;
                }else{
                    // Here the host check applies to non-http addresses. The view loads the
                    // address explicitly and again finishes 15000 ms later.
                    if(url.contains("ds.alipay.com")){
                        view.loadUrl(url);
                        view.postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 15000);
                    }
                    if(url.startsWith("http")||url.startsWith("file")){
                        return true;
                    }else{
                        try {
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(it);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
                // Only the first branch reaches this line, so the WebView does not load that
                // address.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failing chat-scheme address is handed to another app with ACTION_VIEW. Any
                // other load error closes this activity.
                if(failingUrl.contains("mqqwpa://im/chat")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }else{
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });

        // The receiver is registered last, once webView exists, because onReceive dereferences
        // webView.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate. Loading is stopped and the WebView
        // destroyed before super.onDestroy runs.
        unregisterReceiver(mHomeKeyEventReceiver);
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * 对Web视图进行属性设置
     */
    static void setSettings(WebSettings webSettings) {
        //设置javaScript可用
        webSettings.setJavaScriptEnabled(true);
        //设置window.open()可用
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置可以访问系统文件
        webSettings.setAllowFileAccess(true);
        // Pages loaded from file addresses keep general file access, but they may not read other
        // file URLs or content from any other origin.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //设置默认字符编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        //设置可用DomStorage
        webSettings.setDomStorageEnabled(true);
        // Web SQL database storage is turned on alongside DOM storage.
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the WebView has history. With no history, the activity finishes
        // with the slide-right animation and the event still passes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
