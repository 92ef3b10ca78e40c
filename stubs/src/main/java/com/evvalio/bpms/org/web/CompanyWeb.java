// Stand-in for the platform: the organization tree of the org selection dialog, as JSON nodes read from the ORG
// tables. A role-group node id is AWS_NODE_RG_ID_<md5 of the group>, a role AWS_NODE_OR_ID_<id>, a department
// AWS_NODE_OD_ID_<id>; param1 holds the department id.
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.MD5;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class CompanyWeb extends ActionWeb {

    public CompanyWeb(UserContext uc) {
        super(uc);
    }

    /**
     * The children of a tree node: type RoleRoot gives the role groups, RoleGroup (id = group name) its roles,
     * Department (id = department id) its sub-departments, Company (id = company id) its first-level departments.
     */
    public String getOrganizationTreeJsonData(String type, String id, String filter, String nodeId, JSONObject options) {
        JSONArray nodes = new JSONArray();
        if ("RoleRoot".equals(type)) {
            for (String group : RoleCache.getCategoryNames()) {
                JSONObject node = node("AWS_NODE_RG_ID_" + new MD5().toDigest(group), nodeId, group, "RoleGroup");
                node.put("groupName", group);
                nodes.add(node);
            }
        } else if ("RoleGroup".equals(type)) {
            for (RoleModel role : SDK.getORGAPI().getRolesByCategory(id)) {
                JSONObject node = node("AWS_NODE_OR_ID_" + role.getId(), nodeId, role.getName(), "Role");
                node.put("roleType", role.getRoleType());
                nodes.add(node);
            }
        } else if ("Department".equals(type) || "Company".equals(type)) {
            List<DepartmentModel> departments = "Department".equals(type) ? DepartmentCache.getSubDepartments(id)
                    : DepartmentCache.getDepartmentListOfLayer(1, id);
            for (DepartmentModel d : departments) {
                JSONObject node = node("AWS_NODE_OD_ID_" + d.getId(), nodeId, d.getName(), "Department");
                node.put("param1", d.getId());
                nodes.add(node);
            }
        }
        return nodes.toJSONString();
    }

    private static JSONObject node(String id, String pid, String name, String type) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("pid", pid);
        node.put("name", name);
        node.put("type", type);
        return node;
    }

    /** the org management page: the host has no org management pages, so a page that says so */
    public String getOrganizationPortal(com.evvalio.bpms.server.UserContext uc) {
        return com.evvalio.sdk.local.SDK.getPortalAPI().getMessagePageOfError("提示", "组织管理不可用");
    }
}
