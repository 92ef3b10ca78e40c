/*
 * Reads a legacy binary Word (.doc) document with Apache POI HWPF and collects its labelled
 * sections into fileFieldMap, keyed by field name or section heading. analysisWordTable walks the
 * paragraphs once. The first paragraph containing 文件编码 fixes the file code and, from its YL
 * prefix, which title set applies; each paragraph whose trimmed text matches a known title then
 * picks a parsing strategy by that title's type. The strategies are inner classes, so they read
 * and write this instance's version field. The 版本 value taken from the basic-information table is
 * what the revision-record strategy later uses to choose a row, so that table must come earlier in
 * the document.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import com.evvalio.apps.coe.pal.datamigration.model.po.WordAttribute;
import com.evvalio.apps.coe.pal.datamigration.model.po.WordField;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

public class WordUtil {
    /**
     * Set by DirectFeildStrategy from the 版本 row of the basic-information table, then matched by
     * VerticalFeildStrategy against the 版本 column to choose the current revision row; it stays
     * empty until such a table has been parsed.
     */
    private  String version = "";
    private  String fileName = "";
    private  String fileNo = "";
    /**
     * Decided once, when the file code is found; paragraphs met before that point are handled with
     * the current-version titles.
     */
    private  boolean isOldVersion = false;
    /**
     * Shared by all instances and filled once by the static block: section title text, exactly as
     * it appears trimmed in the document, mapped to the strategy type key that
     * AnalysisStrategyContext understands.
     */
    private   static Map<String,WordAttribute>  wordAttributeMap = new HashMap<>();
    private   static Map<String,WordAttribute>  oldWordAttributeMap = new HashMap<>();
    /**
     * 当前版本字段名与旧版本字段名的映射
     */
    private Map<String,String> oldWordMapping = new HashMap<>();
    /**
     * Accumulated result: each strategy's map is merged in with putAll, so a later section
     * producing the same key replaces the earlier value.
     */
    private  Map<String, WordField<Object>> fileFieldMap = new HashMap<>();

    static{
        // The type strings here must equal the keys registered in AnalysisStrategyContext, because
        // getStrategy looks them up verbatim.
        List<WordAttribute> wordAttributes = JSON.parseArray("[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"},{\"title\":\"术语\",\"type\":\"Table\"},{\"title\":\"组织/角色与职责\",\"type\":\"Table\"},{\"title\":\"相关文件\",\"type\":\"FileTable\"},{\"title\":\"支持文件\",\"type\":\"FileTable\"},{\"title\":\"目的\",\"type\":\"Text\"},{\"title\":\"附则\",\"type\":\"Text\"}]", WordAttribute.class);
        List<WordAttribute> oldwordAttributes = JSON.parseArray("[{\"title\":\"概述\",\"type\":\"DirectFeild\"},{\"title\":\"术语定义\",\"type\":\"Table\"},{\"title\":\"组织职责\",\"type\":\"Table\"},{\"title\":\"附则\",\"type\":\"Text\"},{\"title\":\"附件\",\"type\":\"Text\"}]", WordAttribute.class);
        wordAttributes.forEach(wordAttribute -> wordAttributeMap.put(wordAttribute.getTitle(),wordAttribute));
        oldwordAttributes.forEach(wordAttribute -> oldWordAttributeMap.put(wordAttribute.getTitle(),wordAttribute));
    }

    public WordUtil(){
        // Each JSON entry pairs a current field name (key) with its older-layout name (value); the
        // map is filled here and exposed through getOldWordMapping.
        JSONArray oldwordMapping = JSON.parseArray("[{\"key\":\"修订内容及理由\",\"value\":\"修订内容\"},{\"key\":\"拟制/修订单位\",\"value\":\"拟制部门\"},{\"key\":\"拟制/修订人\",\"value\":\"拟制人\"},{\"key\":\"审批人\",\"value\":\"批准人\"},{\"key\":\"目的\",\"value\":\"流程目的\"},{\"key\":\"适用范围\",\"value\":\"流程范围\"},{\"key\":\"术语\",\"value\":\"术语定义\"},{\"key\":\"组织/角色与职责\",\"value\":\"组织职责\"}]");
        for (Object ojb:oldwordMapping){
            JSONObject object = (JSONObject)ojb;
            oldWordMapping.put(object.getString("key"),object.getString("value"));
        }
    }

    /**
     * word文本解析
     * @param filePath
     * @throws IOException
     */
    public void analysisWordTable(String filePath) throws IOException, RuntimeException {
        HWPFDocument doc;
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            // The stream is closed once the constructor has read the document, and all later work
            // uses the in-memory doc.
            doc = new HWPFDocument(inputStream);
        }
        Range range = doc.getRange();
        for (int i = 0; i < range.numParagraphs(); i++) {
            Paragraph paragraph = range.getParagraph(i);
            // HWPF paragraph text keeps its trailing paragraph mark, which is why a lone "\r"
            // counts as empty and the lookups below use text.trim().
            String text = paragraph.text();
            if(StringUtils.isEmpty(text) || "\r".equals(text)){
                continue;
            }
            //文件的基本信息
            if(text.contains("文件编码") && fileFieldMap.get("文件编码") == null){
                fileNo = getFileNo(text);
                //判断是否是旧版本的文件
                isOldVersion = isOldVersion(fileNo);
                fileFieldMap.put("文件编码",new WordField(fileNo));
            }

            //文件名称
            if(isTitle(paragraph)){
                // A title may span several paragraphs, so their trimmed texts are concatenated
                // with no separator.
                fileName += text.trim();
            }

            //策略上下文
            AnalysisStrategyContext strategyContext = null;
            //抽取word文档内容
            if(isOldVersion){
                // In the older layout, every title paragraph also runs the vertical-table strategy
                // on the first table after it, in addition to any section-title match below.
                strategyContext = new AnalysisStrategyContext();
                if(isTitle(paragraph)){
                    AnalysisStrategy titleField = strategyContext.getStrategy("VerticalFeild");
                    Map<String, WordField<Object>> analysis = titleField.analysis(doc, i);
                    fileFieldMap.putAll(analysis);
                }
                WordAttribute wordAttribute = oldWordAttributeMap.get(text.trim());

                if(null != wordAttribute){
                    AnalysisStrategy strategy = strategyContext.getStrategy(wordAttribute.getType());
                    Map<String, WordField<Object>> analysis = strategy.analysis(doc, i);
                    fileFieldMap.putAll(analysis);
                }
            }else {
                //当前版本
                WordAttribute wordAttribute = wordAttributeMap.get(text.trim());
                if(null != wordAttribute){
                    // Created from this instance, so the strategies it holds share this instance's
                    // version field.
                    AnalysisStrategyContext fileStrategy = new AnalysisStrategyContext();
                    AnalysisStrategy strategy = fileStrategy.getStrategy(wordAttribute.getType());
                    Map<String, WordField<Object>> analysis = strategy.analysis(doc, i);
                    fileFieldMap.putAll(analysis);
                }
            }
        }
    }

    private String getFileNo(String text){
        if(StringUtils.isEmpty(text)){
            return "";
        }
        // The code is the text after the first full-width colon, e.g. "文件编码：YL-001" gives
        // "YL-001"; with no colon indexOf returns -1 and the whole text comes back.
        int index = text.indexOf("：");
        return text.substring(index + 1);
    }

    private boolean isOldVersion(String fileNo){
       // Old-layout files are recognised solely by a code starting with YL, compared
       // case-sensitively.
       return fileNo.startsWith("YL");
    }

    /**
     * 判断是否是文件标题（黑体、加粗、字号52）
     * @param paragraph
     * @return
     */
    private boolean isTitle(Paragraph paragraph){
        int size = paragraph.numCharacterRuns();
        String fontName = "";
        int fontSize = 0;
        // Only the first run whose font name contains 黑体 decides: it must be bold with size 52,
        // which HWPF reports in half-points, i.e. 26 pt. Runs in other fonts are skipped, and a
        // paragraph with no such run is not a title.
        for (int j = 0; j < size; j++) {
            CharacterRun characterRun = paragraph.getCharacterRun(j);
            fontName = characterRun.getFontName();
            if(fontName.contains("黑体")){
                return  characterRun.isBold() && characterRun.getFontSize() == 52;
            }
        }
        return false;
    }

    //查询下一个位于表格内的段落
    public  Paragraph findNextInTableParagragh(Range range, int index) {
        // Scans forward recursively from the paragraph after index and returns the first one
        // inside a table, or null when the range ends first; recursion depth grows with the number
        // of non-table paragraphs skipped.
        if (index + 1 > range.numParagraphs() - 1) {
            return null;
        }
        int i = index + 1;
        Paragraph paragraph = range.getParagraph(i);
        if (paragraph.isInTable()) {
            return paragraph;
        }
        return findNextInTableParagragh(range, i);
    }

    /**
     * 递归获取后续段落的文本，遇到标题样式时停止
     */
    public String getRecursionSubText(HWPFDocument doc, Range range, int index) {
        // Collects the following paragraphs, one per line, until one whose style name contains 标题
        // or the end of the range. For a heading followed by body paragraphs a and b and then
        // another heading, the result is "a\nb\n". Stopping returns an empty string, so no heading
        // text is ever included.
        StringBuffer buffer = new StringBuffer();
        if (index + 1 > range.numParagraphs() - 1) {
            return buffer.toString();
        }
        index = index + 1;
        final Paragraph paragraph = range.getParagraph(index);
        final short styleIndex = paragraph.getStyleIndex();
        final String description = doc.getStyleSheet().getStyleDescription(styleIndex).getName();
        if (description.contains("标题")) {
            return "";
        }
        String text = paragraph.text();
        if(null != text && !"".equals(text)){
            // \p{C} covers the paragraph mark and other control characters, so each line ends only
            // with the appended newline.
            text = text.replaceAll("\\p{C}","");
        }
        buffer.append(text+"\n");
        final String recursionSubText = getRecursionSubText(doc, range, index);
        buffer.append(recursionSubText);
        return buffer.toString();
    }

    /**
     * 获取水平表格的键值对解析
     * 多行，一行必有标题
     * @param tb
     * @return
     */
    public Map<String, List<String>> getHorizontalTableMapText(Table tb) {
        // Row-wise key/value reading: the first cell of each row, with all spaces removed, is the
        // key, and the remaining cells are its values. A row "版 本 | V1.0 | (empty)" gives 版本 ->
        // [V1.0, null]. A later row with the same key replaces the earlier one.
        Map<String, List<String>> result = new HashMap(16);
        for (int i = 0; i < tb.numRows(); i++) {
            List<String> list = new ArrayList<>(16);
            int x = 0;
            final TableRow tr = tb.getRow(i);
            String key = "";
            for (int j = 0; j < tr.numCells(); j++) {
                final TableCell td = tr.getCell(j);
                final String text = td.text();
                if (x == 0) {
                    key = (text.replace(" ", "")).trim();
                } else {
                    String value= text.trim();
                    // Empty cells become null placeholders so positions stay aligned; commas are
                    // stripped from non-empty values.
                    if(value != null && !Objects.deepEquals(value,"")){
                        value =value.replace(",","");
                    }else {
                        value = null;
                    }
                    list.add(value);
                }
                x++;
            }
            result.put(key,list);
        }
        return result;
    }

    /**
     * 以列表的形式返回table
     * @param table
     * @return
     */
    public List<List<String>> getHorizontalTableText(Table table){
        // Row-major copy of the table with each cell trimmed, control characters removed and all
        // spaces dropped, so "A B" becomes "AB"; each row list has that row's own cell count,
        // header row included.
        List<List<String>> list = new ArrayList<>();
        for(int i =0;i<table.numRows();i++){
            List<String> rowList = new ArrayList<>();
            TableRow row = table.getRow(i);
            for(int j =0;j<row.numCells();j++){
                TableCell cell = row.getCell(j);
                String text = cell.text().trim();
                if(null != text && !"".equals(text)){
                    text = text.replaceAll("\\p{C}","");
                }
                text=text.replace(" ","");
                rowList.add(text);
            }
            list.add(rowList);
        }
        return list;
    }

    /**
     * 把表格按照列的方式返回
     */
    public Map<String, List<String>> getVerticalTableText(Table table) {
        // Column-wise reading: row 0 supplies the header keys, and each cell of a later row is
        // appended to the column whose header sits at the same cell position, so a later row must
        // not have more cells than the header row.
        Map<String, List<String>> result = new HashMap<>();
        //存储表头
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < table.numRows(); i++) {
            TableRow row = table.getRow(i);
            for (int j = 0; j < row.numCells(); j++) {
                TableCell cell = row.getCell(j);
                String text = cell.text().trim();
                if(null != text && !"".equals(text)){
                    // Control characters become spaces here rather than being removed, so they act
                    // as separators in the next step.
                    text = text.replaceAll("\\p{C}"," ");
                }
                //判断是否全部是中文字符或空白字符
                if(text.matches("[\\u4e00-\\u9fa5\\s]+$")){
                    text = text.replace(" ",",");
                }else{
                    text=text.replace(" ","");
                }
                //行数为0时是表头
                if (i == 0) {
                    // Duplicate header texts share one key, and the later put replaces the list,
                    // so both cell positions feed that new list.
                    result.put(text, new ArrayList<String>());
                    stringList.add(text);
                }else {
                    result.get(stringList.get(j)).add(text);
                }

            }
        }
        return result;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getIsOldVersion() {
        return isOldVersion;
    }

    public Map<String, WordField<Object>> getFileFieldMap() {
        return fileFieldMap;
    }

    public Map<String, String> getOldWordMapping() {
        return oldWordMapping;
    }

    /**
     * 定义策略接口
     */
    interface AnalysisStrategy{
        /**
         * 具体解析逻辑
         * @param doc 文档对象
         * @param index 当前段落下标
         * @return 字段名与字段值的映射
         * */
        Map<String, WordField<Object>> analysis(HWPFDocument doc,int index);
    }

    /**
     *  上下文类 策略集合
     */
    class AnalysisStrategyContext{
        /**
         * Keyed by the type strings from the title tables, with one instance of each strategy per
         * context.
         */
        private Map<String, AnalysisStrategy> map = new HashMap<>();
        AnalysisStrategyContext(){
            map.put("DirectFeild", new DirectFeildStrategy());
            map.put("VerticalFeild", new VerticalFeildStrategy());
            map.put("Table", new TableStrategy());
            map.put("FileTable", new FileTableStrategy());
            map.put("Text", new TextStrategy());
        }

        public AnalysisStrategy getStrategy(String key){
            // Returns null for a type that is not registered.
            return map.get(key) == null?null:map.get(key);
        }
    }


    /**
     * 概述
     */
    class DirectFeildStrategy implements AnalysisStrategy{

        @Override
        public Map<String, WordField<Object>> analysis(HWPFDocument doc,int index) {
            Map<String, WordField<Object>> result = new HashMap();
            // The fresh WordUtil is used only for its table helpers; version below is written to
            // the enclosing instance, not to this helper.
            WordUtil wordUtil = new WordUtil();
            final Range range = doc.getRange();
            // Reads the first table after the heading as key/value rows and keeps only the first
            // value of each row.
            final Paragraph paragraph = wordUtil.findNextInTableParagragh(range, index);
            if (null == paragraph) {
                return result;
            }
            if (paragraph.isInTable()) {
                final Table table = range.getTable(paragraph);
                final Map<String, List<String>> tabelDocText = wordUtil.getHorizontalTableMapText(table);
               tabelDocText.keySet().forEach(key -> {
                   List<String> strings = tabelDocText.get(key);
                   // Side effect on the enclosing WordUtil, so that VerticalFeildStrategy can
                   // later pick the matching revision row.
                   if(key.equals("版本")){
                       version = strings.get(0);
                   }
                   // Rows with no value cells are left out of the result.
                   if(!strings.isEmpty()){
                       result.put(key,new WordField<>(strings.get(0)));
                   }
               });
            }
            return result;
        }
    }

    class VerticalFeildStrategy implements  AnalysisStrategy{

        @Override
        public Map<String, WordField<Object>> analysis(HWPFDocument doc,int index) {
            Map<String, WordField<Object>> result = new HashMap();
            WordUtil wordUtil = new WordUtil();
            final Range range = doc.getRange();
            final Paragraph paragraph = wordUtil.findNextInTableParagragh(range, index);
            if (null == paragraph) {
                return result;
            }
            if (paragraph.isInTable()) {
                final Table table = range.getTable(paragraph);
                // Builds the revision table column by column, with row 0 as headers and one list
                // entry per later row.
                final Map<String, List<String>> verticalTableText = wordUtil.getVerticalTableText(table);
                if(verticalTableText.values().isEmpty()){
                    return result;
                }
                for(String key : verticalTableText.keySet()){
                   List<String> values = verticalTableText.get(key);
                   // Columns with one entry become a single value. Longer columns stay as
                   // a list until the "版本" pass below replaces them. A header-only table gives
                   // empty lists, which are left out.
                   if(values.isEmpty()){
                       continue;
                   }
                   if(values.size() <= 1){
                       result.put(key,new WordField(values.get(0)));
                   }else {
                       result.put(key,new WordField(values));
                   }
                }

                //多个版本获取当前版本对应的记录
                if(verticalTableText.containsKey("版本") && !verticalTableText.get("版本").isEmpty()){
                    List<String> strings = verticalTableText.get("版本");
                    int subIndex = 0;
                    for(int j = 0;j<strings.size();j++){
                        String s = strings.get(j);
                        if (s.equals(version)){
                            subIndex = j;
                        }
                    }
                    for(String key : verticalTableText.keySet()){
                        List<String> values = verticalTableText.get(key);
                        result.put(key,new WordField(values.get(subIndex)));
                    }
                }
            }
            return result;
        }
    }

    /**
     * 表格解析
     */
    class TableStrategy implements  AnalysisStrategy{

        @Override
        public Map<String, WordField<Object>> analysis(HWPFDocument doc,int index) {
            Map<String, WordField<Object>> result = new HashMap();
            WordUtil wordUtil = new WordUtil();
            final Range range = doc.getRange();
            final Paragraph titleParagragh = range.getParagraph(index);
            final Paragraph paragraph = wordUtil.findNextInTableParagragh(range, index);
            if (null == paragraph) {
                return result;
            }
            if (paragraph.isInTable()) {
                final Table table = range.getTable(paragraph);
                final List<List<String>> horizontalTableText = wordUtil.getHorizontalTableText(table);
                // Keyed by the trimmed heading paragraph text, with the whole table as rows of
                // cell strings, header row included.
                result.put(titleParagragh.text().trim(),new WordField(horizontalTableText));
            }
            return result;
        }
    }

    /**
     * 相关文件解析策略,支持文件
     */
    class FileTableStrategy implements  AnalysisStrategy{

        @Override
        public Map<String, WordField<Object>> analysis(HWPFDocument doc,int index) {
            Map<String, WordField<Object>> result = new HashMap();
            WordUtil wordUtil = new WordUtil();
            final Range range = doc.getRange();
            final Paragraph titleParagragh = range.getParagraph(index);
            final Paragraph paragraph = wordUtil.findNextInTableParagragh(range, index);
            if (null == paragraph) {
                return result;
            }
            if (paragraph.isInTable()) {
                final Table table = range.getTable(paragraph);
                final Map<String, List<String>> verticalTableText = wordUtil.getVerticalTableText(table);
                // Only the 文件名称 column is kept; if the table has no such header, the stored value
                // wraps null.
                final List<String> strings = verticalTableText.get("文件名称");
                result.put(titleParagragh.text().trim(),new WordField(strings));
            }
            return result;
        }
    }

    /**
     * 文本解析策略，目的，附则等
     */
    class TextStrategy implements AnalysisStrategy{

        @Override
        public Map<String, WordField<Object>> analysis(HWPFDocument doc,int index) {
            Map<String, WordField<Object>> result = new HashMap();
            WordUtil wordUtil = new WordUtil();
            final Range range = doc.getRange();
            final Paragraph titleParagragh = range.getParagraph(index);
            // The value is the newline-joined body text up to the next heading-styled paragraph; a
            // heading with no body gives an empty string.
            final String recursionSubText = wordUtil.getRecursionSubText(doc, range, index);
            result.put(titleParagragh.text().trim(),new WordField(recursionSubText));
            return result;
        }
    }
}
