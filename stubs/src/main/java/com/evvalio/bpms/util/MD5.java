// Stand-in for the platform: MD5 digest of a text as lower-case hex.
package com.evvalio.bpms.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
    public String toDigest(String text, String charset) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the digest of the UTF-8 text */
    public String toDigest(String text) {
        return toDigest(text, "UTF-8");
    }
}
