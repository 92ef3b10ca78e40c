// Stand-in for the platform: translations; the host ships none, so a text stands for itself.
package com.evvalio.i18n;

public class I18nRes {
    public static String findValue(String appId, String key) {
        return key;
    }

    public static String findValueByProcessTitle(String lang, String title) {
        return title;
    }
}
