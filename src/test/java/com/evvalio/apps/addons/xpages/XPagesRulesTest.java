package com.evvalio.apps.addons.xpages;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.host.HostTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.evvalio.apps.addons.xpages.XPagesJobsTest.A;
import static com.evvalio.apps.addons.xpages.XPagesJobsTest.cmd;
import static com.evvalio.apps.addons.xpages.XPagesJobsTest.cmdAs;
import static com.evvalio.apps.addons.xpages.XPagesJobsTest.createTemplate;
import static com.evvalio.apps.addons.xpages.XPagesJobsTest.data;
import static com.evvalio.apps.addons.xpages.XPagesJobsTest.found;
import static com.evvalio.apps.addons.xpages.XPagesJobsTest.upload;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths that the portal pages jobs rest on. */
class XPagesRulesTest {

    /**
     * Runs the setup of XPagesJobsTest, whose helpers every test here calls, including cmdAs with
     * the xp_u1 session.
     */
    @BeforeAll
    static void users() {
        XPagesJobsTest.users();
    }

    /**
     * Reads the msg field of an answer, so the body must be a JSON object.
     */
    static String msg(String body) {
        return JSON.parseObject(body).getString("msg");
    }

    /** a template file's text with the given id, name and creator */
    static String content(String id, String name, String createUser) {
        // The values are pasted in without escaping, so id, name and createUser must not hold a
        // quote or a backslash.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"categoryName\":\"规则\",\"createUser\":\"" + createUser + "\",\"createTime\":\"2026-01-02 03:04:05\","
                + "\"updateUser\":\"admin\",\"updateTime\":\"2026-01-02 03:04:05\",\"desc\":\"\",\"colorStyle\":\"\",\"background\":\"\",\"backgroundFlag\":\"\","
                + "\"loadingIcon\":\"\",\"paddingTop\":\"\",\"paddingBottom\":\"\",\"paddingLeft\":\"\",\"paddingRight\":\"\",\"marginTop\":\"\",\"marginBottom\":\"\","
                + "\"marginLeft\":\"\",\"marginRight\":\"\",\"templateJs\":\"\",\"sort\":1,\"contentWindow\":[]}";
    }

    /**
     * The content travels as Base64 of its UTF-8 bytes, so the Chinese names arrive intact. With
     * overWriteFlag "1" an existing id or name is refused, and with "0" a template of the same id
     * is replaced.
     */
    static String byContent(String content, String overWriteFlag) {
        return msg(HostTestSupport.aslp(A + "createTemplateByContent", "content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)),
                "overWriteFlag", overWriteFlag));
    }

    @Test
    void emptyTemplateNameIsTakenOnceThenRefusedAsExisting() {
        // An empty name is accepted the first time.
        JSONArray created = data(cmd("create_and_import_template", "id", "xp-empty", "name", "", "categoryName", "规则", "sort", "1")).getJSONArray("templateList");
        assertTrue(created.toJSONString().contains("\"id\":\"xp-empty\""));
        // A second empty name is refused as existing, so the message shows empty brackets.
        assertEquals("模板[]已存在", msg(cmd("create_and_import_template", "name", "", "categoryName", "规则", "sort", "1")));
        // A missing name key is a different error from an empty name.
        assertEquals("模板有误，模板中不含有\"name\"", byContent("{\"id\":\"xp-noname\",\"categoryName\":\"规则\"}", "1"));
        // Without this delete, the empty name would block the first step the next time the test
        // runs.
        data(cmd("delete_template", "id", "xp-empty"));
    }

