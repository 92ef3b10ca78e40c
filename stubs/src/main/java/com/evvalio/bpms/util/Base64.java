// Stand-in for the platform: Base64 of bytes, through java.util.Base64.
package com.evvalio.bpms.util;

public class Base64 {
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
