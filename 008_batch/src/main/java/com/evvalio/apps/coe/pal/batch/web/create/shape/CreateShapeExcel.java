/*
 * Builds downloadable Excel templates for listing model shapes: a structure template for any
 * method category, and an import template only for the process category, limited to the flowchart
 * entry. Each public method turns the category's title map into localized model-type names and a
 * flat list of shape names, then hands both to a private builder. The builder writes a header row,
 * twenty styled empty data rows, a model-type dropdown and a shape-type list check, optionally
 * copies a help sheet from a template file on disk, saves the workbook under a temporary storage
 * path and returns its download URL. getSheetNames separately maps version ids to hierarchical
 * labels.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.constant.BatchConst;
import com.evvalio.apps.coe.pal.batch.util.POIUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds no state; each call builds its workbook from scratch with a new UUID as its file value.
 */
public class CreateShapeExcel {

	/**获取模型结构模板，返回模板URL*/
	public ResponseObject createShapeTemplate(UserContext uc, String wsId, String methodCategory){
		//获取对应标题
		Map<String, List<String>> shapeTitleMap = ShapeUtil.getProcessShapeTitles(methodCategory);
		// Each map key yields one localized model-type name for the dropdown, while the shape
		// lists of every key are concatenated, so a shape name listed under two keys appears
		// twice.
		List<String> methodNames = new ArrayList<String>();
		List<String> shapeNames = new ArrayList<String>();
		
		for(Map.Entry<String, List<String>> entry: shapeTitleMap.entrySet()) {
			methodNames.add(I18nRes.findValue("com.evvalio.apps.coe.pal", entry.getKey()));
			shapeNames.addAll(entry.getValue());
		}
		
		ResponseObject ro= ResponseObject.newOkResponse();
		// The response carries only the download URL, under the key "url".
		ro.put("url", createExcelTemplate(uc,  methodCategory, methodNames, shapeNames));
		return ro;
	}
	
	/**获取模型导入模板，返回模板URL*/
	public ResponseObject createShapeImportTemplate(UserContext uc, String wsId, String methodCategory){
		//仅仅允许流程制度方法
		if(!methodCategory.equals("process")) {
			// Any category other than the literal "process" ends here with an error response, and
			// no file is written.
			return ResponseObject.newErrResponse("仅支持流程制度下泳道图模型导入");
		}
		
		//获取对应标题
		Map<String, List<String>> shapeTitleMap = ShapeUtil.getProcessShapeTitles(methodCategory);
		Map<String, List<String>> tempMap = new HashMap<String, List<String>>();
		// Keeps only the "process.flowchart" entry, so the import template offers at most one
		// model type; if the title map lacks that key, both lists stay empty.
		shapeTitleMap.entrySet().stream().filter(item -> item.getKey().equals("process.flowchart")).forEach(item -> {tempMap.put(item.getKey(), item.getValue());});
		shapeTitleMap = tempMap;
		List<String> methodNames = new ArrayList<String>();
		List<String> shapeNames = new ArrayList<String>();
		
		for(Map.Entry<String, List<String>> entry: shapeTitleMap.entrySet()) {
			methodNames.add(I18nRes.findValue("com.evvalio.apps.coe.pal", entry.getKey()));
			shapeNames.addAll(entry.getValue());
		}
		
		ResponseObject ro= ResponseObject.newOkResponse();
		ro.put("url", createExcelImportTemplate(uc,  methodCategory, methodNames, shapeNames));
		return ro;
	}
	
