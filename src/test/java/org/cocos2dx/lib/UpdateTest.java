/*
 * Checks the update helpers under Robolectric: UpdataInfoParser reads the four fields of an update
 * xml and the app's version name, downloads a file from a local HTTP server while driving a
 * ProgressDialog, and JsonHelper maps an UpdataInfo to JSON and back.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static UpdataInfo info(String version, String url, String description, String minVersion) {
        UpdataInfo info = new UpdataInfo();
        info.setVersion(version);
        info.setUrl(url);
        info.setDescription(description);
        info.setminVersion(minVersion);
        return info;
    }

    /**
     * Compares field by field, since UpdataInfo does not override equals.
     */
    private static void assertInfo(UpdataInfo expected, UpdataInfo actual) {
        assertEquals(expected.getVersion(), actual.getVersion());
        assertEquals(expected.getUrl(), actual.getUrl());
        assertEquals(expected.getDescription(), actual.getDescription());
        assertEquals(expected.getMinVersion(), actual.getMinVersion());
    }

    @Test
    public void parsesUpdateXmlAndReadsVersionName() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>2.1</version>"
                + "<url>http://127.0.0.1/new.apk</url><description>fixes</description><minVersion>1.5</minVersion></info>";
        UpdataInfo parsed = UpdataInfoParser.getUpdataInfo(new ByteArrayInputStream(xml.getBytes("utf-8")));
        assertInfo(info("2.1", "http://127.0.0.1/new.apk", "fixes", "1.5"), parsed);
        assertEquals("1.0", UpdataInfoParser.getVersionName(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void downloadsIntoAppStorageWithProgress() throws Exception {
        byte[] apk = new byte[3000];
        // Byte i holds i mod 256, so any lost, doubled or reordered chunk changes the content
        // compared below.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updata.apk", exchange -> {
            // The exact length is declared up front; the test expects it as the dialog's maximum
            // and as its final progress.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            // External storage is reported mounted, yet the file must land in the app's internal
            // files directory.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ProgressDialog dialog = new ProgressDialog(RuntimeEnvironment.getApplication());
            File file = UpdataInfoParser.getFileFromServer(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/updata.apk", dialog);
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), file.getParentFile());
            assertEquals(apk.length, dialog.getMax());
            assertEquals(apk.length, dialog.getProgress());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jsonHelperTurnsBeanIntoJsonAndBack() throws Exception {
        UpdataInfo info = info("2.1", "http://127.0.0.1/new.apk", "fixes", "1.5");
        JSONObject json = JsonHelper.toJSON(info);
        // The JSON key is minVersion although the setter is spelled setminVersion.
        assertEquals("1.5", json.getString("minVersion"));
        UpdataInfo back = new UpdataInfo();
        JsonHelper.toJavaBean(back, json.toString());
        assertInfo(info, back);
    }
}
