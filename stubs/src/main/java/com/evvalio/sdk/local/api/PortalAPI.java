// Stand-in for the platform: the portal API (user photos and info, online state, per-user profile settings in SYS_USER_PROFILE).
package com.evvalio.sdk.local.api;

import com.alibaba.fastjson.JSON;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.host.Host;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortalAPI {
    /** the URL of the user's photo */
    public String getUserPhoto(UserContext me, String uid) {
        return "./photo?uid=" + uid;
    }

    /** the user's card as an answer: {result, data: {uid, userName, ..., departmentName}} */
    public String getUserInfo(UserContext me, String uid) {
        UserModel u = UserCache.getModel(uid);
        if (u == null) {
            return com.evvalio.bpms.commons.mvc.view.ResponseObject.newErrResponse("用户不存在:" + uid).toString();
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", u.getUID());
        info.put("userName", u.getUserName());
        info.put("email", u.getEmail());
        info.put("mobile", u.getMobile());
        info.put("officeTel", u.getOfficeTel());
        info.put("officeFax", u.getOfficeFax());
        info.put("positionName", u.getPositionName());
        info.put("departmentId", u.getDepartmentId());
        com.evvalio.bpms.org.model.DepartmentModel d = com.evvalio.bpms.org.cache.DepartmentCache.getModel(u.getDepartmentId());
        info.put("departmentName", d == null ? "" : d.getName());
        com.evvalio.bpms.commons.mvc.view.ResponseObject ro = com.evvalio.bpms.commons.mvc.view.ResponseObject.newOkResponse();
        info.forEach(ro::put);
        return ro.toString();
    }

    /** updates the user's contact fields (email, mobile, officeTel, officeFax) that data holds */
    public String setUserInfo(UserContext user, Map<String, ?> data) {
        String[][] fields = {{"email", "EMAIL"}, {"mobile", "MOBILE"}, {"officeTel", "OFFICETEL"}, {"officeFax", "OFFICEFAX"}};
        for (String[] f : fields) {
            if (data.get(f[0]) != null) {
                DBSql.update("UPDATE ORGUSER SET " + f[1] + "=? WHERE USERID=?", String.valueOf(data.get(f[0])), user.getUID());
            }
        }
        return ResponseObject.newOkResponse().toString();
    }

    /** the contact fields that a user must fill, separated by | (setting host.requiredUserInfo) */
    public String getRequiredUserInfo(UserContext me) {
        return Host.setting("host.requiredUserInfo", "");
    }

    /** a user is online while he has a session */
    public boolean isOnline(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_SESSION WHERE USERID=?", uid) > 0;
    }

    public Map<String, Boolean> isOnline(String[] uids) {
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (String uid : uids) {
            m.put(uid, isOnline(uid));
        }
        return m;
    }

    public void refreshSession(String sessionId) {
        DBSql.update("UPDATE SYS_SESSION SET CREATETIME=CURRENT_TIMESTAMP WHERE SESSIONID=?", sessionId);
    }

    private String profile(String appId, String uid, String key) {
        return DBSql.getString("SELECT PROFILEVALUE FROM SYS_USER_PROFILE WHERE APPID=? AND USERID=? AND PROFILEKEY=?", appId, uid, key);
    }

    /** the user's setting, or an empty object */
    public net.sf.json.JSONObject getUserProfileSchema(String appId, String uid, String key) {
        String v = profile(appId, uid, key);
        return v == null ? new net.sf.json.JSONObject() : net.sf.json.JSONObject.fromObject(v);
    }

    public com.alibaba.fastjson.JSONObject queryUserProfileSchema(String appId, String uid, String key) {
        String v = profile(appId, uid, key);
        return v == null ? null : JSON.parseObject(v);
    }

    public boolean setUserProfileSchema(String appId, String uid, String key, Object json) {
        DBSql.update("DELETE FROM SYS_USER_PROFILE WHERE APPID=? AND USERID=? AND PROFILEKEY=?", appId, uid, key);
        return DBSql.update("INSERT INTO SYS_USER_PROFILE (APPID, USERID, PROFILEKEY, PROFILEVALUE) VALUES (?,?,?,?)", appId, uid, key, json.toString()) == 1;
    }

    /** the portal navigation under pid: the systems when pid is null, else the directories of a system
     *  or the functions of a directory (SYS_NAV_SYSTEM, SYS_NAV_DIRECTORY, SYS_NAV_FUNCTION); id, name, url, icon64 each */
    public net.sf.json.JSONArray getNavList(UserContext me, String pid) {
        net.sf.json.JSONArray l = new net.sf.json.JSONArray();
        String sql = pid == null ? "SELECT ID, SYSTEMNAME, LINKURL FROM SYS_NAV_SYSTEM ORDER BY ORDERINDEX, ID"
                : "SELECT ID, DIRECTORYNAME, LINKURL FROM SYS_NAV_DIRECTORY WHERE SYSTEMID=? UNION ALL SELECT ID, FUNCTIONNAME, LINKURL FROM SYS_NAV_FUNCTION WHERE DIRECTORYID=?";
        DBSql.query(sql, (rs, n) -> {
            net.sf.json.JSONObject o = new net.sf.json.JSONObject();
            o.put("id", rs.getString(1));
            o.put("name", rs.getString(2));
            o.put("url", rs.getString(3) == null ? "/" : rs.getString(3));
            o.put("icon64", "");
            l.add(o);
            return o;
        }, pid == null ? new Object[0] : new Object[]{pid, pid});
        return l;
    }

    /** a per-user setting of an app (SYS_USER_PROFILE, PROFILEKEY the key) */
    public String getUserProfileItem(String appId, String uid, String key, String subKey) {
        return profile(appId, uid, key);
    }

    public boolean setUserProfileItem(String appId, String uid, String key, String subKey, String value) {
        DBSql.update("DELETE FROM SYS_USER_PROFILE WHERE APPID=? AND USERID=? AND PROFILEKEY=?", appId, uid, key);
        return DBSql.update("INSERT INTO SYS_USER_PROFILE (APPID, USERID, PROFILEKEY, PROFILEVALUE) VALUES (?,?,?,?)", appId, uid, key, value) == 1;
    }

    public String getPortalUrl() {
        return com.evvalio.sdk.local.SDK.getConfAPI().getPortalUrl();
    }

    /** the navigation functions as a flat tree (SYS_NAV_FUNCTION) */
    public com.alibaba.fastjson.JSONArray queryNavTree(UserContext me) {
        com.alibaba.fastjson.JSONArray a = new com.alibaba.fastjson.JSONArray();
        a.addAll(DBSql.query("SELECT ID, FUNCTIONNAME, LINKURL FROM SYS_NAV_FUNCTION", (rs, n) -> {
            com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
            o.put("id", rs.getString(1));
            o.put("name", rs.getString(2));
            o.put("url", rs.getString(3));
            return o;
        }));
        return a;
    }

    /** the portal's error message page */
    public String getMessagePageOfError(String title, String message) {
        return com.evvalio.bpms.commons.htmlframework.AlertWindow.getErrorMessagePage(title, message);
    }

    /** a page that says there is nothing to show */
    public String getMessagePageOfNoContent(String title, String message) {
        return getMessagePageOfError(title, message == null ? "" : message);
    }

    public boolean closeSession(String sessionId) {
        return new com.evvalio.bpms.server.SSOUtil().destroySession(sessionId);
    }

    /** changes the user's password: sign-in is a stand-in that keeps no passwords, so this is refused */
    public String changePasswd(UserContext me, String oldPassword, String password) {
        return com.evvalio.bpms.commons.mvc.view.ResponseObject.newErrResponse("不支持修改密码").toString();
    }

    /** whether the session id is an open session (SYS_SESSION) */
    public boolean checkSession(String sid) {
        return sid != null && com.evvalio.bpms.util.DBSql.getInt("SELECT COUNT(*) FROM SYS_SESSION WHERE SESSIONID=?", sid) > 0;
    }
}
