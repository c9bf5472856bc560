package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The in-app pages the bridge opens, and WebViewActivity's URL routing. */
@RunWith(AppTestRunner.class)
public class WebViewTest {
    private App app;
    private JsObject page;

    @Before
    public void start() {
        app = TestSupport.startApp();
        page = TestSupport.bridge(app);
    }

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** A URL the page inside the activity asks to load, as the WebView hands it to its client. */
    private static boolean route(WebViewActivity activity, String url) {
        return shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    @Test
    public void webViewActivityShowsItsViewsAndLoadsTheUrl() {
        WebViewActivity activity = open(new Intent().putExtra("url", "https://m.example/news/3"));
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals("https://m.example/news/3", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("androidobj") instanceof JsObject);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.title) instanceof TextView);
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeOpensTheInAppPagesWithTheirExtras() {
        page.webview("https://m.example/a");
        Intent plain = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals("https://m.example/a", plain.getStringExtra("url"));
        assertEquals(R.anim.push_left_in, shadowOf(app).getPendingTransitionEnterAnimationResourceId());

        page.webview("https://m.example/b", "{\"type\":\"1\",\"scheme\":\"sportsapp://\"}");
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals("https://m.example/b", info.getStringExtra("url"));
        assertEquals("1", info.getStringExtra("type"));
        assertEquals("sportsapp://", info.getStringExtra("scheme"));

        page.payWebview("https://pay.example/order/9", "{}", "alipay");
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals("https://pay.example/order/9", pay.getStringExtra("url"));
        assertEquals("alipays://", pay.getStringExtra("scheme"));

        page.notitleWebview("https://m.example/c");
        Intent noTitle = shadowOf(app).getNextStartedActivity();
        assertEquals(NoTitleWebViewActivity.class.getName(), noTitle.getComponent().getClassName());
        WebViewActivity bare = Robolectric.buildActivity(NoTitleWebViewActivity.class, noTitle).setup().get();
        assertEquals(View.GONE, bare.findViewById(R.id.titleLayout).getVisibility());
        assertEquals("https://m.example/c", shadowOf(webView(bare)).getLastLoadedUrl());
    }

    @Test
    public void routingStartsAppsClosesAlipayPageAndHandsBackUrlToApp() {
        WebViewActivity activity = open(new Intent().putExtra("url", "https://pay.example/9")
                .putExtra("scheme", "sportsapp://"));
        String[] urls = {"alipays://platformapi/startapp?appId=20000067", "weixin://wap/pay?prepay=1",
                "mqqwpa://im/chat?chat_type=wpa&uin=12345", "sportsapp://pay/done?order=9"};
        for (String url : urls) {
            assertTrue(route(activity, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, started.getDataString());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        assertFalse(activity.isFinishing());

        assertFalse(route(activity, "https://ds.alipay.com/?scheme=alipays%3A%2F%2Fx"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.isFinishing());

        WebViewActivity back = open(new Intent().putExtra("url", "https://m.example/a"));
        assertTrue(route(back, "zendevo://backurl#pushproject/42"));
        assertTrue(back.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.location.hash='pushproject/42';", TestSupport.lastUrl(app));
        WebViewActivity home = open(new Intent().putExtra("url", "https://m.example/a"));
        assertTrue(route(home, "zendevo://backandroid"));
        assertTrue(home.isFinishing());
    }
}
