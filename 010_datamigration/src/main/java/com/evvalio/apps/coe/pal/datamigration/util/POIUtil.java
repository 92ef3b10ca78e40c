/*
 * Opens Excel workbooks by file extension and reads cell text. Cell formatting rules live in the
 * batch module's POIUtil, which this class calls for every cell.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Excel读取工具：按扩展名打开xls/xlsx工作簿，读取单元格文本值
 */
public class POIUtil {

	/**
	 * 按扩展名（xls/xlsx）读取工作簿，无法读取时返回null
	 */
	public static Workbook getWorkbook(File file, String suffix) {
		// Try-with-resources closes the file stream once the workbook has been built. That covers
		// every path, including the null return for an unknown suffix.
		try (InputStream in = new FileInputStream(file)) {
			// The match ignores case, so "XLS" and "Xlsx" also work. Any other suffix falls
			// through to null.
			if ("xls".equalsIgnoreCase(suffix)) {
				return new HSSFWorkbook(in);
			} else if ("xlsx".equalsIgnoreCase(suffix)) {
				return new XSSFWorkbook(in);
			}
		} catch (Exception e) {
			// Any failure, such as a missing file or content that does not match its suffix, is
			// printed and turned into a null return.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 单元格的文本值，空单元格为""；整数不带小数位，日期为yyyy-MM-dd，公式取计算结果
	 */
	public static String getCellValueByCell(Cell cell) {
		// Delegates entirely to the batch module, so a change to cell text formatting belongs
		// there.
		return com.evvalio.apps.coe.pal.batch.util.POIUtil.getCellValueByCell(cell);
	}
}
