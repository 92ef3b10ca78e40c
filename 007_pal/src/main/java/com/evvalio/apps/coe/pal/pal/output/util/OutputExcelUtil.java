/*
 * Fills Excel (.xls, HSSF) report templates with process-model data and RACI matrices, and writes
 * the result back over the template file that was read. Template cells carry labels between %
 * (built-in attributes, resolved by reflection through the public String constants) or between $
 * (extended attributes read from JSON). getLabelsOfTemp, string2label and label2value find those
 * labels and substitute them. writeReport1 copies the shape-label row once per shape, sorts the
 * shapes, replaces every label, then adds RACI columns whose names come from the process-level DAO
 * or the organisation API, depending on raciType. writeReport2 and writeReport3 build
 * shape-by-process or shape-by-activity matrices, with headers in the top rows and R/A/C/I letters
 * in the body; setCellValue and setCellBG create missing rows and cells on demand, and setCellBG
 * edits the style object it is given, so any cells sharing that style change with it.
 */
package com.evvalio.apps.coe.pal.pal.output.util;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFCreationHelper;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class OutputExcelUtil {
    /**
     * The public constant names double as label names: getFileAttributeValue turns %fileName% into
     * a lookup of the field fileName, and that field's value "name" is then read as a declared
     * field of PALRepositoryModelImpl. Renaming a constant breaks every template that uses the
     * label, and each value must name a real field of the model.
     */
    public static final String fileId = "id";
    public static final String fileNo = "no";
    public static final String fileName = "name";
    public static final String fileVersion = "version";
    public static final String fileType = "methodId";
    public static final String fileDesc = "desc";
    public static final String fileInput = "input";
    public static final String fileOutput = "output";
    public static final String fileOwnerUser = "ownerUser";
    public static final String fileOwnerDept = "ownerDept";
    public static final String fileAuthor = "createUser";
    public static final String filePublishDate = "createDate";
    public static final String fileModifyUser = "modifyUser";
    public static final String fileModifyDate = "modifyDate";
    /**
     * The shape constants work the same way, but their values are keys of the shape JSON.
     * %shapeName% resolves to the field shapeName, whose value is "text", and
     * getShapeAttributeValue then reads result.get("text"). shapeDesc names the key that
     * getShapeAttributeValue itself writes into the shape JSON from the desc attribute.
     */
    public static final String shapeId = "id";
    public static final String shapeName = "text";
    public static final String shapeType = "title";
    public static final String shapeDesc = "shapeDesc";
    /**
     * Regex character class matching a single ?, ", /, \, <, >, *, | or : character.
     */
    public static final String FILENAMEREGX = "[?\"/\\\\<>*\\|:]";

    /**
     * 获取Excel模板中的标签,包括文件标签和Shape标签
     *
     * @param file
     * @return Map<String, List<JSONObject>> :分别存放文件与Shape需要展示的标签
     * @throws IOException
     */
    public static Map<String, List<JSONObject>> getLabelsOfTemp(File file) throws IOException {
        // The result has exactly two keys, "file" and "shape". Each holds one JSON per accepted
        // cell, with its row, its column and its full trimmed text. The whole text is kept so that
        // later code can substitute every label in the cell at once.
        Map<String, List<JSONObject>> map = new HashMap<String, List<JSONObject>>();
    
        List<JSONObject> fileLabels = new ArrayList<JSONObject>();// File（包括自定义）属性标签
        List<JSONObject> shapeLabels = new ArrayList<JSONObject>();// Shape标签

        // Only the first sheet is scanned, and within it only string cells, so numeric or formula
        // cells never become labels. The stream is parsed as an HSSF workbook, which means the
        // template must be an .xls file.
        FileInputStream is = new FileInputStream(file);
        Workbook wb = new HSSFWorkbook(is);
        Sheet sheet1 = wb.getSheetAt(0);
        for (Row row : sheet1) {
            for (Cell cell : row) {
                if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                    String cellValue = cell.getRichStringCellValue().getString().trim();
                    // This pre-check requires at least one %...% or $...$ pair in the cell before
                    // the two label kinds are extracted and checked separately below.
                    if (cellValue.matches(".*(%)([^%]+)(%).*") || cellValue.matches(".*(\\$)([^\\$]+)(\\$).*")) {
                        JSONObject label = new JSONObject();
                        label.put("row", row.getRowNum());
                        label.put("column", cell.getColumnIndex());
                        label.put("label", cellValue);
                        
                        Pattern p1 = Pattern.compile("(%)([^%]+)(%)");
                        Matcher m1 = p1.matcher(cellValue);
                        List<String> labels1 = new ArrayList<String>();
                        while (m1.find()) {
                            labels1.add(m1.group());// 从一个目标字符串中找出多组%与%之间的内容
                        }
                        // The cell is accepted if any one of its % labels is known. The shape/file
                        // split then tests the whole cell text, so a cell containing %shape...%
                        // anywhere goes to the shape list even if it also contains file labels.
                        if (checkLabels(labels1)) {
                            if (cellValue.matches(".*(%)shape.+(%).*")) {
                                shapeLabels.add(label);//Shape标签（包括自定义）
                            } else {
                                fileLabels.add(label);//file标签（包括自定义）
                            }
                        }
                        
                        Pattern p2 = Pattern.compile("(\\$)([^\\$]+)(\\$)");
                        Matcher m2 = p2.matcher(cellValue);
                        List<String> labels2 = new ArrayList<String>();
                        while (m2.find()) {
                            labels2.add(m2.group());// 从一个目标字符串中找出多组$与$之间的内容
                        }
                        // The $ pass runs independently of the % pass. A cell with known labels of
                        // both kinds is therefore added once per pass: to the same list twice, or
                        // to each list once when the shape tests differ, as with "%fileName%
                        // $shape_x$".
                        if (checkLabels(labels2)) {//check自定义标签
                            if (cellValue.matches(".*(\\$)shape.+(\\$).*")) {//Shape自定义标签
                                shapeLabels.add(label);//shape自定义标签 （包括%与$中的自定义标签）
                            } else {
                                fileLabels.add(label);//file自定义标签（包括%与$中的自定义标签）
                            }
                        }
                        
                    }
                }
            }
        }
        map.put("file", fileLabels);
        map.put("shape", shapeLabels);
        return map;
    }

    /**
     * check 标签列表（包括流程内置与自定义属性标签）
     *
     * @param labels
     * @return
     */
    public static boolean checkLabels(List<String> labels) {
        // Both label catalogues are fetched from the SDK on every call, and getLabelsOfTemp calls
        // this twice for each cell that carries labels. Each catalogue is one string, and
        // membership is a plain indexOf on it, so the inner name only has to appear somewhere in
        // that string.
        String intrinsicLabels = SDK.getPALDiagramQueryAPI().getAllIntrinsicLabels();// 所有内置属性
        String extendLabels = SDK.getPALDiagramQueryAPI().getExtendLabels();// 自定义属性
       
        // Returns true at the first known label, and false for an empty list or when no label is
        // known. For %fileName% the search is for fileName, the text between the delimiters.
        for (String label : labels) {
            if (label.matches("(%)([^%]+)(%)")) {
                if (intrinsicLabels.indexOf(label.substring(1, label.length() - 1)) != -1) {
                    return true;
                }

            } else if (label.matches("(\\$)([^\\$]+)(\\$)")) {
                if (extendLabels.indexOf(label.substring(1, label.length() - 1)) != -1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Single-label form of checkLabels, using the same substring test. The label must be exactly
     * one delimited token; any other text falls through both matches and returns false.
     */
    public static boolean checkLabel(String label) {
        String intrinsicLabels = SDK.getPALDiagramQueryAPI().getAllIntrinsicLabels();// 所有内置属性
        String extendLabels = SDK.getPALDiagramQueryAPI().getExtendLabels();// 自定义属性
      
        if (label.matches("(%)([^%]+)(%)")) {
            if (intrinsicLabels.indexOf(label.substring(1, label.length() - 1)) != -1) {
                return true;
            }

        } else if (label.matches("(\\$)([^\\$]+)(\\$)")) {
            if (extendLabels.indexOf(label.substring(1, label.length() - 1)) != -1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 将字符串标签套入得到其中包含的所有标签列表，并且判断标签是否在属性标签列表中
     * @param string
     * @return
     */
    public static List<String> string2label(String string){
    	// Collects only labels the catalogues accept: $ labels first, then % labels, each in match
    	// order, and once per occurrence. Unknown tokens are left out and so are never replaced;
    	// in the text "50% to 60%", the token "% to 60%" is dropped unless its inner text is found
    	// in the catalogue.
    	List<String> labels = new ArrayList<String>();
        
        Pattern p1 = Pattern.compile("(\\$)([^\\$]+)(\\$)");
        Matcher m1 = p1.matcher(string);
        while (m1.find()) {
        	String label1 = m1.group();
        	if(OutputExcelUtil.checkLabel(label1)) {
        		labels.add(label1);
        	}
        }
        
        Pattern p2 = Pattern.compile("(%)([^%]+)(%)");
        Matcher m2 = p2.matcher(string);
        while (m2.find()) {
        	String label2 = m2.group();
        	if(OutputExcelUtil.checkLabel(label2))
        		labels.add(label2);
        }
    	return labels;
    }

    /**
     * 用标签与值的映射替换字符串中的标签
     *
     * @param map
     * @param labels
     * @param string
     * @return
     */
    public static String label2value(Map<String, String> map, List<String> labels, String string) {

        // Each key is a full delimited label, so String.replace swaps every occurrence of that
        // exact token. Keys that do not appear in the string leave it unchanged.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            string = string.replace(entry.getKey(), entry.getValue());
        }
        return string;
    }
    
    /**
     * Resolves and substitutes in one call: labels come from string2label, values from the file
     * model, and, when result is a non-empty shape JSON, from that shape. model must be non-null
     * whenever result is given, because model.getId() scopes the relation lookup for the shape.
     */
    public static String label2value(PALRepositoryModel model, JSONObject fileExtendAttrs, JSONObject result, String string) {
    		
    	//1.1 属性提取
    	List<String> labels = string2label(string);
    	
    	//1.2 通过标签提取对应的值
    	  Map<String, String> map = new HashMap<String, String>();
    	  if (model != null) {
              Map<String, String> fileMap = OutputExcelUtil.getFileAttributeValue(model, fileExtendAttrs, labels);
              map.putAll(fileMap);
          }

          // getShapeAttributeValue returns an entry for every label. When a shape is given, its
          // map therefore overwrites all the file values put in just before, so file labels in
          // that string become empty text.
          if (result != null && result.size() > 0) {
              Map<String, String> shapeMap = OutputExcelUtil.getShapeAttributeValue(model.getId(), result, labels);
              map.putAll(shapeMap);
          }
          
          //1.3 替换字符串中的标签为对应的值
          for (Map.Entry<String, String> entry : map.entrySet()) {
        	  string = string.replace(entry.getKey(), entry.getValue());
          }
          
          return string;
    }

    /**
     * 通过标签提取对应的值
     *
     * @param model
     * @param labels
     * @return
     */
    public static Map<String, String> getFileAttributeValue(PALRepositoryModel model, JSONObject fileExtendAttrs, List<String> labels) {
    	// The cast requires the concrete PALRepositoryModelImpl. getDeclaredField finds only
    	// fields declared on the runtime class itself, not inherited ones, so each constant's
    	// value must match a field declared there.
    	PALRepositoryModelImpl model1 = (PALRepositoryModelImpl)model;
        Map<String, String> map = new HashMap<String, String>();
        try {
            Field field;
            for (String label : labels) {
                // For %file...% labels the inner text must name a public constant here.
                // %fileVersion%, for example, goes to the field fileVersion, then to "version",
                // then to the model's version field; the value is turned into text by
                // concatenation, so a null field becomes the text "null".
                if (label.matches("(%)file.+(%)")) {
                    // A missing constant throws NoSuchFieldException, which is caught outside the
                    // loop. The labels after it are then left unresolved and the partial map is
                    // returned.
                    field = OutputExcelUtil.class.getField(label.substring(1, label.length() - 1));
                    try {
                        String attribute = (String) field.get(null);
                        Field attributeField = model1.getClass().getDeclaredField(attribute);
                        attributeField.setAccessible(true);
                        String attributeValue = attributeField.get(model1) + "";
                        // Date labels are cut to yyyy-MM-dd. The test runs on the lower-cased
                        // label, so %filePublishDate%, which reads createDate, is formatted as
                        // well. Timestamp.valueOf accepts only the JDBC form yyyy-mm-dd
                        // hh:mm:ss[.f]; any other text throws IllegalArgumentException, which the
                        // inner catch prints, and the label is left unmapped.
                        if(label.toLowerCase().contains("createdate") ||label.toLowerCase().contains("modifydate")||label.toLowerCase().contains("publishdate")){
                            Timestamp date = Timestamp.valueOf(attributeValue);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            attributeValue = sdf.format(date);
                        }
                        map.put(label, attributeValue.trim());
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else if (label.matches("(\\$)file_.+(\\$)")&&fileExtendAttrs!=null){
                		Object labelValue = fileExtendAttrs.get(label.substring(6,label.length() - 1));
                		if(labelValue != null) {
                			map.put(label, labelValue.toString().toString());
                		}else {
                			map.put(label, "");
                		}
                }
            }
        } catch (NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 根据标签名获取结果，不存在则以空白代替
     *
     * @param result Shape的JSON数据
     * @param labels 标签列表
     * @return
     */
    public static Map<String, String> getShapeAttributeValue(String modelId, JSONObject result, List<String> labels) {
        // This method also writes into result: shapeDesc is reset to empty and then set from the
        // desc attribute, so that %shapeDesc% reads the current description. result must contain
        // dataAttributes, and dataAttributes must contain attributesJsonArray.
        Map<String, String> map = new HashMap<String, String>();
        Map<String, Object> extendAttrs = new HashMap<String, Object>();

        JSONObject dataAttributes = (JSONObject) result.get("dataAttributes");
        result.put("shapeDesc", "");

        // number starts as an empty entry; a number attribute met in the loop overwrites it.
        extendAttrs.put("number", "");
        JSONArray attributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
        for (int i = 0; i < attributesJsonArray.size(); i++) {
            JSONObject object = attributesJsonArray.getJSONObject(i);
            // Entries without a value key are skipped, so their $shape_...$ labels resolve to
            // empty text.
            if (object == null || "null".equals(object.toString()) || !object.containsKey("value")) {
                continue;
            }
            // Relation values are comma-separated shape ids. The TreeSet removes duplicates and
            // sorts them, each id is looked up in DesignerShapeRelationCache within this model,
            // and the text of the first hit is appended. For "b,a,b" the ids become a and then b,
            // giving "TextA,TextB"; an id with no cached relation adds nothing.
            if ("relation".equals(object.getString("type"))) {
                String[] ids = object.getString("value").split(",");
                Set<String> set = new TreeSet();
                for (int j = 0; j < ids.length; j++) {
                	set.add(ids[j]);
                }
                ids = set.toArray(new String[0]);
                
                StringBuilder sb = new StringBuilder("");
                for (String id : ids) {
                    Iterator<DesignerShapeRelationModel> list1 = DesignerShapeRelationCache.getByRelationShapeId(modelId, id);
                    if(list1.hasNext()) {
                    	sb.append(list1.next().getRelationShapeText()).append(",");
                    }
                }
                String value = sb.toString();
                // Strips the trailing comma; an empty builder stays empty and is stored as empty
                // text.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }
                extendAttrs.put(object.getString("id"), value);
            } else {
                extendAttrs.put(object.getString("id"), object.getString("value"));
            }
            // When the id is desc, the same value also becomes the built-in shapeDesc key of
            // result.
            if (object.getString("id").equals("desc")) {
                result.put("shapeDesc", object.getString("value"));
            }
        }

        // Every label gets an entry. Shape labels map to their value, and any other label, file
        // labels included, maps to empty text; label2value relies on this when it merges the two
        // maps.
        for (String label : labels) {
            Object value = null;
            // Built-in shape labels resolve through the constants, as in getFileAttributeValue. An
            // unknown constant is only printed, and the lookup goes on with the initial value of
            // attributeName.
            if (label.matches("(%)shape.+(%)")) {
                String attributeName = "";
                Field field;
                try {
                    field = OutputExcelUtil.class.getField(label.substring(1, label.length() - 1));
                    attributeName = (String) field.get(null);
                } catch (NoSuchFieldException | SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                value = result.get(attributeName);//内置属性
            } else if (label.matches("(\\$)shape_.+(\\$)")) {
                // substring(7) drops the seven-character "$shape_" prefix, so $shape_number$ reads
                // the extendAttrs key number.
                value = extendAttrs.get(label.substring(7, label.length() - 1));
            }
            if (value != null) {
                map.put(label, value.toString().trim());
            } else {
                map.put(label, "");
            }
        }
        return map;
    }

    /**
     * Does nothing when list is empty. Otherwise it reads the template from file, fills it, and
     * writes the result back to the same file, so the template on disk is replaced by the report.
     * list holds one shape JSON per output row and is sorted in place.
     */
    public static void writeReport1(List<JSONObject> list, File file, JSONObject jsonObj,
                                    PALRepositoryModel repositoryModel, JSONObject fileExtendAttrs, String raciType) throws IOException {
        if (!list.isEmpty()) {
            FileInputStream readFile = null;
            try {
                readFile = new FileInputStream(file);
                HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(readFile));
                HSSFSheet st = wb.getSheetAt(0);
                
                //处理Excel的sheet名称
                String sheetName = st.getSheetName();
                // The sheet name may hold labels of its own. Only file values apply to it, because
                // no shape is passed in.
                List<String> sheetNameLabels = string2label(sheetName);
                String sheetNameValue = sheetName;
                if(sheetNameLabels != null && sheetNameLabels.size()>0) {
                    sheetNameValue = OutputExcelUtil.label2value(repositoryModel, fileExtendAttrs, null, sheetName);
                    
                }
                wb.setSheetName(0,
                		sheetNameValue);

                HSSFRow hrs = null;
                HSSFCell cell = null;
                HSSFCellStyle setBorder = null;
                // One white, centred, non-wrapping bordered style is shared by every label cell
                // filled below.
                setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, false,  IndexedColors.WHITE.getIndex());
                
                //从模板中提取出Shape标签，以及Shape标签展示的行列位置信息，计算需要展示的内容
                Map<String, List<JSONObject>> labels = OutputExcelUtil.getLabelsOfTemp(file);
                List<JSONObject> shapeLabels = labels.get("shape");// Shape标签
                
                // Ends up as the row of the last shape label in the list, which follows the
                // sheet's row order. That row becomes the first data row and the base for both the
                // row-to-shape mapping and the RACI rows.
                int shapeLabelRowNum = 0;
                //生成Excel,填写Shape标签的内容
                for (JSONObject shapeLabel : shapeLabels) {//遍历Shape标签
                    int rowNum = Integer.parseInt(shapeLabel.getString("row"));
                    shapeLabelRowNum = rowNum;
                    int columnNum = Integer.parseInt(shapeLabel.getString("column"));
                    String label = shapeLabel.getString("label");// Excel中当前单元格中的内容,含标签
                    // The loop starts at 1 because the template row itself serves the first shape;
                    // rows rowNum+1 to rowNum+size-1 receive copies of the label text. With three
                    // shapes and labels on row 4, rows 5 and 6 get the copies.
                    for (int i = 1; i < list.size(); i++) {//根据输出流程的数量遍历
                        hrs = st.getRow(rowNum + i);
                        if (null == hrs) {// 行row为空时，需要重新创建
                            hrs = st.createRow(rowNum + i);
                        }
                        cell = hrs.getCell(columnNum);// 获取列column
                        if (null == cell) {// 如果当前列为空，则需要重新创建
                            cell = hrs.createCell(columnNum);
                        }
                        cell.setCellValue(label);// 将标签赋值给当前列
                        cell.setCellStyle(setBorder);
                    }
                }
                
                // Sorting must come after the copy loop and before substitution: row
                // shapeLabelRowNum+k is filled from element k of the sorted list.
                OutputExcelUtil.orderBy(list, jsonObj);// 输出流程排序

                //生成Excel,将含标签的单元格替换为对应的值
                for (Row row : st) {
                    for (Cell cell1 : row) {
                        //注意：下面的判断是为了防止某一行为空的情况出现
                        if (cell1.getCellType() == Cell.CELL_TYPE_STRING) {
                            String cellValue = cell1.getRichStringCellValue().getString().trim();// Excel中当前单元格中的内容,含标签
                            // Rows at or below the shape row take shape k = rowNum -
                            // shapeLabelRowNum; with the shape row at 4, row 6 uses the third
                            // sorted shape. Rows above the shape row get file values only.
                            if (cellValue.matches(".*[%][^$]+[%].*") || cellValue.matches(".*[$][^%]+[$].*")) {
                                if (row.getRowNum() >= shapeLabelRowNum) {// Shape标签后的内容，才有可能出现Shape标签（输出Excel只有一行Head时）
                                    cell1.setCellValue(
                                            OutputExcelUtil.label2value(repositoryModel, fileExtendAttrs, list.get(row.getRowNum() - shapeLabelRowNum ), cellValue));
                                } else {
                                    cell1.setCellValue(OutputExcelUtil.label2value(repositoryModel, fileExtendAttrs, null, cellValue));
                                }
                                cell1.setCellStyle(setBorder);
                            }
                        }
                    }
                }

                // RACI columns start right after the shape-label columns, so three shape labels
                // put the first RACI column at index 3. This assumes those labels fill the columns
                // from 0.
                int attrColumn = shapeLabels.size();
                Map<String, String> RACIResultMap = countRACI(list, raciType);//返回<组织id, 名称>及<组织id_fileId, 文件id>
                Map<String, Integer> colnumMap = null;
                // An empty map, for example when no shape has relation or awsorg values, leaves
                // colnumMap null. setRACICellValue then only creates the rows and writes no RACI
                // column.
                if (!RACIResultMap.isEmpty()) {
                    // The "RACI" title goes two rows above the shape row, but no higher than row 0.
                    // With shapeLabelRowNum 2 that is row 0, and setRACIRowName writes the names into row 1.
                    setRACIRow(wb, st, RACIResultMap, Math.max(shapeLabelRowNum - 2, 0), attrColumn);
                    
                    //生成Excel,生成RACI部分的标题行数据,并返回包含列名与列号的Map
                    colnumMap = setRACIRowName(wb, st, RACIResultMap, attrColumn);
                }

                // i is the index in the sorted list, so each RACI cell lands on the same row as
                // that shape's substituted labels.
                int rows = list.size();
                for (int i = 0; i < rows; i++) {
                	
                    //生成Excel,生成RACI部分的内容
                    setRACICellValue(wb, st, setBorder, i, list.get(i), colnumMap, shapeLabelRowNum, attrColumn, raciType);
                }
                
                wb.write(new FileOutputStream(file));// 输出到Excel文件
            } finally {
                if (readFile != null) {
                    readFile.close();
                }
                readFile = null;
            }
        }
    }

    /**
     * Sorts list in place, by shape text by default, or by the number attribute when the
     * orderNumber flag of jsonObj is true.
     */
    public static void orderBy(List<JSONObject> list, JSONObject jsonObj) {
        ComparatorJson comparator = new ComparatorJson();
        comparator.setByName(true);// 默认按照名称排序
        if (OutputExcelUtil.orderNumber(jsonObj)) {// 如果勾选排序号，则按序号排序
            comparator.setByName(false);
        }
        Collections.sort(list, comparator);
    }

    private static int getColumNumber(HSSFSheet st) {
        int row = st.getLastRowNum();
        int total = 0;
        HSSFRow rowObj = st.getRow(row);
        if (rowObj != null) {
            int colum = rowObj.getPhysicalNumberOfCells();
            for (int j = 0; j < colum; j++) {
                if (rowObj.getCell(j) != null) {
                    total++;
                }
            }
        }
        return total;
    }

    private static Map<String, Integer> setRACIRowName(HSSFWorkbook wb, HSSFSheet st,
                                                       Map<String, String> RACIResultMap) {
        return setRACIRowName(wb, st, RACIResultMap, 3);
    }

    /**
     * Assigns RACI columns from i upward in the HashMap's key order, so column order is not fixed.
     * Each name goes into row 1, and the returned map holds name id to column.
     */
    private static Map<String, Integer> setRACIRowName(HSSFWorkbook wb, HSSFSheet st, Map<String, String> RACIResultMap,
                                                       int i) {
        Map<String, Integer> colnumMap = new HashMap<String, Integer>();
        HSSFCellStyle setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, false, HSSFColor.SKY_BLUE.index);// 标题
        Set<String> keySet = RACIResultMap.keySet();
        for (String key : keySet) {
            // Companion keys ending in _fileId carry file ids, not names, so each resolved id gets
            // exactly one column.
            if (UtilString.isEmpty(key) || key.contains("_fileId")) {
                continue;
            }
            colnumMap.put(key, i);
            setCellValue(st, 1, i, RACIResultMap.get(key), Cell.CELL_TYPE_STRING, setBorder);
            // This local fileId hides the class constant of the same name. When the value differs
            // from the fixed id that getAwsOrgMap stores, it is looked up as a repository file,
            // and the file's name is attached to the header cell as a comment.
            String fileId = RACIResultMap.get(key + "_fileId");
            if (!"00000000-0000-0000-0000-000000000000".equals(fileId)) {
                PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(fileId);// 利用高速缓存提高响应时间
                if (repositoryModel == null) {
                    continue;
                }
                // setComment needs the cell that setCellValue created in row 1 just above.
                setComment(wb, st, st.getRow(1).getCell(i), repositoryModel.getName(), "AWS CoE");
            }
            int length = 0;
            try {
                // Width is the UTF-8 byte count times 256. A name of three CJK characters is 9
                // bytes and gets 2304 units, about nine character widths.
                length = RACIResultMap.get(key).getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            st.setColumnWidth((short) i, (short) (length * 256));
            i++;
        }
        return colnumMap;
    }

    /**
     * Builds the RACI name map for all shapes. It gathers raw relation and awsorg values, splits
     * them into ids, drops ids whose related file is cached with a methodId lacking org, and then
     * resolves names. The result holds two entries per resolved id: the name under the id, and a
     * file id under id_fileId.
     */
    private static Map<String, String> countRACI(List<JSONObject> list, String raciType) {
        Set<String> set = new HashSet<String>();
        int rows = list.size();
        for (int i = 0; i < rows; i++) {
            JSONObject json = list.get(i);
            getRACIAttrValue(json, set);
        }
        Set<String> ids = new HashSet<String>();
        getShapeIds(set, ids);//获取ids
        // Set.toString gives text such as [a, b]; removing brackets and quotes leaves "a, b",
        // which createIds trims and quotes into 'a','b' for the DAO query.
        String shapeIds = createIds(ids.toString().replace("[", "").replace("]", "").replace("\"", ""));//保证'Ids'的唯一性
        removeNotORGids(ids, shapeIds);
        // The list is rebuilt after the removal, so the name lookup covers only the remaining ids.
        shapeIds = createIds(ids.toString().replace("[", "").replace("]", "").replace("\"", ""));
        Map<String, String> reslutMap = new HashMap<String, String>();
        // pal resolves names through the process-level DAO from the quoted list. Any other
        // raciType asks the organisation API for each id.
        if ("pal".equals(raciType)) {
            reslutMap = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getRelationValueToMap(shapeIds);
        } else {
            reslutMap = getAwsOrgMap(ids, reslutMap);
        }
        return reslutMap;
    }

    /**
     * 从组织架构中取部门、人员或角色的名称
     *
     * @param ids
     * @param reslutMap
     * @return
     */
    private static Map<String, String> getAwsOrgMap(Set<String> ids, Map<String, String> reslutMap) {
        // Brackets and quotes left over from JSON array text are stripped. The lookup order is
        // department, then user, then role; the first match wins, and an id that matches none gets
        // no entry.
        Set<String> idSet = new HashSet<String>();
        for (String id : ids) {
            idSet.add(id.replace("[", "").replace("]", "").replace("\"", ""));
        }

        if (reslutMap == null) {
            reslutMap = new HashMap<String, String>();
        }

        for (String id : idSet) {
            //1、先取部门
            DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(id);
            if (departmentModel != null) {
                reslutMap.put(id, departmentModel.getName());
                // Organisation entries store this fixed file id; setRACIRowName compares against
                // it and then skips the repository comment for them.
                reslutMap.put(id + "_fileId", "00000000-0000-0000-0000-000000000000");
                continue;
            }
            //2、取人员
            UserModel userModel = SDK.getORGAPI().getUser(id);
            if (userModel != null) {
                reslutMap.put(id, userModel.getUserName());
                reslutMap.put(id + "_fileId", "00000000-0000-0000-0000-000000000000");
                continue;
            }
            //3、取角色
            RoleModel roleModel = SDK.getORGAPI().getRoleById(id);
            if (roleModel != null) {
                reslutMap.put(id, roleModel.getName());
                reslutMap.put(id + "_fileId", "00000000-0000-0000-0000-000000000000");
            }
        }
        return reslutMap;
    }

    /**
     * Removes from ids every id that getNotRACIShapeId marks.
     */
    private static void removeNotORGids(Set<String> ids, String shapeIds) {
        Set<String> resultSet = getNotRACIShapeId(shapeIds);
        for (String str : resultSet) {
            ids.remove(str);
        }
    }

    /**
     * Splits each collected value on commas without trimming; duplicates collapse in the ids set.
     */
    private static void getShapeIds(Set<String> set, Set<String> ids) {
        for (String val : set) {
            String[] strs = val.split(",");
            for (String id : strs) {
                ids.add(id);
            }
        }
    }

    /**
     * The DAO returns a map from id to file id for the quoted ids. An id is marked for removal
     * when its file is cached and that file's methodId does not contain org.
     */
    private static Set<String> getNotRACIShapeId(String shapeIds) {
        Map<String, String> reslutFileIdsMap = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
                .getRelationFileIdsToMap(shapeIds);
        Set<String> removeIdsSet = new HashSet<String>();
        Set<String> fileSet = reslutFileIdsMap.keySet();
        Set<String> fileIdSet = new HashSet<String>();
        for (String key : fileSet) {
            fileIdSet.add(reslutFileIdsMap.get(key));
        }
        Set<String> notOrgFileidSet = getNotORGFileIds(fileIdSet);
        for (String key : fileSet) {
            if (reslutFileIdsMap.get(key) != null && notOrgFileidSet.contains(reslutFileIdsMap.get(key))) {
                removeIdsSet.add(key);
            }

        }

        return removeIdsSet;
    }

    private static Set<String> getNotORGFileIds(Set<String> fileIdSet) {
        Set<String> notOrgFileidSet = new HashSet<String>();
        for (String id : fileIdSet) {
            PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
            // A file missing from PALRepositoryCache is not listed, so ids related to it stay in
            // the RACI set.
            if (model != null) {
                if (!model.getMethodId().contains("org")) {
                    notOrgFileidSet.add(id);
                }
            }
        }
        return notOrgFileidSet;
    }

    /**
     * Adds each non-empty relation or awsorg value to set as raw comma-separated text, and returns
     * that same set. When attributesJsonArray is not a JSON array, for example stored as a string,
     * nothing is added.
     */
    private static Set<String> getRACIAttrValue(JSONObject json, Set<String> set) {
        JSONObject dataJson = json.getJSONObject("dataAttributes");
        if (dataJson.get("attributesJsonArray").getClass().getName().contains("JSONArray")) {
            JSONArray arr = dataJson.getJSONArray("attributesJsonArray");
            for (int i = 0; i < arr.size(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                if (jsonObj == null || "null".equals(jsonObj.toString())) {
                    continue;
                }
                if (jsonObj.containsKey("value")) {
                    if ("relation".equals(jsonObj.getString("type"))) {
                        if (!jsonObj.getString("value").isEmpty()) {
                            set.add(jsonObj.getString("value"));
                        }
                    }
                }
                if (jsonObj.containsKey("value") && "awsorg".equals(jsonObj.getString("type"))) {
                    if (!jsonObj.getString("value").isEmpty()) {
                        set.add(jsonObj.getString("value").replace(",", ","));
                    }
                }
            }
        }
        return set;
    }

    private static void setRACIRow(HSSFWorkbook wb, HSSFSheet st, Map<String, String> RACIResultMap) {
        setRACIRow(wb, st, RACIResultMap, 0, 3);
    }

    /**
     * Writes the RACI title at (row, column) and merges it across one column per resolved id. The
     * map holds two entries per id, so the title spans size/2 columns; six entries starting at
     * column 3 merge columns 3 to 5. With a single id no region is added, since it would cover one
     * cell only.
     */
    private static void setRACIRow(HSSFWorkbook wb, HSSFSheet st, Map<String, String> RACIResultMap, int row,
                                   int column) {
        HSSFCellStyle setBorder = setCellStyle(wb, "宋体", 12, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, HSSFColor.SKY_BLUE.index);
        int column1 = column + RACIResultMap.size() / 2 - 1;
        if (column1 > column) {
            // 合并单元格
            st.addMergedRegion(new CellRangeAddress(row, row, column, column + RACIResultMap.size() / 2 - 1));
        }
        // setCellBG adds borders to this style before the bold font is attached. The font still
        // reaches the cell, because the cell holds the same style object.
        setCellBG(st, row, column, setBorder, false);
        HSSFFont font = wb.createFont();
        font.setBold(true);
        font.setFontName("宋体");
        font.setFontHeightInPoints((short) 12);
        setBorder.setFont(font);
        HSSFCell cell = setCellValue(st, row, column, "RACI", Cell.CELL_TYPE_STRING, setBorder);
        setComment(wb, st, cell,
                "R=谁负责A=谁审批C=咨询谁I=通知谁;没有负责人的步骤标为黄色，有两个以上负责人的步骤标为红色",
                "AWS CoE");
    }

    /**
     * Each flag reader unboxes the Boolean that fastjson returns, so the key must be present in
     * jsonObj.
     */
    public static boolean isHaveSub(JSONObject jsonObj) {
        return jsonObj.getBoolean("isHaveSub");
    }

    // 判断是否按序号排序
    public static boolean orderNumber(JSONObject jsonObj) {
        return jsonObj.getBoolean("orderNumber");
    }

    // 忽略序号
    public static boolean ignoreNumber(JSONObject jsonObj) {
        return jsonObj.getBoolean("ignoreNumber");
    }

    public static boolean orderNuberFirst(JSONObject jsonObj) {
        return jsonObj.getBoolean("orderNuberFirst");
    }

    public static boolean orderNametwo(JSONObject jsonObj) {
        return jsonObj.getBoolean("orderNametwo");
    }

    /**
     * Builds a shape-by-process matrix. Row 0 names each process of relationList from column 1 on;
     * each target shape takes row i+1, with its text in column 0 and R/A/C/I letters under each
     * process. Nothing is written unless both targetList and relationListJson are non-empty.
     */
    public static void writeReport2(List<JSONObject> targetList, File file, List<List<JSONObject>> relationListJson,
                                    List<PALRepositoryModel> relationList, JSONObject jsonObj, String raciType) throws IOException {
        if (!targetList.isEmpty() && !relationListJson.isEmpty()) {
            FileInputStream readFile = null;
            try {
                readFile = new FileInputStream(file);
                HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(readFile));
                HSSFSheet st = wb.getSheetAt(0);// 获取第一个sheet
                // The sheet name comes from the first target's fileName and version, so targetList
                // entries must carry fileName and fileVersion.
                wb.setSheetName(0, targetList.get(0).getString("fileName") + "_("
                        + VersionUtil.getVersionStrV(targetList.get(0).getInteger("fileVersion")) + ")");

                HSSFCellStyle setBorder = null;
                setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, IndexedColors.SKY_BLUE.getIndex());
                Map<String, Integer> map = new HashMap<String, Integer>();
                // styleBody is rotated first. The CellStyle overload of setCellStyle edits this
                // same object and returns it, so the rotation survives into the header cells.
                CellStyle styleBody = wb.createCellStyle();
                styleBody.setRotation((short) -90);
                styleBody = setCellStyle(wb, styleBody, "宋体", 12, HorizontalAlignment.CENTER, VerticalAlignment.TOP, IndexedColors.SKY_BLUE.getIndex());
                // map receives model id to column; setRACICellValue later looks columns up in it
                // by the fileId of each shape list.
                setProcessNameToCell(relationList, st, Cell.CELL_TYPE_STRING, styleBody, map);
                // Sorting happens after the header and before the rows are filled, so row i+1
                // follows the sorted order.
                OutputExcelUtil.orderBy(targetList, jsonObj);// 输出流程排序
                int rows = targetList.size();
                for (int i = 0; i < rows; i++) {
                    JSONObject json = targetList.get(i);
                    // Each row gets a fresh style, because setCellBG below switches it to left
                    // alignment, and that change also reaches the name cell, which shares it.
                    setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, IndexedColors.WHITE.getIndex());
                    setCellValue(st, i + 1, 0, getName(json), Cell.CELL_TYPE_STRING, setBorder);
                    int size = relationList.size();
                    // Styles columns 0 to size-1 of the row; setCellBG keeps any text already
                    // present.
                    for (int j = 0; j < size; j++) {
                        setCellBG(st, i + 1, j, setBorder, true);
                    }
                    setRACICellValue(json, map, relationListJson, setBorder, i + 1, st, Cell.CELL_TYPE_STRING, wb,
                            raciType);
                }
                OutputStream outStream = new FileOutputStream(file);
                wb.write(outStream);
            } finally {
                if (readFile != null) {
                    readFile.close();
                }
                readFile = null;
            }

        }
    }

    /**
     * Same layout as the list variant, but the sheet gets a fixed name and targetList is not
     * sorted, so the rows follow the array order.
     */
    public static void writeReport2(JSONArray targetList, File file, List<List<JSONObject>> relationListJson,
                                    List<PALRepositoryModel> relationList, JSONObject jsonObj, String raciType) throws IOException {
        if (!targetList.isEmpty() && !relationListJson.isEmpty()) {
            FileInputStream readFile = null;
            try {
                readFile = new FileInputStream(file);
                HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(readFile));
                HSSFSheet st = wb.getSheetAt(0);// 获取第一个sheet
                wb.setSheetName(0, "RACI矩阵分析(组织与流程)");

                HSSFCellStyle setBorder = null;
                setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, IndexedColors.SKY_BLUE.getIndex());
                Map<String, Integer> map = new HashMap<String, Integer>();
                CellStyle styleBody = wb.createCellStyle();
                styleBody.setRotation((short) -90);
                styleBody = setCellStyle(wb, styleBody, "宋体", 12, HorizontalAlignment.CENTER, VerticalAlignment.TOP, IndexedColors.SKY_BLUE.getIndex());
                setProcessNameToCell(relationList, st, Cell.CELL_TYPE_STRING, styleBody, map);
                for (int i = 0; i < targetList.size(); i++) {
                    JSONObject json = targetList.getJSONObject(i);
                    setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, IndexedColors.WHITE.getIndex());
                    setCellValue(st, i + 1, 0, getName(json), Cell.CELL_TYPE_STRING, setBorder);
                    int size = relationList.size();
                    for (int j = 0; j < size; j++) {
                        setCellBG(st, i + 1, j, setBorder, true);
                    }
                    setRACICellValue(json, map, relationListJson, setBorder, i + 1, st, Cell.CELL_TYPE_STRING, wb,
                            raciType);
                }
                OutputStream outStream = new FileOutputStream(file);
                wb.write(outStream);
            } finally {
                if (readFile != null) {
                    readFile.close();
                }
                readFile = null;
            }

        }
    }

    /**
     * Writes one cell per non-empty process list into row. The cell holds the letters of every
     * RACI attribute, across all shapes of that process, whose value contains the target shape's
     * id. Letters are collected in a HashSet, so duplicates collapse and their order is not fixed:
     * R from two shapes plus an A gives RA or AR.
     */
    private static void setRACICellValue(JSONObject json, Map<String, Integer> map,
                                         List<List<JSONObject>> relationListJson, HSSFCellStyle setBorder, int row, HSSFSheet st, int cellType,
                                         HSSFWorkbook wb, String raciType) {
        String targetShapeId = json.getString("id");
        for (List<JSONObject> list : relationListJson) {
            if (list.size() == 0) {
                continue;
            }
            Set<String> set = new HashSet<String>();
            // The column key is the fileId of the last shape in the list that carries one. map
            // must contain it, because map.get is unboxed into an int.
            String id = "";
            for (JSONObject jsonObject : list) {
                if (jsonObject.containsKey("fileId")) {
                    id = jsonObject.getString("fileId");
                }
                List<Map<String, String>> listMap = getAttrValue(jsonObject, true, true);
                for (Map<String, String> map2 : listMap) {
                    Set<String> keySet = map2.keySet();
                    for (String key : keySet) {
                        String value = map2.get(key);
                        // This is a substring test on the raw id list, so the target id only has
                        // to appear somewhere inside the value.
                        if (value == null || !value.contains(targetShapeId)) {
                            continue;
                        }
                        // Keys that are not RACI keys give empty text, which adds nothing to the
                        // joined result.
                        set.add(getRACI(key));
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            for (String str : set) {
                sb.append(str);
            }
            int column = map.get(id);
            String val = sb.toString();
            // A new style is made per cell: bright green when the letters include R, white
            // otherwise.
            setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.WHITE.getIndex());
            if (val.contains("R")) {
                setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.BRIGHT_GREEN.getIndex());
            }
            setCellValue(st, row, column, val, cellType, setBorder);
        }
    }

    /**
     * 返回表头类型如：A，R，C，I等
     *
     * @param key
     * @return
     */
    private static String getRACI(String key) {
        // Maps both the plain and the bpm_-prefixed RACI keys to their letter; any other key
        // yields empty text.
        String value = "";
        if ("duty_r".equals(key)) {
            value = "R";
        }
        if ("bpm_duty_r".equals(key)) {
            value = "R";
        }

        if ("approval_a".equals(key)) {
            value = "A";
        }
        if ("bpm_approval_a".equals(key)) {
            value = "A";
        }
        if ("counselor_c".equals(key)) {
            value = "C";
        }
        if ("bpm_counselor_c".equals(key)) {
            value = "C";
        }

        if ("notify_i".equals(key)) {
            value = "I";
        }
        if ("bpm_notify_i".equals(key)) {
            value = "I";
        }
        return value.toString();
    }

    private static void setProcessNameToCell(List<PALRepositoryModel> relationList, HSSFSheet st, int cellType,
                                             CellStyle setBorder, Map<String, Integer> map) {
        // Fills row 0 from column 1 on, one column per model, with the text name(version), and
        // records model id to column in map.
        int i = 1;
        for (PALRepositoryModel model : relationList) {
            map.put(model.getId(), i);
            setCellValue(st, 0, i, model.getName() + "(" + VersionUtil.getVersionStrV(model.getVersion()) + ")",
                    setBorder);
            setCellBG(st, 0, i, setBorder, false);
            i++;
        }
    }

    private static void setProcessNameToCell(List<List<JSONObject>> relationListJson, HSSFSheet st, int cellType,
                                             Map<String, Integer> map, HSSFWorkbook wb) {
        // Writes one header per non-empty shape list, at that list's first column, merged across
        // as many columns as the list has shapes; map gets the first shape's fileId mapped to that
        // column. Lists of sizes 2 and 3 give headers at column 1 (merged 1–2) and column 3
        // (merged 3–5).
        HSSFCellStyle setBorder = null;
        int cl = 1;
        for (List<JSONObject> list : relationListJson) {
            if (list.isEmpty()) {
                continue;
            }
            JSONObject json = list.get(0);
            setBorder = setCellStyle(wb, "宋体", 12, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, IndexedColors.SKY_BLUE.getIndex());
            // The new bold font replaces the one setCellStyle attached, so the font name given to
            // setCellStyle is not carried over.
            HSSFFont font = wb.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short) 12);
            setBorder.setFont(font);
            if (list.size() > 1) {
                // 合并单元格
                st.addMergedRegion(new CellRangeAddress(0, 0, cl, cl + list.size() - 1));
            }
            map.put(json.getString("fileId"), cl);
            setCellValue(st, 0, cl,
                    json.getString("fileName") + "(" + VersionUtil.getVersionStrV(json.getInteger("fileVersion")) + ")",
                    cellType, setBorder);
            setCellBG(st, 0, cl, setBorder, false);
            cl += list.size();
        }
    }

    /**
     * Builds a shape-by-activity matrix. Row 0 holds the process headers, merged over their
     * activities; row 1 holds the activity names; each target shape takes row i+2, with R/A/C/I
     * letters in the activity columns. Nothing is written unless both targetList and
     * relationListJson are non-empty.
     */
    public static void writeReport3(List<JSONObject> targetList, File file, List<List<JSONObject>> relationListJson,
                                    List<PALRepositoryModel> relationList, JSONObject jsonObj, String raciType) throws IOException {
        if (!targetList.isEmpty() && !relationListJson.isEmpty()) {
            FileInputStream readFile = null;
            try {
                readFile = new FileInputStream(file);
                HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(readFile));
                HSSFSheet st = wb.getSheetAt(0);// 获取第一个sheet
                wb.setSheetName(0, targetList.get(0).getString("fileName") + "("
                        + VersionUtil.getVersionStrV(targetList.get(0).getInteger("fileVersion")) + ")");

                HSSFCellStyle setBorder = null;
                setBorder = setCellStyle(wb, "宋体", 12, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.SKY_BLUE.getIndex());
                Map<String, Integer> map = new HashMap<String, Integer>();
                // Must run before setRACICellShapeValue, which reads each process's first column
                // from map.
                setProcessNameToCell(relationListJson, st, Cell.CELL_TYPE_STRING, map, wb);
                Map<String, Integer> raciMapCl = new HashMap<String, Integer>();
                CellStyle styleBody = wb.createCellStyle();
                styleBody.setRotation((short) -90);
                setRACICellShapeValue(map, relationListJson, styleBody, 1, st, Cell.CELL_TYPE_STRING, wb, raciMapCl);
                // Sorting happens after the activity columns are fixed. Cells are placed through
                // raciMapCl by shape id, so their placement does not depend on list order.
                for (List<JSONObject> listJson : relationListJson) {
                    OutputExcelUtil.orderBy(listJson, jsonObj);// 输出流程排序
                }
                int rows = targetList.size();
                for (int i = 0; i < rows; i++) {
                    JSONObject json = targetList.get(i);
                    setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.WHITE.getIndex());
                    setCellValue(st, i + 2, 0, getName(json), Cell.CELL_TYPE_STRING, setBorder);
                    int size = raciMapCl.size();
                    // Styles columns 1 to raciMapCl.size(), one per activity, and leaves
                    // setCellShapeRACI to add the letters.
                    for (int j = 0; j < size; j++) {
                        setCellBG(st, i + 2, j + 1, setBorder, true);
                    }
                    setCellShapeRACI(relationListJson, raciMapCl, json, st, Cell.CELL_TYPE_STRING, wb, setBorder, i);
                }
                OutputStream outStream = new FileOutputStream(file);
                wb.write(outStream);
            } finally {
                if (readFile != null) {
                    readFile.close();
                }
                readFile = null;
            }

        }
    }

    /**
     * Same layout as the list variant, with a fixed sheet name and the target rows in array order.
     */
    public static void writeReport3(JSONArray targetList, File file, List<List<JSONObject>> relationListJson,
                                    List<PALRepositoryModel> relationList, JSONObject jsonObj, String raciType) throws IOException {
        if (!targetList.isEmpty() && !relationListJson.isEmpty()) {
            FileInputStream readFile = null;
            try {
                readFile = new FileInputStream(file);
                HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(readFile));
                HSSFSheet st = wb.getSheetAt(0);// 获取第一个sheet
                wb.setSheetName(0, "RACI矩阵分析(组织与流程活动)");

                HSSFCellStyle setBorder = null;
                setBorder = setCellStyle(wb, "宋体", 12, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.SKY_BLUE.getIndex());
                Map<String, Integer> map = new HashMap<String, Integer>();
                setProcessNameToCell(relationListJson, st, Cell.CELL_TYPE_STRING, map, wb);
                Map<String, Integer> raciMapCl = new HashMap<String, Integer>();
                CellStyle styleBody = wb.createCellStyle();
                styleBody.setRotation((short) -90);
                setRACICellShapeValue(map, relationListJson, styleBody, 1, st, Cell.CELL_TYPE_STRING, wb, raciMapCl);
                for (List<JSONObject> listJson : relationListJson) {
                    OutputExcelUtil.orderBy(listJson, jsonObj);// 输出流程 活动
                }
                int rows = targetList.size();
                for (int i = 0; i < rows; i++) {
                    JSONObject json = targetList.getJSONObject(i);
                    setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.WHITE.getIndex());
                    setCellValue(st, i + 2, 0, getName(json), Cell.CELL_TYPE_STRING, setBorder);
                    int size = raciMapCl.size();
                    for (int j = 0; j < size; j++) {
                        setCellBG(st, i + 2, j + 1, setBorder, true);
                    }
                    setCellShapeRACI(relationListJson, raciMapCl, json, st, Cell.CELL_TYPE_STRING, wb, setBorder, i);
                }
                OutputStream outStream = new FileOutputStream(file);
                wb.write(outStream);
            } finally {
                if (readFile != null) {
                    readFile.close();
                }
                readFile = null;
            }

        }
    }

    /**
     * 在流程名称下方设置各流程活动的名称，并记录活动所在的列
     *
     * @param map
     * @param relationListJson
     * @param style
     * @param row
     * @param st
     * @param cellTypeString
     * @param wb
     * @param raciMapCl
     */
    private static void setRACICellShapeValue(Map<String, Integer> map, List<List<JSONObject>> relationListJson,
                                              CellStyle style, int row, HSSFSheet st, int cellTypeString, HSSFWorkbook wb,
                                              Map<String, Integer> raciMapCl) {
        // Two counters run side by side. column starts at each process's header column from map
        // and is where the name cells are written; col counts all activities from 1 and is what
        // raciMapCl stores. They agree because setProcessNameToCell lays the process headers out
        // contiguously from column 1.
        int col = 1;
        for (List<JSONObject> list : relationListJson) {
            if (list.isEmpty()) {
                continue;
            }
            String id = list.get(0).getString("fileId");
            int column = map.get(id);
            for (JSONObject jsonObject : list) {
                String val = getName(jsonObject);
                // The CellStyle overload edits and returns the same object, so every activity name
                // shares one rotated style.
                style = setCellStyle(wb, style, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.TOP, IndexedColors.SKY_BLUE.getIndex());
                setCellValue(st, row, column, val, style);
                setCellBG(st, row, column, style, false);
                int length = 0;
                try {
                    // Width is (1 + 3) × 256 = 1024 units, about four characters.
                    length = "R".getBytes("UTF-8").length+3;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                st.setColumnWidth((short)column, (short) (256*(length)));
                column++;
                // A shape id that appears in two lists keeps the later column.
                raciMapCl.put(jsonObject.getString("id"), col);
                col++;
            }
        }
    }

    /**
     * For the target shape in row i+2, scans every shape in every list. When a RACI attribute's
     * value contains the target id, its letter is appended to that shape's column after a comma,
     * so an existing A plus an R gives A,R, and the cell turns green once it holds an R.
     */
    private static void setCellShapeRACI(List<List<JSONObject>> relationListJson, Map<String, Integer> raciMapCl,
                                         JSONObject json, HSSFSheet st, int cellTypeString, HSSFWorkbook wb, HSSFCellStyle setBorder, int i) {
        for (List<JSONObject> relationL : relationListJson) {
            String targetId = json.getString("id");
            for (JSONObject jsonObject : relationL) {
                List<Map<String, String>> listMap = getAttrValue(jsonObject, true, true);
                for (Map<String, String> map2 : listMap) {
                    Set<String> keySet = map2.keySet();

                    for (String key : keySet) {
                        String id = map2.get(key);
                        if (id == null || !id.contains(targetId)) {
                            continue;
                        }
                        String raciValue = getRACI(key);
                        // raciMapCl must hold every shape id met here, since the value is unboxed.
                        // setRACICellShapeValue registers each of them from the same lists.
                        int columnNum = raciMapCl.get(jsonObject.getString("id"));
                        HSSFRow hrs = st.getRow(i + 2);
                        if (hrs != null) {
                            HSSFCell cell = hrs.getCell(columnNum);// 获取列column
                            if (cell != null) {
                                // The row's cells were created by setCellBG in writeReport3 and
                                // hold empty text until a letter arrives.
                                String cellValue = cell.getRichStringCellValue().getString();
                                if (cellValue != null && !cellValue.equals("")) {
                                    raciValue = cellValue.trim() + "," + raciValue;
                                }
                            }
                        }
                        boolean isR = raciValue.contains("R");
                        if (isR) {
                            setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.BRIGHT_GREEN.getIndex());
                        } else {
                            setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.WHITE.getIndex());
                        }
                        setCellValue(st, i + 2, raciMapCl.get(jsonObject.getString("id")), raciValue, Cell.CELL_TYPE_STRING, setBorder);
                    }
                }
            }
        }
    }

    private static void setAttrCellValue(HSSFSheet st, HSSFCellStyle setBorder, Map<String, Integer> map, int i,
                                         JSONObject json) {
        List<Map<String, String>> attrList = getAttrValue(json, false, false);
        for (Map<String, String> map2 : attrList) {
            Set<String> keySet = map2.keySet();
            for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {

                String key = (String) iterator.next();
                setCellValue(st, i + 2, map.get(key), map2.get(key), Cell.CELL_TYPE_STRING, setBorder);
                int length = 0;
                try {
                    length = (map2.get(key).getBytes("UTF-8").length+10);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                st.setColumnWidth((short) map.get(key).intValue(), (short) (256*(length)));
                break;
            }
        }
    }

    private static List<Map<String, String>> setRACICellValue(HSSFWorkbook wb, HSSFSheet st, HSSFCellStyle setBorder,
                                                              int i, JSONObject json, Map<String, Integer> colnumMap, String raciType) {
        return setRACICellValue(wb, st, setBorder, i, json, colnumMap, 2, 3, raciType);
    }

    /**
     * Fills the RACI columns of row row+i for one shape. Each RACI value becomes a comma-joined id
     * list paired with its letter, and the letter is appended to the column of every id in the
     * list. Afterwards the row's RACI columns turn yellow when no R was found, or red when an R
     * lists more than two ids.
     */
    private static List<Map<String, String>> setRACICellValue(HSSFWorkbook wb, HSSFSheet st, HSSFCellStyle setBorder,
                                                              int i, JSONObject json, Map<String, Integer> colnumMap, int row, int column, String raciType) {
        List<Map<String, String>> raciList = getAttrValue(json, true, true);
        List<Map<String, String>> resultList = new ArrayList<>();
        // getHavingRACIValue turns each non-empty RACI attribute into one map from its
        // deduplicated ids to its letter.
        getHavingRACIValue(raciList, resultList, raciType);
        setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.WHITE.getIndex());
        // row+i is the target row, where row is the first shape row. See writeReport1.
        HSSFRow hr = st.getRow(row + i);
        if (null == hr) {// 行row为空时，需要重新创建
            hr = st.createRow(row + i);
        }
        // Creates and styles one cell per RACI column beforehand, so columns that get no letter
        // still have borders.
        if (colnumMap != null) {
            for (int j = 0; j < colnumMap.size(); j++) {
                HSSFCell hc = hr.getCell(column + j);// 获取列column
                if (null == hc) {// 创建左侧标号，分类等不变的部分单元格
                    hc = hr.createCell(column + j);
                }
                hc.setCellStyle(setBorder);
            }
        }
        Set<String> temp = new HashSet<String>();
        Set<String> temp1 = new HashSet<String>();
        for (Map<String, String> map : resultList) {
            Set<String> set = map.keySet();
            for (String key : set) {
                // temp records every letter seen; only R is checked from it, for the yellow row
                // below.
                temp.add(map.get(key));
                // An index above 0 marks a multi-id list; a single id, or text starting with a
                // comma, goes to the else branch.
                if (key.indexOf(",") > 0) {
                    String[] keys = key.split(",");
                    if (map.get(key) != null) {
                        if ("R".equals(map.get(key))) {
                            // More than two ids on one R, such as u1,u2,u3, flags the row red; two
                            // ids do not.
                            if (keys.length > 2) {
                                temp1.add("R");
                            }
                        }
                    }
                    // Each id's column receives the letter. If the cell already holds text, the
                    // letter is appended, so A followed by R gives A,R. Ids without a column get
                    // -1, which setCellValue ignores.
                    for (String k : keys) {
                        // 已有值时追加，避免RACI重复覆盖
                        String raciValue = map.get(key);
                        HSSFRow hrs = st.getRow(i + row);
                        if (hrs != null) {
                            HSSFCell cell = null;
                            if (colnumMap != null && colnumMap.containsKey(k)) {
                                cell = hrs.getCell(colnumMap.get(k));// 获取列column
                            }
                            if (cell != null) {
                                String cellValue = cell.getRichStringCellValue().getString();
                                if (cellValue != null && !cellValue.equals("")) {
                                    raciValue = cellValue.trim() + "," + raciValue;
                                }
                            }
                        }
                        int value =
                                colnumMap != null && colnumMap.containsKey(k) ? colnumMap.get(k) : -1;
                        setCellValue(st, i + row, value, raciValue, setBorder);
                    }
                } else {
                    // 已有值时追加，避免RACI重复覆盖
                    String raciValue = map.get(key);
                    HSSFRow hrs = st.getRow(i + row);
                    if (hrs != null) {
                        HSSFCell cell = null;
                        if (colnumMap != null && colnumMap.containsKey(key)) {
                            cell = hrs.getCell(colnumMap.get(key));// 获取列column
                        }
                        if (cell != null) {
                            String cellValue = cell.getRichStringCellValue().getString();
                            if (cellValue != null && !cellValue.equals("")) {
                                raciValue = cellValue.trim() + "," + raciValue;
                            }
                        }
                    }
                    int value = colnumMap != null && colnumMap.containsKey(key) ? colnumMap.get(key) : -1;
                    setCellValue(st, i + row, value, raciValue, setBorder);
                }
            }
        }

        // Yellow when the shape has no R at all. Red is applied afterwards and needs an R, so the
        // two never both apply; setCellBG rewrites each cell's existing text, so the letters stay.
        if (!temp.contains("R") && colnumMap != null) {
            int size = colnumMap.size();
            for (int j = 0; j < size; j++) {
                setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.YELLOW.getIndex());
                setCellBG(st, i+row, j + column, setBorder, false);
            }
        }
        if (temp1.contains("R") && colnumMap != null) {
            int size = colnumMap.size();
            for (int j = 0; j < size; j++) {
                setBorder = setCellStyle(wb, "宋体", 11, HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true,  IndexedColors.RED.getIndex());
                setCellBG(st, i+row, j + column, setBorder, false);
            }
        }
        return resultList;
    }

    /**
     * @param raciList
     * @param resultList
     * @param raciType   raci类型：pal取流程属性，其他取bpm_前缀的属性
     */
    private static void getHavingRACIValue(List<Map<String, String>> raciList, List<Map<String, String>> resultList,
                                           String raciType) {
        String I;
        String C;
        String A;
        String R;
        // pal reads the plain keys; any other raciType reads the bpm_ keys. Each map from
        // getAttrValue has at most one key, so it yields at most one entry here.
        for (Map<String, String> mapRACI : raciList) {
            I = "";
            C = "";
            A = "";
            R = "";
            if ("pal".equals(raciType)) {
                I = mapRACI.get("notify_i");
                C = mapRACI.get("counselor_c");
                A = mapRACI.get("approval_a");
                R = mapRACI.get("duty_r");
            } else {
                I = mapRACI.get("bpm_notify_i");
                C = mapRACI.get("bpm_counselor_c");
                A = mapRACI.get("bpm_approval_a");
                R = mapRACI.get("bpm_duty_r");
            }

            if (I != null && !I.isEmpty()) {
                resultList.add(Collections.singletonMap(getIds(I), "I"));
            }
            if (C != null && !C.isEmpty()) {
                resultList.add(Collections.singletonMap(getIds(C), "C"));
            }
            if (A != null && !A.isEmpty()) {
                resultList.add(Collections.singletonMap(getIds(A), "A"));
            }
            if (R != null && !R.isEmpty()) {
                resultList.add(Collections.singletonMap(getIds(R), "R"));
            }
        }
    }

    private static String getIds(String ids) {
        StringBuilder sb = new StringBuilder();
        Set<String> set = new HashSet<String>();
        // Deduplicates through a HashSet, so the output order is not fixed: a,b,a gives a,b or
        // b,a. Input without a comma after its first character is returned unchanged.
        if (ids.indexOf(",") > 0) {
            String[] strs = ids.split(",");
            for (String s : strs) {
                set.add(s);
            }
            for (String str : set) {
                sb.append(str).append(",");
            }
            String reslutId = sb.toString();
            reslutId = reslutId.substring(0, reslutId.lastIndexOf(","));
            return reslutId;
        } else {
            return ids;
        }

    }

    /**
     * 字体、字体大小、水平对齐方式、指定单元格格式
     *
     * @param wb
     * @param fontName
     * @param fontHeighe
     * @param horizontalAlignment
     * @param verticalAlignment
     * @param bg
     * @return
     */
    public static HSSFCellStyle setCellStyle(HSSFWorkbook wb, String fontName, int fontHeighe,
                                             HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, boolean wapText, int bg) {
        // Each call creates a new style and a new font in the workbook. Borders are applied last,
        // and setPatternBorder forces horizontal centring, which overrides the horizontalAlignment
        // argument.
        HSSFCellStyle setBorder = wb.createCellStyle();// 样式
        serBorderValue(wb, fontName, fontHeighe, horizontalAlignment, verticalAlignment, wapText, bg, setBorder);
        setPatternBorder(setBorder);
        return setBorder;
    }

    private static void serBorderValue(HSSFWorkbook wb, String fontName, int fontHeighe,
                                       HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, boolean wapText, int bg, HSSFCellStyle setBorder) {
        // Applies the font, both alignments, a solid fill in colour index bg, and the wrap setting
        // to the given style.
        HSSFFont font = wb.createFont();
        font.setFontName(fontName);// 字体类型
        font.setFontHeightInPoints((short) fontHeighe);// 字体大小
        setBorder.setFont(font);// 选择字体
        setBorder.setAlignment(horizontalAlignment);// 水平对齐
        setBorder.setVerticalAlignment(verticalAlignment);// 垂直对齐
        setBorder.setFillForegroundColor((short) bg);// 单元格的背景颜色
        setBorder.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setBorder.setWrapText(wapText);
    }

    private static CellStyle setCellStyle(HSSFWorkbook wb, CellStyle setBorder, String fontName, int fontHeighe,
                                          HorizontalAlignment alignment, VerticalAlignment verAlignment, int bg) {
        // Unlike the HSSF overload, this edits the style passed in and returns it, keeping
        // settings made earlier such as rotation; only the font is new, and wrap text is left as
        // it was.
        HSSFFont font = wb.createFont();
        font.setFontName(fontName);// 字体类型
        font.setFontHeightInPoints((short) fontHeighe);// 字体大小
        setBorder.setFont(font);// 选择字体
        setBorder.setAlignment(alignment);// 水平对齐
        setBorder.setVerticalAlignment(verAlignment);// 垂直对齐
        setBorder.setFillForegroundColor((short) bg);// 单元格的背景颜色
        setBorder.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setPatternBorder(setBorder);
        return setBorder;
    }

    // 水平居中，四周黑色细边框
    private static void setPatternBorder(HSSFCellStyle cellStyle) {
        // Thin black borders on all four sides, and a horizontal centring that overrides any
        // alignment set earlier.
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(HSSFColor.BLACK.index);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(HSSFColor.BLACK.index);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(HSSFColor.BLACK.index);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(HSSFColor.BLACK.index);
    }

    // 水平居中，四周黑色细边框
    private static void setPatternBorder(CellStyle cellStyle) {
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(HSSFColor.BLACK.index);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(HSSFColor.BLACK.index);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(HSSFColor.BLACK.index);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(HSSFColor.BLACK.index);
    }

    private static Set<String> getAttrName(List<JSONObject> list) {
        Set<String> set = new HashSet<String>();
        for (JSONObject json : list) {
            JSONObject dataJson = json.getJSONObject("dataAttributes");
            if (dataJson.get("attributesJsonArray").getClass().getName().contains("JSONArray")) {
                JSONArray arr = dataJson.getJSONArray("attributesJsonArray");
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject jsonObj = arr.getJSONObject(i);
                    if (jsonObj == null || "null".equals(jsonObj.toString())) {
                        continue;
                    }
                    if (jsonObj.containsKey("value")) {
                        set.add(jsonObj.getString("key"));
                    }
                }
            }
        }
        set.remove("notify_i");
        set.remove("counselor_c");
        set.remove("approval_a");
        set.remove("duty_r");
        return set;
    }

    public static String getNum(JSONObject json) {
        // Returns the value of the first attribute whose id is number, or empty text when there is
        // none. Each non-null entry needs an id key.
        String val = "";
        JSONObject dataAttributes = (JSONObject) json.get("dataAttributes");
        JSONArray attributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
        for (int i = 0; i < attributesJsonArray.size(); i++) {
            JSONObject object = attributesJsonArray.getJSONObject(i);
            if (object == null || "null".equals(object.toString())) {
                continue;
            }
            if (object.getString("id").equals("number")) {
                val = object.getString("value");
                break;
            }
        }
        return val;
    }

    private static String getDesc(JSONObject json) {
        String val = "";
        JSONObject dataAttributes = (JSONObject) json.get("dataAttributes");
        JSONArray attributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
        for (int i = 0; i < attributesJsonArray.size(); i++) {
            JSONObject object = attributesJsonArray.getJSONObject(i);
            if (object == null || "null".equals(object.toString())) {
                continue;
            }
            if (object.getString("id").equals("desc")) {
                val = object.getString("value");
                break;
            }
        }
        return val;
    }


    private static class ComparatorJson implements Comparator<JSONObject> {
        /**
         * false means sort by the number attribute; orderBy sets it before sorting.
         */
        private boolean byName = false;

        public void setByName(boolean byName) {
            this.byName = byName;
        }

        @Override
        public int compare(JSONObject json1, JSONObject json2) {
            // By name, shapes compare by text. Otherwise numbers compare numerically when
            // OutputUtil.isPositiveInteger accepts both, and as strings otherwise: 9 and 10 order
            // 9 first numerically, whereas as text 10 would come first.
            if (byName) {
                return OutputExcelUtil.getName(json1).compareTo(OutputExcelUtil.getName(json2));
            } else {
                String number1 = OutputExcelUtil.getNum(json1);// 输出流程的序号
                String number2 = OutputExcelUtil.getNum(json2);// 输出流程的序号
                if (OutputUtil.isPositiveInteger(number1) && OutputUtil.isPositiveInteger(number2)) {
                    Integer n1 = 0;
                    Integer n2 = 0;
                    n1 = Integer.parseInt(number1);
                    n2 = Integer.parseInt(number2);

                    return (n1).compareTo(n2);
                }
                return number1.compareTo(number2);
            }
        }

    }

    private static HSSFCell setCellValue(HSSFSheet st, int row, int column, String value, int cellType,
                                         HSSFCellStyle setBorder) {
        // Creates the row and the cell on demand, sets the type before the value, applies the
        // style, and returns the cell so callers can attach comments.
        HSSFRow hrs = st.getRow(row);
        if (null == hrs) {// 行row为空时，需要重新创建
            hrs = st.createRow(row);
        }
        HSSFCell cell = hrs.getCell(column);// 获取列column
        if (null == cell) {// 如果当前列为空，则需要重新创建
            cell = hrs.createCell(column);
        }
        cell.setCellType(cellType);
        cell.setCellValue(value);
        cell.setCellStyle(setBorder);
        return cell;
    }

    private static HSSFCell setCellValue(HSSFSheet st, int row, int column, String value, CellStyle setBorder) {
        // Column -1 is the no-column value from setRACICellValue and writes nothing; a null value
        // is written as empty text. This overload sets no cell type.
        if (column == -1) {
            return null;
        }
        if (value == null) {
            value = "";
        }
        HSSFRow hrs = st.getRow(row);
        if (null == hrs) {// 行row为空时，需要重新创建
            hrs = st.createRow(row);
        }
        HSSFCell cell = hrs.getCell(column);// 获取列column
        if (null == cell) {// 如果当前列为空，则需要重新创建
            cell = hrs.createCell(column);
        }
        cell.setCellValue(value);
        cell.setCellStyle(setBorder);
        return cell;
    }

    private static void setCellBG(HSSFSheet st, int row, int column, CellStyle setBorder, boolean isLeft) {
        // Makes sure the cell exists without losing its text: a new cell gets empty text, and an
        // existing one is rewritten with its own string value, which expects a text cell. The
        // style passed in is edited (borders, plus left alignment when isLeft), so every cell
        // sharing it changes too.
        HSSFRow hrs = st.getRow(row);
        if (null == hrs) {// 行row为空时，需要重新创建
            hrs = st.createRow(row);
        }
        HSSFCell cell = hrs.getCell(column);// 获取列column
        if (null == cell) {// 如果当前列为空，则需要重新创建
            cell = hrs.createCell(column);
            cell.setCellValue("");
        } else {
            cell.setCellValue(cell.getStringCellValue());
        }
        setPatternBorder(setBorder);
        if (isLeft) {
            setBorder.setAlignment(HorizontalAlignment.LEFT);
            setBorder.setVerticalAlignment(VerticalAlignment.CENTER);
        }
        cell.setCellStyle(setBorder);
    }

    private static String getName(JSONObject json) {
        // A shape's display text is its text key, used both for row labels and for sorting by
        // name.
        return json.getString("text");
    }

    private static List<Map<String, String>> getAttrValue(JSONObject json, boolean isRelation, boolean isRACI) {
        // Returns one single-entry map per attribute that the chosen helper accepts. Nothing is
        // returned when attributesJsonArray is not a JSON array.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        JSONObject dataJson = json.getJSONObject("dataAttributes");
        if (dataJson.get("attributesJsonArray").getClass().getName().contains("JSONArray")) {
            JSONArray arr = dataJson.getJSONArray("attributesJsonArray");
            for (int i = 0; i < arr.size(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                if (jsonObj == null || "null".equals(jsonObj.toString())) {
                    continue;
                }
                if (isRelation) {
                    getRelationJson(isRACI, list, jsonObj);
                } else {
                    getNotRelationJson(list, jsonObj);
                }
            }
        }
        return list;
    }

    private static void getNotRelationJson(List<Map<String, String>> list, JSONObject jsonObj) {
        if (jsonObj.containsKey("value")) {
            if (jsonObj.getString("key").contains("duty_r") || jsonObj.getString("key").contains("approval_a")
                    || jsonObj.getString("key").contains("counselor_c")
                    || jsonObj.getString("key").contains("notify_i")) {
                return;
            }
            Map<String, String> map = new HashMap<String, String>();
            String value = jsonObj.getString("value");
            if ("relation".equals(jsonObj.getString("type"))) {
                value = getValueFromDB(jsonObj.getString("value"));
            }
            map.put(jsonObj.getString("key"), value);
            list.add(map);
        }
    }

    private static void getRelationJson(boolean isRACI, List<Map<String, String>> list, JSONObject jsonObj) {
        // With isRACI set, relation values have brackets and quotes stripped, and awsorg values
        // also have spaces turned into commas, so ["u1" "u2"] becomes u1,u2. Attributes of any
        // other type add nothing.
        if (jsonObj.containsKey("value") && "relation".equals(jsonObj.getString("type"))) {
            Map<String, String> map = new HashMap<String, String>();
            if (isRACI) {
                map.put(jsonObj.getString("key"),
                        jsonObj.getString("value").replace("[", "").replace("]", "").replace("\"", ""));
            } else {
                String value = getValueFromDB(jsonObj.getString("value"));
                map.put(jsonObj.getString("key"), value);
            }
            list.add(map);
        }

        if (jsonObj.containsKey("value") && "awsorg".equals(jsonObj.getString("type"))) {
            Map<String, String> map = new HashMap<String, String>();
            if (isRACI) {
                map.put(jsonObj.getString("key"),
                        jsonObj.getString("value").replace("[", "").replace("]", "").replace("\"", "").replace(" ", ","));
            }
            list.add(map);
        }
    }

    private static String getValueFromDB(String ids) {
        String shapeId = createIds(ids);
        List<String> list = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getRelationValue(shapeId);
        if (!list.isEmpty()) {
            StringBuilder result = new StringBuilder();
            for (String value : list) {
                result.append(value).append(",");
            }
            String re = result.toString();
            re = re.substring(0, re.lastIndexOf(","));
            return re;
        }
        return "";
    }

    private static void setComment(HSSFWorkbook wb, HSSFSheet st, Cell cell, String commentText, String author) {
        // The comment box has a fixed anchor, columns 4 to 6 and rows 2 to 5, whichever cell it
        // belongs to; the author is stored with the comment.
        HSSFCreationHelper createHelper = wb.getCreationHelper();
        Drawing patriarch = st.createDrawingPatriarch();
        HSSFClientAnchor clientAnchor = new HSSFClientAnchor(0, 0, 0, 0, (short) 4, 2, (short) 6, 5);
        Comment comment = patriarch.createCellComment(clientAnchor);
        comment.setString(createHelper.createRichTextString(commentText));
        comment.setAuthor(author);
        cell.setCellComment(comment);
    }

    /**
     * 将逗号分隔的id去重，拼成'id1','id2'的形式
     *
     * @param ids
     * @return
     */
    private static String createIds(String ids) {
        Set<String> set = new HashSet<String>();
        // Ids are trimmed, deduplicated in HashSet order, quoted, and joined with commas. " a
        // ,b,a" gives 'a','b', and a quote inside an id is doubled, so o'k becomes 'o''k'. Text
        // whose first comma is at index 0 is kept as one id.
        if (ids.indexOf(",") > 0) {
            String[] strs = ids.split(",");
            for (String id : strs) {
                set.add(id.trim());
            }
        } else {
            set.add(ids.trim());
        }
        StringBuilder sb = new StringBuilder();
        for (String id : set) {
            sb.append("'").append(id.replace("'", "''")).append("',");
        }
        String shapeId = sb.toString();
        shapeId = shapeId.substring(0, shapeId.lastIndexOf(","));
        return shapeId;
    }
}
