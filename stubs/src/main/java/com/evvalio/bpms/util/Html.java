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

    /** the text as a JSON string body (quotes, backslashes and line ends escaped) */
    public static String encodeForJSON(String s) {
        if (s == null) {
            return "";
        }
        String q = com.alibaba.fastjson.JSON.toJSONString(s);
        return q.substring(1, q.length() - 1);
    }

    /** the text as a JavaScript string literal */
    public static String toJSObj(String s) {
        return com.alibaba.fastjson.JSON.toJSONString(s == null ? "" : s);
    }
}
