/*
 * Returns the published portal HTML of one PAL model to a remote ASLP caller. The steps run in a
 * fixed order: the map is checked, then the session id is resolved to a user, then the model id is
 * checked against the repository cache. Only after all of these pass does it ask the query manager
 * for the HTML, which goes under the "data" key.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class OpenRepositoryPortalHtml implements ASLP {

    @Meta(parameter = {
            "name:'sid',required:true,allowEmpty:false,desc:'sessionId'",
            "name:'palId',required:true,allowEmpty:false,desc:'PAL端模型ID'"
    })
    @Override
    public ResponseObject call(Map<String, Object> params) {

        ResponseObject checkParams =  AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // A missing key and an empty value give the same error text, so a caller cannot tell the
        // two apart.
        if (!params.containsKey("sid")) {
            return ResponseObject.newErrResponse().err("sid参数不允许为空!");
        }
        String sid = params.get("sid").toString();
        if (UtilString.isEmpty(sid)) {
            return ResponseObject.newErrResponse().err("sid参数不允许为空!");
        }

        // The session id must map to a live UserContext, because the HTML is built for that user.
        UserContext uc = UserContext.fromSessionId(sid);
        if(uc == null){
            return ResponseObject.newErrResponse().err("sid参数无效!");
        }

        if (!params.containsKey("palId")) {
            return ResponseObject.newErrResponse().err("palId参数不允许为空!");
        }
        String palId = params.get("palId").toString();
        if (UtilString.isEmpty(palId)) {
            return ResponseObject.newErrResponse().err("palId参数不允许为空!");
        }
        // An unknown model id ends the call here, before any HTML is built.
        Object obj = PALRepositoryCache.getCache().get(palId);
        if (obj == null){
            return ResponseObject.newErrResponse("模型不存在");
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data",PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(uc,palId,null, false));
        return ro;
    }
}
