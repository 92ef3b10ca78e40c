/*
 * Drives the PAL app end to end through the host, the way the browser (cmd) or another app (aslp)
 * would call it. Each test builds its own workspace with the static helpers, sends commands, and
 * checks both the JSON answers and the repository tables read with sql. workspace returns the new
 * id read from the answer's data object, and root finds that workspace's level-1 row. folder and
 * process create a child under a given parent id and return the raw answer. A test can then read
 * data.id through data, or look for a refusal message in the answer. WorkspaceJobsTest reuses
 * these helpers.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Workspaces and the process architecture tree of the PAL, through the host as the browser or another app calls them. */
class RepositoryJobsTest {
    /**
     * The app id is also the prefix of the command names the tests send, and WorkspaceJobsTest
     * imports it.
     */
    static final String APP = "com.evvalio.apps.coe.pal";

    /**
     * Parses the answer and reads one string from its data object. If the answer has no data
     * object, getJSONObject returns null and the chained call throws, so use this only on answers
     * that should succeed.
     */
    static String data(String response, String key) {
        return JSONObject.parseObject(response).getJSONObject("data").getString(key);
    }

    /** a new workspace (two-level architecture) */
    static String workspace(String name) {
        // An empty id asks the save command for a new workspace. Setting wsAdmin to admin makes
        // the default session the workspace's administrator, which the home-page test relies on.
        return data(cmd(APP + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "1", "wsName", name,
                "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", ""), "id");
    }

    static String folder(String wsId, String parentId, String name) {
        // Returns the whole answer rather than the id, so a refused create, such as one with a
        // blank name, can still be inspected.
        return cmd(APP + "_processlevel_folder_create_save", "wsId", wsId, "teamId", "", "method", "default", "id", "", "parentId", parentId,
                "name", name, "desc", "");
    }

