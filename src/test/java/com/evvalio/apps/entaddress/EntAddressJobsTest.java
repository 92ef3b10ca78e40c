/*
 * Drives each address book command and ASLP service end to end through the running host. Calls run
 * as admin unless a test goes through the session ea-sid-zs to act as ea_zs. The org fixture
 * builds a small organisation once and is shared with EntAddressRulesTest, so both classes read
 * the same users, departments and extra post. Answers are parsed with fastjson, and data checks
 * that the result is ok before handing back the data object. Tests that change shared rows, such
 * as manager grants or a mobile number, undo the change in finally blocks so the other tests see
 * the fixture as built.
 */
package com.evvalio.apps.entaddress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.host.Host;
import com.evvalio.host.HostTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the address book, through the host as the browser or another app calls it. */
class EntAddressJobsTest {
    /**
     * Prefix of the command names; each command is this plus its own suffix.
     */
    static final String CMD = "com.evvalio.apps.entaddress_";
    /**
     * Base URI of the app's ASLP services, to which a service name is appended.
     */
    static final String ASLP = "aslp://com.evvalio.apps.entaddress/";

    /** company c1 (the host's): 销售部 > 华东区, 销售部2; company ea_c2: 研发部. 王五 also holds a post in 销售部. */
    @BeforeAll
    static synchronized void org() {
        // Synchronized because both test classes call this method. Without it, two concurrent
        // calls could both find no ea_zs and insert the same fixed ids twice.
        HostTestSupport.start();
        // If ea_zs already exists, an earlier call has built the fixture, so the inserts are
        // skipped.
        if (!"0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='ea_zs'"))) {
            return;
        }
        update("INSERT INTO ORGCOMPANY (ID, COMPANYNO, COMPANYNAME, ORDERINDEX) VALUES ('ea_c2','ea_c2','分公司',9)");
        // Layer-1 departments have the parent '0'; 华东区 is the only second-level department, under
        // 销售部.
        update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNAME, LAYER) VALUES "
                + "('ea_sales','c1','0','销售部',1),('ea_east','c1','ea_sales','华东区',2),('ea_sales2','c1','0','销售部2',1),('ea_dev','ea_c2','0','研发部',1)");
        update("INSERT INTO ORGROLE (ID, ROLENAME, CATEGORYNAME) VALUES ('ea_r1','经理','管理类')");
        // Only ea_zs has the role ea_r1 and full contact data. The blanks in the other rows let
        // the export and masking tests see empty fields.
        update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID, EMAIL, MOBILE, OFFICETEL, OFFICEFAX, POSITION_NAME, PRESPELL) VALUES "
                + "('ea_u1','ea_zs','张三','ea_sales','ea_r1','zs@x.cn','13812345678','01011112222','01033334444','经理','ZS'),"
                + "('ea_u2','ea_ls','李四','ea_east','','ls@x.cn','13900001111','02155556666','','销售','LS'),"
                + "('ea_u3','ea_ww','王五','ea_dev','','ww@x.cn','13700002222','','','工程师','WW'),"
                + "('ea_u4','ea_zl','赵六','ea_sales2','','zl@x.cn','13600003333','','','','ZL')");
        // This extra post puts ea_ww in 销售部 as well as 研发部; lists show the post with the suffix
        // (兼).
        update("INSERT INTO ORGUSERMAP (ID, USERID, DEPARTMENTID, ISSHOW) VALUES ('ea_m1','ea_ww','ea_sales',1)");
        // A ready session lets tests act as ea_zs through plain GET requests with sid=ea-sid-zs.
        update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES ('ea-sid-zs','ea_zs')");
    }

    /**
     * Fails the test, with the whole body as the message, unless result is ok.
     */
    static JSONObject data(String json) {
        JSONObject o = JSON.parseObject(json);
        assertEquals("ok", o.getString("result"), json);
        return o.getJSONObject("data");
    }

    @Test
    void homePage() {
        String page = cmd(CMD + "home");
        // The header shows the name of the host's company, c1.
        assertTrue(page.contains("<span id=\"companyName\">总公司</span>"), page);
        assertTrue(page.contains("entExpBtn") && page.contains("entPrintBtn") && page.contains("unitAddressManager"));
    }

    @Test
    void orgTree() {
        String tree = cmd(CMD + "loadtreedata");
        // Departments carry their parent as pid and their company. Companies are nodes of their
        // own, so admin sees ea_c2.
        assertTrue(tree.contains("{\"id\":\"ea_east\",\"pid\":\"ea_sales\",\"name\":\"华东区\",\"type\":\"Dept\",\"companyId\":\"c1\"}"), tree);
        assertTrue(tree.contains("{\"id\":\"ea_c2\",\"name\":\"分公司\",\"type\":\"Company\""));
    }

    @Test
    void userLists() {
        // 销售部 with its sub-departments holds ea_zs, ea_ls in 华东区 and ea_ww through his extra post,
        // so counts is 3 even though limit 2 returns only two rows. ea_zl in 销售部2 is left out.
        JSONObject d = data(cmd(CMD + "loaddata", "departmentId", "ea_sales", "containSubDept", "true", "searchValue", "", "pyIndex", "", "start", "0", "limit", "2"));
        assertEquals(3, d.getIntValue("counts"));
        assertEquals("张三", d.getJSONArray("userModelList").getJSONObject(0).getString("userName"));
        assertEquals("王五(兼)", d.getJSONArray("userModelList").getJSONObject(1).getString("userName"));
        // The search value 李 narrows the same range to ea_ls, whose user id comes back under UID.
        d = data(cmd(CMD + "loaddatauserlist", "departmentId", "ea_sales", "containSubDept", "true", "searchValue", "李", "pyIndex", ""));
        assertEquals(1, d.getJSONArray("userModelList").size());
        assertEquals("ea_ls", d.getJSONArray("userModelList").getJSONObject(0).getString("UID"));
    }

    @Test
    void updateContactFields() {
        // Run as admin, the update writes all four contact fields of ea_zl.
        data(cmd(CMD + "update", "userId", "ea_zl", "mobile", "13600009999", "email", "zl@y.cn", "officeTel", "010-1", "officeFax", "010-2"));
        assertEquals("13600009999|zl@y.cn|010-1|010-2", sql("SELECT CONCAT_WS('|', MOBILE, EMAIL, OFFICETEL, OFFICEFAX) FROM ORGUSER WHERE USERID='ea_zl'"));
    }

    @Test
    void updateOfAnotherUserNeedsHisUnitManager() {
        // The request runs in ea_zs's session, so his rights are checked, not admin's.
        String zsUpdatesLs = "/r/w?sid=ea-sid-zs&cmd=" + CMD + "update&userId=ea_ls&mobile=";
        try {
            // Before any grant he may not edit ea_ls, and the stored mobile stays as it was.
            assertEquals("error", JSON.parseObject(get(zsUpdatesLs + "13900009999")).getString("result"));
            assertEquals("13900001111", sql("SELECT MOBILE FROM ORGUSER WHERE USERID='ea_ls'"));
            // Making ea_zs a manager of 销售部 covers ea_ls, who sits in its sub-department 华东区.
            data(cmd(CMD + "save_entaddressmanager", "rangeId", "ea_sales", "rangeType", "dept", "principal", "ea_zs"));
            data(get(zsUpdatesLs + "13900009999"));
            assertEquals("13900009999", sql("SELECT MOBILE FROM ORGUSER WHERE USERID='ea_ls'"));
        } finally {
            // An empty principal clears every manager of the range. The mobile is reset because
            // the export and masking tests expect 13900001111.
            data(cmd(CMD + "del_entaddressmanager", "rangeId", "ea_sales", "principal", ""));
            update("UPDATE ORGUSER SET MOBILE='13900001111' WHERE USERID='ea_ls'");
        }
    }

    @Test
    void userDetailIsRecordedInHistory() {
        // Opening ea_ww through his post ea_m1 reports that post's department, 销售部, not his home
        // department 研发部.
        JSONObject d = data(cmd(CMD + "get", "id", "ea_u3", "userMapId", "ea_m1"));
        assertEquals("ea_ww", d.getString("UID"));
        assertEquals("销售部", d.getString("departmentName"));
        // The opened user is recorded in admin's profile value by the ORGUSER id ea_u3, not by the
        // user id.
        assertTrue(sql("SELECT PROFILEVALUE FROM SYS_USER_PROFILE WHERE APPID='com.evvalio.apps.entaddress' AND USERID='admin' AND PROFILEKEY='entaddress_history_userid'").contains("\"id\":\"ea_u3\""));
    }

    @Test
    void exportDownloadsCsvWithTheUsersAndDeletes() {
        JSONObject d = data(cmd(CMD + "exp", "departmentId", "ea_sales", "containSubDept", "true", "searchValue", "", "pyIndex", ""));
        // The returned url is relative: its first two characters are cut, and the rest is fetched
        // under /r/.
        String csv = get("/r/" + d.getString("url").substring(2));
        assertTrue(csv.startsWith("序号,姓名,部门,职务,邮箱,电话,传真,手机"), csv);
        // Rows are numbered from 1, columns follow the header order, and ea_zs is row 1.
        assertTrue(csv.contains("1,张三,销售部,经理,zs@x.cn,01011112222,01033334444,13812345678"), csv);
        // A user of a sub-department shows the department path joined by '/', and his empty fax
        // stays an empty column.
        assertTrue(csv.contains(",李四,销售部/华东区,销售,ls@x.cn,02155556666,,13900001111"), csv);
        // The export file is kept in the calling user admin's folder under the data directory
        // until the delete command removes it.
        File file = new File(Host.dataDir(), "dc/com.evvalio.apps.entaddress/tmp/imp/admin/" + d.getString("fileName"));
        assertTrue(file.isFile());
        data(cmd("com.actionisoft.apps.entaddress_comment_deletefile", "fileName", d.getString("fileName")));
        assertFalse(file.exists());
    }

    @Test
    void printPage() {
        String page = cmd(CMD + "print", "departmentId", "ea_east", "containSubDept", "false", "searchValue", "", "pyIndex", "");
        // The page embeds the request parameters as JSON, with containSubDept turned from the text
        // false into a boolean.
        assertTrue(page.contains("params = {\"departmentId\":\"ea_east\",\"searchValue\":\"\",\"pyIndex\":\"\",\"containSubDept\":false}"), page);
        assertTrue(page.contains("<th class=\"position\">职务</th>"));
    }

    @Test
    void unitManagersSaveGetDelete() {
        // Several principals are sent as one comma-separated list.
        data(cmd(CMD + "save_entaddressmanager", "rangeId", "ea_east", "rangeType", "dept", "principal", "ea_zs,ea_ls"));
        JSONObject a = data(cmd(CMD + "get_entaddressmanager", "rangeId", "ea_east")).getJSONArray("authority").getJSONObject(0);
        // Names follow the order of the principals, and the range name is the department path
        // ending with '/'.
        assertEquals("张三,李四", a.getString("userNames"));
        assertEquals("销售部/华东区/", a.getString("rangeName"));
        // Naming one principal removes only that principal.
        data(cmd(CMD + "del_entaddressmanager", "rangeId", "ea_east", "principal", "ea_ls"));
        assertEquals("ea_zs", data(cmd(CMD + "get_entaddressmanager", "rangeId", "ea_east")).getJSONArray("authority").getJSONObject(0).getString("principal"));
        // An empty principal removes the rest, which leaves an empty authority list.
        data(cmd(CMD + "del_entaddressmanager", "rangeId", "ea_east", "principal", ""));
        assertEquals("[]", data(cmd(CMD + "get_entaddressmanager", "rangeId", "ea_east")).getString("authority"));
    }

    @Test
    void userSearch() {
        // The upper-case term still matches ea_ls. Each hit gives the user id as both id and
        // value, with the name as label.
        assertEquals("[{\"id\":\"ea_ls\",\"label\":\"李四\",\"value\":\"ea_ls\"}]", cmd(CMD + "load_userlist", "term", "EA_LS"));
    }

    @Test
    void searchDepartmentsAndContacts() {
        // ea_ww holds two posts but is listed once among the contacts.
        JSONObject d = data(aslp(ASLP + "searchDepartmentsAndContacts", "searchValue", "王五"));
        assertEquals(1, d.getJSONArray("contacts").size());
        assertEquals("ea_ww", d.getJSONArray("contacts").getJSONObject(0).getString("userId"));
        // A fragment of a department name finds that department.
        assertEquals("ea_east", data(aslp(ASLP + "searchDepartmentsAndContacts", "searchValue", "华东")).getJSONArray("departments").getJSONObject(0).getString("id"));
    }

    @Test
    void querySubDepartmentAndContacts() {
        JSONObject d = data(aslp(ASLP + "querySubDepartmentAndContacts", "orgId", "ea_sales"));
        // Only the direct sub-department 华东区 is listed, and counts gives its one member, ea_ls.
        assertEquals(JSON.parse("[{\"id\":\"ea_east\",\"name\":\"华东区\",\"counts\":1}]"), d.getJSONArray("departments"));
        // The second contact is ea_ww, listed through his extra post in 销售部.
        assertEquals("王五(兼)", d.getJSONArray("contacts").getJSONObject(1).getString("userName"));
    }

    @Test
    void queryMyCompanysAndDepartment() {
        // Run as ea_zs, whose department is 销售部. With no grant on ea_c2, that company is not among
        // his companies.
        JSONObject d = data(get("/r/aslp?sid=ea-sid-zs&aslp=" + ASLP + "queryMyCompanysAndDepartment"));
        assertEquals(JSON.parse("{\"id\":\"ea_sales\",\"name\":\"销售部\",\"counts\":2}"), d.getJSONObject("myDepartment"));
        assertFalse(d.getString("companys").contains("ea_c2"));
    }

    @Test
    void settingAndQueryHistoryRecords() {
        // The record is set in ea_zs's session by the ORGUSER id ea_u2, and is read back as the
        // user id ea_ls.
        data(get("/r/aslp?sid=ea-sid-zs&aslp=" + ASLP + "settingHistoryRecords&uniqueId=ea_u2"));
        JSONObject d = data(get("/r/aslp?sid=ea-sid-zs&aslp=" + ASLP + "queryHistoryRecords"));
        assertEquals("ea_ls", d.getJSONArray("contacts").getJSONObject(0).getString("userId"));
    }

    @Test
    void queryUserInfoAndBatch() {
        assertEquals("华东区", data(aslp(ASLP + "queryUserInfo", "uid", "ea_ls")).getJSONObject("userInfo").getString("departmentName"));
        // The unknown uid in the middle keeps its place as an empty object, so the answer lines up
        // with the uids that were asked for.
        String users = data(aslp(ASLP + "batchQueryUserInfo", "uid", "ea_ls,ea_none,ea_zs")).getString("usersInfo");
        assertTrue(users.matches("\\[\\{.*\"userId\":\"ea_ls\".*\\},\\{\\},\\{.*\"userId\":\"ea_zs\".*\\}\\]"), users);
    }
}
