/*
 * After the app is uninstalled, this asks the xpages add-on to delete the portal's template by a
 * fixed ID. It does so through a deleteTemplate ASLP call made in the uninstalled app's context,
 * and it does nothing when the add-on app is not found or is not active.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.Map;

public class AppUnInstallListener implements AppListener {

  @Override
  public boolean before(AppContext app) {
      return true;
  }

  @Override
  public void after(AppContext app) {
      ConsolePrinter.info("publish app custom uninstall");
      System.out.print("publish app custom uninstall");
      ResponseObject ro  = ResponseObject.newOkResponse();
      AppAPI appAPI = SDK.getAppAPI();
      String sourceAppId =  app.getId();
      String xpagesid = "com.evvalio.apps.addons.xpages";
      AppContext xpagesApp = appAPI.getAppContext(xpagesid);
      AppContext publishApp = appAPI.getAppContext(sourceAppId);  
      // Checking for null first keeps isActive from being called on a missing add-on; either
      // condition ends the method without any call.
      if(xpagesApp == null || (!SDK.getAppAPI().isActive(xpagesApp.getId()))){
   	   return;
      }
      String aslp = "aslp://com.evvalio.apps.addons.xpages/deleteTemplate";
      Map<String, Object> params = new HashMap<>();
      try {                 
    	  /**定义发布门户对应的模板**/
          String templateId = "30267ab3-aeb6-4371-88e0-ecc13cef94a6";
          // The template ID is a fixed value here, not derived from the install folder as
          // PublishAppCustomAction.uninstall does.
          params.put("templateId", templateId);
          appAPI.callASLP(publishApp, aslp, params);
          if(ro.isErr()){
              AppsLogger.err(publishApp, ro.getMsg());
          }
          ConsolePrinter.info(ro.toString());
      } catch (Exception e) {
          // Exceptions are printed and their message is recorded in ro; they do not propagate out
          // of after().
          e.printStackTrace();
          ro.err(e.getMessage());
      }
  }

}
