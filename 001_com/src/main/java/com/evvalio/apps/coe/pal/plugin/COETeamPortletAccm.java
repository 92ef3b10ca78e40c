/*
 * Registers the coe.teamPortlet resource type with the permission framework it extends, offering
 * two access modes: visit with code 0 and manage with code 1. Each overridden getter hands back a
 * fixed field. assignmentTypes and callBack are never set in this class, so their getters return
 * null, and company isolation reports false.
 */
package com.evvalio.apps.coe.pal.plugin;

import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;

/**
 * 授权资源类型注册
 */
public class COETeamPortletAccm extends ACCM {

    /**
     * 权限类型：可访问
     */
    public static final ACAccessMode VISIT = new ACAccessMode("可访问",
            0);

    /**
     * 权限类型：可管理
     */
    public static final ACAccessMode MANAGER = new ACAccessMode("可管理",
            1);

    /**
     * 列表权限体系资源类型
     */
    public static final String RESOURCE_TYPE = "coe.teamPortlet";

    private String resourceName = "小组门户";

    private String[] assignmentTypes;

    /**
     * 自定义权限：可访问，可管理
     */
    private static ACAccessMode[] accessModes = { VISIT, MANAGER };

    /**
     * 是否多租户
     */
    private boolean isolationCompany;

    /**
     * 是否过滤组织架构授权视图
     */
    private boolean orgAdminSecurity = true;

    /**
     * 回调类
     */
    private String callBack;

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public String[] getAssignmentTypes() {
        return assignmentTypes;
    }

    @Override
    public ACAccessMode[] getAccessModes() {
        // Every instance and caller receives the same static array.
        return accessModes;
    }

    @Override
    public boolean isIsolationCompany() {
        return isolationCompany;
    }

    @Override
    public boolean isOrgAdminSecurity() {
        return orgAdminSecurity;
    }

    @Override
    public String getCallBack() {
        return callBack;
    }

    /**
     * Returning the constant rather than a field keeps the type key the same across all instances.
     */
    @Override
    public String getResourceType() {
        return RESOURCE_TYPE;
    }

}
