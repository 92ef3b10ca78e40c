/*
 * Holds one validated row of imported position data: the process, the activity, the role and the
 * names of the positions linked to it. It is a plain mutable bean, and no field is checked or
 * given a default.
 */
package com.evvalio.apps.coe.pal.datamigration.position.model;

import java.util.List;

/**
 * Description : 岗位数据实体类
 */
public class PositionValidDataModel {

    // 流程名称
    private String processName;

    // 活动名称
    private String processShapeName;

    // 角色名称
    private String roleName;

    // 岗位名称List
    private List<String> positionList;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessShapeName() {
        return processShapeName;
    }

    public void setProcessShapeName(String processShapeName) {
        this.processShapeName = processShapeName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public List<String> getPositionList() {
        return positionList;
    }

    /**
     * Keeps the caller's list reference as given, so later changes to that list show through this
     * object.
     */
    public void setPositionList(List<String> positionList) {
        this.positionList = positionList;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and the list uses its own toString, so a null
        // field prints as 'null' and a null list as null, for example
        // PositionValidDataModel{processName='A', processShapeName='B', roleName='C',
        // positionList=[X, Y]}.
        return "PositionValidDataModel{" +
                "processName='" + processName + '\'' +
                ", processShapeName='" + processShapeName + '\'' +
                ", roleName='" + roleName + '\'' +
                ", positionList=" + positionList +
                '}';
    }
}
