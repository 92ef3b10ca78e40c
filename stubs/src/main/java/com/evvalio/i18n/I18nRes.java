// Stand-in for the platform: translations; the host ships none, so a text stands for itself.
package com.evvalio.i18n;

public class I18nRes {
    public static String findValue(String appId, String key) {
        return key;
    }

    public static String findValueByProcessTitle(String lang, String title) {
        return title;
    }

    /** the text in the language: the host ships no translations */
    public static String findValue(String appId, String lang, String key) {
        return key;
    }

    /** the signed-in user's language: cn */
    public static String getUserLanguage() {
        return "cn";
    }
}
