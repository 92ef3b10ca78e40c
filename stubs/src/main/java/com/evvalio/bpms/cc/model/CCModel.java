// Stand-in for the platform: a model of the connection center: a connector (type jdbc, its properties the
// driver, url, user and password) or a data service (its properties the designer's nodes).
package com.evvalio.bpms.cc.model;

public class CCModel {
    private final String id;
    private final String type;
    private final String name;
    private final String appId;
    private final String properties;

    public CCModel(String id, String type, String name, String appId, String properties) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.appId = appId;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public String getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
