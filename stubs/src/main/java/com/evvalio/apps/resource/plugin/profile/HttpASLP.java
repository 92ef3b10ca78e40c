// Stand-in for the platform: marks an ASLP as callable over HTTP with a session id.
package com.evvalio.apps.resource.plugin.profile;

public class HttpASLP {
    public static final String AUTH_AWS_SID = "AWS_SID";
    /** an HTTP call signed by the caller's key; the host answers it for a session as with AWS_SID */
    public static final String AUTH_RSA = "RSA";
    private final String authentication;

    public HttpASLP(String authentication) {
        this.authentication = authentication;
    }

    public String getAuthentication() {
        return authentication;
    }

    /** the second argument (the addresses that may call it; null in the apps) is not checked on 127.0.0.1 */
    public HttpASLP(String authentication, String[] allowedAddresses) {
        this(authentication);
    }
}
