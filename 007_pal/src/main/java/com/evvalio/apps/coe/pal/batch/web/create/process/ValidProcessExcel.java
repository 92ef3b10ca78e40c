/*
 * Validates an uploaded .xlsx process list before a batch import. checkProcessList opens the
 * category's sheet and reads its title row, checkTitleRow checks the fixed and extension column
 * titles, and checkData sorts every data row into a group. Rows are first filtered for blank key
 * fields and in-sheet duplicates, then matched by name, parent name and type against the latest
 * repository entries, and the rest become new entries with fresh ids. getChildrenModels then walks
 * down from the category root by parent name to give each entry a path, and only rows reached this
 * way get per-cell validation; all rows come back in row order with summary counts.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.util.POIUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.model.ExcelRowModel;
import com.evvalio.apps.coe.pal.batch.web.create.process.model.RepositoryInfoModel;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.Valid;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.ValidName;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.ValidType;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type.ValidAwsOrg;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type.ValidRelation;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type.ValidSelect;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type.ValidString;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Fields hold only the user context and the error heading, and neither is changed after
 * construction, so no per-upload state is kept between calls.
 */
public class ValidProcessExcel {
	
	private UserContext uc;
	
	/**
	 * HTML heading placed in front of every failure message built here; the messages are HTML
	 * fragments, which is why titles embedded in them pass through escapeHtml.
	 */
	private String errMsg = "<font size=\"5\">校验失败</font><br><br>";

