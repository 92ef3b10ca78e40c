// Stand-in for the platform: what a portal tile's notifier shows.
package com.evvalio.bpms.commons.portal.skins.notifier;

public class PortletNotificationMessage {
    private String metroBoxType;
    private String bubble;

    public String getMetroBoxType() {
        return metroBoxType;
    }

    public void setMetroBoxType(String metroBoxType) {
        this.metroBoxType = metroBoxType;
    }

    public String getBubble() {
        return bubble;
    }

    public void setBubble(String bubble) {
        this.bubble = bubble;
    }
}
