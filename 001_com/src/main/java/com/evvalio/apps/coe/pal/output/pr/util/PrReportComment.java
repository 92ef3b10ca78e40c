/*
 * Fills a caller-supplied report data map with display values for one process repository model.
 * The values are its escaped name, fixed department and company labels, today's date, the creator,
 * a version string with a publish or creation date, the model's level properties under pl_ keys,
 * the responsible person and department, and the process diagram as Base64 text with scaled
 * dimensions. The single method writes into the JSONObject in a fixed order, so a later put
 * replaces an earlier value stored under the same key.
 */
package com.evvalio.apps.coe.pal.output.pr.util;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

public class PrReportComment
{
  /**
   * Comma-separated method identifiers handed to OutputWordUtil.setRepositoryDefaultValue2 when
   * default values are filled in.
   */
  public static String TARGET_METHOD_SCOPE = "process.bpmn2,process.epc,process.flowchart";
  public static String PROCESS_STEP = "userTask,serviceTask,manualTask,receiveTask,sendTask,scriptTask,businessRuleTask,callActivityCallingProcess,method,process,predefinedProcess,decision";

  public void getCommentContent(JSONObject dataMap, PALRepositoryModel repositoryModel) {
    dataMap.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));

    
    
    // Fixed literal labels (department, company), not values looked up for the model.
    dataMap.put("department", "部门");
    dataMap.put("company", "公司");

    Timestamp nowTime = new Timestamp(System.currentTimeMillis());
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    dataMap.put("generate_date", sdf.format(nowTime));

    // The creator id is escaped before the cache lookup. When the cache knows that id, the escaped
    // user name replaces it; otherwise the escaped id itself is shown, and a null creator becomes
    // an empty string.
    String createUser = repositoryModel.getCreateUser() == null ? "" : 
      OutputWordUtil.specialCharTransfer(repositoryModel.getCreateUser());
    if (UserCache.getModel(createUser) != null) {
      createUser = 
        OutputWordUtil.specialCharTransfer(UserCache.getModel(createUser).getUserName());
    }
    dataMap.put("pl_create_user", createUser);
    dataMap.put("pl_version", Double.valueOf(repositoryModel.getVersion()));

    String date = "";

    if (repositoryModel.isPublish()) {
      PublishListHistory history = new PublishListHistory();

      String lastPublishDate = history.getLastPublishDateByModelId(repositoryModel
        .getId());

      if ((lastPublishDate != null) && (!"".equals(lastPublishDate))) {
        // Keeps only the first ten characters, the yyyy-MM-dd part of the stored value, before
        // parsing, so the stored date must be at least ten characters long.
        lastPublishDate = lastPublishDate.substring(0, 10);

        Timestamp timestamp = UtilDate.parseTsFromDate(lastPublishDate);

        // Builds the publish-date suffix from the year, month and day of the parsed timestamp,
        // joined by the 年, 月 and 日 markers. A null or empty history date leaves the suffix empty.
        StringBuilder sb = new StringBuilder("(发布日期");
        sb.append(UtilDate.yearFormat(timestamp)).append("年")
          .append(UtilDate.monthFormat(timestamp)).append("月")
          .append(UtilDate.dayFormat(timestamp)).append("日)");
        date = sb.toString();
      }
    } else {
      // Unpublished models show their creation date in the same format instead, and a null
      // creation date leaves the suffix empty.
      Timestamp createDate = repositoryModel.getCreateDate();
      if (createDate != null) {
        StringBuilder sb = new StringBuilder("(创建日期");
        sb.append(UtilDate.yearFormat(repositoryModel.getCreateDate())).append(
          "年").append(UtilDate.monthFormat(repositoryModel.getCreateDate()))
          .append("月").append(
          UtilDate.dayFormat(repositoryModel.getCreateDate())).append(
          "日)");
        date = sb.toString();
      }
    }
    // Replaces the numeric pl_version stored above with display text: V, the version, .0, a space
    // and the date suffix.
    dataMap.put("pl_version", "V" + repositoryModel.getVersion() + ".0 " + 
      date);

    // Runs before the property loop, so any level property that writes the same pl_ key overrides
    // the value set here.
    OutputWordUtil.setRepositoryDefaultValue2(TARGET_METHOD_SCOPE, dataMap);

    JSONArray propertyArr = CoeProcessLevelUtil.getProcessLevelPropertyArr(repositoryModel.getId());

    // Each level property is stored as pl_ plus its key, with an escaped value. For example, key
    // department becomes pl_department, which the responsibility lookup below reads.
    for (int i = 0; i < propertyArr.size(); i++) {
      JSONObject propertyObj = propertyArr.getJSONObject(i);
      dataMap.put("pl_" + propertyObj.getString("key"), 
        OutputWordUtil.specialCharTransfer(propertyObj.getString("value")));
    }

    // This app setting chooses which pair of keys supplies the responsible person and department.
    // Its default, false, selects the pl_department/pl_person pair.
    boolean dutyRelationType = 
      SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr", 
      "DUTY_DEPARTMENT_PERSON_RELATION_TYPE", false);

    String relationPersion = "";
    String relationDept = "";
    if (dutyRelationType) {
      if (dataMap.containsKey("pl_bpm_department")) {
        relationDept = dataMap.get("pl_bpm_department").toString();
      }
      if (dataMap.containsKey("pl_bpm_person")) {
        relationPersion = dataMap.get("pl_bpm_person").toString();
      }

    }
    else
    {
      if (dataMap.containsKey("pl_department")) {
        relationDept = dataMap.get("pl_department").toString();
      }
      if (dataMap.containsKey("pl_person")) {
        relationPersion = dataMap.get("pl_person").toString();
      }

    }

    // A key missing from the map leaves its value as an empty string.
    dataMap.put("pl_responsible_person", relationPersion);
    dataMap.put("pl_responsible_department", relationDept);

    String diagram = "";
    int newWidth = 0; int newHeight = 0;
    // Fallback image path, used when the repository returns an empty process image path.
    String photo = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";

    String imageFilePath = PALRepositoryQueryAPIManager.getInstance().getProcessImgPath(repositoryModel.getId());

    if (UtilString.isEmpty(imageFilePath)) {
      imageFilePath = photo;
    }

    UtilFile utilFile = new UtilFile(imageFilePath);
    if ((utilFile != null) && (utilFile.exists())) {
      // The Base64 text is stored before the image is decoded. A file that ImageIO cannot read
      // therefore still yields pl_diagram, while the width and height stay 0.
      byte[] base64Bytes = Base64.encode(utilFile.readBytes());
      diagram = new String(base64Bytes);
      try {
        BufferedImage sourceImg = ImageIO.read(utilFile);
        if (sourceImg == null) {
          throw new IOException("Unsupported image format: " + imageFilePath);
        }
        int width = sourceImg.getWidth();
        int height = sourceImg.getHeight();
        // Landscape images are limited by width, portrait ones by height
        if (width / height > 0) {
          if (width > 480) {
            newWidth = 480;
            newHeight = height * 480 / width;
          } else {
            newWidth = width;
            newHeight = height;
          }
        } else if (height > 676) {
          newWidth = width * 676 / height;
          newHeight = 676;
        } else {
          newWidth = width;
          newHeight = height;
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    dataMap.put("pl_diagram", diagram);
    dataMap.put("pl_diagram_width", String.valueOf(newWidth));
    dataMap.put("pl_diagram_height", String.valueOf(newHeight));
  }
}