	public ValidProcessExcel(UserContext uc) {
		this.uc = uc;
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities so a title shows as text inside
	 * the HTML messages; & goes first so the entities added by later replacements are not escaped
	 * again. Returns null for null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Fails early when the workbook cannot be opened, the category's sheet is missing, or the
	 * first row yields no titles, and returns checkTitleRow's error unchanged if the titles are
	 * rejected. On success the response's data holds titleRow, the title list, and data,
	 * checkData's classification object.
	 */
	public ResponseObject checkProcessList(File file, String wsId, String methodCategory) {
		XSSFWorkbook wb = POIUtil.getWorkbook(file);
		if (wb == null) return ResponseObject.newErrResponse("获取上传文件失败");
		
		// The sheet is looked up by a name derived from the method category, so a workbook built
		// for another category fails here.
		String sheetName = ProcessUtil.getModelListName(methodCategory);
		XSSFSheet sheet = wb.getSheet(sheetName);
		if (sheet == null) {
			return ResponseObject.newErrResponse(errMsg + "上传文件中【" + sheetName + "】工作表不存在");
		}
		
		List<String> titleList = new LinkedList<>();
		
		XSSFRow titleRow = sheet.getRow(0);
		if (titleRow == null) return ResponseObject.newErrResponse(errMsg + "上传文件工作表中首行为标题行，不能为空，请调整");
		
		int cellNum = titleRow.getLastCellNum();
		
		// Titles are read left to right and stop at the first missing or empty cell; e.g. titles
		// in columns A, B, C and E give a three-entry list and column E is never read.
		for (int i = 0; i < cellNum; i++) {
			XSSFCell titleCell = titleRow.getCell(i);
			if (titleCell == null) break;
			String title = titleCell.getStringCellValue();
			if (UtilString.isEmpty(title)) break;
			titleList.add(title);
		}
		
		if (titleList.size() == 0) return ResponseObject.newErrResponse(errMsg + "上传文件工作表中首行为标题行，不能为空，请调整");
		
		ResponseObject checkTitleRo = checkTitleRow(wsId, titleList, methodCategory);
		if (!checkTitleRo.isOk()) return checkTitleRo;
	
		// Data rows are read only up to the number of titles collected, so cells right of the last
		// title are ignored.
		ResponseObject ro = ResponseObject.newOkResponse();
		
		JSONObject result = new JSONObject();
		result.put("titleRow", titleList);

		//数据校验
		result.put("data", checkData(getDataList(sheet, titleList), titleList, wsId, methodCategory));
		
		ro.put("data", result) ;
		
		return ro;
	}
	
	/**
	 * Each stage removes the rows it claims from excelRowModels, so a row lands in one group only:
	 * blank, repeat, matched to an existing entry, or new. Matched and new entries then go through
	 * the tree walk; unreached new ones become noMatch, reached ones are validated cell by cell.
	 */
	private JSONObject checkData(List<List<String>> dataList, List<String> titleList, String wsId, String methodCategory) {
		// Columns are found by title text, so these lookups rely on checkTitleRow having already
		// accepted the fixed titles.
		int nameIndex = titleList.indexOf("名称");
		int pNameIndex = titleList.indexOf("上级名称");
		int typeIndex = titleList.indexOf("文件类型");

		List<ExcelRowModel> excelRowModels = new ArrayList<>();
		// Row numbers are 1-based positions in the filtered data list, not sheet rows: getDataList
		// drops empty rows, so with sheet rows 2, 3 and 5 holding data and row 4 empty they are
		// numbered 1, 2 and 3. These numbers are what excelNo and the repeat message report.
		for (int i=0; i<dataList.size(); i++) {
			excelRowModels.add(new ExcelRowModel(i+1, dataList.get(i)));
		}
		
		//是否存在空行
		List<RepositoryInfoModel> blankList = new ArrayList<>();
		Iterator<ExcelRowModel> iterator = excelRowModels.iterator();
		while (iterator.hasNext()) {
			ExcelRowModel row = iterator.next();
			String name = ProcessUtil.removeAllBlack(row.getRowData().get(nameIndex));
			String parentName = ProcessUtil.removeAllBlack(row.getRowData().get(pNameIndex));
			String methodName = ProcessUtil.removeAllBlack(row.getRowData().get(typeIndex));
			
			// A row missing any of the three key fields cannot be matched or placed, so it is set
			// aside as blank before duplicate detection, which also keeps empty values out of the
			// keys built next.
			if (UtilString.isEmpty(name) || UtilString.isEmpty(parentName) || UtilString.isEmpty(methodName)) {
				RepositoryInfoModel blankModel = new RepositoryInfoModel();
				blankModel.setParentName(name);
				blankModel.setParentName(parentName);
				blankModel.setMethodName(methodName);
				blankModel.setExcelModel(true);
				blankModel.setExcelRowModel(row);
				blankModel.setResult("blank");
				blankModel.setRowOk(false);
				blankModel.setRowMsg("名称、上级名称、文件类型不允许为空");
				blankList.add(blankModel);
				iterator.remove();
			}
		}
		
		//查找是否存在重复数据
		List<RepositoryInfoModel> excelRepeatList = new ArrayList<>();
		
		Map<String, Integer> tmpMap = new HashMap<>();
		Set<String> excelRepeatSet = new HashSet<>();
		
		iterator = excelRowModels.iterator();
		while (iterator.hasNext()) {
			ExcelRowModel row = iterator.next();
			String name = ProcessUtil.removeAllBlack(row.getRowData().get(nameIndex));
			String parentName = ProcessUtil.removeAllBlack(row.getRowData().get(pNameIndex));
			String methodName = ProcessUtil.removeAllBlack(row.getRowData().get(typeIndex));
			
			// The key joins the three normalised fields with |. The first row with a key records
			// its row number and each later row with that key is marked repeat against it; e.g.
			// rows 2 and 5 with equal keys make row 5 report a repeat of row 2.
			String key = name + "|" + methodName + "|" + parentName;
			
			if (tmpMap.containsKey(key)) {
				RepositoryInfoModel repeatModel = new RepositoryInfoModel();
				repeatModel.setParentName(name);
				repeatModel.setParentName(parentName);
				repeatModel.setMethodName(methodName);
				repeatModel.setExcelModel(true);
				repeatModel.setExcelRowModel(row);
				repeatModel.setResult("repeat");
				repeatModel.setRowOk(false);
				repeatModel.setRowMsg("与Excel第" + tmpMap.get(key) + "行重复");
				excelRepeatList.add(repeatModel);
				iterator.remove();
			} else {
				tmpMap.put(key, row.getRow());
			}
		}
		
		//获取门户信息
		List<PALRepositoryModel> recentVerList = ProcessUtil.getRecentRepositoryList(wsId, methodCategory);
		// Existing entries for the workspace and category are converted so Excel rows can be
		// attached to them; batchModelList then holds existing and new entries together for the
		// tree walk.
		List<RepositoryInfoModel> batchModelList = ProcessUtil.palRepository2RepositoryInfoList(recentVerList, methodCategory);
		
		//门户信息和excel信息比较
		for (RepositoryInfoModel infoModel: batchModelList) {
			String palName = ProcessUtil.removeAllBlack(infoModel.getName());
			String palParentName = ProcessUtil.removeAllBlack(infoModel.getParentName());
			String palMethodName = ProcessUtil.removeAllBlack(infoModel.getMethodName());
			
			iterator = excelRowModels.iterator();
			while(iterator.hasNext()) {
				ExcelRowModel row = iterator.next();
				String name = ProcessUtil.removeAllBlack(row.getRowData().get(nameIndex));
				String parentName = ProcessUtil.removeAllBlack(row.getRowData().get(pNameIndex));
				String type = ProcessUtil.removeAllBlack(row.getRowData().get(typeIndex));
				
				// A row attaches to an existing entry only when name, parent name and type all
				// match after normalisation; it is removed at once, so if two existing entries
				// share all three values only the first in the list receives it.
				if (name.equals(palName) && parentName.equals(palParentName) && type.equals(palMethodName)) {
					infoModel.setExcelModel(true);
					infoModel.setExcelRowModel(row);
					iterator.remove();
				}
			}
		}
		
		//剩余excel数据
		iterator = excelRowModels.iterator();
		// Rows left after matching become new entries with fresh ids and empty paths; isPalModel
		// false is what later labels them add rather than update.
		while (iterator.hasNext()) {
			ExcelRowModel row = iterator.next();
			String name = ProcessUtil.removeAllBlack(row.getRowData().get(nameIndex));
			String parentName = ProcessUtil.removeAllBlack(row.getRowData().get(pNameIndex));
			String methodName = ProcessUtil.removeAllBlack(row.getRowData().get(typeIndex));
			
			RepositoryInfoModel newModel = new RepositoryInfoModel();
			newModel.setId(UUIDGener.getUUID());
			newModel.setName(name);
			newModel.setParentName(parentName);
			// A parent name equal to the label I18nRes returns for the category means the row sits
			// directly under the root, so the category becomes its parent id; getChildrenModels
			// sets the same value when it reaches the row.
			if (parentName.equals(I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory))) {
				newModel.setParentId(methodCategory);
			}
			newModel.setMethodName(methodName);
			newModel.setPalModel(false);
			newModel.setExcelModel(true);
			newModel.setPathId(new ArrayList<>());
			newModel.setPathName(new ArrayList<>());
			newModel.setExcelRowModel(row);
			batchModelList.add(newModel);
		}
		
		//处理树数据
		String rootName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory);
		
