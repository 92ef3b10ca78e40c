// Stand-in for the platform: the address tree of the "add participants" dialog; it writes the JSON nodes
// of departments (type Department, param1 the id) and of their users (type User) from the ORG tables.
package com.evvalio.bpms.org.addresstree;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

import java.util.Iterator;

public class UserTaskExecuteAddParticipantsAddressTreeWeb {
    private final UserContext me;

    public UserTaskExecuteAddParticipantsAddressTreeWeb(UserContext me) {
        this.me = me;
    }

    public String getJsonOfDepartment(UserContext uc, DepartmentModel dept, String layer, String filter) {
        JSONObject o = new JSONObject(true);
        o.put("id", dept.getId());
        o.put("param1", dept.getId());
        o.put("name", dept.getName());
        o.put("type", "Department");
        return o.toJSONString();
    }

    /** users first, then the sub-departments */
    public void getPeopleListPriorityHigh(StringBuilder json, boolean isMaster, String deptId, Boolean isAllUser, String filter) {
        users(json, deptId);
        departments(json, deptId);
    }

    public void getPeopleListPriorityHigh(StringBuilder json, boolean isMaster, String deptId, String filter) {
        getPeopleListPriorityHigh(json, isMaster, deptId, false, filter);
    }

    /** the sub-departments first, then the users */
    public void getPeopleListPriorityLow(StringBuilder json, boolean isMaster, String deptId, Boolean isAllUser, String filter) {
        departments(json, deptId);
        users(json, deptId);
    }

    public void getPeopleListPriorityLow(StringBuilder json, boolean isMaster, String deptId, String filter) {
        getPeopleListPriorityLow(json, isMaster, deptId, false, filter);
    }

    private void departments(StringBuilder json, String deptId) {
        for (DepartmentModel d : DepartmentCache.getSubDepartments(deptId)) {
            json.append(getJsonOfDepartment(me, d, "0", "")).append(',');
        }
    }

    private void users(StringBuilder json, String deptId) {
        DepartmentModel dept = DepartmentCache.getModel(deptId);
        for (Iterator<UserModel> it = UserCache.getUserListOfDepartment(deptId); it.hasNext(); ) {
            UserModel u = it.next();
            if (u.isClosed()) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("id", u.getUID());
            o.put("uid", u.getUID());
            o.put("userName", u.getUserName());
            o.put("userNameAlias", u.getUID() + "<" + u.getUserName() + ">");
            o.put("type", "User");
            o.put("deptId", deptId);
            o.put("deptName", dept == null ? "" : dept.getName());
            json.append(o.toJSONString()).append(',');
        }
    }
}
