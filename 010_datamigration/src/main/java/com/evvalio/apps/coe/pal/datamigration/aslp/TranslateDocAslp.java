/*
 * Exposes a callable operation that reads four required parameters, builds the caller's
 * UserContext from the session id and passes everything to ReadWordUtil.translateDoc, returning an
 * OK response once that call returns.
 */
package com.evvalio.apps.coe.pal.datamigration.aslp;

import com.evvalio.apps.coe.pal.datamigration.util.readword.ReadWordUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/** 
 * <Pre>
 * PROJECT：TranslateDocAslp
 * DESCRIPTION：调用 ReadWordUtil.translateDoc 处理指定的文件
 * 
 * <Pre>
 * 
 */
public class TranslateDocAslp implements ASLP {

    @Meta(parameter = {
            "name:'sid',required:true,allowEmpty:false,desc:'sessionId'",
            "name:'groupValue',required:true,allowEmpty:false,desc:'groupValue'",
            "name:'ruuid',required:true,allowEmpty:false,desc:'ruuid'",
            "name:'fileNames',required:true,allowEmpty:false,desc:'fileNames'"
    })
    @Override
    public ResponseObject call(Map<String, Object> params) {
        // Each value goes through toString, so a missing key makes get return null and this line
        // throws before any work starts.
        String sid = params.get("sid").toString();
        String groupValue = params.get("groupValue").toString();
        String ruuid = params.get("ruuid").toString();
        String fileNames = params.get("fileNames").toString();
        String wsId = "";
        UserContext me = UserContext.fromSessionId(sid);

        ReadWordUtil readWordUtil = new ReadWordUtil();
        readWordUtil.translateDoc(me, wsId, groupValue, ruuid, fileNames);
        // The OK response is returned unconditionally; an exception from translateDoc propagates
        // instead of becoming an error response.
        return ResponseObject.newOkResponse();
    }

}
