/*
 * Routes named request commands to publish-group management actions and returns their String
 * results unchanged. Each of the fourteen handlers builds a new PublishManageWeb from the caller's
 * UserContext and makes exactly one call on it, so no state is kept on the controller between
 * requests. The handlers cover three areas: publish groups (list, data for the create form, role
 * tree, repositories of a parent, save, delete), common publish resources (list, create data,
 * create, update, delete), and theme files (query, save, remove). Any checks on arguments happen
 * inside PublishManageWeb, not here.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.pal.manage.publish.web.PublishManageWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class TeamworkController {

    /**
     * The web object is scoped to one request. It carries the user context of that request, so
     * reusing it across calls would mix up users.
     */
    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_list")
    public String getPublishList(UserContext me){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.getPublishList();
    }


    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_create_data_query")
    public String getPublishGroupCreateData(UserContext uc, String id){
        PublishManageWeb web = new PublishManageWeb(uc);
        return web.getPublishGroupCreateData(id);
    }

    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_role_tree_data_query")
    public String getPublishGroupRoleTreeData(UserContext uc,String pid){
        PublishManageWeb web = new PublishManageWeb(uc);
        return web.getPublishGroupRoleTreeData(pid);
    }

    /**
     * The command name says repository data, but the result comes from the version-id variant of
     * the lookup, keyed by both workspace id and parent id.
     */
    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_repository_data_query")
    public String getPublishGroupAllRepositoryByPid(UserContext uc,String wsId,String pid){
        PublishManageWeb web = new PublishManageWeb(uc);
        return web.getPublishGroupAllRepositoryVersionIdByPid(wsId, pid);
    }


    /**
     * All eight values are passed by position. Adding or reordering a request parameter means
     * keeping this call and the PublishManageWeb signature in the same order.
     */
    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_create_save")
    public String savePublishGroup(UserContext me,String id,String wsId,String groupCode,String category,String groupName,String groupDesc,String resourceIds,String roleIds){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.savePublishGroup(id,wsId,groupCode,category,groupName,groupDesc,resourceIds,roleIds);
    }

    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_delete")
    public String deletePublishGroup(UserContext me,String id){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.deletePublishGroup(id);

    }

    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_common_list")
    public String getPublishGroupCommonList(UserContext me){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.getPublishGroupCommonList();

    }

    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_common_create_data_query")
    public String getPublishGroupCommonCreateData(UserContext me){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.getCommonCreateData();
    }

    /**
     * Creating common resources is scoped by a workspace id, but the update below takes only
     * resource ids.
     */
    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_common_create_save")
    public String savePublishCommonCreate(UserContext me,String wsId,String resourceIds){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.savePublishCommonCreate(wsId, resourceIds);
    }

    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_common_update_save")
    public String updatePublishCommonData(UserContext me,String resourceIds){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.updatePublishCommonData(resourceIds);
    }

    /**
     * The ids string is forwarded as one value. Any splitting of multiple ids is left to
     * PublishManageWeb.
     */
    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_common_data_delete")
    public String deletePublishGroupCommon(UserContext uc,String ids){
        PublishManageWeb web = new PublishManageWeb(uc);
        return web.deletePublishGroupCommon(ids);
    }


    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_theme_data_query")
    public String queryPublishGroupThemeData(UserContext me){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.queryPublishGroupThemeData();
    }

    /**
     * The save and remove commands for theme data both pass a type and a file name, which together
     * pick the theme entry to act on.
     */
    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_theme_data_save")
    public String savePublishGroupThemeData(UserContext me,String type,String fileName){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.savePublishGroupThemeData(type, fileName);
    }

    @Mapping("com.evvalio.apps.coe.pal_publish_publishgroup_theme_data_remove")
    public String removePublishGroupThemeData(UserContext me,String type,String fileName){
        PublishManageWeb web = new PublishManageWeb(me);
        return web.removePublishGroupThemeData(type, fileName);
    }
    
}
