// Stand-in for the platform: HTML escaping.
package com.evvalio.bpms.util;

public class Html {
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String htmlEscape(String s) {
        return escape(s);
    }

    public static String encodeForHTMLAttribute(String s) {
        return s == null ? "" : escape(s).replace("'", "&#39;");
    }
}
