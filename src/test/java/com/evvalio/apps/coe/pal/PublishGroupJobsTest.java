/*
 * Drives the PAL publish-group commands through the host and checks the JSON or page text that
 * each one returns. workspaceAndProcess creates a workspace and one EPC process in it, and returns
 * their ids, so each test that calls it works on its own data. The group test reads the role tree
 * and the process list, then saves a group from one entry of each. The common-process test adds,
 * lists and deletes one process in the order the page calls them. The theme test instead writes a
 * banner file into the data directory before its save command.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.host.Host;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The publish portal's user groups, common processes and theme (TeamworkController), and the file permission page, through the host. */
class PublishGroupJobsTest {
    /**
     * Each test appends an action suffix, such as list or common_create_save, to this prefix.
     */
    static final String CMD = "com.evvalio.apps.coe.pal_publish_publishgroup_";

    /**
     * Returns {workspaceId, processId}. ws_save is called with an empty id, and the new id is read
     * from data.id. A process.epc file is then created under the node process of that workspace.
     */
    static String[] workspaceAndProcess(String wsName) {
        String ws = JSONObject.parseObject(cmd("com.evvalio.apps.coe.pal_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1",
                "wsOrgType", "0", "wsName", wsName, "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // No name is passed, so the file page in the last test shows the default title 新建模型 for
        // this process.
        String id = JSONObject.parseObject(cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save", "wsId", ws, "teamId", "",
                "category", "process", "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
        return new String[] {ws, id};
    }

    @Test
    void groupWithARoleAndAProcessIsCreatedAndListed() {
        String[] p = workspaceAndProcess("门户空间");
        // the role tree: root, the role categories, then the roles of a category (admin's main role r1 is in 通用)
        assertTrue(cmd(CMD + "role_tree_data_query", "pid", "").contains("\"id\":\"root\""));
        assertTrue(cmd(CMD + "role_tree_data_query", "pid", "root").contains("\"id\":\"通用\""));
        assertTrue(cmd(CMD + "role_tree_data_query", "pid", "通用").contains("\"id\":\"r1\""));
        // the processes under a node of the tree, by version id (a new process is its own version)
        assertTrue(cmd(CMD + "repository_data_query", "wsId", p[0], "pid", "process").contains(p[1]));

        // The group gets the new process as its only resource and r1 as its only role. The list is
        // checked by group name and by the workspace name from workspaceAndProcess, which ties the
        // group to that workspace.
        assertTrue(cmd(CMD + "create_save", "id", "", "wsId", p[0], "groupCode", "G2", "category", "门户", "groupName", "审批组", "groupDesc", "",
                "resourceIds", p[1], "roleIds", "r1").contains("\"result\":\"ok\""));
        String list = cmd(CMD + "list");
        assertTrue(list.contains("\"name\":\"审批组\"") && list.contains("\"wsName\":\"门户空间\""), list);
    }

    @Test
    void commonProcessIsAddedListedAndRemoved() {
        String[] p = workspaceAndProcess("常用空间");
        assertTrue(cmd(CMD + "common_create_save", "wsId", p[0], "resourceIds", p[1]).contains("\"result\":\"ok\""));
        // data.checkedData is an object keyed by workspace id, each key holding an array of
        // process ids. data.data holds the rows, each with its own id and a versionId.
        JSONObject data = JSONObject.parseObject(cmd(CMD + "common_list")).getJSONObject("data");
        assertTrue(data.getJSONObject("checkedData").getJSONArray(p[0]).contains(p[1]));
        // The id passed to the delete is the row's own id, not the process id. The loop finds it
        // by versionId. If no row matches, id stays null and the delete is sent null.
        String id = null;
        for (Object o : data.getJSONArray("data")) {
            if (p[1].equals(((JSONObject) o).getString("versionId"))) {
                id = ((JSONObject) o).getString("id");
            }
        }
        assertTrue(cmd(CMD + "common_data_delete", "ids", id).contains("\"result\":\"ok\""));
        // The check covers the whole answer, so the process id must be gone from checkedData as
        // well as from the rows.
        assertFalse(cmd(CMD + "common_list").contains(p[1]));
    }

    @Test
    void bannerUploadedToTheTmpRepositoryBecomesPartOfTheTheme() throws Exception {
        // This test reads Host.dataDir before its first command, so the host is started explicitly
        // here.
        start();
        // an upload of the page lands in the PAL's tmp repository, group portal, folder banner
        File banner = new File(Host.dataDir(), "dc/com.evvalio.apps.coe.pal/tmp/portal/banner/b1.png");
        // mkdirs builds the whole tmp/portal/banner chain. Its boolean result is ignored, so an
        // existing folder does no harm.
        banner.getParentFile().mkdirs();
        // The content is three bytes rather than a real image. The test relies only on the file's
        // name and location.
        Files.write(banner.toPath(), new byte[] {1, 2, 3});
        assertTrue(cmd(CMD + "theme_data_save", "type", "banner", "fileName", "b1.png").contains("\"result\":\"ok\""));
        assertTrue(cmd(CMD + "theme_data_query").contains("\"name\":\"b1.png\""));
        assertTrue(cmd(CMD + "theme_data_remove", "type", "banner", "fileName", "b1.png").contains("\"result\":\"ok\""));
        // After the remove, the name is absent from the entire theme answer.
        assertFalse(cmd(CMD + "theme_data_query").contains("b1.png"));
        // only a logo or a banner is kept
        assertTrue(cmd(CMD + "theme_data_save", "type", "icon", "fileName", "b1.png").contains("上传失败"));
    }

    @Test
    void filePermissionPageNamesTheFileAndAnUnknownOneIsReported() {
        String[] p = workspaceAndProcess("权限空间");
        assertTrue(cmd("com.evvalio.apps.coe.pal.publisher.filePermissionApplication", "palVersionId", p[1]).contains("新建模型"));
        // An unknown version id yields a message rather than a page.
        assertTrue(cmd("com.evvalio.apps.coe.pal.publisher.filePermissionApplication", "palVersionId", "no-such").contains("流程文件不存在"));
    }
}
