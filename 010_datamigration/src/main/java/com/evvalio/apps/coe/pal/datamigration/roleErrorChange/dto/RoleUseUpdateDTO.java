package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto;

/**
 * One ISUSE change for the row with ID roleId, consumed by updateRoleUse (use: 1 in use, 0 not).
 */
public class RoleUseUpdateDTO {

    private String roleId;
    /**
     * Stored as passed; the constructor does not limit it to 0 or 1.
     */
    private int use;

    public RoleUseUpdateDTO(String roleId, int use) {
        this.roleId = roleId;
        this.use = use;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getUse() {
        return use;
    }
}
