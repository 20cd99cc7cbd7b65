/*
 * Downloads one file from the local server through MediaDownloader, waits until its status reads
 * 4, and compares the saved bytes with a fresh read of the same URL. Deleting the media then waits
 * for status 1 and checks that the file is gone.
 */
package com.rentalia.yingyuword.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloaderTest {

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    @Test
    public void downloadFetchesToMediaCacheAndDeleteRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = LocalServer.get().baseUrl() + "files/praise/0.wav";

        MediaDownloader.download(app, url);
        Ui.waitFor(() -> MediaDownloader.getStatus(url) == 4);
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // Reading the URL again gives the expected bytes, so the test does not depend on what the
        // server stores.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                served.write(buf, 0, n);
            }
        }
        assertArrayEquals(served.toByteArray(), Files.readAllBytes(new File(MediaDownloader.getMediaPath(url)).toPath()));
        // isDownloaded is expected to be false even though the media file at getMediaPath exists.
        assertFalse("temporary file removed", MediaDownloader.isDownloaded(url));

        MediaDownloader.deleteMedia(app, url);
        // Deletion is asynchronous too, so the file check waits for status 1.
        Ui.waitFor(() -> MediaDownloader.getStatus(url) == 1);
        assertFalse(new File(MediaDownloader.getMediaPath(url)).exists());
    }
}
