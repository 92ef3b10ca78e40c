// Stand-in for the platform: translations; the host ships none, so a text stands for itself.
package com.evvalio.i18n;

public class I18nRes {
    public static String findValue(String appId, String key) {
        return key;
    }

    public static String findValueByProcessTitle(String lang, String title) {
        return title;
    }

    /** (appId, lang, key, params...) or (appId, key, params...): the key, its {0}, {1}... filled with the params */
    public static String findValue(String appId, String langOrKey, String... rest) {
        boolean lang = langOrKey != null && langOrKey.matches("[a-z]{2,5}(_[A-Za-z]{2})?") && rest.length > 0;
        String key = lang ? rest[0] : langOrKey;
        int from = lang ? 1 : 0;
        for (int i = from; i < rest.length && key != null; i++) {
            key = key.replace("{" + (i - from) + "}", rest[i]);
        }
        return key;
    }

    /** no translations are loaded: none by app */
    public static int getResourceCountByApp(String appId) {
        return 0;
    }

    public static void loadInstancesByApp(com.evvalio.apps.resource.AppContext app) {
    }

    public static java.util.Map<String, Object> getResourceMapByApp(String appId) {
        return new java.util.HashMap<>();
    }

    /** the language of the request's user, else cn */
    public static String getUserLanguage() {
        com.evvalio.bpms.server.UserContext me = com.evvalio.bpms.server.DispatcherRequest.getUserContext();
        return me == null ? "cn" : me.getLanguage();
    }
}
