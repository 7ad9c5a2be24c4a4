/*
 * Thin wrapper over android.util.Base64 with the NO_WRAP flag. Encoded text never contains line
 * breaks, and decode expects one unbroken string.
 */
package com.talvavia.biz.channel.ali;

/**
 * Standard Base64 alphabet without line breaks, for the RSA keys and signatures of AlipaySignUtils.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
