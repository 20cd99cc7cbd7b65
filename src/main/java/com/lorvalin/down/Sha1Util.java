/*
 * Computes SHA-1 digests of a file or a byte array and renders them as lowercase hex, two digits
 * per byte. digestFile streams files in 32 KB chunks, and toHex formats either kind of digest.
 */
package com.lorvalin.down;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Sha1Util {

    /**
     * Returns an empty string instead of throwing when the algorithm is unavailable or the file
     * cannot be read.
     */
    static String fileSha1(String path) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            byte[] hash = digestFile(digest, path);
            if (hash != null) {
                result = toHex(hash);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike fileSha1, this method turns a missing algorithm into a RuntimeException rather than
     * returning an empty result.
     */
    public static String bytesSha1(byte[] data) {
        try {
            byte[] hash = digest(data, "SHA1");
            return toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("get sha1 err for byte array");
        }
    }

    static byte[] digest(byte[] bytes, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.reset();
        digest.update(bytes);
        return digest.digest();
    }

    /**
     * Any IOException, such as a missing file, returns null, and fileSha1 maps that null to an
     * empty result.
     */
    private static byte[] digestFile(MessageDigest digest, String fileName) {
        try {
            File file = new File(fileName);
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[1024 * 32];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            in.close();
            return digest.digest();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xff keeps negative bytes positive, and single digits are padded, so
            // 0x0a becomes "0a" and 0xff becomes "ff".
            String integer = Integer.toHexString(bytes[i] & 0xff);
            if (integer.length() == 1) {
                integer = "0" + integer;
            }
            buf.append(integer);
        }
        return buf.toString().toLowerCase();
    }
}
