package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapePasteModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class CoeDesignerWeb extends ActionWeb {

	private final UserContext _uc;
	
	private boolean updateShapes(List<JSONObject> elementList,String subject){
		List<DesignerShapePasteModel> list = new ArrayList<DesignerShapePasteModel>();
		int size = elementList.size();
		// Every element becomes one row flagged as pasted and not deleted, with the element id
		// used both as shape id and as row id.
		for (int i = 0; i < size; i++) {
			JSONObject jsonObj = elementList.get(i);
			DesignerShapePasteModel model = new DesignerShapePasteModel();
			model.setShapeId(jsonObj.getString("id"));
			JSONArray jsonArr = JSONArray.parseArray(jsonObj
					.getString("dataAttributes"));
			int size1 = jsonArr.size();
			// The first non-empty shapeGroupId among the data attributes wins; later ones are
			// ignored.
			for (int j = 0; j < size1; j++) {
				JSONObject jObj = JSONObject.parseObject(jsonArr.getString(j));
				if (jObj.containsKey("shapeGroupId")) {
					String shapeGroupId = jObj.getString("shapeGroupId");
					if(null != shapeGroupId && !"".equals(shapeGroupId)){
						model.setShapeGroupId(shapeGroupId);
						break;
					}
				}
			}
			model.setShapeMessage(jsonObj.toString());
			model.setShapecategoryName(jsonObj.getString("category"));
			model.setShapeName(jsonObj.getString("name"));
			model.setIsPaste("Y");
			model.setPalRepositoryId(subject);
			model.setShapeType(jsonObj.getString("title"));
			model.setIsDelete("N");
			model.setId(jsonObj.getString("id"));
			
			list.add(model);
		}
		// Any failure from the DAO is reported as false instead of being thrown.
		try {
			return CoeProcessLevelDaoFacotory.createCoeProcessLevel().pasteToDatabse(list);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 获取设计器版本字符串
	 * @param plModel 模型实体
	 * @param uuid 模型id
	 * @param i 数列号
	 * @return tr
	 */
	protected String getDesginerTr(PALRepositoryModel plModel, String uuid,
			int i) {
			
		StringBuffer tr = new StringBuffer();
		String img = "";
		String title = "";
		String checkedInputAttr = "";
		if(!plModel.isUse()){
			img = "../apps/com.evvalio.apps.coe.pal/img/ws/red.ball.gif";
			title = "历史版本";
		}else{
			img = "../apps/com.evvalio.apps.coe.pal/img/ws/green.ball.gif";
			title = "正在使用";
		}
		
		String backgroud = " background: none repeat scroll 0 0 #FFFFFF;";
		// Even rows get the light grey background and odd rows white, so the list alternates
		// colours.
		if ((i % 2) == 0)
			backgroud = " background: none repeat scroll 0 0 #FAFAFA;";
		if(plModel.isUse()) checkedInputAttr = "checked='checked'";
		
		tr.append("<tr uuid='" + plModel.getId() + "' style=\""
				+ backgroud + "\" >")
				.append("<td style='width:10%;' class='pq-grid-cell pq-align-center' >")
				.append("<div class='pq-td-div'>")
				.append("<input isUse="+plModel.isUse()+"  id=\"ck_" + plModel.getId() + "\" value=\""
						+ plModel.getId()
						+ "\" class=\"pq-grid-check\" type=\"radio\" name=\"version_checkbox\" "+checkedInputAttr+">")
				.append("</div>")
				.append("</td>")
				.append("<td style='width:18%;' class=\"pq-grid-cell pq-align-left\"><div class=\"pq-td-div\">")
				.append(VersionUtil.getVersionStrV(plModel.getVersion()))
				.append("</div></td>")
				.append("<td style='width:38%;text-align:left;' class=\"pq-grid-cell\"><div class=\"pq-td-div\">")
				.append(escapeHtml(plModel.getName()))
				.append("</div></td>")
				.append("<td style='width:17%;' class=\"pq-grid-cell  pq-align-center\" >")
				.append("\t<div class=\"pq-td-div\"><img src=\""+img+"\" title='" + title + "'/></div></td>")
				.append("<td style='width:17%' class=\"pq-grid-cell  pq-align-center\" >")
				.append("\t");
				// The delete link is shown only for a version that is neither published nor in
				// use, so the current one can't be removed from here.
				if(!plModel.isPublish() && !plModel.isUse()){
					tr.append("<div id=\"delete_" + plModel.getId() + "\" class=\"pq-td-div\">")
					.append("<a style=\"color: rgb(102, 102, 102);\" onclick='deleteDesginerVersion(\"" + plModel.getId()+ "\");'")
					.append("\thref=\"javascript:void(0)\">删除</a>")
					.append("\t</div>");
		}
		tr.append("</td></tr>");
		return tr.toString();
	}

	/**
	 * Null gives an empty string, and the five markup characters are replaced so the text is safe
	 * inside both element content and quoted attributes.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * AWS版本 BPMN保存
	 * @param model
	 */
	protected void saveDesginerOfAws(BPMNModel model){
		//AWS流程
		String appId = ((ProcessDefinition) ProcessDefCache.getInstance().getModel(model.getProcessDefId())).getAppId();
		//保存流程
		try {
			// Save errors only print a trace; the caller gets no sign that the save failed.
			BPMNIO.saveJsonToBPMNFile(getContext(), appId, model.getProcessDefId(), "",model.getDefinition(), false, model.getDraw());
		} catch (BPMNDefException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取模型图片Base64码
	 * @param uuid 模型id
	 * @return
	 */
	public String getPNGUrl(String uuid) {
		String photo = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
		// Ids starting with "obj_" are treated as engine process definitions, and the image comes
		// from the engine, not from a stored file.
		if((uuid.indexOf("obj_") == 0)){
			photo = "data:image/png;base64," + BPMNIO.getBPMNImage(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(uuid)).getAppId(), 
					uuid);
		}else{
			PALRepositoryModel cplm = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid); //获取实例
			if(cplm != null){
				PALRepositoryQueryAPIManager.getInstance().checkImage(cplm.getId(), true, false);
				String path  = cplm.getFilePath();
				// If the path is empty or the PNG is missing, the default image path stays in
				// place, so the response always holds some url.
				if(!UtilString.isEmpty(path)){
					UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".png");
					if(utilFile.exists()){
						byte[] base64Bytes = Base64.encode(utilFile.readBytes());
						photo = "data:image/png;base64,"+new String(base64Bytes, StandardCharsets.UTF_8);
					}
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", photo);
		return ro.toString();
	}
	
	/**
	 * 获取下载地址（图片、pdf、json、xml或excel文件）
	 */
	public String getPNGDownloadUrl(String uuid,String type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String url = "";
		// Types are compared one by one with no else; an unknown type leaves url as "" and still
		// returns an ok response.
		if(type.equals("image")) {
			url = handlePngTypeUrl(uuid);
		}
		if(type.equals("pdf")) {
			url = handlePdfTypeUrl(uuid);
		}
		if(type.equals("json")) {
			url = handleJsonTypeUrl(uuid);
		}
		if(type.equals("xml")) {
			url = handleXmlTypeUrl(uuid);
		}
		if(type.equals("excel")) {
			url = handleExcelTypeUrl(uuid);
		}
		
		ro.put("url",url);
		//响应下载请求并且写入操作日志记录
		final boolean isRecordOpLog = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
		if(isRecordOpLog){
			CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "download", "下载模型图片");
		}
		
		return ro.toString();
	}

	private String handleExcelTypeUrl(String uuid) {
		
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		HSSFWorkbook workbook = new HSSFWorkbook();
		// The model must exist; a null result throws before any file is made, and the sheet name
		// is the model name as it stands.
		HSSFSheet sheet = workbook.createSheet(model.getName());

		HSSFFont font = workbook.createFont();
		
		//表头样式
		HSSFCellStyle styleHead = workbook.createCellStyle();
		styleHead.setFillForegroundColor(HSSFColor.BLUE_GREY.index);
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleHead.setBorderBottom(BorderStyle.THIN);
		styleHead.setBottomBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderLeft(BorderStyle.THIN);
		styleHead.setLeftBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderRight(BorderStyle.THIN);
		styleHead.setRightBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderTop(BorderStyle.THIN);
		styleHead.setTopBorderColor(HSSFColor.BLACK.index);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		font.setBold(true);
		font.setColor(HSSFColor.WHITE.index);
		styleHead.setFont(font);
		//处理数据
		ExcelData excelData = new ExcelData();
		JSONArray array = excelData.getExcelData(uuid);
		//处理表头          
		if(array != null && array.size() > 0) {
			HSSFRow headerRow  = sheet.createRow(0);
			JSONObject object = array.getJSONObject(0);
			Set<String> tmpHeaderSet = object.keySet();
			int k = 0;
			// Column order follows the first row's key order, and every later row is written in
			// its own key order, so rows with other keys or another order land in mismatched
			// columns.
			for (String key : tmpHeaderSet) {
				// Column width is in 1/256ths of a character, so 6000 gives roughly 23 characters
				// per column.
				sheet.setColumnWidth(k, 6000);
				HSSFCell cellHeader  = headerRow.createCell(k);
				cellHeader.setCellValue(key);
				cellHeader.setCellStyle(styleHead);
				k++;
			}
			HSSFCellStyle styleData = workbook.createCellStyle();
			//正文样式
			styleData.setBorderBottom(BorderStyle.THIN);
			styleData.setBottomBorderColor(HSSFColor.BLACK.index);
			styleData.setBorderLeft(BorderStyle.THIN);
			styleData.setLeftBorderColor(HSSFColor.BLACK.index);
			styleData.setBorderRight(BorderStyle.THIN);
			styleData.setRightBorderColor(HSSFColor.BLACK.index);
			styleData.setBorderTop(BorderStyle.THIN);
			styleData.setTopBorderColor(HSSFColor.BLACK.index);
			//表正文
			for (int i = 0; i < array.size(); i++) {
				JSONObject tmp =  array.getJSONObject(i); 
				// Data rows start at index 1 because row 0 holds the header; for example the third
				// record (i = 2) goes to sheet row 3.
				HSSFRow sheetRow  = sheet.createRow(i + 1);
				Set<String> tmpSet = tmp.keySet();
				int j = 0;
				for (String key : tmpSet) {
					HSSFCell cell  = sheetRow.createCell(j);
					cell.setCellValue(tmp.getString(key));
					cell.setCellStyle(styleData);
					j++;
				} 
			}
		}
		//生成excel文件
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "", ".xls");
		// The download name is the model name, then "_V", then the version, for example
		// "Order_V2.xls".
		dc.setFileName(model.getName()+"_V"+model.getVersion()+".xls");
		File exportFile = new File(dc.getFilePath());
		try {
			workbook.write(new FileOutputStream(exportFile));
			workbook.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		dc.setSession(_uc);
		return dc.getDownloadURL();
	}

	private String handlePdfTypeUrl(String uuid) {
		
		return downloadProcessPdf(uuid);
	}

	private String handleXmlTypeUrl(String uuid) {
		
		JSONObject object = handleRepositoryJson(uuid);
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		jsonToXmlstr(object,buffer);
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "", "xml");
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		dc.setFileName(model.getName()+"_V"+model.getVersion()+".xml");
		File exportFile = new File(dc.getFilePath());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(exportFile);
			fos.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
			fos.flush();
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		dc.setSession(_uc);
		return dc.getDownloadURL();
	}
	
	public String jsonToXmlstr(JSONObject jsonObject,StringBuffer buffer) {
		Set<Map.Entry<String,Object>> set = jsonObject.entrySet();
		Iterator<Map.Entry<String, Object>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Object> entry  = iterator.next();
			// Dispatch is on the exact runtime class name, so a subclass of JSONObject or
			// JSONArray, a number, a boolean or any other value type writes nothing at all; a null
			// value throws here.
			if(entry.getValue().getClass().getName().equals("com.alibaba.fastjson.JSONObject")) {
				buffer.append("<"+entry.getKey()+">");
				JSONObject jo = jsonObject.getJSONObject(entry.getKey());
				jsonToXmlstr(jo,buffer);
				buffer.append("</"+entry.getKey()+">");
			}else if(entry.getValue().getClass().getName().equals("com.alibaba.fastjson.JSONArray")) {
				com.alibaba.fastjson.JSONArray ja = jsonObject.getJSONArray(entry.getKey());
				// An empty or null array writes no element, so it disappears from the XML instead
				// of showing as an empty tag.
				if(ja != null && ja.size() > 0) {
					Object tmpValue = ja.get(0);
					//处理数组内部为字符串的情况
					if(tmpValue instanceof String) {
						buffer.append("<"+entry.getKey()+">"+JSON.toJSONString(ja));
						buffer.append("</"+entry.getKey()+">");
					}else {
						for(int i = 0; i < ja.size(); i++) {
							buffer.append("<"+entry.getKey()+">");
							JSONObject joChild = ja.getJSONObject(i);
							jsonToXmlstr(joChild,buffer);
							buffer.append("</"+entry.getKey()+">");
						}
					}
				}
			}else if(entry.getValue().getClass().getName().equals("java.lang.String")) {
				// Keys and string values go into the XML unescaped, so text holding markup
				// characters appears verbatim in the output.
				buffer.append("<"+entry.getKey()+">"+entry.getValue());
				buffer.append("</"+entry.getKey()+">");
			}
		}
		return buffer.toString();
	}

	private JSONObject handleRepositoryJson(String uuid) {
		
		// The export call writes repository.json and the model file into the temporary export
		// folder, which the reads below depend on, so it must run first.
		CoeProcessLevelWeb coeProcessLevelWeb = new CoeProcessLevelWeb(_uc);
		coeProcessLevelWeb.coePalPlExport(_uc,uuid);
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");
		DCContext dcContext = new DCContext(_uc,dcProfile,"com.evvalio.apps.coe.pal","export",uuid);
		UtilFile repositoryJsonFile = new UtilFile(dcContext.getPath()+"/"+"repository.json");
		UtilFile repositoryFile = new UtilFile(dcContext.getPath()+"/"+uuid+"/"+uuid);
		JSONObject object = JSON.parseObject(repositoryJsonFile.readStrUTF8());
		JSONObject object1 = JSON.parseObject(repositoryFile.readStrUTF8());
		// The model file's content is nested under the key "repositoryFile" beside the repository
		// data.
		object.put("repositoryFile", object1);
		return object;
	}

	private String handleJsonTypeUrl(String uuid) {
		
		JSONObject object = handleRepositoryJson(uuid);
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "", "json");
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		dc.setFileName(model.getName()+"_V"+model.getVersion()+".json");
		File exportFile = new File(dc.getFilePath());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(exportFile);
			fos.write(JSON.toJSONString(object).getBytes(StandardCharsets.UTF_8));
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dc.setSession(_uc);
		return dc.getDownloadURL();
	}

	@SuppressWarnings("deprecation")
	private String handlePngTypeUrl(String uuid) {
		
		// A model tied to a BPMS process gets the engine's diagram URL; any failure on that path
		// only prints a trace and falls through to return "".
		boolean isCorrelate = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(uuid, true);
		if(isCorrelate){
			try {
				String processDefId = CoeProcessLevelUtil.queryBpmsProcessDefIdByPalId(uuid, true);
				return BPMNIO.getBPMNDiagramUrl(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId, 1, _uc.getSessionId(), 0);
			} catch (AWSException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			PALRepositoryModel cplm = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid); //获取实例
			if(cplm == null){
				throw new AWSException("流程未找到 " + uuid);
			}
			// The image is checked before it is read, so the PNG under the file path is expected
			// to exist after this call when it can be produced.
			PALRepositoryQueryAPIManager.getInstance().checkImage(cplm.getId(), true, true);
			String path  = cplm.getFilePath();
			if(!UtilString.isEmpty(path)){
				UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".png");
				if(utilFile.exists()){
					DCContext dcContext = null;
					dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Designer", "PNG","png");
					// Newlines are removed and file name characters are replaced with "-" so the
					// name can be used as a download file name.
					String cplmName = cplm.getName().replace("\n", "");
					/* 过滤 * 等特殊字符 */
					cplmName = StringHandleUtil.filenameFilter(cplmName,"-");
					
					dcContext.setFileName(cplmName + ".png");
					File ff = new File(dcContext.getFilePath());
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(ff);
						fos.write(utilFile.readBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							if(fos != null){
								fos.flush();
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					dcContext.setSession(_uc);
					return dcContext.getDownloadURL();
				}
			}
		}
		
		// An empty string means no image could be found or made; callers put it into the response
		// as the url unchanged.
		return "";
	}
}