    static String process(String wsId, String parentId, String name) {
        // Always creates a process.epc model in the process category. Like folder, it leaves
        // extracting the id to the caller.
        return cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "process", "method",
                "process.epc", "parentId", parentId, "container", "", "securityLevel", "-1", "name", name);
    }

    static String root(String wsId) {
        // Relies on a workspace having exactly one row at PLLEVEL 1, because sql hands back a
        // single value.
        return sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
    }

    @Test
    void workspaceIsCreatedListedAndRemoved() {
        String wsId = workspace("测试资产库");
        // The workspace list is checked by its name, since the id is not known to the page text.
        assertTrue(cmd(APP + "_ws_data").contains("测试资产库"));
        // a new workspace gets the default architecture: the root, two groups and their twelve children
        assertEquals("15", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", wsId));
        assertTrue(cmd(APP + "_processlevel_tree", "wsId", wsId).contains("核心经营流程"));
        // The workspace's own id is passed as versionId because it has no other versions.
        assertTrue(cmd(APP + "_ws_remove", "id", wsId, "versionId", wsId).contains("\"result\":\"ok\""));
        assertFalse(cmd(APP + "_ws_data").contains(wsId));
        // The removal also clears every architecture row of the workspace, not only the workspace
        // entry.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", wsId));
    }

    /** a removal that fails on the repository rows, held by another transaction, leaves the workspace's other rows as they were */
    @Test
    void aRemovalThatFailsRemovesNoneOfTheWorkspacesRows() throws Exception {
        String wsId = workspace("删除失败");
        String processId = data(process(wsId, root(wsId), "招聘流程"), "id");
        // Uploading the file and then registering it with upfile_add gives the workspace a row in
        // the upload table as well as in the repository table.
        WorkspaceJobsTest.upload("COE_Upfile", "file", processId, "制度.txt", "招聘制度");
        cmd(APP + "_processlevel_upfile_add", "pl_uuid", processId, "shape_uuid", "", "type", "f", "download", "1", "fileName", "制度.txt", "securityLevel", "");
        try (java.sql.Connection other = com.evvalio.bpms.util.DBSql.open()) {
            // With auto-commit off, the update below keeps the process row locked until the
            // rollback. The removal's delete on that row therefore fails while the lock is held,
            // and the command answers with an error.
            other.setAutoCommit(false);
            com.evvalio.bpms.util.DBSql.update(other, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLDESC=PLDESC WHERE ID=?", processId);
            assertTrue(cmd(APP + "_ws_remove", "id", wsId, "versionId", wsId).contains("\"result\":\"error\""));
            // The rollback releases the lock before the counts are read, so those reads are not
            // blocked.
            other.rollback();
        }
        // Sixteen rows are the 15 default rows plus the created process. Together with the
        // still-present upload row, this shows the failed removal deleted nothing.
        assertEquals("16", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", wsId));
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=?", processId));
    }

    /** the models of a workspace asked by category are those of the category */
    @Test
    void theModelsOfAWorkspaceAreThoseOfTheCategoriesAsked() {
        String wsId = workspace("分类模型");
        String processId = data(process(wsId, root(wsId), "采购流程"), "id");
        // The org model's parent is the literal id org rather than a row of the architecture.
        String orgId = data(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "org", "method",
                "org.normal", "parentId", "org", "container", "", "securityLevel", "-1", "name", "集团"), "id");
        com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository dao = new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository();
        java.util.List<String> processes = new java.util.ArrayList<>();
        // getModelsOfPorcess, as the method is named, must list the process model but not the org
        // model.
        dao.getModelsOfPorcess(wsId).forEach(m -> processes.add(m.getId()));
        assertTrue(processes.contains(processId) && !processes.contains(orgId), processes.toString());
        assertEquals(1, dao.getModels(wsId, new String[] { "org" }, false).size());
    }

    /** a process number looked up without a workspace is looked up in the default workspace (DEFAULT_WSID) */
    @Test
    void aNumberWithoutAWorkspaceIsLookedUpInTheDefaultOne() {
        String ws = workspace("默认资产库");
        String other = workspace("其他资产库");
        String inDefault = data(process(ws, root(ws), "编号流程"), "id");
        String inOther = data(process(other, root(other), "编号流程"), "id");
        // Both workspaces get the same number, so only the workspace choice can decide which model
        // is found.
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLNO='NO-50' WHERE ID IN (?, ?)", inDefault, inOther);
        com.evvalio.sdk.local.SDK.getAppAPI().setProperty(APP, "DEFAULT_WSID", ws);
        try {
            java.util.List<com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel> found =
                    new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository().getCoEProcessModelByNum("NO-50", "", null, null);
            assertEquals(1, found.size());
            assertEquals(inDefault, found.get(0).getId());
            update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLDUTYDEPT='d-50' WHERE ID IN (?, ?)", inDefault, inOther);
            found = new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository().getCoEProcessModelByDutyDept("d-50", "", null, null);
            assertEquals(1, found.size());
            assertEquals(inDefault, found.get(0).getId());
        } finally {
            // The property is cleared in finally so later tests do not inherit the default
            // workspace, even when an assertion fails.
            com.evvalio.sdk.local.SDK.getAppAPI().setProperty(APP, "DEFAULT_WSID", null);
        }
    }

    @Test
    void folderAndProcessAreCreatedShownAndRemoved() {
        String wsId = workspace("流程库");
        String folderId = data(folder(wsId, root(wsId), "采购管理"), "id");
        String processId = data(process(wsId, folderId, "采购申请流程"), "id");
        // treejson answers the direct children of pid, including each child's method id.
        String children = cmd(APP + "_processlevel_treejson", "wsid", wsId, "pid", folderId);
        assertTrue(children.contains("采购申请流程") && children.contains("process.epc"), children);
        // The root is level 1, the folder is level 2, so the process under the folder is level 3.
        assertEquals("3", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
        // aslp calls reach the same data the way another app would, by id and by workspace.
        assertTrue(aslp("aslp://" + APP + "/queryRepositoryById", "palId", processId).contains("采购申请流程"));
        assertTrue(aslp("aslp://" + APP + "/queryPALRepositoryModelsByWsId", "wsId", wsId).contains("采购管理"));

        // a removed process goes to the recycle bin and comes back from it
        assertTrue(cmd(APP + "_processlevel_remove", "wsId", wsId, "teamId", "", "repositoryIds", processId).contains("已放入回收站"));
        // A removed process leaves the repository table. Its REPO_R row holds the REMOVEID that
        // the restore command takes.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
        String removeId = sql("SELECT REMOVEID FROM APP_ACT_COE_PAL_REPO_R WHERE ID=?", processId);
        assertTrue(cmd(APP + "_recycle_restore", "removeIds", removeId).contains("还原成功"));
        assertEquals(folderId, sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
        // After the restore, the process is back under its old folder and its recycle-bin row is
        // gone.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPO_R WHERE ID=?", processId));

        // removing a node of the tree removes what lies under it
        assertTrue(cmd(APP + "_processlevel_tree_remove", "wsid", wsId, "pid", folderId).contains("删除成功"));
        // The process was restored under the folder, so removing the folder must remove the
        // process too.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID IN (?, ?)", folderId, processId));
    }

    @Test
    void aFileWithoutANameIsRefused() {
        String wsId = workspace("空名称");
        // An empty name is refused, and a single space is refused the same way, as the folder case
        // shows.
        assertTrue(process(wsId, root(wsId), "").contains("名称不能为空"));
        assertTrue(folder(wsId, root(wsId), " ").contains("名称不能为空"));
        // An unknown workspace id is refused before any parent is checked.
        assertTrue(process("no-such-workspace", "process", "流程").contains("资产库不存在"));
        // Still 15 rows, so none of the refused creates added a row to the workspace.
        assertEquals("15", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", wsId));
    }

    @Test
    void siblingsAreNumberedInOrderAndAMovedNodeTakesItsNewLevel() {
        String wsId = workspace("排序");
        String folderId = data(folder(wsId, root(wsId), "财务"), "id");
        String first = data(process(wsId, folderId, "报销"), "id");
        String second = data(process(wsId, folderId, "付款"), "id");
        // Siblings are numbered from 1 in creation order, so the second process under the folder
        // gets order index 2.
        assertEquals("2", sql("SELECT PLORDERINDEX FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", second));
        // setplid takes a JSON array of {id, pid} pairs. Here it moves the first process from the
        // folder to the root.
        cmd(APP + "_processlevel_setplid", "pids", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", first).fluentPut("pid", root(wsId))).toJSONString());
        // The moved node's level is recomputed from its new parent: root 1, so the node becomes 2.
        assertEquals("2", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", first));
        assertTrue(cmd(APP + "_processlevel_treejson", "wsid", wsId, "pid", root(wsId)).contains("报销"));
        assertFalse(cmd(APP + "_processlevel_treejson", "wsid", wsId, "pid", folderId).contains("报销"));
    }

    @Test
    void aFolderDraggedBesideANodeOfAnotherLevelTakesItsFilesAlong() {
        String wsId = workspace("拖动");
        String folderId = data(folder(wsId, root(wsId), "财务"), "id");
        String subId = data(folder(wsId, folderId, "报销管理"), "id");
        String processId = data(process(wsId, subId, "报销"), "id");
        assertEquals("4", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
        // With type index and position before, the sub-folder is placed before the top folder. It
        // becomes a sibling at level 2 instead of a level-3 child.
        cmd(APP + "_update_index_or_pid", "sourceId", subId, "targetId", folderId, "type", "index", "position", "before");
        assertEquals("2", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", subId));
        // The process under the dragged folder moves with it, from level 4 to level 3.
        assertEquals("3", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
    }

    @Test
    void anAttachmentOfAProcessIsListedReadAndDeleted() {
        String wsId = workspace("附件");
        String processId = data(process(wsId, root(wsId), "招聘流程"), "id");
        // The DCContext is built with the same repository, group, value and file name as the
        // upload, so getFilePath points at the stored file.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "COE_Upfile"), APP, "file", processId, "制度.txt");
        WorkspaceJobsTest.upload("COE_Upfile", "file", processId, "制度.txt", "招聘制度");
        String uuid = data(cmd(APP + "_processlevel_upfile_add", "pl_uuid", processId, "shape_uuid", "", "type", "f", "download", "1",
                "fileName", "制度.txt", "securityLevel", ""), "uuid");
        assertTrue(cmd(APP + "_processlevel_upfile_load", "pl_uuid", processId, "type", "f").contains("制度.txt"));
        assertTrue(cmd(APP + "_processlevel_upfile_read", "uuid", uuid).contains("招聘制度"));
        assertTrue(cmd(APP + "_processlevel_upfile_del", "uuid", uuid).contains("删除成功"));
        // Deleting the attachment removes the stored file as well as its database row.
        assertFalse(new java.io.File(dc.getFilePath()).exists());
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=?", processId));
        // A second delete of the same uuid answers that the attachment does not exist instead of
        // failing.
        assertTrue(cmd(APP + "_processlevel_upfile_del", "uuid", uuid).contains("附件不存在"));
    }
}
