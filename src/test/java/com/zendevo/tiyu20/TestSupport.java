package com.zendevo.tiyu20;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.zendevo.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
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

    /** Has the stub server answer a copy of its release with another version (tests set releaseFile back). */
    static void release(String ver) throws Exception {
        File copy = File.createTempFile("release", ".properties");
        Files.writeString(copy.toPath(), Files.readString(StubServer.releaseFile.toPath()).replaceFirst("(?m)^ver=.*$", "ver=" + ver));
        StubServer.releaseFile = copy;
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