		// Maps type names to method ids; getChildrenModels uses it to fill each reached entry's
		// methodId, with an empty string for a type not in the map.
		JSONObject methodObj = ProcessUtil.getCategoryMethods(methodCategory, true);
		
		List<RepositoryInfoModel> matchResult = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		
		// The walk starts at the category root, so every path begins with the category id and the
		// root label.
		List<String> pathId = new ArrayList<>();
		pathId.add(methodCategory);
		List<String> pathName = new ArrayList<>();
		pathName.add(rootName);
		
		// Fills matchResult with reached Excel-backed entries in depth-first order, and ids with
		// every reached entry, existing or new.
		getChildrenModels(methodCategory, rootName, pathId, pathName, batchModelList, matchResult, methodObj, ids);
	
		List<RepositoryInfoModel> noMatchList = new ArrayList<>();
		
		// Entries get add or update by isPalModel; new Excel entries the walk never reached, e.g.
		// a row whose parent name matches no entry or whose parent chain never leads to the root,
		// are relabelled noMatch. Existing entries absent from the sheet are labelled but never
		// output.
		for (RepositoryInfoModel model: batchModelList) {
			if (model.isPalModel()) {
				model.setResult("update");
			} else {
				model.setResult("add");
			}
			
			//查找不在树中的数据
			if (model.isExcelModel() && !model.isPalModel() && !ids.contains(model.getId())) {
				model.setResult("noMatch");
				model.setRowOk(false);
				model.setRowMsg("无法匹配到有效路径");
				noMatchList.add(model);
			}
		}
		
