/*
 * Deletes a stream item on behalf of the session user through NetworkWeb.deleteNetworkStream. The
 * string that call returns is parsed into the ResponseObject that is sent back.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public class DeleteStream implements ASLP {

    /**
     * 删除动态信息接口
     */
    @Meta(parameter = {
            "name: 'streamId', required: true, desc: '信息流ID'",
    })

    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        // The params map and sid are read without checks, so a null map or missing streamId raises
        // before the try block.
        String sid = (String) params.get("sid");
        UserContext ctx = UserContext.fromSessionId(sid);
        String streamId = params.get("streamId").toString();
        try {
            String r = new NetworkWeb(ctx).deleteNetworkStream(streamId, "");
            // The web call returns a serialized response, which is parsed back into an object
            // here.
            ro = ResponseObject.parse(r);
        } catch (Exception e) {
            ro.err(e);
        }

        return ro;
    }
}
