/*
 * Imports Word regulation documents into a process repository. The .docx and .doc forms are
 * converted into each other, and labelled fields and tables are read from the .doc through POI
 * HWPF. The values are written as properties of the repository model whose name equals the parsed
 * title, the original file is attached, and the model graph is rebuilt from the .docx.
 * analysisWordTable fills instance maps, above all fileFieldMap, which writeAttrbute and
 * translateDocTDocx then read, so parsing must run first on the same instance.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

import com.evvalio.apps.coe.pal.datamigration.model.po.WordAttribute;
import com.evvalio.apps.coe.pal.datamigration.model.po.WordField;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.no.epc.web.EpcGraphWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspose.words.Document;
import com.aspose.words.SaveFormat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

/**
 * Each instance holds the parse state of one document, so reusing an instance mixes results:
 * analysisWordTable clears only fieldMap and fileFieldMap, while tableMap, fileMap, version and
 * fileName keep their earlier values unless overwritten.
 */
public class ReadWordUtil {

    /**
     * Filled from the "版本" cell of a "文控信息" or "基本信息" table; the revision-table parsing later uses
     * it to choose the matching row, so the info table must come before the revision table in the
     * document.
     */
    private String version = "";//版本属性
    /**
     * Filled from a "文件名称" cell of the info table; the fileName parameters of translateDoc and
     * translateDocTDocx shadow this field.
     */
    private String fileName = "";//描述信息名称属性
    /**
     * Maps a section heading to its parsing strategy: DirectFeild (label/value table),
     * VerticalFeild (header row then data rows), Table (all rows kept) or File (a file-name
     * column); shared by all instances.
     */
    public static Map<String, WordAttribute> wordAttributeMap = new HashMap<>();//存储属性名称和属性类型配置文件的内容
    /**
     * Maps each field label found in a document to a repository property id; several labels alias
     * the same id, for example "审核人" and "审核" both map to auditor.
     */
    public static Map<String, String> nameToIdMap = new HashMap<>();//存储属性名称和属性类型配置文件的内容
    /**
     * Keeps the same keys as fileFieldMap but only string values; the table and file sections are
     * stored in tableMap, fileMap and fileFieldMap instead.
     */
    public Map<String,String> fieldMap =new HashMap<>();//字段map，,key值是字段名称，value值是word文件中数据
    public Map<String, List<List<String>>> tableMap = new HashMap<>();//存储word文件中表格对应内容,唯一的
    /**
     * Holds the file-name column of each "File" section, keyed by section title.
     */
    public Map<String, List<String>> fileMap = new HashMap<>();//存储文件内容,唯一的
    /**
     * The main parse result: writeAttrbute looks up each label here, and "标题" holds the document
     * title used to find the repository model.
     */
    public Map<String,WordField<Object>> fileFieldMap=new HashMap<>();//存储文件中字段集合，key为字段名称，value为类型和值对象

    static {
        // Section headings and their strategies; analysisWordTable looks up a heading after
        // removing a leading number such as "3." and compares it exactly.
        List<WordAttribute> wordAttributes = JSON.parseArray("[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"文控信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"},{\"title\":\"文件变更履历表\",\"type\":\"VerticalFeild\"},{\"title\":\"术语\",\"type\":\"Table\"},{\"title\":\"术语定义\",\"type\":\"Table\"},{\"title\":\"专业术语\",\"type\":\"Table\"},{\"title\":\"组织/角色与职责\",\"type\":\"Table\"},{\"title\":\"组织职责\",\"type\":\"Table\"},{\"title\":\"组织与职责\",\"type\":\"Table\"},{\"title\":\"相关文件\",\"type\":\"File\"},{\"title\":\"支持文件\",\"type\":\"File\"}]", WordAttribute.class);
        // Label-to-property table; writeAttrbute walks it to decide which parsed fields become
        // database properties, and getHorizontalTableMapTextTwo uses its keys to recognise label
        // cells.
        List<WordAttribute> nameToId = JSON.parseArray("[{\"title\":\"目的\",\"type\":\"Purpose\"},{\"title\":\"拟制/修订人\",\"type\":\"Drafted_and_revised_by\"},{\"title\":\"拟制人\",\"type\":\"Drafted_and_revised_by\"},{\"title\":\"拟制/修订日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"下发日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"审核人\",\"type\":\"auditor\"},{\"title\":\"审核\",\"type\":\"auditor\"},{\"title\":\"复核人\",\"type\":\"reviewer\"},{\"title\":\"复审\",\"type\":\"reviewer\"},{\"title\":\"审批人\",\"type\":\"approver\"},{\"title\":\"审批\",\"type\":\"approver\"},{\"title\":\"批准人\",\"type\":\"approver\"},{\"title\":\"术语\",\"type\":\"term\"},{\"title\":\"组织/角色名称\",\"type\":\"Organizational_role\"},{\"title\":\"组织/角色与职责\",\"type\":\"Organization_and_role_responsibilities\"},{\"title\":\"组织职责\",\"type\":\"Organization_and_role_responsibilities\"},{\"title\":\"组织与职责\",\"type\":\"Organization_and_role_responsibilities\"},{\"title\":\"相关文件\",\"type\":\"relevant_flies\"},{\"title\":\"支持文件\",\"type\":\"support_files\"},{\"title\":\"相关知识\",\"type\":\"relevant_flies\"},{\"title\":\"附则\",\"type\":\"T_supplementary_articles\"},{\"title\":\"文件编码\",\"type\":\"file_number\"},{\"title\":\"适用范围\",\"type\":\"application\"},{\"title\":\"发放范围\",\"type\":\"application\"},{\"title\":\"范围\",\"type\":\"application\"},{\"title\":\"版本\",\"type\":\"versions\"},{\"title\":\"生效日期\",\"type\":\"effective_date\"},{\"title\":\"实施日期\",\"type\":\"effective_date\"},{\"title\":\"日期\",\"type\":\"effective_date\"},{\"title\":\"修订内容及理由\",\"type\":\"Contents_and_reasons_for_revision\"},{\"title\":\"修订内容\",\"type\":\"Contents_and_reasons_for_revision\"},{\"title\":\"拟制/修订单位\",\"type\":\"Drafted_and_revised_Company\"},{\"title\":\"拟制部门\",\"type\":\"Drafted_and_revised_Company\"},{\"title\":\"编制\",\"type\":\"Drafted_and_revised_Company\"},{\"title\":\"术语定义\",\"type\":\"term\"},{\"title\":\"专业术语\",\"type\":\"term\"},{\"title\":\"文件编号\",\"type\":\"file_number\"},{\"title\":\"版号\",\"type\":\"versions\"},{\"title\":\"拟定日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"制发日期\",\"type\":\"Drafted_and_revised_date\"},]", WordAttribute.class);
        wordAttributes.forEach((wordAttribute) -> {
            wordAttributeMap.put(wordAttribute.getTitle(), wordAttribute);
        });
        nameToId.forEach((wordAttribute) -> {
            nameToIdMap.put(wordAttribute.getTitle(), wordAttribute.getType());
        });
    }

