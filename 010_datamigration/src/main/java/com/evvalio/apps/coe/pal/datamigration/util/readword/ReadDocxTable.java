/*
 * Reads a .docx body in document order and sorts its content into the per-instance maps, keyed by
 * heading or field label. analysisDocxTable walks the body elements and remembers the text of the
 * last non-empty paragraph. When a table follows, that text is looked up in the static
 * wordAttributeMap to choose how the table is parsed: as label/value pairs, as one label per row,
 * as a full grid, or as a file list. The static maps are filled once from JSON when the class
 * loads, and nameToIdMap supplies the labels the pair parser accepts. The version read from a 文控信息
 * table is kept in a field so that a later 修订记录 table can pick the matching column.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

import com.evvalio.apps.coe.pal.datamigration.model.po.WordAttribute;
import com.evvalio.apps.coe.pal.datamigration.model.po.WordField;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class ReadDocxTable {
  /**
   * Set from the 版本 cell of a 文控信息 table. A 修订记录 table parsed later uses it to choose a column, so
   * the 文控信息 table has to come first in the document for the match to work.
   */
  private String version ="";
  private String fileName ="";
  /**
   * Maps heading text to a parsing rule. It is shared by all instances and is filled only by the
   * static block.
   */
  public static Map<String,WordAttribute> wordAttributeMap = new HashMap();
  /**
   * Only its keys are used here, as the set of labels the pair parser recognises. When a title
   * appears twice in the JSON, the last entry wins.
   */
  public static Map<String,String> nameToIdMap = new HashMap();


  static {
    String wordAttrbute = "[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"文控信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"},{\"title\":\"文件变更履历表\",\"type\":\"VerticalFeild\"},{\"title\":\"术语\",\"type\":\"Table\"},{\"title\":\"术语定义\",\"type\":\"Table\"},{\"title\":\"专业术语\",\"type\":\"Table\"},{\"title\":\"组织/角色与职责\",\"type\":\"Table\"},{\"title\":\"组织职责\",\"type\":\"Table\"},{\"title\":\"组织与职责\",\"type\":\"Table\"},{\"title\":\"相关文件\",\"type\":\"File\"},{\"title\":\"支持文件\",\"type\":\"File\"}]";
    // Each title becomes a heading key. Its type is one of DirectFeild, VerticalFeild, Table or
    // File, and analysisDocxTable compares these by exact string.
    List<WordAttribute> wordAttributes = JSON.parseArray(wordAttrbute,WordAttribute.class);

    //wordAttribute对应的id
    String nameId = "[{\"title\":\"目的\",\"type\":\"Purpose\"},{\"title\":\"拟制/修订人\",\"type\":\"Drafted_and_revised_by\"},{\"title\":\"拟制人\",\"type\":\"Drafted_and_revised_by\"},{\"title\":\"拟制/修订日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"下发日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"审核人\",\"type\":\"auditor\"},{\"title\":\"审核\",\"type\":\"auditor\"},{\"title\":\"复核人\",\"type\":\"reviewer\"},{\"title\":\"复审\",\"type\":\"reviewer\"},{\"title\":\"审批人\",\"type\":\"approver\"},{\"title\":\"审批\",\"type\":\"approver\"},{\"title\":\"批准人\",\"type\":\"approver\"},{\"title\":\"术语\",\"type\":\"term\"},{\"title\":\"组织/角色名称\",\"type\":\"Organizational_role\"},{\"title\":\"组织/角色与职责\",\"type\":\"Organization_and_role_responsibilities\"},{\"title\":\"组织职责\",\"type\":\"Organization_and_role_responsibilities\"},{\"title\":\"组织与职责\",\"type\":\"Organization_and_role_responsibilities\"},{\"title\":\"相关文件\",\"type\":\"relevant_flies\"},{\"title\":\"支持文件\",\"type\":\"support_files\"},{\"title\":\"相关知识\",\"type\":\"relevant_flies\"},{\"title\":\"附则\",\"type\":\"T_supplementary_articles\"},{\"title\":\"文件编码\",\"type\":\"file_number\"},{\"title\":\"适用范围\",\"type\":\"application\"},{\"title\":\"发放范围\",\"type\":\"application\"},{\"title\":\"范围\",\"type\":\"application\"},{\"title\":\"版本\",\"type\":\"versions\"},{\"title\":\"生效日期\",\"type\":\"effective_date\"},{\"title\":\"实施日期\",\"type\":\"effective_date\"},{\"title\":\"日期\",\"type\":\"effective_date\"},{\"title\":\"修订内容及理由\",\"type\":\"Contents_and_reasons_for_revision\"},{\"title\":\"修订内容\",\"type\":\"Contents_and_reasons_for_revision\"},{\"title\":\"拟制/修订单位\",\"type\":\"Drafted_and_revised_Company\"},{\"title\":\"拟制部门\",\"type\":\"Drafted_and_revised_Company\"},{\"title\":\"编制\",\"type\":\"Drafted_and_revised_Company\"},{\"title\":\"术语定义\",\"type\":\"term\"},{\"title\":\"专业术语\",\"type\":\"term\"},{\"title\":\"文件编号\",\"type\":\"file_number\"},{\"title\":\"版号\",\"type\":\"versions\"},{\"title\":\"拟定日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"制发日期\",\"type\":\"Drafted_and_revised_date\"},]";
    List<WordAttribute> nameToId = JSON.parseArray(nameId,WordAttribute.class);
    wordAttributes.forEach(wordAttribute -> {
      wordAttributeMap.put(wordAttribute.getTitle(),wordAttribute);
    });
    nameToId.forEach(wordAttribute -> {
      nameToIdMap.put(wordAttribute.getTitle(),wordAttribute.getType());
    });
  }

  /**
   * Holds scalar values by label, from the 目的 and 附则 paragraphs and from both kinds of pair table.
   * A later source with the same label overwrites the earlier value.
   */
  public Map<String,String> fieldMap = new HashMap();
  /**
   * Holds the full cell grid of each Table-type section, keyed by its heading title.
   */
  public Map<String,List<List<String>>> tableMap = new HashMap();
  /**
   * Holds the values of the 文件 row of each File-type section. The value is null when the table has
   * no row whose first cell is exactly 文件.
   */
  public Map<String,List<String>> fileMap = new HashMap();

  //整理文件数据，key-WordAttribute标题，value-字段入口
  public Map<String, WordField<Object>> fileFieldMap = new HashMap();


  /**
   * Runs a single parse of a fixed local file as a manual check, and the results are not read.
   */
  public static void main(String[] args) throws IOException {

    InputStream docfile=new FileInputStream(new File("/Users/someuser/Desktop/demo项目/制度样例1—示例集团流程制度类文件管理规范(2).docx"));
    ReadDocxTable readDocxTable = new ReadDocxTable();
    readDocxTable.analysisDocxTable(docfile);

  }

  /**
   * Always returns true; failures surface only as IOException while loading or as runtime
   * exceptions. Results accumulate in the instance maps, so parsing a second document with the
   * same instance merges it into the first.
   */
  public boolean analysisDocxTable(InputStream file) throws IOException {

    XWPFDocument doc = new XWPFDocument(file);
    doc.getBodyElementsIterator();
    List<IBodyElement> listIbody = doc.getBodyElements();
    // Empty paragraphs don't reset this, so a table keeps the heading of the nearest earlier
    // non-empty paragraph, even when another table sits in between.
    String lastStr = "";
    for(int i=0 ;i<listIbody.size() ;i++){
      IBodyElement element = listIbody.get(i);
      if(element instanceof XWPFParagraph){
        XWPFParagraph paragraph = (XWPFParagraph) element;
        String text = paragraph.getText();
        if(!text.isEmpty()){
          lastStr = paragraph.getParagraphText();
        }
        if("目的".equals(text.trim())){
          // When the heading is the last body element, index stays at i, and the heading's own
          // text is stored as the value.
          int index = (i+1)>=listIbody.size()?i:i+1;
          // The value is read only when the element after the heading is a paragraph.
          if (listIbody.get(index) instanceof XWPFParagraph) {
            XWPFParagraph paragraph1 = (XWPFParagraph) listIbody.get(index);
            fieldMap.put("目的",paragraph1.getParagraphText());
            fileFieldMap.put("目的",new WordField<>(paragraph1.getParagraphText()));
          }
        }else  if("附则".equals(text.trim())){
          int index = (i+1)>=listIbody.size()?i:i+1;
          if (listIbody.get(index) instanceof XWPFParagraph) {
            XWPFParagraph paragraph1 = (XWPFParagraph) listIbody.get(index);
            fieldMap.put("附则",paragraph1.getParagraphText());
            fileFieldMap.put("附则",new WordField<>(paragraph1.getParagraphText()));
          }
        }

      }else if(element instanceof XWPFTable){
        XWPFTable nowtable = (XWPFTable)element;

        // Headings are matched by exact trimmed text, and a table with no known heading above it
        // is skipped.
        WordAttribute wordAttribute = wordAttributeMap.get(lastStr.trim());
        if(wordAttribute!=null) {
          //横向表格
          if (wordAttribute.getType().equals("DirectFeild")) {
            Map<String, String> tabelDocText = getHorizontalTableMapText(nowtable, nameToIdMap);
            // Only a 文控信息 table sets version. The label match ignores spaces, and an empty value
            // leaves the earlier version in place.
            if (lastStr.trim().equals("文控信息")){
              tabelDocText.keySet().forEach(key -> {
                if (key.replaceAll(" ","").equals("版本")){
                  String strings1 = tabelDocText.get(key);
                  if (!strings1.isEmpty()){
                     version = strings1;
                  }
                }
              });
            }
            // Empty values are not stored, so a blank cell cannot clear a value set by an earlier
            // table.
            tabelDocText.keySet().forEach(key -> {
              String strings1 = tabelDocText.get(key);
              if (!strings1.isEmpty()){
                fieldMap.put(key,strings1);
                fileFieldMap.put(key,new WordField<>(strings1));
              }
            });
          //竖向表格
          }else if (wordAttribute.getType().equals("VerticalFeild")){
            Map<String, List<String>> verticalTableText = getVerticalTableText(nowtable, nameToIdMap);
            // Other VerticalFeild headings, such as 文件变更履历表, are parsed, but nothing from them is
            // stored.
            if (lastStr.trim().equals("修订记录")){
              // This is null when the table has no 版本 row, and then index 0 is used. The
              // last matching entry wins, and if nothing matches, index 0 is used.
              List<String> strings = verticalTableText.get("版本");
              // For example, a version of A1 and a 版本 row holding A0 and A1 give subIndex 1, so
              // each label takes its second value.
              int subIndex =0;
              for (int j=0 ;strings != null && j<strings.size();j++){
                    String s = strings.get(j);
                    if (s.equals(version)){
                      subIndex = j;
                    }
              }
              for (String key:verticalTableText.keySet()) {
                List<String> values = verticalTableText.get(key);
                // Rows with fewer than subIndex+1 values are skipped.
                if (subIndex < values.size()) {
                  fieldMap.put(key,values.get(subIndex));
                  fileFieldMap.put(key,new WordField<>(values.get(subIndex)));
                }
              }
            }
        } else if (wordAttribute.getType().equals("Table")){
            List<List<String>> horizontalTableText = getHorizontalTableText(nowtable, nameToIdMap);
            tableMap.put(wordAttribute.getTitle(),horizontalTableText);
            fileFieldMap.put(wordAttribute.getTitle(),new WordField<>(horizontalTableText));
          }else if (wordAttribute.getType().equals("File") && "相关文件，支持文件".contains(lastStr.trim())){
          Map<String, List<String>> verticalTableText = getVerticalTableText(nowtable, nameToIdMap);
          List<String> strings = verticalTableText.get("文件");
          fileMap.put(wordAttribute.getTitle(),strings);
          fileFieldMap.put(wordAttribute.getTitle(), new WordField<>(strings));
        }
        }
      }
    }
    return true;
  }



  /**
   *
   * 获取表格横向文字
   */
  private Map<String,String> getHorizontalTableMapText(XWPFTable xwpfTable,Map nameToid){
    // Scans each row left to right, and a cell whose exact text is a known label takes the next
    // cell's text as its value. For example, the row 版本 | A1 | 生效日期 | X yields 版本→A1 and 生效日期→X. A
    // label in the last cell is ignored, and a repeated label keeps the later value.
    Map<String, String> result = new HashMap<>(16);
    for (XWPFTableRow xwpfTableRow : xwpfTable.getRows()) {
      List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
      int cllnum = tableCells.size();
      for(int i=0;i<cllnum;i++){
        XWPFTableCell xwpfTableCell = tableCells.get(i);
        String text = xwpfTableCell.getText();
        if(nameToid.containsKey(text) &&(i+1)<cllnum){
          XWPFTableCell xwpfTableCell1 = tableCells.get(i+1);
          String text1 = xwpfTableCell1.getText();
          result.put(text,text1);
        }

      }

    }
    return result;
  }

  /**
   * Copies every row's cell texts in order, with no header row treated specially, and rows may
   * differ in length. The nameToid argument is not read.
   */
  private List<List<String>> getHorizontalTableText(XWPFTable xwpfTable,Map nameToid){
    List<List<String>> list = new ArrayList<>();
    for (XWPFTableRow xwpfTableRow : xwpfTable.getRows()) {
      List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
      List<String> rowList = new ArrayList<>();
      int cllnum = tableCells.size();
      for(int i=0;i<cllnum;i++){
        XWPFTableCell xwpfTableCell = tableCells.get(i);
        String text = xwpfTableCell.getText();
        if(null != text && !"".equals(text)){
          // Strips Unicode control, format and private-use characters from the cell text.
          text = text.replaceAll("\\p{C}" ,"");
        }
        rowList.add(text);
      }
      list.add(rowList);
    }
    return list;
  }

  /**
   *
   * 获取竖向表格文字
   */
  private Map<String,List<String>> getVerticalTableText(XWPFTable xwpfTable,Map nameToid){
    // Uses the first cell of each row as the label and the remaining cells as its values. For
    // example, the rows 版本|A0|A1 and 日期|d0|d1 give 版本→[A0,A1] and 日期→[d0,d1]. A repeated label
    // replaces the earlier row's list.
    Map<String, List<String>> result = new HashMap<>();
    List<String> stringList = new ArrayList<>();
    for (XWPFTableRow xwpfTableRow : xwpfTable.getRows()) {
      List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
      List<String> stringList1 = new ArrayList<>();
      int cllnum = tableCells.size();
      for(int i=0;i<cllnum;i++){
        XWPFTableCell xwpfTableCell = tableCells.get(i);
        String text = xwpfTableCell.getText();
        if (i==0) {
          result.put(text, new ArrayList<>());
          stringList.add(text);
        }else {
          // The current row's label is always the last one in stringList, because cell 0 is
          // handled before the rest of the row.
          result.get(stringList.get(stringList.size()-1)).add(text);
        }
      }
    }
    return result;
  }

}
