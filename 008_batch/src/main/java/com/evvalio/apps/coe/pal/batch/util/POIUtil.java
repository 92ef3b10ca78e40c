/*
 * Apache POI helpers for xlsx batch templates. getWorkbook loads a file, and getCellValueByCell
 * turns any cell into trimmed text. The three public style methods share thin borders, and the two
 * header styles differ only in fill colour. copySheet copies one sheet's layout, styles and values
 * into a sheet of wb, cloning styles into wb. setLongXSSFValidation adds a dropdown whose options
 * live in a hidden sheet. Each style call creates a new style in the workbook, so calling one per
 * cell adds a style each time.
 */
package com.evvalio.apps.coe.pal.batch.util;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Excel(xlsx)读写工具：读取工作簿和单元格值，模板的单元格样式、说明页复制和下拉校验
 */
public class POIUtil {

	/**
	 * 读取xlsx文件，无法读取时返回null
	 */
	public static XSSFWorkbook getWorkbook(File file) {
		// try-with-resources closes the stream once XSSFWorkbook has read it. Any failure, such as
		// a missing file or one that is not xlsx, is printed and returns null, so callers must
		// check for null.
		try (InputStream in = new FileInputStream(file)) {
			return new XSSFWorkbook(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 单元格的文本值，空单元格为""；整数不带小数位，日期为yyyy-MM-dd，公式取计算结果
	 */
	public static String getCellValueByCell(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			// For a formula the cached result type is used, so the value is the last result saved
			// in the file, not a fresh evaluation.
			type = cell.getCachedFormulaResultTypeEnum();
		}
		String value;
		switch (type) {
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					value = new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
				} else {
					double d = cell.getNumericCellValue();
					// Whole numbers lose the ".0": 12.0 gives "12" and 12.5 gives "12.5". Infinity
					// fails the check and prints as "Infinity" instead of being cast to long.
					value = d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
				}
				break;
			case BOOLEAN:
				value = String.valueOf(cell.getBooleanCellValue());
				break;
			case STRING:
				value = cell.getStringCellValue();
				break;
			// Blank, error and any other cell types yield "".
			default:
				value = "";
		}
		// Every result is trimmed, so "  abc " reads as "abc".
		return value == null ? "" : value.trim();
	}

	/**
	 * 标题行样式（基础属性列）
	 */
	public static XSSFCellStyle getMainCellStyle(XSSFWorkbook wb) {
		return getTitleStyle(wb, IndexedColors.PALE_BLUE.getIndex());
	}

	/**
	 * 标题行样式（扩展属性列）
	 */
	public static XSSFCellStyle getExtendCellStyle(XSSFWorkbook wb) {
		return getTitleStyle(wb, IndexedColors.LIGHT_YELLOW.getIndex());
	}

	/**
	 * 数据行样式：细边框，文本格式
	 */
	public static XSSFCellStyle getTableCellStyle(XSSFWorkbook wb) {
		XSSFCellStyle style = wb.createCellStyle();
		setBorder(style);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		style.setWrapText(true);
		// "@" is Excel's text format, so values typed into data rows stay text; for example "007"
		// keeps its leading zeros.
		style.setDataFormat(wb.createDataFormat().getFormat("@"));
		return style;
	}

	private static XSSFCellStyle getTitleStyle(XSSFWorkbook wb, short color) {
		XSSFCellStyle style = wb.createCellStyle();
		setBorder(style);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		style.setFillForegroundColor(color);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		XSSFFont font = wb.createFont();
		font.setBold(true);
		style.setFont(font);
		return style;
	}

	private static void setBorder(XSSFCellStyle style) {
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
	}

	/**
	 * 把另一个工作簿的工作表复制到wb的目标表：行高、列宽、合并区域、单元格值（copyValue为true时）和样式
	 */
	public static void copySheet(XSSFWorkbook wb, XSSFSheet fromSheet, XSSFSheet toSheet, boolean copyValue) {
		// Maps a source style index to its clone in wb, so each distinct source style is cloned
		// once however many cells use it.
		Map<Short, XSSFCellStyle> styleMap = new HashMap<Short, XSSFCellStyle>();
		int maxCol = 0;
		// Rows keep their index in the target, and rows missing in the source are skipped.
		for (int i = fromSheet.getFirstRowNum(); i <= fromSheet.getLastRowNum(); i++) {
			XSSFRow fromRow = fromSheet.getRow(i);
			if (fromRow == null) {
				continue;
			}
			XSSFRow toRow = toSheet.createRow(i);
			toRow.setHeight(fromRow.getHeight());
			// getLastCellNum is one past the last cell index, so maxCol is the number of columns
			// to size; a row with cells up to index 4 gives 5.
			maxCol = Math.max(maxCol, fromRow.getLastCellNum());
			// Math.max(0, …) guards against getFirstCellNum returning -1 for a row without cells.
			for (int j = Math.max(0, fromRow.getFirstCellNum()); j < fromRow.getLastCellNum(); j++) {
				XSSFCell fromCell = fromRow.getCell(j);
				if (fromCell == null) {
					continue;
				}
				XSSFCell toCell = toRow.createCell(j);
				XSSFCellStyle style = styleMap.get(fromCell.getCellStyle().getIndex());
				if (style == null) {
					style = wb.createCellStyle();
					// cloneStyleFrom also carries the font and data format into wb, which a style
					// from another workbook needs before it can be used here.
					style.cloneStyleFrom(fromCell.getCellStyle());
					styleMap.put(fromCell.getCellStyle().getIndex(), style);
				}
				toCell.setCellStyle(style);
				// With copyValue false only layout and styles are copied, and the target cells
				// stay blank.
				if (copyValue) {
					copyCellValue(fromCell, toCell);
				}
			}
		}
		// Widths are copied for columns 0 to maxCol-1, i.e. every column that holds a cell in any
		// row.
		for (int j = 0; j < maxCol; j++) {
			toSheet.setColumnWidth(j, fromSheet.getColumnWidth(j));
		}
		for (CellRangeAddress region : fromSheet.getMergedRegions()) {
			// Each region is copied, so the target sheet does not share the source's range
			// objects.
			toSheet.addMergedRegion(region.copy());
		}
	}

	private static void copyCellValue(XSSFCell fromCell, XSSFCell toCell) {
		// A formula is copied as its text and not its cached result; blank and error cells copy no
		// value.
		switch (fromCell.getCellTypeEnum()) {
			case STRING:
				toCell.setCellValue(fromCell.getRichStringCellValue().getString());
				break;
			case NUMERIC:
				toCell.setCellValue(fromCell.getNumericCellValue());
				break;
			case BOOLEAN:
				toCell.setCellValue(fromCell.getBooleanCellValue());
				break;
			case FORMULA:
				toCell.setCellFormula(fromCell.getCellFormula());
				break;
			default:
				break;
		}
	}

	/**
	 * 下拉选项校验（选项多于序列上限时）：选项写入名为hiddenSheetName的隐藏表（放在第sheetIndex个位置），
	 * sheet的firstRow~endRow行、col列引用该表的选项
	 */
	public static void setLongXSSFValidation(XSSFWorkbook wb, String[] options, XSSFSheet sheet, int firstRow, int endRow, int col, int sheetIndex, String hiddenSheetName) {
		XSSFSheet hidden = wb.getSheet(hiddenSheetName);
		if (hidden == null) {
			// An existing sheet of that name is reused, and options overwrite column A from row 0.
			// Rows past options.length keep old values, but the list range below covers only the
			// first options.length rows.
			hidden = wb.createSheet(hiddenSheetName);
		}
		for (int i = 0; i < options.length; i++) {
			XSSFRow row = hidden.getRow(i) == null ? hidden.createRow(i) : hidden.getRow(i);
			row.createCell(0).setCellValue(options[i]);
		}
		// The position is clamped to the last sheet; with 3 sheets and sheetIndex 5 the hidden
		// sheet moves to position 2.
		wb.setSheetOrder(hiddenSheetName, Math.min(sheetIndex, wb.getNumberOfSheets() - 1));
		// The index is looked up again after setSheetOrder, because the move changed it.
		wb.setSheetHidden(wb.getSheetIndex(hidden), true);
		// With no options the hidden sheet is still created and hidden, but no validation is
		// added, since the range would end at row 0.
		if (options.length == 0) {
			return;
		}
		XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);
		XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) helper
				.createFormulaListConstraint("'" + hiddenSheetName + "'!$A$1:$A$" + options.length);
		// The dropdown covers rows firstRow through endRow inclusive in the single column col.
		XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(constraint, new CellRangeAddressList(firstRow, endRow, col, col));
		sheet.addValidationData(validation);
	}
}
