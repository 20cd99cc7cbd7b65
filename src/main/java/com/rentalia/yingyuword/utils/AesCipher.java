/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, under a 128-bit key
 * that is either generated here or supplied by the caller. The key bytes and the SecretKeySpec are
 * built once in the constructor and used by every call, while each call gets its own Cipher. To
 * decrypt later what a default-constructed instance encrypted, the caller must keep the bytes from
 * getKeyBytes and pass them to the byte-array constructor.
 */
package com.rentalia.yingyuword.utils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String PRNG_ALGORITHM = "SHA1PRNG";
    private static final String KEY_ALGORITHM = "AES";
    private static final int KEY_SIZE_BITS = 128;
    private byte[] keyBytes;
    private SecretKey secretKey;

    public AesCipher() {
        keyBytes = generateKey();
        this.secretKey = new SecretKeySpec(this.keyBytes, KEY_ALGORITHM);
    }

    /**
     * The array is stored as given, not copied. Its length must be a valid AES key length, such as
     * 16 bytes, or cipher.init throws on the first encrypt or decrypt.
     */
    public AesCipher(byte[] keyBytes) {
        this.keyBytes = keyBytes;
        this.secretKey = new SecretKeySpec(this.keyBytes, KEY_ALGORITHM);
    }

    /**
     * Only the first length bytes of origData are processed. PKCS5 padding always adds at least
     * one byte, so 20 input bytes give 32 output bytes and 16 give 32 as well.
     */
    public byte[] encrypt(byte[] origData, int length) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
            return cipher.doFinal(origData, 0, length);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * length must cover whole 16-byte blocks whose last block ends in valid padding, otherwise
     * doFinal throws.
     */
    public byte[] decrypt(byte[] origData, int length) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, this.secretKey);
            return cipher.doFinal(origData, 0, length);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * For example, a 37-byte array has residue 5, so only its first 32 bytes reach doFinal. The
     * last kept block must still end in valid padding.
     */
    public byte[] decryptAligned(byte[] origData) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, this.secretKey);
            // 截掉不足一个16字节块的尾部数据
            int residue = origData.length % 16;
            byte[] block = origData;
            if (residue > 0) {
                block = Arrays.copyOf(origData, origData.length - residue);
            }
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw e;
        }
    }

    public byte[] getKeyBytes() {
        // The field itself is returned, so a caller that changes this array changes the stored key
        // bytes.
        return keyBytes;
    }

    /**
     * Generates a 128-bit (16-byte) key byte array
     * @return the encoded key
     */
    private byte[] generateKey() {
        // Set up key generator.
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName()+":"+element.getLineNumber(), e.toString());
        }
        // Initialising with 128 bits makes generateKey produce a 16-byte key, and getEncoded
        // returns those raw bytes.
        keyGen.init(KEY_SIZE_BITS);

        // Generate 128-bit key. Since 128-bit key requires 16 bytes.
        Key key = keyGen.generateKey();
        return key.getEncoded();
    }

    /**
     * Works like generateKey, but draws the key from a SecureRandom that is seeded with the given
     * bytes rather than from the generator's default source.
     */
    private byte[] generateKeyFromSeed(byte[] seed) {
        KeyGenerator keyGen = null;
        SecureRandom random = null;

        // Set up key generator.
        try {
            keyGen = KeyGenerator.getInstance(KEY_ALGORITHM);
            random = SecureRandom.getInstance(PRNG_ALGORITHM);
            random.setSeed(seed);
        } catch (NoSuchAlgorithmException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName()+":"+element.getLineNumber(), e.toString());
        }
        keyGen.init(KEY_SIZE_BITS, random);

        // Generate 128-bit key. Since 128-bit key requires 16 bytes.
        Key key = keyGen.generateKey();
        return key.getEncoded();
    }

}