		//校验树中数据
		for (int i=0; i<matchResult.size(); i++) {
			RepositoryInfoModel model = matchResult.get(i);
			ExcelRowModel row = model.getExcelRowModel();
			int rowNum = row.getRow();
			
			// One result cell per column in column order; the type cell must come before the
			// extension columns so typeObj is set, and an extension cell is only added when the
			// type was accepted.
			JSONArray rowJson = new JSONArray();
			
			List<String> rowDataList = row.getRowData();
			
			JSONObject typeObj = null;
			
			for (int j=0; j<rowDataList.size(); j++) {
				String title = titleList.get(j);
				String cellValue = rowDataList.get(j);
				if ("名称".equals(title)) {
					JSONObject param = new JSONObject();
					param.put("value", cellValue);
					param.put("wsId", wsId);
					rowJson.add(JSONObject.parseObject(new Valid(new ValidName()).execute(param).toString()));
				} else if ("上级名称".equals(title)) {
					JSONObject o = new JSONObject();
					o.put("name", "上级名称");
					o.put("name2", "上级名称");
					// Rows in matchResult were reached through their parent name, so this cell is
					// marked valid without a validator; only its value goes through
					// BatchUtil.specialCharTransfer.
					o.put("value", BatchUtil.specialCharTransfer(cellValue));
					o.put("isOk", true);
					o.put("msg", "");
					rowJson.add(o);
				} else if ("文件类型".equals(title)) {
					JSONObject param = new JSONObject();
					param.put("value", cellValue);
					param.put("category", methodCategory);
					JSONObject object = JSONObject.parseObject(new Valid(new ValidType()).execute(param).toString());
					typeObj = object;
					rowJson.add(object);
				} else {
					if (typeObj != null && typeObj.getBooleanValue("isOk")) {
						//在类型存在的情况下，进行下一步的校验
						
						JSONObject categoryMethods = ProcessUtil.getCategoryMethods(methodCategory, true);
						// The accepted type value is looked up in the category's method map to get
						// the method whose attributes define the extension columns.
						String methodId = categoryMethods.getString(typeObj.getString("value"));
						
						// For the default method the column loop stops, so this and all later
						// extension columns get no cell.
						if ("default".equals(methodId)) break;
						
						// Takes the text between the three-character prefix 扩展< and the last >,
						// hence +3; e.g. 扩展<Owner> gives Owner.
						String propertyName = title.substring(title.indexOf("扩展<") + 3, title.lastIndexOf(">"));
						
						JSONObject methodAttrs = ProcessUtil.getProcessMethodAttr(wsId, methodId);
						// checkTitleRow checked names against a category-wide set, so the
						// attribute may be missing from this row's method; such a cell is
						// validated as an empty value with a placeholder attr.
						if (methodAttrs.containsKey(propertyName)) {
							JSONObject attr = methodAttrs.getJSONObject(propertyName);
							String attrType = attr.getString("type");
							
							JSONObject param = new JSONObject();
							param.put("title", propertyName);
							param.put("attr", attr);
							param.put("value", cellValue);
							param.put("wsId", wsId);
							
							// The attribute's type picks the validator; each gets title, attribute
							// definition, cell value and workspace in one param object, and its
							// result is reparsed into a JSON cell.
							if ("string".equals(attrType) || "textarea".equals(attrType)) {
								rowJson.add(JSONObject.parseObject(new Valid(new ValidString()).execute(param).toString()));
							} else if ("relation".equals(attrType)) {
								rowJson.add(JSONObject.parseObject(new Valid(new ValidRelation()).execute(param).toString()));
							} else if ("awsorg".equals(attrType)) {
								rowJson.add(JSONObject.parseObject(new Valid(new ValidAwsOrg()).execute(param).toString()));
							} else if ("select_m".equals(attrType) || "select".equals(attrType)) {
								rowJson.add(JSONObject.parseObject(new Valid(new ValidSelect()).execute(param).toString()));
							} else {
								//除string、relation、awsorg、select外均按string校验
								rowJson.add(JSONObject.parseObject(new Valid(new ValidString()).execute(param).toString()));
							}
						} else {
							JSONObject param = new JSONObject();
							param.put("title", propertyName);
							param.put("attr", "tmp");
							param.put("value", "");
							param.put("wsId", wsId);
							rowJson.add(JSONObject.parseObject(new Valid(new ValidString()).execute(param).toString()));
						}
					} 
				}
			}
			model.setCheckResult(rowJson);
		}
		
		// All four groups are merged and sorted by row number so the output follows sheet order.
		List<RepositoryInfoModel> allDataList = new ArrayList<>();
		allDataList.addAll(blankList);
		allDataList.addAll(excelRepeatList);
		allDataList.addAll(noMatchList);
		allDataList.addAll(matchResult);
	
		allDataList.sort((a1, a2) -> a1.getExcelRowModel().getRow() - a2.getExcelRowModel().getRow());
		
