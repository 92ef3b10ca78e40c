// Stand-in for the platform: Base64 of bytes, through java.util.Base64.
package com.evvalio.bpms.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decodeBase64(String data) {
        return decode(data.getBytes(StandardCharsets.ISO_8859_1));
    }
}
