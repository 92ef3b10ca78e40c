// Stand-in for the platform: the answer of a file repository's processor to an upload.
package com.evvalio.bpms.server.fs.dc;

import java.util.LinkedHashMap;
import java.util.Map;

public class DCMessage {
    private final String result;
    private final String msg;
    private final Map<String, Object> attrs = new LinkedHashMap<>();

    public DCMessage(String result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public void addAttr(String key, Object value) {
        attrs.put(key, value);
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public String getMessage() {
        return getMsg();
    }
}
