// Stand-in for the platform: an activity of a process definition (a row of WFC_ACTIVITYDEF).
package com.evvalio.bpms.bpmn.engine.model.def;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActivityModel {
    protected String id;
    protected String name;
    protected int no;
    protected String processDefId;

    public static ActivityModel of(ResultSet rs, int rowNum) throws SQLException {
        String type = rs.getString("ACTIVITYTYPE");
        ActivityModel m = "userTask".equals(type) ? new UserTaskModel(rs) : "serviceTask".equals(type) ? new ServiceTaskModel()
                : "callActivity".equals(type) ? new CallActivityModel() : new ActivityModel();
        m.id = rs.getString("ID");
        m.name = rs.getString("ACTIVITYNAME");
        m.no = rs.getInt("ACTIVITYNO");
        m.processDefId = rs.getString("PROCESSDEFID");
        return m;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameI18N() {
        return name;
    }

    public int getNo() {
        return no;
    }

    public String getProcessElemenetType() {
        return getClass().getSimpleName().replace("Model", "");
    }
}
