/*
 * Validates a cell that references organization members and resolves it to ids. The parameter's
 * string form is JSON carrying "value", "title" and attr.ref, which holds "multiple" and the
 * "scope" list of allowed categories. The value is split into ";"-separated segments of the form
 * category:items, where the category must pass isExistType and the items are comma-separated. Each
 * item is looked up through SDK.getORGAPI() or DepartmentCache, and matching ids are collected
 * into one set per category. The first failing segment or item stops the scan with isOk false and
 * a message. After the scan, a single-select attribute holding more than one id fails, and the
 * result returns the message, the value and the four id sets under "data".
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShapeCell;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValidShapeAwsOrg implements ValidShapeCell {

    /**
     * Returns true only for the four category labels 部门, 角色, 岗位 and 人员, matched exactly; any other
     * text, including a label with extra spaces, is reported as an unknown category.
     */
    private boolean isExistType(String header) {
        List<String> list = new ArrayList<String>();
        list.add("部门");
        list.add("角色");
        list.add("岗位");
        list.add("人员");
        if (list.contains(header)) {
            return true;
        }
        return false;
    }

    @Override
    public Object validTableCell(Object param) {
        // attr and attr.ref must be present. scope is later only checked with contains against
        // "department", "user", "role" and "position", so a category whose key is absent from
        // scope is rejected even when its items exist.
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        JSONObject attr = paramObj.getJSONObject("attr");
        JSONObject ref = attr.getJSONObject("ref");
        // getBooleanValue yields false when "multiple" is absent, so such an attribute is treated
        // as single-select by the final uniqueness check.
        boolean multiple = ref.getBooleanValue("multiple");
        JSONArray scope = ref.getJSONArray("scope");
        String value = paramObj.getString("value");
        String title = paramObj.getString("title");
        // The four sets collect resolved ids per category; because they are sets, an item written
        // twice that resolves to the same id counts once in the final uniqueness check.
        Set<String> deptIds = new HashSet<String>();
        Set<String> roleIds = new HashSet<String>();
        Set<String> positionIds = new HashSet<String>();
        Set<String> userIds = new HashSet<String>();

        boolean isOk = false;
        String msg = "";
        // An empty value is valid and leaves all four sets empty, so the cell resolves to no
        // members.
        if (UtilString.isEmpty(value)) {
            isOk = true;
        } else if (BatchUtil.containHtmlEles(value)) {
            msg = BatchUtil.eleErrMsg;
        } else {
            // String.split drops trailing empty strings, so "部门:A;" gives one segment, while empty
            // segments in between, as in "a;;b", are skipped by the isEmpty check below.
            String[] valueArr1 = value.split(";");
            // labelFor is the segment loop; each error inside it sets isOk false and breaks
            // straight out, so msg keeps the first error the scan finds.
            labelFor: for (int i = 0; i < valueArr1.length; i++) {
                String value2 = valueArr1[i];
                if (!UtilString.isEmpty(value2)) {
                    // Exactly one colon is required: "人员:u01" splits into two parts and "a:b:c"
                    // into three, while "部门:" yields only one part because the trailing empty part
                    // is dropped, so the last two are format errors.
                    String[] valueArr3 = value2.split(":");
                    if (valueArr3.length != 2) {
                        isOk = false;
                        msg = "[" + value2 + "]格式错误";
                        break labelFor;
                    }
                    String type = valueArr3[0];
                    // 验证类型是否存在
                    if (!isExistType(type)) {
                        isOk = false;
                        msg = "[" + valueArr3[0] + "]类别不存在";
                        break labelFor;
                    }
                    // 验证值是否正确
                    String paths = valueArr3[1];
                    // Each category branch first checks that scope allows it, so a disallowed
                    // category fails before any organization lookup is made.
                    if ("部门".equals(type)) {
                        if (!scope.contains("department")) {
                            isOk = false;
                            msg = "属性范围不支持部门";
                            break labelFor;
                        }
                        // Each comma item is either a slash path starting with a company name or a
                        // bare department name searched across every company; an empty item, as in
                        // "A,,B", is skipped.
                        String[] pathArr = paths.split(",");
                        // The first failing path ends the check of the whole value.
                        pathFor: for (int j = 0; j < pathArr.length; j++) {
                            String path = pathArr[j];
                            if (!UtilString.isEmpty(path)) {
                                // Full-path form: a path such as "Co/Sales/East" narrows the
                                // candidate ids level by level, comparing getNameI18N at each
                                // step.
                                if (path.contains("/")) {
                                    // split drops only trailing empties, so "Co/Sales/" is read as
                                    // "Co/Sales", while "Co//Sales" and "/Sales" contain an empty
                                    // part and fail.
                                    String[] deptValueArr = path.split("/");
                                    // tmpList holds the candidate ids for the level just matched;
                                    // flag turns false on any level error, so the count check
                                    // after the loop is skipped and that level's message is kept.
                                    List<String> tmpList = new ArrayList<String>();
                                    boolean flag = true;
                                    deptValueFor: for (int k = 0; k < deptValueArr.length; k++) {
                                        if (UtilString.isEmpty(deptValueArr[k])) {
                                            isOk = false;
                                            msg = "路径拼接不允许存在空值";
                                            flag = false;
                                            break deptValueFor;
                                        }
                                        // Level 0 matches company names; several companies with
                                        // the same name all stay as candidates, and no match fails
                                        // at once.
                                        if (k == 0) {
                                            List<CompanyModel> companyList = SDK.getORGAPI().getCompanys();
                                            for (CompanyModel company : companyList) {
                                                if (company.getNameI18N().equals(deptValueArr[k])) {
                                                    tmpList.add(company.getId());
                                                }
                                            }
                                            if (tmpList.size() == 0) {
                                                isOk = false;
                                                msg = "部门单位[" + deptValueArr[k] + "]不存在";
                                                flag = false;
                                                break deptValueFor;
                                            }
                                        } else if (k == 1) {
                                            List<String> tmpList2 = new ArrayList<String>();
                                            for (String companyId : tmpList) {
                                                List<DepartmentModel> departmentModels = SDK.getORGAPI()
                                                        .getDepartmentsByCompanyId(k, companyId);
                                                for (DepartmentModel model : departmentModels) {
                                                    if (model.getNameI18N().equals(deptValueArr[k])) {
                                                        tmpList2.add(model.getId());
                                                    }
                                                }
                                            }
                                            if (tmpList2.size() == 0) {
                                                isOk = false;
                                                msg = "部门[" + deptValueArr[k] + "]不存在";
                                                flag = false;
                                                break deptValueFor;
                                            } else {
                                                tmpList = tmpList2;
                                            }
                                        } else {
                                            // Levels 2 and beyond match sub-departments of the
                                            // current candidates, taken from DepartmentCache,
                                            // again replacing tmpList only when something matched.
                                            List<String> tmpList2 = new ArrayList<String>();
                                            for (String id : tmpList) {
                                                List<DepartmentModel> departmentModels = DepartmentCache
                                                        .getSubDepartments(id);
                                                for (DepartmentModel deptModel : departmentModels) {
                                                    if (deptModel.getNameI18N().equals(deptValueArr[k])) {
                                                        tmpList2.add(deptModel.getId());
                                                    }
                                                }
                                            }
                                            if (tmpList2.size() == 0) {
                                                isOk = false;
                                                msg = "部门[" + deptValueArr[k] + "]不存在";
                                                flag = false;
                                                break deptValueFor;
                                            } else {
                                                tmpList = tmpList2;
                                            }
                                        }
                                    }
                                    // A path must end on exactly one id: if two same-named
                                    // companies both hold a department "Sales", then "Co/Sales"
                                    // leaves two candidates and fails as ambiguous.
                                    if (flag) {
                                        if (tmpList.size() == 0) {
                                            isOk = false;
                                            msg = "部门不存在";
                                        } else if (tmpList.size() > 1) {
                                            isOk = false;
                                            msg = "部门匹配部门存在多个，无法匹配";
                                        } else {
                                            isOk = true;
                                            deptIds.add(tmpList.get(0));
                                        }
                                    }
                                    if (!isOk) {
                                        break labelFor;
                                    }
                                } else {
                                    // Bare-name form: every department of every company from
                                    // DepartmentCache.getListOfCompany is compared, and count
                                    // holds how many share the name.
                                    int count = 0;
                                    List<CompanyModel> companyList = SDK.getORGAPI().getCompanys();
                                    // A null company list leaves count at 0, so the item is
                                    // reported as missing.
                                    if (companyList != null) {
                                        for (CompanyModel company : companyList) {
                                            List<DepartmentModel> departments = DepartmentCache
                                                    .getListOfCompany(company.getId());
                                            for (DepartmentModel department : departments) {
                                                if (department.getNameI18N().equals(path)) {
                                                    count++;
                                                    deptIds.add(department.getId());
                                                }
                                            }
                                        }
                                    }
                                    // Exactly one match is accepted; zero fails as missing, and
                                    // two or more ask for the full company/department path, so
                                    // "Sales" existing under two companies gives count 2 and
                                    // fails.
                                    if (count == 0) {
                                        isOk = false;
                                        msg = "部门不存在";
                                        break labelFor;
                                    } else if (count == 1) {
                                        isOk = true;
                                        msg = "";
                                        continue pathFor;
                                    } else {
                                        isOk = false;
                                        msg = "存在多个匹配部门，请填写单位部门全路径";
                                        break labelFor;
                                    }
                                }
                            }
                        }
                    } else if ("人员".equals(type)) {
                        if (!scope.contains("user")) {
                            isOk = false;
                            msg = "属性范围不支持人员";
                            break labelFor;
                        }
                        // Each comma item is a user id, optionally followed by a label in angle
                        // brackets; "u01<Label>" is cut to "u01" before lookup, but only when both
                        // "<" and ">" occur.
                        String[] userArr = paths.split(",");
                        for (int j = 0; j < userArr.length; j++) {
                            String user = userArr[j];
                            if (!UtilString.isEmpty(user)) {
                                if (user.indexOf("<") != -1 && user.indexOf(">") != -1) {
                                    user = user.substring(0, user.indexOf("<"));
                                }
                                // A null from getUser is reported as a missing user; otherwise the
                                // user's UID goes into userIds.
                                UserModel userModel = SDK.getORGAPI().getUser(user);
                                if (userModel == null) {
                                    isOk = false;
                                    msg = "人员[" + user + "]不存在";
                                    // This break leaves labelFor, so no later segment can set isOk
                                    // again.
                                    break labelFor;
                                }
                                isOk = true;
                                userIds.add(userModel.getUID());
                            }
                        }
                    } else if ("角色".equals(type)) {
                        if (!scope.contains("role")) {
                            isOk = false;
                            msg = "属性范围不支持角色";
                            break labelFor;
                        }
                        // Role items are either "group/name", matched on category name and role
                        // name, or a bare name; both forms count only entries with roleType 0.
                        String[] roleArr = paths.split(",");
                        for (int j = 0; j < roleArr.length; j++) {
                            String role = roleArr[j];
                            if (!UtilString.isEmpty(role)) {
                                // 验证全路径角色格式是否正确
                                if (role.contains("/")) {
                                    String[] rolePath = role.split("/");
                                    // "g/n/x" splits into three parts, and "g/" into one part once
                                    // the trailing empty is dropped, so both fail as format
                                    // errors.
                                    if (rolePath.length != 2) {
                                        msg = "角色[" + role + "]格式错误";
                                        isOk = false;
                                        break labelFor;
                                    }
                                    String roleGroup = rolePath[0];
                                    String roleName = rolePath[1];
                                    // The full role list is fetched again for each item, and a
                                    // null list fails that item as missing.
                                    List<RoleModel> roleList = SDK.getORGAPI().getRoles();
                                    if (roleList == null) {
                                        msg = "角色[" + role + "]不存在";
                                        isOk = false;
                                        break labelFor;
                                    }
                                    int roleCount = 0;
                                    String roleId = null;
                                    for (RoleModel roleModel : roleList) {
                                        if (roleModel.getCategoryNameI18N().equals(roleGroup)
                                                && roleModel.getNameI18N().equals(roleName)
                                                && roleModel.getRoleType() == 0) {
                                            roleCount++;
                                            roleId = roleModel.getId();
                                        }
                                    }
                                    // Exactly one match is accepted and recorded; two roles
                                    // sharing both group and name fail as ambiguous.
                                    if (roleCount == 1) {
                                        roleIds.add(roleId);
                                        isOk = true;
                                    } else {
                                        if (roleCount < 1) {
                                            msg = "角色[" + role + "]不存在";
                                            isOk = false;
                                            break labelFor;
                                        } else if (roleCount > 1) {
                                            msg = "角色[" + role + "]存在多个，无法匹配";
                                            isOk = false;
                                            break labelFor;
                                        }
                                    }

                                } else {
                                    // The bare-name form ignores the group, so a role name used in
                                    // two groups counts 2 and fails as ambiguous, and writing
                                    // "group/name" then selects one.
                                    List<RoleModel> roleList = SDK.getORGAPI().getRoles();
                                    if (roleList == null) {
                                        msg = "角色[" + role + "]不存在";
                                        isOk = false;
                                        break labelFor;
                                    }
                                    int roleCount = 0;
                                    String roleId = null;
                                    for (RoleModel roleModel : roleList) {
                                        if (roleModel.getNameI18N().equals(role) && roleModel.getRoleType() == 0) {
                                            roleCount++;
                                            roleId = roleModel.getId();
                                        }
                                    }
                                    if (roleCount == 1) {
                                        roleIds.add(roleId);
                                        isOk = true;
                                    } else {
                                        if (roleCount < 1) {
                                            msg = "角色[" + role + "]不存在";
                                            isOk = false;
                                            break labelFor;
                                        } else if (roleCount > 1) {
                                            msg = "角色[" + role + "]存在多个，无法匹配";
                                            isOk = false;
                                            break labelFor;
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("岗位".equals(type)) {
                        if (!scope.contains("position")) {
                            isOk = false;
                            msg = "属性范围不支持岗位";
                            break labelFor;
                        }
                        // Positions come from the same getRoles list as roles, but only entries
                        // with roleType 1 count, so a role and a position may share a name without
                        // conflict; the slash and bare forms follow the role rules.
                        String[] positionArr = paths.split(",");
                        for (int j = 0; j < positionArr.length; j++) {
                            String position = positionArr[j];
                            if (!UtilString.isEmpty(position)) {
                                // 岗位是否是全路径表示
                                if (position.contains("/")) {
                                    String[] positionPath = position.split("/");
                                    // As with roles, "g/n/x" and "g/" do not split into exactly
                                    // two parts and fail as format errors.
                                    if (positionPath.length != 2) {
                                        msg = "岗位[" + position + "]格式错误";
                                        isOk = false;
                                        break labelFor;
                                    }
                                    String positionGroup = positionPath[0];
                                    String positionName = positionPath[1];
                                    List<RoleModel> positionList = SDK.getORGAPI().getRoles();
                                    if (positionList == null) {
                                        msg = "岗位[" + position + "]不存在";
                                        isOk = false;
                                        break labelFor;
                                    }
                                    int positionCount = 0;
                                    String positionId = null;
                                    for (RoleModel positionModel : positionList) {
                                        if (positionModel.getCategoryNameI18N().equals(positionGroup)
                                                && positionModel.getNameI18N().equals(positionName)
                                                && positionModel.getRoleType() == 1) {
                                            positionCount++;
                                            positionId = positionModel.getId();
                                        }
                                    }
                                    if (positionCount == 1) {
                                        positionIds.add(positionId);
                                        isOk = true;
                                    } else {
                                        if (positionCount < 1) {
                                            msg = "岗位[" + position + "]不存在";
                                            isOk = false;
                                            break labelFor;
                                        } else if (positionCount > 1) {
                                            msg = "岗位[" + position + "]存在多个，无法匹配";
                                            isOk = false;
                                            break labelFor;
                                        }
                                    }

                                } else {
                                    // The bare-name form matches on name alone across all groups,
                                    // so the same position name in two groups fails as ambiguous.
                                    List<RoleModel> positionList = SDK.getORGAPI().getRoles();
                                    if (positionList == null) {
                                        msg = "岗位[" + position + "]不存在";
                                        isOk = false;
                                        break labelFor;
                                    }
                                    int positionCount = 0;
                                    String positionId = null;
                                    for (RoleModel positionModel : positionList) {
                                        if (positionModel.getNameI18N().equals(position)
                                                && positionModel.getRoleType() == 1) {
                                            positionCount++;
                                            positionId = positionModel.getId();
                                        }
                                    }
                                    if (positionCount == 1) {
                                        positionIds.add(positionId);
                                        isOk = true;
                                    } else {
                                        if (positionCount < 1) {
                                            msg = "岗位[" + position + "]不存在";
                                            isOk = false;
                                            break labelFor;
                                        } else if (positionCount > 1) {
                                            msg = "岗位[" + position + "]存在多个，无法匹配";
                                            isOk = false;
                                            break labelFor;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 判断值是否唯一
        if (deptIds.size() + userIds.size() + roleIds.size() + positionIds.size() > 1) {
            // The sum spans all four categories, so "部门:A;人员:u01" with one id each totals 2; when
            // multiple is false this sets isOk false and replaces any message the scan left.
            boolean isSingle = !multiple;
            // 若为单选
            if (isSingle) {
                isOk = false;
                msg = "单选属性不支持多个值";
            }
        }
        // name carries the attribute title and name2 wraps it as 扩展<title>; value and msg are run
        // through BatchUtil.specialCharTransfer.
        JSONObject result = new JSONObject();
        result.put("name", title);
        result.put("name2", "扩展<" + title + ">");
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        result.put("value", BatchUtil.specialCharTransfer(value));
        // data returns the collected id sets even when isOk is false, so ids resolved before a
        // failure stay in it.
        JSONObject data = new JSONObject();
        data.put("department", deptIds);
        data.put("user", userIds);
        data.put("role", roleIds);
        data.put("position", positionIds);
        result.put("data", data);
        return result;
    }

}
