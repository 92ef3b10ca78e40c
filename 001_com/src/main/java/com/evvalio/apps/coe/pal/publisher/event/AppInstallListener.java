/*
 * After the app is installed, this uploads every file in the app's install/<appId>/xpages/ folder
 * as an xpages template. Each file is read fully into memory, Base64-encoded, and sent to the
 * xpages add-on's createTemplateByContent service through an ASLP call made in the installed app's
 * context, with overWriteFlag "0". before() never vetoes the install. It performs the same steps
 * as PublishAppCustomAction.handleXPagesTemplate when that method is called with "0".
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppInstallListener implements AppListener{

  @Override
  public boolean before(AppContext app) {return true;}

  @Override
  public void after(AppContext app) {
      try {
          String path =  AppsConst.APPS_ROOT + "install" + File.separator + app.getId() + File.separator + "xpages" + File.separator;
          File fileDir = new File(path);
          // When the folder is absent, nothing is uploaded and no error is raised.
          if (fileDir.exists()) {
              File[] files = fileDir.listFiles();
              for(File file : files) {
                  InputStream input = null;
                  ByteArrayOutputStream arrayOutputStream = null;
                  input= new FileInputStream(file);
                  arrayOutputStream = new ByteArrayOutputStream();
                  // The file is copied in 1 KB chunks until read returns -1, so the whole file
                  // ends up in the byte array whatever its size.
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
                  params.put("overWriteFlag", "0");
                  AppAPI appAPI = SDK.getAppAPI();
                  appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
              }
          }
      } catch (Exception e) {
          // Any failure while reading or calling is printed and rethrown as AWSException, which
          // also stops the loop at the first failing file.
          e.printStackTrace();
          throw new AWSException("流程管理门户xpages文件解析错误");
      }
      return;
  }

}
