/*
 * Encrypts a string with AES and returns the ciphertext as hex text, so callers get a printable
 * result.
 */
package com.quarevan.snowexpo.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    /**
     * AES/ECB/PKCS5Padding with the 16-byte key; the ciphertext as lowercase hex.
     */
    public static String encrypt(String key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are the AES key itself, so their count must be a valid AES key
        // size or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff and %02x gives exactly two digits per byte, e.g. byte -1 becomes
            // "ff" rather than a sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