    /**
     * Manual run: parses a local .doc sample and then rebuilds the graph from the matching .docx
     * with no user context, printing whether parsing succeeded.
     */
    public static void main(String[] args) throws FileNotFoundException {
        String id = "b8f71f46-a8fa-4add-9bc0-5713b028ea5f";
        String name = "制度样例1—示例公司流程制度类文件管理规范(2)";
        InputStream docfile = new FileInputStream(new File("/Users/demo/Desktop/sample/制度样例1—示例公司流程制度类文件管理规范(2).doc"));//doc
        ReadWordUtil tmp = new ReadWordUtil();
        boolean b = tmp.analysisWordTable(docfile);
        InputStream docxfile = new FileInputStream(new File("/Users/demo/Desktop/sample/制度样例1—示例公司流程制度类文件管理规范(2).docx"));//docx
        CreateMaps create = new CreateMaps();
        create.updateMaps(null, id, docxfile, name);
        System.out.println(b);
    }





    /**
     * 填充字段
     */
    public String writeAttrbute(HashMap<String, Object> logMaps, boolean result, UserContext userContext, InputStream file, String name, String wsdl) {
        // Starts with the thirteen primary labels; a label is removed once its update statement
        // runs, so what remains is reported as EMPTYATTRIBUTE. Alias labels such as "审核" are not
        // in this list, so removing them changes nothing.
        ArrayList unwrittenLabels = new ArrayList<>();
        ArrayList emptyValueLabels = new ArrayList<>();
        ArrayList writtenLabels = new ArrayList<>();
        unwrittenLabels.add("版本");
        unwrittenLabels.add("文件编码");
        unwrittenLabels.add("审核人");
        unwrittenLabels.add("复核人");
        unwrittenLabels.add("审批人");
        unwrittenLabels.add("附则");
        unwrittenLabels.add("适用范围");
        unwrittenLabels.add("修订内容及理由");
        unwrittenLabels.add("目的");
        unwrittenLabels.add("生效日期");
        unwrittenLabels.add("拟制/修订单位");
        unwrittenLabels.add("拟制/修订人");
        unwrittenLabels.add("拟制/修订日期");

        // Collects per-field error texts; its content also selects the UPFILERESULT message at the
        // end and becomes the return value.
        StringBuffer sbf = new StringBuffer();

        StringBuffer sbfTwo = new StringBuffer();


        try {
            // When parsing failed nothing is written and sbf stays empty, so the final block still
            // records "导入成功" with empty label lists; translateDocTDocx then overwrites
            // FILEATTRIBUTE.
            if (result) {
                if (fileFieldMap.get("标题") == null) {
                    sbf.append("标题解析失败：标题为空");
                } else {
                    String title = fileFieldMap.get("标题").getData().toString();
                    // The wsdl parameter is used as the workspace id; the first in-use model whose
                    // name equals the parsed title is chosen.
                    PALRepositoryModel palRepositoryModel = getRepositoryByName(wsdl, title);

                    if (palRepositoryModel != null) {
                        //保存属性值到数据库
                        String id = palRepositoryModel.getId();
                        logMaps.put("PALID", id);
                        String sql = "update APP_ACT_COE_PAL_PROP set PROPERTYVALUE=? where PROPERTYID=? AND PLID=?";

                        // HashMap order is undefined, so when two aliases of one property id are
                        // both present in the document, whichever is processed last sets the
                        // stored value.
                        nameToIdMap.forEach((key, value) -> {//key是属性中文名称、value是属性英文名称
                            WordField tmp = fileFieldMap.get(key);
                            if (tmp != null) {
                                // All three term headings produce the same JSON shape: a fixed
                                // header entry with id table_head followed by one entry per data
                                // row, each with a fresh UUID.
                                if ("术语".equals(key) || "术语定义".equals(key) || "专业术语".equals(key)) {
                                    try {
                                        List nowdata = (List) tmp.getData();
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("name", "术语");
                                        JSONArray jsonArray = new JSONArray();
                                        JSONObject jsonObject1 = new JSONObject();
                                        jsonObject1.put("name", "名称");
                                        jsonObject1.put("id", "table_head");
                                        jsonObject1.put("desc", "定义");
                                        jsonArray.add(jsonObject1);
                                        // Drops the document's own header row and a "无"
                                        // placeholder row by their first cell; every kept row
                                        // needs a second cell, otherwise the exception is caught
                                        // below and reported in sbf.
                                        nowdata.stream().filter((datatmp) -> {
                                            return !"名称".equals(((List) datatmp).get(0)) && !"名词".equals(((List) datatmp).get(0)) && !"无".equals(((List) datatmp).get(0));
                                        }).forEach((datatmp) -> {
                                            JSONObject tmpjb = new JSONObject();
                                            tmpjb.put("name", ((List) datatmp).get(0));
                                            tmpjb.put("id", UUIDGener.getUUID());
                                            tmpjb.put("desc", ((List) datatmp).get(1));
                                            jsonArray.add(tmpjb);
                                        });
                                        jsonObject.put("table", jsonArray);
                                        CoeProcessLevelWeb coeProcessLevelWeb = new CoeProcessLevelWeb(userContext);
                                        // Stored through the repository web layer under property
                                        // id term, not through the SQL update that plain fields
                                        // use.
                                        coeProcessLevelWeb.moreAttrContentSave(id, "term", jsonObject.toJSONString());
                                    } catch (Exception e1) {
                                        sbf.append("术语解析失败：" + e1.getMessage());
                                    }
                                } else if ("组织/角色与职责".equals(key) || "组织职责".equals(key) || "组织与职责".equals(key)) {
                                    try {
                                        List nowdata = (List) tmp.getData();
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("name", "组织角色");
                                        JSONArray jsonArray = new JSONArray();
                                        JSONObject jsonObject1 = new JSONObject();
                                        jsonObject1.put("name", "组织");
                                        jsonObject1.put("id", "table_head");
                                        jsonObject1.put("desc", "职责");
                                        jsonArray.add(jsonObject1);
                                        // Drops header rows whose first cell is "组织/角色名称" or "组织";
                                        // as with terms, every kept row must have at least two
                                        // cells.
                                        nowdata.stream().filter((datatmp) -> {
                                            return !"组织/角色名称".equals(((List) datatmp).get(0)) && !"组织".equals(((List) datatmp).get(0));
                                        }).forEach((datatmp) -> {
                                            JSONObject tmpjb = new JSONObject();
                                            tmpjb.put("name", ((List) datatmp).get(0));
                                            tmpjb.put("id", UUIDGener.getUUID());
                                            tmpjb.put("desc", ((List) datatmp).get(1));
                                            jsonArray.add(tmpjb);
                                        });
                                        jsonObject.put("table", jsonArray);
                                        // Saved under Organizational_role even though these
                                        // headings map to Organization_and_role_responsibilities
                                        // in nameToIdMap.
                                        new CoeProcessLevelWeb(userContext).moreAttrContentSave(id, "Organizational_role", jsonObject.toJSONString());
                                    } catch (Exception e1) {
                                        sbf.append("组织职责解析失败" + e1.getMessage()).append(";");
                                    }
                                } else if ("相关文件".equals(key) || "支持文件".equals(key)) {
                                    try {
                                        //保存属性值到数据库
                                        List nowdata = (List) tmp.getData();
                                        // File names are joined with commas, for example ["A",
                                        // "B"] becomes "A,B"; the table reader already stripped
                                        // commas from cells, so they do not clash with this
                                        // separator.
                                        String alldata = (String) nowdata.stream().collect(Collectors.joining(","));

                                        // Parameters follow the placeholders: new value, property
                                        // id from nameToIdMap, repository model id.
                                        DBSql.update(sql, new Object[]{alldata, value, id});
                                    } catch (Exception e1) {
                                        sbf.append("相关文件、支持文件解析失败：" + e1.getMessage()).append(";");
                                    }

                                } else {
                                    try {
                                        // The return below ends only this lambda call, so an empty
                                        // value is logged as empty and the walk continues with the
                                        // next label.
                                        String val = tmp.getData().toString();
                                        if (UtilString.isEmpty(val)) {
                                            emptyValueLabels.add(key);
                                            return;
                                        }
                                        //修改成功即为1，否则为0
                                        int i = DBSql.update(sql, new Object[]{val, value, id});
                                        if (i > 0) {
                                            writtenLabels.add(key);
                                        }
                                        unwrittenLabels.remove(key);
                                    } catch (Exception e1) {
                                        sbf.append("《" + key + "》" + "解析失败：" + e1.getMessage()).append(";");
                                    }
                                }
                            }
                        });
                    } else {
                        sbf.append("导入失败：文件无法匹配到制度模型！解析到的文件标题为：" + title);
                    }
                }
            }
        } catch (Exception e) {
            // Outcome selection, repeated below: a missing model or missing title is reported as
            // failure, anything else as success with the written, empty and unwritten label lists,
            // and per-field errors appear only in the returned string.
            if (sbf.toString().contains("文件无法匹配到制度模型")) {
                logMaps.put("UPFILERESULT", sbf);
            } else if (sbf.toString().contains("标题为空")) {
                logMaps.put("UPFILERESULT", "导入失败：文件中标题无法识别！");
            } else {
                if (emptyValueLabels.size() != 0) {
                    logMaps.put("FILEATTRIBUTE", writtenLabels.toString() + ",值为空的属性：" + emptyValueLabels.toString());
                } else {
                    logMaps.put("FILEATTRIBUTE", writtenLabels.toString());
                }
                logMaps.put("EMPTYATTRIBUTE", unwrittenLabels.toString());
                logMaps.put("UPFILERESULT", "导入成功");
            }
            return sbf.toString();
        } catch (Throwable e) {
            // Catches errors, including non-Exception throwables, and still fills the log the same
            // way before returning.
            if (sbf.toString().contains("文件无法匹配到制度模型")) {
                logMaps.put("UPFILERESULT", sbf);
            } else if (sbf.toString().contains("标题为空")) {
                logMaps.put("UPFILERESULT", "导入失败：文件中标题无法识别！");
            } else {
                if (emptyValueLabels.size() != 0) {
                    logMaps.put("FILEATTRIBUTE", writtenLabels.toString() + ",值为空的属性：" + emptyValueLabels.toString());
                } else {
                    logMaps.put("FILEATTRIBUTE", writtenLabels.toString());
                }
                logMaps.put("EMPTYATTRIBUTE", unwrittenLabels.toString());
                logMaps.put("UPFILERESULT", "导入成功");
            }
            return sbf.toString();
        }
        // Normal path: same outcome classification as the catch blocks.
        if (sbf.toString().contains("文件无法匹配到制度模型")) {
            logMaps.put("UPFILERESULT", sbf);
        } else if (sbf.toString().contains("标题为空")) {
            logMaps.put("UPFILERESULT", "导入失败：文件中标题无法识别！");
        } else {
            if (emptyValueLabels.size() != 0) {
                logMaps.put("FILEATTRIBUTE", writtenLabels.toString() + ",值为空的属性：" + emptyValueLabels.toString());
            } else {
                logMaps.put("FILEATTRIBUTE", writtenLabels.toString());
            }
            logMaps.put("EMPTYATTRIBUTE", unwrittenLabels.toString());
            logMaps.put("UPFILERESULT", "导入成功");
        }
        return sbf.toString();
    }


