/*
 * Checks Sha1Util.fileSha1 against the JDK's own SHA-1 over 100,000 patterned bytes written to a
 * temporary file, expecting lowercase hex, and checks that a path with no file behind it gives an
 * empty string.
 */
package com.lorvalin.down;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Sha1UtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileDigestMatchesMessageDigestAndMissingFileGivesEmpty() throws Exception {
        byte[] data = new byte[100_000];
        // Multiplying by 31 and truncating to a byte varies the content throughout the file rather
        // than repeating a single value.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File f = tmp.newFile("pkg.zip");
        Files.write(f.toPath(), data);
        StringBuilder hex = new StringBuilder();
        // %02x zero-pads each byte to two lowercase digits, so 0x0a becomes "0a".
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), Sha1Util.fileSha1(f.getPath()));
        assertEquals("", Sha1Util.fileSha1(new File(tmp.getRoot(), "none").getPath()));
    }
}
