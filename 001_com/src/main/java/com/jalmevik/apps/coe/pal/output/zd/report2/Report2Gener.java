/*
 * Builds one Word document for each selected repository entry by filling a fixed XML template,
 * "制度-手册.xml", with data about the entry's process-step shapes. execute holds a static lock and
 * hands the parsed wizard JSON to genarateWord. genarateWord picks an output file name for each
 * repository id and calls getData to build the template model. getData makes one row per step,
 * with RACI organisation and role lists, and fills nested risk and KPI tables through
 * setTableValueOfRiskAndKPI and the two raciRelation helpers. The risk and KPI row numbers and a
 * cache of parsed related files are carried across all steps of one repository.
 */
package com.jalmevik.apps.coe.pal.output.zd.report2;

import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.apps.coe.pal.output.bd.util.PrReportComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Report2Gener {
    /**
     * Static flag that is set true once execute holds _lock and is reset in execute's finally
     * block, so it reads true while a generation is in progress.
     */
    public static boolean isRunning = false;
    /**
     * Static monitor, so at most one execute call in this JVM builds documents at a time,
     * whichever Report2Gener instance it is called on.
     */
    public static final Object _lock = new Object();
    /**
     * Collects the messages of every run made by this instance; execute returns them under the
     * "logs" key of its response.
     */
    GenerLogExd log = new GenerLogExd();

    /**
     * 执行生成任务
     *
     * @param model
     * @param wizardJsonData
     * @param dcContext
     */
    public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
        // The finally block resets isRunning even when generation throws; the exception still
        // propagates, so the OK response is built only after a successful run.
        try {
            synchronized (_lock) {
                isRunning = true;

                String teamId = model.getTeamId();
                String wsId = model.getWsId();
                log.info("execute ready...");
                log.info("-------------------");
                log.info("TeamId=" + teamId);
                log.info("wsId=" + wsId);

                // Keys read from the wizard JSON later on are targetFileId, reportNameIsItName and
                // orderNuberFirst.
                JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);

                //生成到路径
                log.info("dcPath=" + dcContext.getPath());

                //模板的文件夹和名称
                OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
                // The template folder is the context path of the output app profile named by the
                // task model; the template file name is fixed.
                String tempPath = appModel.getAppContext().getPath();
                String tempName = "制度-手册.xml";

                // 生成
                log.info("begin...");
                log.info("-------------------");
                // The dcContext path is joined directly to each generated file name, so it must
                // already end with a path separator for the files to land inside that folder.
                genarateWord(tempPath, tempName, dcContext.getPath(), jsonObj);
                log.info("end");
            }
        } finally {
            isRunning = false;
        }

        return ResponseObject.newOkResponse().put("logs", log.logs());
    }

    /**
     * Splits the comma-separated target ids, works out a file name for each repository that
     * exists, builds its data with getData and writes one .doc file per repository. Ids that are
     * missing from the repository cache produce no file.
     */
    private void genarateWord(String tempPath, String tempName, String docPath, JSONObject wizardJsonData) {
        // 按所选文件逐个生成
        String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
        String reportName = wizardJsonData.getString("reportNameIsItName");
        // Counts how often each cleaned report name has been used in this call, so that repeated
        // names get a numeric suffix.
        Map<String, Integer> indexMap = new HashMap<>();
        String docName = "";
        for (String repositoryId : repositoryIds) {
            if (repositoryId == null || "".equals(repositoryId)) {
                continue;
            }
            // Looked up again inside getData; here it only serves name resolution, and an unknown
            // id goes to the continue branch.
            PALRepositoryModel model = PALRepositoryCache.getCache().get(repositoryId);
            String reportNameValue = null;
            if (model != null) {
                // 扩展属性
                String json = CoePropertyUtil.getPropertyValue(model.getId() + "_attr");
                JSONObject extendAttr = new JSONObject();
                // Treats null, the empty string and the literal text "null" all as no stored
                // attributes.
                if (json != null && !"".equals(json) && !"null".equals(json)) {
                    JSONArray jsonArray = JSONArray.parseArray(json);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        extendAttr.put(object.getString("id"), object.get("value"));
                    }
                }
                List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
                if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
                    for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
                        extendAttr.put(repositoryPropertyModel.getPropertyId(), repositoryPropertyModel.getPropertyValue());
                    }
                }

                // label2value
                List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
                reportNameValue = reportName;
                if (reportNameLabels.size() > 0) {
                    reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
                }
                // Strips characters that are not allowed in file names, ? " / \ < > * | and :, so
                // "A/B:C" becomes "ABC".
                reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");
                if (reportNameValue.length() > 255) {
                    reportNameValue = reportNameValue.substring(0, 255);
                }
                docName = "";
                // The first use of a name gives "X.doc". The second reads 1, increments it to 2
                // and gives "X(2).doc", then stores 2, so the third gives "X(3).doc".
                if (indexMap.containsKey(reportNameValue)) {
                    int index = indexMap.get(reportNameValue);
                    index++;
                    log.info("得到word名称为:" + reportNameValue + "(" + index + ")");
                    docName = docPath + reportNameValue + "(" + index + ").doc";
                    indexMap.put(reportNameValue, index);
                } else {
                    log.info("得到word名称为:" + reportNameValue);
                    docName = docPath + reportNameValue + ".doc";
                    indexMap.put(reportNameValue, 1);
                }
            } else {
                continue;
            }

            // getData returns null only when the repository is not in the cache; in that case no
            // document is written.
            JSONObject dataMap = getData(repositoryId, wizardJsonData);
            if (dataMap != null) {
                OutputWordUtil.createDoc(dataMap, tempPath, tempName, docName);
            }
        }
    }

    /**
     * 为模板填入数据获取数据
     */
    private JSONObject getData(String repositoryId, JSONObject wizardJsonData) {
        // Root model for the template: the column headings, the comment content, the step table
        // and the risk and KPI tables.
        JSONObject dataMap = new JSONObject();
        /** 1、获取模板配置 */
        boolean raciRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.jalmevik.user.apps.coe.pal.output.zd", "DETY_POSITION_ROLE_RELATION_TYPE", false);
        // Default column headings; they change only when the flag is set and a step has a RACI
        // attribute.
        dataMap.put("organizationType1", "涉及部门");
        dataMap.put("organizationType2", "涉及岗位\\角色");

        /** 2、获取模板图形 */
        PrReportComment prReportComment = new PrReportComment();
        PALRepositoryModel repositoryModel = PALRepositoryCache.getCache().get(repositoryId);
        if (repositoryModel == null) {
            return null;
        }
        // The comment-content helper writes its fields straight into dataMap before the step data
        // is added.
        prReportComment.getCommentContent(dataMap, repositoryModel);

        /** 3、获取模块下的各配置图形 */
        //准备3个空数组用于table,以及两个重复规避set
        JSONArray repositoryShapeTable = new JSONArray();
        JSONArray shapeDangerTable = new JSONArray();
        JSONArray shapeKPITable = new JSONArray();
        Set<String> dangerSet = new HashSet<>();
        Set<String> kpiSet = new HashSet<>();
        // Parsed shapes of related files, keyed by file id, kept for the whole repository, so each
        // related file is parsed once for all its risk and KPI lookups.
        Map<String, Map<String, Object>> relationFileMap = new HashMap<>();
        List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);
        // When this option is set, the element list is sorted in place by number before the steps
        // are numbered.
        if (wizardJsonData.getBoolean("orderNuberFirst")) {
            OutputWordUtil.orderByNumber(repositoryFileElements);
        }
        if (repositoryFileElements != null) {
            // index numbers the process steps only. dangerIndex and kpiIndex are returned and
            // passed back into each later call, so risk and KPI rows are numbered continuously
            // across all steps, for example 1 and 2 for the first step and 3 for the next.
            int index = 1;
            int dangerIndex = 1;
            int kpiIndex = 1;
            for (Map<String, Object> shape : repositoryFileElements) {
                // Only shapes whose type is found in PrReportComment.PROCESS_STEP become rows; all
                // other shapes, including the risk and KPI shapes themselves, are skipped.
                if (PrReportComment.PROCESS_STEP.indexOf((String) shape.get("type")) == -1) {
                    continue;
                }

                boolean containDangerAttribute = false;
                boolean containKPIAttribute = false;

                JSONObject _tr = new JSONObject();
                // Called before any specific key is set, so the puts that follow override any
                // default with the same key.
                OutputWordUtil.setShapeDefaultValue2(repositoryId, _tr);

                _tr.put("serial_number", index);// 序号
                _tr.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));
                // Special characters are escaped first and only then are newlines swapped for an
                // empty WordprocessingML paragraph element. Done in that order, the inserted
                // markup is not escaped and a multi-line name shows as separate paragraphs in the
                // XML template.
                _tr.put("shape_name", OutputWordUtil.specialCharTransfer(shape.get("text").toString()).replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                //获得数据类图形的属性
                JSONArray dataAttributes = (JSONArray) shape.get("attributes");

                List<String> dutyROrgList = new ArrayList<String>();
                List<String> approvalAOrgAList = new ArrayList<String>();
                List<String> counselorCOrgList = new ArrayList<String>();
                List<String> notifyIOrgList = new ArrayList<String>();
                List<String> dutyRRoleList = new ArrayList<String>();
                List<String> approvalARoleAList = new ArrayList<String>();
                List<String> counselorCRoleList = new ArrayList<String>();
                List<String> notifyIRoleList = new ArrayList<String>();
                // 图形关联的业组信息
                Map<String, List<DesignerShapeRelationModel>> map = OutputWordUtil.getShapeRelationAttrMap(repositoryId, shape.get("id").toString());
                // Every attribute becomes a template key "shape_<key>" holding the escaped value,
                // with newlines turned into paragraph markup.
                if (!dataAttributes.isEmpty()) {
                    for (int i = 0; i < dataAttributes.size(); i++) {
                        JSONObject obj = dataAttributes.getJSONObject(i);
                        String attrId = obj.getString("key");
                        String attrValue = obj.getString("value");
                        _tr.put("shape_" + attrId, OutputWordUtil.specialCharTransfer(attrValue).replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));

                        // The test is a substring check against this comma-separated list, and the
                        // exact-match branches below choose which list gets filled.
                        if ("bpm_duty_r,bpm_approval_a,bpm_counselor_c,bpm_notify_i,duty_r,approval_a,counselor_c,notify_i".contains(attrId)) {
                            // With the flag on, only the bpm_* keys fill lists; with it off, only
                            // the plain keys do. The other set of keys passes through without
                            // adding anything.
                            if (raciRelationType) {
                                dataMap.put("organizationType1", "涉及部门\\人员");
                                dataMap.put("organizationType2", "涉及岗位\\角色");
                                if ("bpm_duty_r".equals(attrId)) {
                                    // R=负责
                                    raciRelationAwsOrg(map, "bpm_duty_r", dutyROrgList, dutyRRoleList);
                                } else if ("bpm_approval_a".equals(attrId)) {
                                    // A=审批
                                    raciRelationAwsOrg(map, "bpm_approval_a", approvalAOrgAList, approvalARoleAList);
                                } else if ("bpm_counselor_c".equals(attrId)) {
                                    // C=咨询
                                    raciRelationAwsOrg(map, "bpm_counselor_c", counselorCOrgList, counselorCRoleList);
                                } else if ("bpm_notify_i".equals(attrId)) {
                                    // I=通知
                                    raciRelationAwsOrg(map, "bpm_notify_i", notifyIOrgList, notifyIRoleList);
                                }
                            } else {
                                if ("duty_r".equals(attrId)) {
                                    // R=负责
                                    raciRelationPalOrg(map, "duty_r", dutyROrgList, dutyRRoleList);
                                } else if ("approval_a".equals(attrId)) {
                                    // A=审批
                                    raciRelationPalOrg(map, "approval_a", approvalAOrgAList, approvalARoleAList);
                                } else if ("counselor_c".equals(attrId)) {
                                    // C=咨询
                                    raciRelationPalOrg(map, "counselor_c", counselorCOrgList, counselorCRoleList);
                                } else if ("notify_i".equals(attrId)) {
                                    // I=通知
                                    raciRelationPalOrg(map, "notify_i", notifyIOrgList, notifyIRoleList);
                                }
                            }
                        }

                        //按环节把风险/KPI添加

                        if ("danger".equals(attrId)) {
                            // A "danger" attribute is resolved into linked shapes of type "risk";
                            // this step's rows are collected in a fresh array that is nested into
                            // the step row.
                            JSONArray dangerTable = new JSONArray();
                            //设置流程风险到dangerTable
                            dangerIndex = setTableValueOfRiskAndKPI(attrId, repositoryId, shape.get("id").toString(), dangerTable, dangerIndex, _tr.getString("shape_name"), relationFileMap);
                            dangerSet.clear();
                            _tr.put("danger_table", dangerTable);
                            // The step row joins the top-level danger table only when at least one
                            // risk row was found.
                            if (dangerTable.size() > 0) {
                                containDangerAttribute = true;
                            }
                        } else if ("kpi".equals(attrId)) {
                            JSONArray kpiTable = new JSONArray();
                            //设置流程KPI到KPITable
                            kpiIndex = setTableValueOfRiskAndKPI(attrId, repositoryId, shape.get("id").toString(), kpiTable, kpiIndex, _tr.getString("shape_name"), relationFileMap);
                            kpiSet.clear();
                            // A step without a kpi attribute gets no KPI_table key of its own; it
                            // only gets one if setShapeDefaultValue2 supplied it.
                            _tr.put("KPI_table", kpiTable);
                            if (kpiTable.size() > 0) {
                                containKPIAttribute = true;
                            }
                        }

                    }
                    // Each RACI list becomes one comma-joined cell, so ["A","B"] becomes "A,B"; an
                    // empty list gives an empty string.
                    _tr.put("shape_duty_r_org", StringUtils.join(dutyROrgList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_approval_a_org", StringUtils.join(approvalAOrgAList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_counselor_c_org", StringUtils.join(counselorCOrgList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_notify_i_org", StringUtils.join(notifyIOrgList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_duty_r_role", StringUtils.join(dutyRRoleList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_approval_a_role", StringUtils.join(approvalARoleAList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_counselor_c_role", StringUtils.join(counselorCRoleList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                    _tr.put("shape_notify_i_role", StringUtils.join(notifyIRoleList, ",").replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));

                }
                // Every process step is added and numbered, whether or not it has any attributes.
                repositoryShapeTable.add(_tr);
                index++;
                if (containDangerAttribute) {
                    shapeDangerTable.add(_tr);
                }
                if (containKPIAttribute) {
                    shapeKPITable.add(_tr);
                }
            }
        }
        // The top-level danger_table and KPI_table list the step rows that have risks or KPIs, and
        // each of those rows holds its own nested table.
        dataMap.put("repository_shape_table", repositoryShapeTable);
        dataMap.put("danger_table", shapeDangerTable);
        dataMap.put("KPI_table", shapeKPITable);
        return dataMap;
    }

    //设置risk/KPI的table到流程含有其属性的图形中
    public int setTableValueOfRiskAndKPI(String attrId, String fileId, String shapeId, JSONArray table, int index, String processShapeName, Map<String, Map<String, Object>> relationFileMap) {
        JSONArray result = new JSONArray();
        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
        //获取图形风险/KPI属性关联的图形
        List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);
        for (DesignerShapeRelationModel model : list) {
            String relationFileId = model.getRelationFileId();
            // A related file that is absent from the repository cache is never added to the map,
            // so the second pass skips every relation that points to it.
            if (!relationFileMap.containsKey(relationFileId)) {
                if (PALRepositoryCache.getCache().get(relationFileId) != null) {
                    Map<String, Object> shapes = new HashMap<String, Object>();
                    List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
                    for (Map<String, Object> shape : fileElements) {
                        String tempShapeId = shape.get("id").toString();
                        shapes.put(tempShapeId, shape);
                    }
                    relationFileMap.put(relationFileId, shapes);
                }
            }
        }

        // Duplicates are removed only within this call, so the same risk linked from two steps
        // appears under both.
        Set<String> relationShapeIdSet = new HashSet<>();
        String filterShapeName = "";
        // Maps the attribute key to the shape type it must link to. Any other key leaves an empty
        // filter that no shape type matches, so the table stays empty.
        if ("danger".equals(attrId)) {
            filterShapeName = "risk";
        } else if ("kpi".equals(attrId)) {
            filterShapeName = "kpi";
        }
        for (DesignerShapeRelationModel model : list) {
            String relationFileId = model.getRelationFileId();
            String relationShapeId = model.getRelationShapeId();
            if (relationFileMap.containsKey(relationFileId)) {
                Map<String, Object> elements = relationFileMap.get(relationFileId);
                if (elements != null) {
                    if (elements.containsKey(relationShapeId)) {
                        //获取风险/KPI图形
                        @SuppressWarnings("unchecked")
						Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
                        // Keeps a linked shape only if its id has not been seen yet in this call
                        // and its type equals the filter.
                        if (!relationShapeIdSet.contains(shape.get("id").toString()) && filterShapeName.equals(shape.get("type"))) {
                            relationShapeIdSet.add(shape.get("id").toString());
                            result.add(shape);
                        }
                    }
                }
            }
        }


        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> shape = result.getJSONObject(i);
            JSONObject _tr = new JSONObject();
            // Defaults are looked up by the linked shape's uuid, not by the repository id used for
            // step rows.
            OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);

            //按格式 规避字符串
            String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
            // Holds the already escaped step name, so this row can be read against its step.
            _tr.put("related_shape_name", processShapeName);
            _tr.put("shape_name", name.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));//换行符务必不能丢！
            _tr.put("serial_number", index);

            JSONArray dataAttributes = (JSONArray) shape.get("attributes");
            for (int j = 0; j < dataAttributes.size(); j++) {
                // Unlike the step fields, newlines in the attributes of risk and KPI shapes become
                // plain spaces rather than paragraph markup.
                _tr.put("shape_" + (dataAttributes.getJSONObject(j).getString("key")), OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n", " "));
            }
            table.add(_tr);
            index++;
        }
        return index;
    }


    /**
     * 设置RACI - AWS机构
     *
     * @param map
     * @param attrId
     * @param orgList
     * @param roleList
     */
    private void raciRelationAwsOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId, List<String> orgList, List<String> roleList) {
        if (map.containsKey(attrId)) {
            for (DesignerShapeRelationModel model : map.get(attrId)) {
                JSONObject orgObj = JSONObject.parseObject(model.getRelationShapeText());
                String orgType = orgObj.getString("type");
                String orgName = orgObj.getString("name");
                if ("department".equals(orgType) || "user".equals(orgType)) {
                    orgList.add(orgName);
                } else if ("position".equals(orgType) || "role".equals(orgType)) {
                    roleList.add(orgName);
                }

            }
        }
    }

    /**
     * 设置RACI - PAL机构图形
     *
     * @param map
     * @param attrId
     * @param orgList
     * @param roleList
     */
    private void raciRelationPalOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId, List<String> orgList, List<String> roleList) {
        // For each relation this re-parses the whole related file and scans it for the linked
        // shape id. "organization" shapes go to orgList and "position" or "role" shapes go to
        // roleList, escaped and with newlines turned into paragraph markup; any other type is
        // ignored.
        if (map.containsKey(attrId)) {
            for (DesignerShapeRelationModel model : map.get(attrId)) {
                String relationFileId = model.getRelationFileId();
                String relationShapeId = model.getRelationShapeId();
                List<Map<String, Object>> relationFileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
                if (relationFileElements != null) {
                    for (Map<String, Object> element : relationFileElements) {
                        String id = (String) element.get("id");
                        if (id.equals(relationShapeId)) {
                            String type = element.get("type").toString();
                            if ("organization".equals(type)) {
                                orgList.add(OutputWordUtil.specialCharTransfer(element.get("text").toString()).replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                            } else if ("position".equals(type) || "role".equals(type)) {
                                roleList.add(OutputWordUtil.specialCharTransfer(element.get("text").toString()).replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
                            }

                        }
                    }
                }
            }
        }
    }

}