    /**
     * 翻译doc文件情况
     */
    public void translateDoc(UserContext userContext, String wsId, String groupValue, String fileValue, String fileName) {


        // This log map is filled but never stored in this method.
        HashMap<String, Object> logMaps = new HashMap<>();
        logMaps.put("FILENAME", fileName);
        //获取源文件上下文
        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
        DCContext dcContextpdf = new DCContext(userContext, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
        String filepath = dcContextpdf.getFilePath();
        String fileNewPath = dcContextpdf.getFilePath();

        String docname = "";
        String docxname = fileName;
        boolean iscreatemap = true;
        String name = "";
        // The base name drops everything from the last ".doc", so "Rule.docx" and "Rule.doc" both
        // give "Rule"; a ".xml" name drops its extension, and any other name leaves name empty.
        if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
            docname = fileName.replace(".docx", ".doc");
            name = fileName.substring(0, fileName.lastIndexOf(".doc"));
        } else if (fileName.endsWith(".xml")) {
            name = fileName.substring(0, fileName.lastIndexOf(".xml"));
        }

        //doc中读取属性信息
        DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
        DCContext dcContextorigin = new DCContext(userContext, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
        // The stream is only opened and closed again here.
        InputStream originfile = SDK.getDCAPI().read(dcContextorigin);
        closeQuietly(originfile);

        //1.根据fileValue找到对应的制度对象
        try {
            // A fileValue missing from the cache makes the next line throw; the catch below prints
            // it, and graph creation still runs.
            PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(fileValue);
            String id = palRepositoryModel.getId();
            logMaps.put("PALID", id);
            BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(id, 0);
            //清空图节点的制度内容
            String shapeId = "";
            String define = defineModel.getDefinition();
            //解析图
            JSONObject definition = JSONObject.parseObject(define);
            JSONObject elements = definition.getJSONObject("elements");
            //获取图元素中的图节点和连线
            for (String key : elements.keySet()) {
                JSONObject shape = elements.getJSONObject(key);
                // Only the first regulation or I/O_L4 shape found is used; if none exists, shapeId
                // stays empty and the delete query matches that empty id.
                if ("regulation".equals(shape.getString("name")) || "I/O_L4".equals(shape.getString("name"))) {
                    shapeId = key;
                    break;
                }
            }
            //删除shape相关的文件
            deleteShapeFile(id, shapeId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //创建图形
        if (iscreatemap) {
            DCContext dcContextpdf1 = new DCContext(userContext, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
            InputStream docxfile = SDK.getDCAPI().read(dcContextpdf1);
            //根据文件名找到流程制度,更新图元素
            CreateMaps createMaps = new CreateMaps();
            // updateMaps2 receives the storage context rather than the stream read above, and that
            // stream is closed right after without being read here.
            boolean updateSubversionMaps = createMaps.updateMaps2(userContext,wsId,dcContextpdf1, name, groupValue, fileValue, fileName);
            closeQuietly(docxfile);

            // Numbering is refreshed only after a successful update, because RefreshNo reads the
            // stored definition that updateMaps2 produced.
            if (updateSubversionMaps) {
                //根据fileValue找到更新后的制度对象
                PALRepositoryModel model = PALRepositoryCache.getCache().get(fileValue);
                //计算流程编码
                RefreshNo(model);

                logMaps.put("CREATESHAPE", "图形创建成功!");
            } else {
                logMaps.put("CREATESHAPE", "图形创建失败!");
            }
            return;
        }
    }

    /**
     * 删除制度图节点下的附件
     */
    public void deleteShapeFile(String uuid, String shapeId) {
        // Builds a one-element quoted list such as 'shape1' for the IN clause; escapeSql doubles
        // single quotes in the id.
        StringBuffer sb = new StringBuffer();
        sb.append("'").append(StringEscapeUtils.escapeSql(shapeId)).append("'").append(",");
        if (sb.length() > 0) {
            String shapes = sb.substring(0, sb.length() - 1);
            UpFileDao dao = new UpFileDao();
            String sqlWhere = new StringBuilder().append(" and PALREPOSITORYID='")
                    .append(StringEscapeUtils.escapeSql(uuid)).append("' and ").append("SHAPEID").append(" in (")
                    .append(shapes).append(")").toString();
            //找出需要删除的文件,以删除具体文件
            List<UpfileModel> list = dao.search(sqlWhere);
            if (UtilString.isEmpty(list)) {
                return;
            }
            // Stored files are removed only when at least one database row was deleted.
            int delete = dao.deleteByShape(sqlWhere);
            if (delete > 0) {
                for (UpfileModel model : list) {
                    DCContext dcContext = getDCContext(model);
                    if (dcContext != null) {
                        try {
                            String path = dcContext.getPath();
                            String fileName = model.getFileName();
                            // For "guide.docx" dirName is "guide" and postfix is ".docx"; a name
                            // without a dot makes substring throw, and the catch skips that file.
                            String dirName = fileName.substring(0, fileName.lastIndexOf("."));
                            String postfix = fileName.substring(fileName.lastIndexOf("."));
                            // Non-PDF attachments may have a derived PDF stored beside them under
                            // the same base name, which is removed as well.
                            if (!postfix.equals(".pdf")) {
                                UtilFile pdfFile = new UtilFile(path + dirName + ".pdf");
                                if (pdfFile.exists()) {
                                    pdfFile.removeFile(pdfFile);
                                }
                            }
                            UtilFile dir = new UtilFile(path + dirName);
                            if (dir.exists() && dir.isDirectory()) {
                                dir.removeFile(dir);
                            }
                            // Deletes the attachment itself once its derived PDF and directory are
                            // gone.
                            dcContext.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the storage context of an attachment as the admin user, using the same group and
     * folder layout as writeFileTodisk; returns null when the COE_Upfile profile is missing.
     */
    public DCContext getDCContext(UpfileModel model) {
        DCContext dcContext = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");


        if (dcProfile != null) {
            // Type "f" files live under group "file" in the model folder; shape files live under
            // the model id with the shape id as folder.
            if ("f".equals(model.getType())) {
                dcContext = new DCContext(UserContext.fromUID("admin"), dcProfile, "com.evvalio.apps.coe.pal", "file", model.getPl_uuid(), model.getFileName());
            } else {
                dcContext = new DCContext(UserContext.fromUID("admin"), dcProfile, "com.evvalio.apps.coe.pal", model.getPl_uuid(), model.getShape_uuid(), model.getFileName());
            }
        }
        return dcContext;
    }

    /**
     * 翻译doc/docx文件情况
     */
    public void translateDocTDocx(UserContext userContext, String wsId, String groupValue, String fileValue, String fileName) {
        // Steps run in order: convert the upload to the other format, parse the .doc for fields,
        // write properties, attach the original, build the graph from the .docx. The finally block
        // stores the log record even after the early returns below.
        HashMap<String, Object> logMaps = new HashMap<>();
        try {
            logMaps.put("FILENAME", fileName);
            //获取源文件上下文
            DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
            DCContext dcContextpdf = new DCContext(userContext, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
            String filepath = dcContextpdf.getFilePath();
            String fileNewPath = dcContextpdf.getFilePath();

            // For "Rule.docx" this gives "Rule.doc"; a ".doc" name is left as it is.
            String docname = fileName.replace(".docx", ".doc");
            String docxname = fileName;
            boolean iscreatemap = true;
            //根据文件类型生成另一种格式的副本：docx转doc，doc转docx
            if (fileName.endsWith(".docx")) {
                docname = dcContextpdf.getFileName().replace(".docx", ".doc");
                docxname = dcContextpdf.getFileName();
                fileNewPath = fileNewPath.replace(".docx", ".doc");
                try {
                    File out = new File(fileNewPath);
                    FileOutputStream outputStream = new FileOutputStream(out);

                    try {
                        // Loads the .docx from its file path and saves the binary .doc form that
                        // HWPF can parse.
                        Document doc = new Document(filepath);
                        doc.save(outputStream, SaveFormat.DOC);
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For "Rule.doc" this gives "Rule.docx"; the .docx is needed later by CreateMaps.
                docxname = dcContextpdf.getFileName().replace(".doc", ".docx");
                docname = dcContextpdf.getFileName();
                fileNewPath = fileNewPath.replace(".doc", ".docx");
                try {
                    File out = new File(fileNewPath);
                    FileOutputStream outputStream = new FileOutputStream(out);
                    try {
                        Document doc = new Document(filepath);
                        doc.save(outputStream, SaveFormat.DOCX);
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    // Without a .docx copy the graph cannot be built, so map creation is turned
                    // off; a failed docx-to-doc conversion does not change this flag.
                    iscreatemap = false;
                    e.printStackTrace();
                }
            }
            //doc中读取属性信息
            DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
            DCContext dcContextorigin = new DCContext(userContext, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
            // The uploaded file in its own format, later stored as the model attachment.
            InputStream originfile = SDK.getDCAPI().read(dcContextorigin);

            // doc文件流
            DCContext dcContextpdfdoc = new DCContext(userContext, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, docname);
            // Always the .doc copy, because analysisWordTable parses the binary Word format.
            InputStream docfile = SDK.getDCAPI().read(dcContextpdfdoc);

            // A parse exception leaves result false; writeAttrbute is still called so that the log
            // is filled.
            boolean result = false;
            try {
                //doc文件属性解析，使用docfile文件流
                result = analysisWordTable(docfile);
            } catch (Exception e) {
            }
            //导入属性结果记录
            writeAttrbute(logMaps, result, userContext, docfile, fileName, wsId);

            //导入文件属性
            if (!result) {
                // Replaces whatever FILEATTRIBUTE writeAttrbute set, since nothing was parsed.
                logMaps.put("FILEATTRIBUTE", "文件属性解析失败，请检查或者手动复制！");
            }
            //导入附件文件
            PALRepositoryModel palRepositoryModel = null;
            // Without a parsed title there is no model to attach the file to or to draw, so the
            // method stops here, and the finally block still logs.
            if (fileFieldMap.get("标题") == null) {
                return;
            }
            String title = fileFieldMap.get("标题").getData().toString();
            // Repeats the lookup writeAttrbute did, using the same workspace id and title.
            palRepositoryModel = getRepositoryByName(wsId, title);
            if (palRepositoryModel == null) {
                return;
            }
            logMaps.put("PALID", palRepositoryModel.getId());
            try {
                // Type "f" binds the attachment to the model only, not to a shape, so the shape id
                // is empty.
                if (writeFileTodisk(userContext, "", fileName, originfile, palRepositoryModel.getId(), "f")) {
                    logMaps.put("UPFILESTATE", "文件附件上传成功!");
                } else {
                    logMaps.put("UPFILESTATE", "文件附件上传失败!");
                }
            } catch (FileNotFoundException e) {
                logMaps.put("UPFILESTATE", "文件附件上传失败!");
                e.printStackTrace();
            }


            //创建图形
            if (iscreatemap) {
                // Reads the .docx form, whether it was the upload or the converted copy.
                DCContext dcContextpdf1 = new DCContext(userContext, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, docxname);
                InputStream docxfile = SDK.getDCAPI().read(dcContextpdf1);
                CreateMaps createMaps = new CreateMaps();
                // The graph is matched by the parsed title rather than by the file name.
                boolean updateMaps = createMaps.updateMaps(userContext, wsId, docxfile, title);
                if (updateMaps) {
                    logMaps.put("CREATESHAPE", "图形创建成功!");
                } else {
                    logMaps.put("CREATESHAPE", "图形创建失败!");
                }
            }
        } catch (Exception e) {
            // Any failure that escapes the inner handlers is recorded as a failed graph creation.
            logMaps.put("CREATESHAPE", "图形创建失败!");
            e.printStackTrace();
        } finally {
            //存储导入的情况
            SDK.getBOAPI().createDataBO("BO_ACT_DATAMIGRATION_LOG_S", new BO().setAll(logMaps), userContext);
        }
    }



    /**
     * 解析Word
     *
     * @return 是否解析成功
     */
    public boolean analysisWordTable(InputStream file) {
        // The other maps and fields are not reset here, so parse one document per instance.
        fileFieldMap.clear();
        fieldMap.clear();
        //除了目的，文件编码单独的，其余全部要在map中和配置文件中对齐
        try {
            //inputStream是doc文件流
            HWPFDocument doc = new HWPFDocument(file);
            Range range = doc.getRange();
            boolean isDepart = false;//表示是否为部门文件，默认为false
            // Title state: 0 before the title, 1 inside the title paragraphs, 2 at the first
            // paragraph after them, 3 once that paragraph has been handled as a table or colon
            // block.
            int titleover = 0;
            for (int i = 0; i < range.numParagraphs(); i++) {
                Paragraph nowPara = range.getParagraph(i);
                String text = nowPara.text();
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                String nowtext = nowPara.text().replace("\r", "");
                // A marker text switches title detection to the department-file font rules for
                // this and all later paragraphs.
                if (nowtext.contains("示例公司部门文件")) {
                    isDepart = true;
                }

                // Consecutive title-style paragraphs are concatenated, so a title on two lines
                // becomes one string; once state 2 is reached, later title-style paragraphs are no
                // longer joined to it.
                boolean isTitle = isTitle(nowPara, isDepart);
                if (isTitle && titleover < 2) {
                    //获取文件中的标题
                    String title = "";
                    if (fieldMap.get("标题") != null) {
                        title = fieldMap.get("标题").toString();
                    }
                    // Removes Word control characters so the title can be compared exactly with
                    // repository model names.
                    title = title + nowPara.text().replace("\r", "").replace("\b", "").replace("\t", "").replace("\f", "");
                    fieldMap.put("标题", title);
                    fileFieldMap.put("标题", new WordField<>(title));
                    titleover = 1;
                    continue;
                } else {
                    // Only the first non-title paragraph after the title gets state 2; paragraphs
                    // before any title keep state 0 and go straight to the heading checks below.
                    if (titleover == 1) {
                        titleover = 2;
                    }

                    // All spaces are removed as well, so a label written as "版 本" still matches
                    // "版本".
                    text = text.replace("\r", "").replace("\b", "").replace("\t", "").replace("\f", "").replaceAll(" ", "");
                    if (text.isEmpty()) {
                        continue;
                    }

                    //使用titleover标记标题是否已经跳过了，2表示标题跳过了
                    if (text.length() > 0 && titleover == 2) {

                        //根据段落是否是表格进行进一步解析
                        if (nowPara.isInTable()) {
                            //将一个表格中的所有段落以文档的开头为基准向后偏移,以跳过表格
                            Table table = range.getTable(nowPara);
                            // A table right after the title is read as header row plus data rows,
                            // and only the first data row is kept for each column.
                            Map<String, List<String>> verticalTableText = getVerticalTableText(table);
                            for (String key : verticalTableText.keySet()) {
                                List<String> values = verticalTableText.get(key);
                                fieldMap.put(key, values.get(0));
                                fileFieldMap.put(key, new WordField<>(values.get(0)));
                            }
                            // Jumps to the table's last paragraph; together with the loop's i++ this
                            // moves past the whole table.
                            i = i + table.numParagraphs() - 1;
                            // Ends the post-title handling, so later tables are reached only
                            // through a section heading.
                            titleover = 3;
                            continue;
                        } else if (text.contains("：")) {
                            //管理规范用全角冒号
                            boolean flag = true;
                            // Reads consecutive "label：value" paragraphs after the title; the loop
                            // stops at a non-empty line without a full-width colon or at any line
                            // containing "目的".
                            while (flag) {
                                // The limit of 2 keeps colons inside the value, for example
                                // "版本：A：1" gives key "版本" and value "A：1"; only keys found in
                                // nameToIdMap are stored.
                                String[] strarr = text.split("：", 2);
                                String tmpkey = strarr[0];
                                if (nameToIdMap.containsKey(tmpkey)) {
                                    fieldMap.put(tmpkey, strarr[1]);
                                    fileFieldMap.put(tmpkey, new WordField<>(strarr[1]));
                                }
                                // Moves to the next paragraph before testing it; an empty
                                // paragraph keeps the loop going and is skipped because its key is
                                // empty.
                                i = i + 1 > range.numParagraphs() ? i : i + 1;
                                Paragraph tmpPara = range.getParagraph(i);
                                text = tmpPara.text().replace("\r", "").replace("\b", "").replace("\t", "").replace("\f", "").replaceAll(" ", "");
                                if (!(text.length() > 0 && !text.contains("：")) && !text.contains("目的")) {
                                    continue;
                                }
                                flag = false;
                                // Steps back so the outer loop's increment lands on the paragraph
                                // that stopped the block, which is then parsed normally.
                                i--;
                            }
                            titleover = 3;
                            continue;
                        }
                    }

                    //处理目的
                    String tmpkey = text.trim();
                    // Removes a heading number: "1.目的" splits into ["1", "目的"] and becomes "目的"; a
                    // text with more than one dot is left unchanged.
                    if (tmpkey.contains(".")) {
                        String[] tmparr = tmpkey.split("\\.");
                        if (tmparr.length == 2) {
                            tmpkey = tmparr[1];
                        }
                    }
                    // The value is the whole next paragraph, not trimmed, so it may still end with
                    // Word's paragraph mark.
                    if (!tmpkey.isEmpty() && ("目的".equals(tmpkey) || "目的：".equals(tmpkey))) {
                        int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                        Paragraph tmpPara = range.getParagraph(index);
                        fieldMap.put("目的", tmpPara.text());
                        fileFieldMap.put("目的", new WordField<>(tmpPara.text()));
                        continue;
                    } else {
                        // Matches any key that is a substring of "2.适用范围：", such as "适用范围" or
                        // "适用范围：".
                        if (!tmpkey.isEmpty() && "2.适用范围：".contains(tmpkey)) {
                            int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                            Paragraph tmpPara = range.getParagraph(index);
                            fieldMap.put("适用范围", tmpPara.text());
                            fileFieldMap.put("适用范围", new WordField<>(tmpPara.text()));
                            continue;
                        }
                        if ("附则".equals(tmpkey)) {
                            int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                            Paragraph tmpPara = range.getParagraph(index);
                            fieldMap.put("附则", tmpPara.text());
                            fileFieldMap.put("附则", new WordField<>(tmpPara.text()));
                            continue;
                        }
                    }
                    // Only headings listed in wordAttributeMap reach the table parsers; any other
                    // paragraph is ignored.
                    WordAttribute wordAttribute = wordAttributeMap.get(tmpkey);
                    if (null != wordAttribute) {
                        // Label/value section: the values come from the first table after the
                        // heading, or nothing is read if a "无" paragraph comes first.
                        if (wordAttribute.getType().equals("DirectFeild")) {
                            int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                            Paragraph paragraph = range.getParagraph(index);

                            if ("无".equals(paragraph.text())) {
                                continue;
                            }
                            // Scans forward past plain paragraphs until a table starts; a "无"
                            // paragraph ends the scan, and the index then points at it.
                            while (!paragraph.isInTable()) {
                                i = i + 1;
                                paragraph = range.getParagraph(i);
                                if ("无".equals(paragraph.text().trim())) {
                                    break;
                                }
                            }

                            if (paragraph.isInTable()) {
                                Table table = range.getTable(paragraph);
                                // Reads label cells followed by value cells, keeping the first
                                // value of each recognised label.
                                Map<String, List<String>> tabelDocText = getHorizontalTableMapTextTwo(table);
                                // The info table also sets version and fileName; version must be
                                // known before a revision table is parsed.
                                if (text.trim().equals("文控信息") || text.trim().equals("基本信息")) {
                                    tabelDocText.keySet().forEach((key) -> {
                                        if (key.replaceAll(" ", "").equals("版本")) {
                                            List<String> strings = tabelDocText.get(key);
                                            if (!strings.isEmpty()) {
                                                version = strings.get(0);
                                            }
                                        }
                                        if (key.equals("文件名称")) {
                                            List<String> strings = tabelDocText.get(key);
                                            if (!strings.isEmpty()) {
                                                fileName = strings.get(0);
                                            }
                                        }
                                    });
                                }
                                tabelDocText.keySet().forEach((key) -> {
                                    List<String> strings = tabelDocText.get(key);
                                    if (!strings.isEmpty()) {
                                        fieldMap.put(key, strings.get(0));
                                        fileFieldMap.put(key, new WordField<>(strings.get(0)));
                                    }
                                });
                                // Skips the table's paragraphs so its cells are not read again as
                                // headings.
                                i = i + table.numParagraphs();
                                continue;
                            }
                        } else if (wordAttribute.getType().equals("VerticalFeild")) {

                            // Revision section: the table must start in the paragraph right after
                            // the heading, otherwise nothing is read.
                            int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                            Paragraph paragraph = range.getParagraph(index);
                            int ilvl = paragraph.getIlvl();
                            if (paragraph.isInTable()) {
                                Table table = range.getTable(paragraph);
                                Map<String, List<String>> verticalTableText = getVerticalTableText(table);
                                if (text.trim().equals("修订记录") || text.replaceAll(" ", "").equals("文件变更履历表")) {
                                    //取出与当前版本一致的行，并选择该版本的内容
                                    List<String> strings = verticalTableText.get("版本") != null ? verticalTableText.get("版本") : verticalTableText.get("版本号");
                                    int x = 0;
                                    for (int d = 0; strings != null && d < strings.size(); d++) {
                                        String s = strings.get(d);
                                        // The last row whose version equals the info-table version
                                        // wins; for version "B" and column ["A", "B"], x is 1.
                                        if (s.equals(version)) {
                                            x = d;
                                        }
                                    }
                                    // Every column contributes its value from row x, so the
                                    // revision content and reason fields come from the current
                                    // version's row.
                                    for (String key : verticalTableText.keySet()) {
                                        List<String> values = verticalTableText.get(key);
                                        fieldMap.put(key, values.get(x));
                                        fileFieldMap.put(key, new WordField<>(values.get(x)));
                                    }
                                }
                                i = i + table.numParagraphs();

                                continue;
                            }
                        } else if (wordAttribute.getType().equals("Table")) {

                            int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                            Paragraph paragraph = range.getParagraph(index);
                            if (paragraph.isInTable()) {
                                Table table = range.getTable(paragraph);

                                // The whole table, header row included, is kept; writeAttrbute
                                // filters out the header rows later.
                                List<List<String>> horizontalTableText = getHorizontalTableText(table);
                                tableMap.put(wordAttribute.getTitle(), horizontalTableText);
                                fileFieldMap.put(wordAttribute.getTitle(), new WordField<>(horizontalTableText));
                                i = i + table.numParagraphs();
                                continue;
                            }
                        } else if (wordAttribute.getType().equals("File")) {
                            int index = (i + 1) > range.numParagraphs() ? i : i + 1;
                            Paragraph paragraph = range.getParagraph(index);
                            if (!paragraph.isInTable()) {
                                continue;
                            }
                            if (text.trim().isEmpty()) {
                                continue;
                            }
                            // True only when the heading is a substring of "相关文件，支持文件", which
                            // covers both file headings.
                            if ("相关文件，支持文件".contains(text.trim())) {
                                Table table = range.getTable(paragraph);
                                //一列
                                Map<String, List<String>> verticalTableText = getVerticalTableText(table);
                                List<String> strings = null;
                                // When both columns exist, "文件名称" wins because it is checked
                                // second.
                                if (verticalTableText.get("文件") != null) {
                                    strings = verticalTableText.get("文件");
                                }
                                if (verticalTableText.get("文件名称") != null) {
                                    strings = verticalTableText.get("文件名称");
                                }
                                if (strings != null) {
                                    fileMap.put(wordAttribute.getTitle(), strings);
                                    fileFieldMap.put(wordAttribute.getTitle(), new WordField<>(strings));
                                }
                                //跳过表格
                                i = i + table.numParagraphs();
                            }
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取word中不带标题的水平方向的表格
     */
    private Map<String, List<String>> getHorizontalTableMapText(Table tb) {
        // Reads each row as first cell key and later cells values; empty cells become null, commas
        // are removed, and a repeated key replaces the earlier row.
        Map<String, List<String>> result = new HashMap<>(16);
        //循环word文档表格中的行
        for (int i = 0; i < tb.numRows(); i++) {
            List<String> list = new ArrayList<>(16);
            int x = 0;
            TableRow tr = tb.getRow(i);
            String key = null;
            //循环row行的列
            for (int j = 0; j < tr.numCells(); j++) {
                TableCell td = tr.getCell(j);// 取得单元格
                StringBuffer sb = new StringBuffer();
                String textTmp = td.text();
                //取得单元格
                for (int k = 0; k < td.numParagraphs(); k++) {
                    //取一个单元格，相当于doc中的段落
                    Paragraph paragraph = td.getParagraph(k);
                    String s = paragraph.text();
                    //去掉段落末尾的控制字符，空字符串不截取以免越界
                    if (null != s && !"".equals(s)) {
                        // Drops the final character of each cell paragraph, which holds Word's
                        // paragraph or cell mark.
                        s = s.substring(0, s.length() - 1);
                    }
                    sb.append(s);
                }
                // x counts cells within the row, so only cell 0 becomes the key.
                if (x == 0) {
                    key = sb.toString();
                } else {
                    String value = sb.toString();
                    //去掉什么也没有填的空格、去掉word表格中的逗号
                    list.add(value != null && !Objects.deepEquals(value, "") ? value.replace(",", "") : null);
                }
                x++;
            }
            // A row with a single cell is stored with an empty value list.
            result.put(key, list);
        }
        return result;
    }

    /**
     * 获取word中不带标题的水平方向的表格
     * <p>
     * 将表格解析成一列的
     */
    private Map<String, List<String>> getHorizontalTableMapTextTwo(Table tb) {
        // Reads label/value pairs in any column layout: a row such as "审核人 | X | 审批人 | Y" yields
        // both labels, each with a one-element list.
        Map<String, List<String>> result = new HashMap<>(16);
        //循环word文档表格中的行
        for (int i = 0; i < tb.numRows(); i++) {
            int x = 0;
            TableRow tr = tb.getRow(i);
            String key = null;
            //循环row行的列
            for (int j = 0; j < tr.numCells(); j++) {
                TableCell td = tr.getCell(j);// 取得单元格
                StringBuffer sb = new StringBuffer();
                //取得单元格
                for (int k = 0; k < td.numParagraphs(); k++) {
                    //取一个单元格，相当于doc中的段落
                    Paragraph paragraph = td.getParagraph(k);
                    String s = paragraph.text();
                    //去掉段落末尾的控制字符，空字符串不截取以免越界
                    if (null != s && !"".equals(s)) {
                        s = s.substring(0, s.length() - 1);
                    }
                    sb.append(s);
                }

                key = sb.toString().replaceAll(" ", "");
                // Only labels known to nameToIdMap are taken, and the first occurrence in the
                // table wins.
                if (nameToIdMap.containsKey(key) && result.get(key) == null) {
                    //只选取第n+1列的值
                    if (j < tr.numCells() - 1) {
                        j = j + 1;
                        TableCell tdtmp = tr.getCell(j);// 取得单元格

                        StringBuffer sb1 = new StringBuffer();
                        List<String> list = new ArrayList<>(16);

                        for (int k = 0; k < tdtmp.numParagraphs(); k++) {
                            //取一个单元格，相当于doc中的段落
                            Paragraph paragraph = tdtmp.getParagraph(k);
                            String s = paragraph.text();
                            //去掉段落末尾的控制字符，空字符串不截取以免越界
                            if (null != s && !"".equals(s)) {
                                s = s.substring(0, s.length() - 1);
                            }
                            sb1.append(s);
                        }
                        String tmpvalue = sb1.toString();
                        //去掉什么也没有填的空格、去掉word表格中的逗号
                        list.add(tmpvalue != null && !Objects.deepEquals(tmpvalue, "") ? tmpvalue.replace(",", "") : null);
                        result.put(key, list);
                    }
                }
            }

        }
        return result;
    }

    /**
     * 获得word中带表头的表格,横着
     */
    private List<List<String>> getHorizontalTableText(Table table) {
        // Each row becomes a list of cell texts with Unicode control characters removed; rows may
        // differ in length.
        List<List<String>> list = new ArrayList<>();
        for (int i = 0; i < table.numRows(); i++) {
            List<String> rowList = new ArrayList<>();
            TableRow row = table.getRow(i);
            for (int j = 0; j < row.numCells(); j++) {
                TableCell cell = row.getCell(j);
                String text = cell.text();
                if (null != text && !"".equals(text)) {
                    text = text.replaceAll("\\p{C}", "");
                }
                rowList.add(text);
            }
            list.add(rowList);
        }
        return list;
    }


    /**
     * 获得word中带表头的表格，竖着
     */
    private Map<String, List<String>> getVerticalTableText(Table table) {
        // Column-oriented read: row 0 gives the keys, and cell j of each later row is appended to
        // the list of header j.
        Map<String, List<String>> result = new HashMap<>();
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < table.numRows(); i++) {
            TableRow row = table.getRow(i);
            for (int j = 0; j < row.numCells(); j++) {
                TableCell cell = row.getCell(j);
                String text = cell.text();
                if (null != text && !"".equals(text)) {
                    text = text.replaceAll("\\p{C}", "");
                }
                // Two header cells with the same text share one list, so their values interleave;
                // a later row with more cells than the header makes stringList.get(j) throw.
                if (i == 0) {
                    result.put(text, new ArrayList<>());
                    stringList.add(text);
                } else {
                    result.get(stringList.get(j)).add(text);
                }
            }
        }
        return result;
    }

    /**
     * Stores the stream through the COE_Upfile profile and then records an UpfileModel row;
     * returns true only if the insert reports at least one row.
     */
    public boolean writeFileTodisk(UserContext me, String reid, String filename, InputStream inputStream, String pl_uuid, String type) throws FileNotFoundException {
        //写入磁盘
        DCPluginProfile fileProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
        DCContext dcContextpdf = null;
        UpfileModel model = new UpfileModel();
        model.setPl_uuid(pl_uuid);
        // Type "f" stores under group "file" with the model id as folder; any other type stores
        // under the model id with reid as folder and is recorded as type "s".
        if ("f".equals(type)) {
            model.setShape_uuid("");
            model.setType("f");
            //文件的相关文件不与具体图形绑定，只与制度绑定
            dcContextpdf = new DCContext(me, fileProfile, "com.evvalio.apps.coe.pal", "file", pl_uuid, filename);
        } else {
            //文件中图形相关的文件与具体的图形绑定
            dcContextpdf = new DCContext(me, fileProfile, "com.evvalio.apps.coe.pal", pl_uuid, reid, filename);
            model.setShape_uuid(reid);
            model.setType("s");
        }
        // The stream is written before the database record is created, so a failed insert leaves
        // the stored file without a record.
        SDK.getDCAPI().write(inputStream, dcContextpdf);
        //文件存储数据库
        model.setUuid(UUIDGener.getUUID());
        model.setFileName(filename);
        model.setDownload(1);
        model.setCreateUser(me.getUID());
        model.setCreateTime(new Timestamp(System.currentTimeMillis()));
        // The new record gets a fresh UUID, the creating user and the current time.
        if (new UpFileDao().create(model) > 0) {
            return true;
        } else {
            return false;
        }
    }






    /**
     * 判断段落是否为标题
     * 区分是否为部门文件
     *
     * @param paragraph 段落
     * @param type      是否为部门文件
     */
    public boolean isTitle(Paragraph paragraph, boolean type) {
        // The first character run whose font matches the expected family decides the result; runs
        // in other fonts are passed over, and false is returned if none match.
        int size = paragraph.numCharacterRuns();
        String fontName = "";
        for (int j = 0; j < size; j++) {
            CharacterRun characterRun = paragraph.getCharacterRun(j);
            fontName = characterRun.getFontName();

            // HWPF reports font sizes in half-points, so 52, 48 and 72 are 26, 24 and 36 points;
            // the department rule below accepts 10.5 or 18 points.
            if (fontName.contains("黑体") && !type) {
                //判断是否是加粗和字体的大小
                return characterRun.isBold() && (characterRun.getFontSize() == 52 || characterRun.getFontSize() == 48 || characterRun.getFontSize() == 72);
            } else if (fontName.contains("宋体") && type) {
                return characterRun.isBold() && (characterRun.getFontSize() == 21 || characterRun.getFontSize() == 36);
            }
        }
        return false;
    }


    /**
     * 根据制度名称从模型中查找制度
     *
     * @param wsId           空间ID
     * @param repositoryName 制度名称
     */
    public static PALRepositoryModel getRepositoryByName(String wsId, String repositoryName) {
        // Linear scan over all models of the workspace; the first in-use model with exactly this
        // name is returned, or null if none matches.
        List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
        for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
            if (palRepositoryModel.getName().equals(repositoryName) && palRepositoryModel.isUse()) {
                return palRepositoryModel;
            }
        }
        return null;
    }


    public static PALRepositoryModel getRepositoryByName2(String wsId, String repositoryName) {
        List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
        for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
            // Same scan, but models whose method id is org.role are skipped.
            if (palRepositoryModel.getName().equals(repositoryName) && palRepositoryModel.isUse() && !"org.role".equals(palRepositoryModel.getMethodId())) {
                return palRepositoryModel;
            }
        }
        return null;
    }

    /**
     * 根据制度名称从模型中查找制度
     *
     * @param wsId             空间ID
     * @param repositoryName   制度名称
     * @param subversionNumber 该制度的版本号
     */
    public static PALRepositoryModel getRepositoryByNameAndSubversionNumber(String wsId, String repositoryName, String subversionNumber) {
        List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
        for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
            // The version is compared as a double, so "1" and "1.0" both match version 1.0; a
            // non-numeric subversionNumber throws NumberFormatException.
            if (palRepositoryModel.getName().equals(repositoryName) &&
                    palRepositoryModel.getVersion() == Double.valueOf(subversionNumber).doubleValue() &&
                    palRepositoryModel.isUse() &&
                    !"org.role".equals(palRepositoryModel.getMethodId())
            ) {
                return palRepositoryModel;
            }
        }
        return null;
    }

    /**
     * Closes the stream if present and prints an IOException instead of throwing it.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ReadWordUtil() {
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

    public Map<String, WordField<Object>> getFileFieldMap() {
        return fileFieldMap;
    }

    public void setFileFieldMap(Map<String, WordField<Object>> fileFieldMap) {
        this.fileFieldMap = fileFieldMap;
    }

    /**
     * Rewrites the activity numbers stored in the graph: the designer computes numbers per shape
     * key, and each item2 shape's activity_number attribute receives its value; any exception ends
     * the method without saving.
     */
    public void RefreshNo(PALRepositoryModel palRepositoryModel) {
        try {
            BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(palRepositoryModel.getId(), 0);
            if (defineModel != null) {

                //解析图
                String define = defineModel.getDefinition();
                JSONObject definition = null;
                JSONObject elements = null;
                try {
                    definition = JSONObject.parseObject(define);
                    elements = definition.getJSONObject("elements");
                } catch (Exception e1) {
                }

                EpcGraphWeb web = new EpcGraphWeb(UserContext.fromUID(palRepositoryModel.getCreateUser()));
                // Returns a JSON string whose data.data object maps shape keys to their computed
                // numbers.
                String refreshDesignerNo = web.refreshDesignerNo(palRepositoryModel.getId());

                JSONObject refreshDesignerNoJson = JSONObject.parseObject(refreshDesignerNo);
                JSONObject refreshDesignerNoJson2 = refreshDesignerNoJson.getJSONObject("data");
                JSONObject json = refreshDesignerNoJson2.getJSONObject("data");
                if (elements != null) {
                    for (String key : elements.keySet()) {
                        JSONObject shape = elements.getJSONObject(key);
                        // Only item2 shapes carry the activity_number attribute that is updated
                        // here.
                        if ("item2".equals(shape.getString("name"))) {
                            JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                            if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                                for (Object attribute : dataAttributes) {
                                    JSONObject obj = (JSONObject) attribute;
                                    if (obj.containsKey("attributesJsonArray")) {
                                        JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                                        for (int i = 0; i < attributesJsonArray.size(); i++) {
                                            if (attributesJsonArray.getJSONObject(i).containsKey("id")) {
                                                String getid = attributesJsonArray.getJSONObject(i).getString("id");
                                                if (getid.equals("activity_number")) {
                                                    // Map.replace changes the value only when the
                                                    // attribute already has a "value" key; a shape key
                                                    // missing from the result gives null.
                                                    attributesJsonArray.getJSONObject(i).replace("value", json.getString(key));
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Saves the edited definition, which is the same parsed JSON object that the
                    // loop changed in place.
                    defineModel.setDefinition(definition.toString());
                    CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);

                }

            }
        } catch (Exception e) {


        }

    }
}
