/*
 * Drives the app's JavaScript bridge under Robolectric and checks what each call leaves behind:
 * the intent started for a share, the toast shown, the javascript: URL last loaded into the
 * WebView, and the requests StubServer recorded. Every test begins in start(), which empties
 * FileProvider's static root cache, starts StubServer, launches the app and takes the bridge
 * handle the tests call as the page would. install() registers a package with the shadow package
 * manager, so a test can run the same call before and after a platform app is present. Results
 * arrive asynchronously, so the tests poll with waitJs or received before asserting.
 */
package com.zendevo.tiyu20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.zendevo.stubserver.StubServer;
import com.zendevo.tiyu20.third.LoginResultActivity;
import com.zendevo.tiyu20.third.OneClickLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Share, third-party login, one-click login, push user: from the page's bridge. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// the WeChat SDK's classes carry no stack map frames (made for Android): Robolectric's instrumentation adds them

public class BridgeLoginShareTest {
    private App app;
    /**
     * The object whose methods stand in for the page's JavaScript calls into the app.
     */
    private JsObject page;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots in a static map, while each test has its own storage dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The reflected field is not public, so access checks are turned off; get(null) below
        // works only because the field is static.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        StubServer.start();
        // A fresh app per test, so started intents, toasts and loaded URLs from an earlier test
        // are not seen here.
        app = TestSupport.startApp();
        page = TestSupport.bridge(app);
    }

    /** A platform app on the device; WeChat with the signature its SDK checks for. */
    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Only this package gets signatures; every other package is installed with none.
        if ("com.tencent.mm".equals(pkg)) {
            // Reads the SDK's own class file from the test classpath; if the resource is absent
            // the stream is null and readAllBytes throws.
            InputStream in = BridgeLoginShareTest.class.getClassLoader()
                    .getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class");
            // ISO-8859-1 maps each byte to exactly one char, so the regex runs over the raw class
            // bytes; the greedy [0-9a-f]+ takes the whole hex run that follows the fixed prefix.
            Matcher m = Pattern.compile("308202eb[0-9a-f]+")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            // Fails here, before any share, if the class holds no such run.
            assertTrue(m.find());
            // The Signature(String) constructor parses the hex text into signature bytes.
            info.signatures = new Signature[]{new Signature(m.group())};
        }
        // From here to the end of the test the package answers package manager lookups as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent nextStarted() {
        // Removes and returns the oldest recorded started intent, or null when none is left, so
        // each call consumes one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    private String js() {
        // Page callbacks arrive as javascript: URLs, so the last loaded URL is what the app last
        // told the page.
        return TestSupport.lastUrl(app);
    }

    private boolean waitJs(String part) {
        // Most callers ignore the boolean and let the next assertEquals report a timeout as a
        // wrong value.
        return TestSupport.waitFor(() -> js().contains(part));
    }

    private static final byte[] PNG = "\u0089PNG\r\n\u001a\n\0\0\0\rIHDR".getBytes(StandardCharsets.ISO_8859_1);

    /** The picture the intent hands to the platform's app. */
    private byte[] streamed(Intent send) throws Exception {
        assertEquals("image/png", send.getType());
        // Reading the stream through the content resolver checks the file behind the URI, not just
        // that a URI was attached.
        return app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes();
    }

    @Test
    public void shareLinkAndPictureReachTheInstalledAppAndFailWithoutIt() throws Exception {
        install("com.tencent.mm");
        // Puts the picture where the IMAGE_DOMAIN/uploads URL below is served from, so the shared
        // image must hold exactly these bytes.
        Files.write(new File(StubServer.uploads(), "derby7.png").toPath(), PNG);
        page.wxfriend("Derby tonight", "Kick-off 20:00", "https://m.example/match/7",
                StubServer.IMAGE_DOMAIN + "/uploads/derby7.png");
        // Waiting for the callback first means the share intent has been started before it is
        // taken.
        waitJs("handleShareCallBack");
        Intent send = nextStarted();
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("Derby tonight", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Description and link are joined by a newline into one text extra; the subject carries
        // the title.
        assertEquals("Kick-off 20:00\nhttps://m.example/match/7", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(PNG, streamed(send));
        assertEquals("javascript:handleShareCallBack(\"weixin\",'1');", js());

        // This app is installed on top of the first one, which stays installed.
        install("com.sina.weibo");
        // The picture goes in as a base64 data: URL (NO_WRAP keeps it on one line), so no download
        // is involved.
        page.sharePic("sina", "Pic", "score card", "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP));
        // Waits on the platform name, not on handleShareCallBack, because the last URL already
        // holds handleShareCallBack from the first share and that wait would end at once.
        waitJs("\"sina\"");
        send = nextStarted();
        assertEquals("com.sina.weibo", send.getPackage());
        assertEquals("score card", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(PNG, streamed(send));
        assertEquals("javascript:handleShareCallBack(\"sina\",'1');", js());

        // No package for this platform was installed, and the image URL is empty.
        page.qq("t", "c", "https://m.example/x", "");
        waitJs("\"qq\"");
        // With the target app absent no intent is started, the callback carries '0' and a toast
        // reports the failure.
        assertNull(nextStarted());
        assertEquals("javascript:handleShareCallBack(\"qq\",'0');", js());
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thirdLoginToastsWithoutTheAppAndGoesOnWithIt() throws Exception {
        // No platform app is installed yet; these toasts are read right after the call with no
        // wait.
        page.weixinLogin();
        assertEquals("请安装最新微信客户端进行登录～", ShadowToast.getTextOfLatestToast());
        page.qqLogin();
        assertEquals("请安装最新QQ客户端进行登录～", ShadowToast.getTextOfLatestToast());
        // Unlike the two above, this one needs a wait: the page is sent to handleAccessOkLogin and
        // the failure toast is shown with it.
        page.sinaLogin();
        waitJs("handleAccessOkLogin");
        assertEquals("登录失败，请更换登录方式", ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        page.weixinLogin();
        waitJs("handleThirdLoginCallBack");
        // The callback must carry a JSON object with a uid of word characters; js() is the failure
        // message so a mismatch shows the actual URL.
        assertTrue(js(), js().matches("javascript:handleThirdLoginCallBack\\(\"weixin\",\\{.*\"uid\":\"\\w+\".*\\}\\);"));

        install("com.tencent.mobileqq");
        page.qqLogin();
        // Waits on "qqzone", which is the name this login reports under, because the previous URL
        // already contains handleThirdLoginCallBack.
        waitJs("\"qqzone\"");
        assertTrue(js().startsWith("javascript:handleThirdLoginCallBack(\"qqzone\",{"));
    }

    private void sim(int state) {
        // Sets the SIM state that the one-click login path sees through TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    /** The request the stub server got that holds the text (waits for it). */
    private static StubServer.Req received(String path, String text) {
        // A one-element array, because the lambda may only capture effectively final locals but
        // may still write into their contents.
        StubServer.Req[] got = new StubServer.Req[1];
        TestSupport.waitFor(() -> {
            for (StubServer.Req r : StubServer.received()) {
                // Every poll scans all recorded requests and a later match overwrites an earlier
                // one, so the last matching request wins; body and params are joined as text so
                // the search hits either.
                got[0] = r.path.equals(path) && (r.body + r.params).contains(text) ? r : got[0];
            }
            return got[0] != null;
        });
        // Stays null if waitFor returns without any request matching.
        return got[0];
    }

    @Test
    public void oneClickLoginExchangesTheTokenAtTheServer() {
        sim(TelephonyManager.SIM_STATE_READY); // Robolectric's default network is a connected one
        // The bridge starts OneClickLoginActivity and hands it the last login type.
        page.oneClickLogin("qq");
        Intent open = nextStarted();
        assertEquals(OneClickLoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("qq", open.getStringExtra("lastLoginType"));

        // Robolectric records started activities without launching them, so the test builds this
        // one from the recorded intent.
        OneClickLoginActivity oneClick = Robolectric.buildActivity(OneClickLoginActivity.class, open).setup().get();
        // The activity finishes once it has started LoginResultActivity, which is read next.
        TestSupport.waitFor(oneClick::isFinishing);
        Intent result = shadowOf(oneClick).getNextStartedActivity();
        assertEquals(LoginResultActivity.class.getName(), result.getComponent().getClassName());
        // getIntExtra yields 0 when the extra is absent, so an absent action fails here as well as
        // a different one.
        assertEquals(5, result.getIntExtra("action", 0));

        Robolectric.buildActivity(LoginResultActivity.class, result).setup();
        assertTrue(waitJs("handleOneClickLoginCallBack"));
        // The exchange request on /I/ must carry the token handed over in the intent.
        StubServer.Req exchange = received("/I/", result.getStringExtra("token"));
        assertEquals("mc.user.oauth2.phoneVerifyLogin", exchange.params.get("method"));
        assertEquals("tiyu20_android", exchange.params.get("client_id"));
        // The page gets one quoted string of exactly 32 lowercase hex characters.
        assertTrue(js(), js().matches("javascript:handleOneClickLoginCallBack\\('[0-9a-f]{32}'\\)"));
    }

    @Test
    public void oneClickLoginFallsBackToAccessOkLogin() {
        // no SIM: the SDK cannot verify, the page is sent to the other login
        sim(TelephonyManager.SIM_STATE_ABSENT);
        // Built without an intent, so no last login type reaches the activity.
        Robolectric.buildActivity(OneClickLoginActivity.class).setup();
        // Read with no wait: the fallback URL is already loaded when setup returns.
        assertEquals("javascript:handleAccessOkLogin()", js());

        // the server refuses the exchange (no login token)
        app.getWebView().loadUrl("about:blank");
        // The blank page loaded just before replaces the last URL, so the wait below cannot be met
        // by the previous handleAccessOkLogin; this intent has the action but no token.
        Robolectric.buildActivity(LoginResultActivity.class, new Intent().putExtra("action", 5)).setup();
        assertTrue(waitJs("handleAccessOkLogin"));
        assertEquals("登录失败，请更换登录方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerPushUserSendsItsJsonToThePushServer() throws Exception {
        page.registerPushUser("user-8812");
        StubServer.Req got = received("/core-push/push/v2/registerUser", "user-8812");
        // The push registration goes to its own host, distinct from the page's server.
        assertEquals("msg.sports.example", got.host);
        JSONObject json = new JSONObject(got.body);
        // The body is JSON carrying the app key and the app version.
        assertEquals("5f1a5a9846231291", json.getString("appKey"));
        assertEquals("3.2.1", json.getString("appVersion"));
        // Only the presence of this channel key inside channelCode_deviceId is checked, not its
        // device id.
        assertTrue(json.getJSONObject("channelCode_deviceId").has("1001"));
    }
}
