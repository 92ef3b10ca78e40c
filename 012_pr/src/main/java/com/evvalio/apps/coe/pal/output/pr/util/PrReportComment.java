/*
 * Fills a JSON data map with the cover, version, process-level property and diagram values that a
 * process report template reads for one repository model. Both public methods first run the same
 * steps in the same order: cover fields, a version label with a publish or create date, defaults
 * from OutputWordUtil for the target method scope, "pl_"-prefixed process-level properties, then
 * the responsible person and department picked by an app property. They differ only in the
 * diagram. getCommentContent scales the image to a 472-pixel width and, when it is taller than one
 * page, cuts it into slices in a temporary directory, storing them base64-encoded under
 * "diagramArr". getCommentContent2 keeps one base64 image fitted into 480 by 646 and stores it as
 * "pl_diagram" with width and height strings.
 */
package com.evvalio.apps.coe.pal.output.pr.util;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

/**
 * 过程报告 词汇信息获取工具
 */
public class PrReportComment {

	/*---------------  Scope constants --------------*/
	public static String TARGET_METHOD_SCOPE = "process.bpmn2,process.epc,process.flowchart,process.framework";
	public static String PROCESS_STEP = "userTask,serviceTask,manualTask,receiveTask,sendTask,scriptTask,businessRuleTask,callActivityCallingProcess,method,process,predefinedProcess,decision";