    @Test
    void templateNamesAndIdsAreUnique() {
        data(createTemplate("xp-u1", "唯一甲", "规则"));
        data(createTemplate("xp-u2", "唯一乙", "规则"));
        assertEquals("模板[唯一甲]已存在", msg(createTemplate("xp-u3", "唯一甲", "规则")));
        // Renaming a template to another template's name is refused like creating one.
        assertEquals("模板[唯一甲]已存在", msg(cmd("update_template", "id", "xp-u2", "name", "唯一甲", "categoryName", "规则", "sort", "1")));
        assertEquals("模板有误，空模板不允许被创建", byContent("{}", "1"));
        // A clashing id is reported with the new name and the existing id.
        assertEquals("模板唯一丙[xp-u1]已存在，无法创建", byContent(content("xp-u1", "唯一丙", "admin"), "1"));
        // A clashing name under a new id is reported without an id.
        assertEquals("模板唯一乙已存在，无法创建", byContent(content("xp-u9", "唯一乙", "admin"), "1"));
        // overWriteFlag 0 replaces the template of the same id
        assertEquals("模板创建成功", byContent(content("xp-u1", "唯一丁", "admin"), "0"));
        // The new name is listed under the old id, so the template was replaced in place.
        assertTrue(found("唯一丁").contains("xp-u1"));
        data(cmd("delete_template", "id", "xp-u1"));
        data(cmd("delete_template", "id", "xp-u2"));
    }

    @Test
    void importRefusesEmptyIncompleteAndExistingTemplates() {
        assertEquals("导入有误，空模板不允许导入", msg(upload("xp-i1.json", "{}".getBytes(StandardCharsets.UTF_8))));
        // The expected message ends in a space, and the assertion compares it exactly.
        assertEquals("导入有误，模板中不含有\"categoryName\" ", msg(upload("xp-i1.json", "{\"id\":\"xp-i1\"}".getBytes(StandardCharsets.UTF_8))));
        data(createTemplate("xp-i2", "导入已有", "规则"));
        // An import with a clashing id names both the template and the id, while a clashing name
        // alone gives only the name.
        assertEquals("模板导入已有[xp-i2]已存在，无法导入", msg(upload("xp-i2.json", content("xp-i2", "导入已有", "admin").getBytes(StandardCharsets.UTF_8))));
        assertEquals("模板[导入已有]已存在，无法导入", msg(upload("xp-i3.json", content("xp-i3", "导入已有", "admin").getBytes(StandardCharsets.UTF_8))));
        data(cmd("delete_template", "id", "xp-i2"));
    }

    @Test
    void unknownTemplateAndEmptyDataWindowOptionGetTheirMessages() {
        // The pages answer HTML rather than JSON, so only the text is searched.
        assertTrue(cmd("template_design_page", "id", "xp-none").contains("您访问的模板不存在"));
        assertTrue(cmd("template_preview_page", "id", "xp-none").contains("您访问的模板不存在"));
        assertEquals("参数不能为空", msg(cmd("dw", "option", "")));
        data(cmd("create_and_import_res", "id", "xp-r9", "name", "重名资源", "categoryName", "规则", "sort", "1"));
        assertEquals("资源[重名资源]已存在", msg(cmd("create_and_import_res", "name", "重名资源", "categoryName", "规则", "sort", "1")));
        data(cmd("delete_res", "id", "xp-r9"));
    }

