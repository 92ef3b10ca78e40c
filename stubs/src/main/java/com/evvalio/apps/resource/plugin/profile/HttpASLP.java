// Stand-in for the platform: marks an ASLP as callable over HTTP with a session id.
package com.evvalio.apps.resource.plugin.profile;

public class HttpASLP {
    public static final String AUTH_AWS_SID = "AWS_SID";
    private final String authentication;

    public HttpASLP(String authentication) {
        this.authentication = authentication;
    }

    /** the second argument (not used by the stand-in) is always null in the apps */
    public HttpASLP(String authentication, String options) {
        this(authentication);
    }

    public String getAuthentication() {
        return authentication;
    }
}
