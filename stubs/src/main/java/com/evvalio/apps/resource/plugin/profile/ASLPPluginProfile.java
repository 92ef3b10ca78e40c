// Stand-in for the platform: an ASLP service registration (id, class name, description, HTTP access).
package com.evvalio.apps.resource.plugin.profile;

public class ASLPPluginProfile extends AWSPluginProfile {
    private final String id;
    private final String className;
    private final String desc;
    private final HttpASLP httpASLP;

    public ASLPPluginProfile(String id, String className, String desc, HttpASLP httpASLP) {
        this.id = id;
        this.className = className;
        this.desc = desc;
        this.httpASLP = httpASLP;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public String getDesc() {
        return desc;
    }

    public HttpASLP getHttpASLP() {
        return httpASLP;
    }
}
