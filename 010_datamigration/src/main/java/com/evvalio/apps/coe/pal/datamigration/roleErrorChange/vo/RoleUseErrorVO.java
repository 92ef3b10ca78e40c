/*
 * Describes one mismatch found between a process model and a role model. Each side has an id,
 * name, version id, version and use flag, all kept as text. The constructor fills the ten text
 * fields, while the sequence number is left at 0 until setNo is called. Getters and setters give
 * plain read and write access, and Serializable lets instances be passed or stored whole.
 * RoleVerErrorVO and RoleVersionIdErrorVO share this layout without the two use flags.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo;

import java.io.Serializable;

/**
 * 角色模型出现的错误
 */
public class RoleUseErrorVO implements Serializable {
    /**
     * Fixed at 1, so serialized copies match this class only while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not set by the constructor, so it reads 0 until setNo is called.
     */
    private int no; // 序号

    private String processId;
    private String processName;
    private String processVersionId;
    private String processVersion;
    /**
     * Kept as a String, while RolePALRepository.updateRoleUse binds ISUSE as an int, so a value
     * carried from here to that update has to become an int first.
     */
    private String processUse;

    private String roleId;
    private String roleName;
    private String roleVersionId;
    private String roleVersion;
    private String roleUse;

    /**
     * Takes the five process fields followed by the five role fields, in matching order, all as
     * Strings, so a shifted argument compiles silently.
     */
    public RoleUseErrorVO(String processId, String processName, String processVersionId, String processVersion, String processUse,
                          String roleId, String roleName, String roleVersionId, String roleVersion, String roleUse) {
        this.processId = processId;
        this.processName = processName;
        this.processVersionId = processVersionId;
        this.processVersion = processVersion;
        this.processUse = processUse;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleVersionId = roleVersionId;
        this.roleVersion = roleVersion;
        this.roleUse = roleUse;
    }

    public String getProcessUse() {
        return processUse;
    }

    public void setProcessUse(String processUse) {
        this.processUse = processUse;
    }

    /**
     * Text counterpart of processUse for the role side; neither field is validated.
     */
    public String getRoleUse() {
        return roleUse;
    }

    public void setRoleUse(String roleUse) {
        this.roleUse = roleUse;
    }

    /**
     * Returns 0 for any instance whose number was never assigned.
     */
    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessVersionId() {
        return processVersionId;
    }

    public void setProcessVersionId(String processVersionId) {
        this.processVersionId = processVersionId;
    }

    public String getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    public String getRoleVersionId() {
        return roleVersionId;
    }

    public void setRoleVersionId(String roleVersionId) {
        this.roleVersionId = roleVersionId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * Version as text, whereas RoleVerUpdateDTO carries a double for PLVER, so it must be parsed
     * before being used there.
     */
    public String getRoleVersion() {
        return roleVersion;
    }

    public void setRoleVersion(String roleVersion) {
        this.roleVersion = roleVersion;
    }
}
