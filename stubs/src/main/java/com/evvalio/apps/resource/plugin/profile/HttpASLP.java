// Stand-in for the platform: marks an ASLP as callable over HTTP with a session id.
package com.evvalio.apps.resource.plugin.profile;

public class HttpASLP {
    public static final String AUTH_AWS_SID = "AWS_SID";
    private final String authentication;

    public HttpASLP(String authentication) {
        this.authentication = authentication;
    }

    /** the second argument names the app's own check of the caller; none is given here */
    public HttpASLP(String authentication, String validator) {
        this(authentication);
    }

    public String getAuthentication() {
        return authentication;
    }
}
