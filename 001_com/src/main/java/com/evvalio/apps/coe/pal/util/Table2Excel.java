/*
 * Builds an .xls workbook in memory, writes it to a new temporary file and answers with a JSON
 * response carrying the file's download URL, or with an error response when the workbook or file
 * step fails.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 表头格式的表格导出为Excel：titles为表头的JSON数组，content为行（每行一个JSON数组）的JSON数组；
 * 文件放在应用的tmp文件库中，返回其下载地址
 */
public class Table2Excel {

	public static String exportExcel(UserContext me, String titles, String content, String appId) {
		// Both strings are parsed before the try, so malformed JSON in titles or content throws to
		// the caller instead of producing the error response.
		JSONArray titleArray = JSONArray.parseArray(titles);
		JSONArray rows = JSONArray.parseArray(content);
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Sheet1");
			int r = 0;
			// When titles is null the header row is skipped and data starts at row 0; otherwise
			// the header takes row 0 and r moves to 1.
			if (titleArray != null) {
				Row row = sheet.createRow(r++);
				for (int i = 0; i < titleArray.size(); i++) {
					row.createCell(i).setCellValue(titleArray.getString(i));
				}
			}
			if (rows != null) {
				for (int i = 0; i < rows.size(); i++) {
					JSONArray cells = rows.getJSONArray(i);
					Row row = sheet.createRow(r++);
					// A null row still gets an empty Excel row, so later rows stay at their index;
					// null cells are written as empty strings.
					for (int j = 0; cells != null && j < cells.size(); j++) {
						row.createCell(j).setCellValue(cells.getString(j) == null ? "" : cells.getString(j));
					}
				}
			}
			// Each export gets a random UUID file name with the xls suffix in the app's tmp area,
			// so exports never overwrite each other.
			DCContext dc = DCUtil.createTempFileContext(appId, "tmp", UUIDGener.getUUID(), "xls");
			// The stream is closed before the URL is built, so the file is fully written by the
			// time it is handed out.
			try (OutputStream out = new FileOutputStream(new File(dc.getFilePath()))) {
				wb.write(out);
			}
			// The file context is given the caller's user context before its download URL is read.
			dc.setSession(me);
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.put("url", dc.getDownloadURL());
			return ro.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse("导出失败").toString();
		}
	}
}
