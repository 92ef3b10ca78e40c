/*
 * Serializable holder for one workspace's process list settings: the workspace id, the custom
 * column definitions as a JSON array, and the creating user and time. The string constants repeat
 * the property names for code that refers to these fields by key.
 */
package com.evvalio.apps.coe.pal.processlist.model;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.sql.Timestamp;

public class ProcessListConfigModel implements Serializable {

    public static final String WS_ID = "wsId";

    public static final String CUSTOM_COLUMNS = "customColumns";

    public static final String CREATE_USER = "createUser";

    public static final String CREATE_DATE = "createDate";

    private String wsId;

    private JSONArray customColumns;

    private String createUser;

    private Timestamp createDate;

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public JSONArray getCustomColumns() {
        return customColumns;
    }

    /**
     * Stores the caller's array itself, so later changes made to that array show through this
     * model.
     */
    public void setCustomColumns(JSONArray customColumns) {
        this.customColumns = customColumns;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }
}
