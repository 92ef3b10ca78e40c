// Stand-in for the platform: a plain page that shows a message (why something cannot be shown).
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.bpms.util.Html;

public class AlertWindow {
    /** a page with the first text as its heading, the second below it and the image, each left out when null */
    public static String getPage(String title, String msg, String img) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + (title == null ? "" : Html.escape(title)) + "</title></head><body>"
                + (img == null ? "" : "<img src=\"" + Html.escape(img) + "\">") + (title == null ? "" : "<h3>" + Html.escape(title) + "</h3>")
                + (msg == null ? "" : "<div class=\"alert-msg\">" + Html.escape(msg) + "</div>") + "</body></html>";
    }

    public static String getWarningMessagePage(String title, String msg) {
        return "<html><head><title>" + Html.escape(title) + "</title></head><body><h3>" + Html.escape(title) + "</h3><p>"
                + Html.escape(msg) + "</p></body></html>";
    }
}
