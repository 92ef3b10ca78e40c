/*
 * Exposes pairs of query and update actions for four groups of role data corrections, marked by
 * the section comments below. Each mapped method builds a new RoleErrorWeb for the calling user
 * and returns its string result unchanged. The update action for surplus role data also forwards
 * the delRoleData request value.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.web.RoleErrorWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class RoleErrorChangeController {

    //-------------------------------------------版本表数据解决 start------------------------------------------

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_versionid_error_query")
    public String roleVersionIdErrorDataQuery(UserContext userContext) {
        // A new RoleErrorWeb is made for each request, so no state is kept between calls.
        return new RoleErrorWeb(userContext).getRoleVersionIdError();
    }


    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_versionid_error_update")
    public String roleVersionIdErrorDataUpdate(UserContext userContext) {
        // The update mapping has the same name as the matching query except for the _update
        // suffix, and the other three pairs follow the same pattern.
        return new RoleErrorWeb(userContext).updateRoleVersionIdError();
    }

    //-------------------------------------------版本表数据解决 end------------------------------------------


    //-------------------------------------------角色使用表丢失的错误数据解决 start--------------------------

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_use_error_query")
    public String roleUseErrorDataQuery(UserContext userContext)
    {
        return new RoleErrorWeb(userContext).getRoleUseError();
    }

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_use_error_update")
    public String roleUseErrorDataUpdate(UserContext userContext)
    {
        return new RoleErrorWeb(userContext).updateRoleUseError();
    }

    //-------------------------------------------角色使用表丢失的错误数据解决 end----------------------------

    //-------------------------------------------角色版本表丢失的错误数据解决 start--------------------------

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_ver_error_query")
    public String roleVerErrorDataQuery(UserContext userContext)
    {
        return new RoleErrorWeb(userContext).getRoleVerError();
    }

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_ver_error_update")
    public String roleVerErrorDataUpdate(UserContext userContext)
    {
        return new RoleErrorWeb(userContext).updateRoleVerError();
    }

    //-------------------------------------------角色版本表丢失的错误数据解决 end----------------------------

    //-------------------------------------------角色多余数据表 start--------------------------

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_multi_error_query")
    public String roleMultiErrorDataQuery(UserContext userContext)
    {
        return new RoleErrorWeb(userContext).getRoleMultiError();
    }

    @Mapping("com.evvalio.apps.coe.pal.datamigration_role_multi_error_update")
    public String roleMultiErrorDataUpdate(UserContext userContext, String delRoleData)
    {
        // delRoleData is passed on exactly as received; which records it affects is decided inside
        // updateRoleMultiError.
        return new RoleErrorWeb(userContext).updateRoleMultiError(delRoleData);
    }

    //-------------------------------------------角色多余数据表 end



}
