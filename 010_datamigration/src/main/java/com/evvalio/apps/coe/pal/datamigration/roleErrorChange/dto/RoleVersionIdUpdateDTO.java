/*
 * Pairs a row ID with the PLVERSIONID string that RolePALRepository.updateRoleVersionId writes for
 * it. roleId goes into the WHERE clause and roleVersionId into the SET, and neither is checked for
 * null.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto;

public class RoleVersionIdUpdateDTO {

    private String roleId;
    private String roleVersionId;

    public RoleVersionIdUpdateDTO(String roleId, String roleVersionId) {
        this.roleId = roleId;
        this.roleVersionId = roleVersionId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleVersionId() {
        return roleVersionId;
    }

    public void setRoleVersionId(String roleVersionId) {
        this.roleVersionId = roleVersionId;
    }
}