		int totalCount = allDataList.size();
		int repeatCount = excelRepeatList.size();
		int blankCount = blankList.size();
		int noMatchCount = noMatchList.size();
		
		int okCount = 0;
		int errCount = 0;
		
		// A reached row is ok only if no cell has isOk false; okCount plus errCount equals
		// matchResult's size, while blank, repeat and noMatch rows are counted only in their own
		// totals.
		for (RepositoryInfoModel model: matchResult) {
			model.setRowOk(true);
			JSONArray arr = model.getCheckResult();
			for (int i=0; i<arr.size(); i++) {
				if (!arr.getJSONObject(i).getBooleanValue("isOk")) {
					model.setRowOk(false);
				}
			}
			if (model.isRowOk()) {
				okCount++;
			} else {
				errCount++;
			}
		}
		
		JSONArray result = new JSONArray();
		for (int i=0; i<allDataList.size(); i++) {
			RepositoryInfoModel model = allDataList.get(i);
			// Rejected rows have no validator output, so cells are rebuilt from raw values with
			// the row message on the name column and every other cell valid; pathName is empty as
			// no path was assigned.
			if ("blank".equals(model.getResult())) {
				JSONArray row = new JSONArray();
				List<String> list = model.getExcelRowModel().getRowData();
				for (int j=0; j<list.size(); j++) {
					String s = list.get(j);
					JSONObject cell = new JSONObject();
					cell.put("name", titleList.get(j));
					cell.put("name2", "扩展<" + titleList.get(j) + ">");
					if ("名称".equals(titleList.get(j))) {
						cell.put("isOk", false);
						cell.put("msg", model.getRowMsg());
					} else {
						cell.put("isOk", true);
						cell.put("msg", "");
					}
					cell.put("value", s);
					row.add(cell);
				}
				
				JSONObject rowResult = new JSONObject();
				rowResult.put("row", row);
				rowResult.put("excelNo", model.getExcelRowModel().getRow());
				rowResult.put("pathName", "");
				rowResult.put("isRowOk", model.isRowOk());
				rowResult.put("result", model.getResult());
				result.add(rowResult);
				
			} else if ("repeat".equals(model.getResult())) {
				JSONArray row = new JSONArray();
				List<String> list = model.getExcelRowModel().getRowData();
				for (int j=0; j<list.size(); j++) {
					String s = list.get(j);
					JSONObject cell = new JSONObject();
					cell.put("name", titleList.get(j));
					cell.put("name2", "扩展<" + titleList.get(j) + ">");
					if ("名称".equals(titleList.get(j))) {
						cell.put("isOk", false);
						cell.put("msg", model.getRowMsg());
					} else {
						cell.put("isOk", true);
						cell.put("msg", "");
					}
					cell.put("value", s);
					row.add(cell);
				}
				
				JSONObject rowResult = new JSONObject();
				rowResult.put("row", row);
				rowResult.put("excelNo", model.getExcelRowModel().getRow());
				rowResult.put("pathName", "");
				rowResult.put("isRowOk", model.isRowOk());
				rowResult.put("result", model.getResult());
				result.add(rowResult);
				
			} else if ("noMatch".equals(model.getResult())) {
				JSONArray row = new JSONArray();
				List<String> list = model.getExcelRowModel().getRowData();
				for (int j=0; j<list.size(); j++) {
					String s = list.get(j);
					JSONObject cell = new JSONObject();
					cell.put("name", titleList.get(j));
					cell.put("name2", "扩展<" + titleList.get(j) + ">");
					if ("名称".equals(titleList.get(j))) {
						cell.put("isOk", false);
						cell.put("msg", model.getRowMsg());
					} else {
						cell.put("isOk", true);
						cell.put("msg", "");
					}
					cell.put("value", s);
					row.add(cell);
				}
				
				JSONObject rowResult = new JSONObject();
				rowResult.put("row", row);
				rowResult.put("excelNo", model.getExcelRowModel().getRow());
				rowResult.put("pathName", "");
				rowResult.put("isRowOk", model.isRowOk());
				rowResult.put("result", model.getResult());
				result.add(rowResult);
				
			} else if ("add".equals(model.getResult())) {
				JSONArray row = model.getCheckResult();
				
				JSONObject rowResult = new JSONObject();
				rowResult.put("row", row);
				rowResult.put("excelNo", model.getExcelRowModel().getRow());
				rowResult.put("pathName", StringUtils.join(model.getPathName(), "/"));
				rowResult.put("isRowOk", model.isRowOk());
				rowResult.put("result", model.getResult());
				rowResult.put("pathIdArr", model.getPathId());
				rowResult.put("pathNameArr", model.getPathName());
				rowResult.put("id", model.getId());
				rowResult.put("parentId", model.getParentId());
				rowResult.put("methodId", model.getMethodId());
				
				result.add(rowResult);
			} else if ("update".equals(model.getResult())) {
				JSONArray row = model.getCheckResult();
				
				JSONObject rowResult = new JSONObject();
				rowResult.put("row", row);
				rowResult.put("excelNo", model.getExcelRowModel().getRow());
				rowResult.put("pathName", StringUtils.join(model.getPathName(), "/"));
				rowResult.put("isRowOk", model.isRowOk());
				rowResult.put("result", model.getResult());
				rowResult.put("pathIdArr", model.getPathId());
				rowResult.put("pathNameArr", model.getPathName());
				rowResult.put("id", model.getId());
				rowResult.put("parentId", model.getParentId());
				rowResult.put("methodId", model.getMethodId());
				
				result.add(rowResult);
			}
		}			
		
