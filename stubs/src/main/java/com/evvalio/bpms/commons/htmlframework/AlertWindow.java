// Stand-in for the platform: the plain message pages the portal shows instead of a page that cannot open.
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.bpms.util.Html;

public class AlertWindow {
    /** a page with the first text as its heading, the second below it and the image, each left out when null */
    public static String getPage(String title, String msg, String img) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + (title == null ? "" : Html.escape(title)) + "</title></head><body>"
                + (img == null ? "" : "<img src=\"" + Html.escape(img) + "\">") + (title == null ? "" : "<h3>" + Html.escape(title) + "</h3>")
                + (msg == null ? "" : "<div class=\"alert-msg\">" + Html.escape(msg) + "</div>") + "</body></html>";
    }

    private static String page(String type, String title, String message) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body class=\"alert-"
                + type + "\"><h3>" + escape(title) + "</h3><p>" + escape(message) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s == null ? "" : Html.escape(s);
    }

    public static String getAuthorityMessagePage(String title, String message) {
        return page("authority", title, message);
    }

    public static String getErrorMessagePage(String title, String message) {
        return page("error", title, message);
    }

    public static String getNotFoundMessagePage(String title, String message) {
        return page("notfound", title, message);
    }

    public static String getWarningMessagePage(String title, String message) {
        return page("warning", title, message);
    }

    public static String getPage(String title, String msg) {
        return getPage(title, msg, "info");
    }
}
