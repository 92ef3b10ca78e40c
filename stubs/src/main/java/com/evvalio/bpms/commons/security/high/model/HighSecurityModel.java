// Stand-in for the platform: the settings of graded (high) security; with it off, every switch is "false".
package com.evvalio.bpms.commons.security.high.model;

public class HighSecurityModel {

    public static String getProperty(String name) {
        return "false";
    }
}
