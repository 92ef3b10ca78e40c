// Stand-in for the platform: Base64 of bytes.
package com.evvalio.bpms.util;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
