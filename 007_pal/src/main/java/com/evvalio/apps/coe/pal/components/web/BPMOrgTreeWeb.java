/*
 * Builds the JSON for a lazily expanded organization picker tree, one level per call. A call with
 * an empty pid returns the top level: companies the current user belongs to or administers, plus
 * synthetic position and role root nodes, depending on which kinds appear in addressType. Later
 * calls pass the expanded node's id as pid and its type as parentType, and the dispatcher routes
 * to the matching child builder. Each node carries id, name, type and an icon object; child nodes
 * also carry pid, and nodes that cannot be expanded carry leaf=true. Roles and positions both come
 * from role categories and are told apart only by roleType 0 or 1.
 */
package com.evvalio.apps.coe.pal.components.web;

import com.evvalio.apps.coe.pal.pal.repository.designer.relation.web.DesignerRelationShapeWeb;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BPMOrgTreeWeb extends ActionWeb {

  /**
   * Kept so the methods can read the current user's UID and build the access-check helper with the
   * same context.
   */
  private UserContext _uc;

  public BPMOrgTreeWeb(UserContext uc) {
    super(uc);
    this._uc = uc;
  }

  /**
   * 组织架构树选择数据
   * 
   * @param addressType department,user,role,position
   */
  public String getBpmOrgAddressTreeData(String addressType, String pid, String parentType,
      String highSecurityFilter) {
    JSONArray result = new JSONArray();

    // addressType must be non-null, and its comma-separated entries must have no spaces, because
    // "department, user" yields " user", which matches nothing.
    Set<String> set = new HashSet<String>(Arrays.asList(addressType.split(",")));

    // An empty pid means the tree is being opened, so only root nodes are built and parentType is
    // ignored.
    if (UtilString.isEmpty(pid)) { // 直接查询第一层
      if (set.contains("department") || set.contains("user")) {
        DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(_uc);
        List<String> companyIds = new ArrayList<String>();
        List<CompanyModel> companyModels = SDK.getORGAPI().getCompanys();
        for (CompanyModel company : companyModels) {
          if (!company.isClosed() && company.isValid()) {
            // The user's own company is included without any admin check; the continue below keeps
            // it from also going through the access check and being added twice.
            CompanyModel currUserCompany = SDK.getORGAPI().getCompanyByUser(_uc.getUID());
            if (currUserCompany != null && currUserCompany.getId().equals(company.getId())) {
              companyIds.add(company.getId());
              continue;
            }
            // Any other open, valid company is shown only if the user holds the
            // platform.companyAdmin access right on it.
            if (web.hasAC(_uc.getUID(), company.getId(), "platform.companyAdmin")) {
              companyIds.add(company.getId());
            }
          }
        }

        // Each collected id is looked up again to read its display name; the order follows the
        // order of getCompanys.
        for (String companyId : companyIds) {
          CompanyModel model = SDK.getORGAPI().getCompanyById(companyId);
          JSONObject obj = new JSONObject();
          obj.put("id", model.getId());
          obj.put("name", model.getNameI18N());
          obj.put("type", "company");

          JSONObject icon = new JSONObject();
          icon.put("icon", "&#59128;");
          icon.put("color", "#1296db");
          obj.put("icon", icon);

          result.add(obj);
        }
      }

      // The type value "positionRoot" is what the client sends back as parentType, which routes
      // the expansion to getPositionGroupData.
      if (set.contains("position")) {
        JSONObject obj = new JSONObject();
        obj.put("id", "positionRoot");
        obj.put("name", "岗位");
        obj.put("type", "positionRoot");

        JSONObject icon = new JSONObject();
        icon.put("icon", "&#59208;");
        icon.put("color", "rgb(230, 155, 67)");
        obj.put("icon", icon);

        result.add(obj);
      }

      // Likewise "roleRoot" routes the expansion to getRoleGroupData.
      if (set.contains("role")) {
        JSONObject obj = new JSONObject();
        obj.put("id", "roleRoot");
        obj.put("name", "角色");
        obj.put("type", "roleRoot");

        JSONObject icon = new JSONObject();
        icon.put("icon", "&#59208;");
        icon.put("color", "rgb(230, 155, 67)");
        obj.put("icon", icon);

        result.add(obj);
      }

    } else {
      // A parentType that matches no branch leaves result as an empty array, so the client still
      // gets an ok response with no children.
      if ("company".equals(parentType)) { // 查询企业下一层的部门
        result = getDepartmentByCompany(pid);
      } else if ("department".equals(parentType)) { // 查询部门下的部门和用户
        // Users are added under a department only when "user" is among the requested address
        // types.
        result = getDepartmentAndUserByParent(pid, set.contains("user"), highSecurityFilter);
      } else if ("roleRoot".equals(parentType)) { // 查询角色分组
        result = getRoleGroupData();
      } else if ("roleGroup".equals(parentType)) { // 查询分组下的角色
        result = getRoleByGroupId(pid);
      } else if ("positionRoot".equals(parentType)) { // 查询岗位分组
        result = getPositionGroupData();
      } else if ("positionGroup".equals(parentType)) { // 查询分组下的岗位
        result = getPostionByGroupId(pid);
      }
    }

    // The array is always wrapped in an ok response, even when it is empty.
    ResponseObject ro = ResponseObject.newOkResponse();
    ro.setData(result);
    return ro.toString();
  }

  /**
   * pid is a category name, not an id. Only members with roleType 1 count as positions, so a
   * category holding both kinds shows just its positions here.
   */
  public JSONArray getPostionByGroupId(String pid) {
    JSONArray data = new JSONArray();
    List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(pid);
    if (!isEmpty(roleList)) {
      for (RoleModel model : roleList) {
        if (model != null && model.getRoleType() == 1) {
          JSONObject obj = new JSONObject();
          obj.put("id", model.getId());
          obj.put("pid", pid);
          obj.put("name", model.getName());
          obj.put("type", "position");

          JSONObject icon = new JSONObject();
          icon.put("icon", "&#xec78;");
          icon.put("color", "#008ED5");
          obj.put("icon", icon);
          obj.put("leaf", true);
          data.add(obj);
        }
      }
    }

    return data;
  }

  /**
   * Same lookup as the position list, but keeps only roleType 0 members, each as a leaf of type
   * "role".
   */
  public JSONArray getRoleByGroupId(String pid) {
    JSONArray data = new JSONArray();
    List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(pid);
    if (!isEmpty(roleList)) {
      for (RoleModel model : roleList) {
        if (model != null && model.getRoleType() == 0) {
          JSONObject obj = new JSONObject();
          obj.put("id", model.getId());
          obj.put("pid", pid);
          obj.put("name", model.getName());
          obj.put("type", "role");

          JSONObject icon = new JSONObject();
          icon.put("icon", "&#xec78;");
          icon.put("color", "#555");
          obj.put("icon", icon);
          obj.put("leaf", true);
          data.add(obj);
        }
      }
    }

    return data;
  }

  /**
   * Every category name is scanned, and a group node is emitted only if the category has at least
   * one roleType 1 member. For example, a category with one role of type 0 and one of type 1
   * appears under both the position root and the role root.
   */
  public JSONArray getPositionGroupData() {
    JSONArray data = new JSONArray();

    String[] positionGroupList = RoleCache.getCategoryNames();
    if (positionGroupList != null && positionGroupList.length > 0) {
      for (String name : positionGroupList) {
        if (!UtilString.isEmpty(name)) {
          List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(name);
          boolean hasPosition = false;
          if (!isEmpty(roleList)) {
            for (RoleModel model : roleList) {
              if (model != null && model.getRoleType() == 1) {
                hasPosition = true;
              }
            }
          }

          if (hasPosition) {
            JSONObject obj = new JSONObject();
            obj.put("id", name);
            // The node id is the category name itself, which comes back as pid when the group is
            // expanded.
            obj.put("pid", "positionRoot");
            obj.put("name", name);
            obj.put("type", "positionGroup");

            JSONObject icon = new JSONObject();
            icon.put("icon", "&#58995;");
            icon.put("color", "rgb(230, 155, 67)");
            obj.put("icon", icon);
            data.add(obj);
          }
        }
      }
    }

    return data;
  }

  /**
   * Mirrors getPositionGroupData, but a category qualifies only if it has a roleType 0 member.
   */
  public JSONArray getRoleGroupData() {
    JSONArray data = new JSONArray();

    String[] roleGroupList = RoleCache.getCategoryNames();
    if (roleGroupList != null && roleGroupList.length > 0) {
      for (String name : roleGroupList) {
        if (!UtilString.isEmpty(name)) {
          List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(name);
          boolean hasRole = false;
          if (!isEmpty(roleList)) {
            for (RoleModel model : roleList) {
              if (model != null && model.getRoleType() == 0) {
                hasRole = true;
              }
            }
          }

          if (hasRole) {
            JSONObject obj = new JSONObject();
            obj.put("id", name);
            obj.put("pid", "roleRoot");
            obj.put("name", name);
            obj.put("type", "roleGroup");

            JSONObject icon = new JSONObject();
            icon.put("icon", "&#58995;");
            icon.put("color", "rgb(230, 155, 67)");
            obj.put("icon", icon);
            data.add(obj);
          }
        }
      }
    }

    return data;
  }

  /**
   * 查询部门下的用户和子部门
   */
  public JSONArray getDepartmentAndUserByParent(String pid, boolean containUser, String highSecurityFilter) {
    // Sub-departments come first in the array, then users. Closed entries of either kind are
    // skipped, and departments get no leaf flag, so they stay expandable.
    JSONArray data = new JSONArray();

    List<DepartmentModel> subDepartmentList = SDK.getORGAPI().getSubDepartments(pid);
    if (!isEmpty(subDepartmentList)) {
      for (DepartmentModel model : subDepartmentList) {
        if (model != null && !model.isClosed()) {
          JSONObject obj = new JSONObject();
          obj.put("id", model.getId());
          obj.put("pid", pid);
          obj.put("name", model.getNameI18N());
          obj.put("type", "department");

          JSONObject icon = new JSONObject();
          icon.put("icon", "&#59318;");
          icon.put("color", "#555");
          obj.put("icon", icon);
          data.add(obj);
        }
      }
    }

    if (containUser) { // 查询当前部门下的用户
      List<UserModel> userlist = SDK.getORGAPI().getUsersByDepartment(pid);
      if (!isEmpty(userlist)) {
        for (UserModel model : userlist) {
          if (model != null && !model.isClosed()) {
            // When high security mode is on, highSecurityFilter must be non-null. A user is
            // dropped if the filter text contains "sysAdmin", "secAdmin" or "auditor" and the user
            // holds that matching role. For example, the filter "sysAdmin,auditor" hides system
            // admins and auditors but still shows security admins.
            if (HighSecurityUtil.isON()) {
              if (highSecurityFilter.contains("sysAdmin") && HighSecurityUtil.isSysAdminUser(model.getUID())) {
                continue;
              }
              if (highSecurityFilter.contains("secAdmin") && HighSecurityUtil.isSecAdminUser(model.getUID())) {
                continue;
              }
              if (highSecurityFilter.contains("auditor") && HighSecurityUtil.isAuditorUser(model.getUID())) {
                continue;
              }
            }
            JSONObject obj = new JSONObject();
            // User nodes use the UID as id, unlike department nodes, which use the department id.
            obj.put("id", model.getUID());
            obj.put("pid", pid);
            obj.put("name", model.getUserName());
            obj.put("type", "user");

            JSONObject icon = new JSONObject();
            icon.put("icon", "&#58939;");
            // Managers get a different icon color from ordinary users; the icon glyph is the same.
            if (model.isManager()) {
              icon.put("color", "#E8574E");
            } else {
              icon.put("color", "#555");
            }
            obj.put("icon", icon);
            // Users are leaves, so the client will not request children for them.
            obj.put("leaf", true);
            data.add(obj);
          }
        }
      }
    }

    return data;
  }

  /**
   * 获取企业下第一层的部门
   */
  private JSONArray getDepartmentByCompany(String companyId) {
    JSONArray data = new JSONArray();

    // Top-level departments come from the department cache for the company rather than from an org
    // API call, and are filtered by parent below.
    List<DepartmentModel> departmentList = DepartmentCache.getListOfCompany(companyId);
    if (!isEmpty(departmentList)) {
      for (DepartmentModel model : departmentList) {
        // Closed departments are skipped; nulls fall through and are ignored by the next check.
        if (model != null && model.isClosed()) {
          continue;
        }

        if (model != null) {
          // A parent department id of "0" marks a department at the top of the company.
          // getParentDepartmentId must be non-null here, since equals is called on it.
          if (model.getParentDepartmentId().equals("0")) {
            JSONObject obj = new JSONObject();
            obj.put("id", model.getId());
            obj.put("pid", companyId);
            obj.put("name", model.getNameI18N());
            obj.put("type", "department");

            JSONObject icon = new JSONObject();
            icon.put("icon", "&#59318;");
            icon.put("color", "#555");
            obj.put("icon", icon);
            data.add(obj);
          }
        }
      }
    }

    return data;
  }

  /**
   * Treats null and an empty list the same, so callers can skip the loop without their own null
   * check.
   */
  private boolean isEmpty(List<?> list) {
    return list == null || list.size() == 0;
  }
}
