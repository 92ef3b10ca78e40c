// Stand-in for the platform: the client's user actions; logout closes the session and answers the portal's sign-out page.
package com.evvalio.bpms.client;

import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;

public class UserInfoController {
    public String logout(UserContext me, String sessionId) {
        new SSOUtil().destroySession(sessionId);
        return "<script>location='./';</script>";
    }
}
