/*
 * Generates one .doc process report per selected repository. execute reads the wizard JSON and the
 * template folder of the output profile. genarateWord resolves each comma-separated repository id,
 * derives a unique file name and passes the data map from getData to OutputWordUtil.createDoc2.
 * getData fills that map with a step table built from the diagram's shapes, per-step attachment
 * lists, risk and control tables from setTableValueOfControlAndRisk, a KPI table from
 * setTableValueOfKPI, a file-level attachment list and a version change history. Attachments are
 * copied into a folder named after the report, and relationFileMap caches related files' shapes
 * across the three table builders within one getData call.
 */
package com.evvalio.apps.coe.pal.output.pr.report1;

import com.evvalio.apps.coe.pal.output.pr.util.PrReportComment;
import com.evvalio.apps.coe.pal.output.pr.util.ReportRepositoryCompare;
import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance keeps the userContext that execute sets, so getData's security filter and
 * attachment paths depend on execute having run first on the same instance.
 */
public class Report1Gener {
    // 多个实例并发执行时的同步锁
    public static boolean isRunning = false;
    public static final Object _lock = new Object();

    // word文档中替换换行符所用的段落标记
    private static final String releIndex = "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>";

    /**
     * Set from the current dispatcher request in execute; read by the high-security attachment
     * filter and by every DCContext built for an attachment copy.
     */
    private UserContext userContext = null;

    // 报告1日志记录
    GenerLogExd log = new GenerLogExd();

    /**
     * Parses the wizard data, takes the template folder from the output profile for the task's
     * profile id, writes the documents into dcContext's path and returns an ok response that
     * carries the collected log lines under "logs".
     */
    public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
        // Captured before generation because getData needs it later for the security filter and
        // the DCContext constructors.
        userContext = DispatcherRequest.getUserContext();

        String teamId = model.getTeamId();
        String wsId = model.getWsId();

        log.info("execute ready...");
        log.info("-------------------");
        log.info("TeamId=" + teamId);
        log.info("wsId=" + wsId);

