/*
 * Checks the hot update of the page code: at start the app downloads a release from StubServer
 * into external storage under Constants.Ticai.PATH, and the next start loads either that stored
 * index page or the one bundled in assets. The release's version decides which: one built for the
 * installed 3.2.1 is used, one for another version is removed. StubServer is started once for the
 * class, and restoreRelease puts StubServer.releaseFile back after each test so a release chosen
 * in one test does not carry into the next. The last test calls UpdateService directly for storage
 * that mounts after the service is created.
 */
package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zendevo.stubserver.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HotUpdateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Captured once, before any test changes the release; its parent directory holds the
     * www/20261217 files the downloads are compared with.
     */
    private static final File RELEASE = StubServer.releaseFile;

    @After
    public void restoreRelease() {
        // Runs after every test, passing or failing.
        StubServer.releaseFile = RELEASE;
    }

    private static File stored(String name) {
        // PATH is appended to the storage directory as plain text, not joined as a path.
        return new File(Environment.getExternalStorageDirectory() + Constants.Ticai.PATH, name);
    }

    @Test
    public void startFetchesTheNewCodeVersionAndTheNextStartLoadsIt() throws Exception {
        // Chooses a release declared for 3.2.1, the installed version, instead of the default one.
        TestSupport.release("3.2.1"); // made for the installed version
        TestSupport.startApp();
        File www = stored("www_20261217");
        File xml = stored("version.xml");
        // The test treats the appearance of version.xml as the sign that the download is finished
        // before reading the unpacked files.
        assertTrue(TestSupport.waitFor(() -> xml.exists()));

        // The stored index carries the code version, the app version and the client id written
        // into it.
        String index = read(new File(www, Constants.Ticai.INDEX));
        assertTrue(index.contains("CodeVer:'20261217'"));
        assertTrue(index.contains("VersionNum:'3.2.1'"));
        assertTrue(index.contains("client_id:'tiyu20_android'"));
        // Downloaded files land under renamed paths: big.js goes into package/ and my.css becomes
        // resources/css/ under the name Constants.Ticai.CSS.
        assertEquals(read(new File(RELEASE.getParentFile(), "www/20261217/big.js")),
                read(new File(www, "package/big.js")));
        assertEquals(read(new File(RELEASE.getParentFile(), "www/20261217/my.css")),
                read(new File(www, "resources/css/" + Constants.Ticai.CSS)));
        assertTrue(read(xml).contains("20261217"));

        App next = TestSupport.startApp();
        assertEquals("file://" + www.getPath() + "/" + Constants.Ticai.INDEX, TestSupport.lastUrl(next));
    }

    @Test
    public void anUpdateForAnotherVersionIsDeletedAndTheNextStartLoadsTheAssetsPage() {
        TestSupport.startApp(); // the release is for 3.2.2, the app is 3.2.1
        File www = stored("www_20261217");
        File xml = stored("version.xml");
        assertTrue(TestSupport.waitFor(() -> xml.exists()));
        // A release for another version is still downloaded and unpacked on the first start.
        assertTrue(new File(www, Constants.Ticai.INDEX).exists());

        App next = TestSupport.startApp();
        // The next start ignores it and loads the bundled assets page.
        assertEquals("file:///android_asset/www/" + Constants.Ticai.INDEX, TestSupport.lastUrl(next));
        // Removal happens after that start, so the test waits until both the code folder and
        // version.xml are gone.
        assertTrue(TestSupport.waitFor(() -> !www.exists() && !xml.exists()));
    }

    @Test
    public void storageMountedOnlyAfterTheServiceIsMadeGivesTheAssetsPage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The service is created while storage is unmounted, then storage becomes available.
        UpdateService update = new UpdateService(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the card comes a moment later
        // Asked in the same combined form App uses, the answer must be false, so this start keeps
        // the assets page.
        assertFalse(update.isDeleteOldPath(RuntimeEnvironment.getApplication()) && update.updatedSuccess()); // as App asks
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
