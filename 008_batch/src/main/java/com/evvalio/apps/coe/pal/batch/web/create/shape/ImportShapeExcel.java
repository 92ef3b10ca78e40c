/*
 * Imports validated spreadsheet rows that add shapes to, or update shapes in, repository models.
 * execute drops rows not flagged as valid and groups the rest by repository id and then by "add"
 * or "update". For each model it loads the current elements, rewrites the attribute arrays of
 * updated shapes, builds new shapes from per-type definitions, lays them out in a grid and, for
 * process models, chains them with linkers. batchOpData then fills in missing default attributes,
 * stores the definition, inserts new relation rows, deletes superseded ones and raises the
 * progress counter. The two cache maps, the log files and the progress entry keyed by logId are
 * shared by all of these steps for the whole run.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.util.LogUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ImportShapeExcel {

    /**
     * Cache of shape definitions, keyed by method id and then by shape name. Values are kept as
     * JSON text, so each add parses a fresh object. Setting text and id on one new shape therefore
     * cannot leak into the next shape of the same type.
     */
    private Map<String, Map<String, String>> processShapeDefinitionMap = new HashMap<>();

    /**
     * Cache of attribute configuration, keyed by method id and then by shape name. It is filled
     * lazily by the update path, the add path and handleShapeDefaultAttr, and it lives for the
     * whole run, so later models with the same method id reuse earlier lookups. The add and update
     * paths use the stored JSONObject directly rather than a copy.
     */
    private Map<String, Map<String, JSONObject>> methodAttrsMap = new HashMap<>();

    /**
     * Linker template: a two-point broken line with a solid end arrow. setElementLinkersJSONArray
     * parses a fresh object from this text for every linker and then overwrites id, points, props,
     * from and to. Only the style, font and dataAttributes parts of this text survive into stored
     * linkers.
     */
    private String linkerDef = "{\"name\":\"linker\",\"text\":\"\",\"group\":\"\",\"linkerType\":\"broken\",\"points\":[{\"x\":0,\"y\":0},{\"x\":0,\"y\":0}],\"locked\":false,\"dataAttributes\":[{\"name\":\"AWSProperties\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"id\":\"AWSPropertiesID\",\"shapeDesc\":\"\"}],\"orderIndex\":0,\"props\":{\"zindex\":0},\"lineStyle\":{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\"},\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":12,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\"},\"from\":{\"x\":0,\"y\":0,\"angle\":3.141592653589793,\"id\":\"\"},\"to\":{\"id\":\"\",\"x\":0,\"y\":0,\"angle\":0}}";

    /**
     * startTime is set when execute begins, and endTime is set on each of its exit paths; takeTime
     * turns their difference into the duration shown in the summary.
     */
    private long startTime, endTime;

    /**
     * simpleLogFile gets the short progress lines and fullLogFile gets those plus the details.
     * checkTableFile sits in the same directory as the full log and receives every raw input row,
     * valid or not.
     */
    private File simpleLogFile, fullLogFile, checkTableFile;

    /**
     * Key of the progress entry in LogRealTimeCountCache. batchOpData increments the success count
     * through this key, so execute must put the entry before the first model is saved.
     */
    private String logId;

    /**
     * Workspace id read from the request; the update and add paths pass it to ShapeUtil when they
     * look up attribute configuration.
     */
    private String wsId;

    private String teamId;

    private UserContext uc;

    /**
     * Entry point. The request must carry wsId, teamId and a data object holding the okData array;
     * methodCategory only picks a localised label for one log line. Each model runs in its own
     * try, so a failure logs an error and the loop moves on to the next model. A failure outside
     * that inner block falls to the outer catch, which still writes a summary. The relation cache
     * is reloaded at the end on every path that reaches it.
     */
    public void execute(UserContext uc, JSONObject request, File simpleLogFile, File fullLogFile,
            String logId, String methodCategory) {
        this.fullLogFile = fullLogFile;
        this.simpleLogFile = simpleLogFile;
        // checkTableData.log is created next to the full log. fullLogFile must have a parent
        // directory, because getParentFile returns null for a bare file name.
        this.checkTableFile = new File(
                fullLogFile.getParentFile().getPath() + File.separator + "checkTableData.log");
        try {
            // An IOException here is only printed, so the import goes on even if the check file
            // could not be created.
            this.checkTableFile.createNewFile();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.logId = logId;
        // The start time is taken before any rows are logged or filtered, so the reported duration
        // includes that work.
        this.startTime = System.currentTimeMillis();
        this.wsId = request.getString("wsId");
        this.teamId = request.getString("teamId");
        this.uc = uc;
        Timestamp startDate = new Timestamp(this.startTime);
        LogUtil.appendLog("注：该日志文件存储简要日志信息", simpleLogFile);
        LogUtil.appendLog("注：该日志文件存储详细日志信息", fullLogFile);
        LogUtil.appendLog("\n[信息]操作人：" + uc.getUserName() + "<" + uc.getUID() + ">", simpleLogFile,
                fullLogFile);
        LogUtil.appendLog("[信息]操作时间：" + (UtilDate.datetimeFormat(startDate)), simpleLogFile, fullLogFile);
        LogUtil.appendLog("PAL批量导入模型结构 Begin " + UtilDate.datetimeFormat(startDate),
                simpleLogFile, fullLogFile);
        LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile);
        LogUtil.appendLog("若模型（流程、表单、制度等各类模型）存在多版本，只与模型最新版本进行匹配，过往版本忽略不进行任何处理，若最新版本模型非可编辑状态（已发布、已停用、审批中），直接跳过该模型，不做任何调整",
                simpleLogFile, fullLogFile);
        // Only the okData array is read. Its rows carry isRowOk, result, repositoryId, shapeId and
        // a row array of cells, as used below.
        JSONObject data = request.getJSONObject("data");
        JSONArray importData = data.getJSONArray("okData");
        // One DAO instance serves every model: it loads existing relations for updates and is
        // passed to batchOpData for the inserts and deletes.
        DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
        LogUtil.appendLog("准备导入" + I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory)
                + "数据[开始]", fullLogFile);
        // 记录数据情况
        recordTableLog(importData);
        // 剔除校验未通过的数据
        JSONArray validDataArr = handleRowErrData(importData);
        // If no row passes the filter, the else branch logs that the import stopped. No progress
        // entry is created on that path.
        if (validDataArr.size() > 0) {
            // Models are visited in the order their first row appears, because
            // handleRepositoryData builds a LinkedHashMap.
            Map<String, Map<String, List<JSONObject>>> repositoryDataMap = handleRepositoryData(
                    validDataArr);
            // 初始化进度条
            int totalCount = repositoryDataMap.size();
            LogRealTimeCountModel countModel = new LogRealTimeCountModel();
            countModel.setTotalCount(totalCount);
            countModel.setSuccessCount(0);
            // The entry must be in the cache before batchOpData runs, since that method reads it
            // by logId and increments its success count.
            LogRealTimeCountCache.getCache().put(logId, countModel, true);
            // importingCount starts at 1 and is raised on both the success and the failure path,
            // so the "N of total" line stays in step with the loop.
            int importingCount = 1;
            // 循环处理模型修改
            try {
                for (Map.Entry<String, Map<String, List<JSONObject>>> entry : repositoryDataMap
                        .entrySet()) {
                    String palId = entry.getKey();
                    PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache()
                            .get(palId);
                    // methodId keys both caches and decides whether linkers are drawn for new
                    // shapes.
                    String methodId = plModel.getMethodId();
                    try {

                        List<DesignerShapeRelationModel> delRelationList = new ArrayList<>();
                        List<DesignerShapeRelationModel> relationList = new ArrayList<>();
                        LogUtil.appendLog(
                                "\n************[执行进度]当前执行第[" + importingCount + "]条，共[" + totalCount + "]条"
                                        + "************",
                                simpleLogFile, fullLogFile);
                        // The definition is read through the query manager. elements maps each
                        // shape id to its shape object, and every edit below changes this object
                        // in place; the same object is what batchOpData writes back.
                        String define = PALRepositoryQueryAPIManager.getInstance()
                                .getProcessDefinition(null, palId);
                        JSONObject definition = JSONObject.parseObject(define);
                        JSONObject elements = definition.getJSONObject("elements");
                        Map<String, List<JSONObject>> shapeMap = entry.getValue();
                        // A model may have only adds or only updates. The missing list defaults to
                        // empty, so its block is skipped.
                        List<JSONObject> addList = shapeMap.containsKey("add")
                                ? shapeMap.get("add")
                                : new ArrayList<>();
                        List<JSONObject> updateList = shapeMap.containsKey("update")
                                ? shapeMap.get("update")
                                : new ArrayList<>();
                        // methodAttrs is reset to null for each model and reassigned per shape. On
                        // the add path it is set only when the shape-type cell is read, so the
                        // attribute cells of a row depend on that cell coming first.
                        JSONObject methodAttrs = null;
                        LogUtil.appendLog("[开始][执行阶段][处理模型内容]" + "模型"
                                + I18nRes.findValue("com.evvalio.apps.coe.pal",
                                        plModel.getMethodId())
                                + "[" + plModel.getName() + "]" + "模型，模型ID[" + plModel.getId() + "]",
                                simpleLogFile, fullLogFile);
                        // Existing relations are loaded only when there are updates, because only
                        // updated shapes can replace relations already stored for this file.
                        if (updateList.size() > 0) {
                            // 已存在关联数据获取
                            List<DesignerShapeRelationModel> palRelationList = relationDao
                                    .getModelListByFileId(palId);
                            // key: shapeId + attrId
                            Map<String, List<DesignerShapeRelationModel>> existShapeRelationMap = new HashMap<>();
                            // Relations are indexed by shapeId and attrId joined with no
                            // separator, the same form the deletion step builds later. Relations
                            // with an empty shapeId are skipped, since they cannot match a shape.
                            for (DesignerShapeRelationModel relation : palRelationList) {
                                if (!UtilString.isEmpty(relation.getShapeId())) {
                                    String key = relation.getShapeId() + relation.getAttrId();
                                    if (!existShapeRelationMap.containsKey(key))
                                        existShapeRelationMap.put(key, new ArrayList<>());
                                    existShapeRelationMap.get(key).add(relation);
                                }
                            }
                            for (JSONObject rowObj : updateList) {
                                String shapeId = rowObj.getString("shapeId");
                                // The row's shapeId must name an element of this model. The
                                // shape's title gives the type name used to look up attribute
                                // configuration, and its text is the label used in logs and
                                // relation rows.
                                JSONObject shape = elements.getJSONObject(shapeId);
                                String shapeText = shape.getString("text");
                                JSONArray rowArray = rowObj.getJSONArray("row");
                                String name = shape.getString("title");
                                LogUtil.appendLog("[开始][更新][" + shapeText + "]形状", simpleLogFile,
                                        fullLogFile);
                                // The attribute configuration for this method and shape type is
                                // reused from the cache when present. Otherwise it is fetched from
                                // ShapeUtil with the workspace id and stored under the method id,
                                // creating the inner map on first use.
                                if (methodAttrsMap.containsKey(methodId)
                                        && methodAttrsMap.get(methodId).containsKey(name)) {
                                    methodAttrs = methodAttrsMap.get(methodId).get(name);
                                } else {
                                    methodAttrs = ShapeUtil.getProcessShapeMethodAttr(this.wsId,
                                            methodId, name);
                                    if (methodAttrsMap.containsKey(methodId))
                                        methodAttrsMap.get(methodId).put(name, methodAttrs);
                                    else {
                                        Map<String, JSONObject> map = new HashMap<>();
                                        map.put(name, methodAttrs);
                                        methodAttrsMap.put(methodId, map);
                                    }
                                }
                                // Holds the rebuilt attributes of this shape, keyed by attribute
                                // id. It is later used both to keep the untouched old attributes
                                // and to choose which stored relations to delete.
                                Map<String, JSONObject> updateAttrDataJson = new HashMap<>();
                                // Cells start after the fixed title columns, which describe the
                                // shape itself rather than its attributes. If SHAPE_TITLE_ROW had
                                // 3 entries, index 3 would be the first attribute cell.
                                for (int i = ShapeConst.SHAPE_TITLE_ROW.length; i < rowArray
                                        .size(); i++) {
                                    JSONObject cellData = rowArray.getJSONObject(i);
                                    // A cell whose name is not in the configuration is skipped
                                    // without any log line.
                                    if (methodAttrs.containsKey(cellData.getString("name"))) {
                                        JSONObject attr = methodAttrs
                                                .getJSONObject(cellData.getString("name"));
                                        String ref = attr.getString("ref");
                                        boolean readonly = attr.getBooleanValue("readonly");
                                        String scope = attr.getString("scope");
                                        String attrName = attr.getString("title");
                                        String attrId = attr.getString("id");
                                        String type = attr.getString("type");
                                        String groupPath = attr.getString("groupPath");
                                        String attrKey = attr.getString("key");
                                        String attrValue = "";
                                        // attrData copies the descriptor fields from the
                                        // configuration and starts with an empty value. Each type
                                        // branch below overwrites the value when it has one.
                                        JSONObject attrData = new JSONObject();
                                        attrData.put("ref", ref);
                                        attrData.put("readonly", readonly);
                                        attrData.put("scope", scope);
                                        attrData.put("name", attrName);
                                        attrData.put("id", attrId);
                                        attrData.put("type", type);
                                        attrData.put("groupPath", groupPath);
                                        attrData.put("key", attrKey);
                                        attrData.put("value", "");
                                        // For text types, a null or empty cell value is stored as
                                        // an empty string.
                                        if ("string".equals(type) || "textarea".equals(type)) {
                                            attrValue = cellData.getString("value");
                                            if (UtilString.isEmpty(attrValue))
                                                attrValue = "";
                                            attrData.put("value", attrValue);
                                            updateAttrDataJson.put(attrId, attrData);
                                        } else if ("relation".equals(type)) {
                                            // ref is parsed as JSON, and its type field picks
                                            // between relations to whole files and relations to
                                            // shapes.
                                            JSONObject refObj = JSONObject.parseObject(ref);
                                            String relationType = refObj.getString("type");
                                            JSONArray relations = cellData.getJSONObject("attr")
                                                    .getJSONArray("relations");
                                            // For file relations, each selected file becomes a
                                            // relation row that points at its versionId, with an
                                            // empty relation shape id and the file name as text.
                                            // The value becomes the array of versionIds; with no
                                            // relations it stays an empty string.
                                            if ("file".equals(relationType)) {
                                                JSONArray versionIds = new JSONArray();
                                                for (Object relation : relations) {
                                                    JSONObject obj = JSONObject
                                                            .parseObject(relation.toString());
                                                    DesignerShapeRelationModel model = new DesignerShapeRelationModel();

                                                    model.setFileId(palId);
                                                    model.setAttrId(attrId);
                                                    model.setId(UUIDGener.getUUID());

                                                    model.setShapeId(shapeId);
                                                    model.setShapeText(shapeText);
                                                    model.setRelationFileId(
                                                            obj.getString("versionId"));
                                                    model.setRelationShapeId("");
                                                    model.setRelationShapeText(obj.getString("name"));
                                                    relationList.add(model);
                                                    versionIds.add(obj.getString("versionId"));
                                                }
                                                if (versionIds.size() > 0) {
                                                    attrData.put("value", versionIds);
                                                }
                                                updateAttrDataJson.put(attrId, attrData);
                                            } else {
                                                // In every other case each relation points at a
                                                // shape in another file, storing that file id, shape
                                                // id and shape text. The value becomes the array of
                                                // the related shape ids.
                                                JSONArray shapeIds = new JSONArray();
                                                for (Object relation : relations) {
                                                    JSONObject obj = JSONObject
                                                            .parseObject(relation.toString());
                                                    DesignerShapeRelationModel model = new DesignerShapeRelationModel();

                                                    model.setFileId(palId);
                                                    model.setAttrId(attrId);
                                                    model.setId(UUIDGener.getUUID());

                                                    model.setShapeId(shapeId);
                                                    model.setShapeText(shapeText);
                                                    model.setRelationFileId(
                                                            obj.getString("fileId"));
                                                    model.setRelationShapeId(
                                                            obj.getString("shapeId"));
                                                    model.setRelationShapeText(
                                                            obj.getString("shapeText"));
                                                    relationList.add(model);
                                                    shapeIds.add(obj.getString("shapeId"));
                                                }
                                                if (shapeIds.size() > 0) {
                                                    attrData.put("value", shapeIds);
                                                }
                                                updateAttrDataJson.put(attrId, attrData);
                                            }

                                        } else if ("awsorg".equals(type)) {
                                            // Organisation cells hold four id arrays: departments,
                                            // roles, positions and users. Each id is resolved
                                            // through the ORG API; ids that resolve to null are
                                            // dropped without a log line. Each resolved entity
                                            // becomes a relation row whose text is JSON with its
                                            // name, id and type. attrData keeps its empty value,
                                            // so the chosen entities are recorded only as relation
                                            // rows.
                                            JSONObject dataObj = cellData.getJSONObject("data");
                                            JSONArray deptArr = dataObj.getJSONArray("department");
                                            JSONArray roleArr = dataObj.getJSONArray("role");
                                            JSONArray positionArr = dataObj.getJSONArray("position");
                                            JSONArray userArr = dataObj.getJSONArray("user");

                                            for (int deptIndex = 0; deptIndex < deptArr
                                                    .size(); deptIndex++) {
                                                String deptId = deptArr.getString(deptIndex);
                                                DepartmentModel deptModel = SDK.getORGAPI()
                                                        .getDepartmentById(deptId);
                                                if (deptModel != null) {
                                                    JSONObject deptObj = new JSONObject();
                                                    deptObj.put("name", deptModel.getName());
                                                    deptObj.put("id", deptId);
                                                    deptObj.put("type", "department");
                                                    DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                    model.setFileId(palId);
                                                    model.setAttrId(attrId);
                                                    model.setId(UUIDGener.getUUID());
                                                    model.setShapeId(shapeId);
                                                    model.setShapeText(shapeText);
                                                    // On these rows both relation id fields get the same
                                                    // fixed constant; the entity itself is identified
                                                    // only by the JSON in the relation text.
                                                    model.setRelationFileId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeText(
                                                            deptObj.toString());
                                                    relationList.add(model);
                                                }
                                            }

                                            for (int roleIndex = 0; roleIndex < roleArr
                                                    .size(); roleIndex++) {
                                                String roleId = roleArr.getString(roleIndex);
                                                RoleModel roleModel = SDK.getORGAPI()
                                                        .getRoleById(roleId);
                                                if (roleModel != null) {
                                                    JSONObject roleObj = new JSONObject();
                                                    roleObj.put("name", roleModel.getName());
                                                    roleObj.put("id", roleId);
                                                    roleObj.put("type", "role");
                                                    DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                    model.setFileId(palId);
                                                    model.setAttrId(attrId);
                                                    model.setId(UUIDGener.getUUID());
                                                    model.setShapeId(shapeId);
                                                    model.setShapeText(shapeText);
                                                    model.setRelationFileId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeText(
                                                            roleObj.toString());
                                                    relationList.add(model);
                                                }
                                            }

                                            for (int positionIndex = 0; positionIndex < positionArr
                                                    .size(); positionIndex++) {
                                                String positionId = positionArr
                                                        .getString(positionIndex);
                                                // Positions are resolved with getRoleById, the same
                                                // call used for roles. Only the type tag "position"
                                                // in the stored JSON tells them apart.
                                                RoleModel positionModel = SDK.getORGAPI()
                                                        .getRoleById(positionId);
                                                if (positionModel != null) {
                                                    JSONObject positionObj = new JSONObject();
                                                    positionObj.put("name",
                                                            positionModel.getName());
                                                    positionObj.put("id", positionId);
                                                    positionObj.put("type", "position");
                                                    DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                    model.setFileId(palId);
                                                    model.setAttrId(attrId);
                                                    model.setId(UUIDGener.getUUID());
                                                    model.setShapeId(shapeId);
                                                    model.setShapeText(shapeText);
                                                    model.setRelationFileId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeText(
                                                            positionObj.toString());
                                                    relationList.add(model);
                                                }
                                            }

                                            for (int userIndex = 0; userIndex < userArr
                                                    .size(); userIndex++) {
                                                String userId = userArr.getString(userIndex);
                                                UserModel userModel = SDK.getORGAPI()
                                                        .getUser(userId);
                                                if (userModel != null) {
                                                    // For users, the relation text takes the display
                                                    // name from getUserName together with the user id.
                                                    JSONObject roleObj = new JSONObject();
                                                    roleObj.put("name", userModel.getUserName());
                                                    roleObj.put("id", userId);
                                                    roleObj.put("type", "user");
                                                    DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                    model.setFileId(palId);
                                                    model.setAttrId(attrId);
                                                    model.setId(UUIDGener.getUUID());
                                                    model.setShapeId(shapeId);
                                                    model.setShapeText(shapeText);
                                                    model.setRelationFileId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeId(
                                                            "00000000-0000-0000-0000-000000000000");
                                                    model.setRelationShapeText(roleObj.toString());
                                                    relationList.add(model);
                                                }
                                            }
                                            updateAttrDataJson.put(attrId, attrData);
                                        } else if ("table".equals(type)) {
                                            // Table attributes store the cell's tableValue object
                                            // as the value, unchanged.
                                            attrData.put("value", cellData.getJSONObject("tableValue"));
                                            updateAttrDataJson.put(attrId, attrData);
                                        } else {
                                            // Any other type is handled like text: the cell's
                                            // value string is stored, with null mapped to an empty
                                            // string.
                                            attrValue = cellData.getString("value");
                                            if (UtilString.isEmpty(attrValue))
                                                attrValue = "";
                                            attrData.put("value", attrValue);
                                            updateAttrDataJson.put(attrId, attrData);
                                        }
                                        // The log prints the raw cell value. For relation,
                                        // organisation and table cells that value can be null and
                                        // differ from what was stored.
                                        LogUtil.appendLog("[完成]形状[" + shape.getString("text")
                                                        + "]扩展属性<" + attrName + ">的内容更新为： "
                                                        + cellData.getString("value"), simpleLogFile,
                                                fullLogFile);
                                    }
                                }
                                // 保留原有未被更新的自定义属性
                                JSONArray array = new JSONArray();
                                // Only the first dataAttributes entry that has attributesJsonArray
                                // is read, because of the break. Old attributes whose id was not
                                // rebuilt are kept, and null or empty entries are dropped.
                                if (shape.get("dataAttributes") != null) {
                                    JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                                    if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                                        for (Object next : dataAttributes) {
                                            JSONObject obj = (JSONObject)next;
                                            if (obj.containsKey("attributesJsonArray") ) {
                                                JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                                                for (int i = 0; i < attributesJsonArray.size(); i++) {
                                                    JSONObject attrObj = attributesJsonArray.getJSONObject(i);
                                                    if (attrObj == null || attrObj.toString().equals("null") || attrObj.isEmpty()) continue;
                                                    String attrId = attrObj.getString("id");
                                                    if (!updateAttrDataJson.containsKey(attrId)) {
                                                        array.add(attrObj);
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Rebuilt attributes are appended after the kept ones. For
                                // example, an old [A, B, C] with B updated becomes [A, C, B'].
                                // Every stored relation for the same shape and attribute is queued
                                // for deletion, even when the new value is plain text.
                                for (Map.Entry<String, JSONObject> attrEntry : updateAttrDataJson
                                        .entrySet()) {
                                    array.add(attrEntry.getValue());
                                    String key = shapeId + attrEntry.getKey();
                                    if (existShapeRelationMap.containsKey(key)
                                            && existShapeRelationMap.get(key).size() > 0) {
                                        delRelationList.addAll(existShapeRelationMap.get(key));
                                    }
                                }
                                // The merged array is written back into that same first entry that
                                // has attributesJsonArray. A parsed copy is used, so this array
                                // and the top-level one below are separate objects.
                                if (shape.get("dataAttributes") != null) {
                                    JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                                    if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                                        for (Object next : dataAttributes) {
                                            JSONObject obj = (JSONObject)next;
                                            if (obj.containsKey("attributesJsonArray") ) {
                                                obj.put("attributesJsonArray",
                                                        JSONArray.parseArray(array.toString()));
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The shape also gets its own top-level attributesJsonArray,
                                // parsed from the same text.
                                shape.put("attributesJsonArray",
                                        JSONArray.parseArray(array.toString()));
                                LogUtil.appendLog(
                                        "[完成][更新][" + shapeText + "]形状", simpleLogFile,
                                        fullLogFile);
                            }
                        }
                        // Add path: each row becomes a new shape built from its type's definition,
                        // then all new shapes are laid out and, for process models, linked
                        // together.
                        if (addList.size() > 0) {
                            JSONArray newElements = new JSONArray();
                            for (JSONObject rowObj : addList) {
                                JSONArray rowArray = rowObj.getJSONArray("row");
                                String name = "";
                                String shapeText = "";
                                // The id is generated before the cells are read, so relation rows
                                // made for this shape's attributes can refer to it.
                                String shapeId = UUIDGener.getObjectId();
                                JSONObject defShape = null;
                                JSONArray attributesJsonArray = new JSONArray();
                                // Title texts locate the shape-name and shape-type columns by
                                // position. The name column must come before the type column,
                                // because the label is copied onto the definition when the type
                                // cell is handled.
                                List<String> titleList = Arrays.asList(ShapeConst.SHAPE_TITLE_ROW);
                                for (int i = 0; i < rowArray.size(); i++) {
                                    JSONObject cellData = rowArray.getJSONObject(i);
                                    // Among the title cells, only the shape-name and shape-type
                                    // columns are acted on; the others are ignored.
                                    if (i < ShapeConst.SHAPE_TITLE_ROW.length) {
                                        if (i == titleList.indexOf("形状名称")) {
                                            shapeText = cellData.getString("value");
                                            LogUtil.appendLog(
                                                    "[开始][新增][" + shapeText + "]形状", simpleLogFile,
                                                    fullLogFile);
                                        } else if (i == titleList.indexOf("形状类型")) {
                                            name = cellData.getString("value");
                                            LogUtil.appendLog("[开始][新增][" + shapeText + "]形状，形状类型["
                                                    + name + "]", fullLogFile);
                                            // On a cache hit the stored text is parsed again, so
                                            // each new shape gets its own object.
                                            if (processShapeDefinitionMap.containsKey(methodId)
                                                    && processShapeDefinitionMap.get(methodId)
                                                            .containsKey(name))
                                                defShape = JSONObject.parseObject(
                                                        processShapeDefinitionMap.get(methodId)
                                                                .get(name));
                                            else {
                                                // On a miss, the fetched definition is cached as
                                                // text before its text and id are set. The cached
                                                // copy therefore keeps the plain definition.
                                                defShape = ShapeUtil.getProcessShapeDefinition(
                                                        methodId,
                                                        name);
                                                if (processShapeDefinitionMap
                                                        .containsKey(methodId))
                                                    processShapeDefinitionMap.get(methodId).put(name,
                                                            defShape.toString());
                                                else {
                                                    Map<String, String> map = new HashMap<>();
                                                    map.put(name, defShape.toString());
                                                    processShapeDefinitionMap.put(methodId, map);
                                                }
                                            }
                                            defShape.put("text", shapeText);
                                            defShape.put("id", shapeId);
                                            // The attribute configuration is resolved here, once
                                            // per row. This is the same cache lookup the update
                                            // path uses, and the attribute cells that follow in
                                            // this row use it.
                                            if (methodAttrsMap.containsKey(methodId)
                                                    && methodAttrsMap.get(methodId)
                                                            .containsKey(name)) {
                                                methodAttrs = methodAttrsMap.get(methodId).get(name);
                                            } else {
                                                methodAttrs = ShapeUtil
                                                        .getProcessShapeMethodAttr(this.wsId,
                                                                methodId, name);
                                                if (methodAttrsMap.containsKey(methodId))
                                                    methodAttrsMap.get(methodId).put(name,
                                                            methodAttrs);
                                                else {
                                                    Map<String, JSONObject> map = new HashMap<>();
                                                    map.put(name, methodAttrs);
                                                    methodAttrsMap.put(methodId, map);
                                                }
                                            }
                                        }
                                    } else {
                                        // Attribute cells are converted as on the update path, but
                                        // they are appended in row order. No stored relations are
                                        // deleted, because the shape is new.
                                        if (methodAttrs.containsKey(cellData.getString("name"))) {
                                            JSONObject attr = methodAttrs
                                                    .getJSONObject(cellData.getString("name"));
                                            String ref = attr.getString("ref");
                                            boolean readonly = attr.getBooleanValue("readonly");
                                            String scope = attr.getString("scope");
                                            String attrName = attr.getString("title");
                                            String attrId = attr.getString("id");
                                            String type = attr.getString("type");
                                            String groupPath = attr.getString("groupPath");
                                            String attrKey = attr.getString("key");
                                            String attrValue = "";
                                            JSONObject attrData = new JSONObject();
                                            attrData.put("ref", ref);
                                            attrData.put("readonly", readonly);
                                            attrData.put("scope", scope);
                                            attrData.put("name", attrName);
                                            attrData.put("id", attrId);
                                            attrData.put("type", type);
                                            attrData.put("groupPath", groupPath);
                                            attrData.put("key", attrKey);
                                            attrData.put("value", "");

                                            if ("string".equals(type) || "textarea".equals(type)) {
                                                attrValue = cellData.getString("value");
                                                if (UtilString.isEmpty(attrValue))
                                                    attrValue = "";
                                                attrData.put("value", attrValue);
                                                attributesJsonArray.add(attrData);
                                            } else if ("relation".equals(type)) {
                                                JSONObject refObj = JSONObject.parseObject(ref);
                                                String relationType = refObj.getString("type");
                                                JSONArray relations = cellData.getJSONObject("attr")
                                                        .getJSONArray("relations");
                                                if ("file".equals(relationType)) {
                                                    JSONArray versionIds = new JSONArray();
                                                    for (Object relation : relations) {
                                                        JSONObject obj = JSONObject
                                                                .parseObject(relation.toString());
                                                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();

                                                        model.setFileId(palId);
                                                        model.setAttrId(attrId);
                                                        model.setId(UUIDGener.getUUID());

                                                        model.setShapeId(shapeId);
                                                        model.setShapeText(shapeText);
                                                        model.setRelationFileId(
                                                                obj.getString("versionId"));
                                                        model.setRelationShapeId("");
                                                        model.setRelationShapeText(
                                                                obj.getString("name"));
                                                        relationList.add(model);
                                                        versionIds.add(obj.getString("versionId"));
                                                    }
                                                    if (versionIds.size() > 0) {
                                                        attrData.put("value", versionIds);
                                                    }
                                                    attributesJsonArray.add(attrData);
                                                } else {
                                                    JSONArray shapeIds = new JSONArray();
                                                    for (Object relation : relations) {
                                                        JSONObject obj = JSONObject
                                                                .parseObject(relation.toString());
                                                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();

                                                        model.setFileId(palId);
                                                        model.setAttrId(attrId);
                                                        model.setId(UUIDGener.getUUID());

                                                        model.setShapeId(shapeId);
                                                        model.setShapeText(shapeText);
                                                        model.setRelationFileId(
                                                                obj.getString("fileId"));
                                                        model.setRelationShapeId(
                                                                obj.getString("shapeId"));
                                                        model.setRelationShapeText(
                                                                obj.getString("shapeText"));
                                                        relationList.add(model);
                                                        shapeIds.add(obj.getString("shapeId"));
                                                    }
                                                    if (shapeIds.size() > 0) {
                                                        attrData.put("value", shapeIds);
                                                    }
                                                    attributesJsonArray.add(attrData);
                                                }

                                            } else if ("awsorg".equals(type)) {
                                                JSONObject dataObj = cellData.getJSONObject("data");
                                                JSONArray deptArr = dataObj
                                                        .getJSONArray("department");
                                                JSONArray roleArr = dataObj.getJSONArray("role");
                                                JSONArray positionArr = dataObj
                                                        .getJSONArray("position");
                                                JSONArray userArr = dataObj.getJSONArray("user");

                                                for (int deptIndex = 0; deptIndex < deptArr
                                                        .size(); deptIndex++) {
                                                    String deptId = deptArr.getString(deptIndex);
                                                    DepartmentModel deptModel = SDK.getORGAPI()
                                                            .getDepartmentById(deptId);
                                                    if (deptModel != null) {
                                                        JSONObject deptObj = new JSONObject();
                                                        deptObj.put("name", deptModel.getName());
                                                        deptObj.put("id", deptId);
                                                        deptObj.put("type", "department");
                                                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                        model.setFileId(palId);
                                                        model.setAttrId(attrId);
                                                        model.setId(UUIDGener.getUUID());
                                                        model.setShapeId(shapeId);
                                                        model.setShapeText(shapeText);
                                                        model.setRelationFileId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeText(
                                                                deptObj.toString());
                                                        relationList.add(model);
                                                    }
                                                }

                                                for (int roleIndex = 0; roleIndex < roleArr
                                                        .size(); roleIndex++) {
                                                    String roleId = roleArr.getString(roleIndex);
                                                    RoleModel roleModel = SDK.getORGAPI()
                                                            .getRoleById(roleId);
                                                    if (roleModel != null) {
                                                        JSONObject roleObj = new JSONObject();
                                                        roleObj.put("name", roleModel.getName());
                                                        roleObj.put("id", roleId);
                                                        roleObj.put("type", "role");
                                                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                        model.setFileId(palId);
                                                        model.setAttrId(attrId);
                                                        model.setId(UUIDGener.getUUID());
                                                        model.setShapeId(shapeId);
                                                        model.setShapeText(shapeText);
                                                        model.setRelationFileId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeText(
                                                                roleObj.toString());
                                                        relationList.add(model);
                                                    }
                                                }

                                                for (int positionIndex = 0; positionIndex < positionArr
                                                        .size(); positionIndex++) {
                                                    String positionId = positionArr
                                                            .getString(positionIndex);
                                                    RoleModel positionModel = SDK.getORGAPI()
                                                            .getRoleById(positionId);
                                                    if (positionModel != null) {
                                                        JSONObject positionObj = new JSONObject();
                                                        positionObj.put("name",
                                                                positionModel.getName());
                                                        positionObj.put("id", positionId);
                                                        positionObj.put("type", "position");
                                                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                        model.setFileId(palId);
                                                        model.setAttrId(attrId);
                                                        model.setId(UUIDGener.getUUID());
                                                        model.setShapeId(shapeId);
                                                        model.setShapeText(shapeText);
                                                        model.setRelationFileId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeText(
                                                                positionObj.toString());
                                                        relationList.add(model);
                                                    }
                                                }

                                                for (int userIndex = 0; userIndex < userArr
                                                        .size(); userIndex++) {
                                                    String userId = userArr.getString(userIndex);
                                                    UserModel userModel = SDK.getORGAPI()
                                                            .getUser(userId);
                                                    if (userModel != null) {
                                                        JSONObject roleObj = new JSONObject();
                                                        roleObj.put("name", userModel.getUserName());
                                                        roleObj.put("id", userId);
                                                        roleObj.put("type", "user");
                                                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                                        model.setFileId(palId);
                                                        model.setAttrId(attrId);
                                                        model.setId(UUIDGener.getUUID());
                                                        model.setShapeId(shapeId);
                                                        model.setShapeText(shapeText);
                                                        model.setRelationFileId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeId(
                                                                "00000000-0000-0000-0000-000000000000");
                                                        model.setRelationShapeText(
                                                                roleObj.toString());
                                                        relationList.add(model);
                                                    }
                                                }
                                                attributesJsonArray.add(attrData);
                                            } else if ("table".equals(type)) {
                                                attrData.put("value", cellData.getJSONObject("tableValue"));
                                                attributesJsonArray.add(attrData);
                                            } else {
                                                attrValue = cellData.getString("value");
                                                if (UtilString.isEmpty(attrValue))
                                                    attrValue = "";
                                                attrData.put("value", attrValue);
                                                attributesJsonArray.add(attrData);
                                            }
                                            // The log reads the label from the definition, which
                                            // the type cell set from the shape-name column.
                                            LogUtil.appendLog(
                                                    "[完成]形状[" + defShape.getString("text")
                                                            + "]扩展属性<" + attrName + ">"
                                                            + "的属性内容设置为： " + cellData
                                                                    .getString("value"),
                                                    simpleLogFile, fullLogFile);
                                        }
                                    }
                                }
                                // Collected attributes replace the array in the first
                                // dataAttributes entry that has attributesJsonArray, so that
                                // entry's default attributes are discarded here. Any configured
                                // attribute left out is added back with an empty value by
                                // handleShapeDefaultAttr in batchOpData. When no attribute cell
                                // matched, the definition's array is kept.
                                if (attributesJsonArray.size() > 0) {
                                    JSONArray dataAttributes = defShape.getJSONArray("dataAttributes");
                                    if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                                        for (Object next : dataAttributes) {
                                            JSONObject obj = (JSONObject)next;
                                            if (obj.containsKey("attributesJsonArray") ) {
                                                obj.put("attributesJsonArray", attributesJsonArray);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // New shapes are kept in row order, which sets both their grid
                                // position and the order in which linkers chain them.
                                newElements.add(defShape);
                                LogUtil.appendLog(
                                        "[完成][新增][" + shapeText + "]形状", simpleLogFile,
                                        fullLogFile);
                            }
                            // Six shapes per row, used both by the grid layout and by the linker
                            // step to find where a row wraps.
                            int shapeRowCount = 6;
                            // maxZIndex covers all existing elements, linkers included. initY is
                            // the lowest bottom edge of any existing non-linker shape, so new
                            // shapes are placed from there downward.
                            int maxZIndex = getMaxPropsZIndex(elements);
                            int initY = getMaxPositionY(elements);
                            LogUtil.appendLog("[开始]获取形状定义", fullLogFile);
                            // The layout assigns x, y and zindex to each new shape and gives each
                            // of its dataAttributes entries a fresh id.
                            newElements = getMethodElementsJSONArray(newElements, shapeRowCount,
                                    maxZIndex, initY);
                            LogUtil.appendLog("[完成]获取形状定义", fullLogFile);
                            // 处理线条数据
                            JSONArray linkerElements = new JSONArray();
                            // Linkers are drawn only for method ids that start with "process.".
                            // Their z-order begins above the new shapes: the base passed is
                            // maxZIndex plus the new shape count, and the first linker adds one
                            // more.
                            if (methodId.indexOf("process.") == 0) {
                                LogUtil.appendLog("[开始]获取连线定义", fullLogFile);
                                linkerElements = setElementLinkersJSONArray(newElements,
                                        shapeRowCount, (maxZIndex + newElements.size()));
                                LogUtil.appendLog("[完成]获取连线定义", fullLogFile);
                            }

                            // New shapes and linkers are merged into elements by id after layout,
                            // so the stored shapes carry their positions.
                            for (int j = 0; j < newElements.size(); j++) {
                                JSONObject shapeObj = newElements.getJSONObject(j);
                                elements.put(shapeObj.getString("id"), shapeObj);
                            }
                            for (int j = 0; j < linkerElements.size(); j++) {
                                JSONObject linkerObj = linkerElements.getJSONObject(j);
                                elements.put(linkerObj.getString("id"), linkerObj);
                            }
                        }
                        LogUtil.appendLog("[完成][执行阶段][处理模型内容]", simpleLogFile, fullLogFile);
                        // 批量处理数据
                        batchOpData(plModel, palId, elements, relationDao, relationList,
                                delRelationList);
                        // The success counter itself is raised inside batchOpData; this only moves
                        // the progress display to the next model.
                        importingCount = importingCount + 1;
                    }
                    catch (Exception e) {
                        // The model is logged as failed and the loop continues. Because its
                        // success count was not raised, the summary counts it as failed.
                        e.printStackTrace();
                        importingCount = importingCount + 1;
                        LogUtil.appendLog("[错误]" + "模型[" + plModel.getName() + "]"
                                + "处理失败，模型ID[" + plModel.getId() + "]"
                                + "，错误信息：" + e.getMessage(), simpleLogFile, fullLogFile);
                    }
                }
                this.endTime = System.currentTimeMillis();
                Timestamp endDate = new Timestamp(this.endTime);
                // Failures are derived as total minus successes. For example, total 4 with 3
                // successes reports 1 failure.
                LogRealTimeCountModel model = (LogRealTimeCountModel) LogRealTimeCountCache
                        .getCache().get(logId);
                String takeTimeText = takeTime(this.endTime, this.startTime);
                String resultMsg = "导入完成，总耗时" + takeTimeText + "，模型清单总共["
                        + model.getTotalCount()
                        + "]," + "导入成功[" + model.getSuccessCount() + "]条，导入失败["
                        + (model.getTotalCount() - model.getSuccessCount()) + "]条）";
                LogUtil.appendLog("\n[完成]" + resultMsg, simpleLogFile, fullLogFile);
                LogUtil.appendLog("\nPAL批量导入模型结构 End " + UtilDate.datetimeFormat(endDate),
                        simpleLogFile, fullLogFile);
                LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile);
                LogUtil.appendLog("**建议拷贝本次输出日志做备忘", simpleLogFile, fullLogFile);
                // The audit entry records only where the simple log lives; the details stay in the
                // log files.
                LogUtil.recordAuditLog(uc, "create",
                        SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N()
                                + "：批量创建模型形状清单",
                        "详细日志见服务器以下路径中日志文件：" + simpleLogFile.getPath(), Level.INFO);
                SDK.getLogAPI().consoleInfo(
                        SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N()
                                + "：批量创建/更新模型形状清单[成功]，详细日志见服务器以下路径中日志文件："
                                + simpleLogFile.getPath());
                // The progress entry is removed only after the summary has been written, so it
                // stays readable while the run finishes.
                LogRealTimeCountCache.getCache().remove(logId);
            }
            catch (Exception e) {
                // Outer catch: this is reached when an error escapes the per-model block. The
                // summary is still built from the progress entry before that entry is removed.
                e.printStackTrace();
                this.endTime = System.currentTimeMillis();
                Timestamp endDate = new Timestamp(this.endTime);
                LogRealTimeCountModel model = (LogRealTimeCountModel) LogRealTimeCountCache
                        .getCache().get(logId);
                String takeTimeText = takeTime(this.endTime, this.startTime);
                String resultMsg = "导入完成，总耗时" + takeTimeText + "，模型清单总共["
                        + model.getTotalCount()
                        + "]," + "导入成功[" + model.getSuccessCount() + "]条，导入失败[" + (
                        model.getTotalCount()
                                - model.getSuccessCount())
                        + "]条）";
                LogUtil.appendLog("[错误]" + resultMsg, simpleLogFile, fullLogFile);
                LogUtil.appendLog("**建议拷贝本次输出日志做备忘", simpleLogFile, fullLogFile);
                LogRealTimeCountCache.getCache().remove(logId);
            }

        } else {
            LogUtil.appendLog("没有有效数据导入，导入终止", simpleLogFile, fullLogFile);
            this.endTime = System.currentTimeMillis();
            LogUtil.appendLog("**建议拷贝本次输出日志做备忘", simpleLogFile, fullLogFile);
            // This path never created a progress entry, so the remove runs on a key that was never
            // put.
            LogRealTimeCountCache.getCache().remove(logId);
        }
        // Runs after every path except one that throws out of execute. It refreshes the relation
        // cache from the rows inserted and deleted during the run.
        DesignerShapeRelationCache.getCache().reload();
    }

    /**
     * Returns the lowest bottom edge, the largest y + h, over all non-linker elements; missing
     * values count as 0. Shapes at y=100 with h=70 and at y=300 with h=50 give 350. Empty elements
     * give 0.
     */
    private int getMaxPositionY(JSONObject elements) {
        int max = 0;
        for (Iterator<String> it = elements.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            JSONObject shape = elements.getJSONObject(key);
            String shapeName = shape.getString("name");
            if ("linker".equals(shapeName))
                continue;
            JSONObject props = shape.getJSONObject("props");
            int y = props.getIntValue("y") + props.getIntValue("h");
            max = max > y ? max : y;
        }
        return max;
    }

    /**
     * Returns the highest props.zindex over every element, linkers included. A missing zindex
     * counts as 0, and empty elements give 0.
     */
    private int getMaxPropsZIndex(JSONObject elements) {
        int max = 0;
        for (Iterator<String> it = elements.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            JSONObject shape = elements.getJSONObject(key);

            JSONObject props = shape.getJSONObject("props");
            int zindex = props.getIntValue("zindex");

            max = max > zindex ? max : zindex;

        }
        return max;
    }

    /**
     * Saves one model in a fixed order: fill in default attributes, store the definition, insert
     * the new relations, delete the superseded ones, then raise the success count. The definition
     * is stored before the relation insert, so if the insert fails the new definition is already
     * stored but the model is still counted as failed.
     */
    private void batchOpData(PALRepositoryModel palModel, String palId,
                                  JSONObject elements, DesignerShapeRelationDao relationDao,
                                  List<DesignerShapeRelationModel> relationModelList,
                                  List<DesignerShapeRelationModel> delRelationIdList) {

        LogUtil.appendLog("[开始]完善模型内形状自定义属性配置", simpleLogFile, fullLogFile);
        // Receives the shared cache map, so configuration fetched here is also kept for later
        // models.
        handleShapeDefaultAttr(this.wsId, palModel, elements, methodAttrsMap);
        LogUtil.appendLog("[完成]完善模型内形状自定义属性配置", simpleLogFile, fullLogFile);

        // 修改模型定义内容
        BaseModel defineModel = CoeDesignerAPIManager.getInstance()
                .getDefinition(palId, 0);
        if (defineModel == null) {
            defineModel = CoeDesignerUtil.createModel(palId, 0);
            defineModel.setCreateHistory(false);
        }
        String define = defineModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        // Only the elements key is replaced; every other top-level key of the stored definition is
        // kept.
        definition.put("elements", elements);
        defineModel.setDefinition(definition.toString());
        // The update time is written as local date and time text.
        defineModel.setUpdateTime(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        LogUtil.appendLog("[开始]保存流程文件", fullLogFile);
        CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
        LogUtil.appendLog("[完成]保存流程文件", fullLogFile);

        // 批量插入模型关联关系数据
        if (relationModelList.size() == 0) {
            LogUtil.appendLog("[警告]新增形状属性关联属性内容忽略", simpleLogFile, fullLogFile);
        } else {
            LogUtil.appendLog("[开始]新增形状属性关联属性内容", simpleLogFile, fullLogFile);
            // Relation rows are inserted before old ones are deleted; a failed insert is logged
            // and ends this model before any deletion.
            boolean insertProps = relationDao.barchInsert(relationModelList);
            // After a successful insert, each row's attribute id and relation text are logged.
            if (insertProps) {
                for (int i = 0; i < relationModelList.size(); i++) {
                    String name = relationModelList.get(i).getAttrId();
                    String value = relationModelList.get(i).getRelationShapeText();
                    LogUtil.appendLog(
                            "[说明]形状属性关联属性内容[" + name + "]，属性内容值为[" + value
                                    + "]",
                            simpleLogFile, fullLogFile);
                }
                LogUtil.appendLog(
                        "[完成]新增形状属性关联属性内容，" + "总共新增[" + relationModelList
                                .size()
                                + "]条", simpleLogFile, fullLogFile);
            } else {
                LogUtil.appendLog("[警告]新增形状属性关联属性内容失败，详情查看BPM平台运行日志",
                        simpleLogFile, fullLogFile);
                // This exception reaches execute's per-model catch, so the deletion step and the
                // success count are skipped.
                throw new RuntimeException("新增形状属性关联属性内容失败");
            }
        }

        // 删除原有属性关联属性内容
        if (delRelationIdList.size() == 0) {
            LogUtil.appendLog("[警告]删除原有形状属性关联属性内容忽略", simpleLogFile, fullLogFile);
        } else {
            LogUtil.appendLog("[开始]删除原有形状属性关联属性内容", simpleLogFile, fullLogFile);
            try {
                // A delete failure is caught here and only logged. The model still counts as a
                // success, and the old relation rows stay alongside the new ones.
                relationDao.batchDeleteRelationListById(delRelationIdList);
                for (int i = 0; i < delRelationIdList.size(); i++) {
                    String name = delRelationIdList.get(i).getAttrId();
                    String value = delRelationIdList.get(i).getRelationShapeText();
                    LogUtil.appendLog(
                            "[说明]删除原有形状属性关联属性内容[" + name + "]，属性内容值为["
                                    + value + "]",
                            simpleLogFile, fullLogFile);
                }
                LogUtil.appendLog("[完成]删除原有形状属性关联属性内容，" + "总共删除["
                        + delRelationIdList.size() + "]" + "条", simpleLogFile, fullLogFile);
            } catch (SQLException e) {
                e.printStackTrace();
                LogUtil.appendLog("[警告]删除原有形状属性关联属性内容失败，详情查看BPM平台运行日志",
                        simpleLogFile, fullLogFile);
            }
        }

        LogUtil.appendLog(
                "导入 " + palModel.getName() + "(v" + palModel.getVersion() + ".0)" + " 流程模型结构[完成]",
                simpleLogFile, fullLogFile);
        LogUtil.appendLog("[完成][执行阶段][保存模型阶段]", simpleLogFile, fullLogFile);
        // 进度条数据更新
        ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(this.logId)).setSuccessCount(
                ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(this.logId))
                        .getSuccessCount()
                        + 1);
    }

    /**
     * For every non-linker element, loads the attribute configuration for its type and adds an
     * entry with an empty value for each configured attribute whose id is missing from the shape's
     * arrays. The configuration comes from ShapeUtil, using the shape's category with underscores
     * turned into dots (for example "a_b" becomes "a.b"), the model's method id and the shape
     * name. Results are cached under the model's method id.
     */
    private void handleShapeDefaultAttr(String wsId, PALRepositoryModel palModel, JSONObject elements,
            Map<String, Map<String, JSONObject>> methodAttrsMap) {
        LogUtil.appendLog(
                "[开始]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
                        + palModel.getName() + "]中形状属性按照属性配置进行属性完善",
                simpleLogFile, fullLogFile);
        for (String key : elements.keySet()) {
            JSONObject shape = elements.getJSONObject(key);
            if ("linker".equals(shape.getString("name")))
                continue;
            String shapeMehtodId = shape.getString("category").replace("_", ".");
            String shapeName = shape.getString("name");
            if (!methodAttrsMap.containsKey(palModel.getMethodId())
                    || !methodAttrsMap.containsKey(shapeName)) {
                if (!methodAttrsMap.containsKey(palModel.getMethodId()))
                    methodAttrsMap.put(palModel.getMethodId(), new HashMap<>());
                JSONObject attrs = ShapeUtil.getProcessUseShapeMethodAttrByShapeName(
                        palModel.getWsId(), shapeMehtodId,
                        palModel.getMethodId(), shapeName);
                if (attrs != null)
                    methodAttrsMap.get(palModel.getMethodId()).put(shapeName, attrs);
            }
            JSONObject attrs = methodAttrsMap.get(palModel.getMethodId()).get(shapeName);
            // A parsed copy of the cached configuration is iterated, and its keys are compared as
            // attribute ids.
            attrs = JSONObject.parseObject(attrs.toString());
            JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
            // Unlike the import paths, every dataAttributes entry that has attributesJsonArray is
            // completed, not only the first one.
            if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                for (Object attribute : dataAttributes) {
                    JSONObject obj = (JSONObject) attribute;
                    if (obj.containsKey("attributesJsonArray")) {
                        JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                        Set<String> attrIds = new HashSet<>();
                        for (int i = 0; i < attributesJsonArray.size(); i++) {
                            if (attributesJsonArray.getJSONObject(i).containsKey("id")) {
                                attrIds.add(attributesJsonArray.getJSONObject(i).getString("id"));
                            }
                        }
                        // Each configuration key absent from the collected ids gets a default
                        // entry, added at the end of the array.
                        for (String attrId : attrs.keySet()) {
                            if (!attrIds.contains(attrId)) {
                                JSONObject eleAttrObj = getDefaultAttrObj(attrs.getJSONObject(attrId));
                                LogUtil.appendLog("[完成]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal",
                                                palModel.getMethodId()) + "[" + palModel
                                                .getName()
                                                + "]" + "中形状[" + shape.getString("title")
                                                + "][" + shape.getString("text") + "]完善["
                                                + eleAttrObj.getString("name")
                                                + "]属性配置",
                                        fullLogFile);
                                attributesJsonArray.add(eleAttrObj);
                            }
                        }
                    }
                }
            }
        }
        LogUtil.appendLog(
                "[完成]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
                        + palModel.getName() + "]中形状属性按照属性配置进行属性完善",
                simpleLogFile, fullLogFile);
    }

    /**
     * Builds an attribute entry with the same descriptor fields the import paths copy (ref,
     * readonly, scope, title as name, id, type, groupPath, key) and an empty value.
     */
    private JSONObject getDefaultAttrObj(JSONObject attr) {
        String ref = attr.getString("ref");
        boolean readonly = attr.getBooleanValue("readonly");
        String scope = attr.getString("scope");
        String attrName = attr.getString("title");
        String attrId = attr.getString("id");
        String type = attr.getString("type");
        String groupPath = attr.getString("groupPath");
        String attrKey = attr.getString("key");
        String attrValue = "";
        JSONObject attrData = new JSONObject();
        attrData.put("ref", ref);
        attrData.put("readonly", readonly);
        attrData.put("scope", scope);
        attrData.put("name", attrName);
        attrData.put("id", attrId);
        attrData.put("type", type);
        attrData.put("groupPath", groupPath);
        attrData.put("key", attrKey);
        attrData.put("value", "");
        return attrData;
    }

    /**
     * Groups rows by repository id and then by their result field, giving for example {"p1":
     * {"add": [r1, r3], "update": [r2]}}. execute reads only the "add" and "update" lists, so rows
     * with any other result value are grouped but never processed. The outer map keeps the order
     * in which models first appear.
     */
    private Map<String, Map<String, List<JSONObject>>> handleRepositoryData(JSONArray importData) {
        // key: repositoryId, value: < "add", List<JSONObject> > || < "update", List<JSONObject > >
        Map<String, Map<String, List<JSONObject>>> result = new LinkedHashMap<>();
        for (int i = 0; i < importData.size(); i++) {
            JSONObject row = importData.getJSONObject(i);
            String palId = row.getString("repositoryId");
            String type = row.getString("result");
            row.getString("shapeId");
            if (!result.containsKey(palId))
                result.put(palId, new HashMap<>());
            if (!result.get(palId).containsKey(type))
                result.get(palId).put(type, new ArrayList<>());
            result.get(palId).get(type).add(row);
        }
        return result;
    }

    /**
     * Keeps rows whose isRowOk is true; a missing flag reads as false. Each dropped row is logged
     * with its 1-based index and result, and the full log also gets the whole row.
     */
    private JSONArray handleRowErrData(JSONArray importData) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < importData.size(); i++) {
            JSONObject row = importData.getJSONObject(i);
            if (row.getBooleanValue("isRowOk")) {
                result.add(row);
            } else {
                LogUtil.appendLog(
                        "[警告]校验未通过数据过滤，第[" + (i + 1) + "]行数据，错误类型["
                                + row.getString("result") + "]",
                        simpleLogFile);
                LogUtil.appendLog(
                        "[警告]校验未通过数据过滤，第[" + (i + 1) + "]行数据，错误类型["
                                + row.getString("result") + "]，错误详细信息：" + row,
                        fullLogFile);
            }
        }
        return result;
    }

    /**
     * Writes each input row as one JSON line to the check file, before filtering, so rejected rows
     * are recorded too.
     */
    private void recordTableLog(JSONArray importData) {
        for (int i = 0; i < importData.size(); i++) {
            LogUtil.appendLog(importData.getJSONObject(i).toString(), this.checkTableFile);
        }
    }

    /**
     * Picks a unit with strict thresholds and truncates. 61500 ms gives [1] minutes, exactly 60000
     * ms gives [60] seconds, 1500 ms gives [1] second, and 999 ms stays in milliseconds.
     */
    private String takeTime(long endTime, long startTime) {
        long time = endTime - startTime;
        String timeMsg = "";
        if (time > 60000) {
            timeMsg = "[" + (time / 1000 / 60) + "]分钟";
        } else if (time > 1000) {
            timeMsg = "[" + (time / 1000) + "]秒";
        } else {
            timeMsg = "[" + time + "]毫秒";
        }
        return timeMsg;
    }


    /**
     * Links each new shape to the next one in list order, so n shapes give n-1 linkers and fewer
     * than two give none. The linker whose 1-based count is a multiple of shapeRowCount joins the
     * last shape of a grid row to the first shape of the next; with six per row, that is the 6th
     * and the 12th linker. Each linker gets a fresh id and a zindex one above the previous one.
     */
    private JSONArray setElementLinkersJSONArray(JSONArray newElements, int shapeRowCount, int maxZIndex) {
        JSONArray result = new JSONArray();
        int zindex = maxZIndex + 1;

        int count = 0;
        if (newElements.size() > 1) {
            for (int i = 0; i < newElements.size() - 1; i++) {
                count++;
                boolean isNewRow = false;
                if (count % shapeRowCount == 0) {
                    isNewRow = true;
                }

                JSONObject fromShape = newElements.getJSONObject(i);
                JSONObject toShape = newElements.getJSONObject(i + 1);
                fromShape.getString("id");
                toShape.getString("id");
                JSONObject shape = JSONObject.parseObject(this.linkerDef);
                JSONObject linker = JSON.parseObject(shape.toString());

                String shapeId = UUIDGener.getObjectId();
                linker.put("id", shapeId);
                JSONObject fromProps = fromShape.getJSONObject("props");
                JSONObject toProps = toShape.getJSONObject("props");

                // Missing geometry values become 0 through validateJson.
                int fromX = validateJson(fromProps.getInteger("x"));
                int fromY = validateJson(fromProps.getInteger("y"));
                int fromW = validateJson(fromProps.getInteger("w"));
                int fromH = validateJson(fromProps.getInteger("h"));

                int toX = validateJson(toProps.getInteger("x"));
                int toY = validateJson(toProps.getInteger("y"));
                int toW = validateJson(toProps.getInteger("w"));
                int toH = validateJson(toProps.getInteger("h"));

                JSONArray fromAnchors = fromShape.getJSONArray("anchors");
                // The anchor x offsets are evaluated for the shape's size. The rightmost one on
                // the source and the leftmost one on the target set where a same-row linker meets
                // each shape.
                int fromRightX = getRightX(fromAnchors, fromW, fromH);

                JSONArray toAnchors = toShape.getJSONArray("anchors");
                int toLeftX = getLeftX(toAnchors, toW, toH);

                JSONObject fromJSON = new JSONObject();
                JSONObject toJSON = new JSONObject();
                // Row wrap: the linker leaves the bottom centre of the source and enters the top
                // centre of the target. Both bend points sit halfway between them in y. A source
                // at x=130, y=100, w=100, h=70 starts at (180,170); a target top at y=190 puts
                // both bends at y=180.
                if (isNewRow) {
                    fromJSON.put("x", fromX + (fromW / 2));
                    fromJSON.put("y", fromY + fromH);
                    fromJSON.put("angle", 4.71238898038469D);
                    toJSON.put("x", toX + (toW / 2));
                    toJSON.put("y", toY);
                    toJSON.put("angle", 1.5707964D);
                    JSONArray points = new JSONArray();
                    JSONObject point1 = new JSONObject();
                    point1.put("x", validateJson(fromJSON.getInteger("x")));
                    point1.put(
                            "y", ((validateJson(fromJSON.getInteger("y")) + validateJson(toJSON.getInteger("y"))) / 2));
                    points.add(point1);
                    JSONObject point2 = new JSONObject();
                    point2.put("x", validateJson(toJSON.getInteger("x")));
                    point2.put(
                            "y", ((validateJson(fromJSON.getInteger("y")) + validateJson(toJSON.getInteger("y"))) / 2));
                    points.add(point2);
                    linker.put("points", points);
                } else {
                    // Same row: the linker runs from the source's rightmost anchor at mid height
                    // to the target's leftmost anchor at mid height. Both bend points sit at the
                    // midpoint x and at the target's y. The angles are fixed constants for each
                    // branch.
                    fromJSON.put("x", fromX + fromRightX);
                    fromJSON.put("y", fromY + (fromH / 2));
                    fromJSON.put("angle", 3.141592653589793D);
                    toJSON.put("x", toX + toLeftX);
                    toJSON.put("y", toY + (toH / 2));
                    toJSON.put("angle", 0);
                    JSONArray points = new JSONArray();
                    JSONObject point1 = new JSONObject();
                    point1.put(
                            "x", ((validateJson(fromJSON.getInteger("x")) + validateJson(toJSON.getInteger("x"))) / 2));
                    point1.put("y", validateJson(toJSON.getInteger("y")));
                    points.add(point1);
                    JSONObject point2 = new JSONObject();
                    point2.put(
                            "x", ((validateJson(fromJSON.getInteger("x")) + validateJson(toJSON.getInteger("x"))) / 2));
                    point2.put("y", validateJson(toJSON.getInteger("y")));
                    points.add(point2);
                    linker.put("points", points);
                }

                fromJSON.put("id", fromShape.getString("id"));
                toJSON.put("id", toShape.getString("id"));
                // props is replaced entirely by one holding only the computed zindex, dropping the
                // template's own props.
                JSONObject props = new JSONObject();
                props.put("zindex", Integer.valueOf(zindex));
                linker.put("props", props);
                linker.put("from", fromJSON);
                linker.put("to", toJSON);
                result.add(linker);
                zindex++;
            }
        }
        return result;
    }


    /**
     * Anchor x values are expressions in w and h. The size is substituted, the expression is
     * evaluated with Rhino and the smallest result returned, truncated to int. For example, "w/2"
     * with w=100 becomes "100/2", which gives 50. With no anchors the starting value 99999 is
     * returned.
     */
    private int getLeftX(JSONArray toAnchors, int w, int h) {
        int minX = 99999;
        for (int i = 0; i < toAnchors.size(); i++) {
            String strX = toAnchors.getJSONObject(i).getString("x");
            // 替换宽高变量后，将被误替换的 Math 还原
            strX = strX.replace("w", w + "").replace("h", h + "").replace("Mat" + h, "Math");
            double x = Double.parseDouble(runJs(strX));
            minX = (minX < (int) x) ? minX : (int) x;
        }
        return minX;
    }

    /**
     * Same substitution and evaluation as getLeftX, returning the largest anchor x. The h
     * replacement also turns "Math" into "Mat" followed by the height, and the third replace
     * restores it. With no anchors, -999 is returned.
     */
    private int getRightX(JSONArray fromAnchors, int w, int h) {
        int maxX = -999;
        for (int i = 0; i < fromAnchors.size(); i++) {
            String strX = fromAnchors.getJSONObject(i).getString("x");
            strX = strX.replace("w", w + "").replace("h", h + "").replace("Mat" + h, "Math");
            double x = Double.parseDouble(runJs(strX));
            maxX = (maxX > (int) x) ? maxX : (int) x;
        }
        return maxX;
    }


    /**
     * Places shapes in a grid of cells 160 wide and 200 tall, starting 100 from the left. A model
     * with zindex values above 0 starts at initY; otherwise it starts 100 lower. The seventh count
     * wraps to a new row, moving down 90 and back to x=100, which gives six shapes per row. zindex
     * counts up from maxZIndex + 1.
     */
    private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount, int maxZIndex,
            int initY) {
        JSONArray result = new JSONArray();
        int zindex = maxZIndex;
        int initX = 0;
        int pageEdge = 100;
        int count = 0;

        initX += pageEdge;
        initY += pageEdge;
        if (maxZIndex > 0) {
            initY -= pageEdge;
        }
        for (int i = 0; i < elements.size(); i++) {
            JSONObject shape = elements.getJSONObject(i);
            count++;
            if (count % (shapeRowCount + 1) == 0) {
                count = 1;
                initY += 90;
                initX = 0;
                initX += pageEdge;
            }
            zindex++;

            // dataAttributes is re-parsed and every entry gets a fresh id, so new shapes do not
            // share entry ids with their definition or with each other.
            if (shape.containsKey("dataAttributes")) {
                JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
                for (int index = 0; index < dataAttributes.size(); index++) {
                    dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
                }
                shape.put("dataAttributes", dataAttributes);
            }
            int totalWidth = 160;
            int totalHeight = 200;
            int x = 0;
            int y = 0;
            int w = validateJson(shape.getJSONObject("props").getInteger("w"));
            int h = validateJson(shape.getJSONObject("props").getInteger("h"));
            // The shape is centred in its cell. With w=100 and h=70: leftBlankWidth is 30 and
            // topBlankHeight is 65, so x = 100 + 30 = 130 and y = initY + 65. The next cell starts
            // at 130 + 100 + 30 = 260, one cell width after the first.
            int leftBlankWidth = (totalWidth - w) / 2;
            int topBlankHeight = (totalHeight - h) / 2;

            x = initX + leftBlankWidth;
            initX = x + w + leftBlankWidth;
            y = initY + topBlankHeight;

            JSONObject props = shape.getJSONObject("props");
            props.put("x", Integer.valueOf(x));
            props.put("y", Integer.valueOf(y));
            props.put("zindex", Integer.valueOf(zindex));
            shape.put("props", props);
            result.add(shape);
        }
        return result;
    }

    /**
     * Turns a missing JSON integer into 0 so the geometry arithmetic never unboxes null.
     */
    private int validateJson(Integer index) {
        return index == null ? 0 : index.intValue();
    }

    /**
     * Evaluates one expression in a fresh Rhino context with standard objects and returns the
     * result as a string. Context.exit runs in finally, so the context is released even if
     * evaluation throws; that exception still reaches the caller.
     */
    private static String runJs(String val) {
        String jsVal = "";
        try {
            Context cx = Context.enter();
            Scriptable scope = cx.initStandardObjects();
            Object result = cx.evaluateString(scope, val, null, 1, null);
            jsVal = Context.toString(result);
        } finally {
            Context.exit();
        }
        return jsVal;
    }


}
