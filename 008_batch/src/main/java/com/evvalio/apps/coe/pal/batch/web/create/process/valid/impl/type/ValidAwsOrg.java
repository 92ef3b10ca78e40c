/*
 * Checks an organization-reference cell and resolves it to platform ids. The JSON input carries
 * the typed value, a title, and attr.ref with a multiple flag and a scope array. The value is a
 * list of entries separated by ';', each written as 'label:items' with items separated by ','.
 * Each item is resolved through the SDK org API or DepartmentCache to a department, user, role or
 * position id, and the first failing item stops all checking. The result reports isOk, the escaped
 * message and value, and a data object holding the four id sets.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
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

/**
 * <pre>
 *  
 *    Java文件功能:验证单位组织
 * </pre>
 */
public class ValidAwsOrg implements ValidCell {

    /**
     * Returns true only for the four labels the main loop branches on (department, role, position,
     * user); any other label fails its entry before any lookup.
     */
    private boolean isExistType(String header){
        List<String> list = new ArrayList<String>();
        list.add("部门");
        list.add("角色");
        list.add("岗位");
        list.add("人员");
        if(list.contains(header)){
            return true;
        }
        return false;
    }

    @Override
    public Object validTableCell(Object param) {

        JSONObject paramObj = JSONObject.parseObject(param.toString());
        // attr and ref must be present, or the following calls throw NullPointerException;
        // getBooleanValue gives false when multiple is absent, which makes the cell single-valued.
        JSONObject attr = paramObj.getJSONObject("attr");
        JSONObject ref = attr.getJSONObject("ref");
        boolean multiple = ref.getBooleanValue("multiple");
        // scope names the kinds that may be referenced, using the keys department, user, role and
        // position, and each branch checks it before resolving any item.
        JSONArray scope = ref.getJSONArray("scope");
        String value = paramObj.getString("value");//输入值
        String title = paramObj.getString("title");

        // Sets keep ids unique, so naming the same user twice adds one id and still counts as a
        // single value in the check after the loop.
        Set<String> deptIds = new HashSet<String>();
        Set<String> roleIds = new HashSet<String>();
        Set<String> positionIds = new HashSet<String>();
        Set<String> userIds = new HashSet<String>();

        // isOk is overwritten by each item, so after the loop it reflects the last item processed;
        // an empty value passes with no ids. A value made only of separators, such as ';;', skips
        // every entry and leaves isOk false with an empty message.
        boolean isOk = false;
        String msg = "";
        if(UtilString.isEmpty(value)){
            isOk = true;
        }else if(BatchUtil.containHtmlEles(value)){
            msg = BatchUtil.eleErrMsg;
        }else{
            // Empty entries from doubled or trailing ';' are skipped; for example 'a;;b' gives
            // entries 'a', '' and 'b', and only 'a' and 'b' are checked, in order.
            String[] valueArr1 = value.split(";");
            entryLoop:
            for (int i = 0; i < valueArr1.length; i++) {
                String value2 = valueArr1[i];
                if(UtilString.isEmpty(value2)){
                    continue;
                }
                // Exactly one ':' is required: a label with nothing after the ':' splits into one
                // part because split drops trailing empties, and 'x:y:z' splits into three, so
                // both fail as format errors.
                String[] valueArr3 = value2.split(":");
                if(valueArr3.length != 2){
                    isOk = false;
                    msg = "["+value2+"]格式错误";
                    // An unlabeled break here sits directly in the entry loop, so it ends all
                    // checking with this message.
                    break;
                }
                String type = valueArr3[0];
                if(!isExistType(type)){
                    isOk = false;
                    msg = "["+valueArr3[0]+"]类别不存在";
                    break;
                }
                String paths = valueArr3[1];//多个值以逗号分隔
                if("部门".equals(type)){
                    // JSONArray.contains compares against the scope strings, so a scope without
                    // 'department' rejects the whole entry before any item is resolved.
                    if(!scope.contains("department")){
                        isOk = false;
                        msg = "属性范围不支持部门";
                        break;
                    }
                    String[] pathArr = paths.split(",");
                    for (int j = 0; j < pathArr.length; j++) {
                        String path = pathArr[j];
                        if(UtilString.isEmpty(path)){
                            continue;
                        }

                        // A path with '/' is resolved level by level from company down, with
                        // tmpList holding the candidate ids matched so far and narrowed at each
                        // level. Example 'A/B/C': companies named A, then their departments named
                        // B, then sub-departments of those named C; the item passes only if
                        // exactly one id survives.
                        if(path.contains("/")){
                            String[] deptValueArr = path.split("/");//单位/部门/子部门
                            List<String> tmpList = new ArrayList<String>();
                            boolean flag = true;
                            for (int k = 0; k < deptValueArr.length; k++) {
                                // An empty segment, as in 'A//B' or '/B', fails the item; split
                                // drops trailing empties, so 'A/B/' is treated as 'A/B'.
                                if(UtilString.isEmpty(deptValueArr[k])){
                                    isOk = false;
                                    msg = "路径拼接不允许存在空值";
                                    flag =false;
                                    // This break leaves only the segment loop; flag stays false,
                                    // so the result block below is skipped, and the isOk check
                                    // after it ends the entry loop.
                                    break;
                                }
                                if(k == 0){
                                    // Level 0 matches company display names; several companies
                                    // with the same name all become candidates.
                                    List<CompanyModel> companyList = SDK.getORGAPI().getCompanys();
                                    for(CompanyModel company : companyList){
                                        if(company.getNameI18N().equals(deptValueArr[k])){
                                            tmpList.add(company.getId());
                                        }
                                    }
                                    if(tmpList.size() == 0){
                                        isOk = false;
                                        msg = "部门单位["+deptValueArr[k]+"]不存在";
                                        flag =false;
                                        break;
                                    }
                                }else if(k == 1){
                                    List<String> tmpList2 = new ArrayList<String>();
                                    for (String companyId : tmpList) {
                                        // Level 1 lists the departments of each candidate company,
                                        // passing k (which is 1 here) as the first argument, and
                                        // keeps those whose name equals the segment.
                                        List<DepartmentModel> departmentModels = SDK.getORGAPI().getDepartmentsByCompanyId(k, companyId);
                                        for (DepartmentModel model : departmentModels) {
                                            if(model.getNameI18N().equals(deptValueArr[k])){
                                                tmpList2.add(model.getId());
                                            }
                                        }
                                    }
                                    if(tmpList2.size() == 0){
                                        isOk = false;
                                        msg = "部门["+deptValueArr[k]+"]不存在";
                                        flag =false;
                                        break;
                                    }else{
                                        // Candidates narrow to this level's matches, so deeper
                                        // levels search only beneath them.
                                        tmpList = tmpList2;
                                    }
                                }else{
                                    List<String> tmpList2 = new ArrayList<String>();
                                    for (String id : tmpList) {
                                        // Levels 2 and deeper search the sub-departments that
                                        // DepartmentCache holds for each candidate.
                                        List<DepartmentModel> departmentModels = DepartmentCache.getSubDepartments(id);
                                        for(DepartmentModel deptModel : departmentModels){
                                            if(deptModel.getNameI18N().equals(deptValueArr[k])){
                                                tmpList2.add(deptModel.getId());
                                            }
                                        }
                                    }
                                    if(tmpList2.size() == 0){
                                        isOk = false;
                                        msg = "部门["+deptValueArr[k]+"]不存在";
                                        flag =false;
                                        break;
                                    }else{
                                        tmpList = tmpList2;
                                    }
                                }
                            }
                            if(flag){
                                // Several surviving candidates, such as two same-named companies
                                // that each have a matching path, cannot be told apart, and the
                                // item fails.
                                if(tmpList.size() == 0){
                                    isOk = false;
                                    msg = "部门不存在";
                                }else if(tmpList.size() > 1){
                                    isOk = false;
                                    msg = "部门匹配部门存在多个，无法匹配";
                                }else{
                                    isOk = true;
                                    deptIds.add(tmpList.get(0));
                                }
                            }
                        }else{
                            // A bare name searches every department of every company, and each
                            // match is added to deptIds even when the count then makes the item
                            // fail.
                            int count = 0;
                            List<CompanyModel> companyList = SDK.getORGAPI().getCompanys();
                            // A null company list leaves count at 0, which gives the not-found
                            // message.
                            if(companyList != null){
                                for (CompanyModel company :companyList) {
                                    List<DepartmentModel> departments = DepartmentCache.getListOfCompany(company.getId());
                                    for(DepartmentModel department : departments){
                                        if(department.getNameI18N().equals(path)){
                                            count++;
                                            deptIds.add(department.getId());
                                        }
                                    }
                                }
                            }
                            // For a bare name, isOk and msg are set on every item; the first
                            // failing item stops checking.
                            if(count == 0){
                                isOk = false;
                                msg = "部门不存在";
                            }else if(count == 1){
                                isOk = true;
                                msg ="";
                            }else{
                                isOk = false;
                                msg = "存在多个匹配部门，请填写单位部门全路径";
                            }
                        }
                        // Any failed department item, by path or by bare name, ends all entries
                        // here.
                        if(!isOk){
                            break entryLoop;
                        }
                    }
                }else if("人员".equals(type)){
                    if(!scope.contains("user")){
                        isOk = false;
                        msg = "属性范围不支持人员";
                        break;
                    }
                    String[] userArr = paths.split(",");
                    for (int j = 0; j < userArr.length; j++) {
                        String user = userArr[j];
                        if(UtilString.isEmpty(user)){
                            continue;
                        }
                        // A '<...>' part is cut off before lookup, so 'admin<Admin>' is looked up
                        // as 'admin'; the cut happens at the first '<' and only when both brackets
                        // are present.
                        if(user.indexOf("<")!=-1 && user.indexOf(">")!=-1){
                            user = user.substring(0, user.indexOf("<"));
                        }
                        // getUser receives the remaining text; a null result fails the cell,
                        // otherwise the user's UID is recorded.
                        UserModel userModel = SDK.getORGAPI().getUser(user);
                        if(userModel == null){
                            isOk = false;
                            msg = "人员["+user+"]不存在";
                            break entryLoop;
                        }else{
                            isOk = true;
                            userIds.add(userModel.getUID());
                        }
                    }
                }else if("角色".equals(type)){
                    if(!scope.contains("role")){
                        isOk = false;
                        msg = "属性范围不支持角色";
                        break;
                    }
                    String[] roleArr = paths.split(",");
                    for (int j = 0; j < roleArr.length; j++) {
                        String role = roleArr[j];
                        // Empty role items are skipped, as they are for the other kinds.
                        if(!UtilString.isEmpty(role)){
                            if(role.contains("/")){//角色组/角色
                                String[] rolePath = role.split("/");
                                // The group/name form must split into exactly two parts, so
                                // 'G/R/X' fails as a format error.
                                if(rolePath.length != 2){
                                    msg = "角色["+role+"]格式错误";
                                    isOk =false;
                                    break entryLoop;
                                }

                                String roleGroup = rolePath[0];
                                String roleName = rolePath[1];
                                // The full role list is fetched and scanned for each item; a null
                                // list is reported as not found.
                                List<RoleModel> roleList = SDK.getORGAPI().getRoles();
                                if(roleList == null){
                                    msg = "角色["+role+"]不存在";
                                    isOk =false;
                                    break entryLoop;
                                }else{
                                    int roleCount = 0;
                                    String roleId = null;
                                    for (RoleModel roleModel : roleList) {
                                        // Role type 0 selects roles; the position branch reads the
                                        // same getRoles list with type 1, so a name shared by a
                                        // role and a position is resolved by its type.
                                        if((roleModel.getCategoryNameI18N().equals(roleGroup) && roleModel.getNameI18N().equals(roleName)) && (roleModel.getRoleType() == 0)){
                                            roleCount ++;
                                            roleId = roleModel.getId();
                                        }
                                    }
                                    // Exactly one match is needed: with several matches roleId
                                    // would hold only the last one seen, so the count decides pass
                                    // or fail.
                                    if(roleCount == 1){
                                        roleIds.add(roleId);
                                        isOk = true;
                                    }else if(roleCount < 1){
                                        msg = "角色["+role+"]不存在";
                                        isOk =false;
                                        break entryLoop;
                                    }else if(roleCount > 1){
                                        msg = "角色["+role+"]存在多个，无法匹配";
                                        isOk =false;
                                        break entryLoop;
                                    }
                                }
                            }else{
                                // A bare role name ignores the group, so the same name in two
                                // groups counts twice and fails; the group/name form tells them
                                // apart.
                                List<RoleModel> roleList = SDK.getORGAPI().getRoles();
                                if(roleList == null){
                                    msg = "角色["+role+"]不存在";
                                    isOk =false;
                                    break entryLoop;
                                }else{
                                    int roleCount = 0;
                                    String roleId = null;
                                    for (RoleModel roleModel : roleList) {
                                        if(roleModel.getNameI18N().equals(role) && (roleModel.getRoleType() == 0)){
                                            roleCount ++;
                                            roleId = roleModel.getId();
                                        }
                                    }
                                    if(roleCount == 1){
                                        roleIds.add(roleId);
                                        isOk = true;
                                    }else if(roleCount < 1){
                                        msg = "角色["+role+"]不存在";
                                        isOk =false;
                                        break entryLoop;
                                    }else if(roleCount > 1){
                                        msg = "角色["+role+"]存在多个，无法匹配";
                                        isOk =false;
                                        break entryLoop;
                                    }
                                }
                            }
                        }
                    }
                }else if("岗位".equals(type)){
                    // Positions follow the role steps exactly, but they need scope 'position' and
                    // getRoleType() == 1.
                    if(!scope.contains("position")){
                        isOk = false;
                        msg = "属性范围不支持岗位";
                        break;
                    }
                    String[] positionArr = paths.split(",");
                    for (int j = 0; j < positionArr.length; j++) {
                        String position = positionArr[j];
                        if(!UtilString.isEmpty(position)){
                            if(position.contains("/")){//岗位组/岗位
                                String[] positionPath = position.split("/");
                                if(positionPath.length != 2){
                                    msg = "岗位["+position+"]格式错误";
                                    isOk =false;
                                    break entryLoop;
                                }
                                String positionGroup = positionPath[0];
                                String positionName = positionPath[1];
                                List<RoleModel> positionList = SDK.getORGAPI().getRoles();
                                if(positionList == null){
                                    msg = "岗位["+position+"]不存在";
                                    isOk =false;
                                    break entryLoop;
                                }else{
                                    int positionCount = 0;
                                    String positionId = null;
                                    for (RoleModel positionModel : positionList) {
                                        if((positionModel.getCategoryNameI18N().equals(positionGroup) && positionModel.getNameI18N().equals(positionName)) && (positionModel.getRoleType() == 1)){
                                            positionCount ++;
                                            positionId = positionModel.getId();
                                        }
                                    }
                                    if(positionCount == 1){
                                        positionIds.add(positionId);
                                        isOk = true;
                                    }else if(positionCount < 1){
                                        msg = "岗位["+position+"]不存在";
                                        isOk =false;
                                        break entryLoop;
                                    }else if(positionCount > 1){
                                        msg = "岗位["+position+"]存在多个，无法匹配";
                                        isOk =false;
                                        break entryLoop;
                                    }
                                }
                            }else{
                                // As with roles, a bare position name that appears in two groups
                                // matches twice and fails.
                                List<RoleModel> positionList = SDK.getORGAPI().getRoles();
                                if(positionList == null){
                                    msg = "岗位["+position+"]不存在";
                                    isOk =false;
                                    break entryLoop;
                                }else{
                                    int positionCount = 0;
                                    String positionId = null;
                                    for (RoleModel positionModel : positionList) {
                                        if(positionModel.getNameI18N().equals(position) && (positionModel.getRoleType() == 1)){
                                            positionCount ++;
                                            positionId = positionModel.getId();
                                        }
                                    }
                                    if(positionCount == 1){
                                        positionIds.add(positionId);
                                        isOk = true;
                                    }else if(positionCount < 1){
                                        msg = "岗位["+position+"]不存在";
                                        isOk =false;
                                        break entryLoop;
                                    }else if(positionCount > 1){
                                        msg = "岗位["+position+"]存在多个，无法匹配";
                                        isOk =false;
                                        break entryLoop;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This check runs after the loop, even after a failure. When the four sets hold more than
        // one id in total and multiple is false, the cell fails with the single-value message,
        // which replaces any earlier message. Example: user items 'a,b' with multiple false give
        // two ids and fail, while 'a,a' gives one id and passes.
        if(deptIds.size()+userIds.size()+roleIds.size()+positionIds.size()>1){
            if(!multiple){
                isOk = false;
                msg = "单选属性不支持多个值";
            }
        }

        JSONObject result = new JSONObject();
        // title is used as given, and name2 wraps it in the extension label form '扩展<title>'.
        result.put("name", title);
        result.put("name2", "扩展<"+title+">");
        result.put("isOk", isOk);
        result.put("msg",BatchUtil.specialCharTransfer(msg));
        result.put("value", BatchUtil.specialCharTransfer(value));
        JSONObject data = new JSONObject();
        // data holds the ids gathered up to the point where checking stopped, including those from
        // items before a failure, so it can be non-empty while isOk is false.
        data.put("department", deptIds);
        data.put("user", userIds);
        data.put("role", roleIds);
        data.put("position", positionIds);
        result.put("data", data);
        return result;
    }


}
