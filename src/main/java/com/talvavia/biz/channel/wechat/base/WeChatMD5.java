/*
 * Hashes bytes with MD5 and renders the 16-byte digest as 32 upper-case hex characters, two per
 * byte, high nibble first.
 */
package com.talvavia.biz.channel.wechat.base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class WeChatMD5 {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private WeChatMD5() {
    }

    /**
     * MD5 of the bytes as upper-case hex, the form WeChat pay's sign takes.
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(buffer);
            char[] chars = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // >>> on a byte works on its sign-extended int, so the & 0x0f mask is what keeps
                // only the high nibble. For example, byte 0xA5 (-91) gives 'A', then '5'.
                chars[i * 2] = HEX_DIGITS[(digest[i] >>> 4) & 0x0f];
                chars[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e) {
            // Callers receive null instead of a hash.
            return null;
        }
    }
}
