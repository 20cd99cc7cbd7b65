package com.rentalia.yingyuword.utils;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import org.junit.Test;

public class SignatureUtilTest {

    /** Every request signature of the app (search, phone account, check-in, exam) is this hex. */
    @Test
    public void md5HexMatchesMessageDigest() throws Exception {
        byte[] input = "YOUR_TOKEN_SECRET13800138000".getBytes("UTF-8");
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte keep leading zero bytes, so the result is always 32
        // characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(input)) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), SignatureUtil.md5Hex(input));
        // A fixed digest pins the lowercase format without relying on MessageDigest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignatureUtil.md5Hex("abc".getBytes("UTF-8")));
    }
}
