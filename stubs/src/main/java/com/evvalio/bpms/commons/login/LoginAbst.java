// Stand-in for the platform: the base of the sign-in plug-ins; the identity check is the portal's.
package com.evvalio.bpms.commons.login;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public abstract class LoginAbst {
    public ResponseObject validateIdentity(String clientType, String account, String password, String lang, String ip, String deviceType,
            boolean isSystem, Map<String, Object> formdata) {
        return BPMClientPortalController.getInstance().validateIdentity(clientType, account, password, lang, ip, deviceType, isSystem, formdata);
    }
}
