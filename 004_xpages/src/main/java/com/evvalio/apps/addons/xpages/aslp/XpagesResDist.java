/*
 * Collects the templates that ship with an app's resources. Each cached template that is flagged
 * for distribution (value 1) and whose relation app equals resAppId is read from its file. It is
 * returned as an {id, content} object in the "res" array. This is the same shape that
 * XpagesResInstall and XpagesResUpgrade parse and save back.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class XpagesResDist implements ASLP
{
    @Meta(parameter = "")
    public ResponseObject call(Map<String, Object> params)
    {
        ResponseObject ro = ResponseObject.newOkResponse();
        String appId = (String) params.get("resAppId");

        JSONArray templateArray = new JSONArray();

        List<XPagesTemplateModel> templateList = XPagesTemplateCache.loadAllTemplate();

        for (XPagesTemplateModel template : templateList)
        {
            // All three conditions must hold. A template with an empty relation app is skipped,
            // and a null resAppId matches nothing because equals(null) is false.
            if (template.getIsDistWithApp() == 1
                    && UtilString.isNotEmpty(template.getRelationApp())
                    && template.getRelationApp().equals(appId))
            {
                String tempId = template.getId();
                // The content is the template's stored file text, taken as-is, not the cached
                // model turned into JSON.
                String content = XPagesFileUtils.getTemplateFileContentById(tempId);

                JSONObject templateJson = new JSONObject();
                templateJson.put("id", tempId);
                templateJson.put("content", content);

                templateArray.add(templateJson);
            }
        }

        // With no matching templates, "res" is an empty array.
        ro.put("res", templateArray);
        return ro;
    }
}
