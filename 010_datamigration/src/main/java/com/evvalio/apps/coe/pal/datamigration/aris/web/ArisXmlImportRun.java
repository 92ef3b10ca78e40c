/*
 * Imports ARIS EPC models, already parsed into the maps of an ArisXmlHandleWeb, into existing PAL
 * diagrams whose stored ARIS path + name property equals the model's path. execute takes the
 * models one at a time and skips empty models, unmatched models and targets that already have
 * elements. For the rest it copies creator and modifier data, builds a role diagram and turns
 * occurrences and connections into shapes and linkers. It then folds document and role shapes into
 * attributes and relations, links IT systems, fills in missing attributes and stores the
 * definition. Per-model id maps pass between these steps, so their order matters. Counters live in
 * the LogRealTimeCountModel cached under logId.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.datamigration.aris.mapping.ModelMappingAPIManager;
import com.evvalio.apps.coe.pal.datamigration.aris.model.CxnOccModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.GroupModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ModelModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ObjDefMappingModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ObjDefModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ObjOccModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.PositionModel;
import com.evvalio.apps.coe.pal.datamigration.aris.util.ArisXmlUtil;
import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.util.LogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ProcessUtil;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Carries the context of one import run: the acting user, the workspace, the log id that keys both
 * the progress counters and the log record, and the log files written by every helper. The caller
 * supplies startTime; execute sets endTime, and both feed the duration text in the final message.
 */
public class ArisXmlImportRun {

    /**
     * User whose UID is written into the role folder and role diagram records, and who is passed
     * to the cooperation permission update.
     */
    private final UserContext uc;

    /**
     * Workspace id used by every repository query, insert and shape attribute lookup of the run.
     */
    private final String wsId;

    /**
     * Key of the LogRealTimeCountModel in LogRealTimeCountCache and of the log record closed by
     * LogUtil.updateLog. execute casts and dereferences the cache entry without a null check, so
     * the entry must exist before execute starts.
     */
    private final String logId;

    private final String logPath;

    /**
     * Summary log: receives the start and finish line of each stage and the main warnings.
     */
    private final File simpleLogFile;

    /**
     * Detailed log that receives every line; its parent directory also holds the success and
     * match-error files created by the constructor.
     */
    private final File fullLogFile;

    /**
     * Receives only the lines passed to it explicitly, which in this class are warnings, progress
     * lines and the closing summary.
     */
    private final File warnLogFile;

    /**
     * Receives one line per successfully stored model, naming the PAL diagram and its ARIS path +
     * name value.
     */
    private final File successLogFile;

    /**
     * Receives one line for each ARIS model that is skipped because it is empty, matches no PAL
     * diagram, or targets a diagram that already has elements.
     */
    private final File matchErrImportFile;

    private final String filePath;

    private final String fileName;

    /**
     * Epoch milliseconds supplied by the caller; takeTime subtracts it from endTime.
     */
    private final long startTime;

    /**
     * Set in execute on both the success path and the failure path, just before the summary text
     * is built.
     */
    private long endTime;

    /**
     * Stores the context and derives the two extra log files. fullLogFile must have a parent
     * directory, because getParentFile() returns null otherwise and the path concatenation would
     * throw.
     */
    public ArisXmlImportRun(UserContext uc, String wsId,
                            String logId, String logPath, File simpleLogFile, File fullLogFile,
                            File warnLogFile, String filePath, String fileName, long startTime) {
        super();
        this.uc = uc;
        this.wsId = wsId;
        this.logId = logId;
        this.logPath = logPath;
        this.simpleLogFile = simpleLogFile;
        this.fullLogFile = fullLogFile;
        this.warnLogFile = warnLogFile;
        this.filePath = filePath;
        this.fileName = fileName;
        this.startTime = startTime;
        // Both derived files sit next to fullLogFile under fixed names, so runs that share a log
        // directory also share these two files.
        this.successLogFile = new File(fullLogFile.getParentFile().getPath() + File.separator + "successImport.log");
        this.matchErrImportFile = new File(fullLogFile.getParentFile().getPath() + File.separator + "matchErrImport.log");
        // createNewFile creates a file only when it is missing; for an existing file it returns
        // false and leaves the file untouched.
        try {
            this.successLogFile.createNewFile();
            this.matchErrImportFile.createNewFile();
        } catch (IOException e) {
            // A creation failure is only printed, and construction still completes.
            e.printStackTrace();
        }
    }

    /**
     * Runs the import over every EPC model returned by ArisXmlUtil. Each model goes through these
     * stages in order: matching, user and date sync, role diagram creation, shape creation,
     * input/output folding, role relations, IT system relations, default attribute completion and
     * storage. Empty models, unmatched models and targets that already have content are counted in
     * the cached progress model and skipped with continue. Any exception ends the whole run in the
     * catch block. There the log record gets the error status and the cache entry is removed.
     */
    public void execute(ArisXmlHandleWeb handleWeb) {
        // The parsed ARIS data is read straight from the handler's fields without copying; the
        // loop and its helpers only read these maps.
        Map<String, GroupModel> groupMap = handleWeb.groupMap;
        Map<String, ModelModel> modelMap = handleWeb.modelMap;
        Map<String, ObjDefModel> objDefMap = handleWeb.objDefMap;
        // Occurrences listed per ARIS model id; the role stage also looks up the linked models of
        // roles here.
        Map<String, List<ObjOccModel>> modelObjOccMap = handleWeb.modelObjOccMap;
        Map<String, ObjOccModel> objOccMap = handleWeb.objOccMap;
        // Connection occurrences listed under an occurrence id; read by shape creation and by role
        // creation.
        Map<String, List<CxnOccModel>> cxnOccMap = handleWeb.cxnOccMap;
        // Object definition id mapped to the definition ids it is linked to; read only by the IT
        // system stage.
        Map<String, Set<String>> objDefLinkerMap = handleWeb.objDefLinkerMap;

        // Cache shared by all models of the run: PAL method id, then shape name, mapped to the
        // configured attribute definitions. handleShapeDefaultAttr fills it as it goes, so later
        // models can reuse earlier lookups.
        Map<String, Map<String, JSONObject>> methodAttrsMap = new HashMap<>();

        // One repository DAO serves the role folder check, the user and date update and the role
        // diagram inserts.
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        try {
            // IT system shapes by name and by their "otherName" aliases
            Map<String, JSONObject> itShapeMap = new HashMap<>();
            Set<String> ids = new HashSet<>();
            List<PALRepositoryModel> itModels = new ArrayList<>();
            // Collects every repository model below the "itsystem" node into itModels; their
            // shapes are the targets of the information system relations.
            PALRepositoryCache.getAllChildrenModelsByPid(wsId, "itsystem", itModels, ids);
            for (PALRepositoryModel itModel : itModels) {
                // The stored definition of each IT model is split into one JSON object per shape.
                String definition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, itModel.getId());
                List<JSONObject> list = ShapeUtil.getShapeJsonToJsonObject(definition);
                for (JSONObject shape : list) {
                    // Holds exactly what handleProcessAttrItSystemRelation copies into a relation:
                    // the shape id, the id of the repository model that owns the shape, and the
                    // shape text.
                    JSONObject obj = new JSONObject();
                    obj.put("shapeId", shape.getString("id"));
                    obj.put("plId", itModel.getId());
                    obj.put("shapeName", shape.getString("text"));
                    // Keyed by shape text, so a later shape with the same text, in the same or
                    // another IT model, replaces the earlier entry.
                    itShapeMap.put(shape.getString("text"), obj);
                    // getShapeJsonToJsonObject merges the shape's attribute groups into one object;
                    // a shape without an attribute group has no attributesJsonArray there.
                    JSONObject attributes = shape.getJSONObject("dataAttributes");
                    JSONArray attributesJsonArray = attributes.getJSONArray("attributesJsonArray");
                    // The null check in the loop condition lets a shape without such an array add
                    // only its name entry.
                    for (int i = 0; attributesJsonArray != null && i < attributesJsonArray.size(); i++) {
                        JSONObject attrObj = attributesJsonArray.getJSONObject(i);
                        if ("otherName".equals(attrObj.getString("id"))) {
                            String itVal = attrObj.getString("value");
                            // commons-lang split drops empty tokens, so a value of "A,,B" yields
                            // the two aliases A and B. Each alias gets its own parsed copy of obj
                            // rather than a shared instance.
                            String[] itValList = StringUtils.split(itVal, ",");
                            for (String val : itValList) {
                                itShapeMap.put(val, JSONObject.parseObject(obj.toString()));
                            }
                        }
                    }
                }
            }

            // Resolved once per run, before the loop; every role diagram created below is inserted
            // under this folder.
            String rolefolderId = checkAndCreatePalRoleFolderModel(coeProcessLevel, wsId);

            // Key: PAL repository id, value: ARIS path + name property
            Map<String, String> palArisPropValMap = ProcessUtil.getPalRepositoryArisPathMap(wsId);
            // The full mapping goes to the detailed log only, as a reference for checking why a
            // model did or did not match.
            LogUtil.appendLog("\n[\u5f00\u59cb]\u5f00\u59cb\u67e5\u8be2PAL\u6d41\u7a0b\u6e05\u5355\u7684\u6240\u6709ARIS\u5730\u5740+\u540d\u79f0\u5c5e\u6027\u5185\u5bb9", fullLogFile);
            for (Map.Entry<String, String> entry : palArisPropValMap.entrySet()) {
                // The cast assumes every key of the map is present in PALRepositoryCache; a
                // missing key would throw and end the run through the catch block.
                LogUtil.appendLog("\u540d\u79f0\uff1a---" + ((PALRepositoryModel) PALRepositoryCache.getCache().get(entry.getKey())).getName() + "---\uff0cARIS\u5730\u5740+\u540d\u79f0\uff1a----" + entry.getValue() + "----", fullLogFile);
            }
            LogUtil.appendLog("\n[\u5b8c\u6210]\u5f00\u59cb\u67e5\u8be2PAL\u6d41\u7a0b\u6e05\u5355\u7684\u6240\u6709ARIS\u5730\u5740+\u540d\u79f0\u5c5e\u6027\u5185\u5bb9", fullLogFile);

            // The order of this list is the import order and fixes the progress numbers;
            // totalCount comes from the cached progress model, which the caller has filled.
            List<ModelModel> arisEpcModelList = ArisXmlUtil.getArisEpcModelList(modelMap, true);
            int totalCount = ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).getTotalCount();
            for (int i = 0; i < arisEpcModelList.size(); i++) {
                ModelModel arisModel = arisEpcModelList.get(i);
                // Builds the value compared with the PAL property: a fixed escaped prefix, then
                // the model path, a backslash and the model name. For a model path "\A\B" and the
                // name "X", the result is the prefix followed by "\A\B\X". Matching is an exact
                // string comparison, so any difference in separators or spacing means no match.
                String arisPath = "\\\u793a\u4f8b\u516c\u53f8" + arisModel.getModelPath() + "\\" + arisModel.getName();
                // 1-based position of the current model, written to the cached progress model
                // before any work on the model starts.
                int importingCount = i + 1;
                ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).setImportingCount(importingCount);