	@SuppressWarnings("unused")
	private Map<String, String> getSheetNames(String versionIds){
		// Keys are ordered by plain string comparison, so a label starting "10." sorts before one
		// starting "2."; the value is the model's method id, and a later version id producing the
		// same label overwrites the earlier entry.
		Map<String, String> result = new TreeMap<String, String>((String k1, String k2) -> k1.compareTo(k2));
		String[] versionIdArr = versionIds.split(",");
		
		for(String versionId: versionIdArr) {
			// Empty pieces, such as those from a trailing or doubled comma, are skipped.
			if(!UtilString.isEmpty(versionId)) {
				PALRepositoryModel model = null; //选中的模型
				List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
				if(list!=null){
					// When several cached versions are marked in use, the last one in the list
					// wins.
					for (PALRepositoryModel m : list) {
						if(m.isUse()){
							model = m;
						}
					}
				}
				if(model!=null){
					int orderIndex = model.getOrderIndex();
					
					Set<String> pids = new HashSet<String>();
					StringBuilder sBuilder = new StringBuilder();
					sBuilder.append(orderIndex);
					String pid = model.getParentId();
					// Walks up the parent chain, prefixing each parent's order index: order 2
					// under a parent with order 3 under a root with order 1 gives "1.3.2". Ids
					// shorter than 36 characters end the walk, and the pids set stops it on a
					// repeated id, including when a parent is missing from the cache and pid stays
					// unchanged.
					while(pid.length()>=36 && !pids.contains(pid)){
						pids.add(pid);
						PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
						if(parentModel != null) {
							sBuilder.insert(0, parentModel.getOrderIndex()+".");
							pid = parentModel.getParentId();
						}
					}
					// The label is the order path, a dash, the model name, a dash and the
					// formatted version string.
					String key = sBuilder.append("-").append(model.getName()).append("-").append(VersionUtil.getVersionStrV(model.getVersion())).toString();
					
					result.put(key, model.getMethodId());
				}
			}
		}
		return result;
		
	}
	
