/*
 * Handles install, upgrade and uninstall of the app's xpages templates. install and upgrade both
 * call handleXPagesTemplate with overWriteFlag "0", which uploads each file in
 * install/<appId>/xpages/ to the xpages add-on. uninstall walks the same folder and calls
 * deleteTemplate once per file, using an ID taken from the file name. dist does nothing.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.lifecycle.dist.DistContext;
import com.evvalio.apps.lifecycle.event.AppCustomActionInterface;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PublishAppCustomAction implements AppCustomActionInterface{
  @Override
  public void dist(AppContext app, DistContext distCtx) {}

  @Override
  public void install(AppContext app) {
      ConsolePrinter.info("publish app custom install");
      System.out.print("publish app custom install");
	  // Install and upgrade pass the same flag, so an upgrade uploads the templates exactly as a
	  // fresh install does.
	  handleXPagesTemplate(app, "0");
  }

  @Override
  public void uninstall(AppContext app) {
      ConsolePrinter.info("publish app custom uninstall");
      System.out.print("publish app custom uninstall");
      String path =  AppsConst.APPS_ROOT + "install" + File.separator + app.getId() + File.separator + "xpages" + File.separator;
      ConsolePrinter.info(path);
      File fileDir = new File(path);
      if (fileDir.exists()) {
          File[] files = fileDir.listFiles();
          for(File file : files) {
              String sourceAppId =  app.getId();
              String aslp = "aslp://com.evvalio.apps.addons.xpages/deleteTemplate";
              Map<String, Object> params = new HashMap<>();
              String fileName = file.getName();
              // The template ID is the file name up to its last dot; for example, "tpl.v2.json"
              // gives "tpl.v2". A name without a dot leaves the ID empty, and that value is still
              // sent.
              String templateId = "";
              int dotindex = fileName.lastIndexOf(".");
              if(dotindex != -1){
                  templateId = fileName.substring(0,dotindex);
              }
              System.out.print(templateId);
              ConsolePrinter.info(templateId);
              params.put("templateId", templateId);
              AppAPI appAPI = SDK.getAppAPI();
              // This path has no try/catch, so an exception from any call stops the loop and
              // propagates out of uninstall.
              appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
          }
      }
  }

  @Override
  public void upgrade(AppContext app) {
       handleXPagesTemplate(app, "0");
  }

  /**
   * Reads each file into a byte array in 1 KB chunks, Base64-encodes it, and passes it with
   * overWriteFlag to createTemplateByContent in this app's context. A missing folder means nothing
   * is done, while any exception is printed and rethrown as an AWSException, which skips the
   * remaining files.
   */
  private void handleXPagesTemplate(AppContext app, String overWriteFlag){
      try {
          String path =  AppsConst.APPS_ROOT + "install" + File.separator + app.getId() + File.separator + "xpages" + File.separator;
          ConsolePrinter.info(path);
          File fileDir = new File(path);
          if (fileDir.exists()) {
              File[] files = fileDir.listFiles();
              for(File file : files) {
                  InputStream input = null;
                  ByteArrayOutputStream arrayOutputStream = null;
                  input= new FileInputStream(file);
                  arrayOutputStream = new ByteArrayOutputStream();
                  byte[] buf = new byte[1024];
                  int len = 0;
                  while ((len = input.read(buf)) != -1) {
                      arrayOutputStream.write(buf, 0, len);
                  }
                  byte[] bytedata = arrayOutputStream.toByteArray();
                  String content = new String(Base64.encode(bytedata));
                  String sourceAppId =  app.getId();
                  String aslp = "aslp://com.evvalio.apps.addons.xpages/createTemplateByContent";
                  Map<String, Object> params = new HashMap<>();
                  params.put("content", content);
                  params.put("overWriteFlag", overWriteFlag);
                  AppAPI appAPI = SDK.getAppAPI();
                  appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
              }
          }
      } catch (Exception e) {
          e.printStackTrace();
          throw new AWSException("流程管理门户xpages文件解析错误");
      }
      return;
  }
}