		JSONObject ro = new JSONObject();
		ro.put("result", result);
		ro.put("totalCount", totalCount);
		ro.put("repeatCount", repeatCount);
		ro.put("blankCount", blankCount);
		ro.put("noMatchCount", noMatchCount);
		ro.put("okCount", okCount);
		ro.put("errCount", errCount);
		
		return ro;
	}
	
	/**
	 * Depth-first walk by name: each unvisited entry whose parent name equals parentName becomes a
	 * child of parentId, gets the current path and its method id, and the walk recurses into it.
	 * ids marks placed entries, so one claimed under an earlier parent is skipped under any later
	 * one with the same name, and none is visited twice.
	 */
	private void getChildrenModels(String parentId, String parentName, List<String> pathId, List<String> pathName,
			List<RepositoryInfoModel> batchModelList, List<RepositoryInfoModel> result, JSONObject methodObj, Set<String> ids) {
		for (RepositoryInfoModel infoModel: batchModelList) {
			if (ids.contains(infoModel.getId())) continue;
			if (infoModel.getParentName().equals(parentName)) {
				infoModel.setParentId(parentId);
				// Path entries are appended to the entry's own lists; e.g. with root C named Root
				// and parent A with id a1, the child gets ids [C, a1] and names [Root, A].
				for (String id: pathId) {
					infoModel.getPathId().add(id);
				}
				for (String name: pathName) {
					infoModel.getPathName().add(name);
				}
				
				infoModel.setMethodId(!methodObj.containsKey(infoModel.getMethodName()) ? "" : methodObj.getString(infoModel.getMethodName()));
				if (infoModel.isExcelModel()) {
					result.add(infoModel);
				}
				ids.add(infoModel.getId());
				// Copies keep the caller's lists unchanged for the remaining siblings.
				List<String> pathId2 = new ArrayList<>(pathId);
				pathId2.add(infoModel.getId());
				List<String> pathName2 = new ArrayList<>(pathName);
				pathName2.add(infoModel.getName());
				getChildrenModels(infoModel.getId(), infoModel.getName(), pathId2, pathName2, batchModelList, result, methodObj, ids);
			}
			
		}
	}

	/**
	 * Reads rows after the title row, taking as many cells as there are titles and converting each
	 * via POIUtil; a row is kept when at least one cell is non-empty.
	 */
	private List<List<String>> getDataList(XSSFSheet sheet, List<String> titleList) {
		List<List<String>> dataList = new ArrayList<>();
		for (int i=1; i<=sheet.getLastRowNum(); i++) {
			XSSFRow row = sheet.getRow(i);
			// rows never written in the sheet are null
			if (row == null) continue;
			List<String> rowList = new ArrayList<>();
			for (int j=0; j<titleList.size(); j++) {
				XSSFCell cell = row.getCell(j);
				rowList.add(POIUtil.getCellValueByCell(cell));
			}
			boolean flag = false;
			for (int j=0; j<rowList.size(); j++) {
				 if (!UtilString.isEmpty(rowList.get(j))) {
					 flag = true;
				 }
			}
			if (flag) dataList.add(rowList);
		}
		return dataList;
	}

	/**
	 * Runs four checks and returns the first failure as an HTML message: enough titles, each fixed
	 * title at its position, each extra title in extension form naming a known attribute, and no
	 * repeated extension title.
	 */
	public ResponseObject checkTitleRow(String wsId, List<String> titleRow, String methodCategory) {
		if (titleRow.size() < ProcessConst.PROCESS_TITLE_ROW.length) {
			StringBuilder msg = new StringBuilder();
			msg.append("固定属性标题要求：")
			   .append("名称、上级名称、文件类型")
			   .append("<br><br>");
			msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
			msg.insert(0, errMsg);
			return ResponseObject.newErrResponse(msg.toString());
		}
		
		//基础属性名称校验
		List<String> illegalBaseTitle = new ArrayList<>();
		for (int i=0; i<titleRow.size(); i++) {
			if (i >= ProcessConst.PROCESS_TITLE_ROW.length) break;
			
			// Fixed titles are compared by position, so correct names in the wrong order also
			// fail.
			if (!ProcessConst.PROCESS_TITLE_ROW[i].equals(titleRow.get(i))) {
				illegalBaseTitle.add(escapeHtml(titleRow.get(i)));
			}
		}
		
		if (illegalBaseTitle.size() > 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("固定属性标题要求：")
			   .append("名称、上级名称、文件类型")
			   .append("<br><br>");
			msg.append("不符合要求的属性标题范围："+String.join("、", illegalBaseTitle))
			   .append("<br><br>");
			msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
			msg.insert(0, errMsg);
			return ResponseObject.newErrResponse(msg.toString());
		}
		
		if (titleRow.size() > ProcessConst.PROCESS_TITLE_ROW.length) {
			//扩展属性校验
			List<String> illegalAttrTitle = new ArrayList<>();
			
			Set<String> attributeNames = ProcessUtil.getProcessMethodAttrNames(wsId, methodCategory);
			
			for (int i=ProcessConst.PROCESS_TITLE_ROW.length; i<titleRow.size(); i++) {
				String title = titleRow.get(i);
				
				int prefix = title.indexOf("扩展<");
				int suffix = title.lastIndexOf(">");
				
				// The title must contain the extension prefix with the last > after it and at the
				// very end; e.g. 扩展<Owner>x fails because > is not the last character.
				if (prefix == -1 || suffix == -1 || prefix > suffix || suffix != title.length() - 1) {
					illegalAttrTitle.add(escapeHtml(title));
				} else {
					String propertyName = title.substring(prefix + 3, suffix);
					if (!attributeNames.contains(propertyName)) {
						illegalAttrTitle.add(escapeHtml(title));
					}
				}
			}
			
			if (illegalAttrTitle.size() > 0) {
				List<String> list = new ArrayList<String>(attributeNames);
				list.sort((name1, name2) -> name1.compareTo(name2));
				
				StringBuilder msg = new StringBuilder();
				msg.append("扩展属性要求格式：扩展&lt;xxx&gt;")
				   .append("<br><br>");
				msg.append("标准扩展属性范围："+String.join("、", list))
				   .append("<br><br>");
				msg.append("不符合要求的属性标题范围："+String.join("、", illegalAttrTitle))
				   .append("<br><br>");
				msg.append("请按照以上格式及标准扩展属性范围调整工作表并重新上传Excel文件");
				msg.insert(0, errMsg);
				return ResponseObject.newErrResponse(msg.toString());
			}
			
			//属性重复校验
			List<String> repeatTitle = new ArrayList<>();
			
			// Duplicates compare whole title text; each occurrence after the first is listed, so a
			// title appearing three times is listed twice.
			Set<String> set = new HashSet<>();
			for (int i=ProcessConst.PROCESS_TITLE_ROW.length; i<titleRow.size(); i++) {
				String title = titleRow.get(i);
				if (UtilString.isEmpty(title)) continue;
				
				if (set.contains(title)) {
					repeatTitle.add(escapeHtml(title));
				} else {
					set.add(title);
				}
			}
			
			if (repeatTitle.size() > 0) {
				StringBuilder msg = new StringBuilder();
				msg.append("属性重复")
				   .append("<br><br>");
				msg.append("重复的属性标题："+String.join("、", repeatTitle))
				   .append("<br><br>");
				msg.append("请调整重复的属性并重新上传Excel文件");
				msg.insert(0, errMsg);
				return ResponseObject.newErrResponse(msg.toString());
			}
		}
		
		return ResponseObject.newOkResponse();
	}
	
}
