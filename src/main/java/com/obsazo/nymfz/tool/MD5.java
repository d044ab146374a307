/*
 * Digest helper that returns the SHA-1 of a text's UTF-8 bytes as a lowercase hex string.
 */
package com.obsazo.nymfz.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class MD5 {

    /**
     * 文本UTF-8字节的SHA-1,小写十六进制
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder();
            for (byte b : digest) {
                // %02x zero-pads each byte and prints it unsigned, so 10 becomes 0a and -1 becomes
                // ff; a 20-byte digest gives 40 characters.
                buf.append(String.format("%02x", b));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is rethrown unchecked rather than
            // handled.
            throw new IllegalStateException(e);
        }
    }
}
