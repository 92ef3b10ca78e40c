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
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL team (cooperation) app, through the host as the browser or another app calls it. */
class CooperationJobsTest {
    static final String APP = "com.evvalio.apps.coe.pal.cooperation";

    /** the admin is a PAL user, as on a licensed install (the licence quota itself stays refusing) */
    @BeforeAll
    static void palUser() {
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_USER WHERE USERID='admin'"))) {
            update("INSERT INTO APP_ACT_COE_USER (ID, USERID, ISADMIN) VALUES ('coop-admin', 'admin', 1)");
        }
    }

    static String saveTeam(String name, String wsId, String versionId, String... admins) {
        JSONObject data = new JSONObject().fluentPut("teamName", name).fluentPut("category", "质量").fluentPut("teamDesc", "")
                .fluentPut("teamLogo", "{}").fluentPut("wsId", wsId).fluentPut("admins", new JSONArray().fluentAddAll(java.util.Arrays.asList(admins)))
                .fluentPut("repositorys", new JSONArray().fluentAdd(versionId));
        return cmd(APP + "_team_create_or_update_data_save", "data", data.toJSONString());
    }

    /** listApps is called by the PAL (not over HTTP), as CooperationCache does for a team's "all" app permission */
    @Test
    void extensionAppsRegisteredAtStartAreListed() {
        start();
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
        assertEquals("ver-coop-1", sql("SELECT PALVERSIONID FROM APP_ACT_COE_PAL_COOP_TEAM_PERM WHERE TEAMID=?", teamId));
        assertEquals("0", sql("SELECT r.ROLETYPE FROM APP_ACT_COE_PAL_COOP_MEMBER m JOIN APP_ACT_COE_PAL_COOP_ROLE r ON r.ID=m.ROLEID "
                + "WHERE m.TEAMID=? AND m.USERID='admin'", teamId));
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
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='coop_u1'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES ('coop_u1-id', 'coop_u1', '张三', 'd1')");
        }
        JSONObject ro = JSON.parseObject(saveTeam("非PAL用户小组", "ws-coop", "ver-coop-3", "coop_u1"));
        assertEquals("以下用户非PAL用户，请重新选择PAL用户进行保存[张三]", ro.getString("msg"));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME='非PAL用户小组'"));
    }
}
