// Stand-in for the platform: the platform's upgrade management; the host is not upgraded, so each answers so.
package com.evvalio.bpms.commons.portal;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

public class SystemController {
    private static String none() {
        return ResponseObject.newWarnResponse("平台升级不可用").toString();
    }

    public String checkPlatformVersion(UserContext me, Boolean isPreviewPatch) {
        return none();
    }

    public String downloadPlatformVersion(UserContext me, String versionid, String filesize, String url, String md5digest, String isdegrade,
            String releasetype) {
        return none();
    }

    public String cancelDownloadPlatformVersion(UserContext me, String versionid) {
        return none();
    }

    public String installUpgradeState(UserContext me, String op, String plandate, String state, String versionid) {
        return none();
    }
}
