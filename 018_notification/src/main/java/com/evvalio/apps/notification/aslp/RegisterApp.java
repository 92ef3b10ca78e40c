/*
 * Registers the calling app under a system name in the notification app manager, with an optional
 * icon and formatter class path, and returns a plain OK.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class RegisterApp implements ASLP {

    @Override
    @Meta(parameter = {"name:'systemName',required:true,desc:'系统名称'",
            "name:'icon',required:false,desc:'一个64*64的图片url'",
            "name:'formatter',required:false,desc:'一个class类路径。当弹出消息或查看消息时，格式化输出的内容，可选。如果未提供按content原始内容输出'"})
    public ResponseObject call(Map<String, Object> params) {

        // This handler has no try/catch, so a failed cast or an exception from register leaves the
        // method instead of becoming an error response.
        AppContext app = (AppContext) params.get("caller");
        String systemName = (String) params.get("systemName");
        String icon = (String) params.get("icon");
        String formatter = (String) params.get("formatter");
        // Register.
        NotificationAppManager.register(app, systemName, icon, formatter);
        return ResponseObject.newOkResponse();
    }

}
