// Stand-in for the platform: the answer of a file repository's processor to an upload (result, msg and attributes).
package com.evvalio.bpms.server.fs;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DCMessage {
    private final String type;
    private final String msg;
    private final Map<String, Object> attrs = new LinkedHashMap<>();

    public DCMessage(String type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public void addAttr(String key, Object value) {
        attrs.put(key, value);
    }

    public String getType() {
        return type;
    }

    public ResponseObject toResponseObject() {
        ResponseObject ro = "ok".equals(type) ? ResponseObject.newOkResponse(msg) : ResponseObject.newErrResponse(msg);
        attrs.forEach(ro::put);
        return ro;
    }
}
