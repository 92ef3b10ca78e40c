// Stand-in for the platform: the portal's sign-in. Sign-in is a plain stand-in: the host keeps no passwords, so an
// open (not closed) user of the org is signed in, with a new session.
package com.evvalio.bpms.commons.login;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.util.DBSql;

import java.util.Map;

public class BPMClientPortalController {
    private static final BPMClientPortalController INSTANCE = new BPMClientPortalController();

    public static BPMClientPortalController getInstance() {
        return INSTANCE;
    }

    public ResponseObject validateIdentity(String clientType, String uid, String password, String lang, String ip, String deviceType,
            boolean isSystem, Map<String, Object> params) {
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND CLOSED=0", uid) == 0) {
            return ResponseObject.newErrResponse("用户不存在或已注销");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("sid", new SessionImpl().registerSession(clientType, uid, ip, lang, deviceType, isSystem, null).getSessionId());
        return ro;
    }
}