	/**
	 * 过程报告信息
	 */
	public void getCommentContent(JSONObject dataMap, PALRepositoryModel repositoryModel) {
		//放入流程级别信息
		dataMap.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));// 制品库名称
		// Department and company get fixed placeholder text, not values taken from the model.
		dataMap.put("department", "部门");
		dataMap.put("company","公司");
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
		dataMap.put("generate_date",  sdf.format(nowTime));
		// A null create user becomes an empty key. The escaped id is then swapped for the cached
		// user's name when UserCache knows it, otherwise the escaped id itself is shown.
		String createUser = repositoryModel.getCreateUser()==null?"":OutputWordUtil.specialCharTransfer(repositoryModel.getCreateUser());
		if(UserCache.getModel(createUser)!=null){
			createUser = OutputWordUtil.specialCharTransfer(UserCache.getModel(createUser).getUserName());
		}
		dataMap.put("pl_create_user", createUser);
		// This raw version is replaced at the end of the cover section by the labelled form.
		dataMap.put("pl_version",repositoryModel.getVersion());

		/*-------- 封面，版本信息 ----------*/
		String date = "";
		// Published models show their last publish date, and unpublished ones show their creation
		// date. When neither date is available, the label carries no date text.
		if (repositoryModel.isPublish()) {
			PublishListHistory history = new PublishListHistory();
			String lastPublishDate = history.getLastPublishDateByModelId(repositoryModel.getId());
			if (lastPublishDate != null && !"".equals(lastPublishDate)) {
				// Only the first ten characters, the year-month-day part of the history string,
				// are parsed. The string must be at least that long.
				lastPublishDate = lastPublishDate.substring(0, 10);
				Timestamp timestamp = UtilDate.parseTsFromDate(lastPublishDate);
				StringBuilder sb = new StringBuilder("(发布日期");
				sb.append(UtilDate.yearFormat(timestamp)).append("年").append(UtilDate.monthFormat(timestamp)).append("月").append(UtilDate.dayFormat(timestamp)).append("日)");
				date = sb.toString();
			}
		} else {
			Timestamp createDate = repositoryModel.getCreateDate();
			if (createDate != null) {
				StringBuilder sb = new StringBuilder("(创建日期");
				sb.append(UtilDate.yearFormat(repositoryModel.getCreateDate())).append("年").append(UtilDate.monthFormat(repositoryModel.getCreateDate())).append("月")
						.append(UtilDate.dayFormat(repositoryModel.getCreateDate())).append("日)");
				date = sb.toString();
			}
		}
		// For a version printing as "3", the label becomes "V3.0 " followed by the bracketed date
		// text, or just the trailing space when no date was found.
		dataMap.put("pl_version", "V" + repositoryModel.getVersion() + ".0 " + date);

		//设置默认值
		OutputWordUtil.setRepositoryDefaultValue2(TARGET_METHOD_SCOPE, dataMap);

		//放入流程级别属性
		JSONArray propertyArr = CoeProcessLevelUtil.getProcessLevelPropertyArr(repositoryModel.getId());
		// Properties are written after the defaults set just above, so a property with the same
		// "pl_" key overrides its default.
		for (int i = 0; i < propertyArr.size(); i++) {
			JSONObject propertyObj = propertyArr.getJSONObject(i);
			String value = OutputWordUtil.specialCharTransfer(propertyObj.getString("value"));

			// For goal and supplementary articles, an empty value is shown as "无" rather than left
			// blank.
			if (propertyObj.getString("key").equals("goal")) {
				//goal信息转换
				if (propertyObj.getString("value").equals("")) {
					dataMap.put("pl_" + propertyObj.getString("key"), "无");
				} else {
					dataMap.put("pl_" + propertyObj.getString("key"), OutputWordUtil.specialCharTransfer(propertyObj.getString("value")));

				}
			} else if (propertyObj.getString("key").equals("T_supplementary_articles")) {
				//补充条款信息转换
				if (propertyObj.getString("value").equals("")) {
					dataMap.put("pl_" + propertyObj.getString("key"), "无");
				} else {
					dataMap.put("pl_" + propertyObj.getString("key"), OutputWordUtil.specialCharTransfer(propertyObj.getString("value")));

				}
			} else if ("P_versions".equals(propertyObj.getString("key"))) {
				// The version is shortened to integer part, dot, last character. For example,
				// "2.5" gives "V2.5", while a one-character "3" takes the else branch and gives
				// "V3.0".
				String plvers = repositoryModel.getVersion() + "";
				String plver = "";
				if (!"".equals(plvers)) {
					if (plvers.length() > 1) {
						plver = plvers.substring(0, plvers.indexOf(".")) + "." + plvers.substring(plvers.length() - 1, plvers.length());
					} else {
						plver = plvers.substring(0, 1) + ".0";
					}
				}
				dataMap.put("pl_" + propertyObj.getString("key"), "V" + plver);
			} else {
				dataMap.put("pl_" + propertyObj.getString("key"), value);
			}
		}

		//在数据字典中获取对应属性作为负责人部门和负责人的复制
		boolean dutyRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr", "DUTY_DEPARTMENT_PERSON_RELATION_TYPE", false);
		String relationPersion ="";
		String relationDept ="";
		if(dutyRelationType){
			if(dataMap.containsKey("pl_bpm_department")){
				relationDept = dataMap.get("pl_bpm_department").toString();
			}
			if(dataMap.containsKey("pl_bpm_person")){
				relationPersion = dataMap.get("pl_bpm_person").toString();
			}

		}else{
			if( dataMap.containsKey("pl_department")){
				relationDept = dataMap.get("pl_department").toString();
			}
			if(dataMap.containsKey("pl_person")){
				relationPersion = dataMap.get("pl_person").toString();
			}
		}
		dataMap.put("pl_responsible_person",relationPersion);
		dataMap.put("pl_responsible_department",relationDept);

		//图像分页参数
		double px = 1;
		// One report page holds at most 472 by 650 pixels. px is 1, so it changes neither these
		// limits nor the slice sizes divided by it below.
		int prMaxWidth = (int) (472 * px);
        int prMaxHeight = (int) (650 * px);

		//图形内容
		String diagram = "";
		//图形宽度，高度
		int newWidth = 0;
		int newHeight = 0;
		//默认图片
		String photo = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
		//获取制品库图片
		String imageFilePath = PALRepositoryQueryAPIManager.getInstance().getProcessImgPath(repositoryModel.getId());
		// Without a stored diagram path, the method falls back to the bundled default picture.
		if (UtilString.isEmpty(imageFilePath)) {
			imageFilePath = photo;
		}
		//生成图片对象数组，多页
		JSONArray imageArr = new JSONArray();
		//图片文件
		UtilFile utilFile = new UtilFile(imageFilePath);
		// If the file is absent, diagramArr is still stored below, as an empty array.
		if (utilFile != null && utilFile.exists()) {
			try {
				BufferedImage sourceImg = ImageIO.read(utilFile);
				if (sourceImg == null) {
					// ImageIO returns null for formats it cannot decode. Throwing sends that case
					// into the catch below, which only prints the error.
					throw new IOException("Unsupported image format: " + imageFilePath);
				}
				int width = sourceImg.getWidth();
				int height = sourceImg.getHeight();

				// zoom only ever shrinks: 944 pixels wide gives 0.5 and a 472 width. A 2000 source
				// height then becomes 1000, and the page count is 1000/650 = 1 plus 1 for the
				// remainder, so 2.
				double zoom = prMaxWidth >= width ? 1 : (double) prMaxWidth / width;
				newWidth = (int) ((width) * zoom);
				int zoomHeight = (int) ((height) * zoom);

				//判断是否多页
				int page = zoomHeight / prMaxHeight + (zoomHeight % prMaxHeight != 0 ? 1 : 0);

				//-----------------未分页-------------------
				if (page <= 1) {
					// A single page embeds the untouched original file bytes, paired with the
					// scaled width and height.
					JSONObject object = new JSONObject();
					newHeight = zoomHeight;
					// 图形内容编码
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					diagram = new String(base64Bytes);
					object.put("diagram", diagram);
					object.put("height", newHeight);
					object.put("width", newWidth);
					object.put("id", UUIDGener.getUUID());
					imageArr.add(object);
				} else {

					//-----------------分页-------------------
					DCContext dcContext = null;
					// Each call gets its own UUID-named temporary directory, so slices from
					// separate calls do not share file names.
					DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.output.pr", "tmp");
					//创建临时路径
					dcContext = new DCContext(DispatcherRequest.getUserContext(), dcProfile,
							"com.evvalio.apps.coe.pal.output.pr", "cutImage", UUIDGener.getUUID());

					String path = dcContext.getPath();
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					//表明图片的格式 jpg png
					String type = utilFile.getName().substring(utilFile.getName().lastIndexOf(".") + 1);
					int posY = 0;
					//循环切割
					for (int i = 1; i <= page; i++) {
						// getNoStr pads the slice number, so slices are named "01.png", "02.png"
						// and so on for a PNG source.
						String imgName = getNoStr(i) + "." + type;
						UtilFile img = new UtilFile(path + File.separator + imgName);
						img.createNewFile();
						int height2;
						// Slice heights are in source pixels, one page height divided by zoom.
						// With zoom 0.5 a page is 1300 source pixels, and the last slice of a
						// 2000-pixel image gets the remaining 2000 - 1300 = 700.
						if (i == page) {
							//尾页高度：总高度-（分页-1）*首页高度
							height2 = height - (i - 1) * (int) (prMaxHeight / zoom);
						} else {
							//分页高度：图片原始（首页高度）
							height2 = (int) (prMaxHeight / zoom);
						}
						// A failed cut is only printed, and the loop goes on to read and encode
						// the slice file it created.
						try {
							//切割图片
							ImageUtil.cut(utilFile, img, 0, posY, width, height2, type);
						} catch (Exception e) {
							e.printStackTrace();
						}
						//下次切割点
						posY = posY + height2;
						//读取处理好的图片对象
						BufferedImage image = ImageIO.read(img);
						//添加到图片对象数组
						JSONObject object = new JSONObject();
						// 图形内容编码
						byte[] base64Bytes = Base64.encode(img.readBytes());
						object.put("diagram", new String(base64Bytes));
						// Slice sizes are scaled back to report size: the 700 by 944 last slice at
						// zoom 0.5 is reported as 350 by 472. Unlike the single-page case, these
						// sizes are doubles.
						object.put("height", image.getHeight() * zoom / px);
						object.put("width", image.getWidth() * zoom / px);
						object.put("id", UUIDGener.getUUID());
						imageArr.add(object);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Each entry holds base64 content, display size and a fresh id, in page order.
		dataMap.put("diagramArr", imageArr);
	}


	/**
	 * 过程报告信息
	 */
	public void getCommentContent2(JSONObject dataMap, PALRepositoryModel repositoryModel) {
		//放入流程级别信息
		dataMap.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));// 制品库名称
		dataMap.put("department", "部门");
		dataMap.put("company","公司");
		// The same cover, version and property steps as getCommentContent run here; only the
		// diagram handling below differs.
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
		dataMap.put("generate_date",  sdf.format(nowTime));
		String createUser = repositoryModel.getCreateUser()==null?"":OutputWordUtil.specialCharTransfer(repositoryModel.getCreateUser());
		if(UserCache.getModel(createUser)!=null){
			createUser = OutputWordUtil.specialCharTransfer(UserCache.getModel(createUser).getUserName());
		}
		dataMap.put("pl_create_user", createUser);
		dataMap.put("pl_version",repositoryModel.getVersion());

		/*-------- 封面，版本信息 ----------*/
		String date = "";
		if (repositoryModel.isPublish()) {
			PublishListHistory history = new PublishListHistory();
			String lastPublishDate = history.getLastPublishDateByModelId(repositoryModel.getId());
			if (lastPublishDate != null && !"".equals(lastPublishDate)) {
				lastPublishDate = lastPublishDate.substring(0, 10);
				Timestamp timestamp = UtilDate.parseTsFromDate(lastPublishDate);
				StringBuilder sb = new StringBuilder("(发布日期");
				sb.append(UtilDate.yearFormat(timestamp)).append("年").append(UtilDate.monthFormat(timestamp)).append("月").append(UtilDate.dayFormat(timestamp)).append("日)");
				date = sb.toString();
			}
		} else {
			Timestamp createDate = repositoryModel.getCreateDate();
			if (createDate != null) {
				StringBuilder sb = new StringBuilder("(创建日期");
				sb.append(UtilDate.yearFormat(repositoryModel.getCreateDate())).append("年").append(UtilDate.monthFormat(repositoryModel.getCreateDate())).append("月")
						.append(UtilDate.dayFormat(repositoryModel.getCreateDate())).append("日)");
				date = sb.toString();
			}
		}
		dataMap.put("pl_version", "V" + repositoryModel.getVersion() + ".0 " + date);

		//设置默认值
		OutputWordUtil.setRepositoryDefaultValue2(TARGET_METHOD_SCOPE, dataMap);

		//放入流程级别属性
		JSONArray propertyArr = CoeProcessLevelUtil.getProcessLevelPropertyArr(repositoryModel.getId());
		// Properties again override the defaults written just before them, using the same goal,
		// supplementary article and version rules.
		for (int i = 0; i < propertyArr.size(); i++) {
			JSONObject propertyObj = propertyArr.getJSONObject(i);
			String value = OutputWordUtil.specialCharTransfer(propertyObj.getString("value"));

			if (propertyObj.getString("key").equals("goal")) {
				//goal信息转换
				if (propertyObj.getString("value").equals("")) {
					dataMap.put("pl_" + propertyObj.getString("key"), "无");
				} else {
					dataMap.put("pl_" + propertyObj.getString("key"), OutputWordUtil.specialCharTransfer(propertyObj.getString("value")));

				}
			} else if (propertyObj.getString("key").equals("T_supplementary_articles")) {
				//补充条款信息转换
				if (propertyObj.getString("value").equals("")) {
					dataMap.put("pl_" + propertyObj.getString("key"), "无");
				} else {
					dataMap.put("pl_" + propertyObj.getString("key"), OutputWordUtil.specialCharTransfer(propertyObj.getString("value")));

				}
			} else if ("P_versions".equals(propertyObj.getString("key"))) {
				String plvers = repositoryModel.getVersion() + "";
				String plver = "";
				if (!"".equals(plvers)) {
					if (plvers.length() > 1) {
						plver = plvers.substring(0, plvers.indexOf(".")) + "." + plvers.substring(plvers.length() - 1, plvers.length());
					} else {
						plver = plvers.substring(0, 1) + ".0";
					}
				}
				dataMap.put("pl_" + propertyObj.getString("key"), "V" + plver);
			} else {
				dataMap.put("pl_" + propertyObj.getString("key"), value);
			}
		}

		//在数据字典中获取对应属性作为负责人部门和负责人的复制
		boolean dutyRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr", "DUTY_DEPARTMENT_PERSON_RELATION_TYPE", false);
		String relationPersion ="";
		String relationDept ="";
		if(dutyRelationType){
			if(dataMap.containsKey("pl_bpm_department")){
				relationDept = dataMap.get("pl_bpm_department").toString();
			}
			if(dataMap.containsKey("pl_bpm_person")){
				relationPersion = dataMap.get("pl_bpm_person").toString();
			}

		}else{
			if( dataMap.containsKey("pl_department")){
				relationDept = dataMap.get("pl_department").toString();
			}
			if(dataMap.containsKey("pl_person")){
				relationPersion = dataMap.get("pl_person").toString();
			}
		}
		dataMap.put("pl_responsible_person",relationPersion);
		dataMap.put("pl_responsible_department",relationDept);

		/**--------------------- 模型图形信息 图形内容长度高度 范围-----------------**/
		//图形内容
		String diagram = "";
		//图形宽度，高度
		int newWidth = 0;
		int newHeight = 0;
		//默认图片
		String photo = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
		//获取制品库图片
		String imageFilePath = PALRepositoryQueryAPIManager.getInstance().getProcessImgPath(repositoryModel.getId());
		if (UtilString.isEmpty(imageFilePath)){
			imageFilePath = photo;
		}
		// The picture is fitted into a 480-wide by 646-high box, without splitting it into pages.
		int maxHeight = 646;
		UtilFile utilFile = new UtilFile(imageFilePath);
		if (utilFile != null && utilFile.exists()) {
			// The bytes are encoded before decoding dimensions. If decoding fails, pl_diagram
			// still holds the image, but its size stays 0 by 0.
			byte[] base64Bytes = Base64.encode(utilFile.readBytes());
			diagram = new String(base64Bytes);
			try {
				BufferedImage sourceImg = ImageIO.read(utilFile);
				if (sourceImg == null) {
					throw new IOException("Unsupported image format: " + imageFilePath);
				}
				int width = sourceImg.getWidth();
				int height = sourceImg.getHeight();
				// An image already within both bounds keeps its own size.
				if (width <= 480 && height <= maxHeight) {
					newWidth = width;
					newHeight = height;
				} else {
					// 高度比例
					double heightRate = ((double) height/maxHeight);
					// 宽度比例
					double widthRate = ((double) width/480);
					//宽度比例大，则按宽度比例缩小
					if (widthRate>heightRate){
						// The larger ratio decides the shrink, so both bounds hold. For example,
						// 960 by 646 gives widthRate 2.0 over heightRate 1.0, which yields 480 by
						// 323.
						newWidth = (int) (width/widthRate);
						newHeight = (int) (height/widthRate);
					}else {
						// Height-driven case: 480 by 1292 gives heightRate 2.0, so the result is
						// 240 by 646.
						newWidth = (int) (width/heightRate);
						newHeight = (int) (height/heightRate);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Width and height are stored as strings. With no image file, all three values stay empty
		// or "0".
		dataMap.put("pl_diagram", diagram);
		dataMap.put("pl_diagram_width", String.valueOf(newWidth));
		dataMap.put("pl_diagram_height", String.valueOf(newHeight));
	}




	/**
	 * Pads slice numbers to two digits: 3 gives "03", 12 stays "12", and zero or negative numbers
	 * are returned unchanged.
	 */
	private String getNoStr(int no){
		if (no<=0){return  no+"";}
		if (no <10) {
			return "0" + no;
		} else {
			return no + "";
		}
	}
}
