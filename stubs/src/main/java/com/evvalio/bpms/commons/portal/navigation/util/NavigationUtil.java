// Stand-in for the platform: a navigation name in the user's language (no translations: the name itself).
package com.evvalio.bpms.commons.portal.navigation.util;

public class NavigationUtil {

    public static String getLangName(String lang, String name) {
        return name;
    }
}
