// Stand-in for the platform: puts the portal skin's macros for a page (the skin's version).
package com.evvalio.sdk.local.api.util;

import java.util.Map;

public class SADUtil {

    public static void setTemplate(Map<String, Object> macros, int version) {
        macros.put("templateVersion", version);
    }
}
