/*
 * Reads the first sheet of an xls or xlsx file into two instance fields, which analysisExcel
 * clears and refills on each call. The getters reflect only the most recent call, and they return
 * the live collections rather than copies. Reading one instance from two threads at once would mix
 * results.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析IT属性导入Excel：第一个工作表的首行为标题（列名 -> 列序号），其后每个非空行为一行数据（按标题列数取值）
 */
public class ExcelUtil {

	/**
	 * Maps each title to its column index. When a title repeats, only the first column holding it
	 * is kept.
	 */
	private Map<String, Integer> titleMap = new HashMap<>();
	private List<List<String>> dataList = new ArrayList<>();

	/**
	 * 解析Excel文件（xls/xlsx），无法读取或无标题行时返回false
	 */
	public boolean analysisExcel(String filePath) {
		// Clearing first means a failed call leaves both collections empty, not holding the
		// previous file's data.
		titleMap.clear();
		dataList.clear();
		// The suffix is the text after the last dot. A path with no dot yields the whole path as
		// the suffix, and the workbook then cannot be opened.
		String suffix = filePath.substring(filePath.lastIndexOf(".") + 1);
		Workbook wb = POIUtil.getWorkbook(new File(filePath), suffix);
		if (wb == null || wb.getNumberOfSheets() == 0) {
			return false;
		}
		Sheet sheet = wb.getSheetAt(0);
		Row titleRow = sheet.getRow(sheet.getFirstRowNum());
		if (titleRow == null) {
			return false;
		}
		// POI's getLastCellNum is one past the last cell index, and -1 for a row with no cells, in
		// which case both loops do nothing. This width caps every data row, so cells to the right
		// of the title row are ignored.
		int colCount = titleRow.getLastCellNum();
		for (int i = 0; i < colCount; i++) {
			String title = POIUtil.getCellValueByCell(titleRow.getCell(i));
			// Example: titles "A", "", "A", "B" produce {A:0, B:3}. Blank titles are dropped, and
			// the first "A" wins.
			if (!title.isEmpty() && !titleMap.containsKey(title)) {
				titleMap.put(title, i);
			}
		}
		// Starts after the title row's actual index, so leading empty rows before the title are
		// never read as data.
		for (int r = titleRow.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			List<String> rowData = new ArrayList<>();
			boolean hasValue = false;
			for (int i = 0; i < colCount; i++) {
				String value = POIUtil.getCellValueByCell(row.getCell(i));
				hasValue = hasValue || !value.isEmpty();
				rowData.add(value);
			}
			// A row whose cells are all blank is skipped, so list positions do not match sheet row
			// numbers.
			if (hasValue) {
				dataList.add(rowData);
			}
		}
		return true;
	}

	public Map<String, Integer> getTitleMap() {
		return titleMap;
	}

	public List<List<String>> getDataList() {
		return dataList;
	}
}
