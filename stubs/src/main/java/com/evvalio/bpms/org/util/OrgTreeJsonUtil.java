// Stand-in for the platform: the roles of the org as tree nodes (JSON array of {id, name, type Role}).
package com.evvalio.bpms.org.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

public class OrgTreeJsonUtil {

    public static String getRolesToJSON(UserContext me, String groupName, String filter, String mark, String isMultiple) {
        JSONArray a = new JSONArray();
        a.addAll(DBSql.query("SELECT * FROM ORGROLE ORDER BY ID", (rs, n) -> {
            JSONObject o = new JSONObject(true);
            o.put("id", rs.getString("ID"));
            o.put("name", rs.getString("ROLENAME"));
            o.put("type", "Role");
            return o;
        }));
        return a.toJSONString();
    }
}