                // Progress goes to all three main logs, so each log can be read on its own.
                LogUtil.appendLog("\n************[\u6267\u884c\u8fdb\u5ea6]\u5f53\u524d\u6267\u884c\u7b2c[" + importingCount + "]\u6761\uff0c\u5171[" + totalCount + "]\u6761************", simpleLogFile, fullLogFile, warnLogFile);
                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u6d41\u7a0b\u5339\u914d\u9636\u6bb5]PAL\u8fc7\u7a0b\u94fe\u56fe\u4e0eARIS\u6d41\u7a0b\u8fdb\u884c\u5339\u914d************", simpleLogFile, fullLogFile);

                List<ObjOccModel> objOccModels = modelObjOccMap.get(arisModel.getId());
                // A model without occurrences is counted as blank and recorded in the match-error
                // file; no PAL data is touched.
                if (objOccModels == null || objOccModels.size() == 0) {
                    LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u5185\u5bb9\u4e3a\u7a7a\uff0c\u5ffd\u7565\u5bfc\u5165", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[\u8bf4\u660e]\u8be5\u6d41\u7a0b\u6240\u5c5e\u8def\u5f84\uff1a" + arisPath);
                    // The match-error line states the reason category together with the model name
                    // and the ARIS path, so skipped models can be found again.
                    LogUtil.appendLog("[ARIS\u6d41\u7a0b\u4e3a\u7a7a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\uff0cARIS\u5730\u5740+\u540d\u79f0[" + arisPath + "]", matchErrImportFile);
                    ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId))
                            .setArisBlankCount(((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).getArisBlankCount() + 1);
                    continue;
                }
                // Match the ARIS path + name against the PAL property value
                boolean flag = false;
                PALRepositoryModel palModel = null;
                // Linear scan over the property map in which the first entry whose value equals
                // arisPath wins. The map is a HashMap, so if two PAL diagrams carry the same
                // value, which one is chosen is not specified.
                for (Map.Entry<String, String> entry : palArisPropValMap.entrySet()) {
                    if (arisPath.equals(entry.getValue())) {
                        String palId = entry.getKey();
                        palModel = ((PALRepositoryModel) PALRepositoryCache.getCache().get(palId));
                        flag = true;
                        LogUtil.appendLog("[\u5b8c\u6210]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u4e0ePAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u5339\u914d", simpleLogFile, fullLogFile);
                        LogUtil.appendLog("[\u8bf4\u660e]ARIS\u6d41\u7a0b\u6240\u5c5e\u8def\u5f84\uff1a" + arisPath, simpleLogFile, fullLogFile);
                        LogUtil.appendLog("[\u8bf4\u660e]PAL\u8fc7\u7a0b\u94fe\u56fe\u6240\u5c5e\u8def\u5f84\uff1a" + ProcessUtil.getRepositoryPath(palModel.getId()), simpleLogFile, fullLogFile);
                        break;

                    }
                }
                // No PAL diagram carries this path, so the model is added to the match-failure
                // counter and skipped.
                if (!flag) {
                    LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u672a\u5339\u914d\u5230PAL\u8fc7\u7a0b\u94fe\u56fe", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[\u8bf4\u660e]ARIS\u6d41\u7a0b\u6240\u5c5e\u8def\u5f84\uff1a" + arisPath, simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[\u672a\u5339\u914d\u5230]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\uff0cARIS\u5730\u5740+\u540d\u79f0[" + arisPath + "]", matchErrImportFile);
                    ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).setMatchFieldCount(((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).getMatchFieldCount() + 1);
                    continue;
                }
                // A matched PAL diagram that already has content is skipped
                String plId = palModel.getId();
                // Loads version 0 of the diagram definition. When none is stored, a fresh model is
                // built with history creation turned off.
                BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(plId, 0);
                if (defineModel == null) {
                    defineModel = CoeDesignerUtil.createModel(plId, 0);
                    defineModel.setCreateHistory(false);
                }
                // The update time is set on the definition model before storage, following the
                // same pattern used for the role diagram.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                defineModel.setUpdateTime(timestamp);
                String define = defineModel.getDefinition();
                JSONObject definition = JSONObject.parseObject(define);
                // A freshly built model may have no elements object at all; both a null and an
                // empty object count as free.
                JSONObject elements = definition.getJSONObject("elements");
                // Any existing element blocks the import. The diagram is counted as existing and
                // left unchanged, so running the same file again does not overwrite content
                // imported earlier.
                if (elements != null && !elements.isEmpty()) {
                    LogUtil.appendLog("[\u8b66\u544a]\u5339\u914d\u5230\u7684PAL\u8fc7\u7a0b\u94fe\u56fe\u6a21\u578b\u5df2\u5b58\u5728\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u5bfc\u5165\uff0c\u5ffd\u7565", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[\u8bf4\u660e]ARIS\u6d41\u7a0b\u6240\u5c5e\u8def\u5f84\uff1a" + arisPath, simpleLogFile, fullLogFile);
                    LogUtil.appendLog("[\u8bf4\u660e]PAL\u8fc7\u7a0b\u94fe\u56fe\u6240\u5c5e\u8def\u5f84\uff1a" + ProcessUtil.getRepositoryPath(palModel.getId()), simpleLogFile, fullLogFile);
                    LogUtil.appendLog("[PAL\u5df2\u5b58\u5728\u5185\u5bb9]PAL\u6d41\u7a0b[" + palModel.getName() + "]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\uff0cARIS\u5730\u5740+\u540d\u79f0[" + arisPath + "]", matchErrImportFile);
                    ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).setPalExistsCount(((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).getPalExistsCount() + 1);
                    continue;
                }
                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u6d41\u7a0b\u5339\u914d\u9636\u6bb5]", simpleLogFile, fullLogFile);

                // Copy creator, creation time, modifier and modification time from ARIS to PAL
                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u8c03\u6574\u8fc7\u7a0b\u94fe\u56fe\u57fa\u672c\u4fe1\u606f\u9636\u6bb5]\u540c\u6b65ARIS\u6d41\u7a0b\u7684\u521b\u5efa\u4eba\u3001\u521b\u5efa\u65f6\u95f4\u3001\u4fee\u6539\u4eba\u3001\u4fee\u6539\u65f6\u95f4\u5230PAL\u8fc7\u7a0b\u94fe\u56fe************", simpleLogFile, fullLogFile);

                // getBpmUser falls back to admin for the system account and for names the
                // organisation API does not know.
                String createUser = getBpmUser(arisModel.getCreateUser());
                String modifyUser = getBpmUser(arisModel.getModifyUser());

                // getTimeStampDate returns null when the text does not parse. The warning is
                // logged here, and the null is still passed to the update below.
                Timestamp createDate = getTimeStampDate("\u521b\u5efa\u65f6\u95f4", arisModel.getCreateTime());
                if (createDate == null) {
                    LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "][\u521b\u5efa\u65f6\u95f4]\u8f6c\u6362\u5f02\u5e38\uff0c\u5ffd\u7565[\u521b\u5efa\u65f6\u95f4]\u53d8\u66f4", simpleLogFile, fullLogFile, warnLogFile);
                }
                Timestamp modifyDate = getTimeStampDate("\u4fee\u6539\u65f6\u95f4", arisModel.getModifyTime());
                if (modifyDate == null) {
                    LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "][\u4fee\u6539\u65f6\u95f4]\u8f6c\u6362\u5f02\u5e38\uff0c\u5ffd\u7565[\u4fee\u6539\u65f6\u95f4]\u53d8\u66f4", simpleLogFile, fullLogFile, warnLogFile);
                }
                // A positive return is treated as success. Otherwise only a warning is logged, and
                // the import of the model continues.
                int r = coeProcessLevel.updateRepositoryUserAndDate(plId, createUser, modifyUser, createDate, modifyDate);
                if (r > 0) {
                    LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u521b\u5efa\u4eba[" + createUser + "]\u3001\u521b\u5efa\u65f6\u95f4[" + createDate + "]\u3001\u4fee\u6539\u4eba[" + modifyUser + "]\u3001\u4fee\u6539\u65f6\u95f4[" + modifyDate + "]\u4fee\u6539", simpleLogFile, fullLogFile);
                } else {
                    LogUtil.appendLog("[\u8b66\u544a]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u521b\u5efa\u4eba[" + createUser + "]\u3001\u521b\u5efa\u65f6\u95f4[" + createDate + "]\u3001\u4fee\u6539\u4eba[" + modifyUser + "]\u3001\u4fee\u6539\u65f6\u95f4[" + modifyDate + "]\u4fee\u6539", simpleLogFile, fullLogFile, warnLogFile);
                }
                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u8c03\u6574\u8fc7\u7a0b\u94fe\u56fe\u57fa\u672c\u4fe1\u606f\u9636\u6bb5]", simpleLogFile, fullLogFile);

                LogUtil.appendLog("\n[\u5f00\u59cb]\u5bfc\u5165ARIS\u6d41\u7a0b[" + arisModel.getName() + "]", simpleLogFile, fullLogFile, warnLogFile);

                // Create the role diagram and its role shapes
                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u521b\u5efa\u89d2\u8272\u56fe\u9636\u6bb5]\u521b\u5efaPAL\u89d2\u8272\u56fe\u548c\u89d2\u8272\u5143\u7d20\uff0c\u8bbe\u7f6e\u89d2\u8272\u7684\u5c97\u4f4d\u5c5e\u6027\u5185\u5bb9************", simpleLogFile, fullLogFile);
                // Both maps are filled by createRoleModelAndElements. The first maps an ARIS
                // activity occurrence id to a PAL role shape id, the second a role shape id to a
                // role name. handleProcessAttrRoleRelation reads both, so role creation has to run
                // first.
                Map<String, String> arisFunIdRelationPalRoleMap = new HashMap<>();
                Map<String, String> palRoleIdRelationNameMap = new HashMap<>();
                // Returns the id of the new role diagram, or null when the ARIS model has no role
                // occurrences; in that case both maps stay empty.
                String roleMdoelId = createRoleModelAndElements(coeProcessLevel, rolefolderId, wsId, palModel, arisModel, modelObjOccMap, objDefMap, objOccMap, cxnOccMap, objDefLinkerMap, arisFunIdRelationPalRoleMap, methodAttrsMap, palRoleIdRelationNameMap);
                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u521b\u5efa\u89d2\u8272\u56fe\u9636\u6bb5]", simpleLogFile, fullLogFile);

                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u521b\u5efa" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc") + "\u9636\u6bb5]\u521b\u5efa" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc") + "\u5f62\u72b6\u53ca\u8fde\u7ebf\uff0c\u5e76\u8bbe\u7f6e\u7f16\u53f7\u3001\u63cf\u8ff0\u5c5e\u6027\u5185\u5bb9************", simpleLogFile, fullLogFile);

                // idRelationMap: ARIS occurrence id -> PAL shape id; palShapeIdRelationArisOccIdMap: PAL shape id -> ARIS occurrence id
                Map<String, String> idRelationMap = new HashMap<>();
                Map<String, String> palShapeIdRelationArisOccIdMap = new HashMap<>();
                // Builds the new element set from scratch: shapes first, keyed by fresh ids, then
                // linkers. Both id maps are filled here and used by the later stages.
                JSONObject newElements = createShapeElement(wsId, idRelationMap, palModel, arisModel, modelObjOccMap, objDefMap, objOccMap, cxnOccMap, palShapeIdRelationArisOccIdMap);

                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u521b\u5efa" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc") + "\u9636\u6bb5]", simpleLogFile, fullLogFile);

                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u8bbe\u7f6e\u6d3b\u52a8\u8f93\u5165\u8f93\u51fa\u5c5e\u6027\u5185\u5bb9\u9636\u6bb5]\u5220\u9664\u8fc7\u7a0b\u94fe\u56fe\u4e2d\u7684\u8f93\u5165\u8f93\u51fa\u5f62\u72b6\u53ca\u76f8\u5173\u8fde\u7ebf\uff0c\u5e76\u8bbe\u7f6e\u8f93\u5165\u3001\u8f93\u51fa\u6587\u672c\u5c5e\u6027\u5185\u5bb9************", simpleLogFile, fullLogFile);

                // Runs while document shapes and their linkers are still present, because it
                // derives the input and output texts from those linkers before deleting them.
                handleShapeInputOutAttr(palModel, newElements);

                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u8bbe\u7f6e\u6d3b\u52a8\u8f93\u5165\u8f93\u51fa\u5c5e\u6027\u5185\u5bb9\u9636\u6bb5]", simpleLogFile, fullLogFile);

                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u8bbe\u7f6e\u6d3b\u52a8\u89d2\u8272\u5c5e\u6027\u5185\u5bb9\u9636\u6bb5]\u5220\u9664\u8fc7\u7a0b\u94fe\u56fe\u4e2d\u7684\u89d2\u8272\u5f62\u72b6\u53ca\u76f8\u5173\u8fde\u7ebf\uff0c\u5e76\u8bbe\u7f6e\u89d2\u8272\u5173\u8054\u5c5e\u6027\u5185\u5bb9************", simpleLogFile, fullLogFile);

                // Writes role relations for activities and removes every role shape and its
                // linkers from the element set.
                handleProcessAttrRoleRelation(wsId, palModel.getId(), arisFunIdRelationPalRoleMap, palShapeIdRelationArisOccIdMap, newElements, arisModel, modelObjOccMap, objDefMap, roleMdoelId, palRoleIdRelationNameMap);

                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u8bbe\u7f6e\u6d3b\u52a8\u89d2\u8272\u5c5e\u6027\u5185\u5bb9\u9636\u6bb5]", simpleLogFile, fullLogFile);

                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u8bbe\u7f6e\u6d3b\u52a8\u4fe1\u606f\u7cfb\u7edf\u5c5e\u6027\u5185\u5bb9\u9636\u6bb5]\u8bbe\u7f6e\u4fe1\u606f\u7cfb\u7edf\u5173\u8054\u5c5e\u6027\u5185\u5bb9************", simpleLogFile, fullLogFile);

                // Adds information system relations only for shapes still in the element set, so
                // shapes removed by the earlier stages get none.
                handleProcessAttrItSystemRelation(wsId, idRelationMap, palModel.getId(), newElements, arisModel, modelObjOccMap, objDefMap, objDefLinkerMap, itShapeMap);

                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u8bbe\u7f6e\u6d3b\u52a8\u4fe1\u606f\u7cfb\u7edf\u5c5e\u6027\u5185\u5bb9\u9636\u6bb5]", simpleLogFile, fullLogFile);

                // Completion runs last among the element stages, so attributes already added, such
                // as activity_number, input or output, count as present and are not added a second
                // time.
                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u5b8c\u5584\u8fc7\u7a0b\u94fe\u56fe\u5f62\u72b6\u7684\u9ed8\u8ba4\u5c5e\u6027\u9636\u6bb5]\u5b8c\u5584\u8fc7\u7a0b\u94fe\u56fe\u6240\u6709\u5f62\u72b6\u7684\u5df2\u914d\u7f6e\u5c5e\u6027************", simpleLogFile, fullLogFile);

                // Add configured attributes that the shapes are still missing
                handleShapeDefaultAttr(wsId, palModel, newElements, methodAttrsMap);

                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u5b8c\u5584\u8fc7\u7a0b\u94fe\u56fe\u5f62\u72b6\u7684\u9ed8\u8ba4\u5c5e\u6027\u9636\u6bb5]", simpleLogFile, fullLogFile);

                // Puts the edited elements back, then enlarges the page so every shape position
                // lies inside it.
                definition.put("elements", newElements);
                setDiagramHeightWidth(definition, newElements);
                // The definition is stored as text, so every edit must already be made on the
                // parsed objects before this line.
                defineModel.setDefinition(definition.toString());

                LogUtil.appendLog("\n[\u5f00\u59cb]************[\u6267\u884c\u9636\u6bb5][\u4fdd\u5b58\u8fc7\u7a0b\u94fe\u56fe\u5f62\u72b6/\u8fde\u7ebf]\u4fdd\u5b58\u8fc7\u7a0b\u94fe\u56fe\u6240\u6709\u5f62\u72b6\u548c\u8fde\u7ebf************", simpleLogFile, fullLogFile);

                // Persists the definition. The success counter and the success file are updated
                // only after this call returns.
                CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
                ((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).setSuccessCount(((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).getSuccessCount() + 1);

                LogUtil.appendLog("[\u5b8c\u6210]\u4fdd\u5b58PAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u7684\u5f62\u72b6\u548c\u8fde\u7ebf", simpleLogFile, fullLogFile);
                LogUtil.appendLog("[\u5b8c\u6210][\u6267\u884c\u9636\u6bb5][\u4fdd\u5b58\u8fc7\u7a0b\u94fe\u56fe\u5f62\u72b6/\u8fde\u7ebf]", simpleLogFile, fullLogFile);
                LogUtil.appendLog("\n[\u5b8c\u6210]\u5bfc\u5165ARIS\u6d41\u7a0b[" + arisModel.getName() + "]", simpleLogFile, fullLogFile, warnLogFile);
                // The ARIS value is read back from the property map by PAL id; it is the same
                // value that matched arisPath.
                LogUtil.appendLog("[\u5b8c\u6210]\u5bfc\u5165\u6210\u529f\u7684PAL\u6d41\u7a0b[" + palModel.getName() + "]\uff0cARIS\u5730\u5740+\u540d\u79f0[ " + palArisPropValMap.get(palModel.getId()) + " ]", successLogFile);
            }

            // Summary after the loop. The failed count is total minus success, so it includes the
            // blank, unmatched and existing counts. For 10 models with 6 stored, 4 are reported as
            // failed, and the message breaks them down by those three counters.
            endTime = System.currentTimeMillis();
            Timestamp endDate = new Timestamp(endTime);

            LogRealTimeCountModel model = (LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId);
            String takeTimeText = takeTime(endTime, startTime);
            String resultMsg = "\u5bfc\u5165\u5b8c\u6210\uff0c\u603b\u8017\u65f6" + takeTimeText + "\uff0cArisXML\u6d41\u7a0b\u603b\u5171[" + model.getTotalCount() + "],\u5bfc\u5165\u6210\u529f[" + model.getSuccessCount() + "]\u6761\uff0c\u5bfc\u5165\u5931\u8d25[" + (model.getTotalCount() - model.getSuccessCount()) + "]\u6761\uff08PAL\u5df2\u5b58\u5728\u7684\u6570\u636e[" + model.getPalExistsCount() + "]\u6761\uff0cARIS\u6d41\u7a0b\u4e3a\u7a7a\u6a21\u578b\u7684\u6570\u636e[" + model.getArisBlankCount() + "]\u6761\uff0cAris\u4e0ePAL\u5339\u914d\u5931\u8d25\u7684\u6570\u636e[" + model.getMatchFieldCount() + "]\u6761\uff09";
            // Closes the log record with the success status even when some models were skipped.
            LogUtil.updateLog(logId, endDate, Constant.LOG_RESULT_StATUS_SUCCESS, resultMsg);
            LogUtil.appendLog("\n[\u5b8c\u6210]" + resultMsg, simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("\nAris XML\u6d41\u7a0b\u5bfc\u5165 End " + UtilDate.datetimeFormat(endDate), simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("**\u5efa\u8bae\u4e0b\u8f7d\u672c\u6b21\u8f93\u51fa\u65e5\u5fd7\u505a\u5907\u5fd8", simpleLogFile, fullLogFile, warnLogFile);

            // Removes the progress entry; nothing in this class reads it afterwards.
            LogRealTimeCountCache.getCache().remove(logId);
        } catch (Exception e) {
            e.printStackTrace();
            endTime = System.currentTimeMillis();
            Timestamp endDate = new Timestamp(endTime);

            // The counters still hold the values reached before the failure, because the cache
            // entry is removed only after this message is built.
            LogRealTimeCountModel model = (LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId);
            String takeTimeText = takeTime(endTime, startTime);
            // Same breakdown as on success, preceded by the exception message.
            String resultMsg = "\u5bfc\u5165\u5931\u8d25\uff0c\u62a5\u9519\u4fe1\u606f\uff1a" + e.getMessage() + "\uff0c\u603b\u8017\u65f6" + takeTimeText + "\uff0c\u5bfc\u5165\u6210\u529f[" + model.getSuccessCount() + "]\u6761\uff0c\u5bfc\u5165\u5931\u8d25[" + (model.getTotalCount() - model.getSuccessCount()) + "]\u6761\uff08PAL\u5df2\u5b58\u5728\u7684\u6570\u636e[" + model.getPalExistsCount() + "]\u6761\uff0cARIS\u6d41\u7a0b\u4e3a\u7a7a\u6a21\u578b\u7684\u6570\u636e[" + model.getArisBlankCount() + "]\u6761\uff0cAris\u4e0ePAL\u5339\u914d\u5931\u8d25\u7684\u6570\u636e[" + model.getMatchFieldCount() + "]\u6761\uff09";
            LogUtil.updateLog(logId, endDate, Constant.LOG_RESULT_StATUS_ERROR, resultMsg);
            LogUtil.appendLog("[\u9519\u8bef]" + resultMsg, simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("**\u5efa\u8bae\u4e0b\u8f7d\u672c\u6b21\u8f93\u51fa\u65e5\u5fd7\u505a\u5907\u5fd8", simpleLogFile, fullLogFile, warnLogFile);

            LogRealTimeCountCache.getCache().remove(logId);
        }
    }

    /**
     * Converts an ARIS time text of the form hh:mm:ss.000;MM/dd/yyyy into a Timestamp by removing
     * the millisecond part and parsing with HH:mm:ss;MM/dd/yyyy. When parsing fails, it logs a
     * warning under the given label and returns null. timeStr must not be null, because replaceAll
     * is called on it first.
     */
    private Timestamp getTimeStampDate(String type, String timeStr) {
        // replaceAll takes a regular expression, so the leading dot matches any character: any
        // single character followed by "000;" is removed, not only a literal ".000;".
        timeStr = timeStr.replaceAll(".000;", ";");
        // A new SimpleDateFormat is created on each call. It is lenient by default, so
        // out-of-range fields roll over instead of failing, and parse ignores any text after the
        // year.
        DateFormat format = new SimpleDateFormat("HH:mm:ss;MM/dd/yyyy");
        try {
            return new Timestamp(format.parse(timeStr).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            LogUtil.appendLog("[\u8b66\u544a][" + type + "]\u8f6c\u6362\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f" + e.getMessage(), simpleLogFile, fullLogFile, warnLogFile);
        }

        return null;
    }

    /**
     * Maps an ARIS user name to a platform user id. "system" in any letter case becomes admin, and
     * so does any name that SDK.getORGAPI().getUser does not find. Every other name is returned
     * unchanged.
     */
    private String getBpmUser(String createUser) {
        if ("system".equalsIgnoreCase(createUser)) {
            return "admin";
        }
        if (SDK.getORGAPI().getUser(createUser) == null) {
            return "admin";
        }
        return createUser;
    }

    /**
     * Formats the duration using integer division. Over 60000 ms gives whole minutes, over 1000 ms
     * whole seconds, and anything else milliseconds, each in brackets followed by a fixed unit
     * suffix. 125000 ms gives [2] in the minute branch. Exactly 60000 ms falls into the seconds
     * branch as [60], and exactly 1000 ms stays in milliseconds as [1000].
     */
    private String takeTime(long endTime, long startTime) {
        long time = endTime - startTime;
        String timeMsg = "";
        if (time > 60000) {
            timeMsg = "[" + ((time / 1000) / 60) + "]\u5206\u949f";
        } else if (time > 1000) {
            timeMsg = "[" + (time / 1000) + "]\u79d2";
        } else {
            timeMsg = "[" + time + "]\u6beb\u79d2";
        }
        return timeMsg;
    }

    /**
     * Finds the role model folder under "org", creating it if missing.
     *
     * @return id of the role model folder
     */
    private String checkAndCreatePalRoleFolderModel(PALRepository coeProcessLevel, String wsId) {
        // Repository models of the workspace for method "org", narrowed to those with method id
        // "default" and the fixed folder name.
        List<PALRepositoryModel> defaultModels = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsIdAndMethodId(wsId, "org");
        defaultModels = defaultModels.stream().filter(model -> "default".equals(model.getMethodId())).filter(model -> "\u89d2\u8272\u6a21\u578b".equals(model.getName())).collect(Collectors.toList());
        if (defaultModels.size() == 0) {
            String id = UUIDGener.getUUID();
            // The new folder is placed after the existing children of "org" by taking their
            // highest order index plus one.
            int orderIndex = coeProcessLevel.getChildrenMaxOrderIndexByPidAndWsId("org", wsId) + 1;
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());
            // Builds the folder record from a fresh id, the fixed name, "org", method id
            // "default", the acting user's UID and the current time; it is inserted right away.
            PALRepositoryModelImpl defaultModel = CoeProcessLevelUtil.createPALRepositoryModel(id, UUIDGener.getUUID(), wsId, "\u89d2\u8272\u6a21\u578b",
                    "", orderIndex, "org", "org", true, 1, id, false, "default", "0",
                    1, null, null, uc.getUID(), uc.getUID(), nowTime, null, null, null,
                    null, null, null, null, null, null, -1);
            coeProcessLevel.insert(defaultModel);
            // Adding the new record to the list lets the single return below serve both branches.
            defaultModels.add(defaultModel);
            LogUtil.appendLog("[\u5b8c\u6210]\u89d2\u8272\u6a21\u578b\u6587\u4ef6\u5939\u521b\u5efa", simpleLogFile, fullLogFile);
        } else {
            LogUtil.appendLog("[\u8b66\u544a]\u89d2\u8272\u6a21\u578b\u6587\u4ef6\u5939\u5df2\u5b58\u5728\uff0c\u4e0d\u518d\u91cd\u590d\u521b\u5efa", simpleLogFile, fullLogFile, warnLogFile);
        }
        // When several folders match, the first one returned by the query is used.
        return defaultModels.get(0).getId();
    }

    /**
     * Fills in configured attributes that shapes lack. For each non-linker shape it gets the
     * attribute definitions configured for the model's method and the shape name, either from
     * methodAttrsMap or from ShapeUtil. It then appends an empty-valued entry for every configured
     * id not yet present in each attribute group. Existing entries and their values are never
     * changed.
     */
    private void handleShapeDefaultAttr(String wsId, PALRepositoryModel palModel, JSONObject elements, Map<String, Map<String, JSONObject>> methodAttrsMap) {
        LogUtil.appendLog("[\u5f00\u59cb]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "[" + palModel.getName() + "]\u4e2d\u5f62\u72b6\u5c5e\u6027\u6309\u7167\u5c5e\u6027\u914d\u7f6e\u8fdb\u884c\u5c5e\u6027\u5b8c\u5584", simpleLogFile, fullLogFile);
        for (String key : elements.keySet()) {
            JSONObject shape = elements.getJSONObject(key);
            if ("linker".equals(shape.getString("name"))) {
                continue;
            }
            // Turns the shape category into a method id by replacing underscores with dots; for
            // example, "process_epc" becomes "process.epc".
            String shapeMehtodId = shape.getString("category").replace("_", ".");
            String shapeName = shape.getString("name");
            // Looks the attributes up through ShapeUtil and stores a non-null result under the
            // method id, then under the shape name.
            if (!methodAttrsMap.containsKey(palModel.getMethodId()) || !methodAttrsMap.containsKey(shapeName)) {
                if (!methodAttrsMap.containsKey(palModel.getMethodId())) {
                    methodAttrsMap.put(palModel.getMethodId(), new HashMap<>());
                }
                JSONObject attrs = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), shapeMehtodId, palModel.getMethodId(), shapeName);
                if (attrs != null) {
                    methodAttrsMap.get(palModel.getMethodId()).put(shapeName, attrs);
                }

            }
            // Shapes without configured attributes are left as they are.
            JSONObject attrs = methodAttrsMap.get(palModel.getMethodId()).get(shapeName);
            if (attrs == null) {
                continue;
            }
            // Works on a parsed copy so the cached definitions stay unchanged.
            attrs = JSONObject.parseObject(attrs.toString());
            // Here dataAttributes is the raw array of attribute groups. Only groups that contain
            // an attributesJsonArray are completed, and a missing array would throw on the
            // emptiness check.
            JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
            if (dataAttributes.isEmpty() || dataAttributes.size() <= 0) {
                continue;
            }
            for (Object attribute : dataAttributes) {
                JSONObject obj = (JSONObject) attribute;
                if (obj.containsKey("attributesJsonArray")) {
                    JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                    // Ids already present in this group; entries without an id do not count.
                    Set<String> attrIds = new HashSet<>();
                    for (int i = 0; i < attributesJsonArray.size(); i++) {
                        if (attributesJsonArray.getJSONObject(i).containsKey("id")) {
                            attrIds.add(attributesJsonArray.getJSONObject(i).getString("id"));
                        }
                    }
                    // Each configured id missing from the group is appended as a default object
                    // with an empty value, so a shape with two such groups gets the missing
                    // entries in each group.
                    for (String attrId : attrs.keySet()) {
                        if (!attrIds.contains(attrId)) {
                            JSONObject eleAttrObj = getDefaultAttrObj(attrs.getJSONObject(attrId));
                            LogUtil.appendLog("[\u5b8c\u6210]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "[" + palModel.getName() + "]\u4e2d\u5f62\u72b6[" + shape.getString("title") + "][" + shape.getString("text") + "]\u5b8c\u5584[" + eleAttrObj.getString("name") + "]\u5c5e\u6027\u914d\u7f6e", fullLogFile);
                            attributesJsonArray.add(eleAttrObj);
                        }
                    }
                }
            }
        }
        LogUtil.appendLog("[\u5b8c\u6210]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "[" + palModel.getName() + "]\u4e2d\u5f62\u72b6\u5c5e\u6027\u6309\u7167\u5c5e\u6027\u914d\u7f6e\u8fdb\u884c\u5c5e\u6027\u5b8c\u5584", simpleLogFile, fullLogFile);
    }

    /**
     * Creates the PAL elements for one ARIS model. An occurrence becomes a shape only when its
     * object type and symbol have a mapping and its PAL shape definition exists. Each shape gets a
     * fresh id, the ARIS coordinates and size, the definition name as text where editable, and
     * optional number and description attributes. A connection becomes a linker only when both of
     * its ends were created. The two id maps are filled for the later stages.
     */
    private JSONObject createShapeElement(String wsId, Map<String, String> idRelationMap, PALRepositoryModel palModel, ModelModel arisModel, Map<String, List<ObjOccModel>> modelObjOccMap, Map<String, ObjDefModel> objDefMap, Map<String, ObjOccModel> objOccMap, Map<String, List<CxnOccModel>> cxnOccMap, Map<String, String> palShapeIdRelationArisOccIdMap) {

        LogUtil.appendLog("[\u5f00\u59cb]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u5f62\u72b6/\u8fde\u7ebf", simpleLogFile, fullLogFile);
        List<ObjOccModel> objOccModels = modelObjOccMap.get(arisModel.getId());
        // One counter serves the whole diagram. Shapes take 1, 2, 3 and so on in occurrence order,
        // and linkers continue from where the shapes stopped, so every linker lies above every
        // shape.
        int zindex = 1;

        JSONObject elements = new JSONObject();
        // Mappings are keyed by object type and symbol joined with a hyphen, for example
        // "OT_FUNC-ST_FUNC".
        Map<String, ObjDefMappingModel> objDefMappingMap = ModelMappingAPIManager.getInstance().getObjDefMappingMap();
        for (ObjOccModel objOccModel : objOccModels) {
            ObjDefModel objDefModel = objDefMap.get(objOccModel.getDefId());
            // Only object types with a PAL shape mapping are imported
            if (!objDefMappingMap.containsKey(objDefModel.getTypeNum() + "-" + objOccModel.getSymbolNum())) {
                LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u7684\u5f62\u72b6[" + objDefModel.getName() + "]\u5728PAL\u4e2d\u7f3a\u5931\uff0c\u5ffd\u7565\u5bfc\u5165\u8be5\u5f62\u72b6", simpleLogFile, fullLogFile, warnLogFile);
                continue;
            }

            ObjDefMappingModel objDefMappingModel = objDefMappingMap.get(objDefModel.getTypeNum() + "-" + objOccModel.getSymbolNum());

            String shapeMethodId = objDefMappingModel.getShapeMethod();
            String shapeType = objDefMappingModel.getShapeType();

            // Activities named as approvals or reviews map to a different node type
            String symbolNum = objDefMappingModel.getSymbolNum();
            String typeNum = objDefMappingModel.getTypeNum();
            String arisShapeName = objDefMap.get(objOccModel.getDefId()).getName();

            String method = shapeMethodId;
            String shapeName = shapeType;
            // Two function variants get a fixed node name instead of the mapped shape type. Which
            // name is chosen depends on whether the definition name contains either of two fixed
            // substrings. Every other mapping keeps its shape type.
            if ("ST_FUNC".equals(symbolNum) && "OT_FUNC".equals(typeNum)) {
                if (arisShapeName.contains("\u5ba1\u6279") || arisShapeName.contains("\u5ba1\u6838")) {
                    shapeName = "method_service_node";
                } else {
                    shapeName = "method_service_node4";
                }
            } else if ("ST_SYS_FUNC_ACT".equals(symbolNum) && "OT_FUNC".equals(typeNum)) {
                if (arisShapeName.contains("\u5ba1\u6279") || arisShapeName.contains("\u5ba1\u6838")) {
                    shapeName = "method_approval_node";
                } else {
                    shapeName = "method_approval_node3";
                }
            }


            // A null definition skips the occurrence before any id is recorded, so connections
            // touching it are dropped later as well.
            JSONObject shape = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessShapeDefinitionByName(shapeMethodId, shapeName);
            if (shape == null) {
                LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u7684\u5f62\u72b6[" + objDefModel.getName() + "]\u5f62\u72b6\u7c7b\u578b\u5728PAL\u4e2d\u7f3a\u5931\uff0c\u5ffd\u7565\u5bfc\u5165\u8be5\u5f62\u72b6", simpleLogFile, fullLogFile, warnLogFile);
                continue;
            }

            // A fresh object id is created per occurrence, so an ARIS object that occurs twice
            // yields two independent shapes.
            String shapeId = UUIDGener.getObjectId();

            // Both directions are recorded. PAL shape id to occurrence id serves the role stage;
            // occurrence id to PAL shape id serves linkers and IT relations.
            palShapeIdRelationArisOccIdMap.put(shapeId, objOccModel.getId());
            idRelationMap.put(objOccModel.getId(), shapeId);

            shape.put("id", shapeId);

            // A process code becomes the activity_number attribute. get(0) throws when the shape
            // type has no such attribute, which ends the whole run. Every mapped shape that
            // carries this code must therefore define activity_number.
            if (objDefModel.getAttrData().containsKey("AT_PROC_CODE")) {
                List<PALMethodAttributeModel> attributeModels = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, objDefMappingModel.getShapeMethod(), shapeName, objDefMappingModel.getShapeMethod());
                attributeModels = attributeModels.stream().filter(item -> "activity_number".equals(item.getKey()))
                        .collect(Collectors.toList());
                PALMethodAttributeModel attributeModel = attributeModels.get(0);

                JSONObject attrNumberObj = new JSONObject();
                attrNumberObj.put("value", objDefModel.getAttrData().getString("AT_PROC_CODE"));
                attrNumberObj.put("key", attributeModel.getKey());
                attrNumberObj.put("isRequired", attributeModel.getIsRequired());
                attrNumberObj.put("ref", attributeModel.getRef());
                attrNumberObj.put("readonly", attributeModel.getReadonly());
                attrNumberObj.put("scope", attributeModel.getScope());
                attrNumberObj.put("name", attributeModel.getTitle());
                attrNumberObj.put("id", attributeModel.getKey());
                attrNumberObj.put("type", attributeModel.getType());
                attrNumberObj.put("groupPath", attributeModel.getGroupPath());
                attrNumberObj.put("desc", attributeModel.getDesc());
                // The attribute is added only to the first group that has an attributesJsonArray;
                // if no group has one, it is dropped without a warning.
                JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                    for (Object attribute : dataAttributes) {
                        JSONObject obj = (JSONObject) attribute;
                        if (obj.containsKey("attributesJsonArray")) {
                            JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                            attributesJsonArray.add(attrNumberObj);
                            break;
                        }
                    }
                }
                LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u7684\u5f62\u72b6[" + shape.getString("text") + "]\u7684\u7f16\u53f7\u5c5e\u6027\u5185\u5bb9[" + objDefModel.getAttrData().getString("AT_PROC_CODE") + "]", fullLogFile);
            }

            if (objDefModel.getAttrData().containsKey("AT_DESC")) {
                // Unlike the number lookup, the description attribute is searched under the shape
                // name "process", so it must be configured there; get(0) throws otherwise.
                List<PALMethodAttributeModel> attributeModels = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, objDefMappingModel.getShapeMethod(), "process", objDefMappingModel.getShapeMethod());
                attributeModels = attributeModels.stream().filter(item -> "activity_description".equals(item.getKey()))
                        .collect(Collectors.toList());
                PALMethodAttributeModel attributeModel = attributeModels.get(0);

                JSONObject attrDescObj = new JSONObject();
                attrDescObj.put("value", objDefModel.getAttrData().getString("AT_DESC"));
                attrDescObj.put("key", attributeModel.getKey());
                attrDescObj.put("isRequired", attributeModel.getIsRequired());
                attrDescObj.put("ref", attributeModel.getRef());
                attrDescObj.put("readonly", attributeModel.getReadonly());
                attrDescObj.put("scope", attributeModel.getScope());
                attrDescObj.put("name", attributeModel.getTitle());
                attrDescObj.put("id", attributeModel.getKey());
                attrDescObj.put("type", attributeModel.getType());
                attrDescObj.put("groupPath", attributeModel.getGroupPath());
                attrDescObj.put("desc", attributeModel.getDesc());
                JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                    for (Object attribute : dataAttributes) {
                        JSONObject obj = (JSONObject) attribute;
                        if (obj.containsKey("attributesJsonArray")) {
                            JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                            attributesJsonArray.add(attrDescObj);
                            break;
                        }
                    }
                }
                LogUtil.appendLog("[\u5f00\u59cb]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u7684\u5f62\u72b6[" + shape.getString("text") + "]\u7684\u63cf\u8ff0\u5c5e\u6027\u5185\u5bb9[" + objDefModel.getAttrData().getString("AT_DESC") + "]", fullLogFile);
            }

            // The ARIS name replaces the template text unless the template explicitly marks its
            // attribute as not editable; a missing attribute object or a missing flag counts as
            // editable.
            if (!shape.containsKey("attribute") || !shape.getJSONObject("attribute").containsKey("editable") || shape.getJSONObject("attribute").getBooleanValue("editable")) {
                String name = objDefModel.getName();
                shape.put("text", name);
            }

            JSONObject props = shape.getJSONObject("props");
            // Coordinates and size are taken over unchanged from the ARIS occurrence;
            // setDiagramHeightWidth later grows the page to fit them.
            props.put("zindex", zindex++);
            props.put("x", objOccModel.getX());
            props.put("y", objOccModel.getY());
            props.put("w", objOccModel.getW());
            props.put("h", objOccModel.getH());

            elements.put(shapeId, shape);

            LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u7684\u5f62\u72b6[" + shape.getString("text") + "]", fullLogFile);
        }

        // Linkers between the imported shapes
        for (ObjOccModel occ : objOccModels) {
            // Connections are listed under an occurrence id, so walking the occurrences of this
            // model visits each listed connection once per list.
            if (cxnOccMap.containsKey(occ.getId())) {
                List<CxnOccModel> cxnOccModels = cxnOccMap.get(occ.getId());
                for (CxnOccModel cxn : cxnOccModels) {
                    // Both ends must have become shapes. cxn.getId() is used as the source
                    // occurrence id, both here and for the from end below.
                    if (!idRelationMap.containsKey(cxn.getId()) || !idRelationMap.containsKey(cxn.getToId())) {
                        continue;
                    }
                    // The first position is the start point and the last one is the end point, so
                    // the list needs at least one entry.
                    List<PositionModel> positionModels = cxn.getPositionList();

                    // Template linker from the mapping manager; its id, z-order, points and both
                    // ends are overwritten below.
                    JSONObject linkerObj = ModelMappingAPIManager.getInstance().getLinkerDef();


                    String linkerId = UUIDGener.getObjectId();

                    linkerObj.put("id", linkerId);
                    JSONObject props = linkerObj.getJSONObject("props");
                    props.put("zindex", zindex++);
                    linkerObj.put("props", props);

                    // Holds only the bend points between the two ends, so a straight two-point
                    // connection gets an empty array.
                    linkerObj.put("points", getLinkerPoints(positionModels));

                    JSONObject from = linkerObj.getJSONObject("from");
                    from.put("id", idRelationMap.get(cxn.getId()));
                    // Each end gets an angle from getLinkerAngle and the coordinates of the first
                    // or last position.
                    from.put("angle", getLinkerAngle(positionModels, "from"));
                    from.put("x", positionModels.get(0).getX());
                    from.put("y", positionModels.get(0).getY());
                    linkerObj.put("from", from);

                    JSONObject to = linkerObj.getJSONObject("to");
                    to.put("id", idRelationMap.get(cxn.getToId()));
                    to.put("angle", getLinkerAngle(positionModels, "to"));
                    to.put("x", positionModels.get(positionModels.size() - 1).getX());
                    to.put("y", positionModels.get(positionModels.size() - 1).getY());
                    linkerObj.put("to", to);

                    elements.put(linkerId, linkerObj);
                    String fromName = "";
                    String toName = "";
                    // For the log line, each end is named by its text, or by its title when the
                    // text is empty.
                    fromName = UtilString.isEmpty(elements.getJSONObject(from.getString("id")).getString("text")) ? elements.getJSONObject(from.getString("id")).getString("title") : elements.getJSONObject(from.getString("id")).getString("text");
                    toName = UtilString.isEmpty(elements.getJSONObject(to.getString("id")).getString("text")) ? elements.getJSONObject(to.getString("id")).getString("title") : elements.getJSONObject(to.getString("id")).getString("text");
                    LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u7684\u5f62\u72b6\u8fde\u7ebf\uff0c\u4ece[" + fromName + "]\u5230[" + toName + "]", fullLogFile);
                }
            }
        }

        LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u5f62\u72b6/\u8fde\u7ebf", simpleLogFile, fullLogFile);

        return elements;
    }

    /**
     * Turns document shapes into text attributes. Linkers give each shape its predecessors and
     * successors. The texts of document predecessors become the shape's input, and the texts of
     * document successors become its output. Documents and every linker touching one are then
     * removed. Finally, the sorted, comma-joined texts are appended as input and output attributes
     * to shapes of four fixed node types, when those types have such attributes configured.
     */
    private void handleShapeInputOutAttr(PALRepositoryModel palModel, JSONObject elements) {

        LogUtil.appendLog("[\u5f00\u59cb]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u76f8\u5173\u5f62\u72b6\u7684[\u8f93\u5165][\u8f93\u51fa]\u5c5e\u6027", simpleLogFile, fullLogFile);

        List<String> removeKey = new ArrayList<>();

        // Successor and predecessor shape ids of each shape
        Map<String, Set<String>> nextShapeMap = new HashMap<>();
        Map<String, Set<String>> prevShapeMap = new HashMap<>();
        // Adjacency sets built from the linker ends; using sets collapses duplicate linkers
        // between the same two shapes.
        for (String key : elements.keySet()) {
            JSONObject shapeObj = elements.getJSONObject(key);
            if ("linker".equals(shapeObj.getString("name"))) {
                shapeObj.getString("id");
                String fromId = shapeObj.getJSONObject("from").getString("id");
                String toId = shapeObj.getJSONObject("to").getString("id");
                if (!nextShapeMap.containsKey(fromId)) {
                    nextShapeMap.put(fromId, new HashSet<>());
                }
                nextShapeMap.get(fromId).add(toId);
                if (!prevShapeMap.containsKey(toId)) {
                    prevShapeMap.put(toId, new HashSet<>());
                }
                prevShapeMap.get(toId).add(fromId);
            }
        }

        Map<String, Set<String>> shapeInputMap = new HashMap<>();
        Map<String, Set<String>> shapeOutMap = new HashMap<>();
        for (String key : elements.keySet()) {
            JSONObject shapeObj = elements.getJSONObject(key);
            if ("linker".equals(shapeObj.getString("name"))) {
                continue;
            }
            String shapeId = shapeObj.getString("id");
            // The inner loop finds this key's entry in the map. Only document neighbours count,
            // and their texts go into a set, so two documents with the same text give one value.
            if (prevShapeMap.containsKey(shapeId)) {
                for (Map.Entry<String, Set<String>> entry : prevShapeMap.entrySet()) {
                    if (!key.equals(entry.getKey())) {
                        continue;
                    }
                    Set<String> prevShapeIds = entry.getValue();
                    // Documents before the shape are its inputs
                    for (String prevShapeId : prevShapeIds) {
                        JSONObject prevShape = elements.getJSONObject(prevShapeId);
                        if (!"document".equals(prevShape.getString("name"))) {
                            continue;
                        }
                        if (!shapeInputMap.containsKey(shapeId)) {
                            shapeInputMap.put(shapeId, new HashSet<>());
                        }
                        shapeInputMap.get(shapeId).add(prevShape.getString("text"));
                    }
                }
            }

            if (nextShapeMap.containsKey(shapeId)) {
                for (Map.Entry<String, Set<String>> entry : nextShapeMap.entrySet()) {
                    if (!key.equals(entry.getKey())) continue;
                    Set<String> nextShapeIds = entry.getValue();
                    // Documents after the shape are its outputs
                    for (String nextShapeId : nextShapeIds) {
                        JSONObject nextShape = elements.getJSONObject(nextShapeId);
                        if (!"document".equals(nextShape.getString("name"))) {
                            continue;
                        }
                        if (!shapeOutMap.containsKey(shapeId)) {
                            shapeOutMap.put(shapeId, new HashSet<>());
                        }
                        shapeOutMap.get(shapeId).add(nextShape.getString("text"));
                    }
                }
            }
        }
        // Remove document shapes and their linkers
        for (String key : elements.keySet()) {
            // A linker whose from or to end is a document is queued together with that document.
            // Removal waits until after the loop, because removing keys while iterating the key
            // set would fail. Duplicates in the queue do no harm, since removing a missing key
            // again has no effect.
            JSONObject shapeObj = elements.getJSONObject(key);
            if ("linker".equals(shapeObj.getString("name"))) {
                // Both ends must still be in elements; createShapeElement creates linkers only
                // between shapes it created, so this holds here.
                JSONObject from = elements.getJSONObject(shapeObj.getJSONObject("from").getString("id"));
                if ("document".equals(from.getString("name"))) {
                    removeKey.add(key);
                    removeKey.add(from.getString("id"));
                }
                JSONObject to = elements.getJSONObject(shapeObj.getJSONObject("to").getString("id"));
                if ("document".equals(to.getString("name"))) {
                    removeKey.add(key);
                    removeKey.add(to.getString("id"));
                }
            }
        }
        removeKey.stream().forEach(key -> elements.remove(key));
        LogUtil.appendLog("[\u5b8c\u6210]\u5220\u9664PAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u76f8\u5173\u8f93\u5165\u8f93\u51fa\u5f62\u72b6\u548c\u5176\u8fde\u7ebf", simpleLogFile, fullLogFile);
        Map<String, JSONObject> attrMap = new HashMap<>();
        // Input and output templates are fetched for the four node names that createShapeElement
        // can assign to functions; other shapes get neither attribute.
        JSONObject attrs1 = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), palModel.getMethodId(), palModel.getMethodId(), "method_service_node");
        attrMap.put("method_service_node", attrs1);
        JSONObject attrs2 = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), palModel.getMethodId(), palModel.getMethodId(), "method_service_node4");
        attrMap.put("method_service_node4", attrs2);
        JSONObject attrs3 = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), palModel.getMethodId(), palModel.getMethodId(), "method_approval_node");
        attrMap.put("method_approval_node", attrs3);
        JSONObject attrs4 = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), palModel.getMethodId(), palModel.getMethodId(), "method_approval_node3");
        attrMap.put("method_approval_node3", attrs4);
        for (String key : elements.keySet()) {
            JSONObject shapeObj = elements.getJSONObject(key);
            if ("linker".equals(shapeObj.getString("name"))) {
                continue;
            }
            if (!attrMap.containsKey(shapeObj.getString("name"))) {
                continue;
            }
            JSONObject attrs = attrMap.get(shapeObj.getString("name"));
            // A shape that has inputs but no configured input attribute gets a warning and no
            // value.
            if (shapeInputMap.containsKey(key)) {
                if (attrs == null || attrs.size() <= 0 || !attrs.containsKey("input")) {
                    LogUtil.appendLog("[\u8b66\u544a]PAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u5f62\u72b6[" + shapeObj.getString("text") + "]\u6ca1\u6709\u914d\u7f6e[\u8f93\u5165]\u5c5e\u6027\uff0c\u5ffd\u7565\u8f93\u5165\u5c5e\u6027\u8d4b\u503c", simpleLogFile, fullLogFile, warnLogFile);
                } else {
                    // A copy of the template with its value set; for example, inputs {"B", "A"}
                    // give "A,B".
                    JSONObject attrObj = JSONObject.parseObject(attrs.getJSONObject("input").toString());
                    List<String> contentList = new ArrayList(shapeInputMap.get(key));
                    Collections.sort(contentList);
                    attrObj.put("value", StringUtils.join(contentList, ","));
                    JSONArray dataAttributes = shapeObj.getJSONArray("dataAttributes");
                    if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                        for (Object attribute : dataAttributes) {
                            JSONObject obj = (JSONObject) attribute;
                            if (obj.containsKey("attributesJsonArray")) {
                                JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                                // The attribute is appended to every group that has an
                                // attributesJsonArray, not only to the first one.
                                attributesJsonArray.add(attrObj);
                                LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u5f62\u72b6[" + shapeObj.getString("text") + "]\u7684[\u8f93\u5165]\u5c5e\u6027\u5c5e\u6027\u503c\u4e3a[" + attrObj.getString("value") + "]", simpleLogFile, fullLogFile);
                            }
                        }
                    }
                }
            }

            if (shapeOutMap.containsKey(key)) {
                if (attrs == null || attrs.size() <= 0 || !attrs.containsKey("output")) {
                    LogUtil.appendLog("[\u8b66\u544a]PAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u5f62\u72b6[" + shapeObj.getString("text") + "]\u6ca1\u6709\u914d\u7f6e[\u8f93\u51fa]\u5c5e\u6027\uff0c\u5ffd\u7565\u8f93\u51fa\u5c5e\u6027\u8d4b\u503c", simpleLogFile, fullLogFile, warnLogFile);
                } else {
                    JSONObject attrObj = JSONObject.parseObject(attrs.getJSONObject("output").toString());
                    // The output value is built the same way from the successor documents.
                    List<String> contentList = new ArrayList<>(shapeOutMap.get(key));
                    Collections.sort(contentList);
                    attrObj.put("value", StringUtils.join(contentList, ","));
                    JSONArray dataAttributes = shapeObj.getJSONArray("dataAttributes");
                    if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                        for (Object attribute : dataAttributes) {
                            JSONObject obj = (JSONObject) attribute;
                            if (obj.containsKey("attributesJsonArray")) {
                                JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                                attributesJsonArray.add(attrObj);
                                LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u5f62\u72b6[" + shapeObj.getString("text") + "]\u7684[\u8f93\u51fa]\u5c5e\u6027\u5185\u5bb9\u662f[" + attrObj.getString("value") + "]", simpleLogFile, fullLogFile);
                            }
                        }
                    }
                }
            }
        }

        LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u8fc7\u7a0b\u94fe\u56fe[" + palModel.getName() + "]\u76f8\u5173\u5f62\u72b6\u7684[\u8f93\u5165][\u8f93\u51fa]\u5c5e\u6027", simpleLogFile, fullLogFile);
    }

    /**
     * Replaces process interface shapes with lead or rear process properties of the PAL model. For
     * each occurrence mapped as "OT_FUNC-ST_PRCS_IF", it takes the first linker, in key order,
     * that starts or ends at the occurrence's shape. A linker leaving the interface stores a
     * lead_process property, and one entering it stores a rear_process property. The property
     * value points at the first process.epc model whose name equals the shape text. The shape and
     * that linker are then removed.
     */
    private void handleProcessAttrLeadOrRearProcess(String wsId, Map<String, String> idRelationMap, String repositoryModelId, JSONObject elements, ModelModel arisModel, Map<String, List<ObjOccModel>> modelObjOccMap, Map<String, ObjDefModel> objDefMap) {

        LogUtil.appendLog("[\u5f00\u59cb]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u524d\u7f6e\u6d41\u7a0b/\u540e\u7f6e\u6d41\u7a0b\u8fdb\u884c\u5904\u7406\u5173\u8054", simpleLogFile, fullLogFile);

        List<ObjOccModel> objOccModels = modelObjOccMap.get(arisModel.getId());
        Map<String, ObjDefMappingModel> objDefMappingMap = ModelMappingAPIManager.getInstance().getObjDefMappingMap();
        ObjDefMappingModel objDefMappingModel = objDefMappingMap.get("OT_FUNC-ST_PRCS_IF");

        // Both property definitions must be configured for the interface shape's method; get(0)
        // below throws otherwise.
        List<PALMethodAttributeModel> attributeModels = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, objDefMappingModel.getShapeMethod());

        List<PALMethodAttributeModel> leadProcess = attributeModels.stream().filter(item -> "lead_process".equals(item.getKey())).collect(Collectors.toList());
        PALMethodAttributeModel leadAttrModel = leadProcess.get(0);

        List<PALMethodAttributeModel> rearProcess = attributeModels.stream().filter(item -> "rear_process".equals(item.getKey())).collect(Collectors.toList());
        PALMethodAttributeModel rearAttrModel = rearProcess.get(0);

        List<String> removeKey = new ArrayList<>();
        for (ObjOccModel objOccModel : objOccModels) {
            ObjDefModel objDefModel = objDefMap.get(objOccModel.getDefId());
            // Only process interface shapes are handled
            if (!objDefModel.getTypeNum().equals(objDefMappingModel.getTypeNum()) || !objDefModel.getSymbolNum().equals(objDefMappingModel.getSymbolNum())) {
                continue;
            }

            // The interface shape's PAL id, looked up from its occurrence id.
            String shapeId = idRelationMap.get(objOccModel.getId());
            JSONObject leadOrRearObj = elements.getJSONObject(shapeId);
            for (String key : elements.keySet()) {
                JSONObject tempShapeObj = elements.getJSONObject(key);
                if (!"linker".equals(tempShapeObj.getString("name"))) {
                    continue;
                }
                if (tempShapeObj.getJSONObject("from").getString("id").equals(shapeId)) {
                    PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
                    PALRepositoryPropertyModel propertyModel = new PALRepositoryPropertyModel();
                    propertyModel.setId(UUIDGener.getUUID());
                    propertyModel.setPlId(repositoryModelId);
                    propertyModel.setPropertyId(leadAttrModel.getKey());
                    propertyModel.setPropertyName(leadAttrModel.getNewTitle());
                    JSONObject propValue = new JSONObject();
                    propValue.put("fileId", repositoryModelId);
                    propValue.put("shapeId", "");
                    propValue.put("shapeText", "");
                    propValue.put("attrId", leadAttrModel.getKey());
                    propValue.put("relationFileId", new JSONArray());
                    propValue.put("relationShapeId", "");
                    propValue.put("relationShapeText", "");
                    propValue.put("groupPath", leadAttrModel.getGroupPath());
                    // The related model is searched by exact name among all process.epc models of
                    // the workspace. When none matches, relationFileId stays an empty array; when
                    // several match, the first one is used.
                    List<PALRepositoryModel> repositoryModels = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsIdAndMethodId(wsId, "process.epc");
                    repositoryModels = repositoryModels.stream().filter(model -> leadOrRearObj.getString("text").equals(model.getName())).collect(Collectors.toList());
                    if (repositoryModels.size() > 0) {
                        propValue.getJSONArray("relationFileId").add(repositoryModels.get(0).getId());
                    }
                    propertyModel.setPropertyValue(propValue.toString());
                    propertyModel.setOrderIndex(0);
                    propertyDao.insert(propertyModel);

                    removeKey.add(key);
                    removeKey.add(shapeId);
                    LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u524d\u7f6e\u6d41\u7a0b\u8fdb\u884c\u5904\u7406\u5173\u8054\uff0c\u524d\u7f6e\u5c5e\u6027\u5185\u5bb9[" + leadOrRearObj.getString("text") + "]", fullLogFile);
                    // Only one property is written per interface shape, for the first linker that
                    // touches it.
                    break;
                }
                if (tempShapeObj.getJSONObject("to").getString("id").equals(shapeId)) {
                    PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
                    PALRepositoryPropertyModel propertyModel = new PALRepositoryPropertyModel();
                    propertyModel.setId(UUIDGener.getUUID());
                    propertyModel.setPlId(repositoryModelId);
                    propertyModel.setPropertyId(rearAttrModel.getKey());
                    propertyModel.setPropertyName(rearAttrModel.getNewTitle());
                    JSONObject propValue = new JSONObject();
                    propValue.put("fileId", repositoryModelId);
                    propValue.put("shapeId", "");
                    propValue.put("shapeText", "");
                    propValue.put("attrId", rearAttrModel.getKey());
                    propValue.put("relationFileId", new JSONArray());
                    propValue.put("relationShapeId", "");
                    propValue.put("relationShapeText", "");
                    propValue.put("groupPath", "");
                    List<PALRepositoryModel> repositoryModels = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsIdAndMethodId(wsId, "process.epc");
                    repositoryModels = repositoryModels.stream().filter(model -> leadOrRearObj.getString("text").equals(model.getName())).collect(Collectors.toList());
                    if (repositoryModels.size() > 0) {
                        propValue.getJSONArray("relationFileId").add(repositoryModels.get(0).getId());
                    }
                    propertyModel.setPropertyValue(propValue.toString());
                    propertyModel.setOrderIndex(0);
                    propertyDao.insert(propertyModel);
                    removeKey.add(key);
                    removeKey.add(shapeId);
                    LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u540e\u7f6e\u6d41\u7a0b\u8fdb\u884c\u5904\u7406\u5173\u8054\uff0c\u540e\u7f6e\u5c5e\u6027\u5185\u5bb9[" + leadOrRearObj.getString("text") + "]", fullLogFile);
                    break;
                }
            }
        }

        // Removal happens after the loops, so the key set is not changed while it is being
        // iterated.
        removeKey.stream().forEach(key -> elements.remove(key));

        LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u524d\u7f6e\u6d41\u7a0b/\u540e\u7f6e\u6d41\u7a0b\u8fdb\u884c\u5904\u7406\u5173\u8054", simpleLogFile, fullLogFile);
    }

    /**
     * Links activity shapes to IT system shapes. For each occurrence of the model, the linked
     * definitions that match the "OT_APPL_SYS_TYPE-ST_APPL_SYS_TYPE" mapping give a set of system
     * names. Each name found in itShapeMap, which also holds aliases, becomes an
     * information_systems relation to that IT shape. Unknown names are logged as warnings. All
     * relations are written in one batch.
     */
    private void handleProcessAttrItSystemRelation(String wsId, Map<String, String> idRelationMap, String repositoryModelId, JSONObject elements, ModelModel arisModel, Map<String, List<ObjOccModel>> modelObjOccMap, Map<String, ObjDefModel> objDefMap, Map<String, Set<String>> objDefLinkerMap, Map<String, JSONObject> itShapeMap) {
        LogUtil.appendLog("[\u5f00\u59cb]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u5f62\u72b6\u4e0e\u4fe1\u606f\u7cfb\u7edf\u8fdb\u884c\u5173\u8054", simpleLogFile, fullLogFile);
        Map<String, ObjDefMappingModel> objDefMappingMap = ModelMappingAPIManager.getInstance().getObjDefMappingMap();
        ObjDefMappingModel objDefMappingModel = objDefMappingMap.get("OT_APPL_SYS_TYPE-ST_APPL_SYS_TYPE");
        List<ObjOccModel> objOccModels = modelObjOccMap.get(arisModel.getId());

        Map<String, Set<String>> shapeRelationItMap = new HashMap<>();
        for (ObjOccModel objOccModel : objOccModels) {
            String objDefId = objOccModel.getDefId();
            // Definition ids linked to this occurrence's definition. Links are taken per
            // definition, so every occurrence of the same definition gets the same systems.
            Set<String> toObjDefIds = objDefLinkerMap.get(objDefId);
            if (toObjDefIds == null || toObjDefIds.size() == 0) {
                continue;
            }
            Set<String> shapeRelationItObjDefNames = new HashSet<>();
            for (String toObjDefId : toObjDefIds) {
                ObjDefModel objDefModel = objDefMap.get(toObjDefId);
                // Names are collected rather than ids, because itShapeMap is keyed by shape text.
                if (objDefModel.getSymbolNum().equals(objDefMappingModel.getSymbolNum()) && objDefModel.getTypeNum().equals(objDefMappingModel.getTypeNum())) {
                    shapeRelationItObjDefNames.add(objDefModel.getName());
                }
            }
            // Only shapes still in the element set are linked. An occurrence that produced no
            // shape maps to null, and one whose shape was removed maps to a missing key; both are
            // skipped.
            if (shapeRelationItObjDefNames.size() > 0 && elements.containsKey(idRelationMap.get(objOccModel.getId()))) {
                shapeRelationItMap.put(idRelationMap.get(objOccModel.getId()), shapeRelationItObjDefNames);
            }
        }

        List<DesignerShapeRelationModel> relationList = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : shapeRelationItMap.entrySet()) {
            String shapeId = entry.getKey();
            Set<String> itShapeNames = entry.getValue();
            for (String itShapeName : itShapeNames) {
                // Lookup is by name, so two IT shapes with the same text resolve to whichever was
                // stored last.
                if (itShapeMap.containsKey(itShapeName)) {
                    DesignerShapeRelationModel m = new DesignerShapeRelationModel();
                    m.setId(UUIDGener.getUUID());
                    m.setFileId(repositoryModelId);
                    m.setShapeId(shapeId);
                    m.setShapeText(elements.getJSONObject(shapeId).getString("text"));
                    m.setRelationFileId(itShapeMap.get(itShapeName).getString("plId"));
                    m.setRelationShapeId(itShapeMap.get(itShapeName).getString("shapeId"));
                    m.setRelationShapeText(itShapeMap.get(itShapeName).getString("shapeName"));
                    m.setAttrId("information_systems");
                    relationList.add(m);
                } else {
                    LogUtil.appendLog("[\u8b66\u544a]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u4e2d\u7684\u6d3b\u52a8\u8282\u70b9[" + elements.getJSONObject(shapeId).getString("text") + "]\u672a\u627e\u5230IT\u7cfb\u7edf[" + itShapeName + "]", simpleLogFile, fullLogFile, warnLogFile);
                }
            }
        }
        // When no relation was built, nothing is written and the completion line is not logged.
        if (relationList.size() > 0) {
            DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
            relationList.stream().forEach(item -> LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u4e2d\u7684\u6d3b\u52a8\u8282\u70b9[" + item.getShapeText() + "]\u5173\u8054IT\u7cfb\u7edf[" + item.getRelationShapeText() + "]", simpleLogFile, fullLogFile));
            relationDao.barchInsert(relationList);
            LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u5f62\u72b6\u4e0e\u4fe1\u606f\u7cfb\u7edf\u8fdb\u884c\u5173\u8054", simpleLogFile, fullLogFile);
        }
    }

    /**
     * Writes role relations and clears role shapes from the diagram. Each PAL shape whose ARIS
     * occurrence has an entry in arisFunIdRelationPalRoleMap gets a "role" relation to the
     * matching shape in the role diagram roleMdoelId. Then every role shape, connected or not, is
     * removed together with the linkers that touch it. The relations are written in one batch
     * before the removal.
     */
    private void handleProcessAttrRoleRelation(String wsId, String repositoryModelId, Map<String, String> arisFunIdRelationPalRoleMap, Map<String, String> palShapeIdRelationArisOccIdMap, JSONObject elements, ModelModel arisModel, Map<String, List<ObjOccModel>> modelObjOccMap, Map<String, ObjDefModel> objDefMap, String roleMdoelId, Map<String, String> palRoleIdRelationNameMap) throws AWSException {

        LogUtil.appendLog("[\u5f00\u59cb]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u89d2\u8272\u4e0e\u5f62\u72b6\u8fdb\u884c\u5173\u8054\uff0c\u5e76\u5220\u9664\u6d41\u7a0b\u56fe\u4e0a\u591a\u4f59\u7684\u89d2\u8272\u548c\u8fde\u7ebf", simpleLogFile, fullLogFile);
        Map<String, ObjDefMappingModel> objDefMappingMap = ModelMappingAPIManager.getInstance().getObjDefMappingMap();
        ObjDefMappingModel objDefMappingModel = objDefMappingMap.get("OT_PERS_TYPE-ST_EMPL_TYPE");
        List<ObjOccModel> objOccModels = modelObjOccMap.get(arisModel.getId());

        List<String> removeKey = new ArrayList<>();

        List<DesignerShapeRelationModel> relationList = new ArrayList<>();
        Map<String, String> roleRelationShapeIdMap = new HashMap<>();
        // Only shapes created from activities that a role connection points to have an entry; the
        // relation's shape text comes from the current element set.
        for (Map.Entry<String, String> entry : palShapeIdRelationArisOccIdMap.entrySet()) {
            String shapeId = entry.getKey();
            String arisShapeId = entry.getValue();
            if (arisFunIdRelationPalRoleMap.containsKey(arisShapeId)) {
                String roleShapeId = arisFunIdRelationPalRoleMap.get(arisShapeId);

                DesignerShapeRelationModel m = new DesignerShapeRelationModel();
                m.setId(UUIDGener.getUUID());
                m.setFileId(repositoryModelId);
                m.setShapeId(shapeId);
                m.setShapeText(elements.getJSONObject(shapeId).getString("text"));
                m.setRelationFileId(roleMdoelId);
                m.setRelationShapeId(roleShapeId);
                m.setRelationShapeText(palRoleIdRelationNameMap.get(roleShapeId));
                m.setAttrId("role");
                relationList.add(m);
            }
        }

        Set<String> roleIdSet = new HashSet<>();
        // Role shapes are recognised by the shape name "role" and collected first, so each linker
        // can be tested against the set.
        for (String key : elements.keySet()) {
            JSONObject tempShapeObj = elements.getJSONObject(key);
            if ("role".equals(tempShapeObj.getString("name"))) {
                roleIdSet.add(key);
            }
        }
        for (String key : elements.keySet()) {
            JSONObject tempShapeObj = elements.getJSONObject(key);
            if (!"linker".equals(tempShapeObj.getString("name"))) {
                continue;
            }
            String text = "";
            // A linker touching a role is queued together with that role. The from end is checked
            // first, so a linker between two roles queues only its source role here.
            if (roleIdSet.contains(tempShapeObj.getJSONObject("from").getString("id"))) {
                text = elements.getJSONObject(tempShapeObj.getJSONObject("from").getString("id")).getString("text");
                removeKey.add(key);
                removeKey.add(tempShapeObj.getJSONObject("from").getString("id"));
                LogUtil.appendLog("[\u5b8c\u6210]\u5220\u9664PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u89d2\u8272\u5f62\u72b6[" + text + "]\u548c\u5176\u8fde\u7ebf", fullLogFile);
            } else if (roleIdSet.contains(tempShapeObj.getJSONObject("to").getString("id"))) {
                text = elements.getJSONObject(tempShapeObj.getJSONObject("to").getString("id")).getString("text");
                removeKey.add(key);
                removeKey.add(tempShapeObj.getJSONObject("to").getString("id"));
                LogUtil.appendLog("[\u5b8c\u6210]\u5220\u9664PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u89d2\u8272\u5f62\u72b6[" + text + "]\u548c\u5176\u8fde\u7ebf", fullLogFile);
            }
        }
        // Role shapes not already queued through a linker are queued as well, so no role shape
        // stays on the process diagram.
        for (String key : elements.keySet()) {
            JSONObject tempShapeObj = elements.getJSONObject(key);
            if ("role".equals(tempShapeObj.getString("name")) && !removeKey.contains(tempShapeObj.getString("id"))) {
                removeKey.add(key);
                LogUtil.appendLog("[\u5b8c\u6210]\u5220\u9664PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u89d2\u8272\u5f62\u72b6[" + tempShapeObj.getString("text") + "]\uff0c\u8be5\u89d2\u8272\u65e0\u8fde\u7ebf\u8fde\u63a5\u5230\u6d3b\u52a8\uff08\u89d2\u8272\u56fe\u4e2d\u5df2\u5305\u542b\u8be5\u89d2\u8272\u56fe\u6807\uff09", fullLogFile);
                continue;
            }
        }
        // Relations are written only when at least one exists.
        if (relationList.size() > 0) {
            DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
            relationList.stream().forEach(item -> LogUtil.appendLog("[\u5b8c\u6210]\u4fdd\u5b58PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u4e2d\u7684\u6d3b\u52a8\u8282\u70b9[" + item.getShapeText() + "]\u5173\u8054\u5f53\u524d\u6d41\u7a0b\u4e0b\u89d2\u8272[" + item.getRelationShapeText() + "]"));
            relationDao.barchInsert(relationList);
        }
        // Removal is deferred until after iteration, for the same reason as in the other stages.
        removeKey.stream().forEach(key -> elements.remove(key));
        LogUtil.appendLog("[\u5b8c\u6210]\u5220\u9664PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u7684\u76f8\u5173\u89d2\u8272\u5f62\u72b6\u548c\u5176\u8fde\u7ebf", simpleLogFile, fullLogFile);
        LogUtil.appendLog("[\u5b8c\u6210]PAL\u8fc7\u7a0b\u94fe\u56fe[" + arisModel.getName() + "]\u76f8\u5173\u89d2\u8272\u4e0e\u5f62\u72b6\u8fdb\u884c\u5173\u8054\uff0c\u5e76\u5220\u9664\u6d41\u7a0b\u56fe\u4e0a\u591a\u4f59\u7684\u89d2\u8272\u548c\u8fde\u7ebf", simpleLogFile, fullLogFile);
    }

    /**
     * Grows the page so that the largest shape x and the largest shape y, each plus a margin of
     * 150, fit inside it; the page never shrinks. With a largest x of 1200, a page width of 1000
     * becomes 1350, while a page width of 1500 stays 1500. Only top-left positions are used, so
     * shape width and height are not added.
     */
    private void setDiagramHeightWidth(JSONObject definition, JSONObject elements) {
        JSONObject maxHW = getMaxPositionXY(elements);
        int maxX = maxHW.getInteger("maxX") + 150;
        int maxH = maxHW.getInteger("maxY") + 150;

        // The page must already carry a width and a height; unboxing a missing value would throw.
        JSONObject page = definition.getJSONObject("page");
        int pageW = page.getInteger("width");
        int pageH = page.getInteger("height");
        page.put("width", pageW > maxX ? pageW : maxX);
        page.put("height", pageH > maxH ? pageH : maxH);

        definition.put("page", page);
    }

    /**
     * Returns the largest x and the largest y over all non-linker shapes, taken separately, so
     * they may come from different shapes. Both start at -99999, so with no shapes the page keeps
     * its size. Every shape must have integer x and y values in its props.
     */
    private JSONObject getMaxPositionXY(JSONObject elements) {
        int maxX = -99999, maxY = -99999;

        Iterator<String> it = elements.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject shape = elements.getJSONObject(key);
            String shapeName = shape.getString("name");
            if ("linker".equals(shapeName)) {
                continue;
            }
            JSONObject props = shape.getJSONObject("props");
            int x = props.getInteger("x");
            int y = props.getInteger("y");
            maxX = maxX < x ? x : maxX;
            maxY = maxY < y ? y : maxY;
        }
        JSONObject result = new JSONObject();
        result.put("maxX", maxX);
        result.put("maxY", maxY);
        return result;
    }


    /**
     * Lays the shapes out in rows of shapeRowCount and renews their attribute ids.
     *
     * @param elements
     * @param shapeRowCount
     * @return
     */
    private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount) {
        JSONArray result = new JSONArray();

        // Places shapes on a grid of 160 by 200 cells that starts 100 from the top-left edge. With
        // shapeRowCount 6, shapes 1 to 6 share the first row. For shape 7 the count reaches 7,
        // which is 0 modulo 7, so the count restarts at 1, x returns to 100 and y moves down by
        // 90.
        int zindex = 0;
        int initX = 0, initY = 0;
        int pageEdge = 100;
        int count = 0;
        initX += pageEdge;
        initY += pageEdge;
        for (int i = 0; i < elements.size(); i++) {
            JSONObject shape = elements.getJSONObject(i);
            count++;
            if (count % (shapeRowCount + 1) == 0) {
                count = 1;
                initY += 90;
                initX = 0;
                initX = pageEdge + initX;
            }
            zindex++;

            // dataAttributes is parsed again from its text, giving the shape its own copy. Each
            // group then gets a fresh object id, so copies of one template do not share group ids.
            if (shape.containsKey("dataAttributes")) {
                JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
                for (int index = 0; index < dataAttributes.size(); index++) {
                    dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
                }
                shape.put("dataAttributes", dataAttributes);
            }
            // A missing width or height counts as 0 through validateJson, which centres the shape
            // point in its cell.
            int totalWidth = 160, totalHeight = 200, x = 0, y = 0;
            int w = validateJson(shape.getJSONObject("props").getInteger("w"));
            int h = validateJson(shape.getJSONObject("props").getInteger("h"));

            // Centres the shape horizontally in its cell. With w 100 the left gap is 30, so the
            // first shape gets x 130 and the next cell starts at 260. A shape wider than 160 gives
            // a negative gap.
            int leftBlankWidth = (totalWidth - w) / 2;
            int topBlankHeight = (totalHeight - h) / 2;
            x = initX + leftBlankWidth;
            initX = x + w + leftBlankWidth;

            // Centres the shape vertically. With h 60 the top gap is 70, so the first row sits at
            // y 170 and the second row at 260.
            y = initY + topBlankHeight;
            JSONObject props = shape.getJSONObject("props");
            props.put("x", x);
            props.put("y", y);
            props.put("zindex", zindex);
            shape.put("props", props);
            result.add(shape);
        }
        return result;
    }

    /**
     * Builds the role diagram for one ARIS model and returns its id, or null when the model has no
     * role occurrence. Role occurrences are grouped by name, so roles sharing a name become one
     * PAL role shape, and unconnected roles get a shape too. Connections from roles inside this
     * model map each target activity occurrence to its role's PAL shape id. A new org.role diagram
     * named after the ARIS model is inserted under parentId and filled with the role shapes, six
     * per row. It is completed with default attributes and with post_text positions from the
     * roles' linked models, then stored.
     */
    private String createRoleModelAndElements(PALRepository coeProcessLevel, String parentId, String wsId, PALRepositoryModel palModel, ModelModel arisModel, Map<String, List<ObjOccModel>> modelObjOccMap, Map<String, ObjDefModel> objDefMap, Map<String, ObjOccModel> objOccMap, Map<String, List<CxnOccModel>> cxnOccMap, Map<String, Set<String>> objDefLinkerMap, Map<String, String> arisFunIdRelationPalRoleMap, Map<String, Map<String, JSONObject>> methodAttrsMap, Map<String, String> palRoleIdRelationNameMap) {

        LogUtil.appendLog("[\u5f00\u59cb]\u521b\u5efa" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc") + "\u5bf9\u5e94\u7684" + I18nRes.findValue("com.evvalio.apps.coe.pal", "org.role"), simpleLogFile, fullLogFile);

        List<ObjOccModel> objOccModels = modelObjOccMap.get(arisModel.getId());
        // Role occurrences in the ARIS model
        List<ObjOccModel> roleObjOccModels = new ArrayList<>();
        for (ObjOccModel objOccModel : objOccModels) {
            ObjDefModel objDefModel = objDefMap.get(objOccModel.getDefId());
            // Roles are occurrences whose definition has the type OT_PERS_TYPE and the symbol
            // ST_EMPL_TYPE.
            if (objDefModel.getTypeNum().equals("OT_PERS_TYPE") && objDefModel.getSymbolNum().equals("ST_EMPL_TYPE")) {
                roleObjOccModels.add(objOccModel);
            }
        }
        // Without roles, no diagram is created and both output maps stay empty, so the role stage
        // in execute writes no relations.
        if (roleObjOccModels.size() == 0) {
            LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u65e0\u4efb\u4f55\u89d2\u8272\u6a21\u578b\uff0c\u5ffd\u7565\u89d2\u8272\u4e0e\u5c97\u4f4d\u5bfc\u5165", simpleLogFile, fullLogFile, warnLogFile);
            return null;
        }
        // Names of roles without any connection
        Set<String> noneRelationRole = new HashSet<>();

        // Connections of the roles inside this model
        List<CxnOccModel> roleCxnOccModels = new ArrayList<>();
        for (ObjOccModel roleOccModel : roleObjOccModels) {
            // A role occurrence with no connection list at all is remembered by name, so it still
            // gets a shape.
            List<CxnOccModel> list = cxnOccMap.get(roleOccModel.getId());
            if (list == null) {
                LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u89d2\u8272" + objDefMap.get(roleOccModel.getDefId()).getName() + "\u5c1a\u672a\u8fde\u63a5\u5230\u4efb\u4f55\u6d3b\u52a8\u4e0a\uff0c\u8be5\u89d2\u8272\u53ef\u80fd\u4e0d\u4e0e\u4efb\u4f55\u6d41\u7a0b\u6d3b\u52a8\u76f8\u5173\u8054", simpleLogFile, fullLogFile, warnLogFile);
                noneRelationRole.add(objDefMap.get(roleOccModel.getDefId()).getName());
                continue;
            }
            for (CxnOccModel cxnOccModel : list) {
                // Only connections belonging to the current ARIS model are used; connections
                // recorded for other models are ignored.
                if (cxnOccModel.getModelId().equals(arisModel.getId())) {
                    roleCxnOccModels.add(cxnOccModel);
                }
            }
        }
        // The diagram is still created in this case; only the activity-to-role map stays empty.
        if (roleCxnOccModels.size() == 0) {
            LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u65e0\u4efb\u4f55\u89d2\u8272\u6a21\u578b\u4e0e\u6d41\u7a0b\u6d3b\u52a8\u8fdb\u884c\u8fde\u63a5\uff0c\u8be5\u6d41\u7a0b\u4e0e\u5bf9\u5e94\u7684\u89d2\u8272\u56fe\u6ca1\u6709\u5173\u8054\u5173\u7cfb", simpleLogFile, fullLogFile, warnLogFile);
        }

        // Key: role name, value: occurrence ids of roles with that name
        Map<String, Set<String>> repeatRoleMap = new HashMap<>();

        // Key: ARIS activity id, value: connected role name
        Map<String, String> arisFunRelationRoleMap = new HashMap<>();

        for (CxnOccModel cxnOccModel : roleCxnOccModels) {
            // The connection's id is resolved through objOccMap as the role occurrence, and its
            // target id is taken as the activity occurrence.
            ObjOccModel occModel = objOccMap.get(cxnOccModel.getId());
            ObjDefModel objDefModel = objDefMap.get(occModel.getDefId());
            // If one activity is reached from several roles, the last connection processed decides
            // which role name it keeps.
            arisFunRelationRoleMap.put(cxnOccModel.getToId(), objDefModel.getName());
            String roleName = objDefModel.getName();
            if (!repeatRoleMap.containsKey(roleName)) {
                repeatRoleMap.put(roleName, new HashSet<>());
            }
            // Grouping by name merges role occurrences that have equal names into one entry.
            repeatRoleMap.get(roleName).add(occModel.getId());
        }

        // Unconnected roles are added with empty sets; a name that is already present keeps its
        // set.
        for (String roleName : noneRelationRole) {
            if (!repeatRoleMap.containsKey(roleName)) {
                repeatRoleMap.put(roleName, new HashSet<>());
            }
        }
        // Key: role name, value: PAL role shape id
        Map<String, String> roleNamePalIdMap = new HashMap<>();
        // One fresh PAL shape id is created per distinct role name and recorded in both
        // directions.
        for (String roleName : repeatRoleMap.keySet()) {
            String roleShapeId = UUIDGener.getObjectId();
            roleNamePalIdMap.put(roleName, roleShapeId);
            palRoleIdRelationNameMap.put(roleShapeId, roleName);
        }

        // Key: ARIS activity id, value: PAL role shape id
        for (Map.Entry<String, String> entry : arisFunRelationRoleMap.entrySet()) {
            // Every value resolves here, because each name put into arisFunRelationRoleMap was
            // also put into repeatRoleMap above.
            if (roleNamePalIdMap.containsKey(entry.getValue())) {
                arisFunIdRelationPalRoleMap.put(entry.getKey(), roleNamePalIdMap.get(entry.getValue()));
            }
        }

        // Key: role name, value: position names from the role's linked model
        Map<String, Set<String>> roleRelationPositonMap = new HashMap<>();
        for (ObjOccModel roleOccModel : roleObjOccModels) {
            ObjDefModel roleObjDefModel = objDefMap.get(roleOccModel.getDefId());
            // The whole linked model id text is used as a single key into modelObjOccMap. When
            // that finds nothing, the role gets a warning and no positions.
            String linkedModelIds = roleObjDefModel.getLinkedModelIds();
            if (UtilString.isEmpty(linkedModelIds)) {
                continue;
            }
            List<ObjOccModel> relationPositonList = modelObjOccMap.get(linkedModelIds);
            if (relationPositonList == null || relationPositonList.size() == 0) {
                LogUtil.appendLog("[\u8b66\u544a]ARIS\u6d41\u7a0b[" + arisModel.getName() + "]\u89d2\u8272[" + roleObjDefModel.getName() + "]\u89d2\u8272\u5b58\u5728\u5173\u8054\u7684\u89d2\u8272\u56fe[" + linkedModelIds + "]\uff0c\u4f46\u65e0\u6cd5\u67e5\u8be2\u5bf9\u5e94\u89d2\u8272\u56fe\u5185\u5bb9\uff0c\u5ffd\u7565\u8be5\u89d2\u8272\u7684\u5c97\u4f4d", simpleLogFile, fullLogFile, warnLogFile);
                continue;
            }
            for (ObjOccModel objOccModel : relationPositonList) {
                ObjDefModel positionDefModel = objDefMap.get(objOccModel.getDefId());
                // Positions are occurrences in the linked model whose definition has the type
                // OT_POS and the symbol ST_POS. Their names are collected per role name, so roles
                // with the same name share one set.
                if (positionDefModel.getTypeNum().equals("OT_POS") && positionDefModel.getSymbolNum().equals("ST_POS")) {
                    if (!roleRelationPositonMap.containsKey(roleObjDefModel.getName())) {
                        roleRelationPositonMap.put(roleObjDefModel.getName(), new HashSet<>());
                    }
                    roleRelationPositonMap.get(roleObjDefModel.getName()).add(positionDefModel.getName());
                }
            }
        }

        // Role diagram named after the ARIS model
        String id = UUIDGener.getUUID();
        // The diagram is placed after the folder's existing children, using their highest order
        // index plus one.
        int orderIndex = coeProcessLevel.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1;
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        // processList.toString() gives "[org.role, <PAL diagram id>]", and this text is passed to
        // the record builder.
        List<String> processList = new ArrayList<>();
        processList.add(0, "org.role");
        processList.add(1, palModel.getId());
        PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, UUIDGener.getUUID(), wsId, arisModel.getName(),
                "", orderIndex, parentId, "org", true, 1, id, false, "org.role", "0",
                1, null, null, uc.getUID(), uc.getUID(), nowTime, null, processList.toString(), null,
                null, null, null, null, null, null, -1);
        // The record is inserted before its definition is stored. Each import of a model with
        // roles inserts a new role diagram.
        coeProcessLevel.insert(model);
        // Permissions for the new diagram are set through the cooperation manager, using the
        // folder id and the diagram's version id.
        CoeCooperationAPIManager.getInstance().updateCooperationTeamAndRolePerm(uc, "\u8fc1\u79fb\u5bfc\u5165", parentId, model.getVersionId());
        LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efa\u4e0eARIS\u6d41\u7a0b\u540c\u540d\u7684\u89d2\u8272\u56fe[" + arisModel.getName() + "][" + model.getId() + "]", simpleLogFile, fullLogFile);

        // When no version 0 definition exists, a fresh one is built with history creation turned
        // off.
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(model.getId(), 0);
        if (baseModel == null) {
            baseModel = CoeDesignerUtil.createModel(model.getId(), 0);
            baseModel.setCreateHistory(false);
        }
        baseModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String define = baseModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        JSONObject elements = definition.getJSONObject("elements");
        Map<String, ObjDefMappingModel> objDefMappingMap = ModelMappingAPIManager.getInstance().getObjDefMappingMap();
        // The role shape template comes from the same mapping key whose type and symbol identify
        // role occurrences.
        ObjDefMappingModel objDefMappingModel = objDefMappingMap.get("OT_PERS_TYPE-ST_EMPL_TYPE");
        String shapeMethodId = objDefMappingModel.getShapeMethod();
        String shapeType = objDefMappingModel.getShapeType();
        JSONObject shapeDefine = com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil.getProcessShapeDefinitionByName(shapeMethodId, shapeType);
        JSONArray shapes = new JSONArray();
        for (Map.Entry<String, String> entry : roleNamePalIdMap.entrySet()) {
            String shapeText = entry.getKey();
            String shapeId = entry.getValue();
            // Each role gets a parsed copy of the template with its own id and the role name as
            // text.
            JSONObject newShape = JSONObject.parseObject(shapeDefine.toString());
            newShape.put("id", shapeId);
            newShape.put("text", shapeText);
            shapes.add(newShape);
        }
        // Lays the shapes out six per row; the helper also renews the attribute group ids of each
        // copy.
        JSONArray newShapes = getMethodElementsJSONArray(shapes, 6);
        for (int i = 0; i < newShapes.size(); i++) {
            JSONObject shapeObj = newShapes.getJSONObject(i);
            elements.put(shapeObj.getString("id"), shapeObj);
            LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272[" + shapeObj.getString("text") + "]", simpleLogFile, fullLogFile);
        }
        // The count is taken from the whole element set, so any element already in the definition
        // is included.
        LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efaPAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272[" + elements.size() + "]\u4e2a", simpleLogFile, fullLogFile);
        // Completes the role shapes with default attributes looked up under the process diagram's
        // method id. This runs before post_text is filled, so a configured post_text entry is
        // present when the loop below looks for it.
        handleShapeDefaultAttr(wsId, palModel, elements, methodAttrsMap);
        LogUtil.appendLog("[\u5f00\u59cb]PAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272\u5173\u8054\u5c97\u4f4d\u5185\u5bb9\u5b8c\u5584", simpleLogFile, fullLogFile);
        for (String key : elements.keySet()) {
            JSONObject shape = elements.getJSONObject(key);
            if ("linker".equals(shape.getString("name"))) {
                continue;
            }
            String shapeText = shape.getString("text");
            // Roles without positions keep whatever post_text value they have and produce a
            // warning.
            if (!roleRelationPositonMap.containsKey(shapeText) || roleRelationPositonMap.get(shapeText).size() <= 0) {
                LogUtil.appendLog("[\u8b66\u544a]PAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272[" + shapeText + "]\u6ca1\u6709\u5c97\u4f4d\u76f8\u5173\u5185\u5bb9", simpleLogFile, fullLogFile, warnLogFile);
                continue;
            }

            Set<String> postText = roleRelationPositonMap.get(shapeText);
            List<String> list = new ArrayList<>(postText);
            Collections.sort(list);
            // Position names are sorted and comma-joined; for example, {"Clerk", "Auditor"} gives
            // "Auditor,Clerk".
            String postTextVal = StringUtils.join(list, ",");
            JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
            if (dataAttributes.isEmpty() || dataAttributes.size() <= 0) {
                continue;
            }
            for (Object attribute : dataAttributes) {
                JSONObject obj = (JSONObject) attribute;
                if (obj.containsKey("attributesJsonArray")) {
                    JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                    boolean flag = false;
                    // Every post_text entry in the group gets the value, and a group without one
                    // produces a warning for that group.
                    for (int i = 0; i < attributesJsonArray.size(); i++) {
                        if (attributesJsonArray.getJSONObject(i).containsKey("id")) {
                            String attrId = "post_text";
                            if (attrId.equals(attributesJsonArray.getJSONObject(i).getString("id"))) {
                                flag = true;
                                attributesJsonArray.getJSONObject(i).put("value", postTextVal);
                                LogUtil.appendLog("[\u5b8c\u6210]PAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272[" + shapeText + "]\u7684\u5c97\u4f4d\u5c5e\u6027\u503c\u4e3a[" + postTextVal + "]", fullLogFile);
                            }
                        }
                    }
                    if (!flag) {
                        LogUtil.appendLog("[\u8b66\u544a]PAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272[" + shapeText + "]\u6ca1\u6709\u5c97\u4f4d\u5c5e\u6027\u914d\u7f6e", simpleLogFile, fullLogFile, warnLogFile);
                    }
                }
            }
        }
        LogUtil.appendLog("[\u5b8c\u6210]PAL\u89d2\u8272\u56fe[" + arisModel.getName() + "]\u89d2\u8272\u5173\u8054\u5c97\u4f4d\u5185\u5bb9\u5b8c\u5584", simpleLogFile, fullLogFile);

        definition.put("elements", elements);
        setDiagramHeightWidth(definition, elements);
        baseModel.setDefinition(definition.toString());
        // The role diagram is stored before execute continues, so it exists even if a later stage
        // for the same model fails.
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
        LogUtil.appendLog("[\u5b8c\u6210]\u521b\u5efa" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc") + "\u5bf9\u5e94\u7684" + I18nRes.findValue("com.evvalio.apps.coe.pal", "org.role"), simpleLogFile, fullLogFile);
        return id;

    }

    /**
     * Returns 0 for a missing value.
     *
     * @param index
     * @return
     */
    private int validateJson(Integer index) {
        return index == null ? 0 : index.intValue();
    }

    /**
     * Inner bend points of a linker, without its end points.
     *
     * @param positionModels
     * @return
     */
    private Object getLinkerPoints(List<PositionModel> positionModels) {
        JSONArray result = new JSONArray();
        // Two points or fewer give an empty array, and four points give the two in the middle.
        if (positionModels.size() > 2) {
            for (int i = 1; i < positionModels.size() - 1; i++) {
                JSONObject obj = new JSONObject();
                obj.put("x", positionModels.get(i).getX());
                obj.put("y", positionModels.get(i).getY());
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Angle of a linker end.
     *
     * @param positionModels
     * @return
     */
    private double getLinkerAngle(List<PositionModel> positionModels, String type) {
        // Fewer than two points print a console message and give 0.0.
        if (positionModels.size() < 2) {
            System.out.println("\u51fa\u9519\u4e86");
            return 0.0;
        } else if (positionModels.size() == 2) {
            // Equal x values mean a vertical segment. The sign of the y difference picks one of
            // two constants, and the to end gets the other one. From (0, 100) to (0, 0), the from
            // end gets 1.5707963267948968 and the to end gets 4.71238898038469.
            if (positionModels.get(0).getX() == positionModels.get(1).getX()) {
                if ("from".equals(type)) {
                    return positionModels.get(0).getY() - positionModels.get(1).getY() > 0 ? 1.5707963267948968 : 4.71238898038469;
                } else {
                    return positionModels.get(0).getY() - positionModels.get(1).getY() > 0 ? 4.71238898038469 : 1.5707963267948968;
                }
            }
            // Every other two-point segment, diagonal ones included, is judged by x alone. From
            // (100, 0) to (0, 50), the from end gets 0 and the to end gets 3.141592653589793.
            if ("from".equals(type)) {
                return positionModels.get(0).getX() - positionModels.get(1).getX() > 0 ? 0 : 3.141592653589793;
            } else {
                return positionModels.get(0).getX() - positionModels.get(1).getX() > 0 ? 3.141592653589793 : 0;
            }
        } else {
            // Use the first or last segment of the polyline
            List<PositionModel> list = new ArrayList();
            // With three or more points, the from end takes its angle from the first segment and
            // the to end from the last segment, through one recursive call on a two-point list.
            if ("from".equals(type)) {
                list.add(new PositionModel(positionModels.get(0).getX(), positionModels.get(0).getY()));
                list.add(new PositionModel(positionModels.get(1).getX(), positionModels.get(1).getY()));
            } else {
                list.add(new PositionModel(positionModels.get(positionModels.size() - 2).getX(), positionModels.get(positionModels.size() - 2).getY()));
                list.add(new PositionModel(positionModels.get(positionModels.size() - 1).getX(), positionModels.get(positionModels.size() - 1).getY()));
            }
            return getLinkerAngle(list, type);
        }
    }

    /**
     * Builds an attribute entry from a configured definition. ref, readonly, scope, id, type,
     * groupPath and key are copied, title is stored as name, and value is always empty. A missing
     * readonly flag becomes false.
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
        JSONObject object2 = new JSONObject();
        object2.put("ref", ref);
        object2.put("readonly", readonly);
        object2.put("scope", scope);
        object2.put("name", attrName);
        object2.put("id", attrId);
        object2.put("type", type);
        object2.put("groupPath", groupPath);
        object2.put("key", attrKey);
        object2.put("value", "");
        return object2;
    }

    /**
     * Orders repository models by level, then by order index, both ascending. A null level or a
     * null index throws when compareTo is applied to it.
     */
    private class Comparator1 implements Comparator<PALRepositoryModel> {

        @Override
        public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {

            Integer level1 = model1.getLevel();
            Integer level2 = model2.getLevel();
            int result = level1.compareTo(level2);
            if (result == 0) {
                Integer index1 = model1.getOrderIndex();
                Integer index2 = model2.getOrderIndex();
                result = index1.compareTo(index2);
            }
            return result;
        }
    }
}
