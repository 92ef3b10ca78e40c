// Stand-in for the platform: the signed-in user of a session (sessions are rows of SYS_SESSION).
package com.evvalio.bpms.server;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.util.List;

public class UserContext {
    private final String sessionId;
    private final UserModel user;
    private final String deviceType;
    private final String language;

    private UserContext(String sessionId, UserModel user, String deviceType, String language) {
        this.sessionId = sessionId;
        this.user = user;
        this.deviceType = deviceType;
        this.language = language;
    }

    /** the session's user; an unknown or closed session is refused */
    public static UserContext fromSessionId(String sessionId) {
        List<String[]> l = DBSql.query("SELECT USERID, DEVICETYPE, LANG FROM SYS_SESSION WHERE SESSIONID=?",
                (rs, n) -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)}, sessionId);
        if (l.isEmpty()) {
            throw new AWSException("会话已过期或不存在");
        }
        UserModel user = UserCache.getModel(l.get(0)[0]);
        if (user == null) {
            throw new AWSException("会话的用户不存在");
        }
        return new UserContext(sessionId, user, l.get(0)[1], l.get(0)[2]);
    }

    /** a context for a user without a session (a job or service acting as that user) */
    public static UserContext fromUID(String uid) {
        UserModel user = UserCache.getModel(uid);
        if (user == null) {
            throw new AWSException("用户不存在:" + uid);
        }
        return new UserContext(null, user, "pc", "cn");
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUID() {
        return user.getUID();
    }

    public String getUniqueId() {
        return user.getUniqueId();
    }

    public String getUserName() {
        return user.getUserName();
    }

    public UserModel getUserModel() {
        return user;
    }

    public DepartmentModel getDepartmentModel() {
        return DepartmentCache.getModel(user.getDepartmentId());
    }

    public CompanyModel getCompanyModel() {
        DepartmentModel d = getDepartmentModel();
        return d == null ? null : CompanyCache.getModel(d.getCompanyId());
    }

    public RoleModel getRoleModel() {
        return RoleCache.getModel(user.getRoleId());
    }

    public String getLanguage() {
        return language;
    }

    /** pc or mobile */
    public String getDeviceType() {
        return deviceType;
    }

    public boolean isMobileClient() {
        return "mobile".equals(deviceType);
    }

    private final java.util.Map<String, Object> extParams = new java.util.HashMap<>();

    public java.util.Map<String, Object> getExtParams() {
        return extParams;
    }

    /** the address of the request being dispatched, else the local one */
    public String getClientIP() {
        return DispatcherRequest.getContext().getIp();
    }

    /** the session's address: the client's */
    public String getSessionIp() {
        return getClientIP();
    }

    /** 1 while the session is signed in (its row is in SYS_SESSION), else 0 */
    public int validateSession() {
        return com.evvalio.bpms.util.DBSql.getInt("SELECT COUNT(*) FROM SYS_SESSION WHERE SESSIONID=?", getSessionId()) > 0 ? 1 : 0;
    }
}
