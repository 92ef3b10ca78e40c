/*
 * Builds an Excel import template for one method category and returns a download URL for it.
 * createProcessTemplate gets the category's method keys, sorts them, and passes them to
 * createExcelTemplate. That method writes the workbook into a temporary document-center folder
 * keyed by a new UUID. The first sheet has a styled header row, a drop-down on the file-type
 * column limited to the sorted keys, and twenty blank styled rows. A second sheet is copied from a
 * same-named file under the template path when that file exists.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process;

import com.evvalio.apps.coe.pal.batch.constant.BatchConst;
import com.evvalio.apps.coe.pal.batch.util.POIUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

public class CreateProcessExcel {
	
	/*
	 * 生成下载清单	 
	 * */
	public ResponseObject createProcessTemplate(UserContext uc,String wsId,final String methodCategory) { 
		JSONObject methodObj = ProcessUtil.getCategoryMethods(methodCategory, true);	
		// The keys of methodObj become the drop-down choices, and sorting puts them in
		// alphabetical order in the list.
		List<String> categorys = new ArrayList<String>(methodObj.keySet());
		Collections.sort(categorys);
		ResponseObject ro = ResponseObject.newOkResponse();	
		ro.put("url", createExcelTemplate(uc,categorys,methodCategory));	
		return ro;
	} 
	
	private String  createExcelTemplate(UserContext uc,List<String> categorys,final String methodCategory) {
		
		final String groupValue = "template";
		// This UUID names the folder here and is passed again when the download context is built
		// at the end, so both contexts resolve to the same file.
		final String fileValue = UUIDGener.getUUID();		
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch","tmp");
		DCContext dcContext = new DCContext(uc,dcProfile,"com.evvalio.apps.coe.pal.batch",groupValue,fileValue);	
		UtilFile utilFile = new UtilFile(dcContext.getPath());
		utilFile.mkdirs();
		// The same localized name plus suffix is also used to look up the explanation template
		// below, so the two file names must match.
		String excelName = I18nRes.findValue("com.evvalio.apps.coe.pal",methodCategory) + "清单模板.xlsx";
		File file = new File(utilFile + File.separator + excelName);		
		try {
			// A failure here is only printed, because the FileOutputStream opened later creates
			// the file anyway.
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {		
			XSSFWorkbook wb = new XSSFWorkbook();
			XSSFSheet sheet = wb.createSheet(ProcessUtil.getModelListName(methodCategory));
			
			XSSFRow titleRow = sheet.createRow(0);  
			
			titleRow.setHeightInPoints(25.0F);						
			
			XSSFCellStyle cellStyle = POIUtil.getMainCellStyle(wb);
			XSSFCellStyle cellStyle2 = POIUtil.getExtendCellStyle(wb);	
			XSSFCellStyle commStyle = POIUtil.getTableCellStyle(wb);
			
			List<XSSFCell> titleList = new ArrayList<XSSFCell>();  
			
			// index is the current column; after the header it is 4, the last column written.
			int index = 0;
			
			//添加标头
			//------名称
			titleList.add(titleRow.createCell((short)index));
			titleList.get((short)index).setCellStyle(cellStyle);
			titleList.get((short)index).setCellValue("名称");
			sheet.setColumnWidth(0, 13000);
			//------上级名称
			index+=1;
			titleList.add(titleRow.createCell((short)index));
			titleList.get((short)index).setCellStyle(cellStyle);
			titleList.get((short)index).setCellValue("上级名称");
			sheet.setColumnWidth(1, 13000);
			//------文件类型
			index+=1;
			titleList.add(titleRow.createCell(index));
			titleList.get((short)index).setCellStyle(cellStyle);
			titleList.get((short)index).setCellValue("文件类型");
			sheet.setColumnWidth(2, 6000);
			
			 XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
			 XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint)dvHelper.createExplicitListConstraint(categorys.toArray(new String[categorys.size()]));
			 // The range is zero-based, so it covers rows 1 to 65536 below the header in column 2
			 // only, which is the file-type column.
			 CellRangeAddressList addressList = new CellRangeAddressList(1, 65536, 2, 2);
			 XSSFDataValidation validation = (XSSFDataValidation)dvHelper.createValidation(dvConstraint, addressList);
			 sheet.addValidationData(validation);
			
			//------扩展
			index+=1;
			titleList.add(titleRow.createCell(index));
			// The extension columns use the extend style rather than the main header style.
			titleList.get((short)index).setCellStyle(cellStyle2);
			titleList.get((short)index).setCellValue("扩展<xxx>");
			sheet.setColumnWidth(index, 6000);	
			//------...
			index+=1;
			titleList.add(titleRow.createCell(index));
			titleList.get((short)index).setCellStyle(cellStyle2);
			titleList.get((short)index).setCellValue("...");
			sheet.setColumnWidth(index, 4000);	
			
			//初始化表格		
			for(int i=0; i<20;i++){
				// Data rows start at row 1 under the header, so the twenty rows fill rows 1 to 20.
				XSSFRow dataRow = sheet.createRow(i+1); 
				List<XSSFCell> dataList = new ArrayList<XSSFCell>();  
				// The bound index+1 is 5, so each row gets styled cells in columns 0 through 4,
				// matching every header column.
				for(int j=0; j<index+1;j++) {				
					dataList.add(dataRow.createCell(j));
					dataList.get((short)j).setCellStyle(commStyle);				
				}
			}
			
            //查询模板文件
            File descFile = new File(BatchConst.TEMPLATE_FILE_PATH+excelName);
			if(descFile.exists()) {
				try {
					XSSFWorkbook descWb = new  XSSFWorkbook(descFile); 
					try {
					// The explanation content is taken from the second sheet of the template
					// workbook.
					XSSFSheet descSheet = descWb.getSheetAt(1);
					if(descSheet!=null){
						XSSFSheet sheet2=wb.createSheet("说明");
			            POIUtil.copySheet(wb, descSheet, sheet2, true); 
					}
					} finally {
						// revert closes the opened template package without writing changes back
						// to the source file.
						descWb.getPackage().revert();
					}
				} catch (InvalidFormatException e) {				
					e.printStackTrace();
				}
			}
	
			try (FileOutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		} catch (FileNotFoundException e) {		
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		}	
		// Adding the file name to the same profile, group and UUID points this context at the
		// written workbook.
		DCContext dc = new DCContext(uc, dcProfile,"com.evvalio.apps.coe.pal.batch", groupValue, fileValue,file.getName()); 
		// Setting isInline=false in the URL asks for an attachment download instead of inline
		// display.
		return dc.getDownloadURL()+"&isInline=false";
	}
	
}
