/*
 * Checks the rules behind the address book jobs: who may edit which user, which companies a user
 * sees, whose mobile is masked, how the viewing history is capped, and which errors unknown ids
 * get. It reuses the organisation fixture, constants and data helper of EntAddressJobsTest, and
 * acts as ea_zs or ea_ww through their sessions. Each grant, property or access row a test adds is
 * removed again in a finally block.
 */
package com.evvalio.apps.entaddress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.evvalio.apps.entaddress.EntAddressJobsTest.ASLP;
import static com.evvalio.apps.entaddress.EntAddressJobsTest.CMD;
import static com.evvalio.apps.entaddress.EntAddressJobsTest.data;
import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths that the address book's jobs rest on. */
class EntAddressRulesTest {
    @BeforeAll
    static void org() {
        // Shares the fixture built there; that method's own check stops a second call from
        // inserting the rows again.
        EntAddressJobsTest.org();
    }

    /** uid -> editable of the c1 list that 张三 sees */
    static Map<String, Boolean> editableForZhangsan() {
        // Lists every user of company c1, sub-departments included, as ea_zs sees them, in one
        // page of up to 100 rows.
        JSONArray users = data(get("/r/w?sid=ea-sid-zs&cmd=" + CMD + "loaddata&companyId=c1&containSubDept=true&searchValue=&pyIndex=&start=0&limit=100"))
                .getJSONArray("userModelList");
        // A LinkedHashMap keeps the users in the order the list returns them.
        Map<String, Boolean> m = new LinkedHashMap<>();
        users.forEach(u -> m.put(((JSONObject) u).getString("UID"), ((JSONObject) u).getBoolean("editable")));
        return m;
    }

    @Test
    void unitManagerMayEditTheUsersOfHisRangeOnly() {
        // Without a grant, ea_zs may not edit ea_ls.
        assertEquals(Boolean.FALSE, editableForZhangsan().get("ea_ls"));
        // As manager of 销售部, ea_zs may edit himself and ea_ls in the sub-department 华东区, but not
        // ea_zl in the sibling department 销售部2.
        data(cmd(CMD + "save_entaddressmanager", "rangeId", "ea_sales", "rangeType", "dept", "principal", "ea_zs"));
        try {
            Map<String, Boolean> m = editableForZhangsan();
            assertEquals(Boolean.TRUE, m.get("ea_zs"));
            assertEquals(Boolean.TRUE, m.get("ea_ls"));
            assertEquals(Boolean.FALSE, m.get("ea_zl"));
            // The detail of ea_u2 (ea_ls), opened with an empty userMapId, agrees that he is
            // editable.
            assertTrue(data(get("/r/w?sid=ea-sid-zs&cmd=" + CMD + "get&id=ea_u2&userMapId=")).getBooleanValue("editable"));
        } finally {
            data(cmd(CMD + "del_entaddressmanager", "rangeId", "ea_sales", "principal", ""));
        }
    }

    @Test
    void otherCompanyIsSeenOnlyWithItsVisitGrant() {
        assertFalse(get("/r/w?sid=ea-sid-zs&cmd=" + CMD + "loadtreedata").contains("ea_c2"));
        // A company access row for ea_zs on ea_c2 makes its department ea_dev appear in his tree.
        update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTID, ACCESSMODE) VALUES ('ea_ac1','platform.company','ea_c2','ea_zs',0)");
        try {
            assertTrue(get("/r/w?sid=ea-sid-zs&cmd=" + CMD + "loadtreedata").contains("\"id\":\"ea_dev\""));
        } finally {
            update("DELETE FROM SYS_AC WHERE ID='ea_ac1'");
        }
    }

    @Test
    void mobileIsMaskedForTheConfiguredRoles() {
        // The app's properties are changed in place, so the new setting takes effect at once and
        // must be reset in finally.
        Map<String, String> props = SDK.getAppAPI().getAppContext("com.evvalio.apps.entaddress").getProperties();
        // Entries are category/role pairs separated by a comma and a space; the second pair
        // matches the role ea_r1 of ea_zs.
        props.put("rolesHideMobileOfPC", "其他/角色, 管理类/经理");
        try {
            JSONArray users = data(cmd(CMD + "loaddatauserlist", "departmentId", "ea_sales", "containSubDept", "true", "searchValue", "", "pyIndex", ""))
                    .getJSONArray("userModelList");
            // The listed user ea_zs holds that role, so his mobile keeps its first three digits
            // and the rest become x. ea_ls at index 2 has no role, so his mobile is shown in full.
            assertEquals("138xxxxxxxx", users.getJSONObject(0).getString("mobile"));
            assertEquals("13900001111", users.getJSONObject(2).getString("mobile"));
        } finally {
            props.put("rolesHideMobileOfPC", "");
        }
    }

    @Test
    void historyKeepsTheLastTenViewed() {
        update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES ('ea-sid-ww','ea_ww')");
        for (int i = 0; i <= 10; i++) {
            // Eleven closed users, ea_h0 to ea_h10, in 研发部 give one more entry than the history
            // keeps.
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, CLOSED) VALUES (?,?,?,'ea_dev',1)", "ea_h" + i, "ea_h" + i, "h" + i);
        }
        // Worked through: h0 to h9 fill the ten places; viewing h1 again moves it to the end; h10
        // then pushes out the oldest, h0, leaving h2 to h9, then h1, then h10.
        for (String id : new String[]{"ea_h0", "ea_h1", "ea_h2", "ea_h3", "ea_h4", "ea_h5", "ea_h6", "ea_h7", "ea_h8", "ea_h9", "ea_h1", "ea_h10"}) {
            data(get("/r/aslp?sid=ea-sid-ww&aslp=" + ASLP + "settingHistoryRecords&uniqueId=" + id));
        }
        JSONArray h = JSON.parseObject(sql("SELECT PROFILEVALUE FROM SYS_USER_PROFILE WHERE USERID='ea_ww' AND PROFILEKEY='entaddress_history_userid'"))
                .getJSONArray("historyRecords");
        assertEquals(10, h.size());
        assertEquals("ea_h2", h.getJSONObject(0).getString("id"));
        assertEquals("ea_h1", h.getJSONObject(8).getString("id"));
        assertEquals("ea_h10", h.getJSONObject(9).getString("id"));
    }

    @Test
    void unknownIdsAreAnsweredWithAnError() {
        // Unknown ids get an error whose msg names what was not found.
        assertEquals("单位或部门不存在", JSON.parseObject(aslp(ASLP + "querySubDepartmentAndContacts", "orgId", "ea_none")).getString("msg"));
        assertEquals("用户不存在", JSON.parseObject(aslp(ASLP + "settingHistoryRecords", "uniqueId", "ea_none")).getString("msg"));
    }
}
