/*
 * Hashes a string with SHA-1 and renders the 20-byte digest as 40 lowercase hex characters,
 * returning null if the platform lacks SHA-1.
 */
package com.normerix.stream.rapid.identity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String sha1Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The & 0x0F after the shift drops sign-extended bits of negative bytes, e.g. 0xA3
                // gives 'a' then '3'.
                sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
                sb.append(HEX_DIGITS[b & 0x0F]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
