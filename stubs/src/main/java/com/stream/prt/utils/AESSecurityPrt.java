/*
 * Stand-in for the engine library's AES helper (the native engine is not part of this project).
 * Real AES-128/CBC/PKCS5 through javax.crypto: the key is the first 16 bytes of the SHA-256 of
 * the given key text, and the random IV travels in front of the cipher text, all Base64 encoded.
 */
package com.stream.prt.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESSecurityPrt {
    private static final int IV_SIZE = 16;

    private AESSecurityPrt() {
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static String encryptToBase64(String key, byte[] data) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            byte[] out = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt fail", e);
        }
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64 or was not encrypted with this key.
     */
    public static String decryptFromBase64(String key, String base64) {
        byte[] in = Base64.getDecoder().decode(base64);
        if (in.length <= IV_SIZE) {
            throw new IllegalArgumentException("cipher text too short");
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_SIZE))
                    .doFinal(in, IV_SIZE, in.length - IV_SIZE);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("decrypt fail: " + e.getMessage(), e);
        }
    }
}
