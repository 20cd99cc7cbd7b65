/*
 * Robolectric tests of the package downloaders against the in-process server started before the
 * class. Each download gets a reflective proxy as its listener, which records the arguments of the
 * last call to each method name. The test waits until onCompleted has been called and reads that
 * call's second argument as success, then checks what was left under the app's files/res
 * directory.
 */
package com.lorvalin.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.Ui;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class PackageDownloadTest {

    /**
     * A concurrent map, because the proxy writes it while Ui.waitFor polls it from the test.
     */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private Application app;
    private String dir;

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir() + "/res/";
    }

    /** A listener that notes the last call of each kind. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            return null;
        });
    }

    /** Downloads the named package with TaskManager; returns the result it reports finished with. */
    private boolean addTask(String resource, int downloadedSize) {
        // The target path is dir + resource + ".txt", so "wordlist" is expected to end up as
        // res/wordlist.txt.
        new TaskManager().addTask(app, "yingyuword", "sign", resource, 1, 1, downloadedSize, dir, dir + resource + ".txt",
                null, listener(TaskManager.TaskListener.class));
        Ui.waitFor(() -> calls.containsKey("onCompleted"));
        // Index 1 is onCompleted's second argument, the success flag.
        return (Boolean) calls.get("onCompleted")[1];
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void addTaskDownloadsChecksAndUnzipsPackageIntoPlace() throws Exception {
        assertTrue(addTask("wordlist", 0));
        assertTrue(read(dir + "wordlist.txt").startsWith("school\t"));
        // The directory holds only the unpacked text afterwards, so the downloaded zip has been
        // removed.
        assertEquals(Arrays.asList("wordlist.txt"), Arrays.asList(new File(dir).list()));
    }

    @Test
    public void corruptPackageIsReportedFailedAndLeavesNothing() {
        assertFalse(addTask("wordlist_damaged", 0));
        // A failed check must leave neither the partial zip nor any unpacked text.
        assertArrayEquals(new String[0], new File(dir).list());
    }

    @Test
    public void stoppedDownloadResumesFromItsPartialFile() throws Exception {
        byte[] zip;
        // The full package is fetched straight from the server, so the test knows its exact bytes
        // and length.
        try (InputStream in = new URL(LocalServer.get().baseUrl() + "files/pkg/wordlist-2.zip").openStream()) {
            zip = readAll(in);
        }
        // What a download stopped halfway leaves: the first half, its size noted in the request.
        new File(dir).mkdirs();
        Files.write(new File(dir, "wordlist-2.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));

        // The half length is passed as the size already downloaded, matching the file just
        // written.
        assertTrue(addTask("wordlist", zip.length / 2));
        assertTrue(read(dir + "wordlist.txt").startsWith("school\t"));
        boolean ranged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // 206 is HTTP's Partial Content status, which a server answers only to a range
            // request.
            ranged |= item.msg.contains("kkdown_download_package_request {download_request_key=206}");
        }
        assertTrue("asked for the rest only", ranged);
    }

    @Test
    public void fileDownloadManagerUnpacksMultiFilePackageIntoItsDirectory() throws Exception {
        new FileDownloadManager().start(app, "yingyuword", "sign", "wordvoice", 0, 1, 0, dir, dir, null,
                listener(FileDownloadManager.FileDownloadListener.class));
        Ui.waitFor(() -> calls.containsKey("onCompleted"));

        assertTrue((Boolean) calls.get("onCompleted")[1]);
        String[] files = new File(dir).list();
        // The unpacked package fills the directory with exactly 51 entries.
        assertEquals(51, files.length);
        assertTrue(Arrays.asList(files).contains("environment.wav"));
        // "RIFF" is the first four bytes of a WAV file, showing the audio came out intact rather
        // than as zip data.
        assertArrayEquals("RIFF".getBytes(StandardCharsets.US_ASCII),
                Arrays.copyOf(Files.readAllBytes(new File(dir, "school.wav").toPath()), 4));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads in 8 KB chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