    @Test
    void templatesOfOthersShowOnlyWithTheManageGrant() {
        // Admin creates the template, but its creator is recorded as xp_u1.
        assertEquals("模板创建成功", byContent(content("xp-o1", "他人模板", "xp_u1"), "1"));
        // Without a grant, admin does not see a template created by someone else.
        assertFalse(found("他人模板").contains("xp-o1"));
        update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE) VALUES ('xp-ac2', 'xpages.tplmanagetype', 'xp-o1', 'user', 'admin', 0)");
        // The finally block removes the grant even when an assertion fails, so later tests see no
        // grant.
        try {
            assertTrue(found("他人模板").contains("xp-o1"));
            assertTrue(cmd("template_preview_page", "id", "xp-o1").contains("id=\"canManageTemplate\" value=\"1\""));
        } finally {
            update("DELETE FROM SYS_AC WHERE ID='xp-ac2'");
        }
        // The creator can manage the template with no grant.
        assertTrue(cmdAs("xp_u1-sid", "template_preview_page", "id", "xp-o1").contains("id=\"canManageTemplate\" value=\"1\""));
        data(cmd("delete_template", "id", "xp-o1"));
    }

    @Test
    void aUsersOwnLinksAreHisAndFollowTheGroupsShared() {
        data(cmd("linkquickly_saveconfig", "groupKey", "xp-rules", "viewType", "list", "isAllowAdd", "1"));
        data(cmd("linkquickly_savefunc", "groupKey", "xp-rules", "linkName", "公共链接", "linkUrl", "http://shared.example/", "linkType", "1", "linkTarget", "_blank"));
        JSONArray mine = data(cmdAs("xp_u1-sid", "linkquickly_savefunc", "groupKey", "xp-rules", "linkName", "我的链接", "linkUrl", "http://mine.example/",
                "linkType", "1", "linkTarget", "_blank")).getJSONArray("datas");
        // The group's shared link comes first and the user's own link second.
        assertEquals("公共链接 我的链接", mine.getJSONObject(0).getString("linkName") + " " + mine.getJSONObject(1).getString("linkName"));
        assertEquals("101", sql("SELECT ORDERINDEX FROM APP_ACT_LINK_QUICKLY_FUNCTION WHERE USERID='xp_u1' AND LINKNAME='我的链接'"));
        // The shared link is marked 0 and the user's own link 1.
        assertEquals("0", mine.getJSONObject(0).getString("isDelete"));
        assertEquals("1", mine.getJSONObject(1).getString("isDelete"));
        // the admin has the group's permission and sees the user's own link too
        assertEquals(2, data(cmd("linkquickly_sort_save", "groupKey", "xp-rules", "itemArr", "")).getJSONArray("datas").size());

        // a shared link granted to someone else is hidden from the user
        update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE) VALUES ('xp-ac3', 'xpages.linkquickly.ac', 'XPAGES-USER-LINK-公共链接', 'user', 'admin', 0)");
        // The finally block removes the grant even when an assertion fails.
        try {
            JSONArray seen = data(cmdAs("xp_u1-sid", "linkquickly_sort_save", "groupKey", "xp-rules", "itemArr", "")).getJSONArray("datas");
            assertEquals(1, seen.size());
            assertEquals("我的链接", seen.getJSONObject(0).getString("linkName"));
        } finally {
            update("DELETE FROM SYS_AC WHERE ID='xp-ac3'");
        }
    }

    @Test
    void navigationLinksTakeTheFunctionsUrlAndAreNotAddedTwice() {
        update("INSERT INTO SYS_NAV_FUNCTION (ID, FUNCTIONNAME, LINKURL) VALUES ('obj_xpf1', '请假申请', './w?cmd=leave')");
        data(cmd("linkquickly_saveconfig", "groupKey", "xp-nav", "viewType", "list", "isAllowAdd", "1"));
        // The URL is sent empty and the type as 1, but the saved link takes type 0 and the URL of
        // the navigation function.
        JSONObject link = data(cmd("linkquickly_savefunc", "groupKey", "xp-nav", "navId", "obj_xpf1", "linkName", "请假", "linkUrl", "", "linkType", "1",
                "linkTarget", "_blank")).getJSONArray("datas").getJSONObject(0);
        assertEquals("0", link.getString("linkType"));
        assertEquals("./w?cmd=leave", link.getString("linkUrl"));
        JSONObject again = JSON.parseObject(cmd("linkquickly_savefunc", "groupKey", "xp-nav", "navId", "obj_xpf1", "linkName", "请假", "linkType", "1"));
        // A second save of the same navId is a warning rather than an error.
        assertEquals("warning", again.getString("result"));
        assertEquals("该链接已存在", again.getString("msg"));
    }
}
