/*
 * Exercises the JsObject bridge methods the page calls, using Robolectric shadows for the package
 * manager, network, dialogs, toasts and popup windows. These cover ads, the wanpu start-up report,
 * avatar upload, APK and picture downloads, and device helpers. The stub server serves the
 * responses and records each request. Before each test the server is started, the main screen
 * launched and its bridge taken. Afterwards the brightness statics in Constants.Ticai are reset so
 * a night-mode level does not leak into later tests. Fake apps are registered through install, and
 * received finds what the app sent to the server by one parameter value.
 */
package com.zendevo.tiyu20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendevo.stubserver.StubServer;
import com.zendevo.tiyu20.ad.gdt.GDTUnifiedBanner;
import com.zendevo.tiyu20.ad.gdt.GDTUnifiedInterstitialAD;
import com.zendevo.tiyu20.ad.toutiao.TTInteractionExpressADActivity;
import com.zendevo.tiyu20.infomation.AvatarActivity;
import com.zendevo.tiyu20.rlog.AppConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Ads, wanpu, avatar, downloadApk, downloadPic, device helpers, as the page calls them. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BridgeDeviceTest {

    private App app;
    /**
     * The bridge of the running App, called directly as the page would call it.
     */
    private JsObject page;

    @Before
    public void start() throws Exception {
        StubServer.start();
        app = TestSupport.startApp();
        page = TestSupport.bridge(app);
    }

    @After
    public void brightnessBack() {
        // Static fields outlive the test instance, so the values changed by
        // nightModeLevelIsKeptByTheNextScreen are put back here.
        Constants.Ticai.PROGRESS_FLAG = -1;
        Constants.Ticai.PROGRESS = 255;
    }

    /** Installs a fake app whose activity answers the filter (default: its launcher). */
    private void install(String pkg, IntentFilter filter) {
        // A null filter means the package gets a plain launcher entry.
        if (filter == null) {
            filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The activity class name is made up; only the package and its filters matter to the
        // lookups under test.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        // The activity is added only once, so calling install again for the same package just adds
        // the new filter.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    private static void idle() {
        // Runs every task due now on the main looper; tasks delayed into the future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View group) {
        // Assumes the view's first child is a TextView, which is where the ad views under test put
        // their label.
        return ((TextView) ((ViewGroup) group).getChildAt(0)).getText().toString();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into the text "null", so equals and startsWith on
        // the result never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The latest request the stub server got with that parameter value. */
    private static StubServer.Req received(String param, String value) {
        StubServer.Req found = null;
        // Iterates a copy, since the server may still be adding requests while the scan runs.
        for (StubServer.Req r : new ArrayList<>(StubServer.received())) {
            // Keeps overwriting, so the last matching request wins; the result is null when none
            // matches.
            found = value.equals(r.params.get(param)) ? r : found;
        }
        return found;
    }

    @Test
    public void ttInteractionExpressAdShowsAndClosesItsActivity() {
        // The ad screen is requested as an activity, and the test builds it from the started
        // intent because Robolectric does not launch it by itself.
        page.TTInteractionExpressAD("945123");
        TTInteractionExpressADActivity ad = Robolectric.buildActivity(TTInteractionExpressADActivity.class, next()).setup().get();
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // The ad dialog's content shows "AD " followed by the code id.
        assertEquals("AD 945123", text(shown.findViewById(android.R.id.content)));
        shown.dismiss();
        idle();
        // Dismissing the ad dialog finishes its activity.
        assertTrue(ad.isFinishing());

        // no code id: the load fails and the screen goes away
        ad = Robolectric.buildActivity(TTInteractionExpressADActivity.class, new Intent().putExtra("codeId", "")).setup().get();
        // An empty code id makes the load fail, and the screen finishes without showing a dialog.
        idle();
        assertTrue(ad.isFinishing());
    }

    private ViewGroup banner() {
        idle();
        // The banner is shown in a PopupWindow, and the ad view is the first child of its content
        // view.
        return (ViewGroup) ((ViewGroup) shadowOf(app.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
    }

    @Test
    public void gdtBannerShowsAtTopAndClosesByTimerOrCloseMark() {
        // The arguments are the provider, the display time in milliseconds, the position and the
        // position id.
        page.fetchBannerAd("gdt", 5000, "top", "pos-7");
        assertEquals("AD pos-7", text(banner()));
        PopupWindow popup = shadowOf(app.getApplication()).getLatestPopupWindow();
        // The popup's gravity is read from the layout params of its content's root view.
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
        // Advancing the clock by the 5000 ms display time fires the close timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(popup.isShowing());

        page.fetchBannerAd("gdt", 60000, "bottom", "pos-8");
        banner().getChildAt(1).performClick(); // close mark
        // The close mark hides the popup before its 60000 ms timer runs out.
        assertFalse(shadowOf(app.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void gdtBannerFetchedAgainShowsInTheNewPopupOnly() {
        // The statics are set directly, so fetchAd runs without going through fetchBannerAd.
        GDTUnifiedBanner.mContext = app;
        GDTUnifiedBanner.posId = "pos-1";
        GDTUnifiedBanner.bannerTime = 60000;
        GDTUnifiedBanner ads = new GDTUnifiedBanner();
        ads.fetchAd();
        assertEquals("AD pos-1", text(banner()));
        PopupWindow first = shadowOf(app.getApplication()).getLatestPopupWindow();
        ads.fetchAd(); // the same position again
        assertEquals("AD pos-1", text(banner()));
        // Fetching again dismisses the earlier popup, so only one banner is ever shown.
        assertFalse(first.isShowing());
        GDTUnifiedBanner.posId = "pos-2";
        ads.fetchAd();
        // A changed position id is picked up by the next fetch from the same instance.
        assertEquals("AD pos-2", text(banner()));
    }

    @Test
    public void gdtInterstitialFetchShowsOneAd() {
        GDTUnifiedInterstitialAD.mContext = app;
        GDTUnifiedInterstitialAD.posId = "inter-3";
        new GDTUnifiedInterstitialAD().fetchAd();
        idle();
        assertEquals("AD inter-3", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)));
    }

    @Test
    public void wanpuReportsToTrackerOffersNewerVersionAndGivesInstallStates() throws Exception {
        // A connected Wi-Fi network, made the active one below.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // named as on a device
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        install("com.tencent.mm", null);
        ReflectionHelpers.setStaticField(AppConnect.class, "appConnectInstance", null); // a fresh process
        ReflectionHelpers.setStaticField(AppConnect.class, "isUpdate", true);

        Thread bridge = new Thread(page::wanpu); // the page calls on the WebView's bridge thread
        bridge.start();
        // The join makes sure wanpu has returned and queued all its main-thread work before the
        // loop drains it.
        bridge.join();
        List<String> calls = new ArrayList<>();
        // Runs main-looper tasks one at a time and records the page's last URL after each. Each
        // install-state call replaces the last URL, so only this sequence shows all three.
        for (ShadowLooper main = shadowOf(Looper.getMainLooper()); !main.isIdle(); calls.add(TestSupport.lastUrl(app))) {
            main.runOneTask();
        }
        assertEquals(View.GONE, ((ViewGroup) app.getWebView().getParent()).getChildAt(1).getVisibility());
        // Only the package installed above is reported as '1'; the others get '0'.
        assertTrue(calls.containsAll(List.of("javascript:LoginController.setThirdInstallData('weixin','1');",
                "javascript:LoginController.setThirdInstallData('qq','0');",
                "javascript:LoginController.setThirdInstallData('sina','0');")));

        // The update offer arrives after the report to the server has been answered, so the test
        // polls for the alert dialog.
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        StubServer.Req connect = received("type", "wapxconnect");
        assertEquals("3.2.1", connect.params.get("app_version"));
        // The network is reported in lower case, although its type name was set to "WIFI".
        assertEquals("wifi", connect.params.get("net"));
        // The offer's message begins with the release version and then the release description.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("有新版本(3.2.2)，是否下载？\n1. 新增赛事提醒"));
    }

    @Test
    public void wanpuOffersVersionTenOverNine() throws Exception {
        File release = StubServer.releaseFile;
        TestSupport.release("10.0"); // the app is 3.2.1
        ReflectionHelpers.setStaticField(AppConnect.class, "appConnectInstance", null);
        ReflectionHelpers.setStaticField(AppConnect.class, "isUpdate", true);
        try {
            Thread bridge = new Thread(page::wanpu);
            bridge.start();
            bridge.join();
            assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            // Compared as text, "10.0" would sort before "3.2.1"; this offer shows the versions
            // are compared as numbers.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("有新版本(10.0)"));
        } finally {
            // Restored in finally, because this class has no @After that resets the release file.
            StubServer.releaseFile = release;
        }
    }

    @Test
    public void avatarUploadsThePickedImageWithTheToken() throws Exception {
        page.avatar("tok-13");
        AvatarActivity avatar = Robolectric.buildActivity(AvatarActivity.class, next()).setup().get();
        // The picture-picker request; its intent is reused below to deliver the result.
        Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
        File png = new File(app.getFilesDir(), "face.png");
        // A 1200x900 PNG in the files directory stands in for the picture the user picks.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The upload runs in the background, so the test waits for the page callback.
        assertTrue(TestSupport.waitFor(() -> TestSupport.lastUrl(app).startsWith("javascript:Global.handleAvatarCallBack(")));
        // The upload request is found by the token passed to avatar.
        StubServer.Req upload = received("access_token", "tok-13");
        assertEquals("mc.user.info.uploadavatar", upload.params.get("method"));
        File sent = upload.files.get("upfile");
        assertTrue(sent.length() > 0);
        // The callback to the page includes the name of the file the server stored.
        assertTrue(TestSupport.lastUrl(app).contains(sent.getName()));
        assertTrue(avatar.isFinishing());

        // cancelling the pick closes the screen
        avatar = Robolectric.buildActivity(AvatarActivity.class, new Intent().putExtra("token", "t")).setup().get();
        // A cancelled pick sends no upload and finishes the screen.
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void downloadApkLeavesTheFileAndStartsTheInstallerOrToasts() throws Exception {
        page.downloadApk("https://as.sportsfeed.example/release/ticai.apk");
        assertTrue(TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = next();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a FileProvider content URI, not a file URI.
        assertEquals("com.zendevo.tiyu20.fileprovider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "data/data/.zendevo/download/ticai.apk");
        // The saved file must equal stubs/release/ticai.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/release/ticai.apk").toPath()), Files.readAllBytes(apk.toPath()));

        page.downloadApk("https://as.sportsfeed.example/release/missing.apk");
        // A file the server does not have ends in a toast that begins with the
        // bridge_download_failed string.
        assertTrue(TestSupport.waitFor(() -> toast().startsWith(app.getString(R.string.bridge_download_failed))));
    }

    @Test
    public void downloadPicLeavesTheFileOrToasts() throws Exception {
        byte[] jpg = "a picture to download".getBytes("UTF-8");
        // Placed in the server's uploads folder, which it serves under IMAGE_DOMAIN.
        Files.write(new File(StubServer.uploads(), "pic18.jpg").toPath(), jpg);
        File dir = new File(Environment.getExternalStorageDirectory(), "zendevo");
        page.downloadPic(StubServer.IMAGE_DOMAIN + "/uploads/pic18.jpg");
        // The toast names the target folder, with a trailing slash.
        assertTrue(TestSupport.waitFor(() -> toast().equals("图片已保存到" + dir + "/")));
        // The folder is expected to hold only the downloaded picture, so its first entry is
        // compared.
        assertArrayEquals(jpg, Files.readAllBytes(dir.listFiles()[0].toPath()));

        page.downloadPic(StubServer.IMAGE_DOMAIN + "/uploads/none.jpg");
        assertTrue(TestSupport.waitFor(() -> toast().equals("下载失败！")));
    }

    @Test
    public void callPhoneSettingsCloseAndExitStartWhatTheySay() {
        page.callPhone("");
        // An empty number only toasts; no activity is started.
        assertEquals("号码不能为空~", toast());
        page.callPhone("10086"); // the dialer, where the user places the call
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());
        page.gotoSetting();
        // gotoSetting opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
        page.closeWebView();
        // closeWebView finishes the main screen.
        assertTrue(app.isFinishing());

        System.setSecurityManager(new SecurityManager() { // keeps exit(0) from ending the test run
            // Every permission is allowed, so the manager can be removed again in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns exit into an exception that carries the status, so the test can check it.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page.exit();
            // Reached only if exit returned without calling System.exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, the bridge started the home screen.
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sendToQQAndStartAppOpenTheAppOrTellItIsMissing() {
        page.sendToQQ("12345");
        Intent wpa = next();
        // With no app able to open the chat link, WPAActivity toasts bridge_no_qq and finishes.
        assertTrue(Robolectric.buildActivity(WPAActivity.class, wpa).setup().get().isFinishing());
        assertEquals(app.getString(R.string.bridge_no_qq), toast());
        IntentFilter chat = new IntentFilter(Intent.ACTION_VIEW);
        chat.addCategory(Intent.CATEGORY_DEFAULT);
        // A filter for the chat link's scheme, so the same intent can resolve once this package is
        // installed.
        chat.addDataScheme("mqqwpa");
        install("com.tencent.mobileqq", chat);
        WPAActivity qq = Robolectric.buildActivity(WPAActivity.class, wpa).setup().get();
        // The chat link carries the number passed to sendToQQ as uin.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", shadowOf(qq).getNextStartedActivity().getDataString());

        page.startApp("weixin", "code-21");
        // startApp copies the code to the clipboard before trying to open the app.
        assertEquals("code-21", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        Intent start = next();
        Robolectric.buildActivity(StartAppActivity.class, start).setup();
        // While the app is not installed, the activity toasts the intent's tips extra.
        assertEquals(start.getStringExtra("tips"), toast());
        install("com.tencent.mm", null);
        StartAppActivity opened = Robolectric.buildActivity(StartAppActivity.class, start).setup().get();
        // Once the package is installed, its launcher is started and the helper activity finishes.
        assertEquals("com.tencent.mm", shadowOf(opened).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(opened.isFinishing());

        page.startApp("qq", "67890");
        // This kind routes the number in a qqNum extra instead.
        assertEquals("67890", next().getStringExtra("qqNum"));
    }

    @Test
    public void isInstallAnswersThePageInItsThreeForms() {
        install("com.tencent.mobileqq", null);
        install("com.eg.android.AlipayGphone", null);
        page.isInstall("QQ", "p1");
        // The two-argument form answers through ProjectDetailsController; the three-argument form
        // calls the named callback.
        assertEquals("javascript:ProjectDetailsController.showProjectDetailsOpenSheet('QQ','p1','true');", TestSupport.lastUrl(app));
        page.isInstall("alipay", "a1", "cb");
        assertEquals("javascript:cb('alipay','a1','true');", TestSupport.lastUrl(app));
        page.isInstall("sina", "a2", "cb");
        // An app that is not installed is answered with 'false'.
        assertEquals("javascript:cb('sina','a2','false');", TestSupport.lastUrl(app));
        // The one-argument form returns the answer as a string instead of calling the page.
        assertEquals("true", page.isInstall("qqpay"));
    }

    private void assertBrightness(int level) {
        // Brightness is stored as a fraction of 255, so level 100 becomes about 0.392; the
        // tolerance absorbs float rounding.
        assertEquals(level / 255f, app.getWindow().getAttributes().screenBrightness, 1e-4);
        // Opening another screen through the bridge checks that the new screen keeps the same
        // level.
        page.webview("https://legal.example/terms");
        WebViewActivity next = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        assertEquals(level / 255f, next.getWindow().getAttributes().screenBrightness, 1e-4);
    }

    @Test
    public void nightModeLevelIsKeptByTheNextScreen() {
        page.nightMode(100);
        assertBrightness(100);
        // The system brightness is set to 51, so the -1 mode below has a known value to follow.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        page.nightMode(-1); // the system's level
        assertBrightness(51);
        page.nightMode(0); // back to the app's own level
        assertBrightness(100);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void getDpiIsTheScreenDensityAndClickEventsReachAnalytics() {
        // The xxhdpi qualifier gives a density of 480 dpi, which getDpi returns as it is.
        assertEquals(480, page.getDpi());
        page.clickEvent("share_click", "weixin");
        // clickEvent takes one or two arguments; the test checks only that neither form throws.
        page.clickEvent("login_click");
    }
}
