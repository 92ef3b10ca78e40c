/*
 * Fills a JSON data map with the fields a Word report template needs for one process repository
 * model. It escapes the name and people fields for the document, builds the version line with a
 * publish or creation date, and copies the process-level properties under "pl_" keys. It then
 * picks the responsible person and department from those property keys, according to an app
 * setting. Last, it embeds the process diagram as Base64 with a display size scaled to fit the
 * page.
 */
package com.jalmevik.apps.coe.pal.output.bd.util;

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

public class PrReportComment {
	/**
	 * Comma-separated method scopes handed to OutputWordUtil.setRepositoryDefaultValue2 when the
	 * map's default values are filled in.
	 */
	public static String TARGET_METHOD_SCOPE="process.bpmn2,process.epc,process.flowchart";
	public static String PROCESS_STEP="userTask,serviceTask,manualTask,receiveTask,sendTask,"
								+ "scriptTask,businessRuleTask,"
								+ "callActivityCallingProcess,method,process,"
								+ "predefinedProcess,decision";
	public void getCommentContent(JSONObject dataMap,PALRepositoryModel repositoryModel) {
		// Newlines are removed from the name before escaping, so the name stays on one line in the
		// document.
		dataMap.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));//流程名称
		
		dataMap.put("department", "部门");//所属部门
		dataMap.put("company", "公司");//所属公司
		
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
		dataMap.put("generate_date", sdf.format(nowTime));
		
		//创建人
		String createUser = repositoryModel.getCreateUser() == null ? "" : OutputWordUtil.specialCharTransfer(repositoryModel.getCreateUser());
		// A creator id known to UserCache is replaced by that user's name. Otherwise the escaped
		// raw value is kept, or an empty string when the model has no creator.
		if(UserCache.getModel(createUser) != null) {
			createUser = OutputWordUtil.specialCharTransfer(UserCache.getModel(createUser).getUserName()) ;
		}
		dataMap.put("pl_create_user", createUser);
		//版本号
		dataMap.put("pl_version", repositoryModel.getVersion());
		// Date suffix for the version line: the last publish date for published models, the
		// creation date otherwise, and empty when neither exists.
		String date = "";
		if(repositoryModel.isPublish()) {
			PublishListHistory history = new PublishListHistory();
			String lastPublishDate = history.getLastPublishDateByModelId(repositoryModel.getId());
			if(lastPublishDate!=null && !"".equals(lastPublishDate)) {
				// Only the first ten characters of the stored publish date are parsed.
				lastPublishDate = lastPublishDate.substring(0,10);
				Timestamp timestamp = UtilDate.parseTsFromDate(lastPublishDate);
				StringBuilder sb = new StringBuilder("(发布日期");
				sb.append(UtilDate.yearFormat(timestamp)).append("年")
				.append(UtilDate.monthFormat(timestamp)).append("月")
				.append(UtilDate.dayFormat(timestamp)).append("日").append(")");
				date = sb.toString();
			}
		}else{
			Timestamp createDate = repositoryModel.getCreateDate();
			if(createDate!=null) {
				StringBuilder sb = new StringBuilder("(创建日期");
				sb.append(UtilDate.yearFormat(repositoryModel.getCreateDate())).append("年")
				.append(UtilDate.monthFormat(repositoryModel.getCreateDate())).append("月")
				.append(UtilDate.dayFormat(repositoryModel.getCreateDate())).append("日").append(")");
				date = sb.toString();
			}
		}
		// Replaces the plain version put earlier; version 3 becomes "V3.0 " followed by the date
		// suffix, or by nothing.
		dataMap.put("pl_version", "V"+repositoryModel.getVersion()+".0"+" " + date);
		
		OutputWordUtil.setRepositoryDefaultValue2(TARGET_METHOD_SCOPE, dataMap);
		//流程属性
		JSONArray propertyArr = CoeProcessLevelUtil.getProcessLevelPropertyArr(repositoryModel.getId());
		// Each property is stored as "pl_" plus its key, so a key already placed by the earlier
		// steps is overwritten here.
		for (int i = 0; i < propertyArr.size(); i++) {
			JSONObject propertyObj = propertyArr.getJSONObject(i);
			dataMap.put("pl_"+propertyObj.getString("key"), OutputWordUtil.specialCharTransfer(propertyObj.getString("value")));
		}
		
		//负责人
		boolean dutyRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.jalmevik.user.apps.coe.pal.output.bd", "DUTY_DEPARTMENT_PERSON_RELATION_TYPE", false);
		String relationPersion = "";
		String relationDept = "";
		// The app property chooses which pair of property keys supplies the responsible department
		// and person; a missing key leaves an empty string.
		if(dutyRelationType) {
			if(dataMap.containsKey("pl_bpm_department")) {
				relationDept = dataMap.get("pl_bpm_department").toString();
			}
			if(dataMap.containsKey("pl_bpm_person")) {
				relationPersion = dataMap.get("pl_bpm_person").toString();
			}		
		}else {
			if(dataMap.containsKey("pl_department")) {
				relationDept = dataMap.get("pl_department").toString();
			}
			if(dataMap.containsKey("pl_person")) {
				relationPersion = dataMap.get("pl_person").toString();
			}
		}
		dataMap.put("pl_responsible_person", relationPersion);
		dataMap.put("pl_responsible_department", relationDept);
		
		//插入流程图
		String diagram = "";
		int newWidth=0,newHeight = 0;
		//默认图片
		String photo = "../apps/com.evvalio.apps.coe.pal/img/method/default.png"; //流程没有流程图时使用默认图片
		String imageFilePath = PALRepositoryQueryAPIManager.getInstance().getProcessImgPath(repositoryModel.getId());
		// With no stored process image path, the default image is used instead.
		if(UtilString.isEmpty(imageFilePath)) {
			imageFilePath = photo;
		}
		UtilFile utilFile = new UtilFile(imageFilePath);
		// If the file does not exist, the diagram stays empty and the width and height stay 0; if
		// reading the image fails, the Base64 text is kept but the size stays 0.
		if (utilFile != null && utilFile.exists()) {
			byte[] base64Bytes = com.evvalio.bpms.util.Base64.encode(utilFile.readBytes());
			diagram =new String(base64Bytes);
			// 取得bufferedImage对象的宽和高
			try {
				BufferedImage sourceImg = javax.imageio.ImageIO
						.read(utilFile);
				int width = sourceImg.getWidth();
				int height = sourceImg.getHeight();
				// Integer division sends width >= height to the landscape branch. A 960x540 image
				// gives 960/540=1, so it is scaled to 480 x (480*540/960)=270.
				if(width/height > 0){// 横图 
					if(width > 480){
						newWidth  = 480;
						newHeight = 480 * height / width;
					}else{
						newWidth  = width ;
						newHeight = height;
					} 
				}else{//竖图 
					// Portrait images are capped at a height of 676. A 500x1000 image becomes
					// (676*500/1000)=338 x 676.
					if(height > 676){
						newWidth  = 676 * width / height;
						newHeight = 676 ;
					}else{
						newWidth  = width ;
						newHeight = height;
					} 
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
