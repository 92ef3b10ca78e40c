/*
 * Applies the templates carried by an app's resources during an upgrade. Its steps are the same as
 * install: parse "res" as an array of {id, content} objects and save each through
 * saveTemplateInfoForAslp. A missing or empty "res" does nothing and still returns ok.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class XpagesResUpgrade implements ASLP {

    @Meta(parameter = "")
    public ResponseObject call(Map<String, Object> params) {

        ResponseObject responseObject = ResponseObject.newOkResponse();
        // 保存应用资源中随应用分发的模板
        String templateStr = (String) params.get("res");
        if (UtilString.isNotEmpty(templateStr)) {
            // A malformed "res" string makes the parse throw, which is not caught here.
            JSONArray templates = JSONArray.parseArray(templateStr);

            for (int i = 0; i < templates.size(); i++) {
                JSONObject jsonObject = templates.getJSONObject(i);
                String id = jsonObject.getString("id");
                String content = jsonObject.getString("content");
                // Saving goes through the same routine as install, so an upgrade writes each
                // template the same way an install does.
                XPagesFileUtils.saveTemplateInfoForAslp(id, content);

            }

        }
        return responseObject;
    }
}
