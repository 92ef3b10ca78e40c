// Stand-in for the platform: a model of the connection center (a row of SYS_CC_MODEL): a connector (type jdbc,
// its properties the driver, url, user and password) or a data service (its properties the designer's nodes).
package com.evvalio.bpms.cc.model;

public class CCModel {
    private String id;
    private String type;
    private String name;
    private String appId;
    private String properties;
    private String createUser;
    private boolean log;
    private String updateTime;

    public CCModel() {
    }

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

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public boolean isLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
