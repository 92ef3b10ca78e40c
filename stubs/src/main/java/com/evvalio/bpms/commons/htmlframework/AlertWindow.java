// Stand-in for the platform: a plain page that shows a message.
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.bpms.util.Html;

public class AlertWindow {
    public static String getWarningMessagePage(String title, String msg) {
        return "<html><head><title>" + Html.escape(title) + "</title></head><body><h3>" + Html.escape(title) + "</h3><p>"
                + Html.escape(msg) + "</p></body></html>";
    }
}
