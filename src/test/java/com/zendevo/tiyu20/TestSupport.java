package com.zendevo.tiyu20;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the app started as the launcher starts it, the page's bridge, waiting. */
final class TestSupport {
    private TestSupport() {
    }

    /** Starts the main screen on mounted storage, as on a device. */
    static App startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(App.class).setup().get();
    }

    /** The object the page calls as androidobj. */
    static JsObject bridge(App app) {
        return (JsObject) shadowOf(app.getWebView()).getJavascriptInterface("androidobj");
    }

    /** The last URL the main page loaded (javascript: calls included). */
    static String lastUrl(App app) {
        return shadowOf(app.getWebView()).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (true) or 20 s pass (false). */
    static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
