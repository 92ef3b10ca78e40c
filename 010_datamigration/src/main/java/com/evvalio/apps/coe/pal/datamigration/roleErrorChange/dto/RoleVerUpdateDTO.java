/*
 * Carries one row ID and the new PLVER value that RolePALRepository.updateRoleVer binds into its
 * batched UPDATE, with no checks on either field.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto;

public class RoleVerUpdateDTO {

    private String roleId;
    private double ver;

    public RoleVerUpdateDTO(String roleId, double ver) {
        this.roleId = roleId;
        this.ver = ver;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public double getVer() {
        return ver;
    }

    public void setVer(double ver) {
        this.ver = ver;
    }
}
