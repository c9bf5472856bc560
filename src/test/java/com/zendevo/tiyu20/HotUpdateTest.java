package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zendevo.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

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

    @Test
    public void startFetchesTheNewCodeVersionAndTheNextStartLoadsIt() throws Exception {
        TestSupport.startApp();
        File www = new File(Environment.getExternalStorageDirectory() + Constants.Ticai.PATH, "www_20261217");
        File xml = new File(Environment.getExternalStorageDirectory() + Constants.Ticai.PATH, "version.xml");
        assertTrue(TestSupport.waitFor(() -> xml.exists()));

        String index = read(new File(www, Constants.Ticai.INDEX));
        assertTrue(index.contains("CodeVer:'20261217'"));
        assertTrue(index.contains("VersionNum:'3.2.2'"));
        assertTrue(index.contains("client_id:'tiyu20_android'"));
        assertEquals(read(new File(StubServer.releaseFile.getParentFile(), "www/20261217/big.js")),
                read(new File(www, "package/big.js")));
        assertEquals(read(new File(StubServer.releaseFile.getParentFile(), "www/20261217/my.css")),
                read(new File(www, "resources/css/" + Constants.Ticai.CSS)));
        assertTrue(read(xml).contains("20261217"));

        App next = TestSupport.startApp();
        assertEquals("file://" + www.getPath() + "/" + Constants.Ticai.INDEX, TestSupport.lastUrl(next));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
