// Stand-in for the platform: the message pages the portal shows instead of a page that cannot open.
package com.evvalio.bpms.commons.htmlframework;

public class AlertWindow {

    private static String page(String type, String title, String message) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body class=\"alert-"
                + type + "\"><h3>" + escape(title) + "</h3><p>" + escape(message) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
}
