// Stand-in for the platform: a sign-in (login) plug-in: identity check, home pages and sign-out page.
package com.evvalio.bpms.commons.login;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public interface LoginInterface {
    ResponseObject validateIdentity(String account, String password, String imei, String ip, Map<String, Object> formdata);

    String getHomePage(UserContext me);

    String getVueHomePage(UserContext uc, String requestType);

    String getLogoutPage(UserContext me);
}
