/*
 * Exposes method-app registration as an ASLP call. It checks the parameter map, reads the caller
 * context, title, description and method id, and passes them to MethodAppManager.register. It
 * returns an OK response or an error response that explains the failed check.
 */
package com.evvalio.apps.coe.pal.pal.method.aslp;

import com.evvalio.apps.coe.pal.pal.method.extend.MethodAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class RegisterMethodApp implements ASLP {
  public RegisterMethodApp() {
  }

  /**
   * The checks run in order, so a null map is reported before a missing methodId. Only methodId is
   * checked for presence, and title and desc are read with toString, so callers must supply them.
   * The caller entry must hold an AppContext for the cast to succeed.
   */
  public ResponseObject call(Map<String, Object> params) {
    if(params == null) {
      return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
    }
    if(!params.containsKey("methodId")){
      return ResponseObject.newErrResponse().err("methodId参数不允许为空!");
    }
    AppContext app = (AppContext)params.get("caller");
    String title = params.get("title").toString();
    String desc = params.get("desc").toString();
    String methodId = params.get("methodId").toString();
    // The folder flag is true only when the value is exactly the string "1", so an Integer 1 or
    // "true" counts as not a folder. Without the key, the overload that takes no folder flag is
    // used.
    if(params.containsKey("isFolder")) {
      MethodAppManager.register(methodId, app, title, desc, "1".equals(params.get("isFolder")));
    }else{
      MethodAppManager.register(methodId, app, title, desc);
    }
    return ResponseObject.newOkResponse();
  }
}
