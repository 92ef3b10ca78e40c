// Stand-in for the platform: the portal's public pages; the password rules of the sign-in.
package com.evvalio.bpms.commons.portal.pub.web;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.alibaba.fastjson.JSONObject;

public class PublicPortalWeb {
    private final UserContext uc;

    public PublicPortalWeb(UserContext uc) {
        this.uc = uc;
    }

    /** the password rules; the host keeps no passwords, so no change is forced */
    public JSONObject getLoginCheckSecurityInfo() {
        JSONObject o = new JSONObject();
        o.put("isSecurityPwdChange", AWSPortalConf.isSecurityPwdChange());
        o.put("forceChangePwd", false);
        o.put("isSecurityPwdComplexity", AWSPortalConf.isSecurityPwdComplexity());
        o.put("securityMinPwdLength", AWSPortalConf.getSecurityMinPwdLength());
        o.put("securityMaxPwdLength", AWSPortalConf.getSecurityMaxPwdLength());
        return o;
    }
}
