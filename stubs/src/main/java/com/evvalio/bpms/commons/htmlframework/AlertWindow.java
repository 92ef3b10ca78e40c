// Stand-in for the platform: a plain page that tells the user why something cannot be shown.
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.bpms.util.Html;

public class AlertWindow {

    public static String getPage(String title, String msg, String icon) {
        return "<html><head><meta charset=\"utf-8\"><title>" + Html.escape(title) + "</title></head><body><h3>" + Html.escape(title)
                + "</h3><p>" + Html.escape(msg) + "</p></body></html>";
    }
}
