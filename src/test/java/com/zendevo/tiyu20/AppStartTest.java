/*
 * Robolectric tests of app start-up, with the stub server started once per class. The first covers
 * a cold launch through LaunchActivity into App, with the route appended to the page URL and the
 * splash staying up until the bridge's wanpu is called. The second covers a route that arrives
 * while a main screen is already running. Before each test external storage is mounted and the
 * static App.instance is cleared.
 */
package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.zendevo.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the main-screen instance an earlier test may have left, so each test starts
        // without one.
        App.instance = null;
    }

    @Test
    public void launcherOpensMainScreenWithRouteAndWanpuHidesSplash() {
        // The route can be overridden with the "route" system property; the expected page URL
        // below is built from the same value, so the assertions follow the override.
        String route = System.getProperty("route", "#pushproject/42");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent().putExtra("url", route)).setup().get();
        // The launcher forwards to App and finishes itself instead of keeping its own screen.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(App.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        App app = Robolectric.buildActivity(App.class, next).setup().get();
        ShadowWebView web = shadowOf(app.getWebView());
        // The splash is taken to be the WebView's sibling at index 1 in their shared parent.
        View splash = ((ViewGroup) app.getWebView().getParent()).getChildAt(1);
        System.out.println("page loaded: " + web.getLastLoadedUrl());
        System.out.println("bridge bound: " + web.getJavascriptInterface("androidobj"));
        System.out.println("splash shows: " + (splash.getVisibility() == View.VISIBLE));
        assertEquals("file:///android_asset/www/index.html" + route, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, splash.getVisibility());

        ((JsObject) web.getJavascriptInterface("androidobj")).wanpu();
        // The effect of wanpu on the splash is checked only after the main looper has run its
        // queued tasks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("splash shows after wanpu(): " + (splash.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void notificationRouteGoesToTheRunningMainScreen() {
        App app = TestSupport.startApp();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent().putExtra("url", "#gamewebview/7")).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With a main screen already running, the route is applied as a hash change on its WebView
        // rather than as a fresh page load.
        assertEquals("javascript:window.location.hash='gamewebview/7';", TestSupport.lastUrl(app));
        // The launcher still starts an activity, but that intent carries no url extra, since the
        // route was already delivered.
        assertEquals(null, shadowOf(launch).getNextStartedActivity().getStringExtra("url"));
    }
}
