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

    public String getUserInfo(UserContext me, String uid) {
        UserModel u = UserCache.getModel(uid);
        if (u == null) {
            return "{}";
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
        return JSON.toJSONString(info);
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
}