        // The wizard JSON must carry targetFileId, reportNameIsItName and orderNuberFirst, which
        // genarateWord and getData read.
        JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);
        log.info("dcPath=" + dcContext.getPath());

        OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
        // The template comes from the output app's own context path, not from the target document
        // path.
        String tempPath = appModel.getAppContext().getPath();
        String tempName="步骤横表-流程手册2.xml";

        log.info("begin...");
        log.info("-------------------");
        // genarateWord joins docPath and the file name by plain concatenation, so the path from
        // dcContext must end with a separator for documents to land inside it.
        genarateWord(tempPath, tempName, dcContext.getPath(), jsonObj);
        log.info("end");

        return ResponseObject.newOkResponse().put("logs", log.logs());
    }

    private void genarateWord(String tempPath, String tempName, String docPath, JSONObject wizardJsonData) {
        // Ids are comma-separated; for example "a,,b" splits into "a", "" and "b", and the empty
        // entry is skipped below.
        String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
        String reportName = wizardJsonData.getString("reportNameIsItName");

        // Counts how many reports have used each cleaned name in this call, so repeated names get
        // a numbered suffix instead of overwriting one file.
        Map<String, Integer> indexMap = new HashMap<>();

        for (String repositoryId : repositoryIds) {
            if (repositoryId == null || "".equals(repositoryId)) {
                continue;
            }

            // 二、调用自身接口，获取流程信息
            PALRepositoryModel model = PALRepositoryQueryAPIManager.getInstance()
                    .queryPalRepositoryModelByPalId(repositoryId);
            // An id that resolves to no model produces no document and no log line.
            if (model != null) {
                // The property stored under model id + "_attr" holds a JSON array of {id, value}
                // objects, flattened here into an id-to-value map for label resolution.
                String json = CoePropertyUtil.getPropertyValue(model.getId() + "_attr");
                JSONObject extendAttr = new JSONObject();
                // Besides null and empty, a stored literal text "null" is treated as no extended
                // attributes.
                if (json != null && !"".equals(json) && !"null".equals(json)) {
                    JSONArray jsonArray = JSONArray.parseArray(json);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        extendAttr.put(object.getString("id"), object.get("value"));
                    }
                }

                // 读取数据扩展属性框中的属性
                List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache
                        .getPropertyByPlId(model.getId());
                // Values from the property cache are put after the "_attr" values, so a property
                // with the same id replaces the earlier entry.
                if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
                    for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
                        extendAttr.put(repositoryPropertyModel.getPropertyId(),
                                repositoryPropertyModel.getPropertyValue());
                    }
                }

                // A report name without labels is used verbatim; otherwise label2value substitutes
                // values from the model and extendAttr.
                List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
                String reportNameValue = reportName;
                if (reportNameLabels.size() > 0) {
                    reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
                }

                // 过滤文件名中的特殊字符\ / : * ? " < > |
                reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");
                // 文件名长度大于255，只取255
                if (reportNameValue.length() > 255) {
                    // The 255-character cap applies before any "(n)" suffix and the ".doc"
                    // extension are appended.
                    reportNameValue = reportNameValue.substring(0, 255);
                }

                String docName = "";
                String fileName = "";
                // 文件名称规则：名称(序号)
                if (indexMap.containsKey(reportNameValue)) {
                    int index = indexMap.get(reportNameValue);
                    index++;
                    fileName = reportNameValue + "(" + index + ")";
                    log.info("得到word名称为:" + fileName);
                    docName = docPath + fileName + ".doc";
                    indexMap.put(reportNameValue, index);

                } else {
                    fileName = reportNameValue;
                    log.info("得到word名称为:" + fileName);
                    docName = docPath + fileName + ".doc";
                    // fileName equals reportNameValue here, so the first use registers the count 1
                    // under the cleaned name.
                    indexMap.put(fileName, 1);
                }

                // 三、从返回的接口数据中，截取指定的数据集合
                JSONObject dataMap = getData(repositoryId, wizardJsonData, docPath, fileName);
                // 四、调用word生成相关工具方法，生成word文档
                if (dataMap != null) {
                    System.out.println("dataMap字段数为======" + dataMap.size());
                    // Fills the template with dataMap and writes the result to docName; a null map
                    // skips the document.
                    OutputWordUtil.createDoc2(dataMap, tempPath, tempName, docName);
                }

            }

        }
    }

    /**
     * Builds the template data for one repository; returns null only when the id does not resolve
     * to a model.
     */
    private JSONObject getData(String repositoryId, JSONObject wizardJsonData, String docPath, String fileName) {
        JSONObject dataMap = new JSONObject();
        // Fixed text for the template's organizationType placeholder, set before any other field.
        dataMap.put("organizationType", "涉及部门及岗位\\角色");

        // RACI关系类型的识别
        boolean raciRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr",
                "DETY_POSITION_ROLE_RELATION_TYPE", false);
        Set<String> participantShapeIdSet = new HashSet<>();

        // 缓存数据模型的图形信息，提升效率
        Map<String, Map<String, Object>> relationFileMap = new HashMap<>();

        // getCommentContent fills process-level fields into dataMap before the tables are added at
        // the end.
        PrReportComment prReportComment = new PrReportComment();
        // 根据流程标识获取流程模型
        PALRepositoryModel repositoryModel = PALRepositoryQueryAPIManager.getInstance()
                .queryPalRepositoryModelByPalId(repositoryId);
        if (repositoryModel == null) {
            return null;
        }

        prReportComment.getCommentContent(dataMap, repositoryModel);

        JSONArray repositoryShapeTable = new JSONArray();
        JSONArray fileTable = new JSONArray();

        JSONArray dangerTable = new JSONArray();
        JSONArray regulateTable = new JSONArray();

        JSONArray KPITable = new JSONArray();

        Set<String> dangerSet = new HashSet<>();
        Set<String> regulateSet = new HashSet<>();
        Set<String> KPISet = new HashSet<>();

        // Each element is a shape map whose id, type, text and attributes entries are read below.
        List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);
        /** 对元素进行排序处理 **/
        if (wizardJsonData.getBoolean("orderNuberFirst")) {
            // Sorting happens before serial numbers are assigned, so step numbers follow the
            // sorted order.
            OutputWordUtil.orderByNumber(repositoryFileElements); // 按照编号正序排列
        }

        /** 导出的word文档在存在附件文件时，会创建一个与word文档名称一致的文件夹以存放所有流程图形对应的附件 **/
        UpFileDao upFileDao = new UpFileDao();
        // Loads every attachment row of this repository; rows of type "f" belong to the whole
        // file, other rows to the shape given by shape_uuid.
        StringBuffer sqlWhere = new StringBuffer();
        sqlWhere.append(" and PALREPOSITORYID ='").append(repositoryModel.getId()).append("'");
        List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
        File file = null;

        // 高安数据安全过滤
        if (HighSecurityUtil.isON()) {
            // The result is not reassigned, so any filtering must act on the search list itself,
            // before anything is copied.
            PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(userContext, search);
        }

        // fileName is reassigned to the folder name, so every link built later points into it; for
        // example, report "Buy(2)" gets folder "Buy(2)_file".
        if (search != null && search.size() > 0) {
            fileName = fileName + "_file";
            file = new File(docPath, fileName);
            if (!file.exists()) {
                log.info("创建附件");
                // mkdir creates only the last level, so docPath itself must already exist.
                file.mkdir();
            }
        }
        /** 导出的word文档在存在附件文件时，会创建一个与word文档名称一致的文件夹以存放所有流程图形对应的附件 end **/

        if (repositoryFileElements != null) {
            // dangerIndex and regulateIndex carry over from step to step, so the risk and control
            // tables are numbered across the whole process, not per step.
            int index = 1;// 步骤序号
            int dangerIndex = 1;// 相关风险序号
            int regulateIndex = 1;// 相关控制
            for (Map<String, Object> shape : repositoryFileElements) {

                // A shape is kept only if its type passes the PROCESS_STEP check or occurs in the
                // literal list of method node types; the literal list is checked by substring
                // containment.
                if (PrReportComment.PROCESS_STEP.indexOf((String) shape.get("type")) == -1
                        && ("method_approval_node,method_service_node,method_manual_node".indexOf((String) shape.get("type")) == -1)) {
                    continue;
                }

                // One row of repository_shape_table, describing one kept step.
                JSONObject _tr = new JSONObject();
                // 图形默认属性
                OutputWordUtil.setShapeDefaultValue2(repositoryId, _tr);

                // Counts kept steps only, starting at 1, so skipped shape types leave no gaps.
                _tr.put("serial_number", index);// 表格序号
                _tr.put("repository_name",
                        OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));
                // 步骤名称
                _tr.put("shape_name", OutputWordUtil.specialCharTransfer(shape.get("text").toString())
                        .replace("\n", releIndex));

                // 关键图形附件信息
                JSONArray shapeFileTable = new JSONArray();

                // Each step scans the full attachment list, matching rows whose shape_uuid equals
                // this shape's id.
                if (search != null && search.size() > 0) {
                    for (UpfileModel upfileModel : search) {
                        if ("f".equals(upfileModel.getType())) {// f为总表附件，图形附件类型为空
                            continue;
                        }
                        // 比较shape_uuid是否与shape的id相等
                        if (shape.get("id").equals(upfileModel.getShape_uuid())) {
                            // 创建DCContext
                            DCContext dcContext = null;
                            // Shape attachments are addressed with pl_uuid as type id and
                            // shape_uuid as key, unlike file-level attachments, which use "file"
                            // and pl_uuid.
                            DCPluginProfile dcProfile = DCProfileManager
                                    .getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
                            if (dcProfile != null) {
                                // 上传的upfile地址
                                dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", // appId
                                        upfileModel.getPl_uuid(), // typeId
                                        upfileModel.getShape_uuid(), // dcKey
                                        upfileModel.getFileName()); // fileKey
                            }
                            // The copy keeps the stored file name inside the report's attachment
                            // folder.
                            File sourceFile = new UtilFile(dcContext.getFilePath());
                            File targetFile = new UtilFile(
                                    file.toString() + File.separator + dcContext.getFileName());

                            // A failed copy is only printed; the table row below is still added.
                            try {
                                UtilFile.copyFile(sourceFile, targetFile);
                            } catch (Exception e) {
                                System.out.println(e);
                                e.printStackTrace();
                            }

                            JSONObject object = new JSONObject();
                            object.put("shape_file_name", upfileModel.getFileName());
                            // The link is relative to the document folder, for example
                            // "Buy_file/a.pdf" with the platform's separator.
                            String link = fileName + File.separator + upfileModel.getFileName();
                            object.put("shape_file_link", link);
                            shapeFileTable.add(object);
                        }
                    }
                }

                // A step without attachments still gets one empty row, so the template's nested
                // list always has at least one entry.
                if (shapeFileTable.size() == 0) {
                    JSONObject object = new JSONObject();
                    object.put("shape_file_name", "");
                    object.put("shape_file_link", "");
                    shapeFileTable.add(object);
                }
                _tr.put("shape_File_Table", shapeFileTable);

                // Each attribute {key, value} becomes a field named "shape_" + key; for example,
                // key "owner" becomes "shape_owner".
                JSONArray dataAttributes = (JSONArray) shape.get("attributes");
                if (!dataAttributes.isEmpty()) {
                    for (int i = 0; i < dataAttributes.size(); i++) {
                        JSONObject obj = dataAttributes.getJSONObject(i);
                        String attrId = obj.getString("key");
                        String attrValue = OutputWordUtil.specialCharTransfer(obj.getString("value"));
                        _tr.put("shape_" + attrId, attrValue.replace("\n", releIndex));

                        // With the RACI property on, the four RACI attributes are also copied to
                        // fixed keys; for example, bpm_duty_r fills shape_duty_r as well as
                        // shape_bpm_duty_r.
                        if (raciRelationType) {
                            if ("bpm_duty_r".equals(attrId)) {
                                _tr.put("shape_duty_r", attrValue.replace("\n", releIndex));
                            }
                            if ("bpm_approval_a".equals(attrId)) {
                                _tr.put("shape_approval_a", attrValue.replace("\n", releIndex));
                            }
                            if ("bpm_counselor_c".equals(attrId)) {
                                _tr.put("shape_counselor_c", attrValue.replace("\n", releIndex));
                            }
                            if ("bpm_notify_i".equals(attrId)) {
                                _tr.put("shape_notify_i", attrValue.replace("\n", releIndex));
                            }
                        }

                        // A step's risk rows continue the running number; if step one links two
                        // risks (rows 1 and 2, next 3), step two's single risk becomes row 3.
                        if ("danger".equals(attrId)) {
                            // 处理相关风险
                            dangerIndex = setTableValueOfControlAndRisk(attrId, repositoryId,
                                    shape.get("id").toString(), dangerTable, dangerIndex,
                                    _tr.getString("shape_name"), relationFileMap);
                            // 重置风险表缓存的set
                            dangerSet.clear();
                        } else if ("regulate".equals(attrId)) {
                            regulateIndex = setTableValueOfControlAndRisk(attrId, repositoryId,
                                    shape.get("id").toString(), regulateTable, regulateIndex,
                                    _tr.getString("shape_name"), relationFileMap);
                            // 重置控制表缓存的set
                            regulateSet.clear();
                        }
                    }
                }
                // The row is added only after all attributes and related tables are processed, so
                // it holds every field.
                repositoryShapeTable.add(_tr);
                index++;
            }
        }

        // The KPI table is built once per process from file-level relations; it numbers its own
        // rows from 1 and its return value is not used.
        setTableValueOfKPI("kpi", repositoryId, KPITable, relationFileMap);

        // 复制总表类型的附件并生成文件列表
        if (search != null && search.size() > 0) {
            // File-level attachments are numbered separately from the steps, starting at 1.
            int index = 1;// 附件序号
            for (UpfileModel upfileModel : search) {
                // This filter is the reverse of the one in the step loop, so each attachment row
                // is handled in exactly one of the two loops.
                if (!"f".equals(upfileModel.getType())) {// f为总表附件，图形附件类型为空
                    continue;
                }
                // 创建DCContext
                DCContext dcContext = null;
                // The same profile lookup as for shape attachments; both loops copy into the
                // folder created above.
                DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
                        "COE_Upfile");
                if (dcProfile != null) {
                    // 上传的upfile地址
                    dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", // appId
                            "file", // typeId
                            upfileModel.getPl_uuid(), // dcKey
                            upfileModel.getFileName()); // fileKey
                }

                File sourceFile = new UtilFile(dcContext.getFilePath());
                File targetFile = new UtilFile(file.toString() + File.separator + dcContext.getFileName());
                try {
                    UtilFile.copyFile(sourceFile, targetFile);
                } catch (Exception e) {
                    System.out.println(e);
                    e.printStackTrace();
                }

                JSONObject object = new JSONObject();
                // The displayed name carries the number, for example "1.manual.pdf", while the
                // link uses the bare stored name.
                object.put("file_name", index + "." + upfileModel.getFileName());
                String link = fileName + File.separator + upfileModel.getFileName();
                object.put("link", link);
                fileTable.add(object);

                index++;
            }
        }

        dataMap.put("repository_shape_table", repositoryShapeTable);
        dataMap.put("file_table", fileTable);

        dataMap.put("danger_table", dangerTable);
        dataMap.put("regulate_table", regulateTable);

        dataMap.put("KPI_table", KPITable);

        // 获取当前版本变更清单
        ReportRepositoryCompare compare = new ReportRepositoryCompare();
        // The version change list for this repository goes into history_table as returned.
        JSONArray historyVersionModify = compare.getModifyVersionHistory(repositoryId);

        dataMap.put("history_table", historyVersionModify);

        return dataMap;
    }

    /**
     * 根据相关风险或相关控制，生成风险或控制列表，返回下一个序号
     */
    public int setTableValueOfControlAndRisk(String attrId, String fileId, String shapeId, JSONArray table,
                                             int index, String processShapeName, Map<String, Map<String, Object>> relationFileMap) {
        // Collects distinct related shapes of the wanted type, in the order the relations are
        // returned.
        JSONArray result = new JSONArray();

        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
        // Relations from this step shape under the given attribute id, such as "danger" or
        // "regulate".
        List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);
        // 读取模型及图形数据并放入缓存中
        for (DesignerShapeRelationModel model : list) {
            String relationFileId = model.getRelationFileId();
            // Each related file's shapes are loaded once per getData call and indexed by shape id;
            // files absent from the repository cache are not added, so the second pass drops their
            // relations.
            if (!relationFileMap.containsKey(relationFileId)) {
                if (PALRepositoryCache.getCache().get(relationFileId) != null) {
                    Map<String, Object> shapes = new HashMap<>();
                    List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
                    for (Map<String, Object> shape : fileElements) {
                        String tempShapeId = shape.get("id").toString();
                        shapes.put(tempShapeId, shape);
                    }
                    relationFileMap.put(relationFileId, shapes);
                }
            }
        }

        Set<String> relationShapeIdSet = new HashSet<>();
        // Only shapes of type "risk" for "danger" or "control" for "regulate" are listed; any
        // other attribute id leaves the filter empty.
        String filterShapeName = "";
        if ("danger".equals(attrId)) {
            filterShapeName = "risk";
        } else if ("regulate".equals(attrId)) {
            filterShapeName = "control";
        }

        for (DesignerShapeRelationModel model : list) {
            String relationFileId = model.getRelationFileId();
            String relationShapeId = model.getRelationShapeId();
            if (relationFileMap.containsKey(relationFileId)) {
                Map<String, Object> elements = relationFileMap.get(relationFileId);
                if (elements != null) {
                    if (elements.containsKey(relationShapeId)) {
                        Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
                        // Duplicates are removed only within one call, so a risk linked from two
                        // steps appears once under each step.
                        if (relationShapeIdSet.contains(shape.get("id").toString())) {
                        } else {
                            if (filterShapeName.equals(shape.get("type"))) {
                                relationShapeIdSet.add(shape.get("id").toString());
                                result.add(shape);
                            }
                        }
                    }
                }
            }

        }

        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> shape = (Map<String, Object>) result.getJSONObject(i);
            JSONObject _tr = new JSONObject();
            // 图形默认属性
            OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);

            String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());

            // 相关流程图步骤名称
            _tr.put("related_shape_name", processShapeName);

            // 相关流程图中步骤名称
            _tr.put("shape_name", name.replace("\n", releIndex));
            // Numbering continues from the caller's running index rather than restarting at 1.
            _tr.put("serial_number", index);

            // 图形属性
            JSONArray dataAttributes = shape.get("attributes") == null ? null
                    : (JSONArray) shape.get("attributes");
            // Attribute newlines become spaces here, while shape_name uses the paragraph marker.
            for (int j = 0; j < dataAttributes.size(); j++) {
                _tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
                        OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value"))
                                .replace("\n", " "));
            }
            table.add(_tr);
            index++;
        }

        // Returns the next free number; with no matches it is the index passed in.
        return index;
    }

    /**
     * 生成关键图形的kpi列表，返回下一个序号
     */
    public int setTableValueOfKPI(String attrId, String fileId, JSONArray table,
                                  Map<String, Map<String, Object>> relationFileMap) {
        // KPI numbering always starts at 1 on each call.
        int index = 1;// KPI序号
        JSONArray result = new JSONArray();
        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
        // A null shape id requests every KPI relation of the file rather than those of one shape.
        List<DesignerShapeRelationModel> list = dao.query(fileId, null, attrId, null, null);
        // 读取模型及图形数据并放入缓存中
        for (DesignerShapeRelationModel model : list) {
            String relationFileId = model.getRelationFileId();
            if (!relationFileMap.containsKey(relationFileId)) {
                // As in the risk and control lookup, a related file is loaded only if it is still
                // in the repository cache; KPI relations are file-level, so their shape id is empty.
                if (PALRepositoryCache.getCache().get(relationFileId) != null) {
                    Map<String, Object> shapes = new HashMap<>();
                    List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
                    for (Map<String, Object> shape : fileElements) {
                        String tempShapeId = shape.get("id").toString();
                        shapes.put(tempShapeId, shape);
                    }
                    relationFileMap.put(relationFileId, shapes);
                }
            }
        }

        // Unlike risks and controls, no type filter applies: every distinct related shape found is
        // listed.
        Set<String> relationShapeIdSet = new HashSet<>();

        for (DesignerShapeRelationModel model : list) {
            String relationFileId = model.getRelationFileId();
            String relationShapeId = model.getRelationShapeId();
            if (relationFileMap.containsKey(relationFileId)) {
                Map<String, Object> elements = relationFileMap.get(relationFileId);
                if (elements != null) {
                    if (elements.containsKey(relationShapeId)) {
                        Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
                        if (relationShapeIdSet.contains(shape.get("id").toString())) {
                        } else {
                            relationShapeIdSet.add(shape.get("id").toString());
                            result.add(shape);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> shape = (Map<String, Object>) result.getJSONObject(i);
            JSONObject _tr = new JSONObject();
            // 图形默认属性
            OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);

            // 相关流程图中步骤名称
            String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());

            // The KPI name keeps line breaks as paragraph markers, while attribute values below
            // get spaces.
            _tr.put("shape_name", name.replace("\n", releIndex));
            _tr.put("serial_number", index);

            // 图形属性
            JSONArray dataAttributes = shape.get("attributes") == null ? null
                    : (JSONArray) shape.get("attributes");
            for (int j = 0; j < dataAttributes.size(); j++) {
                _tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
                        OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value"))
                                .replace("\n", " "));
            }
            table.add(_tr);
            index++;
        }

        // Returns one more than the number of rows added; for example, three KPIs give 4.
        return index;
    }


}
