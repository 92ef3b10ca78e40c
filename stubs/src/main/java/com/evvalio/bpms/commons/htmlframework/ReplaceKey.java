// Stand-in for the platform: replaces the i18n tags <I18N#key> of a text by their translation.
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.i18n.I18nRes;

public class ReplaceKey {
    public static String replaceI18NTag(String appId, String lang, String content, String tag) {
        if (content == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i;
        while ((i = content.indexOf(tag, from)) > -1) {
            int end = content.indexOf('>', i + tag.length());
            if (end < 0) {
                break;
            }
            sb.append(content, from, i).append(I18nRes.findValue(appId, content.substring(i + tag.length(), end)));
            from = end + 1;
        }
        return sb.append(content.substring(from)).toString();
    }
}