	/**
	 * Writes six header columns (model name, model type, shape name, shape type, then two
	 * extension-property sample headers) at indexes 0 to 5. Failures are only printed, so a
	 * download URL is returned even when no workbook was saved.
	 */
	private String createExcelTemplate(UserContext uc, String methodCategory, List<String> methodNames, List<String> shapeNames){
		String groupValue = "template";
		// The group and file values chosen here are reused at the end to build the download
		// context, so both contexts point at the same storage location.
		String fileValue = UUIDGener.getUUID();
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "tmp");
		DCContext dcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", groupValue, fileValue);
		UtilFile utilFile = new UtilFile(dcContext.getPath());
		utilFile.mkdirs();
		//保存的文件名
		String excelName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory) + "模型结构模板.xlsx";
		File file = new File(utilFile + File.separator + excelName);
		//文件不存在则创建
		try {
			// The write below does not depend on this step, since FileOutputStream creates a
			// missing file itself.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			XSSFWorkbook wb = new XSSFWorkbook();
			//创建表
			XSSFSheet sheet = wb.createSheet(ShapeUtil.getModelShapeListName(methodCategory));
			//创建标题行
			XSSFRow titleRow = sheet.createRow(0);
			titleRow.setHeightInPoints(25);
			//标题样式
			XSSFCellStyle cellStyle = POIUtil.getMainCellStyle(wb);
			//扩张属性样式
			XSSFCellStyle cellStyle2 = POIUtil.getExtendCellStyle(wb);
			//数据行样式
			XSSFCellStyle commStyle = POIUtil.getTableCellStyle(wb);
			//列表
			List<XSSFCell> titleList = new ArrayList<XSSFCell>();
			//标题行列数
			int index = 0;
			//生成模型名称行
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_REPOSITORY_NAME);
			// Widths are in 1/256 of a character, so 13000 gives about 50 characters and 6000
			// about 23.
			sheet.setColumnWidth((short) index, (short) 13000);
			
			//生成模型类型行
			index++;
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_REPOSITORY_TYPE);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成下拉列表
			XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
			XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper
					.createExplicitListConstraint(methodNames.toArray(new String[methodNames.size()]));
			// Rows 1 through 65536 of column 1, the model-type column, get the dropdown; row 0
			// holds the header and is left free.
			CellRangeAddressList addressList = new CellRangeAddressList(1, 65536, 1, 1);
			XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
			sheet.addValidationData(validation);

			//生成形状名称行
			index++;
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_SHAPE_NAME);
			sheet.setColumnWidth((short) index, (short) 13000);

			//生成形状类型行
			index++;
			titleList.add(titleRow.createCell(index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_SHAPE_TYPE);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成扩展内容行
			index++;
			titleList.add(titleRow.createCell(index));
			titleList.get((short) index).setCellStyle(cellStyle2);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_EXTAND_EXAMPLE);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成扩展直行
			index++;
			titleList.add(titleRow.createCell(index));
			titleList.get((short) index).setCellStyle(cellStyle2);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_EXTAND_EXAMPLE2);
			sheet.setColumnWidth((short) index, (short) 4000);
			
			//数据行
			for(int i = 0; i < 20; i++) {
				// Pre-styles rows 1 to 20 as the input area. Index is 5 here, so each row gets the
				// same six columns as the header, cells 0 to 5.
				XSSFRow dataRow = sheet.createRow((short) i + 1);
				List<XSSFCell> dataList = new ArrayList<XSSFCell>();
				
				//基础数据行
				for(int j = 0; j < index + 1; j++) {
					dataList.add(dataRow.createCell(j));
					dataList.get((short) j).setCellStyle(commStyle);
				}
			}
			
			//添加说明工作簿
			File descFile = new File(BatchConst.TEMPLATE_FILE_PATH + "模型结构模板.xlsx");
			// The help sheet is optional: without this file on disk, the workbook has only the
			// data sheet.
			if(descFile.exists()) {
				XSSFWorkbook descWb = null;
				try {
					descWb = new XSSFWorkbook(descFile);
					// The second sheet of the template file, index 1, is what gets copied into the
					// new help sheet.
					XSSFSheet descSheet = descWb.getSheetAt(1);
					if(descSheet != null) {
						XSSFSheet sheet2 = wb.createSheet(ShapeConst.SHEET_HELPER);
						POIUtil.copySheet(wb, descSheet, sheet2, true);
					}
				} catch (InvalidFormatException e) {
					e.printStackTrace();
				} finally {
					if(descWb != null) {
						// Reverting closes the template package without saving, so reading it
						// never writes changes back to the file on disk.
						descWb.getPackage().revert();
					}
				}
			}
			
			//数据校验
			POIUtil.setLongXSSFValidation(wb, shapeNames.toArray(new String[shapeNames.size()]), sheet, 1, 65536, 3, 2, "形状类型选项");
			
			//流输出到excel
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The stream is closed by try-with-resources and the workbook by the finally
				// block, even if writing fails.
				wb.write(out);
			} finally {
				wb.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		// Adding the file name to the same group and file values yields the URL of the saved
		// workbook itself.
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", groupValue, fileValue, file.getName());
		return dc.getDownloadURL() + "&isInline=false";//强制下载
	}
	
	/**
	 * Same steps as createExcelTemplate but with eight columns: the branch and shape-number
	 * headers are inserted at indexes 4 and 5, pushing the two extension sample headers to 6 and
	 * 7. The help sheet comes from the import template file.
	 */
	private String createExcelImportTemplate(UserContext uc, String methodCategory, List<String> methodNames, List<String> shapeNames){
		String groupValue = "template";
		String fileValue = UUIDGener.getUUID();
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "tmp");
		DCContext dcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", groupValue, fileValue);
		UtilFile utilFile = new UtilFile(dcContext.getPath());
		utilFile.mkdirs();
		//保存的文件名
		String excelName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory) + "模型导入模板.xlsx";
		File file = new File(utilFile + File.separator + excelName);
		//文件不存在则创建
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			XSSFWorkbook wb = new XSSFWorkbook();
			//创建表
			XSSFSheet sheet = wb.createSheet(ShapeUtil.getModelShapeImportName(methodCategory));
			//创建标题行
			XSSFRow titleRow = sheet.createRow(0);
			titleRow.setHeightInPoints(25);
			//标题样式
			XSSFCellStyle cellStyle = POIUtil.getMainCellStyle(wb);
			//扩张属性样式
			XSSFCellStyle cellStyle2 = POIUtil.getExtendCellStyle(wb);
			//数据行样式
			XSSFCellStyle commStyle = POIUtil.getTableCellStyle(wb);
			//列表
			List<XSSFCell> titleList = new ArrayList<XSSFCell>();
			//标题行列数
			int index = 0;
			//生成模型名称行
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_REPOSITORY_NAME);
			sheet.setColumnWidth((short) index, (short) 13000);
			
			//生成模型类型行
			index++;
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_REPOSITORY_TYPE);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成下拉列表
			XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
			XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper
					.createExplicitListConstraint(methodNames.toArray(new String[methodNames.size()]));
			// The model-type dropdown stays on column 1, so its position matches the structure
			// template.
			CellRangeAddressList addressList = new CellRangeAddressList(1, 65536, 1, 1);
			XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
			sheet.addValidationData(validation);

			//生成形状名称行
			index++;
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_SHAPE_NAME);
			sheet.setColumnWidth((short) index, (short) 13000);

			//生成形状类型行
			index++;
			titleList.add(titleRow.createCell(index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_SHAPE_TYPE);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成模型分支行
			index++;
			// Branch and shape-number headers use the main header style, unlike the extension
			// columns that follow with the extend style.
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_SHAPE_BRANCH);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成模型编号行
			index++;
			titleList.add(titleRow.createCell((short) index));
			titleList.get((short) index).setCellStyle(cellStyle);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_SHAPE_NUM);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成扩展内容行
			index++;
			titleList.add(titleRow.createCell(index));
			titleList.get((short) index).setCellStyle(cellStyle2);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_EXTAND_EXAMPLE);
			sheet.setColumnWidth((short) index, (short) 6000);
			
			//生成扩展直行
			index++;
			titleList.add(titleRow.createCell(index));
			titleList.get((short) index).setCellStyle(cellStyle2);
			titleList.get((short) index).setCellValue(ShapeConst.TABLE_EXTAND_EXAMPLE2);
			sheet.setColumnWidth((short) index, (short) 4000);
			
			//数据行
			for(int i = 0; i < 20; i++) {
				// Here index ends at 7, so each of the 20 data rows gets cells 0 to 7.
				XSSFRow dataRow = sheet.createRow((short) i + 1);
				List<XSSFCell> dataList = new ArrayList<XSSFCell>();
				
				//基础数据行
				for(int j = 0; j < index + 1; j++) {
					dataList.add(dataRow.createCell(j));
					dataList.get((short) j).setCellStyle(commStyle);
				}
			}
			
			//添加说明工作簿
			File descFile = new File(BatchConst.TEMPLATE_FILE_PATH + "模型导入模板.xlsx");
			if(descFile.exists()) {
				XSSFWorkbook descWb = null;
				try {
					descWb = new XSSFWorkbook(descFile);
					XSSFSheet descSheet = descWb.getSheetAt(1);
					if(descSheet != null) {
						XSSFSheet sheet2 = wb.createSheet(ShapeConst.SHEET_HELPER);
						POIUtil.copySheet(wb, descSheet, sheet2, true);
					}
				} catch (InvalidFormatException e) {
					e.printStackTrace();
				} finally {
					if(descWb != null) {
						descWb.getPackage().revert();
					}
				}
			}
			
			//数据校验
			POIUtil.setLongXSSFValidation(wb, shapeNames.toArray(new String[shapeNames.size()]), sheet, 1, 65536, 3, 2, "形状类型选项");
			
			//流输出到excel
			try (FileOutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			} finally {
				wb.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", groupValue, fileValue, file.getName());
		return dc.getDownloadURL() + "&isInline=false";//强制下载
	}

}
