// Stand-in for the platform: an ASLP service; the host calls it with the caller's parameters.
package com.evvalio.apps.resource.interop.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public interface ASLP {
    ResponseObject call(Map<String, Object> params);
}
