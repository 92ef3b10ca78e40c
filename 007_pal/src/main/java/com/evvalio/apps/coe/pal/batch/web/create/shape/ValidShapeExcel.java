/*
 * Validates an uploaded shape-import workbook before any shapes are created, returning either an
 * HTML error message or a per-sheet, per-cell validation report. checkShapeList works in three
 * passes over the data sheets: it maps each sheet name to an existing, writable process; it checks
 * that each process is editable and blank and that its title row is valid via checkTitleRow; then
 * it reads the rows with getDataList, validates them with checkData and summarises them with
 * checkSheet. The first failure in any pass ends the call. The instance fields memoize method
 * lookups across sheets and calls on the same object.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.util.POIUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.ProcessUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.Valid;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type.ValidString;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShape;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.ValidShapeName;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.ValidShapeNo;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.ValidShapeType;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeAwsOrg;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeRelation;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeSelect;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeString;
import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ValidShapeExcel {

	/**
	 * Memo of shape attribute definitions, keyed first by method id and then by shape type value;
	 * filled lazily by queryMethodAttrs.
	 */
	private Map<String,Map<String,JSONObject>> methodAttrMap=new HashMap<String,Map<String,JSONObject>>();
	/**
	 * Memo of the extension attribute names allowed per method id, filled by checkTitleRow.
	 */
	private Map<String,Set<String>> attributeNamesMap=new HashMap<String,Set<String>>();
	/**
	 * Memo of the shape type array per method id, filled the first time checkData meets a
	 * shape-type column for that method.
	 */
	private Map<String,JSONArray> typesMap=new HashMap<String,JSONArray>();
	
	/**
	 * HTML heading placed before every error message this class returns, so callers get HTML and
	 * must keep sheet and title text escaped.
	 */
	private String errMsg="<font size=\"5\">校验失败</font><br><br>";
	
	public ResponseObject checkShapeList(UserContext uc,File file,String wsId,String teamId) {
		XSSFWorkbook wb = POIUtil.getWorkbook(file);
		if(wb==null) {
			return ResponseObject.newErrResponse(errMsg+"获取上传文件失败");
		}
		List<XSSFSheet> sheets = new ArrayList<XSSFSheet>();//获取有效数据的sheet列表
		for(int i=0;i<wb.getNumberOfSheets();i++) {
			// Every sheet except the one named 说明 is treated as data.
			if(!"说明".equals(wb.getSheetAt(i).getSheetName())) {
				sheets.add(wb.getSheetAt(i));
			}
		}
		if(sheets.size()==0) {
			return ResponseObject.newErrResponse(errMsg+"上传文件中无数据");
		}
		
		//校验sheet格式
		List<String> errSheetNameList=new ArrayList<>();
		for(XSSFSheet sheet:sheets) {
			String name=sheet.getSheetName();
			String[] nameArr=name.split("-");
			// A sheet name must split into exactly three parts on "-", number-name-version, so a
			// process name containing "-" is rejected here.
			if(nameArr.length!=3) {
				errSheetNameList.add(escapeHtml(name));
			}
		}
		if(errSheetNameList.size()>0) {
			return ResponseObject.newErrResponse(errMsg+"以下工作表名称错误，识别失败："+"<br>"+String.join("<br>", errSheetNameList));
		}
		
		Map<String,String> sheetMap=new HashMap<>();
		
		//校验sheet内容
		for(XSSFSheet sheet:sheets) {
			String sheetName=sheet.getSheetName();
			String[] nameArr=sheetName.split("-");
			String no=nameArr[0];
			String name=nameArr[1];
			String version=nameArr[2];
			//短编号
			String regex="^\\d+(\\.\\d+)*";
			boolean isMatch=Pattern.matches(regex, no);
			boolean noValid=false;
			if(isMatch) {
				noValid=true;
				String[] levels=no.split("\\.");
				for(int k=0;k<levels.length;k++) {
					if("0".equals(levels[k])) {
						noValid=false;break;
					}
				}
			}
			if(!noValid) {
				return ResponseObject.newErrResponse(errMsg+"工作表名称【"+escapeHtml(sheetName)+"】格式错误，编号解析失败");
			}
			
			//版本号
			int ver=0;
			// The version is the text between the first character and the first ".0": "V2.0" gives
			// "2" and "V10.0" gives "10". A name with no ".0", or with ".0" at index 0, gives an
			// empty string, which fails the next pattern.
			int dotIndex=version.indexOf(".0");
			String verStr=dotIndex<1?"":version.substring(1,dotIndex);
			String regexVer="^[1-9]\\d*$";
			boolean isVerMatch=Pattern.matches(regexVer, verStr);
			if(!isVerMatch) {
				return ResponseObject.newErrResponse(errMsg+"工作表名称【"+escapeHtml(sheetName)+"】格式错误，流程版本号解析失败");
			}else{
				ver=Integer.parseInt(verStr);
			}
			
			//查找流程
			String[] noArr=no.split("\\.");
			String pid="process";
			String plid=null;
			for(int k=1;k<noArr.length+1;k++) {
				int level=k;
				List<PALRepositoryModel> list=PALRepositoryCache.getAllSubModelsByPid(wsId,pid);
				// An empty child list ends the walk with plid still null, which produces the
				// "process does not exist" error below.
				if(list==null||list.size()==0) {
					break;
				}
				if(k==noArr.length) {
					for(PALRepositoryModel model:list) {
						if(model.getLevel()==level && model.getOrderIndex()==Integer.parseInt(noArr[k-1]) && model.getVersion()==ver && name.equals(model.getName())) {
							plid=model.getId();
							break;
						}
					}
					if(UtilString.isEmpty(plid)) {
						break;
					}
				}else{
					for(PALRepositoryModel model:list) {
						if(model.isUse() && model.getLevel()==level && model.getOrderIndex()==Integer.parseInt(noArr[k-1])) {
							pid=model.getId();
							break;
						}
					}
				}
			}
			if(UtilString.isEmpty(plid)) {
				return ResponseObject.newErrResponse(errMsg+"工作表名称【"+escapeHtml(sheetName)+"】格式错误，流程不存在");
			}
			
			//所属应用安装
			List<PALMethodModel> methodList=PALMethodCache.getPALMethodModelListByMethod(PALRepositoryCache.getCache().get(plid).getMethodCategory());
			boolean appInstalled=false;
			if(methodList!=null && methodList.size()>0) {
				for(PALMethodModel methodModel:methodList) {
					if(methodModel.getId().equals(PALRepositoryCache.getCache().get(plid).getMethodId())) {
						String appId=methodModel.getApp().getId();
						if(SDK.getAppAPI().isInstalled(appId) && SDK.getAppAPI().isActive(appId)) {
							appInstalled=true;
						}
						break;
					}
				}
			}
			if(!appInstalled) {
				return ResponseObject.newErrResponse(errMsg+"工作表【"+escapeHtml(sheetName)+"】校验失败，流程所属应用未安装或者已停用");
			}
			
			//写权限
			if(!UtilString.isEmpty(teamId)) {
				boolean permVaild=false;
				if(CoeCooperationAPIManager.getInstance().havingWritePerm(teamId, uc.getUID())) {
					PALRepositoryModel plModel=PALRepositoryCache.getCache().get(plid);
					Set<String> permVerIds=BatchUtil.getPermVersionIds(wsId,teamId,uc.getUID());
					if(permVerIds.contains(plModel.getVersionId())) {
						permVaild=true;
					}
				}
				if(!permVaild) {
					return ResponseObject.newErrResponse(errMsg+"工作表名称【"+escapeHtml(sheetName)+"】流程操作无权限，请配置该流程的写权限");
				}
			}
			
			//sheet与流程的匹配关系
			sheetMap.put(sheetName,plid);
		}
		
		ResponseObject ro=ResponseObject.newOkResponse();
		JSONArray result=new JSONArray();
		
		//方法预热
		for(XSSFSheet sheet:sheets) {
			String sheetName=sheet.getSheetName();
			String plid=sheetMap.get(sheetName);
			PALRepositoryModel plModel=PALRepositoryCache.getCache().get(plid);
			
			//视图是否可编辑
			if(ProcessUtil.isView(plModel)) {
				return ResponseObject.newErrResponse(errMsg+"上传文件工作表【"+escapeHtml(sheetName)+"】流程状态不可编辑，请检查当前流程是否为设计状态");
			}
			
			//是否空白流程
			if(!ProcessUtil.isBlank(uc, plModel)) {
				return ResponseObject.newErrResponse(errMsg+"上传文件工作表【"+escapeHtml(sheetName)+"】流程不为空，不能上传该流程");
			}
			String methodId=plModel.getMethodId();
			List<String> titleList=new LinkedList<>();
			XSSFRow titleRow=sheet.getRow(0);
			
			//标题
			if(titleRow==null) {
				return ResponseObject.newErrResponse(errMsg+"上传文件工作表【"+escapeHtml(sheetName)+"】首行为标题行，不能为空，请调整");
			}
			int cellNum=titleRow.getLastCellNum();
			// Blank title cells are dropped, so titleList holds only the non-empty titles in
			// column order.
			for(int i=0;i<cellNum;i++) {
				String title=POIUtil.getCellValueByCell(titleRow.getCell(i));
				if(!UtilString.isEmpty(title)) {
					titleList.add(title);
				}
			}
			if(titleList.size()==0) {
				return ResponseObject.newErrResponse(errMsg+"上传文件工作表【"+escapeHtml(sheetName)+"】首行为标题行，不能为空，请调整");
			}
			
			//基本属性标题行
			ResponseObject checkTitleRo=checkTitleRow(wsId,sheetName,titleList,methodId);
			if(!checkTitleRo.isOk()) {
				return checkTitleRo;
			}
		}
		
		//校验
		for(XSSFSheet sheet:sheets) {
			
			String sheetName=sheet.getSheetName();
			String plid=sheetMap.get(sheetName);
			PALRepositoryModel plModel=PALRepositoryCache.getCache().get(plid);
			String methodId=plModel.getMethodId();
			
			//标题
			List<String> titleList=new LinkedList<>();
			XSSFRow titleRow=sheet.getRow(0);
			int cellNum=titleRow.getLastCellNum();
			for(int i=0;i<cellNum;i++) {
				String title=POIUtil.getCellValueByCell(titleRow.getCell(i));
				if(!UtilString.isEmpty(title)) {
					titleList.add(title);
				}
			}
			
			//数据校验
			JSONObject object=new JSONObject();
			object.put("sheetName", sheetName);
			object.put("titleRow",titleList);
			object.put("id", plid);
			object.put("data",checkData(getDataList(sheet,titleList), titleList,wsId,methodId));
			// isOk is computed from the cell results just stored under "data", so it is false if
			// any cell failed.
			object.put("isOk", checkSheet(object.getJSONArray("data")));
			result.add(object);
		}
		
		ro.setData(result);
		return ro;
	}

	/**
	 * Escapes the five HTML-special characters. It runs on sheet names and titles taken from the
	 * upload before they go into HTML messages, and "&" goes first so the entities added by the
	 * later replacements are not escaped again.
	 */
	private static String escapeHtml(String text) {
		if(text==null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Returns false as soon as any cell object's isOk reads false, and true for an empty data
	 * array.
	 */
	private boolean checkSheet(JSONArray data) {
		for(int i=0;i<data.size();i++) {
			JSONArray rowArr=data.getJSONArray(i);
			for(int j=0;j<rowArr.size();j++) {
				JSONObject cell=rowArr.getJSONObject(j);
				if(!cell.getBooleanValue("isOk")){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Validates each row cell by cell according to its column title. The fixed columns use their
	 * own validators. Extension columns are validated only after a valid shape type has appeared
	 * earlier in the row, because the allowed attributes depend on that type; if the type is
	 * invalid or missing, those cells are left out of the row's array. Each cell result is a JSON
	 * object whose isOk flag checkSheet reads.
	 */
	private JSONArray checkData(List<List<String>> dataList, List<String> titleList, String wsId, String methodId) {
		JSONArray result=new JSONArray();
		
		for(int i=0;i<dataList.size();i++) {
			// Reset for every row so one row's shape type never applies to another.
			JSONObject typeObj=null;
			List<String> rowDataList=dataList.get(i);
			JSONArray rowJson=new JSONArray();
			for(int j=0;j<rowDataList.size();j++) {
				String title=titleList.get(j);
				String cellValue=rowDataList.get(j);
				
				if("编号".equals(title)) {
					//编号
					rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeNo()).execute(cellValue).toString()));
				}else if("名称".equals(title)) {
					//名称
					rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeName()).execute(cellValue).toString()));
				}else if("形状类型".equals(title)) {
					//形状类型
					JSONObject param=new JSONObject();
					param.put("value", cellValue);
					param.put("methodId", methodId);
					JSONArray typeArr=null;
					// The type list depends only on the method, so it is fetched once per method
					// id and reused for later rows and sheets.
					if(typesMap.containsKey(methodId)) {
						typeArr=typesMap.get(methodId);
					}else {
						typeArr=ShapeUtil.getProcessShapeTypeArr(methodId);
						typesMap.put(methodId, typeArr);
					}
					param.put("typeArr", typeArr);
					JSONObject object=JSONObject.parseObject(new ValidShape(new ValidShapeType()).execute(param).toString());
					typeObj=object;
					rowJson.add(object);
				}else if(typeObj!=null && typeObj.getBooleanValue("isOk")) {
					//扩展属性
					String propertyName=title.substring(title.indexOf("扩展<")+3,title.lastIndexOf(">"));
					JSONObject methodAttrs=queryMethodAttrs(wsId, methodId, typeObj.getString("value"));
					// The attribute map is specific to the shape type, so a title that
					// checkTitleRow accepted for the method can still be absent for this row's
					// type.
					if(methodAttrs.containsKey(propertyName)) {
						JSONObject attr=methodAttrs.getJSONObject(propertyName);
						String attrType=attr.getString("type");
						JSONObject param=new JSONObject();
						param.put("title", propertyName);
						param.put("attr", attr);
						param.put("value", cellValue);
						param.put("wsId", wsId);
						// The attribute's "type" field selects the validator; any type not listed
						// falls back to the generic string check.
						if("string".equals(attrType)||"textarea".equals(attrType)) {
							rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
						}else if("relation".equals(attrType)) {
							rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeRelation()).execute(param).toString()));
						}else if("awsorg".equals(attrType)) {
							rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeAwsOrg()).execute(param).toString()));
						}else if("select_m".equals(attrType)||"select".equals(attrType)) {
							rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeSelect()).execute(param).toString()));
						}else {
							rowJson.add(JSONObject.parseObject(new Valid(new ValidString()).execute(param).toString()));
						}
					}else {
						// Attribute not defined for this shape type: the cell is validated as a
						// generic string with an empty value and the placeholder attr "tmp", not
						// with the cell's contents.
						JSONObject param=new JSONObject();
						param.put("title", propertyName);
						param.put("attr", "tmp");
						param.put("value", "");
						param.put("wsId", wsId);
						rowJson.add(JSONObject.parseObject(new Valid(new ValidString()).execute(param).toString()));
					}
				}
			}
			result.add(rowJson);
		}
		
		return result;
	}
	
	/**
	 * Returns the attribute definitions for a method and shape type value, calling ShapeUtil only
	 * on the first request for that pair and creating the inner map the first time a method id is
	 * seen.
	 */
	private JSONObject queryMethodAttrs(String wsId,String methodId,String value) {
		JSONObject result;
		if(methodAttrMap.containsKey(methodId)&&methodAttrMap.get(methodId).containsKey(value)) {
			result=methodAttrMap.get(methodId).get(value);
		}else {
			result=ShapeUtil.getProcessShapeMethodAttr(wsId, methodId,value);
			if(!methodAttrMap.containsKey(methodId)) {
				Map<String,JSONObject> map=new HashMap<>();
				map.put(value, result);
				methodAttrMap.put(methodId, map);
			}else {
				methodAttrMap.get(methodId).put(value,result);
			}
		}
		return result;
	}


	/**
	 * Returns a copy of the rows ordered by the dotted number in each row's first cell, compared
	 * segment by segment as integers. "1.2" sorts before "1.10" because 2 < 10, and "1" before
	 * "1.1" because a shorter number that is a prefix comes first. A non-numeric segment makes
	 * Integer.parseInt throw.
	 */
	private JSONArray sort(JSONArray array) {
		List<JSONArray> list=JSONObject.parseArray(array.toJSONString(), JSONArray.class);
		Collections.sort(list, new Comparator<JSONArray>() {
			@Override
			public int compare(JSONArray o1, JSONArray o2) {
				String[] no1=o1.getJSONObject(0).getString("value").split("\\.");
				String[] no2=o2.getJSONObject(0).getString("value").split("\\.");
				int minLength=no1.length<=no2.length?no1.length:no2.length;
				for(int i=0;i<minLength;i++) {
					int n1=Integer.parseInt(no1[i]);
					int n2=Integer.parseInt(no2[i]);
					if(n1!=n2) {
						return n1-n2;
					}
				}
				return no1.length-no2.length;
			}
			
		});
		return JSONArray.parseArray(JSON.toJSONString(list));
	}

	private List<List<String>> getDataList(XSSFSheet sheet, List<String> titleList) {
		List<List<String>> dataList=new ArrayList<>();
		// Row 0 holds the titles, so data starts at row 1. getLastRowNum is inclusive, so the loop
		// uses <=.
		for(int i=1;i<=sheet.getLastRowNum();i++) {
			XSSFRow row=sheet.getRow(i);
			if(row!=null) {
				List<String> rowList=new ArrayList<>();
				// Reads only as many columns as there are titles, so every row list has the same
				// length as titleList, which checkData relies on when it indexes both lists.
				for (int j = 0; j < titleList.size(); j++) {
					XSSFCell cell = row.getCell(j);
					rowList.add(POIUtil.getCellValueByCell(cell));
				}
				boolean flag=false;//是否有值
				for(int j=0;j<rowList.size();j++) {
					if(!UtilString.isEmpty(rowList.get(j))) {
						flag=true;
					}
				}
				// Null rows and rows whose cells are all empty are skipped, so blank spacer rows
				// produce no entries in the report.
				if(flag) {
					dataList.add(rowList);//不为空的数据才录入
				}
			}
		}
		return dataList;
	}

	/**
	 * Checks a sheet's non-empty titles in three stages, returning the first failure: the fixed
	 * titles by position, then the extension-title format and names, then duplicate extension
	 * titles. Duplicates are checked last, so a repeated title that is also malformed is reported
	 * only as malformed.
	 */
	public ResponseObject checkTitleRow(String wsId,String sheetName,List<String> titleRow,String methodId) {
		if(titleRow.size()<ShapeConst.SHAPE_TITLE_ROW.length) {
			StringBuilder msg=new StringBuilder();
			msg.append("工作表【"+escapeHtml(sheetName)+"】固定属性标题要求：")
			.append("编号、名称、形状类型")
			.append("<br><br>");
			msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
			msg.insert(0, errMsg);
			return ResponseObject.newErrResponse(msg.toString());
		}
		//固定属性校验
		List<String> illegalBaseTitle=new ArrayList<>();
		for(int i=0;i<titleRow.size();i++) {
			// Only the first positions are compared with the fixed title array. The length check
			// above ensures each index exists.
			if(i<ShapeConst.SHAPE_TITLE_ROW.length) {
				if(!ShapeConst.SHAPE_TITLE_ROW[i].equals(titleRow.get(i))) {
					illegalBaseTitle.add(escapeHtml(titleRow.get(i)));
				}
			}
		}
		if(illegalBaseTitle.size()>0) {
			StringBuilder msg=new StringBuilder();
			msg.append("工作表【"+escapeHtml(sheetName)+"】固定属性标题要求：")
			.append("编号、名称、形状类型")
			.append("<br><br>");
			msg.append("不符合要求的属性标题范围："+String.join("、",illegalBaseTitle)).append("<br><br>");
			msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
			msg.insert(0, errMsg);
			return ResponseObject.newErrResponse(msg.toString());
		}
		
		if(titleRow.size()>ShapeConst.SHAPE_TITLE_ROW.length) {
			//扩展属性存在且合法性校验
			List<String> illegalAttrTitle=new ArrayList<>();
			//方法扩展属性列表
			Set<String> attributeNames;
			if(attributeNamesMap.containsKey(methodId)) {
				attributeNames=attributeNamesMap.get(methodId);
			}else {
				// The allowed names come from the method, not from any shape type; checkData later
				// narrows them per row.
				attributeNames=ShapeUtil.getProcessMethodAttrNames(wsId,methodId);
				attributeNamesMap.put(methodId,attributeNames);
			}

			for(int i=ShapeConst.SHAPE_TITLE_ROW.length;i<titleRow.size();i++) {
				String title=titleRow.get(i);
				int prefix=title.indexOf("扩展<");
				int suffix=title.lastIndexOf(">");
				// The title must contain "扩展<" and end with a ">" that comes after it. For
				// example, "扩展<a>b" is rejected because its last ">" is not the final character.
				if(prefix==-1||suffix==-1||prefix>suffix||suffix!=(title.length()-1)) {
					//标题格式问题
					illegalAttrTitle.add(escapeHtml(title));
				} else {
					//扩展属性名称问题
					String propertyName=title.substring(prefix+3, suffix);
					if(!attributeNames.contains(propertyName)) {
						illegalAttrTitle.add(escapeHtml(title));
					}
				}
			}
			if(illegalAttrTitle.size()>0) {
				// The allowed names are sorted so the error message lists them in a stable order.
				List<String> list=new ArrayList<>(attributeNames);
				Collections.sort(list,(String name1,String name2)->{
					return name1.compareTo(name2);
				});
				StringBuilder msg=new StringBuilder();
				msg.append("工作表【"+escapeHtml(sheetName)+"】扩展属性要求格式：扩展<xxx>;").append("<br><br>");
				msg.append("标准扩展属性范围："+String.join("、",list)).append("<br><br>");
				msg.append("不符合要求的属性标题范围："+String.join("、",illegalAttrTitle)).append("<br><br>");
				msg.append("请按照以上格式及标准扩展属性范围调整工作表并重新上传Excel文件");
				msg.insert(0, errMsg);
				return ResponseObject.newErrResponse(msg.toString());
			}

			//属性重复校验
			List<String> repeatTitle = new ArrayList<>();
			Set<String> set = new HashSet<>();
			for (int i = ShapeConst.SHAPE_TITLE_ROW.length; i < titleRow.size(); i++) {
				String title=titleRow.get(i);
				// Each repeat after the first occurrence is reported, so a title that appears
				// three times is listed twice.
				if(!UtilString.isEmpty(title)) {
					if (set.contains(title)) {
						repeatTitle.add(escapeHtml(title));
					} else {
						set.add(title);
					}
				}
			}
			if(repeatTitle.size()>0) {
				StringBuilder msg=new StringBuilder();
				msg.append("工作表【"+escapeHtml(sheetName)+"】属性重复").append("<br><br>");
				msg.append("重复的属性标题："+String.join("、",repeatTitle)).append("<br><br>");
				msg.append("请调整重复的属性并重新上传Excel文件");
				msg.insert(0, errMsg);
				return ResponseObject.newErrResponse(msg.toString());
			}
			
		}
		return ResponseObject.newOkResponse();
	}
	
}
