/*
 * Reads an .xls or .xlsx file into a JSON array with one object per accepted sheet. Each object
 * holds the sheet name, the lowercased titles from the first row and a data array of row objects
 * keyed by those titles. readExcel picks a reader by extension; both readers take titles through
 * getTitle, can require them to match expected titles, and turn cells into strings through
 * getValue. The readers differ. The xlsx reader adds the sheet index, needs an exact title count
 * and keeps every non-null row. The xls reader accepts extra title columns, reads only the
 * expected number of columns and drops rows blank in the first two columns.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReadExcelUtil {

	public final static String OFFICE_EXCEL_2003_POSTFIX = "xls";
	public final static String OFFICE_EXCEL_2010_POSTFIX = "xlsx";
	
	 
	/**
	 * The extension match is case-sensitive, so "REPORT.XLSX" gives null, as do a null or empty
	 * path and any other extension.
	 */
	public JSONArray readExcel(String path, String[] normalTitles)
			throws IOException {
		if (path == null || EMPTY.equals(path)) {
			return null;
		} else {
			 
			String postfix = getPostfix(path);
			if (EMPTY.equals(postfix)) {
				return null;
			} else {
				if (OFFICE_EXCEL_2003_POSTFIX.equals(postfix)) {
					return readXls(path, normalTitles);
				} else if (OFFICE_EXCEL_2010_POSTFIX.equals(postfix)) {

					return readXlsx(path, normalTitles);
				}
			}
		}
		return null;
	}

	public JSONArray readXlsx(String path, String[] normalTitles)
			throws IOException {
		// The stream is closed once the workbook is built; later reads use the workbook already
		// loaded in memory.
		InputStream inputStream = new FileInputStream(path);
		XSSFWorkbook xssfWorkbook;
		try {
			xssfWorkbook = new XSSFWorkbook(inputStream);
		} finally {
			inputStream.close();
		}

		JSONArray list = new JSONArray();
		for (int numSheet = 0; numSheet < xssfWorkbook.getNumberOfSheets(); numSheet++) {
			XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(numSheet);
			if (xssfSheet == null) {
				continue;
			}
			// Sheets with only a title row are skipped, as in the xls reader.
			if (xssfSheet.getLastRowNum() < 1) {
				continue;
			}
			JSONObject sheet = new JSONObject();
			// The index is the sheet's position in the workbook, so skipped sheets leave gaps.
			sheet.put("index", numSheet);
			sheet.put("sheetName", xssfSheet.getSheetName());
			List<String> titles = getTitle(xssfSheet.getRow(0));
			if (titles == null || titles.size() == 0) {
				continue;
			}
			sheet.put("titles", titles);

			if (titles == null || titles.size() == 0) {
				continue;
			} else {
				if (normalTitles != null && normalTitles.length > 0) {

					boolean isEquals = true;
					// The sheet must have exactly as many titles as expected. Expected titles are
					// lowercased to match getTitle's output, so a sheet title "Name*" matches an
					// expected "NAME".
					if (normalTitles.length != titles.size()) {
						isEquals = false;
						continue;
					} else {
						for (int i = 0; i < normalTitles.length; i++) {
							if (!normalTitles[i].toLowerCase().equals(
									titles.get(i))) {
								isEquals = false;
								break;
							}
						}
						if (!isEquals) {
							continue;
						}
					}
				}
			}
			JSONArray data = new JSONArray();
			// Row 0 holds the titles, so data starts at row 1. A missing cell stops the row, so
			// cells A, B, then empty C keep only two keys. A row whose first cell is missing still
			// adds an empty object.
			for (int rowNum = 1; rowNum <= xssfSheet.getLastRowNum(); rowNum++) {
				XSSFRow xssfRow = xssfSheet.getRow(rowNum);
				if (xssfRow != null) {
					JSONObject object = new JSONObject();
					for (int cellNum = 0; cellNum < titles.size(); cellNum++) {
						XSSFCell cellValue = xssfRow.getCell(cellNum);
						if (cellValue == null) {
							break;
						}
						object.put(titles.get(cellNum), getValue(cellValue));
					}
					data.add(object);
				}
			}
			sheet.put("data", data);
			list.add(sheet);
		}
		return list;
	}

	public JSONArray readXls(String path, String[] normalTitles) throws IOException {
		InputStream is = new FileInputStream(path);
		HSSFWorkbook hssfWorkbook;
		try {
			hssfWorkbook = new HSSFWorkbook(is);
		} finally {
			is.close();
		}
		JSONArray list = new JSONArray();
		for (int numSheet = 0; numSheet < hssfWorkbook.getNumberOfSheets(); numSheet++) {
			HSSFSheet hssfSheet = hssfWorkbook.getSheetAt(numSheet);
			if (hssfSheet == null) {
				continue;
			}
			if (hssfSheet.getLastRowNum() < 1) {
				continue;
			}
			JSONObject sheet = new JSONObject();
			sheet.put("sheetName", hssfSheet.getSheetName());
			List<String> titles = getTitle(hssfSheet.getRow(0));
			if (titles == null || titles.size() == 0) {
				continue;
			} 
			
			if (normalTitles != null && normalTitles.length > 0) {

				boolean isEquals = true;
				// Extra title columns beyond the expected ones are allowed; only the leading
				// titles are compared.
				if (normalTitles.length > titles.size()) {
					isEquals = false;
					continue;
				} else {
					for (int i = 0; i < normalTitles.length; i++) {
						if (!normalTitles[i].toLowerCase().equals(titles.get(i))) {
							isEquals = false;
							break;
						}
					}
					if (!isEquals) {
						continue;
					}
				}
			}
			sheet.put("titles", titles);
 
			// without expected titles, read every column of the title row
			int cellCount = normalTitles != null ? normalTitles.length : titles.size();
			JSONArray data = new JSONArray();
			for (int rowNum = 1; rowNum <= hssfSheet.getLastRowNum(); rowNum++) {
				HSSFRow hssfRow = hssfSheet.getRow(rowNum);
				if (hssfRow != null) {
					JSONObject object = new JSONObject();
					boolean emptyData = false;
					for (int cellNum = 0; cellNum < cellCount; cellNum++) {
						HSSFCell cellValue = hssfRow.getCell(cellNum); 
						// rows missing a value in the first or second column are skipped
						if (cellNum == 0 || cellNum == 1) {
							if (cellValue == null || UtilString.isEmpty(getValue(cellValue))) {
								emptyData = true;
								break;
							}
						}
						// A missing cell after the second column ends the row early, keeping only
						// the keys read so far.
						if (cellValue == null) {
							break;
						}
						object.put(titles.get(cellNum), getValue(cellValue));
					}
					if (!emptyData) {
						data.add(object);
					}
				}
			}
			sheet.put("data", data);
			list.add(sheet);
		}
		return list;
	}

	/**
	 * Walks only the cells present in the row and stops at the first blank title. Titles are
	 * trimmed, lowercased and stripped of "*", so " Code* " becomes "code".
	 */
	public List<String> getTitle(XSSFRow xssfRow) {
		List<String> titles = null;
		if (xssfRow != null) {
			titles = new ArrayList<String>();
			Iterator<Cell> its = xssfRow.cellIterator();
			while (its.hasNext()) {
				Cell cell = its.next();
				String cellValue = cell.getStringCellValue();
				if (cellValue == null || "".equals(cellValue.trim())) {
					break;
				}
				titles.add(cellValue.trim().toLowerCase().replace("*", ""));
			}
		}
		return titles;
	}

	public List<String> getTitle(HSSFRow hssfRow) {
		List<String> titles = null;
		if (hssfRow != null) {
			titles = new ArrayList<String>();
			Iterator<Cell> its = hssfRow.cellIterator();
			while (its.hasNext()) {
				Cell cell = its.next();
				String cellValue = cell.getStringCellValue();
				if (cellValue == null || "".equals(cellValue.trim())) {
					break;
				}
				titles.add(cellValue.trim().toLowerCase().replace("*", ""));
			}
		}
		return titles;
	}

	@SuppressWarnings("static-access")
	private String getValue(XSSFCell xssfCell) {
		// Numbers go through String.valueOf(double), so 5 becomes "5.0", and a date cell gives its
		// serial number. All other cell types use the string value.
		if (xssfCell.getCellType() == xssfCell.CELL_TYPE_BOOLEAN) {
			return String.valueOf(xssfCell.getBooleanCellValue());
		} else if (xssfCell.getCellType() == xssfCell.CELL_TYPE_NUMERIC) {
			return String.valueOf(xssfCell.getNumericCellValue());
		} else {
			return String.valueOf(xssfCell.getStringCellValue());
		}
	}

	@SuppressWarnings("static-access")
	private String getValue(HSSFCell hssfCell) {
		if (hssfCell.getCellType() == hssfCell.CELL_TYPE_BOOLEAN) {
			return String.valueOf(hssfCell.getBooleanCellValue());
		} else if (hssfCell.getCellType() == hssfCell.CELL_TYPE_NUMERIC) {
			return String.valueOf(hssfCell.getNumericCellValue());
		} else {
			return String.valueOf(hssfCell.getStringCellValue());
		}
	}

	public  String getPostfix(String path) {
		String postfix = "";
		if (path == null || EMPTY.equals(path.trim())) {
			return postfix;
		}
		path = path.trim();
		// The text after the last dot is returned: "a.b.xlsx" gives "xlsx". With no dot,
		// lastIndexOf gives -1, so the whole trimmed path comes back.
		postfix = path.substring(path.lastIndexOf(".") + 1);
		return postfix;
	}

	private final static String EMPTY = "";

}
