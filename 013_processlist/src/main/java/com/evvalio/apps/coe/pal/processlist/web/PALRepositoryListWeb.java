/*
 * Serves the process-list screen of a workspace: it renders the portal page, answers JSON requests
 * for the level dropdown, column headers, paged table rows, flat search results and export
 * history, saves per-workspace column choices, and builds an Excel export in the background. Most
 * table requests go through getFilteredPalRepositoryList, which loads every process model of the
 * workspace, normalises its level through ProcessListUtil and applies the search, level, type,
 * status, permission, framework and department filters. Header building and export both use the
 * column descriptors made by getJsonObject, so the front end, the saved config and the workbook
 * share one column shape. The _uc field holds the caller's user context and must be set, by the
 * one-argument constructor or by mainPage, before permission checks, config saves or exports read
 * it.
 */
package com.evvalio.apps.coe.pal.processlist.web;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.processlist.cache.ExportLogDataCache;
import com.evvalio.apps.coe.pal.processlist.cache.ProcessListConfigCache;
import com.evvalio.apps.coe.pal.processlist.constant.ProcessListConstant;
import com.evvalio.apps.coe.pal.processlist.model.ProcessListConfigModel;
import com.evvalio.apps.coe.pal.processlist.model.ProcessListExportModel;
import com.evvalio.apps.coe.pal.processlist.model.vo.ExportLogVo;
import com.evvalio.apps.coe.pal.processlist.util.ExportAPIManager;
import com.evvalio.apps.coe.pal.processlist.util.Number2ChineseNumUtil;
import com.evvalio.apps.coe.pal.processlist.util.ProcessListUtil;
import com.evvalio.apps.coe.pal.publisher.extend.CreateOutputReportJob;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class PALRepositoryListWeb extends ActionWeb {
	/**
	 * User context shared by every instance method; it is null after the no-argument constructor
	 * until mainPage assigns it, and getUID is read from it for permissions, saved configs and
	 * export records.
	 */
	UserContext _uc;

	public PALRepositoryListWeb() {

	}

	/**
	 * Hands the context to the ActionWeb superclass and also keeps it in _uc for the methods of
	 * this class.
	 */
	public PALRepositoryListWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	public String mainPage(UserContext context, String wsId, String teamId) {
		// Replaces the stored context so the audit log written in getVuePortal, and any later call
		// on this instance, uses this request's user.
		_uc = context;
		return getVuePortal(context, wsId, teamId);
	}
	
	/**
	 * 获取基于Vue改造后的列表界面
	 * 
	 * @param context
	 * @param wsId
	 * @param teamId
	 * @return
	 */
	public String getVuePortal(UserContext context, String wsId,  String teamId) {
		// Template variables for main.htm; settingParam below is a JSON copy of this map, so keys
		// must be added before it is built.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", context.getSessionId());
		macroLibraries.put("wsId", wsId);
		
		// Levels come from the "process" category across all methods, so the dropdown lists level
		// 1 up to the deepest process level in the workspace.
		JSONArray select = this.queryProcessListLevelSelect(wsId, "process", null);
		macroLibraries.put("levelSelect", select);
		
		// 默认选中前三级
		JSONArray defaultSelectVal = new JSONArray();
		// Picks the first three dropdown values as the default selection; the values are the level
		// numbers because the list is built from level 1 upward, so a workspace with only two
		// levels gets [1, 2].
		for (int i = 1; i <= 3; i++) {
			if (select.size() >= i) {
				defaultSelectVal.add(select.getJSONObject(i-1).get("value"));				
			}
		}
		macroLibraries.put("defaultSelectVal", defaultSelectVal);
		macroLibraries.put("teamId", teamId);
		
		// Snapshot of the map at this point, so settingParam contains sessionId, wsId,
		// levelSelect, defaultSelectVal and teamId but not itself.
		macroLibraries.put("settingParam", JSON.toJSON(macroLibraries));
	
		// 访问应用中心模块 记录日志
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
			CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access", "访问" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.processlist").getName() + "应用模块");
		}

		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.processlist", "main.htm", macroLibraries);
	}	
	
	/**
	 * 获取流程清单的级别下拉选
	 * 
	 * @param wsId
	 * @return
	 */
	private JSONArray queryProcessListLevelSelect(String wsId, String category, String methodId) {
		// Scans every repository model of the workspace; the level is read from the real-level
		// model returned by ProcessListUtil, while the category and method filters test the
		// original model, and an empty category or methodId means that filter is not applied.
		Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
		int maxLevel = 0;
		while (iterator.hasNext()) {
			PALRepositoryModel next = iterator.next();
			PALRepositoryModel model = ProcessListUtil.getRealLevelRepository(next);
			if ((UtilString.isEmpty(category) || category.equals(next.getMethodCategory())) 
					&& (UtilString.isEmpty(methodId) || methodId.equals(next.getMethodId()))) {
				if (model.getLevel() > maxLevel) {
					maxLevel = model.getLevel();
				}
			}
		}
		
		// 动态填入级别选择列表框
		JSONArray result = new JSONArray();
		// Levels up to ten get labels built from the numeral table, so a deepest level of 3 yields
		// values 1, 2, 3 with their matching numeral labels.
		if (maxLevel <= 10) {
			String levelArr[] = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
			for (int i = 1; i <= maxLevel; i++) {
				JSONObject obj = new JSONObject();
				obj.put("value", i);
				obj.put("label", levelArr[i] + "级流程");
				result.add(obj);
			}
		}	
		// Levels beyond ten are labelled with Arabic digits in place of the numeral table.
		if (maxLevel > 10) {
			for (int i = 11; i <= maxLevel; i++) {
				JSONObject obj = new JSONObject();
				obj.put("value", i);
				obj.put("label", i + "级流程");
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * @Title getExcelHeader
	 * @Description TODO(获取表头信息)
	 * @param wb 工作簿
	 * @param sheet sheet
	 * @param rowIndex 行序号
	 * @param column 列序号
	 * @param fieldList 表头字段集合
	 * @param wsId 空间id
	 * @return rowIndex 最终行序号
	 */
	public static int getExcelHeader(HSSFWorkbook wb, HSSFSheet sheet, int rowIndex, short column,
			List<String> fieldList, String wsId) {

		// Writes two title rows and returns the index of the first row after them, e.g. 2 for a
		// rowIndex of 0. The merged regions are fixed at sheet rows 0 and 1 and span columns 0 to
		// fieldList.size() - 1, so the title block lines up with the header only when rowIndex is
		// 0, as exportSheetData2 passes.
		HSSFRow row1 = sheet.createRow(rowIndex);
        HSSFCell cell;
        HSSFCellStyle styleHead1 = wb.createCellStyle();
        
        // A workspace that cannot be found leaves the title as the empty-string lookup.
        CoeWorkSpaceModel model = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstance(wsId);
        String workSpaceName = "";
        if(model != null) {
        	workSpaceName = model.getWsName();
        }
        
        styleHead1.setAlignment(HorizontalAlignment.LEFT);
        styleHead1.setVerticalAlignment(VerticalAlignment.CENTER); 
        styleHead1.setBorderBottom(BorderStyle.THIN);//下边框   
        styleHead1.setBottomBorderColor(HSSFColor.BLACK.index);  
        styleHead1.setBorderLeft(BorderStyle.THIN);//左边框   
        styleHead1.setLeftBorderColor(HSSFColor.RED.index);  
        styleHead1.setBorderRight(BorderStyle.THIN);//右边框   
        styleHead1.setRightBorderColor(HSSFColor.BLACK.index);
        styleHead1.setBorderTop(BorderStyle.THIN);//上边框
        styleHead1.setTopBorderColor(HSSFColor.RED.index);
        HSSFFont font = wb.createFont();
        font.setBold(true);
        font.setColor(HSSFColor.BLACK.index);
        font.setFontHeightInPoints((short) 14);
        styleHead1.setFont(font);
        // The column argument is overwritten here, so callers cannot shift the title block
        // sideways.
        column = 0;
        // Every cell in the span receives the same value and style so the borders show on the
        // whole merged area, whichever cell the merge displays.
        for (int i = 0; i < fieldList.size(); i++) {
            cell = row1.createCell(column);
            cell.setCellValue(I18nRes.findValue("com.evvalio.apps.coe.pal.processlist", workSpaceName));
            cell.setCellStyle(styleHead1);
            column++;
        }
        
        int toTo = (fieldList.size() - 1);
        CellRangeAddress region = new CellRangeAddress((short)0,(short)0,(short)0,(short)toTo);
        sheet.addMergedRegion(region);
        // POI row heights are in twentieths of a point, so 20 * 20 gives a 20-point title row.
        row1.setHeight((short) (20 * 20));
        
        rowIndex = rowIndex + 1;
        HSSFRow row2 = sheet.createRow(rowIndex);
        HSSFCellStyle styleHead2 = wb.createCellStyle();
        styleHead2.setBorderBottom(BorderStyle.THIN);// 下边框
        styleHead2.setBottomBorderColor(HSSFColor.BLACK.index);
        styleHead2.setBorderLeft(BorderStyle.THIN);// 左边框
        styleHead2.setLeftBorderColor(HSSFColor.BLACK.index);
        styleHead2.setBorderRight(BorderStyle.THIN);// 右边框
        styleHead2.setRightBorderColor(HSSFColor.BLACK.index);
        styleHead2.setBorderTop(BorderStyle.THIN);// 上边框
        styleHead2.setTopBorderColor(HSSFColor.BLACK.index);
        styleHead2.setAlignment(HorizontalAlignment.RIGHT);
        column = 0;
        for (int i = 0; i < fieldList.size(); i++) {
            cell = row2.createCell(column);
            // The second row stamps the current date as yyyy-MM-dd followed by a fixed attribution
            // suffix.
            SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd");
        	String date = formate.format(new Date()).toString();
            StringBuilder val = new StringBuilder();
            val.append(date).append(" By AWS CoE");
            cell.setCellValue(val.toString());
            cell.setCellStyle(styleHead2);
            column++;
        }
        
        toTo = (fieldList.size() - 1);
        CellRangeAddress region2 = new CellRangeAddress((short)1,(short)1,(short)0,(short)toTo);
        sheet.addMergedRegion(region2);
        // Moves past the date row so the caller writes its column header on the next free row.
        rowIndex = rowIndex + 1;

        return rowIndex;
	}
	
	/**
	 * 
	 * @Title:  getExcelColor   
	 * @Description:  (获取流程单元格背景颜色) 
	 * @param: color       
	 * @return: short      
	 */
	public static short getExcelColor(String color){
		// Maps the exact colour strings used by process models to HSSF palette indexes; the match
		// is case-sensitive, any other string returns 0, which exportSheetData2 treats as no fill,
		// and a null colour throws NullPointerException.
		short exColor = 0;
		if(color.equals("#FFF")){
			exColor = HSSFColor.WHITE.index;
		}else if(color.equals("#FF99CC")){
			exColor = HSSFColor.ROSE.index;
		}else if(color.equals("#FBEC89")){
			exColor = HSSFColor.LIGHT_YELLOW.index;
		}else if(color.equals("#5BC0DE")){
			exColor = HSSFColor.AQUA.index;
		}else if(color.equals("#BEBEC5")){
			exColor = HSSFColor.GREY_25_PERCENT.index;
		}else if(color.equals("#999")){
			exColor = HSSFColor.GREY_40_PERCENT.index;
		}
		return exColor;
	}
	
	/**
	 * 
	 * @Title getProcessLevelGroup
	 * @Description TODO(层级关系整理)
	 * @param wsId 空间id
	 * @return
	 */
	public static List<List<PALRepositoryModelImpl>> getProcessLevelGroup(String wsId){
		// Starts from the models whose parent is "0" and lets back collect them level by level.
		List<PALRepositoryModel> models = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getModels(wsId, "0");
		// Receives one list per sibling group, in depth-first order: roots A, B with children A1,
		// A2 under A and A11 under A1 give [[A, B], [A1, A2], [A11], ...B's children].
		List<List<PALRepositoryModelImpl>> coll = new ArrayList<List<PALRepositoryModelImpl>>();
		int i = 0;
		back(models,wsId,coll,i);
		return coll;
	}
	
	/**
	 * Adds the given siblings as one group, then recurses into each sibling that has children; the
	 * cast requires the DAO to return PALRepositoryModelImpl instances, otherwise
	 * ClassCastException is thrown, and an empty workspace produces a single empty group.
	 */
	public static void back(List<PALRepositoryModel> models,String wsId, List<List<PALRepositoryModelImpl>> coll, int i){
		List<PALRepositoryModelImpl> item = new ArrayList<PALRepositoryModelImpl>();
		for(PALRepositoryModel modle : models){
			item.add((PALRepositoryModelImpl)modle);
		}
		coll.add(item);
		for(PALRepositoryModel model : models){
			// Each recursion queries the DAO again, so the number of queries equals the number of
			// models visited.
			List<PALRepositoryModel> ms = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getModels(wsId, model.getId());
			if(ms.size() > 0){
				back(ms,wsId,coll,i);
			}
		}
	}
	
	/**
	 * @Title searchDatas
	 * @Description TODO(流程搜索)
	 * @param plName 流程名称
	 * @param methodId 分类ID
	 * @param plLevel 级别
	 * @param dutyDept 责任部门ID
	 * @param dutyPerson 责任人ID
	 * @param pm PM
	 * @return JSONObject
	 */
	public JSONObject searchDatas(String wsId, String plNo, String plName, String methodId, String plLevel,String dutyDept , String dutyPerson, String pm) {
		// Runs one repository search with the given filters and returns titles, one row object per
		// hit, the deepest level found and a comma-joined id list.
		JSONObject result = new JSONObject();
		PALRepository dao = new PALRepository();
		// -1 is passed to the search when no level is given; a non-numeric plLevel throws
		// NumberFormatException.
		int level = -1;
		if(!UtilString.isEmpty(plLevel)){
			level = Integer.parseInt(plLevel);
		}
		// 获取级别数据(取较大数)
		List<PALRepositoryModel> repositoryModelList = dao.searchRepositoryList(wsId, plName, plNo, "", -1, null, null, null, pm, null, null, -1, null, "process", methodId, false, true, dutyDept, dutyPerson, level, null, "PLNO");
		// The deepest level among the hits decides how many level title columns getSearchTitles
		// returns.
		int maxLevel = 0;
		for (PALRepositoryModel model : repositoryModelList) {
			if (model.getLevel() > maxLevel)
				maxLevel = model.getLevel();
		}
		// 获取表格标题
		result.put("titles", getSearchTitles(maxLevel));
		
		// 获取表格数据
		JSONArray data = new JSONArray();
		StringBuilder filePerms = new StringBuilder("");
		
		for (PALRepositoryModel model : repositoryModelList) {
			JSONObject obj = new JSONObject();
			PALRepositoryModel parentModel = model;
			// Walks up the ancestry filling level{i} with names, e.g. C at level 3 under B under A
			// gives level3=C, level2=B, level1=A. Each step picks the first in-use version of the
			// parent; if none is in use, parentModel does not move and the same name is repeated
			// for the higher levels.
			for (int i = model.getLevel(); i >= 1; i--) {
				obj.put("level" + i, parentModel.getName());
				List<PALRepositoryModel> parentModelList = PALRepositoryCache.getByVersionId(parentModel.getWsId(), parentModel.getParentId());
				for(PALRepositoryModel tmp : parentModelList) {
					if(tmp.isUse()) {
						parentModel = tmp;
						break;
					}
				}
			}
			
			obj.put("plNo", model.getNo());
			obj.put("plName", model.getName());
			obj.put("methodId", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
			// Person and department names are resolved only when an id is stored, otherwise the
			// cell is an empty string.
			obj.put("dutyPerson", UtilString.isEmpty(model.getDutyUser())?"":SDK.getORGAPI().getUserNames(model.getDutyUser()));
			obj.put("dutyDept", UtilString.isEmpty(model.getDutyDept())?"":DepartmentCache.getFullName(model.getDutyDept()));
			// A stored value of 0 is labelled as a high-level process; any other value is labelled
			// as a bottom-level process.
			obj.put("isBottomLevel", model.isBottomLevel()==0?"高层流程":"底层流程");
			obj.put("plId", model.getId());
			obj.put("plLevel", model.getLevel());
			obj.put("versionId", model.getVersionId());
			data.add(obj);
			
			// Collects ids for the filePerms string; the trailing comma is cut below, and no hits
			// give an empty string.
			filePerms.append(model.getId()).append(",");
		}

		
		result.put("data", data);
		result.put("maxLevel", maxLevel);
		String filePerm = filePerms.toString();
		filePerm = filePerm.length()>0?filePerm.substring(0, filePerm.length()-1):filePerm;
		result.put("filePerms", filePerm);
		return result;
	}
	/**
	 *
	 * @Title searchDatasCondition
	 * @Description TODO(流程搜索), 与上面方法的区别：选择的层级加3后再过滤，并且只查询密级为内部和外部公开的流程
	 * @param plName 流程名称
	 * @param methodId 分类ID
	 * @param plLevel 级别
	 * @param dutyDept 责任部门ID
	 * @param dutyPerson 责任人ID
	 * @param pm PM
	 * @return JSONObject
	 */
	public JSONObject searchDatasCondition(String wsId, String plNo, String plName, String methodId, String plLevel,String dutyDept , String dutyPerson, String pm) {
		// Same output as searchDatas, but the chosen level is shifted by three, only processes
		// whose securityclass is internal or externally public are returned, and ancestry names
		// are filled down to level 3 only.
		JSONObject result = new JSONObject();
		PALRepository dao = new PALRepository();
		int level = -1;
		if(!UtilString.isEmpty(plLevel)){
			// The selector levels are offset by three from stored levels, so plLevel "1" searches
			// stored level 4.
			level = Integer.parseInt(plLevel) + 3;
		}
		// 获取级别数据(取较大数)，只过滤出密级为内部和外部公开的流程
		JSONArray params = new JSONArray();
		// Each filter entry carries a property key and a condition string that already includes
		// its comparison operator.
		JSONObject param1 = new JSONObject();
		param1.put("key", "securityclass");
		param1.put("value", "='内部'");
		params.add(param1);
		List<PALRepositoryModel> repositoryModelList = dao.searchRepositoryList(wsId, plName, plNo, "", -1, null, null, null, pm, null, null, -1, null, "process", methodId, false, true, dutyDept, dutyPerson, level,params, "PLNO");
		params = new JSONArray();
		JSONObject param2 = new JSONObject();
		param2.put("key", "securityclass");
		param2.put("value", "='外部公开'");
		params.add(param2);
		// The internal hits come first and the public hits are appended; the two lists are
		// concatenated without removing duplicates.
		repositoryModelList.addAll(dao.searchRepositoryList(wsId, plName, plNo, "", -1, null, null, null, pm, null, null, -1, null, "process", methodId, false, true, dutyDept, dutyPerson, level,params, "PLNO"));

		int maxLevel = 0;
		for (PALRepositoryModel model : repositoryModelList) {
			if (model.getLevel() > maxLevel)
				maxLevel = model.getLevel();
		}
		// 获取表格标题
		result.put("titles", getSearchTitles(maxLevel));
		
		// 获取表格数据
		JSONArray data = new JSONArray();
		StringBuilder filePerms = new StringBuilder("");
		
		for (PALRepositoryModel model : repositoryModelList) {
			JSONObject obj = new JSONObject();
			PALRepositoryModel parentModel = model;
			// Stops at level 3, so only level3 and deeper keys are filled, matching the titles
			// from getSearchTitles.
			for (int i = model.getLevel(); i >= 3; i--) {
				obj.put("level" + i, parentModel.getName());
				List<PALRepositoryModel> parentModelList = PALRepositoryCache.getByVersionId(parentModel.getWsId(), parentModel.getParentId());
				for(PALRepositoryModel tmp : parentModelList) {
					if(tmp.isUse()) {
						parentModel = tmp;
						break;
					}
				}
			}
			
			obj.put("plNo", model.getNo());
			obj.put("plName", model.getName());
			obj.put("methodId", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
			obj.put("dutyPerson", UtilString.isEmpty(model.getDutyUser())?"":SDK.getORGAPI().getUserNames(model.getDutyUser()));
			obj.put("dutyDept", UtilString.isEmpty(model.getDutyDept())?"":DepartmentCache.getFullName(model.getDutyDept()));
			obj.put("isBottomLevel", model.isBottomLevel()==0?"高层流程":"底层流程");
			obj.put("plId", model.getId());
			obj.put("plLevel", model.getLevel());
			obj.put("versionId", model.getVersionId());
			data.add(obj);
			
			filePerms.append(model.getId()).append(",");
		}
		
		result.put("data", data);
		result.put("maxLevel", maxLevel);
		String filePerm = filePerms.toString();
		filePerm = filePerm.length()>0?filePerm.substring(0, filePerm.length()-1):filePerm;
		result.put("filePerms", filePerm);
		return result;
	}
	
	/**
	 * 
	 * @Title getPMName
	 * @Description TODO(数字转化成PM状态)
	 * @param pm
	 * @return String
	 */
	private String getPMName(int pm){
		// Maps PM stage codes 0 to 6 to their stage labels; any other code gives an empty string.
		String pmName = "";
		switch (pm) {
		case 0:
			pmName = "规划";
			break;
		case 1:
			pmName = "梳理";
			break;
		case 2:
			pmName = "设计";
			break;
		case 3:
			pmName = "实施";
			break;
		case 4:
			pmName = "测试";
			break;
		case 5:
			pmName = "运行";
			break;
		case 6:
			pmName = "暂停";
			break;
		default:
			break;
		}
		return pmName;
	}
	
	/**
	 *
	 * @Title getSearchTitles
	 * @Description TODO(获取表格标题)
	 * @param maxLevel
	 * @return JSONArray
	 */
	private JSONArray getSearchTitles(int maxLevel){
		// Level title columns start at level 3 and use the numeral for i - 3, so the level4 column
		// is labelled with the numeral for 1; a maxLevel below 3 yields only the fixed columns.
		// The ids level{i} match the keys filled by the search methods.
		JSONArray titles = new JSONArray();
		for (int i = 3; i <= maxLevel; i++) {
			int index = i-3;
			String level = Number2ChineseNumUtil.convertChineseStr(String.valueOf(index));
			JSONObject obj = new JSONObject();
			obj.put("id", "level" + i);
			obj.put("name", level+"级流程");
			obj.put("width", 100);
			titles.add(obj);
		}
		// Fixed columns follow the level columns in this order; each id matches a key put into the
		// search row objects.
		JSONObject plNo = new JSONObject();
		plNo.put("id", "plNo");
		plNo.put("name", "流程编号");
		plNo.put("width", 60);
		titles.add(plNo);
		
		JSONObject methodId = new JSONObject();
		methodId.put("id", "methodId");
		methodId.put("name", "流程分类");
		methodId.put("width", 60);
		titles.add(methodId);
		
		JSONObject dutyPerson = new JSONObject();
		dutyPerson.put("id", "dutyPerson");
		dutyPerson.put("name", "流程责任人");
		dutyPerson.put("width", 60);
		titles.add(dutyPerson);
		
		JSONObject dutyDept = new JSONObject();
		dutyDept.put("id", "dutyDept");
		dutyDept.put("name", "流程责任部门");
		dutyDept.put("width", 200);
		titles.add(dutyDept);
		
		JSONObject isBottomLevel = new JSONObject();
		isBottomLevel.put("id", "isBottomLevel");
		isBottomLevel.put("name", "流程层级");
		isBottomLevel.put("width", 60);
		titles.add(isBottomLevel);
		
		return titles;
	}
	
	/**
	 * 获取流程清单表格表头
	 * 
	 * <p>
	 * 	主要包括表格的固定列和扩展属性列的配置信息
	 * </p>
	 * @param wsId
	 * @return
	 */
	public String getProcessListHeader(String wsId, String teamId, String searchInput, String levelValue, 
			String tableFilter, String customFilter) {
		// Builds the column-picker state: customTableCheckedData is the columns shown,
		// customTableUncheckedData the ones available to add, and totalCount the number of rows
		// the current filters match.
		String category = "process";
		ResponseObject ro = ResponseObject.newOkResponse();
		
		/*
			固定列配置
		    column.columnType, 'default' 代表固定列配置，'extendAttr'代表扩展属性列
			default column.dataType, 'default'基本类型，'name'单元格渲染流程名称，'selectType'单元格渲染流程类型，'selectStatus'单元格渲染流程状态
		*/
		LinkedHashMap<String, JSONObject> defaultTableColumnMap = getDefaultFixedTableColumn(category);

		//扩展属性配置信息（该流程下所有的扩展属性）
		List<JSONObject> list = getExtendAttrTableColumn(wsId, category);
		ProcessListConfigModel configModel = (ProcessListConfigModel) ProcessListConfigCache.getCache().get(wsId);
		
		// With no saved config, every default fixed column is shown and every extension attribute
		// column is offered as unchecked.
		if(configModel == null || configModel.getCustomColumns() == null || configModel.getCustomColumns().isEmpty()) {
			JSONArray customTableCheckedData = new JSONArray();
			for (Map.Entry<String, JSONObject> entry :  defaultTableColumnMap.entrySet()) {
				customTableCheckedData.add(entry.getValue());
			}
			
			ro.put("customTableCheckedData", customTableCheckedData);
			ro.put("customTableUncheckedData", list);
		}else {
			JSONArray customColumns = configModel.getCustomColumns();
			JSONArray customTableCheckedData = new JSONArray();
			Set<String> checkedSet = new HashSet<String>();
			
			//检查是否存在的扩展列
			LinkedHashMap<String, JSONObject> extendAttrMap = new LinkedHashMap<String, JSONObject>(16, 0.75f, true);
			for (JSONObject obj : list) {
				extendAttrMap.put(obj.getString("id"), obj);
			}
			
			/*
				已保存的扩展属性列仍存在时才保留；
				已保存的固定列以当前的默认配置为准，默认配置中没有的按已保存的配置保留
			*/
			for(int i = 0; i < customColumns.size(); i++) {
				JSONObject obj = customColumns.getJSONObject(i);
				String columnType = obj.getString("columnType");
				String id = obj.getString("id");
				
				// Saved extension columns keep their saved object; saved fixed columns take the
				// current default definition when one exists, so renamed labels or new filters
				// apply, and fall back to the saved object otherwise. Saved order is preserved.
				if("extendAttr".equals(columnType)) {
					if(extendAttrMap.containsKey(id)) {
						customTableCheckedData.add(obj);
						checkedSet.add(id);
					}
				}else {
					if(defaultTableColumnMap.containsKey(id)) {
						customTableCheckedData.add(defaultTableColumnMap.get(id));
					}else {
						customTableCheckedData.add(obj);
					}
					checkedSet.add(id);
				}
			}
			
			//遍历默认固定列集合和扩展列集合中（除去自定义表头中已选中的列）进行展示
			JSONArray customTableUncheckedData = new JSONArray();
			// Unchecked columns are the remaining default columns followed by the remaining
			// extension columns, each in its own order.
			for (Map.Entry<String, JSONObject> entry :  defaultTableColumnMap.entrySet()) {
				if(!checkedSet.contains(entry.getKey())) {
					customTableUncheckedData.add(entry.getValue());
				}
			}
			for (JSONObject obj : list) {
				String id = obj.getString("id");
				if(!checkedSet.contains(id)) {
					customTableUncheckedData.add(obj);
				}
			}
			
			ro.put("customTableCheckedData", customTableCheckedData);
			ro.put("customTableUncheckedData", customTableUncheckedData);
		}
		
		// Runs the full filter only to count rows, so the pager total matches what
		// getProcessListTableData pages through.
		List<PALRepositoryModel> palList = getFilteredPalRepositoryList(wsId, teamId, category, 
				searchInput, levelValue, tableFilter, customFilter);
		int totalCount = palList.size();
		ro.put("totalCount", totalCount);
		
		return ro.toString();
	}
	
	/**
	 * 获取所有子级部门
	 * @param deptId
	 * @param result
	 */
	private void getAllSubDepartments(String deptId, List<DepartmentModel> result) {
		// Depth-first: each sub-department is appended before its own descendants; a null or empty
		// child list ends that branch.
		List<DepartmentModel> subModels = SDK.getORGAPI().getSubDepartments(deptId);
		if(subModels != null && subModels.size() > 0) {
			for (DepartmentModel model : subModels) {
				result.add(model);
				getAllSubDepartments(model.getId(), result);
			}
		}
	}
	
	/**
	 * 根据筛选条件 获取流程清单列表数据
	 * @param wsId
	 * @param category
	 * @param searchInput
	 * @param levelValue
	 * @param tableFilter
	 * @param customFilter
	 * @return
	 */
	private List<PALRepositoryModel> getFilteredPalRepositoryList(String wsId, String teamId, String category, 
			String searchInput, String levelValue, String tableFilter, String customFilter) {
		
		// Both filter strings must be JSON objects; customFilter must contain all four arrays,
		// because a missing one gives a null array and the size calls below throw.
		JSONObject tableFilterObj = JSONObject.parseObject(tableFilter);
		List<String> typeList = new ArrayList<String>();
		// Type and status keys are optional; an absent key leaves an empty list, which disables
		// that filter.
		if(tableFilterObj.containsKey("type")) {
			typeList = JSONArray.parseArray(tableFilterObj.getString("type"), String.class);
		}
		List<String> statusList = new ArrayList<String>();
		if(tableFilterObj.containsKey("status")) {
			statusList = JSONArray.parseArray(tableFilterObj.getString("status"), String.class);
		}
		
		JSONObject customFilterObj = JSONObject.parseObject(customFilter);
		JSONArray frameworkSearchInput1Arr = customFilterObj.getJSONArray("frameworkSearchInput1Arr");
		JSONArray frameworkSearchInput2Arr = customFilterObj.getJSONArray("frameworkSearchInput2Arr");
		JSONArray frameworkSearchInput3Arr = customFilterObj.getJSONArray("frameworkSearchInput3Arr");
		JSONArray issuingDepartmentArr = customFilterObj.getJSONArray("issuingDepartmentArr");
		
		Set<String> l1Set = new HashSet<String>();
		Set<String> l2Set = new HashSet<String>();
		Set<String> l3Set = new HashSet<String>();
		Set<String> deptSet = new HashSet<String>();
		
		//存在隐患，可能新产生的流程名称已后缀数字，通过数字进行截取，造成数据出入
		for(int i = 0; i < frameworkSearchInput1Arr.size(); i++) {
			l1Set.add(this.handleCustomFilterName(frameworkSearchInput1Arr.getJSONObject(i).getString("name")));
		}
		for(int i = 0; i < frameworkSearchInput2Arr.size(); i++) {
			l2Set.add(this.handleCustomFilterName(frameworkSearchInput2Arr.getJSONObject(i).getString("name")));
		}
		for(int i = 0; i < frameworkSearchInput3Arr.size(); i++) {
			l3Set.add(this.handleCustomFilterName(frameworkSearchInput3Arr.getJSONObject(i).getString("name")));
		}
	
		// Each chosen issuing department is widened to its whole subtree, so choosing D with
		// sub-departments E and F matches processes issued by D, E or F.
		for(int i = 0; i < issuingDepartmentArr.size(); i++) {
			String deptId = issuingDepartmentArr.getJSONObject(i).getString("id");
			deptSet.add(deptId);
			
			List<DepartmentModel> list = new ArrayList<DepartmentModel>();
			this.getAllSubDepartments(deptId, list);
			for (DepartmentModel model : list) {
				deptSet.add(model.getId());
			}
		}
		
		List<PALRepositoryModel> palList = new ArrayList<PALRepositoryModel>();
		Set<String> ids = new HashSet<String>();
		// Collects every model under the category into palList; ids is passed in as a working set
		// for that call.
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, category, palList, ids);
		
		//转化生成真正的级别数据
		for(int i = 0; i < palList.size(); i++) {
			// Replaces each model with its real-level model so the level filter below and the
			// level columns later use the normalised level.
			palList.set(i, ProcessListUtil.getRealLevelRepository(palList.get(i)));
		}
		
		//搜索清单数据
		List<PALRepositoryModel> tmpPalList = new ArrayList<PALRepositoryModel>();
		
		//获取处于选择级别的所有数据
		Set<String> levelSet = new HashSet<String>();
		// levelValue is a comma-separated list of level numbers compared as strings, e.g. "1,3"
		// keeps levels 1 and 3; empty pieces are skipped, an empty string disables the filter, and
		// null throws.
		String[] selectValueArr = levelValue.split(",");
		for(int i = 0; i < selectValueArr.length; i++) {
			if(UtilString.isEmpty(selectValueArr[i])){
				continue;
			}
			levelSet.add(selectValueArr[i]);
		}
		
		//权限
		Set<String> permVerIds = new  HashSet<String>();
		// Permission filtering applies only when a team is given; without teamId every model
		// passes this check.
		if(UtilString.isNotEmpty(teamId)) {
			permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, this._uc.getUID(), null, null);
		}
		
		for(PALRepositoryModel model : palList) {
			//搜索框
			if((!UtilString.isEmpty(searchInput) && !model.getName().toUpperCase().contains(searchInput.toUpperCase()))) {
				continue;
			}
			
			//级别选择
			if(levelSet.size() > 0 && !levelSet.contains(model.getLevel() + "")) {
				continue;
			}
			
			//筛选搜索框
			//类型
			if(typeList.size() > 0 && !typeList.contains(model.getMethodId())) {
				continue;
			}
			//状态
			if(statusList.size() > 0 && 
					((model.isPublish() && !statusList.contains("publish"))
							|| (model.isStop() && !statusList.contains("stop")) 
							|| (!statusList.contains("designer") && !model.isStop() && !model.isPublish()))) {
				continue;
			}
			
			//权限
			if(UtilString.isNotEmpty(teamId) && !permVerIds.contains(model.getVersionId())) {
				continue;
			}
			
			//自定义搜索框
			//框架L1
			if(l1Set.size() > 0 ) {
				// When a framework filter is active the model must have the property and its value
				// must be one of the normalised names; a missing property excludes the model.
				PALRepositoryPropertyModel l1PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L1");
				if(l1PropModel == null || !l1Set.contains(l1PropModel.getPropertyValue())){
					continue;
				}
			}
			//框架L2
			if(l2Set.size() > 0) {
				PALRepositoryPropertyModel l2PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L2");
				if(l2PropModel == null || !l2Set.contains(l2PropModel.getPropertyValue())){
					continue;
				}
			}
			//框架L3
			if(l3Set.size() > 0) {
				PALRepositoryPropertyModel l3PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L3");
				if(l3PropModel == null || !l3Set.contains(l3PropModel.getPropertyValue())){
					continue;
				}
			}
			
			//下级责任部门
			if(deptSet.size() > 0) {
				// Only file-level relations, those with an empty shape id, count; their relation
				// text is JSON whose id is checked against the widened department set, and a model
				// without any Issuing_department relation is excluded.
				List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getByFileId(model.getId(), "Issuing_department");
				if(list == null || list.size() == 0) {
					continue;
				}
				boolean flag = false;
				for(DesignerShapeRelationModel relation : list) {
					if(!UtilString.isEmpty(relation.getShapeId())) {
						continue;
					}
					JSONObject obj = JSONObject.parseObject(relation.getRelationShapeText());
					String id = obj.getString("id");
					if(deptSet.contains(id)) {
						flag = true;
						break;
					}
				}
				if(!flag) {
					continue;
				}
			}
			tmpPalList.add(model);
		}
		
		return tmpPalList;
	}
	
	/**
	 * 处理自定义筛选框里的流程名称
	 * @param name
	 * @return
	 */
	private String handleCustomFilterName(String name) {
		// A name without a dot is only trimmed. Otherwise the part up to and including the last
		// dot is removed, and so are as many further characters as the length of what
		// CreateOutputReportJob.getQuantity returns for the text after that dot. A null name
		// throws NullPointerException.
		String filterName = "";
		String prefix = name.substring(0 , name.lastIndexOf(".")+1);
		if(UtilString.isNotEmpty(prefix)) {
			String end = name.substring(name.lastIndexOf(".")+1);
			int len = Integer.valueOf(CreateOutputReportJob.getQuantity(end).length());
			filterName = name.substring(prefix.length() + len , name.length());
		}else {
			filterName = name;
		}
		
		return filterName.trim();
	}
	
	/**
	 * 设置列表表格默认固定列信息
	 * 
	 * @param category
	 * @return
	 */
	private LinkedHashMap<String, JSONObject> getDefaultFixedTableColumn(String category) {
		//表格默认固定列
		String columnType = "default";
		// Access-ordered map: get moves an entry to the end. getProcessListHeader calls get only
		// for ids it then excludes from its later iteration, so the entries it still lists keep
		// insertion order.
		LinkedHashMap<String, JSONObject> map = new LinkedHashMap<String, JSONObject>(16, 0.75f, true);
		
		// Only the "process" category has fixed columns; any other category returns an empty map.
		if("process".equals(category)) {
			
			map.put("no_serialNumber", getJsonObject("no_serialNumber", "no_serialNumber", 
					"序号", "序号", "78", "78", 
					false, columnType, "default"));
			map.put("no_default", getJsonObject("no_default", "no_default", 
					"编号", "编号", "100", "100", 
					false, columnType, "default"));
			map.put("name", getJsonObject("name", "name", 
					"流程名称", "流程名称", "250", "250", 
					false, columnType, "name"));
			// Type and status columns carry filter option lists; their values are what
			// getFilteredPalRepositoryList matches against tableFilter.type and
			// tableFilter.status.
			JSONObject typeObj = getJsonObject("type", "type", 
					"类型", "类型", "150", "150", 
					false, columnType, "selectType");
			typeObj.put("filters", getProcessCategoryFilters(category));
			map.put("type", typeObj);
			JSONObject statusObj = getJsonObject("status", "status", 
					"状态", "状态", "150", "150", 
					false, columnType, "selectStatus");
			statusObj.put("filters", getProcessStatusFilters());
			map.put("status", statusObj);
		}
		
		return map;
	}
	
	/**
	 * 获取所有的流程分类过滤器
	 * @param category
	 * @return
	 */
	private JSONArray getProcessCategoryFilters(String category) {
		// Lists the "default" method first, then every process method whose app is installed and
		// active; the id set holds only "default", so it keeps a method with that id from being
		// listed twice.
		JSONArray categoryArr = new JSONArray();
		Set<String> ids = new HashSet<String>();
		
		if("process".equals(category)) {
			ids.add("default");
			JSONObject object = new JSONObject();
			object.put("text", I18nRes.findValue("com.evvalio.apps.coe.pal", "default"));
			object.put("value", "default");
			categoryArr.add(object);
		}
		
		// Methods are read for the "process" category whatever category is passed.
		List<PALMethodModel> methodList = PALMethodCache.getPALMethodModelListByMethod("process");
		for(int i = 0; i < methodList.size(); i++) {
			PALMethodModel model = methodList.get(i);
			if(!ids.contains(model.getId()) && SDK.getAppAPI().isInstalled(model.getApp()) 
					&& SDK.getAppAPI().isActive(model.getApp())) {
				JSONObject object = new JSONObject();
				object.put("text", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getId()));
				object.put("value", model.getId());
				categoryArr.add(object);
			}
		}
		return categoryArr;
	}
	
	/**
	 * 获取流程清单列表的流程状态过滤器
	 * @return
	 */
	private JSONArray getProcessStatusFilters() {
		// Status options in the order published, stopped, designing; the values are the strings
		// tested by the status filter.
		JSONArray processStatusArr = new JSONArray();
		JSONObject object3 = new JSONObject();
		object3.put("text", "设计中");
		object3.put("value", "designer");
		JSONObject object1 = new JSONObject();
		object1.put("text", "已发布");
		object1.put("value", "publish");
		JSONObject object2 = new JSONObject();
		object2.put("text", "已停用");
		object2.put("value", "stop");
		processStatusArr.add(object1);
		processStatusArr.add(object2);
		processStatusArr.add(object3);
		return processStatusArr;
	}
	
	/**
	 * 设置列表表格扩展属性列信息
	 * 
	 * @param wsId
	 * @param category
	 * @return
	 */
	private List<JSONObject> getExtendAttrTableColumn(String wsId, String category) {
		// Gathers one column per attribute key across all methods of installed and active apps;
		// unused attributes are skipped, and when several methods share a key the first method's
		// title wins.
		List<PALMethodModel> methodList = PALMethodCache.getPALMethodModelListByMethod(category);
		List<JSONObject> result = new ArrayList<JSONObject>();
		Set<String> ids = new HashSet<String>();
		
		
		for(int i = 0; i < methodList.size(); i++) {
			PALMethodModel model = methodList.get(i);
			if(!SDK.getAppAPI().isInstalled(model.getApp()) || !SDK.getAppAPI().isActive(model.getApp())) {
				continue;
			}
			
			List<PALMethodAttributeModel> attrList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(
					wsId, model.getId(), true);
			
			for(PALMethodAttributeModel attr : attrList) {
				String id = attr.getKey();
				if(!attr.getUse() || ids.contains(id)) {
					continue;
				}
				ids.add(id);
				String name = attr.getNewTitle();
				String label = name;
				// The attribute key serves as prop and id, which is also the key used to read the
				// value from the model's properties when rows are built.
				String prop =  id ;
				String width = "150";
				String minWidth = "150";
				String columnType = "extendAttr";
				boolean showOverflow = false;
				JSONObject object1 = getJsonObject(prop, id, label, name, width, minWidth, 
						showOverflow, columnType, "default");
				result.add(object1);
			}
		}
		return result;
	}
	
	/**
	 * 根据传入参数返回JsonObject对象
	 * 
	 * @param prop
	 * @param id
	 * @param label
	 * @param name
	 * @param width
	 * @param minWidth
	 * @param showOverflow
	 * @param columnType
	 * @param dataType
	 * @return JsonObject对象
	 */
	private JSONObject getJsonObject(String prop, String id, String label, String name,
			String width, String minWidth, boolean showOverflow, String columnType, String dataType) {
        // Builds the single column descriptor shape used for default and extension columns, saved
        // configs and the export header.
        JSONObject result = new JSONObject();
        result.put("prop", prop);
        result.put("id", id);
        result.put("label", label);
        result.put("name", name);
        result.put("width", width);
        result.put("minWidth", minWidth);
        result.put("showOverflow", showOverflow);
        result.put("columnType", columnType);
        result.put("dataType", dataType);
        
        return result;
	}
	
	/**
	 * 获取流程清单表格数据
	 * @param wsId
	 * @param currentPage
	 * @param pageStep
	 * @param tableHead
	 * @param tableFilter
	 * @param customFilter
	 * @return
	 */
	public String getProcessListTableData(String wsId, String teamId, String searchInput, String levelValue,
			int currentPage, int pageStep, String tableHead, String tableFilter, String customFilter) {
		
		// Returns one page of rows whose keys follow the given header config; pages are
		// zero-based.
		String category = "process";
		ResponseObject ro = ResponseObject.newOkResponse();

		//获取符合条件的数据
		List<PALRepositoryModel> palList = getFilteredPalRepositoryList(wsId, teamId, category, 
				searchInput, levelValue, tableFilter, customFilter);
		
		//根据当前页以及每个页展示多少数量的规则 获取返回的数据
		int startPoint = 0;
		int endPoint = 0;
		// Page 0 or below starts at index 0. With 25 rows and pageStep 10, page 0 covers 0..9 and
		// page 2 covers 20..24; page 3 ends at 24 but starts at 30, so the loop adds nothing. An
		// empty list gives endPoint -1 and an empty page.
		if(currentPage <= 0) {
			endPoint = pageStep;
			endPoint = palList.size() >= endPoint ? endPoint-1 : palList.size()-1;
		}else {
			startPoint = currentPage * pageStep;
			endPoint = startPoint + pageStep;
			endPoint = palList.size() >= endPoint ? endPoint-1 : palList.size()-1;
		}
		List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
		for(int i = startPoint; i <= endPoint; i++) {
			tempList.add(palList.get(i));
		}
		
		//获取表格表头信息
		JSONArray headConfigs = JSONArray.parseArray(tableHead.toString());
		JSONArray result = new JSONArray();
		
		PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
		// All properties of the workspace are loaded once and filtered per model in memory.
		List<PALRepositoryPropertyModel> propertyModelList = propertyDao.queryByWsId(wsId);
		
		
		for(PALRepositoryModel model : tempList) {
			List<PALRepositoryPropertyModel> props = propertyModelList.stream().filter(prop -> prop.getPlId().equals(model.getId())).collect(Collectors.toList());
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId());
			obj.put("methodId", model.getMethodId());
			// Rows are marked as folders for the default method or for any method flagged as a
			// folder.
			obj.put("folder", "default".equals(model.getMethodId()) 
					|| (PALMethodCache.getPALMethodModelById(model.getMethodId()) != null && 
					PALMethodCache.getPALMethodModelById(model.getMethodId()).isFolder()));
			obj.put("version", VersionUtil.getVersionStrV(model.getVersion()));
			JSONObject extendAttrValObj= ProcessListUtil.getProcessLevelPropertyVal(model.getId(), model, props);
			JSONObject object = new JSONObject();
			
			// Each value is a JSON string holding key and value; this re-keys them by attribute
			// key so header ids can be looked up directly.
			Iterator iter = extendAttrValObj.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				JSONObject valueObj = JSONObject.parseObject(entry.getValue().toString());
				object.put(valueObj.getString("key"), valueObj.getString("value"));
			}
			extendAttrValObj = object;
			// Only columns named in tableHead get values; a column with any other columnType is
			// skipped, and a missing extension value becomes an empty string.
			for(int i = 0; i < headConfigs.size(); i++) {

				JSONObject config = headConfigs.getJSONObject(i);

				String propId = config.getString("id");
				//默认属性
				
				if("default".equals(config.getString("columnType"))) {
					obj.put(propId, getDefaultFixedValueById(propId, model.getId()));
				}
				//扩展属性
				if("extendAttr".equals(config.getString("columnType"))) {
					String val = "";
					if(extendAttrValObj.containsKey(propId)) {
						val = extendAttrValObj.getString(propId);
					}
					obj.put(propId, val);
				}
			}
			result.add(obj);
		}
		
		ro.put("data", result);
		
		return ro.toString();
	}
	
	/**
	 * 根据固定ID获取默认固定表格内容数值
	 * @param propId
	 * @return
	 */
	private String getDefaultFixedValueById(String propId, String uuid) {
		// Reads the model from the repository cache by id. Ids not listed here, such as
		// no_serialNumber, give an empty string; the model is read for name, type, status, desc,
		// input and output, so those need it in the cache.
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		
		switch (propId) {
		case "no_default":
			return getPalRepositoryStandardNo(uuid);
		case "name":
			return model.getName();
		case "type":
			return I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId());
		case "status":
			// Status precedence is approval, then published, then stopped; anything else counts as
			// designing.
			if (model.isApproval())
				return "审核中";
			if (model.isPublish())
				return "已发布";
			if (model.isStop())
				return "已停用";
			return "设计中";
		case "dutyDept":
			return CoeProcessLevelUtil.getDutyDeptByPalId(uuid);
		case "dutyUser":
			return CoeProcessLevelUtil.getDutyPersonByPalId(uuid);
		case "desc":
			return model.getDesc().replace("\n", " ");
		case "input":
			return model.getInput();
		case "output":
			return model.getOutput();
		}
		
		return "";
	}
	
	/**
	 * 根据流程ID获取流程标准编号
	 * @param uuid
	 * @return
	 */
	private String getPalRepositoryStandardNo(String uuid) {
		// Builds a dotted number from order indexes up the parent chain: a root with index 2, its
		// child 1 and grandchild 3 give "2.1.3". A parent id shorter than 36 characters ends the
		// chain as a root marker, and an unknown model gives an empty string.
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if(model != null) {
			int orderIndex = model.getOrderIndex();
			//逐级拼接父级的排序号，生成标准编号
			Set<String> pids = new HashSet<String>();
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(orderIndex);
			String pid = model.getParentId();
			// The visited set ends the loop on a cycle, and also when a parent is missing from the
			// cache, since pid then stays the same and is already in the set.
			while (pid.length() >= 36 && !pids.contains(pid)) {
				pids.add(pid);
				PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
				if(parentModel != null) {
					sBuilder.insert(0, (parentModel.getOrderIndex() + "."));
					pid = parentModel.getParentId();
				}
			}
			
			return sBuilder.toString();
		}
		
		return "";
	}
	
	/**
	 * 保存流程清单列表表头自定义的配置
	 * @param wsId
	 * @param customTableCheckedData
	 * @return
	 */
	public String saveProcessListConfig(String wsId, String customTableCheckedData) {
		// Replaces the workspace's saved column list with the parsed array and records the current
		// user as creator.
		ProcessListConfigModel model = new ProcessListConfigModel();
		model.setWsId(wsId);
		model.setCustomColumns(JSONArray.parseArray(customTableCheckedData));
		model.setCreateUser(this._uc.getUID());
		ProcessListConfigCache.getCache().update(model);
		
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	/**
	 * 获取导出流程清单执行记录
	 * @param wsId
	 * @return
	 */
	public String getProcessListExportLog(String wsId) {
		List<ExportLogVo> result = new ArrayList<ExportLogVo>();
		
		// Only the current user's export records for this workspace are listed, newest update
		// first.
		Iterator<ProcessListExportModel> iterator = ExportLogDataCache.getByWsIdAndUserId(wsId, this._uc.getUID());
		while(iterator.hasNext()) {
			ProcessListExportModel exportModel = iterator.next();
			ExportLogVo exportLogVo = transformModelToVo(exportModel);
			result.add(exportLogVo);
		}
		result = result.stream().sorted(Comparator.comparing(ExportLogVo::getUpdateTime, Comparator.reverseOrder())).collect(Collectors.toList());
		
		//判断所有的执行是否完成，如果完成则后面不会再发请求获取执行状态，不再展示执行状态更新图标
		boolean isAllComplate = result.stream().allMatch(exportLogVo -> exportLogVo.getStatus() == ProcessListConstant.EXPORT_COMPLATE_STATUS_CODE );
		
		//获取执行中的列表，用于后续查询执行状态
		List<String> executeIdList = result.stream().filter(exportLogVo -> exportLogVo.getStatus() == ProcessListConstant.EXPORT_EXECUTING_STATUS_CODE)
				.map(exportLogVo -> exportLogVo.getId()).collect(Collectors.toList());
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("isAllComplate", isAllComplate);
		ro.put("exportList", result);
		ro.put("executeIdList", executeIdList);
		
		return ro.toString();
	}
	
	/**
	 * 获取指定导出记录的执行状态
	 * @param wsId
	 * @param exportIds
	 * @return
	 */
	public String getExportExecutingStatusList(String wsId, String exportIds) {
		// Returns an error response when either argument is empty; exportIds must be a JSON array.
		if(UtilString.isEmpty(exportIds) || UtilString.isEmpty(wsId)) {
			return ResponseObject.newErrResponse("参数异常").toString();
		}
		JSONArray exportIdArr = JSONArray.parseArray(exportIds);
		
		// 当前用户在该空间下的导出记录
		Set<String> ownExportIds = new HashSet<String>();
		Iterator<ProcessListExportModel> ownIterator = ExportLogDataCache.getByWsIdAndUserId(wsId, this._uc.getUID());
		while(ownIterator.hasNext()) {
			ownExportIds.add(String.valueOf(ownIterator.next().getId()));
		}
		
		// 获取缓存中的最新导出记录数据
		List<ExportLogVo> result = exportIdArr.stream().filter(exportId -> exportId != null && ownExportIds.contains(exportId.toString())).map(exportId -> {
			ProcessListExportModel exportModel = (ProcessListExportModel) ExportLogDataCache.getCache().get(exportId.toString());
			return transformModelToVo(exportModel);
		}).collect(Collectors.toList());
		result = result.stream().sorted(Comparator.comparing(ExportLogVo::getUpdateTime, Comparator.reverseOrder())).collect(Collectors.toList());
		
		//判断所有的执行是否完成，如果完成则后面不会再发请求获取执行状态，不再展示执行状态更新图标
		boolean isAllComplate = result.stream().allMatch(exportLogVo -> exportLogVo.getStatus() == ProcessListConstant.EXPORT_COMPLATE_STATUS_CODE );
		
		//获取执行中的列表，用于后续查询执行状态
		List<String> executeIdList = result.stream().filter(exportLogVo -> exportLogVo.getStatus() == ProcessListConstant.EXPORT_EXECUTING_STATUS_CODE)
				.map(exportLogVo -> exportLogVo.getId()).collect(Collectors.toList());
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("isAllComplate", isAllComplate);
		ro.put("exportList", result);
		ro.put("executeIdList", executeIdList);
		
		return ro.toString();
	}
	
	/**
	 * 导出数据模型转展示数据模型
	 * @param exportModel
	 * @return
	 */
	private ExportLogVo transformModelToVo(ProcessListExportModel exportModel) {
		// Any status other than executing or complete is shown as failed; a download URL is built
		// only for complete exports, from a DC context bound to the current session.
		String statusText = "";
		String downloadUrl = "";
		if(exportModel.getStatus() == ProcessListConstant.EXPORT_EXECUTING_STATUS_CODE) {
			statusText = "生成中";
		}else if(exportModel.getStatus() == ProcessListConstant.EXPORT_COMPLATE_STATUS_CODE) {
			statusText = "已完成";
			DCContext dcContext = ExportAPIManager.getInstance().buildExportDCContext(this._uc, exportModel.getId(), exportModel.getFileName());
			dcContext.setSession(this._uc);
			downloadUrl = dcContext.getDownloadURL();
		}else {
			statusText = "失败";
		}
		
		return new ExportLogVo(exportModel.getId(), exportModel.getFileName(), exportModel.getStatus(),
				statusText, exportModel.getProgress(), exportModel.getErrInfo(), downloadUrl,
				UtilDate.dateFormat(exportModel.getCreateTime()), UtilDate.datetimeFormat2(exportModel.getUpdateTime()));
	}
	
	/**
	 * 
	 * 流程清单导出文档按钮点击后的执行
	 * @Title processListExportExcel   
	 * @param: @param wsId
	 * @param: @param searchInput
	 * @param: @param levelValue
	 * @param: @param tableFilter
	 * @param: @param customFilter
	 * @param: @return   
	 * @return: String     
	 */
	public String processListExportExcel(String wsId, String teamId, String searchInput, String levelValue, 
			String tableFilter, String customFilter) {
		// Filters are packed into one object so the background thread sees the values captured at
		// request time.
		JSONObject conditions = new JSONObject();
		conditions.put("searchInput", searchInput);
		conditions.put("levelValue", levelValue);
		conditions.put("tableFilter", tableFilter);
		conditions.put("customFilter", customFilter);
		
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(I18nRes.findValue("com.evvalio.apps.coe.pal.processlist", "流程清单"));
		short rowIndex = 0;
		
		ExportAPIManager exportAPIManager = ExportAPIManager.getInstance();
		ProcessListExportModel exportModel = null;
		Timestamp createTime = UtilDate.parseTsFromDateTime(UtilDate.datetimeFormat(new Date()));
		// Creates the file name and the initial export record first; any exception leaves
		// exportModel null, so the request returns an error and no thread starts.
		try {
			String fileName = exportAPIManager.buildFileName(this._uc, createTime);
			exportModel = exportAPIManager.saveExportInitInfo(wsId, this._uc.getUID(), fileName, createTime);
		}catch(Exception e) {
			if(exportModel == null) {
				return ResponseObject.newErrResponse("导出记录数据初始化失败").toString();
			}
		}
		// Copied into a local that is never reassigned, because the lambda below can capture only
		// effectively final variables.
		ProcessListExportModel tempModel = exportModel;
		// The workbook is built on a new thread and the request returns at once; progress and
		// completion are reported through the export record.
		new Thread(() -> this.exportSheetData2(wb, sheet, rowIndex, (short)0, wsId, teamId, conditions, tempModel)).start();
		
		ResponseObject ro = ResponseObject.newOkResponse("文档生成中，后续可以在历史记录中查看");
		return ro.toString();
	}

	/**
	 * 流程清单导出(文档增加样式导出)
	 * 
	 * @param wb
	 *            工作簿
	 * @param sheet
	 *            sheet
	 * @param rowIndex
	 *            行序号
	 * @param columnIndex
	 *            列序号
	 * @param wsId
	 *            空间id
	 */
	private void exportSheetData2(HSSFWorkbook wb, HSSFSheet sheet, int rowIndex, short columnIndex, String wsId, String teamId, 
			JSONObject conditions, ProcessListExportModel exportModel) {
		// Writes the filtered models into the sheet: title rows, header row, one row per model,
		// then the level-cell merges, and finally hands the workbook to ExportAPIManager. Column
		// layout for maxLevel M: 0 type, 1..M level name, M+1 spacer, M+2 model name, M+3 version,
		// then the configured columns with a parent-name column after status.
		long s1 = System.currentTimeMillis();
		HSSFRow row;
		HSSFCell cell;
		HSSFFont font = wb.createFont();
		HSSFCellStyle styleHead = wb.createCellStyle();
		styleHead.setFillForegroundColor(HSSFColor.BLUE_GREY.index);
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleHead.setBorderBottom(BorderStyle.THIN);// 下边框
		styleHead.setBottomBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderLeft(BorderStyle.THIN);// 左边框
		styleHead.setLeftBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderRight(BorderStyle.THIN);// 右边框
		styleHead.setRightBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderTop(BorderStyle.THIN);// 上边框
		styleHead.setTopBorderColor(HSSFColor.BLACK.index);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		font.setBold(true);
		font.setColor(HSSFColor.WHITE.index);
		styleHead.setFont(font);
		
		//搜索条件
		String category = "process";
		String searchInput = conditions.getString("searchInput");
		String levelValue = conditions.getString("levelValue");
		String tableFilter = conditions.getString("tableFilter");
		String customFilter = conditions.getString("customFilter");
		//获取符合条件的数据
		List<PALRepositoryModel> palList = getFilteredPalRepositoryList(wsId, teamId, category, 
				searchInput, levelValue, tableFilter, customFilter);
		long e1 = System.currentTimeMillis();
		ConsolePrinter.info("计算符合筛选条件的模型数据时间： "+(e1-s1));

		long s2 = System.currentTimeMillis();
		// Configured columns minus default columns whose id is in tempSet, since name and type are
		// already written in the fixed columns.
		JSONArray tableHeadConfigArr = this.getProcessListTableHeaderData(wsId, category);
		JSONArray tempArr = new JSONArray();
		Set<String> tempSet = new HashSet<String>();
		tempSet.add("no");// 序号
		tempSet.add("name"); // 流程名称
		tempSet.add("type"); // 流程分类
		for(int i = 0; i < tableHeadConfigArr.size();i++){
			JSONObject obj = tableHeadConfigArr.getJSONObject(i);
			if(!"default".equals(obj.getString("columnType")) || !tempSet.contains(obj.getString("id"))){
				tempArr.add(obj);
			}
		}
		ConsolePrinter.info("流程清单扩展列信息["+tempArr.toJSONString()+"]");
		int maxLevel = this.getMaxLevelByList(palList);
		// Header labels follow the same layout as the data rows, so both must change together.
		List<String> excelTableHeadList = this.getExcelTableHeadData(wsId, palList, maxLevel, tempArr);
		ConsolePrinter.info("流程清单表头信息 "+excelTableHeadList.toString().replaceAll("\n", ""));
		
		short column = columnIndex;
		// 获取表头行序号
		rowIndex = getExcelHeader(wb, sheet, rowIndex, column, excelTableHeadList, wsId);
		// 获取表头数据序号
		row = sheet.createRow(rowIndex);
		// POI widths are in 1/256 of a character; with M = 3, column 0 is 4000, 1 to 3 are 1500, 4
		// (spacer) is 9200, 5 (model name) is 8000, and the rest 4000.
		for (int i = 0; i < excelTableHeadList.size(); i++) {
			cell = row.createCell(column);
			String val = excelTableHeadList.get(i);
			// 设置表头的列宽
			if (i == 0) {
				sheet.setColumnWidth(column, 4000);
			} else if (i <= maxLevel) {
				sheet.setColumnWidth(column, 1500);
			} else if (i == maxLevel + 1) {
				sheet.setColumnWidth(column, 9200);
			} else if (i == maxLevel + 2) {
				sheet.setColumnWidth(column, 8000);
			} else {
				sheet.setColumnWidth(column, 4000);
			}
			cell.setCellValue(new HSSFRichTextString(val));
			cell.setCellStyle(styleHead);
			column++;
		}
		// Freezes the type column and the first three rows, the two title rows plus the header.
		sheet.createFreezePane(1, 3);
		long e2 = System.currentTimeMillis();
		ConsolePrinter.info("处理表头数据时间： "+(e2-s2));
		
		// Maps a running count to {row, first column, last column} for the level-cell merges
		// applied after all rows are written.
		Map columMap = new HashMap();
		int count = 0;
		HSSFCellStyle styleData = wb.createCellStyle();
		styleData.setBorderBottom(BorderStyle.THIN);// 下边框
		styleData.setBottomBorderColor(HSSFColor.BLACK.index);
		styleData.setBorderLeft(BorderStyle.THIN);// 左边框
		styleData.setLeftBorderColor(HSSFColor.BLACK.index);
		styleData.setBorderRight(BorderStyle.THIN);// 右边框
		styleData.setRightBorderColor(HSSFColor.BLACK.index);
		styleData.setBorderTop(BorderStyle.THIN);// 上边框
		styleData.setTopBorderColor(HSSFColor.BLACK.index);
		
		PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
		List<PALRepositoryPropertyModel> propertyModelList = propertyDao.queryByWsId(wsId);
		
		long s31 = System.currentTimeMillis();
		List<Long> tempLongList = new ArrayList<Long>();
		
		int size = palList.size();
		
		// Row indexes at which progress is reported: with 100 models, 5%, 10%, 30% and 70% fire at
		// rows 5, 10, 30 and 70. With 5 models the counts are 0, 0, 1, 3, so key 0 is overwritten
		// and only 10%, 30% and 70% fire.
		int stage1DataCount = (int) (size * 0.05);
		int stage2DataCount = (int) (size * 0.1);
		int stage3DataCount = (int) (size * 0.3);
		int stage4DataCount = (int) (size * 0.7);
		Map<Integer, Integer> progressStageMap = new HashMap<Integer, Integer>();
		progressStageMap.put(stage1DataCount, 5);
		progressStageMap.put(stage2DataCount, 10);
		progressStageMap.put(stage3DataCount, 30);
		progressStageMap.put(stage4DataCount, 70);
		
		ConsolePrinter.info("流程清单文档开始导出");
		boolean hasRowErr = false;
		for (int i = 0; i < palList.size(); i++) {
			try {
				if(progressStageMap.containsKey(i)) {
					ExportAPIManager.getInstance().updateProgressInfo(exportModel.getId(), progressStageMap.get(i));
					ConsolePrinter.info("流程清单导出当前进度 "+progressStageMap.get(i) + "%");
				}
				
				PALRepositoryModel model = palList.get(i);
				rowIndex = rowIndex + 1;
				row = sheet.createRow(rowIndex);
				short col = getExcelColor(model.getColor());
				if (col > 0) {
					styleData.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					styleData.setFillForegroundColor(col);
				}
				int cellIndex = 0;
				cell = row.createCell(cellIndex);
				// Column 0 holds the translated method name, looked up again in the processlist
				// resource bundle.
				String cellValue = getDefaultFixedValueById("type", model.getId());
				cell.setCellValue(I18nRes.findValue("com.evvalio.apps.coe.pal.processlist", cellValue.trim()));
				
				// 其他编号和名称列
				int level = model.getLevel();
				// The name goes in the column equal to the model's level and is merged through the
				// spacer column; levels above 1 are prefixed with the standard number, e.g. level
				// 2 gives "2.1 Name".
				HSSFCell levelCell = row.createCell(level);
				String levelCellValue = "";
				
				if(level <= 1) {
					levelCellValue = model.getName();
				}else {
					levelCellValue = getDefaultFixedValueById("no_default", model.getId()) + " " + model.getName();
				}

				levelCell.setCellValue(levelCellValue);
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				map.put(0, rowIndex);
				map.put(1, levelCell.getColumnIndex());
				map.put(2, maxLevel + 1);
				columMap.put(count, map);
				count = count + 1;
				
				// Skips the level and spacer columns, so the model name lands at M + 2.
				cellIndex = cellIndex + maxLevel + 1;
				cellIndex = cellIndex + 1;
				
				//模型名称列
				HSSFCell modelNameCell = row.createCell(cellIndex);
				modelNameCell.setCellValue(model.getName());
				
				//版本列
				String versionCellVar = VersionUtil.getVersionStrV(model.getVersion());
				// For a model linked to a BPM process definition, the version shown is the last
				// version in the definition's version list whose linked repository model is in
				// use; otherwise the model's own version is shown.
				boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(model.getId(), true); 
				if(isCorrelateBpms) {
					String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(model.getId(), true);
					String appId = ProcessDefCache.getInstance().get(processDefId).getAppId();
					List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefId);
					for (ProcessDefinition processDefinition : versionList) {
						String plId = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(processDefinition.getId());
						if(UtilString.isEmpty(plId)) {
							continue;
						}
						PALRepositoryModel m = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
						if(!m.isUse()) {
							continue;
						}
						
						versionCellVar = VersionUtil.getVersionStrV(processDefinition.getVersionNo());
					}
				}
				cellIndex = cellIndex + 1;
				HSSFCell versionCell = row.createCell(cellIndex);
				versionCell.setCellValue(versionCellVar);
				
				long s51 = System.currentTimeMillis();
				// Extension values are computed only when at least one configured column is an
				// extension attribute.
				boolean extendAttr = false;
				for (int j = 0; j < tempArr.size(); j++) {
					JSONObject object = tempArr.getJSONObject(j);
					if ("extendAttr".equals(object.getString("columnType"))) {
						extendAttr = true;
					}
				}
				//模型扩展属性
				JSONObject extendAttrValObj= new JSONObject();
				List<PALRepositoryPropertyModel> props = propertyModelList.stream().filter(prop -> prop.getPlId().equals(model.getId())).collect(Collectors.toList());
				if (extendAttr && null != model) {
					try {
						// A failure reading this model's properties is logged and the row
						// continues with empty extension values.
						extendAttrValObj = ProcessListUtil.getProcessLevelPropertyVal(model.getId(), model, props);
					} catch (Exception e) {
						System.err.println("清单无法导出的模型ID：" + model.getId());
					}
				}
				Iterator iter = extendAttrValObj.entrySet().iterator();
				JSONObject object = new JSONObject();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					JSONObject valueObj = JSONObject.parseObject(entry.getValue().toString());
					object.put(valueObj.getString("key"), valueObj.getString("value"));
				}
				extendAttrValObj = object;
				
				// 设置导出值，扩展属性从extendAttrValObj中取值
				int parentNameCellIndex = 0;
				// Configured columns start at M + 4; after the status column one extra column is
				// skipped and filled with the parent name below, matching the header order.
				for (int j = 0; j < tempArr.size(); j++) {
					cellIndex = cellIndex + 1;
					HSSFCell attrCell = row.createCell(cellIndex);
					String attrCellValue = "";
					JSONObject config = tempArr.getJSONObject(j);
					
					String propId = config.getString("id");
					//状态列的下一列用来放上级名称
					if("status".equals(propId)){
						cellIndex = cellIndex +1;
						parentNameCellIndex = cellIndex;
					}
					// 默认属性
					if ("default".equals(config.getString("columnType"))) {
						attrCellValue = getDefaultFixedValueById(propId, model.getId());
					}

					// 扩展属性
					if ("extendAttr".equals(config.getString("columnType"))) {
						if(extendAttrValObj.containsKey(propId)) {
							attrCellValue = extendAttrValObj.getString(propId);
						}
					}
					attrCell.setCellValue(attrCellValue);
				}
				
				long e5 = System.currentTimeMillis();
				tempLongList.add(e5-s51);
				
				//上级名称列
				HSSFCell attrCell = row.createCell(parentNameCellIndex);
				// A parent id shorter than 36 characters is a root marker translated through the
				// resource bundle; otherwise the parent model's name is read from the cache.
				String parentName = model.getParentId().length() < 36 ? I18nRes.findValue("com.evvalio.apps.coe.pal", model.getParentId()) : 
					((PALRepositoryModel) PALRepositoryCache.getCache().get(model.getParentId())).getName();
				attrCell.setCellValue(parentName);
				
				// Creates any missing cells up to the last used column so every cell in the row
				// gets the border style.
				for (int j = 0; j <= cellIndex; j++) {
					HSSFCell tempCell = row.getCell(j);
					if (tempCell == null) {
						tempCell = row.createCell(j);
					}
					tempCell.setCellStyle(styleData);
				}
			}catch(Exception e) {
				ConsolePrinter.info("流程清单导出文档生成中异常信息 "+e.getMessage());
				ConsolePrinter.info("流程清单导出文档生成中异常 模型ID "+palList.get(i).getId());
				ExportAPIManager.getInstance().updateExportStatusAndErrInfo(exportModel.getId(), ProcessListConstant.EXPORT_ERR_STATUS_CODE, "数据异常");
				hasRowErr = true;
			}
		}
		
		double d = tempLongList.stream().mapToLong(Long::longValue).average().orElse(0);
		ConsolePrinter.info("扩展属性处理平均时长： "+d);
		long e3 = System.currentTimeMillis();
		ConsolePrinter.info("处理模型数据--非合并时间： "+(e3-s31));
		
		//合并
		long s41 = System.currentTimeMillis();
		// Merges each level name cell across to the spacer column in its row.
		if (columMap.size() > 0) {
			for (int i = 0; i < columMap.size(); i++) {
				Map data = (Map) columMap.get(i);
				if (data.size() > 0) {
					int rowindex = (Integer) data.get(0);
					int fromColumnIndex = (Integer) data.get(1);
					int toColumnIndex = (Integer) data.get(2);
					if(rowindex >= 0) {
						CellRangeAddress region = new CellRangeAddress((short) rowindex, (short) rowindex, (short)fromColumnIndex,(short)toColumnIndex);
						sheet.addMergedRegion(region);
					}
				}
			}
		}
		long e4 = System.currentTimeMillis();
		ConsolePrinter.info("处理模型数据--合并时间  "+(e4-s41));
		
		//保存执行结果
		if (!hasRowErr) {
			ExportAPIManager.getInstance().updateExportStatusAndProgressInfo(exportModel.getId(), ProcessListConstant.EXPORT_COMPLATE_STATUS_CODE, 100);
		}
		ConsolePrinter.info("流程清单导出当前进度 100%");
		//生成流程清单文档出来后续的步骤
		ExportAPIManager.getInstance().exportComplateAfter(this._uc, exportModel, wb);
		
		ConsolePrinter.info("流程清单写入文档完毕");
	}
	
	/**
	 * 获取表格中最大的级别
	 * @param palList
	 * @return
	 */
	private int getMaxLevelByList(List<PALRepositoryModel> palList) {
		// Deepest level in the list, or 0 for an empty list.
		int maxLevel = 0;
		
		for(PALRepositoryModel model : palList) {
			maxLevel = model.getLevel() > maxLevel ? model.getLevel() : maxLevel;
		}
		
		return maxLevel;
	}
	
	/**
	 * 获取导出流程清单的表头数据
	 * @param wsId
	 * @param palList
	 * @return
	 */
	private List<String> getExcelTableHeadData(String wsId, List<PALRepositoryModel> palList, int maxLevel, JSONArray tableHeadConfigArr){
		// Label order must match the column layout in exportSheetData2: type, one label per level
		// 1..M, an empty spacer, model name, version, then the configured column names with a
		// parent-name label inserted after status.
		List<String> result = new ArrayList<String>();
		
		//各个级别列
		for(int i = 0; i <= maxLevel; i++) {
			if(i==0){
				result.add(this.getExcelTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "流程分类")));
			}else{
				result.add("\n"+I18nRes.findValue("com.evvalio.apps.coe.pal",com.evvalio.apps.coe.pal.pal.repository.util.Number2ChineseNumUtil.convertChineseStr(String.valueOf(i)))+this.getExcelTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal","级流程")));
			}
		}
		//其他名称列
		result.add("");
		result.add("模型名称");
		result.add("版本号");
		
		//默认字段 + 扩展字段
		for(int i = 0; i < tableHeadConfigArr.size(); i++) {
			result.add(tableHeadConfigArr.getJSONObject(i).getString("name"));
			if("status".equals(tableHeadConfigArr.getJSONObject(i).getString("id"))){
				result.add("上级名称");//把上级名称放到状态的后面
			}
		}
		
		return result;
	}
	
	/**
	 * 用于导出流程清单时表头标题转化
	 * @param title
	 * @return
	 */
	private String getExcelTitleName(String title) {
		// For any language other than English, each character is put on its own line so the header
		// reads vertically, e.g. two characters become "X\nY\n"; English titles are returned
		// unchanged.
		if(I18nRes.getUserLanguage().equals("en")) {
			return title;
		}
		StringBuffer sb = new StringBuffer();
		String[] split = title.split("");
		for(int i=0; i < split.length; i++){
			sb.append(split[i]+"\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * 获取当前设置的流程表头信息，若没有设置则获取默认表头信息
	 * @param wsId
	 * @param category
	 * @return
	 */
	private JSONArray getProcessListTableHeaderData(String wsId, String category) {
		// Gives the columns the export uses: the default fixed columns when nothing is saved,
		// otherwise the saved columns in saved order. Extension columns whose attribute no longer
		// exists are dropped, and fixed columns are kept exactly as saved rather than replaced by
		// the current defaults.
		JSONArray result = new JSONArray();
		
		ProcessListConfigModel configModel = (ProcessListConfigModel) ProcessListConfigCache.getCache().get(wsId);
		if(configModel == null || configModel.getCustomColumns() == null || configModel.getCustomColumns().isEmpty()) {
			LinkedHashMap<String, JSONObject> defaultTableColumnMap = this.getDefaultFixedTableColumn(category);
			for (Map.Entry<String, JSONObject> entry :  defaultTableColumnMap.entrySet()) {
				result.add(entry.getValue());
			}
		}else {
			List<JSONObject> list = this.getExtendAttrTableColumn(wsId, category);
			JSONArray customColumns = configModel.getCustomColumns();
			
			LinkedHashMap<String, JSONObject> extendAttrMap = new LinkedHashMap<String, JSONObject>(16, 0.75f, true);
			for (JSONObject obj : list) {
				extendAttrMap.put(obj.getString("id"), obj);
			}
			
			for(int i = 0; i < customColumns.size(); i++) {
				JSONObject obj = customColumns.getJSONObject(i);
				String columnType = obj.getString("columnType");
				String id = obj.getString("id");
				
				if("extendAttr".equals(columnType)) {
					if(extendAttrMap.containsKey(id)) {
						result.add(obj);
					}
				}else {
					result.add(obj);
				}
			}
		}
		
		return result;
	}

}
