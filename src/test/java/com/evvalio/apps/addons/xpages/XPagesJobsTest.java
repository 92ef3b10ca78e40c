/*
 * Drives the portal pages add-on end to end against a running host. Commands are posted as form
 * data, through HostTestSupport.cmd as the admin or cmdAs as another session. Uploads and
 * downloads go through the host's file processor, and ASLPs are called either over HTTP or
 * in-process through the SDK's AppAPI. Each test builds templates, content windows, resources or
 * quick links, then checks them through later commands, the JSON files under the app's install
 * folder and the static caches, and mostly deletes what it made. The tests share one database and
 * file tree, so each template uses its own id.
 */
package com.evvalio.apps.addons.xpages;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.AppsConst;
import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.event.XPagesInstallEvent;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.host.HostTestSupport;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the portal pages add-on, through the host as the browser or another app calls it. */
class XPagesJobsTest {
    /**
     * APP is the app id, the prefix of every command name (APP + "_" + name) and the host part of
     * every ASLP address in A.
     */
    static final String APP = "com.evvalio.apps.addons.xpages";
    static final String A = "aslp://" + APP + "/";

    @BeforeAll
    static void users() {
        // sql answers the count as text, so the rows are inserted only when the user is absent; a
        // second run against the same database adds no duplicate rows.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='xp_u1'"))) {
            // The access list test expects this user's name prefixed by its department path, so
            // department 'd1' must resolve in the host's organization data.
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, USERNAMEALIAS, DEPARTMENTID) VALUES ('xp_u1-id', 'xp_u1', '用户一', '用户一', 'd1')");
            // A session row for the user gives a session id that can be passed to cmdAs in place
            // of the admin's.
            update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES ('xp_u1-sid', 'xp_u1')");
        }
    }

    /**
     * The whole body is the assertion message, so a failing command shows its full answer; the
     * "data" object is returned unchecked and may be null when absent.
     */
    static JSONObject data(String body) {
        JSONObject o = JSON.parseObject(body);
        assertEquals("ok", o.getString("result"), body);
        return o.getJSONObject("data");
    }

    static String cmd(String name, String... params) {
        return HostTestSupport.cmd(APP + "_" + name, params);
    }

    /** a command as another session than the admin's */
    static String cmdAs(String sessionId, String name, String... params) {
        // Params are read as name/value pairs and only the values are URL-encoded; a trailing odd
        // name is dropped by the i + 1 < length bound, e.g. ("id", "a b") adds "&id=a+b".
        StringBuilder q = new StringBuilder("sid=" + sessionId + "&cmd=" + APP + "_" + name);
        for (int i = 0; i + 1 < params.length; i += 2) {
            q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        // The query is sent as the POST body to /r/w, not in the URL, and the answer is decoded as
        // UTF-8.
        return new String(request("/r/w", q.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded"), StandardCharsets.UTF_8);
    }

    /** uploads a file to the app's "!myfile" repository as the browser does; returns the processor's answer */
    static String upload(String fileName, byte[] content) {
        // %21 is the encoded "!" of the repository name; fileName is appended unencoded, so
        // callers pass names that are already URL-safe.
        return new String(request("/r/uf?sid=" + sid() + "&appId=" + APP + "&repositoryName=%21myfile&groupValue=import&fileValue=admin&fileName="
                + fileName, content, "application/octet-stream"), StandardCharsets.UTF_8);
    }

    static byte[] request(String path, byte[] body, String type) {
        try {
            // The port comes from HostTestSupport.start(), so each request reaches the host those
            // helpers use.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HostTestSupport.start().getPort() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
            // A status of 400 or more is read from the error stream, so error bodies come back as
            // text to assert on instead of raising an IOException.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return in.readAllBytes();
        } catch (IOException e) {
            // The checked exception is wrapped so request can be called inside expressions.
            throw new IllegalStateException(e);
        }
    }

    static ResponseObject callASLP(String name, Map<String, Object> params) {
        AppAPI api = SDK.getAppAPI();
        // This call stays in-process: the app's own context is the caller and the answer is a
        // ResponseObject, not JSON text.
        return api.callASLP(api.getAppContext(APP), A + name, params);
    }

    static String createTemplate(String id, String name, String category) {
        // Creation takes the category by name, and tests pass new category names without creating
        // them first.
        return cmd("create_and_import_template", "id", id, "name", name, "categoryName", category, "sort", "1");
    }

    static void saveCw(String templateId, String cwId, String subId, String cwName) {
        // subListConfig is built by concatenation: one sub-window with one URL operation whose id
        // is subId + "-op". Values are not escaped, so names and ids must not contain quotes.
        data(cmd("save_cw", "id", cwId, "templateId", templateId, "subListConfig", "[{\"id\":\"" + subId + "\",\"cwName\":\"" + cwName
                + "\",\"cwUrl\":\"./w?cmd=" + subId + "\",\"cwStyle\":\"0\",\"operationArea\":[{\"id\":\"" + subId + "-op\",\"name\":\"更多\",\"type\":\"url\",\"content\":\"./more\",\"sort\":1}]}]"));
    }

    static String windows(String templateId) {
        // Renders each parent window as "id:first sub-window name", space-separated in the order
        // returned, e.g. "xp-cw1:待办 xp-cw2:通知", so assertions also check the sort order.
        StringBuilder sb = new StringBuilder();
        JSONArray l = data(cmd("get_parent_cw", "templateId", templateId)).getJSONArray("cwList");
        for (int i = 0; i < l.size(); i++) {
            JSONObject cw = l.getJSONObject(i);
            sb.append(cw.getString("id")).append(':').append(cw.getJSONArray("subList").getJSONObject(0).getString("cwName")).append(' ');
        }
        return sb.toString().trim();
    }

    static File templateFile(String id) {
        // The commands persist each template here; tests read this file to check saved fields and
        // use its existence to check deletion.
        return new File(AppsConst.APPS_ROOT + "install/" + APP + "/xpages/" + id + ".json");
    }

    static String found(String searchValue) {
        // Answers the matching list as JSON text; tests only look for substrings such as the
        // template id.
        return data(cmd("search_template", "searchValue", searchValue)).getJSONArray("templateList").toJSONString();
    }

    @Test
    void templateWithTwoWindowsIsFoundPreviewedExportedImportedAndDeleted() throws Exception {
        data(createTemplate("xp-t1", "门户首页", "门户"));
        saveCw("xp-t1", "xp-cw1", "xp-s1", "待办");
        saveCw("xp-t1", "xp-cw2", "xp-s2", "通知");
        // Searching by the first characters of the name finds the template.
        assertTrue(found("门户首").contains("\"id\":\"xp-t1\""));
        String preview = cmd("template_preview_page", "id", "xp-t1");
        assertTrue(preview.contains("<title>门户首页 - 预览</title>") && preview.contains("value=\"xp-t1\"") && preview.contains("get_parent_cw"), preview);
        assertEquals("xp-cw1:待办 xp-cw2:通知", windows("xp-t1"));

        // The export group of the repository streams the template's stored JSON, contentWindow
        // included, which is what is counted below.
        String exported = get("/r/df?sid=" + sid() + "&appId=" + APP + "&repositoryName=%21myfile&groupValue=export&fileValue=xp-t1&fileName=xp-t1.json");
        assertEquals("门户首页", JSON.parseObject(exported).getString("name"));
        assertEquals(2, JSON.parseObject(exported).getJSONArray("contentWindow").size());
        data(cmd("delete_template", "id", "xp-t1"));
        assertFalse(found("门户首").contains("xp-t1"));
        // Deleting a template also removes its file.
        assertFalse(templateFile("xp-t1").exists());

        // The upload only parses the file and answers its fields as templateInfo; nothing is
        // created until the next command passes those fields back, with contentWindow as a JSON
        // string.
        JSONObject info = data(upload("xp-t1.json", exported.getBytes(StandardCharsets.UTF_8))).getJSONObject("templateInfo");
        data(cmd("create_and_import_template", "id", info.getString("id"), "name", info.getString("name"), "categoryName", info.getString("categoryName"),
                "sort", info.getString("sort"), "contentWindow", info.getString("contentWindow")));
        assertTrue(found("门户首").contains("\"id\":\"xp-t1\""));
        assertEquals("xp-cw1:待办 xp-cw2:通知", windows("xp-t1"));
        data(cmd("delete_template", "id", "xp-t1"));
        assertFalse(templateFile("xp-t1").exists());
        // Deleting also drops the model from the template cache.
        assertNull(XPagesTemplateCache.getModel("xp-t1"));
    }

    @Test
    void templatePagesCategoriesUpdateAndRename() {
        data(createTemplate("xp-t2", "页面模板", "旧分类"));
        // The home page lists the categories of the stored templates.
        assertTrue(cmd("home_page").contains("name='旧分类'"));
        assertTrue(cmd("template_design_page", "id", "xp-t2").contains("设计模板：页面模板"));
        assertTrue(cmd("template_design_content_page", "id", "xp-t2").contains("步长：50"));
        assertTrue(cmd("home", "id", "xp-t2").contains("<title>页面模板</title>"));
        assertTrue(cmd("loading_page", "templateId", "xp-t2").contains("../commons/img/waiting.gif"));
        // The test page echoes param1 into its markup.
        assertTrue(cmd("test_page", "param1", "p-one").contains(">p-one<"));
        assertTrue(data(cmd("get_template_category")).toJSONString().contains("\"categoryName\":\"旧分类\""));

        data(cmd("update_template", "id", "xp-t2", "name", "页面模板二", "categoryName", "旧分类", "desc", "说明", "sort", "2"));
        JSONObject info = data(cmd("get_template_info", "id", "xp-t2")).getJSONObject("templateInfo");
        assertEquals("页面模板二", info.getString("name"));
        assertEquals("说明", info.getString("desc"));
        // createUser is admin because cmd runs with the admin's session.
        assertEquals("admin", info.getString("createUser"));

        // Renaming a category rewrites the category in the stored template file too, as read back
        // two lines below.
        data(cmd("update_categoryname", "categoryName", "旧分类", "newCategoryName", "新分类"));
        assertEquals("页面模板二", data(cmd("get_template_by_category", "categoryName", "新分类")).getJSONArray("templateList").getJSONObject(0).getString("name"));
        assertEquals("新分类", JSON.parseObject(new String(readFile(templateFile("xp-t2")), StandardCharsets.UTF_8)).getString("categoryName"));
        data(cmd("delete_template", "id", "xp-t2"));
    }

    @Test
    void templateAccessListNamesTheGrantedUser() {
        // The grant is written straight into SYS_AC and template xp-t3 is never created, so the
        // access list is answered from the grant rows alone.
        update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE) VALUES ('xp-ac1', 'xpages.tplmanagetype', 'xp-t3', 'user', 'xp_u1', 0)");
        JSONArray list = data(cmd("get_template_aclist", "id", "xp-t3")).getJSONArray("userModelList");
        // The user's name comes back with its department path, and the type as a label.
        assertEquals("总公司/管理部/用户一", list.getJSONObject(0).getString("name"));
        assertEquals("用户", list.getJSONObject(0).getString("type"));
    }

    @Test
    void contentWindowsUpdateSortResizeAndDelete() {
        data(createTemplate("xp-t4", "窗体模板", "窗体"));
        saveCw("xp-t4", "xp-c1", "xp-c1s", "甲");
        saveCw("xp-t4", "xp-c2", "xp-c2s", "乙");
        // update_cw replaces the window's sub-window list; here the new sub-window has no
        // operations.
        data(cmd("update_cw", "id", "xp-c1", "templateId", "xp-t4", "subListConfig", "[{\"id\":\"xp-c1s\",\"cwName\":\"甲改\",\"cwUrl\":\"u\",\"cwStyle\":\"0\",\"operationArea\":[]}]"));
        JSONObject cw = data(cmd("get_cw_by_id", "id", "xp-c1")).getJSONObject("cwInfo");
        assertEquals("甲改", cw.getJSONArray("subList").getJSONObject(0).getString("cwName"));
        // cwIdStr lists window ids in their new order separated by "_", so xp-c2 is listed first
        // afterwards.
        data(cmd("save_cw_sort", "cwIdStr", "xp-c2_xp-c1", "templateId", "xp-t4"));
        assertEquals("xp-c2:乙 xp-c1:甲改", windows("xp-t4"));
        data(cmd("update_cw_size", "id", "xp-c1", "templateId", "xp-t4", "width", "4", "height", "120"));
        JSONArray l = data(cmd("get_parent_cw", "templateId", "xp-t4")).getJSONArray("cwList");
        // After the reorder xp-c1 is second, which is why index 1 holds the new width.
        assertEquals("4", l.getJSONObject(1).getString("width"));
        assertEquals(1, l.getJSONObject(1).getIntValue("line"));
        data(cmd("delete_cw", "id", "xp-c2"));
        assertEquals("xp-c1:甲改", windows("xp-t4"));
        // The file written after the deletion keeps the size set earlier on the surviving window.
        JSONArray saved = JSON.parseObject(new String(readFile(templateFile("xp-t4")), StandardCharsets.UTF_8)).getJSONArray("contentWindow");
        assertEquals(1, saved.size());
        assertEquals("120", saved.getJSONObject(0).getString("height"));
        data(cmd("delete_template", "id", "xp-t4"));
    }

    /** a window given a size keeps it in the template file when another window is saved, and a window without sub-windows is deleted from it */
    @Test
    void windowsKeepTheirSizesWhenAnotherIsSavedOrDeleted() {
        data(createTemplate("xp-t9", "尺寸模板", "窗体"));
        saveCw("xp-t9", "xp-s1", "xp-s1s", "甲");
        // The size is set before the second window is saved, so that save must carry the first
        // window's size into the file.
        data(cmd("update_cw_size", "id", "xp-s1", "templateId", "xp-t9", "width", "4", "height", "120"));
        saveCw("xp-t9", "xp-s2", "xp-s2s", "乙");
        // A window with an empty sub-window list is saved and deleted; the file must end with just
        // the two other windows.
        data(cmd("save_cw", "id", "xp-s3", "templateId", "xp-t9", "subListConfig", "[]"));
        data(cmd("delete_cw", "id", "xp-s3"));
        JSONArray saved = JSON.parseObject(new String(readFile(templateFile("xp-t9")), StandardCharsets.UTF_8)).getJSONArray("contentWindow");
        assertEquals(2, saved.size(), saved.toJSONString());
        for (int i = 0; i < saved.size(); i++) {
            JSONObject cw = saved.getJSONObject(i);
            // xp-s1 must keep 4/120, and the window never resized must show the values a new
            // window is given, 2/300.
            assertEquals("xp-s1".equals(cw.getString("id")) ? "4/120" : "2/300", cw.getString("width") + "/" + cw.getString("height"), saved.toJSONString());
        }
        data(cmd("delete_template", "id", "xp-t9"));
    }

    @Test
    void resourcesAreKeptInTheResFolder() {
        // Resources use commands of their own and are stored in the res subfolder, not beside
        // templates.
        data(cmd("create_and_import_res", "id", "xp-r1", "name", "图标库", "categoryName", "资源", "sort", "1"));
        data(cmd("update_res", "id", "xp-r1", "name", "图标库二", "categoryName", "资源", "desc", "图标", "sort", "2"));
        File f = new File(AppsConst.APPS_ROOT + "install/" + APP + "/xpages/res/xp-r1.json");
        assertEquals("图标库二", JSON.parseObject(new String(readFile(f), StandardCharsets.UTF_8)).getString("name"));
        // No copy is written where templates are kept.
        assertFalse(templateFile("xp-r1").exists());
        assertEquals("图标", data(cmd("get_res_info", "id", "xp-r1")).getJSONObject("resInfo").getString("desc"));
        // Querying with this category value lists the resource as well as querying its own
        // category.
        assertTrue(data(cmd("get_res_by_category", "categoryName", "全部")).toJSONString().contains("xp-r1"));
        assertTrue(data(cmd("get_res_by_category", "categoryName", "资源")).toJSONString().contains("xp-r1"));
        assertTrue(data(cmd("get_res_category")).getJSONArray("categoryList").toJSONString().contains("\"categoryName\":\"资源\""));
        assertTrue(data(cmd("search_res", "searchValue", "图标")).getJSONArray("resList").toJSONString().contains("xp-r1"));
        assertTrue(cmd("res", "id", "xp-r1").contains("class=\"xpages-res\""));
        data(cmd("delete_res", "id", "xp-r1"));
        assertFalse(f.exists());
        // A deleted resource's page answers a not-found message instead of failing the command.
        assertTrue(cmd("res", "id", "xp-r1").contains("您访问资源不存在"));
    }

    @Test
    void quickLinksAreAddedSortedAndDeleted() {
        // The config save answers a msg field, checked directly because this answer is not read
        // through data.
        assertEquals("保存成功", JSON.parseObject(cmd("linkquickly_saveconfig", "groupKey", "xp-home", "viewType", "icon", "isAllowAdd", "1")).getString("msg"));
        String groupId = data(cmd("linkquickly_get_groupId", "groupKey", "xp-home")).getString("groupId");
        // The group id answered by the command maps to the row holding the group key.
        assertEquals("xp-home", sql("SELECT GROUPKEY FROM APP_ACT_LINK_QUICKLY WHERE ID=?", groupId));
        assertTrue(data(cmd("linkquickly_get_groupkey")).toJSONString().contains("\"text\":\"xp-home\""));
        data(cmd("linkquickly_savefunc", "groupKey", "xp-home", "linkName", "链接甲", "linkUrl", "http://a.example/", "linkType", "1", "linkTarget", "_blank"));
        // Each save answers the group's full list; the first saved link comes first.
        JSONArray links = data(cmd("linkquickly_savefunc", "groupKey", "xp-home", "linkName", "链接乙", "linkUrl", "http://b.example/", "linkType", "1", "linkTarget", "_blank")).getJSONArray("datas");
        assertEquals("链接甲", links.getJSONObject(0).getString("linkName"));
        String a = links.getJSONObject(0).getString("id");
        String b = links.getJSONObject(1).getString("id");
        assertTrue(cmd("linkquickly_addfunc", "linkId", a, "groupKey", "xp-home").contains("链接甲"));

        // itemArr gives each link its order, b first; the answer lists the links in that order and
        // the table stores it as ORDERINDEX.
        links = data(cmd("linkquickly_sort_save", "groupKey", "xp-home", "itemArr", "[{\"linkId\":\"" + b + "\",\"linkOrder\":1},{\"linkId\":\"" + a + "\",\"linkOrder\":2}]")).getJSONArray("datas");
        assertEquals("链接乙 链接甲", links.getJSONObject(0).getString("linkName") + " " + links.getJSONObject(1).getString("linkName"));
        assertEquals("1", sql("SELECT ORDERINDEX FROM APP_ACT_LINK_QUICKLY_FUNCTION WHERE ID=?", b));
        String page = cmd("link_quickly", "groupKey", "xp-home", "viewType", "icon", "isAllowAdd", "1");
        // The rendered page keeps the new order and marks the admin session with isAdmin 1.
        assertTrue(page.indexOf("链接乙") < page.indexOf("链接甲") && page.contains("id=\"isAdmin\" value=\"1\""), page);

        // Deleting answers the remaining links and removes the row.
        links = data(cmd("linkquickly_deletefunc", "linkId", b, "groupKey", "xp-home")).getJSONArray("datas");
        assertEquals(1, links.size());
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_LINK_QUICKLY_FUNCTION WHERE ID=?", b));
        // The group's access resource id is "XPAGES-QUICKLY-" plus the group key; nothing has been
        // granted, so the list is empty.
        assertEquals("[]", data(cmd("linkgroup_aclist", "resourceId", "XPAGES-QUICKLY-xp-home", "resourceType", "xpages.link.group.ac")).getString("userModelList"));
    }

    @Test
    void registeredAppsAndTheDataWindowPage() {
        JSONObject reg = data(cmd("load_register_apps"));
        assertTrue(reg.getJSONArray("list").toJSONString().contains("\"systemName\":\"功能快捷栏\""));
        assertTrue(reg.getJSONArray("list").toJSONString().contains("\"urlIdentifier\":\"CLIENT_DW_PORTAL\""));
        assertTrue(reg.getJSONArray("appList").toJSONString().contains("\"id\":\"" + APP + "\""));
        assertTrue(data(cmd("get_register_app")).getJSONArray("list").toJSONString().contains("功能快捷栏"));
        // With option 1 the data window list holds other installed apps, and urlHead is the host's
        // local address.
        JSONObject dw = data(cmd("dw", "option", "1"));
        assertTrue(dw.getJSONArray("list").toJSONString().contains("\"id\":\"com.evvalio.apps.dict\""), dw.toJSONString());
        assertTrue(dw.getString("urlHead").startsWith("http://127.0.0.1:"));
    }

    @Test
    void aslpsCreateQueryDistributeAndDeleteTemplates() {
        // isDistWithApp 1 with relationApp set ties the template to that app, which is what
        // resDist looks up below; the content is Base64-encoded before sending.
        String content = "{\"id\":\"xp-t5\",\"name\":\"ASLP模板\",\"categoryName\":\"接口\",\"createUser\":\"admin\",\"createTime\":\"2026-01-02 03:04:05\","
                + "\"updateUser\":\"admin\",\"updateTime\":\"2026-01-02 03:04:05\",\"desc\":\"\",\"colorStyle\":\"\",\"background\":\"\",\"backgroundFlag\":\"\","
                + "\"loadingIcon\":\"\",\"paddingTop\":\"\",\"paddingBottom\":\"\",\"paddingLeft\":\"\",\"paddingRight\":\"\",\"marginTop\":\"\",\"marginBottom\":\"\","
                + "\"marginLeft\":\"\",\"marginRight\":\"\",\"templateJs\":\"\",\"sort\":1,\"isDistWithApp\":1,\"relationApp\":\"com.evvalio.apps.dict\","
                + "\"contentWindow\":[{\"id\":\"xp-q1\",\"width\":\"2\",\"height\":\"300\",\"sort\":1,\"subList\":[{\"id\":\"xp-q1s\",\"cwName\":\"窗\",\"cwUrl\":\"u\",\"cwStyle\":\"0\",\"operationArea\":[]}]}]}";
        JSONObject created = JSON.parseObject(HostTestSupport.aslp(A + "createTemplateByContent", "content",
                Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)), "overWriteFlag", "1"));
        assertEquals("模板创建成功", created.getString("msg"));
        assertEquals("ASLP模板", data(HostTestSupport.aslp(A + "queryTemplateInfo", "templateId", "xp-t5")).getJSONObject("templateInfo").getString("name"));
        JSONArray cws = data(HostTestSupport.aslp(A + "queryCwListByTemplateId", "templateId", "xp-t5")).getJSONArray("cwList");
        assertEquals("窗", cws.getJSONObject(0).getJSONArray("subList").getJSONObject(0).getString("cwName"));

        Map<String, Object> p = new HashMap<>();
        p.put("resAppId", "com.evvalio.apps.dict");
        // Distribution for the related app answers exactly this template as a res array.
        JSONArray res = (JSONArray) callASLP("resDist", p).get("res");
        assertEquals(1, res.size());
        Map<String, Object> del = new HashMap<>();
        del.put("templateId", "xp-t5");
        // The template is deleted so resInstall has to restore it into the cache and files from
        // the distributed res.
        assertTrue(callASLP("deleteTemplate", del).isOk());
        assertNull(XPagesTemplateCache.getModel("xp-t5"));
        Map<String, Object> install = new HashMap<>();
        install.put("res", res.toJSONString());
        assertTrue(callASLP("resInstall", install).isOk());
        assertEquals("ASLP模板", XPagesTemplateCache.getModel("xp-t5").getName());
        // Upgrading with the same res also succeeds and leaves the file in place.
        assertTrue(callASLP("resUpgrade", install).isOk());
        assertTrue(templateFile("xp-t5").exists());

        Map<String, Object> r = new HashMap<>();
        r.put("systemName", "xp-门户扩展");
        r.put("type", "1");
        r.put("xpagesContent", "http://ext.example/");
        // A registered system then shows up in the registered-app list answered by the command.
        assertTrue(callASLP("registerApp", r).isOk());
        assertTrue(data(cmd("get_register_app")).toJSONString().contains("xp-门户扩展"));
        assertTrue(callASLP("deleteTemplate", del).isOk());
    }

    /** a template whose window has no operation area is created by content, and the operation cache loads it again as at the next start */
    @Test
    void templateWithAWindowWithoutOperationsIsCreatedAndLoadedAgain() {
        // The sub-window has no operationArea key at all, unlike the empty array used elsewhere.
        String content = "{\"id\":\"xp-t8\",\"name\":\"无操作模板\",\"categoryName\":\"接口\",\"createUser\":\"admin\",\"createTime\":\"2026-01-02 03:04:05\","
                + "\"updateUser\":\"admin\",\"updateTime\":\"2026-01-02 03:04:05\",\"desc\":\"\",\"colorStyle\":\"\",\"background\":\"\",\"backgroundFlag\":\"\","
                + "\"loadingIcon\":\"\",\"paddingTop\":\"\",\"paddingBottom\":\"\",\"paddingLeft\":\"\",\"paddingRight\":\"\",\"marginTop\":\"\",\"marginBottom\":\"\","
                + "\"marginLeft\":\"\",\"marginRight\":\"\",\"templateJs\":\"\",\"sort\":1,"
                + "\"contentWindow\":[{\"id\":\"xp-n1\",\"width\":\"2\",\"height\":\"300\",\"sort\":1,\"subList\":[{\"id\":\"xp-n1s\",\"cwName\":\"无操作窗\",\"cwUrl\":\"u\",\"cwStyle\":\"0\"}]}]}";
        JSONObject created = JSON.parseObject(HostTestSupport.aslp(A + "createTemplateByContent", "content",
                Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)), "overWriteFlag", "1"));
        assertEquals("模板创建成功", created.getString("msg"), created.toJSONString());
        // Reloading the operation cache as at start must still leave the window listed.
        XPagesOperationCache.getCache().reload();
        assertEquals("xp-n1:无操作窗", windows("xp-t8"));
        data(cmd("delete_template", "id", "xp-t8"));
    }

    @Test
    void cachesLoadTheStoredTemplatesAndTheInstallListenerAddsDefaults() throws Exception {
        data(createTemplate("xp-t6", "缓存模板", "缓存"));
        saveCw("xp-t6", "xp-k1", "xp-k1s", "窗体");
        // Both caches are rebuilt from the stored files, and the new template and window come
        // back.
        XPagesTemplateCache.getCache().reload();
        XPagesContentWindowCache.getCache().reload();
        assertEquals("缓存模板", XPagesTemplateCache.getModel("xp-t6").getName());
        assertEquals("xp-k1:窗体", windows("xp-t6"));

        // The install listener reads default templates from this folder.
        File dir = new File(AppsConst.APPS_ROOT + "install/" + APP + "/defaulttpl");
        dir.mkdirs();
        // A default template is made from xp-t6's stored file with its id and name replaced.
        String tpl = new String(readFile(templateFile("xp-t6")), StandardCharsets.UTF_8).replace("xp-t6", "xp-t7").replace("缓存模板", "默认模板");
        Files.write(new File(dir, "xp-t7.json").toPath(), tpl.getBytes(StandardCharsets.UTF_8));
        // The default file is removed even if the listener throws, so it cannot feed later
        // installs.
        try {
            new XPagesInstallEvent().after(SDK.getAppAPI().getAppContext(APP));
        } finally {
            new File(dir, "xp-t7.json").delete();
        }
        // The listener puts the default template into the cache and writes its file into the
        // template folder.
        assertEquals("默认模板", XPagesTemplateCache.getModel("xp-t7").getName());
        assertTrue(templateFile("xp-t7").exists());
        data(cmd("delete_template", "id", "xp-t6"));
        data(cmd("delete_template", "id", "xp-t7"));
    }

    /** a template written by createTemplateByContent without updateTime (the ASLP answers an error, its file stays) breaks the
     *  template cache at the next start: the host logs it under the app's name and starts the rest, the add-on's commands included */
    @Test
    void templateThatBreaksTheCacheAtTheNextStart() throws Exception {
        // The content has no updateTime; the first start's ASLP answers an error yet leaves the
        // file behind.
        String bad = "{\"id\":\"bad1\",\"name\":\"坏模板\",\"categoryName\":\"门户\",\"createUser\":\"admin\",\"createTime\":\"2026-01-01 00:00:00\",\"contentWindow\":[]}";
        // The content is URL-encoded after Base64 because it travels in a form body; out and again
        // are passed to other() and again is searched for the log, so each carries its own start.
        HostTestSupport.twoStarts(out -> assertTrue(HostTestSupport.other(out, "/r/aslp", "aslp=" + A + "createTemplateByContent&overWriteFlag=1&content="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(bad.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).contains("\"result\":\"error\"")), again -> {
            assertTrue(again.toString().contains("[ERR][" + APP + "] 应用[XPages门户页面]注册缓存" + XPagesTemplateCache.class.getName()), again.toString());
            // The add-on's commands still answer after the failed cache registration.
            assertTrue(HostTestSupport.other(again, "/r/w", "cmd=" + APP + "_get_template_category").contains("\"result\":\"ok\""));
        });
    }

    @Test
    void addOnPageIsTheHomePage() {
        // The add-on page embeds the caller's session id.
        String page = get("/r/addon?sid=" + sid() + "&appId=" + APP);
        assertTrue(page.contains("<title>XPages门户页面</title>") && page.contains(sid()), page);
    }

    /**
     * IOException is wrapped so file reads fit inside assertion expressions.
     */
    static byte[] readFile(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
