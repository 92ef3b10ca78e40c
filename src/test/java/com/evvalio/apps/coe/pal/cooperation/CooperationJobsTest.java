/*
 * Exercises the PAL team app through host commands, then checks the answers against rows of the
 * team, member, role and permission tables. Shared helpers build the pieces in order, because a
 * role needs a team and a member needs a team and a role. The static setup first registers the
 * admin as a PAL user. Some tests go past HTTP and call the app's ASLP entry, the permission cache
 * and the start listener in the same process. All tests share one database, so team names must
 * differ between tests, since helpers look teams up by name.
 */
package com.evvalio.apps.coe.pal.cooperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL team (cooperation) app, through the host as the browser or another app calls it. */
class CooperationJobsTest {
    /**
     * Prefix of every command name below and the app id of the in-process calls.
     */
    static final String APP = "com.evvalio.apps.coe.pal.cooperation";

    /** the admin is a PAL user, as on a licensed install (the licence quota itself stays refusing) */
    @BeforeAll
    static void palUser() {
        // The row is inserted only when missing, so repeated runs on the same database do not add
        // a second row.
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_USER WHERE USERID='admin'"))) {
            update("INSERT INTO APP_ACT_COE_USER (ID, USERID, ISADMIN) VALUES ('coop-admin', 'admin', 1)");
        }
    }

    static String saveTeam(String name, String wsId, String versionId, String... admins) {
        // The team's data permission is the single version id given; admins may be empty, and the
        // creation test shows that the creator still ends up as manager.
        JSONObject data = new JSONObject().fluentPut("teamName", name).fluentPut("category", "质量").fluentPut("teamDesc", "")
                .fluentPut("teamLogo", "{}").fluentPut("wsId", wsId).fluentPut("admins", new JSONArray().fluentAddAll(java.util.Arrays.asList(admins)))
                .fluentPut("repositorys", new JSONArray().fluentAdd(versionId));
        // The raw body is returned so that callers can assert refusal messages as well as success.
        return cmd(APP + "_team_create_or_update_data_save", "data", data.toJSONString());
    }

    /** listApps is called by the PAL (not over HTTP), as CooperationCache does for a team's "all" app permission */
    @Test
    void extensionAppsRegisteredAtStartAreListed() {
        // The host is started before the in-process call, which needs the PAL app's context.
        start();
        // Called with the PAL's app context, which is the caller that the cache uses.
        ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"), "aslp://" + APP + "/listApps", new HashMap<>());
        assertTrue(ro.isOk(), ro.toString());
        JSONArray apps = (JSONArray) ro.get("apps");
        assertTrue(apps.stream().anyMatch(a -> "recycle".equals(((JSONObject) a).getString("id"))
                && "回收站".equals(((JSONObject) a).getString("title"))), apps.toJSONString());
    }

    @Test
    void createdTeamHasItsCreatorAsManagerAndItsDataPermissionInTheCache() {
        String body = saveTeam("质量小组", "ws-coop", "ver-coop-1");
        assertEquals("ok", JSON.parseObject(body).getString("result"), body);
        String teamId = sql("SELECT ID FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME='质量小组'");
        // The team's permission row holds the version id that was passed on save.
        assertEquals("ver-coop-1", sql("SELECT PALVERSIONID FROM APP_ACT_COE_PAL_COOP_TEAM_PERM WHERE TEAMID=?", teamId));
        // Role type 0 is the manager role; the creator's member row must point at a role of that
        // type.
        assertEquals("0", sql("SELECT r.ROLETYPE FROM APP_ACT_COE_PAL_COOP_MEMBER m JOIN APP_ACT_COE_PAL_COOP_ROLE r ON r.ID=m.ROLEID "
                + "WHERE m.TEAMID=? AND m.USERID='admin'", teamId));
        // The cache already answers with the new version, so no reload is needed after save.
        assertTrue(CooperationCache.getUserDataVisitablePermission(teamId, "admin", false).contains("ver-coop-1"));
    }

    @Test
    void teamOutsideAWorkspaceIsRefused() {
        JSONObject ro = JSON.parseObject(saveTeam("无资产库小组", "", "ver-coop-2"));
        assertEquals("error", ro.getString("result"));
        assertEquals("请先创建资产库再进行小组创建", ro.getString("msg"));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME='无资产库小组'"));
    }

    @Test
    void managerWhoIsNoPalUserIsRefused() {
        // A user who is in the org table but has no PAL user row.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='coop_u1'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES ('coop_u1-id', 'coop_u1', '张三', 'd1')");
        }
        JSONObject ro = JSON.parseObject(saveTeam("非PAL用户小组", "ws-coop", "ver-coop-3", "coop_u1"));
        // The message lists the names of every refused user in brackets.
        assertEquals("以下用户非PAL用户，请重新选择PAL用户进行保存[张三]", ro.getString("msg"));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME='非PAL用户小组'"));
    }
    /**
     * Creates the org user only when missing, plus a PAL user row when palUser is true; a user who
     * already exists is left as is, so palUser has no effect on a second call with the same uid.
     */
    static String orgUser(String uid, String name, boolean palUser) {
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID=?", uid))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES (?, ?, ?, 'd1')", uid + "-id", uid, name);
            if (palUser) {
                update("INSERT INTO APP_ACT_COE_USER (ID, USERID, ISADMIN) VALUES (?, ?, 0)", uid + "-coe", uid);
            }
        }
        return uid;
    }

    /** a team of a new workspace, with the workspace's architecture root as its data */
    static String teamOfNewWorkspace(String teamName) {
        // Makes the workspace through the PAL's own save command, then takes the version id of its
        // level-1 row, the architecture root, as the team's data.
        String wsId = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "1",
                "wsName", teamName + "库", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        String root = sql("SELECT PLVERSIONID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        assertEquals("ok", JSON.parseObject(saveTeam(teamName, wsId, root)).getString("result"));
        // Looked up by name, which is why each test uses its own team name.
        return sql("SELECT ID FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME=?", teamName);
    }

    static String saveRole(String teamId, String roleName) {
        // Role type 1 is an ordinary role, given write action and all data and all apps.
        JSONObject role = new JSONObject().fluentPut("teamId", teamId).fluentPut("roleId", "").fluentPut("roleName", roleName).fluentPut("roleDesc", "")
                .fluentPut("roleType", 1).fluentPut("actionPerm", new JSONArray().fluentAdd("w")).fluentPut("dataPerm", new JSONArray())
                .fluentPut("appPerm", new JSONArray()).fluentPut("isAllDataPerm", true).fluentPut("isAllAppPerm", true);
        assertEquals("ok", JSON.parseObject(cmd(APP + "_role_create_or_update_data_save", "data", role.toJSONString())).getString("result"));
        return sql("SELECT ID FROM APP_ACT_COE_PAL_COOP_ROLE WHERE TEAMID=? AND ROLENAME=?", teamId, roleName);
    }

    static String addMember(String teamId, String roleId, String userId) {
        // Adds exactly one user per call and returns the raw body.
        return cmd(APP + "_member_add_data_save", "data", new JSONObject().fluentPut("teamId", teamId).fluentPut("roleId", roleId)
                .fluentPut("userArr", new JSONArray().fluentAdd(userId)).toJSONString());
    }

    /** a team with a role and a member is listed with both, and removing it removes its rows */
    @Test
    void teamWithARoleAndAMemberIsListedAndRemoved() {
        String teamId = teamOfNewWorkspace("流程优化小组");
        String roleId = saveRole(teamId, "流程编辑");
        String member = orgUser("coop_u2", "李四", true);
        assertEquals("ok", JSON.parseObject(addMember(teamId, roleId, member)).getString("result"));
        // The member row records the role it was added with.
        assertEquals(roleId, sql("SELECT ROLEID FROM APP_ACT_COE_PAL_COOP_MEMBER WHERE TEAMID=? AND USERID=?", teamId, member));

        assertTrue(cmd(APP + "_manage_team_info_list").contains("流程优化小组"));
        String detail = cmd(APP + "_manage_team_detail_query", "teamId", teamId);
        assertTrue(detail.contains("李四") && detail.contains("流程编辑"), detail);

        // Removing the team also removes its member and role rows, as the three counts after it
        // show.
        assertEquals("ok", JSON.parseObject(cmd(APP + "_manage_team_remove", "teamId", teamId)).getString("result"));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_TEAM WHERE ID=?", teamId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_MEMBER WHERE TEAMID=?", teamId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_ROLE WHERE TEAMID=?", teamId));
        assertFalse(cmd(APP + "_manage_team_info_list").contains("流程优化小组"));
    }

    /** where platform users may join (IsOlderVersion false), one who is no PAL user yet needs the licence quota, which refuses */
    @Test
    void addingAPlatformUserPastTheLicenceQuotaIsRefused() {
        String teamId = teamOfNewWorkspace("配额小组");
        String roleId = saveRole(teamId, "浏览");
        String user = orgUser("coop_u3", "王五", false);
        // The property is switched for this call only and restored in finally, so later tests run
        // with it set back to true.
        SDK.getAppAPI().setProperty("com.evvalio.apps.coe.pal", "IsOlderVersion", "false");
        try {
            JSONObject ro = JSON.parseObject(addMember(teamId, roleId, user));
            assertEquals("warning", ro.getString("result"));
            // The quota allows 0 users here, so any platform user who is not yet a PAL user is
            // refused with a warning.
            assertEquals("用户数已超过许可总数(许可最大用户数0)", ro.getString("msg"));
        } finally {
            SDK.getAppAPI().setProperty("com.evvalio.apps.coe.pal", "IsOlderVersion", "true");
        }
        // Nothing is written on refusal: there is neither a member row nor a new PAL user row.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_MEMBER WHERE TEAMID=? AND USERID=?", teamId, user));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_USER WHERE USERID=?", user));
    }

    @Test
    void memberOfAnUnknownRoleIsRefused() {
        String teamId = teamOfNewWorkspace("无角色小组");
        // An unknown role id is refused before the user is checked.
        assertEquals("角色不存在", JSON.parseObject(addMember(teamId, "no-role", "admin")).getString("msg"));
    }
    /** a member's role is changed and his removal leaves the team's only manager, who may not leave it */
    @Test
    void memberIsMovedAndRemovedAndTheOnlyManagerMayNotLeave() {
        String teamId = teamOfNewWorkspace("成员小组");
        String reader = saveRole(teamId, "阅读");
        String editor = saveRole(teamId, "编辑");
        String member = orgUser("coop_u4", "赵六", true);
        addMember(teamId, reader, member);
        // Moves the listed users to the given role in one call.
        assertEquals("ok", JSON.parseObject(cmd(APP + "_role_user_update_save", "data", new JSONObject().fluentPut("teamId", teamId)
                .fluentPut("userIds", new JSONArray().fluentAdd(member)).fluentPut("roleId", editor).toJSONString())).getString("result"));
        assertEquals(editor, sql("SELECT ROLEID FROM APP_ACT_COE_PAL_COOP_MEMBER WHERE TEAMID=? AND USERID=?", teamId, member));
        // userIds is sent as a JSON array string.
        cmd(APP + "_manage_team_member_remove", "teamId", teamId, "userIds", "[\"" + member + "\"]");
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_MEMBER WHERE TEAMID=? AND USERID=?", teamId, member));
        // After the removal the admin is the team's only manager, so the admin's own exit is
        // refused.
        assertEquals("要求管理员用户不能少于一名，请指定其他用户为小组管理员之后再退出！",
                JSON.parseObject(cmd(APP + "_manage_team_exit", "teamId", teamId)).getString("msg"));
    }
    /** the start listener turns an old process team (a network team with PAL permissions) into a PAL team with its manager, then drops the old permissions */
    @Test
    void startListenerUpgradesAnOldProcessTeam() {
        String wsId = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "1",
                "wsName", "升级库", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        String root = sql("SELECT PLVERSIONID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        String networkId = JSON.parseObject(cmd("com.evvalio.apps.network_save_network", "networkName", "升级网络", "networkDesc", ""))
                .getJSONObject("data").getJSONObject("networkModel").getString("id");
        String teamId = JSON.parseObject(cmd("com.evvalio.apps.network_save_team", "networkId", networkId, "teamName", "流程团队", "teamType", "1", "teamDesc", ""))
                .getJSONObject("data").getJSONObject("team").getString("id");
        // The old permission row is written straight to the table, so the cache is reloaded below
        // to include it.
        update("INSERT INTO APP_ACT_COE_TEAM_PERM (ID, TEAMID, WSID, RESOURCEID, PERMTYPE) VALUES ('old-perm-1', ?, ?, ?, 'r')", teamId, wsId, root);
        com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache.getCache().reload();

        // Runs the listener's after step in the same process, as the app start would.
        new com.evvalio.apps.coe.pal.cooperation.plugins.StartListener().after(SDK.getAppAPI().getAppContext(APP));

        // The PAL team keeps the old network team's id and name.
        assertEquals("流程团队", sql("SELECT TEAMNAME FROM APP_ACT_COE_PAL_COOP_TEAM WHERE ID=?", teamId));
        assertEquals(root, sql("SELECT PALVERSIONID FROM APP_ACT_COE_PAL_COOP_TEAM_PERM WHERE TEAMID=?", teamId));
        assertEquals("0", sql("SELECT r.ROLETYPE FROM APP_ACT_COE_PAL_COOP_MEMBER m JOIN APP_ACT_COE_PAL_COOP_ROLE r ON r.ID=m.ROLEID "
                + "WHERE m.TEAMID=? AND m.USERID='admin'", teamId));
        // The whole old permission table ends up empty, not only this team's rows.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_TEAM_PERM"));
    }
    /** the main page, base info, stopping a team, its data for the edit form, the names of its data and the PAL user tree */
    @Test
    void teamIsRenamedStoppedAndItsDataNamed() {
        String teamId = teamOfNewWorkspace("设置小组");
        assertTrue(cmd(APP + "_main", "mainPage", "").contains("PAL小组"));
        cmd(APP + "_manage_team_baseinfo_update_save", "data", new JSONObject().fluentPut("teamId", teamId).fluentPut("teamName", "设置小组二")
                .fluentPut("category", "质量").fluentPut("teamDesc", "改名").fluentPut("teamLogo", "{}").toJSONString());
        // Status 1 stops the team, which the joined list then reports as run false.
        cmd(APP + "_manage_team_update_status", "teamId", teamId, "status", "1");
        JSONObject joined = JSON.parseArray(JSON.parseObject(cmd(APP + "_manage_joined_team_list_query")).getString("data")).stream()
                .map(t -> (JSONObject) t).filter(t -> teamId.equals(t.getString("teamId"))).findFirst().orElseThrow();
        assertEquals("设置小组二", joined.getString("teamName"));
        assertFalse(joined.getBooleanValue("run"));
        // The version id is read back from the edit form's data, not taken from the helper.
        String versionId = JSON.parseObject(cmd(APP + "_team_create_or_update_data_query", "teamId", teamId)).getJSONObject("data").getJSONArray("repositorys").getString(0);
        // The root version's name is the architecture root's name.
        assertEquals("流程架构", JSON.parseObject(cmd(APP + "_repository_names_query", "versionIds", "[\"" + versionId + "\"]")).getJSONObject("data").getString("names"));
        assertTrue(cmd(APP + "_pal_user_tree_subjson", "pid", "", "parentType", "").contains("company"));
    }

    /** the team list's permission counts: each team with the number of versions that its data permission holds */
    @Test
    void teamPermissionCountAnswered() {
        String teamId = teamOfNewWorkspace("权限计数小组");
        // The answer maps each team id sent to its count of versions.
        JSONObject counts = JSON.parseObject(cmd(APP + "_manage_team_info_perm", "teamIdArr", "[\"" + teamId + "\"]")).getJSONObject("data");
        // One version: the workspace root that teamOfNewWorkspace gave the team.
        assertEquals(1, counts.getIntValue(teamId), counts.toJSONString());
    }

    /** the teams' permissions listing: the admin gets every team, another user only the teams that he manages */
    @Test
    void teamPermissionsListedOnlyToTheirManagers() {
        String teamId = teamOfNewWorkspace("权限列表小组");
        String manager = orgUser("coop_u5", "孙七", true);
        // The manager is added to the team's role of type 0, the manager role.
        addMember(teamId, sql("SELECT ID FROM APP_ACT_COE_PAL_COOP_ROLE WHERE TEAMID=? AND ROLETYPE=0", teamId), manager);
        String other = orgUser("coop_u6", "周八", true);
        assertTrue(cmd(APP + "_test").contains(teamId));
        // The manager's own session sees the team, while the next line shows that a PAL user
        // outside it does not.
        assertTrue(get("/r/w?cmd=" + APP + "_test&sid=" + login(manager)).contains(teamId));
        assertFalse(get("/r/w?cmd=" + APP + "_test&sid=" + login(other)).contains(teamId));
    }
}
