// Stand-in for the platform: translated metadata names; no translations are shipped, so the default name stands.
package com.evvalio.i18n;

public class I18nMetadataUtil {
    public static String findValue(String appId, String prefix, String id, String lang, String defaultValue) {
        return defaultValue;
    }
}
