/*
 * Drives the update check the page triggers through the bridge's appUpdate, answered from the stub
 * server's release file. A newer release shows AppUpdateDialog, which downloads the APK with a
 * progress bar and a notification and then hands it to the package installer through the
 * FileProvider. An APK of that version already on storage shows AppUpdateNoDownloadDialog instead.
 * A release that is not newer shows no dialog and only calls the page's newcomer panel. Before
 * each test the FileProvider root cache is cleared, the server started and the main screen
 * launched; afterwards the release file is put back for tests that swapped it.
 */
package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zendevo.stubserver.StubServer;
import com.zendevo.tiyu20.appupdate.AppUpdateDialog;
import com.zendevo.tiyu20.appupdate.AppUpdateNoDownloadDialog;
import com.zendevo.tiyu20.appupdate.NumberProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdateTest {
    private static final File RELEASE = StubServer.releaseFile;
    /**
     * The reference APK beside the release file; every download is compared with it byte for byte.
     */
    private static final File APK = new File(RELEASE.getParentFile(), "ticai.apk");
    /**
     * Appended to the external storage path, so the download sits under the FileProvider's
     * "external" root seen in the installer URI.
     */
    private static final String DIR = "/data/data/.zendevo/download/";
    private App app;

    @Before
    public void start() throws Exception {
        // FileProvider's static cache of roots would outlive this test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        StubServer.start();
        app = TestSupport.startApp();
    }

    @After
    public void restoreRelease() {
        StubServer.releaseFile = RELEASE;
    }

    private static File downloaded() {
        File apk = new File(Environment.getExternalStorageDirectory() + DIR + "ticai.apk");
        // The folder is created here so tests can place a ready APK before the app has made the
        // folder itself.
        apk.getParentFile().mkdirs();
        return apk;
    }

    private Dialog updateCheck() { // as the page calls it
        TestSupport.bridge(app).appUpdate("tok");
        // The check answers asynchronously, so the test polls until a dialog exists.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void assertInstaller(Intent i) {
        // Action, data URI and MIME type are joined into one string, so a single assertion shows
        // all three on a mismatch.
        assertEquals("android.intent.action.VIEW content://com.zendevo.tiyu20.fileprovider/external" + DIR
                + "ticai.apk application/vnd.android.package-archive", i.getAction() + " " + i.getData() + " " + i.getType());
    }

    @Test
    public void newerVersionDialogDownloadsWithProgressAndStartsInstaller() throws Exception {
        Dialog d = updateCheck();
        assertTrue(d instanceof AppUpdateDialog);
        // The title ends with the version taken from the release file.
        assertTrue(text(d, R.id.title).endsWith("新版本 V3.2.2"));
        assertEquals("1. 新增赛事提醒 2. 修复已知问题", text(d, R.id.updateDescription));

        d.findViewById(R.id.update_button).performClick();
        NumberProgressBar bar = d.findViewById(R.id.number_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The download runs in the background, so the test waits for the installer activity to be
        // started.
        assertTrue(TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertInstaller(shadowOf(app).getNextStartedActivity());
        // Files.mismatch returns -1 only when both files have identical content.
        assertEquals(-1, Files.mismatch(APK.toPath(), downloaded().toPath()));
        assertEquals(100, bar.getProgress());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is looked up by the id it is posted under,
        // R.layout.notification_item.
        Bundle n = shadowOf(nm).getNotification(R.layout.notification_item).extras;
        // The progress maximum equals the APK's length in bytes, so the progress is counted in
        // bytes.
        assertEquals("下载完成|点击安装|" + APK.length(), n.getString(Notification.EXTRA_TITLE) + "|"
                + n.getString(Notification.EXTRA_TEXT) + "|" + n.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(d.isShowing());
        // After the download the dialog is gone and the page's newcomer panel has been called.
        assertEquals("javascript:Global.showNewcomerActivityPanel()", TestSupport.lastUrl(app));
    }

    @Test
    public void installerGetsTheFileUnderTheNameTheServerGaveIt() throws Exception {
        File copy = File.createTempFile("release", ".properties");
        // The download URL gains a name query parameter, and the saved file must take that name
        // instead of the URL's last path segment.
        Files.writeString(copy.toPath(), Files.readString(RELEASE.toPath()).replace("ticai.apk", "ticai.apk?name=ticai_322.apk"));
        StubServer.releaseFile = copy;
        updateCheck().findViewById(R.id.update_button).performClick();
        assertTrue(TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals("content://com.zendevo.tiyu20.fileprovider/external" + DIR + "ticai_322.apk",
                String.valueOf(shadowOf(app).getNextStartedActivity().getData()));
        assertEquals(-1, Files.mismatch(APK.toPath(), new File(downloaded().getParentFile(), "ticai_322.apk").toPath()));
    }

    @Test
    public void downloadedApkOfThatVersionShowsTheOtherDialogCyclingItsTexts() throws Exception {
        // A file with the release's content already at the download path makes the check choose
        // the no-download dialog.
        Files.copy(APK.toPath(), downloaded().toPath());
        Dialog d = updateCheck();
        assertTrue(d instanceof AppUpdateNoDownloadDialog);
        assertEquals("亲,新版3.2.2已备好", text(d, R.id.title));
        // The dialog alternates two text pairs, so each pair is waited for in turn.
        for (String shown : new String[]{"新版本已下载完成，可直接安装|立即安装", "安装包已在本机，无需流量|稍后再说"}) {
            assertTrue(TestSupport.waitFor(() -> shown.equals(text(d, R.id.description_content) + "|" + text(d, R.id.description_bottom))));
        }

        d.findViewById(R.id.update_button).performClick();
        // The installer starts at once, with no download.
        assertInstaller(shadowOf(app).getNextStartedActivity());
        d.findViewById(R.id.dialog_close).performClick();
        assertTrue(TestSupport.waitFor(() -> !d.isShowing()));
        assertEquals("javascript:Global.showNewcomerActivityPanel()", TestSupport.lastUrl(app));
    }

    @Test
    public void noNewerVersionTellsThePageAnOlderDownloadedApkIsCleared() throws Exception {
        // A release equal to the app's own version offers nothing: no dialog, only the newcomer
        // panel call.
        TestSupport.release("3.2.1");
        TestSupport.bridge(app).appUpdate("tok");
        assertTrue(TestSupport.waitFor(() -> TestSupport.lastUrl(app).equals("javascript:Global.showNewcomerActivityPanel()")));
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.release("3.2.3");
        // The stored APK is older than release 3.2.3, so the check deletes it and offers a fresh
        // download in the regular dialog.
        Files.copy(APK.toPath(), downloaded().toPath());
        assertTrue(text(updateCheck(), R.id.title).endsWith("新版本 V3.2.3"));
        assertFalse(downloaded().exists());
    }
}
