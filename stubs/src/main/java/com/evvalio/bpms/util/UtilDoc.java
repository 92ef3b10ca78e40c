// Stand-in for the platform: the online document preview service. None is installed here, so no
// file type can be previewed online.
package com.evvalio.bpms.util;

import com.evvalio.bpms.server.UserContext;

public class UtilDoc {
    public static String getOnlinedocSupportType(UserContext me) {
        return "";
    }

    /** the preview of a file: none is installed, so it answers an error (a ResponseObject as JSON) */
    public static String filePreview(UserContext me, com.evvalio.bpms.server.fs.DCContext dc, boolean isCopy, java.util.Map<String, Object> params) {
        return com.evvalio.bpms.commons.mvc.view.ResponseObject.newErrResponse("未安装在线文档预览服务").toString();
    }
}
