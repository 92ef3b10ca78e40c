// Stand-in for the platform: new ids.
package com.evvalio.bpms.util;

import java.util.UUID;

public class UUIDGener {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** a 24-hex-digit id: seconds since 1970, then random digits */
    public static String getObjectId() {
        return String.format("%08x", System.currentTimeMillis() / 1000)
                + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
