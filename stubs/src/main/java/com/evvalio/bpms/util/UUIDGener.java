// Stand-in for the platform: new ids.
package com.evvalio.bpms.util;

import java.util.UUID;

public class UUIDGener {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
