/*
 * Extends the role version error with details for a detailed view: relation counts and lists,
 * creator and editor, times, and a row color. Only the constructor fills the inherited identity
 * fields. Every detail field starts at 0 or null until its setter runs.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo;

import java.util.List;

/**
 * 角色模型版本错误（详细）：在错误基础上带角色图的主动/被动关联模型、创建/修改人和时间，以及表格行颜色
 */
public class RoleVersionIdErrorChildVO extends RoleVersionIdErrorVO {

    /**
     * A fixed serial version, so a change to this class's fields does not by itself change the
     * serialized class identity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The counts are kept apart from the relation lists. No setter keeps a count equal to its
     * list's size, so the caller must set both to agree.
     */
    private int activeRelationCount;
    private int passiveRelationCount;
    /**
     * The lists are stored by reference, so the caller and this object share the same list.
     */
    private List<RoleRelatedModelVO> activeRelationList;
    private List<RoleRelatedModelVO> passiveRelationList;
    private String createUser;
    private String updateUser;
    /**
     * The times are kept as text. Their format is whatever the caller passes, and nothing here
     * parses or checks it.
     */
    private String createTime;
    private String updateTime;
    /**
     * Any string is accepted here, and it is passed through unchanged for colouring the table row.
     */
    private String color;

    /**
     * Passes all eight identity values to the parent unchanged, and leaves every detail field at
     * its default.
     */
    public RoleVersionIdErrorChildVO(String processId, String processName, String processVersionId, String processVersion,
                                     String roleId, String roleName, String roleVersionId, String roleVersion) {
        super(processId, processName, processVersionId, processVersion, roleId, roleName, roleVersionId, roleVersion);
    }

    public int getActiveRelationCount() {
        return activeRelationCount;
    }

    public void setActiveRelationCount(int activeRelationCount) {
        this.activeRelationCount = activeRelationCount;
    }

    public int getPassiveRelationCount() {
        return passiveRelationCount;
    }

    public void setPassiveRelationCount(int passiveRelationCount) {
        this.passiveRelationCount = passiveRelationCount;
    }

    public List<RoleRelatedModelVO> getActiveRelationList() {
        return activeRelationList;
    }

    public void setActiveRelationList(List<RoleRelatedModelVO> activeRelationList) {
        this.activeRelationList = activeRelationList;
    }

    public List<RoleRelatedModelVO> getPassiveRelationList() {
        return passiveRelationList;
    }

    public void setPassiveRelationList(List<RoleRelatedModelVO> passiveRelationList) {
        this.passiveRelationList = passiveRelationList;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
