/*
 * Registers a team application through TeamAppManager.register. It takes the calling AppContext
 * plus the title, main class, icon, description, deleted class and sub-app strings from the
 * parameter map. Every failure, including the argument checks, calls err on the response already
 * created rather than building a new error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.extend.TeamAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册小组应用的接口
 */
public class RegisterApp implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterApp.class);

    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        if (params == null) {
            ro.err("不接受参数为空的调用!");
            return ro;
        }
        // Only the key is checked, so a mainClass key mapped to null passes here. The other
        // parameters may be absent and are then passed on as null.
        if (!params.containsKey("mainClass")) {
            ro.err("mainClass参数不允许为空!");
            return ro;
        }
        try {
            AppContext app = (AppContext) params.get("caller");
            String title = (String) params.get("title");
            String mainClass = (String) params.get("mainClass");
            String icon = (String) params.get("icon");
            String desc = (String) params.get("desc");
            String deletedClass = (String) params.get("deletedClass");
            String subApps = (String) params.get("subApps");
            TeamAppManager.register(app, title, mainClass, icon, desc, deletedClass, subApps);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }
        return ro;
    }

}
