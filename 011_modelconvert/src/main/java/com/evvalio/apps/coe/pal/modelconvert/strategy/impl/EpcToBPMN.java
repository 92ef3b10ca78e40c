/*
 * Copies a stored EPC process model into a new BPMN model placed next to it in the same workspace.
 * For each model it inserts a repository row, rebuilds the diagram JSON, copies custom attributes
 * whose configs match, and copies attachments; each call then writes a history record. To rebuild
 * the diagram it turns each EPC shape's center a quarter turn into BPMN coordinates, spaces the
 * shapes along the flow, rebuilds the linkers, and adds start and end events. It then removes the
 * EPC event nodes and reroutes every linker that touched them. The EPC_BPMN id mapping is cleared
 * when each diagram starts and filled by the shape step, and the spacing, linker and attachment
 * steps read it. A one-entry zindex map is passed through every step that creates an element, so
 * stacking order follows creation order.
 */
package com.evvalio.apps.coe.pal.modelconvert.strategy.impl;

import com.evvalio.apps.coe.pal.modelconvert.cache.ConvertShapeIdMapping;
import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.dao.HistoryRecordDao;
import com.evvalio.apps.coe.pal.modelconvert.dao.HistoryRecordDetailDao;
import com.evvalio.apps.coe.pal.modelconvert.model.EventNode;
import com.evvalio.apps.coe.pal.modelconvert.model.HistoryRecord;
import com.evvalio.apps.coe.pal.modelconvert.model.HistoryRecordDetail;
import com.evvalio.apps.coe.pal.modelconvert.model.LinkerAdapter;
import com.evvalio.apps.coe.pal.modelconvert.model.Position;
import com.evvalio.apps.coe.pal.modelconvert.strategy.ModelConvertStrategy;
import com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.DataAttributeContext;
import com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.DataAttributeStrategy;
import com.evvalio.apps.coe.pal.modelconvert.util.ConvertUtil;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Strategy for the EPC-to-BPMN conversion. It has one constant and no instance fields, so each
 * conversion keeps its state in locals, the shared id mapping and the stored rows.
 */
public class EpcToBPMN implements ModelConvertStrategy {

    // BPMN连接线的默认定义
    private static final String BPMN_LINKER_DEFAULT = "{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}";

    // Conversions share the static shape id map of ConvertShapeIdMapping, so this one instance
    // runs them one at a time (modelConvertBatch too).
    @Override
    public synchronized String modelConvert(UserContext uc, Map<String, Object> param) {
        // Every parameter arrives as a string in the map. repositoryId names the EPC model to
        // copy, and that model's row supplies the parent, workspace, level and security level of
        // the new model.
        String epcModelId = (String) param.get("repositoryId");    // EPC模型ID
        String sourceMethod = (String) param.get("sourceMethod");
        String targetMethod = (String) param.get("targetMethod");
        // Boolean.parseBoolean gives false for a null or any text other than "true" in any letter
        // case, so the copy-name suffix below is added only when the caller sends true.
        boolean duplicateName = Boolean.parseBoolean((String) param.get("duplicateName"));
        // 创建BPMN模型实例对象
        PALRepository repository = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        PALRepositoryModelImpl epcRepositoryModel = (PALRepositoryModelImpl) repository.getInstance(epcModelId);

        // Two fresh ids are created. The model id is passed to createPALRepositoryModel both as
        // the first argument and again later in the argument list; the RID is a separate value.
        String bpmnModelId = UUIDGener.getUUID(); // 模型ID
        String plRid = UUIDGener.getUUID(); // 模型RID
        String parentId = epcRepositoryModel.getParentId(); // 原EPC模型的父级ID
        String wsId = epcRepositoryModel.getWsId(); // 工作区ID
        // The category is the text before the first dot of targetMethod, so "a.b" gives "a". A
        // value with no dot makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException before anything is written.
        String methodCategory = targetMethod.substring(0, targetMethod.indexOf(".")); // 建模方法分类
        // The current highest sibling order index plus one places the new model after all existing
        // children of the same parent in this workspace. For example, siblings numbered 1 to 4
        // give the copy 5.
        int orderIndex = repository.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1; // 排序号
        java.sql.Timestamp nowTime = new java.sql.Timestamp(System.currentTimeMillis()); // 当前时间
        String repositoryName = epcRepositoryModel.getName(); // 模型名称
        PALRepositoryModelImpl repositoryModel = CoeProcessLevelUtil.createPALRepositoryModel(bpmnModelId, plRid, wsId,
                repositoryName, "", orderIndex, parentId, methodCategory, true, 1,
                bpmnModelId, false, targetMethod, "0", epcRepositoryModel.getLevel(), null, null,
                uc.getUID(), uc.getUID(), nowTime, null, null, null, null, null, null, null,
                null, null, epcRepositoryModel.getSecurityLevel()); // 过程分级模型对象

        // The suffix uses the convert count read before updateConvertCount runs. With a stored
        // count of 2, a model named X becomes X副本_2, and the next conversion of the same model
        // sees the updated count.
        if(duplicateName) {
            int count = epcRepositoryModel.getConvertCount();
            String suffix = "副本_" + count;
            repositoryName = repositoryName + suffix;
            repositoryModel.setName(repositoryName);
        }
        // The count update and the insert run before any diagram work. If a later step throws, the
        // new repository row and the changed count stay stored.
        repository.updateConvertCount(epcRepositoryModel.getId()); // 更新转换次数
        // The order of the three steps below matters. The diagram step fills the shared id
        // mapping, and the attachment step reads it to hang shape files on the new shape ids.
        repository.insert(repositoryModel);

        // 0. 将EPC转换后的数据填充到BPMN定义中
        handleEPCToBPMN(epcModelId, bpmnModelId, targetMethod);

        // 1. 根据建模方法配置信息, 将需要转换的自定义属性和值进行复制
        handleDataAttribute(epcModelId, bpmnModelId, wsId, sourceMethod, targetMethod);

        // 2. 将EPC模型下的附件复制到BPMN模型下
        handleRepositoryModelAttachment(uc, epcModelId, bpmnModelId);

        // 3. 日志记录
        String historyId = UUIDGener.getUUID();
        // One history record is written per call under a fresh id, and the single detail row below
        // points back to it.
        HistoryRecord historyRecord = new HistoryRecord();
        historyRecord.setId(historyId);
        historyRecord.setWsId(wsId);
        historyRecord.setSourceMethod(sourceMethod);
        historyRecord.setTargetMethod(targetMethod);
        historyRecord.setOperator(uc.getUID());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The current time is formatted to whole seconds and parsed back, which drops the
        // milliseconds, so the stored operation time is exact to the second.
        java.sql.Timestamp nowTimeStamp = UtilDate.parseTsFromDateTime(dateFormat.format(new Date()));
        historyRecord.setOperationTime(nowTimeStamp);
        HistoryRecordDao historyRecordDao = new HistoryRecordDao();
        historyRecordDao.insert(historyRecord);

        HistoryRecordDetail recordDetail = new HistoryRecordDetail();
        recordDetail.setId(UUIDGener.getUUID());
        recordDetail.setHistoryRecordId(historyId);
        // The detail row names the source EPC model, not the new BPMN model. The name is read from
        // the row loaded at the start, before any rename.
        recordDetail.setRepositoryId(epcRepositoryModel.getId());
        recordDetail.setRepositoryName(epcRepositoryModel.getName());

        HistoryRecordDetailDao detailDao = new HistoryRecordDetailDao();
        detailDao.insert(recordDetail);

        // The caller always receives null. The results exist only as the stored repository,
        // definition, attribute, attachment and history rows.
        return null;
    }

    /**
     * Runs the same per-model steps as modelConvert for each listed id in turn. It then writes one
     * shared history record with one detail row per source model, instead of one record per model.
     */
    @Override
    public synchronized String modelConvertBatch(UserContext uc, Map<String, Object> param) {
        String repositoryIdListStr = (String) param.get("repositoryIdList");
        // Ids are joined with '#'. For example, "id1#id2" gives two conversions run in list order,
        // each with its own fresh ids and its own id-mapping reset inside handleEPCToBPMN.
        String[] repositoryIdList = repositoryIdListStr.split("#");
        String sourceMethod = (String) param.get("sourceMethod");
        String targetMethod = (String) param.get("targetMethod");
        boolean duplicateName = Boolean.parseBoolean((String) param.get("duplicateName"));
        PALRepository repositoryDao = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        // Every iteration overwrites wsId, so the history record carries the workspace of the last
        // model in the list.
        String wsId = "";
        for(String repositoryId : repositoryIdList) {
            PALRepositoryModelImpl sourceRepositoryModel = (PALRepositoryModelImpl)repositoryDao.getInstance(repositoryId);

            String newRepositoryId = UUIDGener.getUUID(); // 模型ID
            String plRid = UUIDGener.getUUID(); // 模型RID
            String parentId = sourceRepositoryModel.getParentId(); // 原EPC模型的父级ID
            wsId = sourceRepositoryModel.getWsId(); // 工作区ID
            String methodCategory = targetMethod.substring(0, targetMethod.indexOf(".")); // 建模方法分类
            // The maximum is read again after each insert. Two models with the same parent
            // converted in one batch therefore get consecutive order indexes, for example 5 and
            // then 6.
            int orderIndex = repositoryDao.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1; // 排序号
            java.sql.Timestamp nowTime = new java.sql.Timestamp(System.currentTimeMillis()); // 当前时间
            String repositoryName = sourceRepositoryModel.getName(); // 模型名称
            PALRepositoryModelImpl repositoryModel = CoeProcessLevelUtil.createPALRepositoryModel(newRepositoryId, plRid, wsId,
                    repositoryName, "", orderIndex, parentId, methodCategory, true, 1,
                    newRepositoryId, false, targetMethod, "0", sourceRepositoryModel.getLevel(), null, null,
                    uc.getUID(), uc.getUID(), nowTime, null, null, null, null, null, null, null,
                    null, null, sourceRepositoryModel.getSecurityLevel()); // 过程分级模型对象

            if(duplicateName) {
                // Same rule as in modelConvert: the suffix uses each source model's count from
                // before its own update in the next statement.
                int count = sourceRepositoryModel.getConvertCount();
                String suffix = "副本_" + count;
                repositoryName = repositoryName + suffix;
                repositoryModel.setName(repositoryName);
            }
            repositoryDao.updateConvertCount(sourceRepositoryModel.getId()); // 更新转换次数
            repositoryDao.insert(repositoryModel);

            // 0. 将EPC转换后的数据填充到BPMN定义中
            handleEPCToBPMN(repositoryId, newRepositoryId, targetMethod);

            // 1. 根据建模方法配置信息, 将需要转换的自定义属性和值进行复制
            handleDataAttribute(repositoryId, newRepositoryId, wsId, sourceMethod, targetMethod);

            // 2. 将EPC模型下的附件复制到BPMN模型下
            handleRepositoryModelAttachment(uc, repositoryId, newRepositoryId);
        }

        // 3. 日志记录
        String historyId = UUIDGener.getUUID();
        // All conversions in the list share this single history record. Its source and target
        // methods are the ones from the request, because every model in the batch uses them.
        HistoryRecord historyRecord = new HistoryRecord();
        historyRecord.setId(historyId);
        historyRecord.setWsId(wsId);
        historyRecord.setSourceMethod(sourceMethod);
        historyRecord.setTargetMethod(targetMethod);
        historyRecord.setOperator(uc.getUID());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.sql.Timestamp nowTimeStamp = UtilDate.parseTsFromDateTime(dateFormat.format(new Date()));
        historyRecord.setOperationTime(nowTimeStamp);
        HistoryRecordDao historyRecordDao = new HistoryRecordDao();
        historyRecordDao.insert(historyRecord);

        // Source models are loaded again here only to read their names for the detail rows. There
        // is one detail per listed id, kept in list order.
        List<HistoryRecordDetail> recordDetails = new ArrayList<>();
        for(String repositoryId : repositoryIdList) {
            HistoryRecordDetail recordDetail = new HistoryRecordDetail();
            PALRepositoryModelImpl sourceRepositoryModel = (PALRepositoryModelImpl)repositoryDao.getInstance(repositoryId);
            recordDetail.setId(UUIDGener.getUUID());
            recordDetail.setHistoryRecordId(historyId);
            recordDetail.setRepositoryId(repositoryId);
            recordDetail.setRepositoryName(sourceRepositoryModel.getName());
            recordDetails.add(recordDetail);
        }
        HistoryRecordDetailDao detailDao = new HistoryRecordDetailDao();
        // An SQLException from the batch insert is printed and not rethrown. The converted models
        // and the history record stay stored, and the method still returns null.
        try {
            detailDao.batchInsert(recordDetails);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    /**
     * 根据EPC定义JSON信息, 转换填充至BPMN定义下.
     * @param epcModelId EPC模型ID
     * @param bpmnModelId BPMN模型ID
     */
    private void handleEPCToBPMN(String epcModelId, String bpmnModelId, String targetMethod) {
        // The EPC diagram is read as one JSON text. "page" holds padding and size, and "elements"
        // maps each element id to an object that is a linker when its name is "linker" and a shape
        // otherwise.
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(epcModelId, 0);
        String definition = baseModel.getDefinition();
        JSONObject defineJsonObj =  JSONObject.parseObject(definition); // EPC画布JSON对象

        JSONObject epcPage = defineJsonObj.getJSONObject("page");
        // The padding is used only to place the start event. The page width drives the
        // quarter-turn rotation and becomes the BPMN page height.
        double epcPagePadding =  epcPage.getDoubleValue("padding"); // EPC画布边距
        int epcPageWidth =  epcPage.getIntValue("width"); // EPC画布宽度
        int epcPageHeight =  epcPage.getIntValue("height"); // EPC画布高度

        JSONObject elements =  defineJsonObj.getJSONObject("elements"); // 所有画布上的图形和连接线

        // Clearing the EPC_BPMN mapping first keeps ids from an earlier model out of this
        // conversion. The mapping is not cleared on exit, so the attachment step that runs after
        // this method can still read it.
        ConvertShapeIdMapping.getInstance().clear(ConvertType.EPC_BPMN);
        // One mutable counter is shared by every step below. Each new shape or linker takes the
        // current value as its zindex and stores value plus one, starting from 1.
        Map<String, Integer> zIndexMap = new HashMap<>();
        zIndexMap.put("zindex", 1);

        // ************************* 根据EPC的建模定义数据填充到BPMN建模定义下 ******************************
        JSONObject bpmnElements = new JSONObject();
        // 第一步：Shape转换, Linker不转换
        handleShapeConvert(elements, bpmnElements, zIndexMap, epcPageWidth, targetMethod);

        // 第二步: Shape使自身空出足够多的空间用于摆放Linker点
        double maxX = handleShapeSpace(elements, bpmnElements);

        // 第三步：Shape中是linker的连线是需要生成的线
        handleGenerateShapeLinker(elements, bpmnElements, zIndexMap, epcPageWidth);

        // 第四步: 处理事件节点, 开始节点和结束节点, 应用程序节点与事件节点的连线该为虚线, 不加箭头

        Map<String, EventNode> eventNodeMap = new HashMap<>();
        // For each EPC event node id, this holds the linkers attached to it in two groups: "from"
        // for linkers entering the event, keyed by their source, and "to" for linkers leaving it,
        // keyed by their target.
        Map<String, Map<String, List<LinkerAdapter>>> linkerAdapterMap = new HashMap<>();
        // Ids of shapes whose name is the one "procedure" maps to. A replacement linker that
        // starts at one of them is drawn dashed with no arrow head.
        List<String> annotationIds = new ArrayList<>();
        // This step must come before the event step. Its start and end linkers end on the first
        // and last event nodes, so handleEventNodeLinker treats them like any other event linker
        // and reroutes them past the removed events.
        handleStartAndEndNode(bpmnElements, zIndexMap, targetMethod, epcPagePadding, eventNodeMap, annotationIds);

        // 第五步: 将EPC流程上原始的事件节点和事件节点与其他图形的连接线都删除,
        // 并持有所有涉及事件节点的其他元素ID放入集合中, 并持有事件节点ID与其连接的Shape的ID, 存放到Map中.

        Set<String> toBeDeletes = new HashSet<>();
        // This step only collects ids to delete and adds new linkers under fresh ids. Nothing is
        // removed while its streams walk bpmnElements, and the removal happens in the loop after
        // it.
        handleEventNodeLinker(eventNodeMap, bpmnElements, linkerAdapterMap, toBeDeletes, annotationIds);

        // Removal waits until the scan has finished, because removing keys while iterating the
        // same key set would make that iteration fail. The containsKey check skips ids already
        // gone.
        toBeDeletes.stream().forEach(key -> {
            if(bpmnElements.containsKey(key)) {
                bpmnElements.remove(key);
            }
        });

        // Runs after deletion, so removed event nodes are not processed. Linkers pass through
        // unchanged because handleDefaultDataAttribute returns early for them.
        bpmnElements.keySet().forEach(key -> {
            JSONObject eleObj = bpmnElements.getJSONObject(key);
            handleDefaultDataAttribute(eleObj);
        });

        // A stored BPMN definition for the new model id is reused if one exists; otherwise a fresh
        // one is created. Only "elements" and the page size are replaced, so the other top-level
        // keys of that definition are kept.
        BPMNModel model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(bpmnModelId, 0);
        if(model == null) {
            model = CoeDesignerUtil.createBPMNModel(bpmnModelId, 0);
        }
        String bpmnDefinition = model.getDefinition();
        JSONObject bpmnDefineObj = JSONObject.parseObject(bpmnDefinition);
        bpmnDefineObj.put("elements", bpmnElements);

        JSONObject bpmnPage = bpmnDefineObj.getJSONObject("page");
        // Width is the largest moved shape x plus 500, or just 500 when no shape moved. Height is
        // the EPC width because the rotation sends EPC x in [0, width] to BPMN y = width - x in
        // the same range; for example, width 1000 gives height 1000.
        bpmnPage.put("width", maxX + 500);
        bpmnPage.put("height", epcPageWidth);

        bpmnDefineObj.put("page", bpmnPage);

        // ******************************* 填充完成后对BPMN定义数据进行版本类容替换 ********************************
        String define = JSONObject.toJSONString(bpmnDefineObj);
        // Each key of the schema mapping is replaced by its value as plain text across the whole
        // serialized definition, so it also changes any matching substring inside texts or ids.
        // Replacements run in the map's iteration order, and a later key can match text that an
        // earlier value added.
        Iterator<String> iterator = ConvertUtil.getSchemaShapeMapping().keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            define = define.replace(key, ConvertUtil.getSchemaShapeMapping().get(key));
        }
        CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
        // The text goes through two manager calls in turn, and each returns an object whose
        // "define" string replaces the working text. The same fixed id string and targetMethod are
        // passed to both calls; the second also receives the new model id.
        JSONObject object = manager.getBpmnDefinitionAndSort(define, "6f4e292c-1b90-4dd2-8c20-7da159cb20a5", targetMethod);
        define = object.getString("define");
        List<String> sortList = (List<String>)object.get("sort");

        JSONObject obj = manager.getCoeProcessShapeConfig(define, "6f4e292c-1b90-4dd2-8c20-7da159cb20a5", targetMethod, bpmnModelId);
        define = obj.getString("define");

        // Only the final text is stored. Nothing is written to the BPMN definition before this
        // point, so an exception in any earlier step leaves the stored definition as it was.
        model.setDefinition(define);

        // 保存模型定义
        CoeDesignerAPIManager.getInstance().storeDefinition(model);

    }

    /**
     * 版本之间文件类型数据信息复制、图形属性信息复制, 同数据管理字段.
     * @param sourceRepositoryId 源模型ID
     * @param targetRepositoryId 目标模型ID
     * @param wsId 工作区ID
     * @param sourceMethod 源建模方法版本
     * @param targetMethod 目标建模方法版本
     */
    private void handleDataAttribute(String sourceRepositoryId, String targetRepositoryId, String wsId, String sourceMethod, String targetMethod) {
        // A file attribute is copied only when the target method has a config entry with the same
        // attribute id and the same type. The copying itself is done by the strategy that
        // DataAttributeContext returns for that type.
        PALRepositoryAttributeDao fileAttrDao = new PALRepositoryAttributeDao();
        // 源建模方法文件属性配置列表
        List<PALRepositoryAttributeModel> sourceFileAttrList = fileAttrDao.getFileAttrConfigList(wsId,
                sourceMethod);
        // 目标建模方法文件属性配置列表
        List<PALRepositoryAttributeModel> targetFileAttrList = fileAttrDao.getFileAttrConfigList(wsId,
                targetMethod);

        // For example, a source entry with id A and type T is copied when the target list holds an
        // entry with id A and type T, but not when the target holds A with a different type.
        sourceFileAttrList.stream().forEach(sourceFileAttr -> {
            boolean targetFileAttrIsExist = targetFileAttrList.stream().anyMatch(
                    targetFileAttr -> sourceFileAttr.getAttrId().equals(targetFileAttr.getAttrId())
                            && sourceFileAttr.getType().equals(targetFileAttr.getType()));
            if (targetFileAttrIsExist) {
                // The strategy is chosen by the source type. Because matching requires equal
                // types, this is also the target type.
                DataAttributeStrategy attributeStrategy = DataAttributeContext.getInstance()
                        .dataAttributeStrategy(sourceFileAttr.getType()); // 策略
                // 策略所需参数
                Map<String, Object> param = new HashMap<>();
                param.put("sourceRepositoryId", sourceRepositoryId);
                param.put("targetRepositoryId", targetRepositoryId);
                param.put("attrId", sourceFileAttr.getAttrId());
                param.put("convertType", ConvertType.EPC_BPMN);
                attributeStrategy.fileAttrHandle(param);
            }
        });

        // The empty third argument is passed to both config queries, so source and target shape
        // attribute lists are read the same way.
        PALRepositoryShapeAttributeDao shapeAttrDao = new PALRepositoryShapeAttributeDao();
        // 源建模方法图形属性配置列表
        List<PALRepositoryShapeAttributeModel> sourceShapeAttrList = shapeAttrDao.getShapeAttrConfigList(wsId,
                sourceMethod, "");
        // 目标建模方法图形属性配置列表
        List<PALRepositoryShapeAttributeModel> targetShapeAttrList = shapeAttrDao.getShapeAttrConfigList(wsId,
                targetMethod, "");
        // Shape attributes go through two filters. Entries whose shape name equals the BPMN name
        // mapped from "event" are dropped, and so are entries whose shape name maps to an empty
        // BPMN name.
        sourceShapeAttrList.stream().filter(
                        shapeAttr -> !ConvertUtil.epcToBPMNShapeMapping("event").equals(shapeAttr.getShapeName()))
                .filter(sourceShapeAttr -> UtilString.isNotEmpty(ConvertUtil.epcToBPMNShapeMapping(sourceShapeAttr.getShapeName())))
                .forEach(sourceShapeAttr -> {
            // A match also needs the target entry's shape name to equal the mapped BPMN name. An
            // attribute is therefore copied only onto the kind of shape the EPC shape becomes.
            boolean targetShapeAttrIsExist = targetShapeAttrList.stream().anyMatch(
                    targetFileAttr -> sourceShapeAttr.getAttrId().equals(targetFileAttr.getAttrId())
                            && sourceShapeAttr.getType().equals(targetFileAttr.getType()) &&
                            ConvertUtil.epcToBPMNShapeMapping(sourceShapeAttr.getShapeName()).equals(targetFileAttr.getShapeName()));
            if (targetShapeAttrIsExist) {
                DataAttributeStrategy attributeStrategy = DataAttributeContext.getInstance()
                        .dataAttributeStrategy(sourceShapeAttr.getType()); // 策略
                // 策略所需参数
                Map<String, Object> param = new HashMap<>();
                param.put("sourceRepositoryId", sourceRepositoryId);
                param.put("targetRepositoryId", targetRepositoryId);
                // The strategy receives both the EPC shape name and its mapped BPMN name, as
                // beforeShapeName and afterShapeName, along with both model ids and the attribute
                // id.
                param.put("beforeShapeName", sourceShapeAttr.getShapeName());
                param.put("afterShapeName", ConvertUtil.epcToBPMNShapeMapping(sourceShapeAttr.getShapeName()));
                param.put("attrId", sourceShapeAttr.getAttrId());
                param.put("convertType", ConvertType.EPC_BPMN);
                attributeStrategy.shapeAttrHandle(param);
            }
        });

    }

    /**
     * 模型附件数据的复制.
     * @param uc 用户上下文
     * @param sourceRepositoryId 源模型ID
     * @param targetRepositoryId 目标模型ID
     */
    private void handleRepositoryModelAttachment(UserContext uc, String sourceRepositoryId, String targetRepositoryId) {
        // One DC profile is used for both source and target paths. Each attachment is copied twice
        // over: once as a database row and once as a file on disk.
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
        UpFileDao upFileDao = new UpFileDao();

        // *************** 模型附件数据库数据复制
        List<UpfileModel> sourceModelFileList = upFileDao.searchByRepositoryId(sourceRepositoryId, "f");
        List<UpfileModel> targetFileList = new ArrayList<>();
        // For each source row, a new row with a fresh uuid under the target model is queued and
        // the file is copied at once. All queued rows are inserted together only at the end of the
        // method.
        sourceModelFileList.stream().forEach(model -> {
            UpfileModel upfileModel = new UpfileModel();
            upfileModel.setUuid(UUIDGener.getUUID());
            upfileModel.setPl_uuid(targetRepositoryId);
            upfileModel.setShape_uuid("");
            upfileModel.setType(model.getType());
            upfileModel.setFileName(model.getFileName());
            // Each copy is created by the converting user and keeps the download flag and
            // security level of its source row.
            upfileModel.setDownload(model.getDownload());
            upfileModel.setCreateUser(uc.getUID());
            // The creation time is the current time, cut to whole seconds by the format-and-parse
            // round trip. A new formatter is made for each row.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = dateFormat.format(new Date());
            upfileModel.setCreateTime(UtilDate.parseTsFromDateTime(dateStr));
            upfileModel.setSecurityLevel(model.getSecurityLevel());
            targetFileList.add(upfileModel);

            // ******************* 模型附件文件信息复制
            DCContext fileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", "file",
                    model.getPl_uuid(), model.getFileName());
            String filePath = fileDcContext.getFilePath();
            UtilFile sourceFile = new UtilFile(filePath);

            DCContext targetFileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", "file",
                    upfileModel.getPl_uuid(), upfileModel.getFileName());
            UtilFile targetFile = new UtilFile(targetFileDcContext.getFilePath());
            UtilFile targetFileDir = new UtilFile(targetFileDcContext.getPath());
            // The target directory and an empty target file are created first if absent, then the
            // contents are copied over. Any exception is printed and the loop moves on, so the row
            // for that file is still queued and inserted.
            try {
                if(!targetFileDir.exists()) {
                    targetFileDir.mkdirs();
                }
                if(!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                UtilFile.copyFile(sourceFile, targetFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // *************** 模型中图形附件数据库数据复制
        List<UpfileModel> sourceShapeFileList = upFileDao.searchByRepositoryId(sourceRepositoryId, "s");
        sourceShapeFileList.stream().forEach(model -> {
            UpfileModel upfileModel = new UpfileModel();
            upfileModel.setUuid(UUIDGener.getUUID());
            upfileModel.setPl_uuid(targetRepositoryId);
            upfileModel.setShape_uuid(ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, model.getShape_uuid()));
            upfileModel.setType(model.getType());
            upfileModel.setFileName(model.getFileName());
            upfileModel.setDownload(model.getDownload());
            upfileModel.setCreateUser(uc.getUID());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = dateFormat.format(new Date());
            upfileModel.setCreateTime(UtilDate.parseTsFromDateTime(dateStr));
            upfileModel.setSecurityLevel(model.getSecurityLevel());
            targetFileList.add(upfileModel);

            // ******************* 模型中图形附件文件信息复制
            DCContext fileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal",
                    model.getPl_uuid(), model.getShape_uuid(), model.getFileName());
            String filePath = fileDcContext.getFilePath();
            UtilFile sourceFile = new UtilFile(filePath);

            DCContext targetFileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal",
            upfileModel.getPl_uuid(), upfileModel.getShape_uuid(), upfileModel.getFileName());
            UtilFile targetFile = new UtilFile(targetFileDcContext.getFilePath());
            UtilFile targetFileDir = new UtilFile(targetFileDcContext.getPath());
            try {
                if(!targetFileDir.exists()) {
                    targetFileDir.mkdirs();
                }
                if(!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                UtilFile.copyFile(sourceFile, targetFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // ******************* 数据库信息更新 ****************
        upFileDao.batchInsert(targetFileList);
    }
    /**
     * BPMN中图形增加默认属性.
     * @param shapeDefinition 图形属性
     */
    private void handleDefaultProperty(JSONObject shapeDefinition) {
        // Each key is set only when absent, so values already in the template win. Anchors further
        // down are the one exception and are always overwritten.
        if(!shapeDefinition.containsKey("locked")) {
            shapeDefinition.put("locked", false);
        }
        if(!shapeDefinition.containsKey("link")) {
            shapeDefinition.put("link", "");
        }
        if(!shapeDefinition.containsKey("children")) {
            shapeDefinition.put("children", new JSONArray());
        }
        if(!shapeDefinition.containsKey("parent")) {
            shapeDefinition.put("parent", "");
        }
        if(!shapeDefinition.containsKey("orderIndex")) {
            shapeDefinition.put("orderIndex", 0);
        }
        // A default attribute block makes the shape linkable, editable, visible and not rotatable,
        // with marker offset 5, unless the template already has its own block.
        if(!shapeDefinition.containsKey("attribute")) {
            JSONObject attribute = new JSONObject();
            attribute.put("container", false);
            attribute.put("visible", true);
            attribute.put("rotatable", false);
            attribute.put("linkable", true);
            attribute.put("editable", true);
            attribute.put("markerOffset", 5);
            shapeDefinition.put("attribute", attribute);
        }

        // When the template has no resize directions, all four corners (top-left, top-right,
        // bottom-right, bottom-left) are allowed.
        if(!shapeDefinition.containsKey("resizeDir")) {
            JSONArray temp = new JSONArray();
            temp.add("tl");
            temp.add("tr");
            temp.add("br");
            temp.add("bl");
            shapeDefinition.put("resizeDir", temp);
        }


        // When absent, a one-entry dataAttributes list is added. handleDefaultDataAttribute later
        // gives that entry a new id and puts the default attributes ahead of it.
        if(!shapeDefinition.containsKey("dataAttributes")) {
            JSONArray dataAttributes = new JSONArray();
            JSONObject attr = new JSONObject();
            attr.put("name", "AWSProperties");
            attr.put("type", "string");
            attr.put("value", "");
            attr.put("category", "default");
            attr.put("id", "AWSPropertiesID");
            attr.put("linksArray", new JSONArray());
            attr.put("attributesContent", "");
            attr.put("attributesJsonArray", new JSONArray());
            attr.put("privateAttribute", new JSONArray());
            attr.put("privateAttributeContent", new JSONArray());
            attr.put("privateShapesName", new JSONArray());
            attr.put("shapeGroupId", "");
            attr.put("isCopy", "");
            attr.put("shapeDesc", "");
            attr.put("upFilesArray", new JSONArray());
            attr.put("relevanceShapes", new JSONArray());
            dataAttributes.add(attr);
            shapeDefinition.put("dataAttributes", dataAttributes);
        }

        if(!shapeDefinition.containsKey("shapeStyle")) {
            JSONObject shapeStyle = new JSONObject();
            shapeStyle.put("alpha", 1);
            shapeDefinition.put("shapeStyle", shapeStyle);
        }

        // lineStyle is merged key by key. A partial style keeps its own values and gains only the
        // width, style or color it lacks: 1, solid and 50,50,50.
        if(!shapeDefinition.containsKey("lineStyle")) {
            JSONObject lineStyle = new JSONObject();
            lineStyle.put("lineWidth", 1);
            lineStyle.put("lineColor", "50,50,50");
            lineStyle.put("lineStyle", "solid");
            shapeDefinition.put("lineStyle", lineStyle);
        } else {
            JSONObject lineStyle = shapeDefinition.getJSONObject("lineStyle");
            if(!lineStyle.containsKey("lineWidth")) {
                lineStyle.put("lineWidth", 1);
            }
            if(!lineStyle.containsKey("lineStyle")) {
                lineStyle.put("lineStyle", "solid");
            }
            if(!lineStyle.containsKey("lineColor")) {
                lineStyle.put("lineColor", "50,50,50");
            }
            shapeDefinition.put("lineStyle", lineStyle);
        }
        if(!shapeDefinition.containsKey("fillStyle")) {
            JSONObject fillStyle = new JSONObject();
            fillStyle.put("type", "solid");
            fillStyle.put("color", "255,255,255");
            shapeDefinition.put("fillStyle", fillStyle);
        }

        if(!shapeDefinition.containsKey("fontStyle")) {
            JSONObject fontStyle = new JSONObject();
            fontStyle.put("fontFamily", "Arial");
            fontStyle.put("size", 14);
            fontStyle.put("color", "50,50,50");
            fontStyle.put("bold", false);
            fontStyle.put("italic", false);
            fontStyle.put("underline", false);
            fontStyle.put("textAlign", "center");
            fontStyle.put("vAlign", "middle");
            fontStyle.put("orientation", "vertical");
            shapeDefinition.put("fontStyle", fontStyle);
        }
        // 上下左右四个方向的简单锚点
        JSONArray anchors = new JSONArray();

        // Anchors are always replaced, which drops any anchors from the template. The four anchors
        // are top middle, bottom middle, left middle and right middle, written as expressions in w
        // and h.
        JSONObject anchor1 = new JSONObject();
        anchor1.put("x", "w/2");
        anchor1.put("y", "0");
        anchors.add(anchor1);
        JSONObject anchor2 = new JSONObject();
        anchor2.put("x", "w/2");
        anchor2.put("y", "h");
        anchors.add(anchor2);
        JSONObject anchor3 = new JSONObject();
        anchor3.put("x", "0");
        anchor3.put("y", "h/2");
        anchors.add(anchor3);
        JSONObject anchor4 = new JSONObject();
        anchor4.put("x", "w");
        anchor4.put("y", "h/2");
        anchors.add(anchor4);
        shapeDefinition.put("anchors", anchors);
        // The default text area is inset 10 on each side (x 10, width w-20) and spans the full
        // height. textBlockFinal centers a 120-wide, 30-high box just below the shape; a shape
        // with w 100 gets x -10.
        if(!shapeDefinition.containsKey("textBlock")) {
            JSONObject textBlock = new JSONObject();
            textBlock.put("x", "10");
            textBlock.put("y", "0");
            textBlock.put("w", "w-20");
            textBlock.put("h", "h");
            shapeDefinition.put("textBlock", textBlock);
        }
        if(!shapeDefinition.containsKey("textBlockFinal")) {
            JSONObject textBlockFinal = new JSONObject();
            textBlockFinal.put("x", "w/2-60");
            textBlockFinal.put("y", "h");
            textBlockFinal.put("w", "120");
            textBlockFinal.put("h", "30");
            shapeDefinition.put("textBlockFinal", textBlockFinal);
        }
        if(!shapeDefinition.containsKey("resizeable")) {
            shapeDefinition.put("resizeable", "1");
        }
    }

    /**
     * 为BPMN中非连接线的图形重置自定义属性ID, 在前面插入默认自定义属性, 并替换路径中引用的全局命令.
     * @param shapeDefinition 图形属性定义
     */
    private void handleDefaultDataAttribute(JSONObject shapeDefinition) {
        // Linkers return early, so the data attributes from their template stay unchanged.
        String eleName = shapeDefinition.getString("name");
        if("linker".equals(eleName)) {
            return;
        }
        if(shapeDefinition.containsKey("dataAttributes")) {
            JSONArray dataAttributes = shapeDefinition.getJSONArray("dataAttributes");
            // Every existing entry gets a new object id, so no entry keeps the id it had in the
            // template.
            dataAttributes.forEach(item -> {
                JSONObject obj = (JSONObject)item;
                obj.put("id", UUIDGener.getObjectId());
            });
            // The defaults are parsed fresh for each shape, each gets its own id, and each is
            // inserted at index i. This keeps their order and puts them all before the existing
            // entries; defaults [D1, D2] with existing [E] give [D1, D2, E].
            JSONArray array = JSONArray.parseArray(ConvertUtil.bpmnDataAttrbuiteDefault);
            for(int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                item.put("id", UUIDGener.getObjectId());
                dataAttributes.add(i, item);
            }
        }
        // Path actions that are one object with a "ref" key found in globalCommandMapping are
        // replaced by the mapped JSON array. The object may be stored as JSON or as text starting
        // with "{". Arrays, unmapped refs and objects without "ref" are left as they are.
        if(shapeDefinition.containsKey("path")) {
            JSONArray shapePath = shapeDefinition.getJSONArray("path");
            for(int i = 0; i < shapePath.size(); i++) {
                JSONObject object = shapePath.getJSONObject(i);
                if(object.containsKey("actions")) {
                    Object actions = object.get("actions");
                    if(actions.toString().startsWith("{")) {
                        JSONObject object2 = JSONObject.parseObject(actions.toString());
                        if(object2.containsKey("ref")) {
                            if(ConvertUtil.globalCommandMapping.containsKey(object2.getString("ref"))) {
                                object.put("actions", JSONArray.parseArray(ConvertUtil.globalCommandMapping.get(object2.getString("ref"))));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * EPC模型中Shape转换, 不包括linker.
     * @param elements EPC模型所有定义
     * @param bpmnElements BPMN模型所有定义
     * @param zIndexMap 层级索引
     * @param epcPageWidth EPC画布宽度
     * @param targetMethod 目标建模方法版本
     */
    private void handleShapeConvert(JSONObject elements, JSONObject bpmnElements, Map<String, Integer> zIndexMap,
                                    int epcPageWidth, String targetMethod) {
        // Only non-linker elements are handled here. Linkers are rebuilt later, once every shape
        // has its new id.
        elements.keySet().stream().forEach(key -> {
            JSONObject epcElement = elements.getJSONObject(key);
            String shapeName = epcElement.getString("name");
            JSONObject props = epcElement.getJSONObject("props");
            if(!"linker".equals(shapeName)) {
                // 计算出EPC连接元素、图形的中心点, x,y使用x、y与图形长宽一半之和.
                double shapeCenterPoiX = props.getDoubleValue("x") + (props.getDoubleValue("w") / 2);
                double shapeCenterPoiY = props.getDoubleValue("y") + (props.getDoubleValue("h") / 2);
                Position shapeCenterPoi = new Position(shapeCenterPoiX, shapeCenterPoiY);

                // 计算出EPC图形中心点旋转到BPMN坐标系后的值.
                Position bpmnShapeCenterPoi = new Position(shapeCenterPoiY, epcPageWidth - shapeCenterPoiX);

                // The BPMN shape is built from the target method's template for the mapped name.
                // When the lookup returns null, the EPC shape is left out and gets no mapping
                // entry.
                JSONObject shapeDefinition = CoeDesignerUtil.getShapeDefinition(targetMethod, ConvertUtil.epcToBPMNShapeMapping(shapeName));
                if(shapeDefinition != null) {
                    JSONObject propsObj = shapeDefinition.getJSONObject("props");

                    // The template's w and h are used rather than the EPC size. The BPMN shape
                    // keeps its template size and is centered on the rotated EPC center.
                    double w = propsObj.getDoubleValue("w");
                    double h = propsObj.getDoubleValue("h");

                    // x = 中心点横坐标值 - 长度 / 2
                    // y = 中心点纵坐标值 - 高度 / 2
                    double x = bpmnShapeCenterPoi.getX() - (w / 2);
                    double y = bpmnShapeCenterPoi.getY() - (h / 2);
                    propsObj.put("x", x);
                    propsObj.put("y", y);

                    // The shape takes the current counter value as its zindex, and the map is
                    // advanced for the next element.
                    int zindex = zIndexMap.get("zindex");
                    zIndexMap.put("zindex", zindex + 1);
                    propsObj.put("zindex", zindex++);
                    // The EPC angle is copied as an int, which drops any fractional part.
                    propsObj.put("angle", props.getIntValue("angle"));
                    shapeDefinition.put("props", propsObj);
                    shapeDefinition.put("text", epcElement.getString("text"));
                    handleDefaultProperty(shapeDefinition);
                    // A new object id is written into the definition and recorded against the EPC
                    // key. Later steps use it to find this shape from the endpoints of EPC
                    // linkers.
                    String newShapeId = UUIDGener.getObjectId();
                    shapeDefinition.put("id", newShapeId);

                    ConvertShapeIdMapping.getInstance().load(ConvertType.EPC_BPMN, key, newShapeId);
                    bpmnElements.put(newShapeId, shapeDefinition);
                }
            }
        });
    }

    /**
     * 为Shape空出位置以便放置linker线的节点点.
     * @param elements EPC模型所有定义
     * @param bpmnElements BPMN模型所有定义.
     * @return BPMN模型图形的最大X坐标值
     */
    private double handleShapeSpace(JSONObject elements, JSONObject bpmnElements) {
        // maxX tracks the largest left x among the shapes moved here, not their centers. It stays
        // 0 when no shape moves.
        double maxX = 0;
        // 获取起点和终点Y坐标不同的连线
        List<JSONObject> linkerList = new ArrayList<>();
        // EPC y becomes BPMN x after the rotation, so the linkers kept here are those whose two
        // ends fall in different BPMN columns. Only they take part in the spacing.
        for (String key : elements.keySet()) {
            JSONObject element = elements.getJSONObject(key);
            if(!"linker".equals(element.getString("name"))) {
                continue;
            }
            JSONObject epcLinkerFromObj = element.getJSONObject("from");
            JSONObject epcLinkerToObj =  element.getJSONObject("to");
            String epcLinkerFromId = epcLinkerFromObj.getString("id");
            String epcLinkerToId = epcLinkerToObj.getString("id");
            // Linkers missing an endpoint ID, or whose ends have the same EPC y value, are not used
            // for spacing.
            if((UtilString.isEmpty(epcLinkerFromId) || UtilString.isEmpty(epcLinkerToId)) ||
                    ((epcLinkerFromObj.getDoubleValue("y") == epcLinkerToObj.getDoubleValue("y")))) {
                continue;
            }
            linkerList.add(element);
        }

        // 将连接线根据源点Y坐标值从小到大排列, 即按照从上到下的顺序排列
        linkerList = linkerList.stream().sorted(new Comparator<JSONObject>() {
            // Ties return 0. Sorting an ordered stream is stable, so linkers with equal source y
            // keep the iteration order of elements.
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                JSONObject props1 = o1.getJSONObject("from");
                JSONObject props2 = o2.getJSONObject("from");
                if (props1.getDoubleValue("y") < props2.getDoubleValue("y")) {
                    return -1;
                } else if (props1.getDoubleValue("y") > props2.getDoubleValue("y")) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }).collect(Collectors.toList());

        List<JSONObject> belowLinkerList = new ArrayList<>();
        // This list is filled before any shape moves. It holds targets whose BPMN center is
        // already left of their source's center, and the backward branch below never shifts those
        // targets.
        List<String> toShapeId = new ArrayList<>();
        linkerList.stream().forEach(linkerObj -> {
            JSONObject epcLinkerFromObj = linkerObj.getJSONObject("from");
            JSONObject epcLinkerToObj =  linkerObj.getJSONObject("to");
            String epcLinkerFromId = epcLinkerFromObj.getString("id");
            String epcLinkerToId = epcLinkerToObj.getString("id");
            String bpmnFromShapeId = ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, epcLinkerFromId);
            String bpmnToShapeId = ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, epcLinkerToId);

            // Both endpoint shapes are looked up through the mapping from handleShapeConvert.
            // Their centers are rebuilt from the current props, each as x plus half of w and y
            // plus half of h.
            JSONObject bpmnFromShapeObj = bpmnElements.getJSONObject(bpmnFromShapeId);
            JSONObject bpmnFromShapeProps = bpmnFromShapeObj.getJSONObject("props");
            JSONObject bpmnToShapeObj = bpmnElements.getJSONObject(bpmnToShapeId);
            JSONObject bpmnToShapeProps = bpmnToShapeObj.getJSONObject("props");
            Position bpmnFromShapeCenterPoi = new Position(bpmnFromShapeProps.getDoubleValue("x") + (bpmnFromShapeProps.getDoubleValue("w") / 2),
                    bpmnFromShapeProps.getDoubleValue("y") + (bpmnFromShapeProps.getDoubleValue("h") / 2));
            Position bpmnToShapeCenterPoi = new Position(bpmnToShapeProps.getDoubleValue("x") + (bpmnToShapeProps.getDoubleValue("w") / 2),
                    bpmnToShapeProps.getDoubleValue("y") + (bpmnToShapeProps.getDoubleValue("h") / 2));
            if(bpmnToShapeCenterPoi.getX() < bpmnFromShapeCenterPoi.getX()){
                toShapeId.add(bpmnToShapeId);
            }
        });


        // Linkers are processed in sorted order and positions are updated in place. A target
        // shifted by one linker is therefore seen at its new place when it is the source of a
        // later linker, so the shifts carry down the flow.
        for (JSONObject linker : linkerList) {
            JSONObject epcLinkerFromObj = linker.getJSONObject("from");
            JSONObject epcLinkerToObj =  linker.getJSONObject("to");
            String epcLinkerFromId = epcLinkerFromObj.getString("id");
            String epcLinkerToId = epcLinkerToObj.getString("id");
            String bpmnFromShapeId = ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, epcLinkerFromId);
            String bpmnToShapeId = ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, epcLinkerToId);

            JSONObject bpmnFromShapeObj = bpmnElements.getJSONObject(bpmnFromShapeId);
            JSONObject bpmnFromShapeProps = bpmnFromShapeObj.getJSONObject("props");
            JSONObject bpmnToShapeObj = bpmnElements.getJSONObject(bpmnToShapeId);
            JSONObject bpmnToShapeProps = bpmnToShapeObj.getJSONObject("props");
            Position bpmnFromShapeCenterPoi = new Position(bpmnFromShapeProps.getDoubleValue("x") + (bpmnFromShapeProps.getDoubleValue("w") / 2),
                    bpmnFromShapeProps.getDoubleValue("y") + (bpmnFromShapeProps.getDoubleValue("h") / 2));
            Position bpmnToShapeCenterPoi = new Position(bpmnToShapeProps.getDoubleValue("x") + (bpmnToShapeProps.getDoubleValue("w") / 2),
                    bpmnToShapeProps.getDoubleValue("y") + (bpmnToShapeProps.getDoubleValue("h") / 2));
            // 按照目标图形中心点的X值大于等于源图形中心点的X值为判断条件.
            if(bpmnToShapeCenterPoi.getX() >= bpmnFromShapeCenterPoi.getX()) {
                double currentSpace = bpmnToShapeCenterPoi.getX() - bpmnFromShapeCenterPoi.getX();
                double moveDistance = Math.ceil(180 - currentSpace);

                double x = bpmnToShapeProps.getDoubleValue("x");
                bpmnToShapeProps.put("x", x + moveDistance);
                bpmnToShapeObj.put("props", bpmnToShapeProps);
                bpmnElements.put(bpmnToShapeId, bpmnToShapeObj);
                maxX = ((x + moveDistance) > maxX) ? (x + moveDistance) : maxX;
            } else if(bpmnToShapeCenterPoi.getX() <= bpmnFromShapeCenterPoi.getX()) {
                double currentSpace = bpmnFromShapeCenterPoi.getX() - bpmnToShapeCenterPoi.getX();
                if(!toShapeId.contains(bpmnToShapeId)) {
                    double moveDistance = Math.ceil(180 + currentSpace);

                    double x = bpmnToShapeProps.getDoubleValue("x");
                    bpmnToShapeProps.put("x", x + moveDistance);
                    bpmnToShapeObj.put("props", bpmnToShapeProps);
                    bpmnElements.put(bpmnToShapeId, bpmnToShapeObj);
                    maxX = ((x + moveDistance) > maxX) ? (x + moveDistance) : maxX;
                }
            }
        }
        // The returned value is used only to size the BPMN page width.
        return maxX;
    }

    /**
     * 生成BPMN中的Linker, 并计算连接线两端的角度.
     * @param elements EPC模型中所有元素的定义
     * @param bpmnElements BPMN模型中所有元素的定义
     * @param zIndexMap 层级索引
     * @param epcPageWidth EPC画布宽度
     */
    private void handleGenerateShapeLinker(JSONObject elements, JSONObject bpmnElements,
                                           Map<String, Integer> zIndexMap, int epcPageWidth) {
        // Only EPC linkers with both endpoint ids are rebuilt. A linker lacking either id does not
        // appear in the BPMN diagram.
        elements.keySet().stream().filter(key -> {
            return "linker".equals(elements.getJSONObject(key).getString("name"));
        }).filter(key -> {
            boolean flag = false;
            JSONObject epcLinkerObj = elements.getJSONObject(key);
            JSONObject epcLinkerFromObj = epcLinkerObj.getJSONObject("from");
            JSONObject epcLinkerToObj = epcLinkerObj.getJSONObject("to");
            String epcLinkerFromId = epcLinkerFromObj.getString("id");
            String epcLinkerToId = epcLinkerToObj.getString("id");
            if(UtilString.isNotEmpty(epcLinkerFromId) && UtilString.isNotEmpty(epcLinkerToId)) {
                flag = true;
            }
            return flag;
        }).forEach(key -> {
            JSONObject epcLinkerObj = elements.getJSONObject(key);
            JSONObject epcLinkerFromObj = epcLinkerObj.getJSONObject("from");
            JSONObject epcLinkerToObj =  epcLinkerObj.getJSONObject("to");
            String epcLinkerFromId = epcLinkerFromObj.getString("id");
            String epcLinkerToId = epcLinkerToObj.getString("id");
            // Each BPMN linker starts from a fresh parse of the template, so edits to nested
            // objects such as lineStyle never carry over between linkers.
            JSONObject bpmnLinkerObj = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
            String bpmnLinkerDefId = UUIDGener.getObjectId();

            // Endpoint ids come from the mapping filled by handleShapeConvert. The shapes they
            // name already sit at the positions set by handleShapeSpace.
            String bpmnShapeFromId = ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, epcLinkerFromId);
            String bpmnShapeToId = ConvertShapeIdMapping.getInstance().getTargetShapeId(ConvertType.EPC_BPMN, epcLinkerToId);

            bpmnLinkerObj.put("id", bpmnLinkerDefId);
            bpmnLinkerObj.put("text", epcLinkerObj.getString("text"));
            JSONObject bpmnLinkerFromObj = new JSONObject();
            bpmnLinkerFromObj.put("id", bpmnShapeFromId);
            JSONObject bpmnLinkerToObj = new JSONObject();
            bpmnLinkerToObj.put("id", bpmnShapeToId);
            // EPC连接线转换成BPMN.
            JSONArray points = new JSONArray();
            // 1. 获取转换后连接线两端的锚点坐标.
            Map<String, String> convertLinkerTypeMap = new HashMap<>();
            Map<String, Position> anchorPoiMap = ConvertUtil.getConvertAnchorPoi(elements, bpmnElements, epcLinkerObj, convertLinkerTypeMap);
            // When no "from" anchor comes back, x and y are never set on the endpoint.
            // getDoubleValue then reads them as 0 when the polyline is built below.
            if(anchorPoiMap.containsKey("from")) {
                Position fromPoi = anchorPoiMap.get("from");
                bpmnLinkerFromObj.put("x", fromPoi.getX());
                bpmnLinkerFromObj.put("y", fromPoi.getY());
            }

            // positionList is the full polyline: start anchor, each bend and end anchor in order.
            // It is used only to work out the two end angles.
            List<Position> positionList = new ArrayList<>();
            positionList.add(new Position(bpmnLinkerFromObj.getDoubleValue("x"), bpmnLinkerFromObj.getDoubleValue("y")));
            // 2. 根据连接类型和锚点坐标生成连接线上的拐点.
            JSONArray linkerPoints = ConvertUtil.getLinkerPoints(convertLinkerTypeMap, anchorPoiMap, epcPageWidth);
            // A null result leaves the linker with an empty points array, so it runs straight
            // between its two anchors.
            if(linkerPoints != null) {
                for (Object o : linkerPoints) {
                    JSONObject point = (JSONObject) o;
                    Position tempPoi = new Position(point.getDoubleValue("x"), point.getDoubleValue("y"));
                    positionList.add(tempPoi);
                    points.add(point);
                }
            }

            if(anchorPoiMap.containsKey("to")) {
                Position toPoi = anchorPoiMap.get("to");
                bpmnLinkerToObj.put("x", toPoi.getX());
                bpmnLinkerToObj.put("y", toPoi.getY());
            }

            positionList.add(new Position(bpmnLinkerToObj.getDoubleValue("x"), bpmnLinkerToObj.getDoubleValue("y")));

            // 增加连线起点和尾部的角度
            bpmnLinkerToObj.put("angle", ConvertUtil.getLinkerAngle(positionList,"to"));
            bpmnLinkerFromObj.put("angle", ConvertUtil.getLinkerAngle(positionList,"from"));

            JSONObject bpmnLinkerProps = new JSONObject();
            int zindex = zIndexMap.get("zindex");
            zIndexMap.put("zindex", zindex + 1);
            bpmnLinkerProps.put("zindex", zindex++);
            bpmnLinkerObj.put("props", bpmnLinkerProps);

            bpmnLinkerObj.put("points", points);
            bpmnLinkerObj.put("from", bpmnLinkerFromObj);
            bpmnLinkerObj.put("to", bpmnLinkerToObj);

            // The EPC linker id is mapped to the new linker id in the same table as the shapes.
            ConvertShapeIdMapping.getInstance().load(ConvertType.EPC_BPMN, key, bpmnLinkerDefId);

            bpmnElements.put(bpmnLinkerDefId, bpmnLinkerObj);
        });
    }

    /**
     * 增加开始事件节点和结束事件节点.
     * @param bpmnElements BPMN归档模型所有元素定义
     * @param zIndexMap 层级索引
     * @param targetMethod 目标建模方法版本
     * @param epcPagePadding EPC画布边距
     * @param eventNodeMap 事件节点集合
     */
    private void handleStartAndEndNode(JSONObject bpmnElements, Map<String, Integer> zIndexMap, String targetMethod, double epcPagePadding
            , Map<String, EventNode> eventNodeMap, List<String> annotationIds) {
        // Collects the center of every non-linker element. At this point bpmnElements holds only
        // converted shapes and rebuilt linkers.
        Map<Double, Integer> shapeYCountMap = new HashMap<>();
        List<Double> shapeYSet = new ArrayList<>();
        List<Double> shapeXSet = new ArrayList<>();
        bpmnElements.keySet().stream().filter(key -> !"linker".equals(bpmnElements.getJSONObject(key).getString("name"))).forEach(key -> {
            JSONObject shapeProps = bpmnElements.getJSONObject(key).getJSONObject("props");
            Position shapePoi = new Position(shapeProps.getDoubleValue("x") + (shapeProps.getDoubleValue("w") / 2),
                    shapeProps.getDoubleValue("y") + (shapeProps.getDoubleValue("h") / 2));
            shapeYSet.add(shapePoi.getY());
            shapeXSet.add(shapePoi.getX());
        });

        // Centers are counted by exact double equality, so shapes count as one row only if their
        // rotated centers match exactly.
        shapeYSet.stream().forEach(y -> {
            if (shapeYCountMap.containsKey(y)) {
                int value = shapeYCountMap.get(y) + 1;
                shapeYCountMap.put(y, value);
            } else {
                shapeYCountMap.put(y, 1);
            }
        });
        // 集合中最相同y值最多的
        double y = shapeYCountMap.entrySet().stream().sorted(new Comparator<Map.Entry<Double, Integer>>() {
            @Override
            public int compare(Map.Entry<Double, Integer> o1, Map.Entry<Double, Integer> o2) {
                return o2.getValue() - o1.getValue();
            }
        }).map(entry -> entry.getKey()).findFirst().get();

        // The start event's x is padding plus 20, and its y centers the template height on the
        // row. A row of 300 with height 40 gives y 280.
        JSONObject startEventShapeDefinition = CoeDesignerUtil.getShapeDefinition(targetMethod, "startEvent");
        String startEventId = UUIDGener.getObjectId();
        startEventShapeDefinition.put("id", startEventId);
        // 计算开始事件节点的x坐标值
        double startShapeX = 20 + epcPagePadding; // x为画布最左边起点 + 20
        JSONObject startEventProps = startEventShapeDefinition.getJSONObject("props");

        double startShapeH = startEventProps.getDoubleValue("h");

        startEventProps.put("x", startShapeX);
        startEventProps.put("y",  y - startShapeH / 2);
        startEventProps.put("angle", "0");
        // The start event takes the next zindex, and the end event and both new linkers each take
        // one after it.
        int zindex = zIndexMap.get("zindex");
        zIndexMap.put("zindex", zindex + 1);
        startEventProps.put("zindex", zindex ++);
        startEventShapeDefinition.put("props", startEventProps);
        // 增加开始事件节点自定义属性
        handleDefaultProperty(startEventShapeDefinition);
        // 保存开始事件节点的定义信息
        bpmnElements.put(startEventId, startEventShapeDefinition);

        // The end event sits at the largest shape center x plus half its own width plus 100, with
        // the same top y as the start event. A largest center of 900 and width 40 give x 1020.
        Double endShapeX = shapeXSet.stream().max(Comparator.comparingDouble(Double::doubleValue)).get();

        JSONObject endEventShapeDefinition = CoeDesignerUtil.getShapeDefinition(targetMethod, "endEvent");
        String endEventId = UUIDGener.getObjectId();
        endEventShapeDefinition.put("id", endEventId);
        JSONObject endEventProps = endEventShapeDefinition.getJSONObject("props");
        endEventProps.put("x", endShapeX + endEventProps.getDoubleValue("w") / 2 + 100);
        endEventProps.put("y", y - startShapeH / 2);
        endEventProps.put("angle", "0");
        int endZIndex = zIndexMap.get("zindex");
        zIndexMap.put("zindex", endZIndex + 1);
        endEventProps.put("zindex", endZIndex++);
        endEventShapeDefinition.put("props", endEventProps);
        handleDefaultProperty(endEventShapeDefinition);
        bpmnElements.put(endEventId, endEventShapeDefinition);
        // The element names that "event" and "procedure" map to are used to pick out EPC event
        // nodes and annotation shapes among the converted elements.
        String eventMappingName = ConvertUtil.epcToBPMNShapeMapping("event");
        String annotation = ConvertUtil.epcToBPMNShapeMapping("procedure");
        List<EventNode> eventNodeList = new ArrayList<>();
        for (String key : bpmnElements.keySet()) {
            JSONObject element = bpmnElements.getJSONObject(key);
            String eleName = element.getString("name");
            if(annotation.equals(eleName)) {
                annotationIds.add(element.getString("id"));
            }
            if(!eventMappingName.equals(eleName)) {
                continue;
            }
            JSONObject props = element.getJSONObject("props");
            // EventNode keeps the id, top-left x and y, and size of each event node. The same
            // object goes into the list for ordering and into eventNodeMap for lookup by id.
            EventNode eventNode = new EventNode(key, props.getDoubleValue("x"), props.getDoubleValue("y"),
                    props.getDoubleValue("w"), props.getDoubleValue("h"));
            eventNodeList.add(eventNode);
            eventNodeMap.put(key, eventNode);
        }

        // 事件节点根据X坐标值排序
        eventNodeList = eventNodeList.stream().sorted(new Comparator<EventNode>() {
            @Override
            public int compare(EventNode o1, EventNode o2) {
                return (int)o1.getX() - (int)o2.getX();
            }
        }).collect(Collectors.toList());

        // 增加开始节点和结束节点的连接线.
        JSONObject startEventLinker = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
        String startEventLinkerId = UUIDGener.getObjectId();
        startEventLinker.put("id", startEventLinkerId);
        JSONObject startEventLinkerFrom = new JSONObject();
        startEventLinkerFrom.put("id", startEventShapeDefinition.getString("id"));
        // The start linker leaves the start event at its right-middle point with angle π.
        startEventLinkerFrom.put("x", startEventProps.getDoubleValue("x") + startEventProps.getDoubleValue("w"));
        startEventLinkerFrom.put("y", startEventProps.getDoubleValue("y") + startEventProps.getDoubleValue("h") / 2);
        startEventLinkerFrom.put("angle", Math.PI);
        JSONObject startEventLinkerTo = new JSONObject();

        // With no event nodes, eventNodeList.get(0) throws IndexOutOfBoundsException, so the
        // conversion needs at least one EPC event.
        EventNode startEpcEventNode = eventNodeList.get(0);

        startEventLinkerTo.put("id", startEpcEventNode.getId());

        int startEventLinkerZIndex = zIndexMap.get("zindex");
        JSONObject startEventLinkerProps = new JSONObject();
        zIndexMap.put("zindex", startEventLinkerZIndex + 1);
        startEventLinkerProps.put("zindex", startEventLinkerZIndex++);
        startEventLinker.put("props", startEventLinkerProps);

        startEventLinker.put("from", startEventLinkerFrom);

        JSONArray startLinkerPoints = new JSONArray();
        // y grows downward. A start row below the event's center enters from the bottom middle
        // with angle 3π/2 and one bend at (event center x, start y). A row above enters from the
        // top middle with angle π/2, and a row on the same line enters the left middle with angle
        // 0.
        if(startEventLinkerFrom.getDoubleValue("y") >
                (startEpcEventNode.getY() + startEpcEventNode.getHeight() / 2)) {
            startEventLinkerTo.put("angle", 4.71238898038469);
            startEventLinkerTo.put("x", startEpcEventNode.getX() + startEpcEventNode.getWidth() / 2);
            startEventLinkerTo.put("y", startEpcEventNode.getY() + startEpcEventNode.getHeight());
            JSONObject point = new JSONObject();
            point.put("x", startEventLinkerTo.getDoubleValue("x"));
            point.put("y", startEventLinkerFrom.getDoubleValue("y"));
            startLinkerPoints.add(point);
        } else if(startEventLinkerFrom.getDoubleValue("y") <
                (startEpcEventNode.getY() + startEpcEventNode.getHeight() / 2)) {
            startEventLinkerTo.put("angle", 1.5707963267948968);
            startEventLinkerTo.put("x", startEpcEventNode.getX() + startEpcEventNode.getWidth() / 2);
            startEventLinkerTo.put("y", startEpcEventNode.getY());
            JSONObject point = new JSONObject();
            point.put("x", startEventLinkerTo.getDoubleValue("x"));
            point.put("y", startEventLinkerFrom.getDoubleValue("y"));
            startLinkerPoints.add(point);
        } else if(startEventLinkerFrom.getDoubleValue("y") ==
                (startEpcEventNode.getY() + startEpcEventNode.getHeight() / 2)) {
            startEventLinkerTo.put("angle", 0.0);
            startEventLinkerTo.put("x", startEpcEventNode.getX());
            startEventLinkerTo.put("y", startEpcEventNode.getY() + startEpcEventNode.getHeight() / 2);

            // When the ends are level, both bend points are the same point halfway along. A from x
            // of 60 and a to x of 260 give x 160 twice.
            JSONObject p1 = new JSONObject();
            p1.put("x", startEventLinkerFrom.getDoubleValue("x") + (startEventLinkerTo.getDoubleValue("x") - startEventLinkerFrom.getDoubleValue("x")) / 2);
            p1.put("y", startEventLinkerFrom.getDoubleValue("y"));

            startLinkerPoints.add(p1);
            JSONObject p2 = new JSONObject();
            p2.put("x", startEventLinkerFrom.getDoubleValue("x") + (startEventLinkerTo.getDoubleValue("x") - startEventLinkerFrom.getDoubleValue("x")) / 2);
            p2.put("y", startEventLinkerFrom.getDoubleValue("y"));
            startLinkerPoints.add(p2);
        }
        startEventLinker.put("points",startLinkerPoints);

        startEventLinker.put("to", startEventLinkerTo);

        bpmnElements.put(startEventLinkerId, startEventLinker);

        JSONObject endEventLinker = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
        String endEventLinkerId = UUIDGener.getObjectId();
        endEventLinker.put("id", endEventLinkerId);
        JSONObject endEventLinkerFrom = new JSONObject();

        // The end linker leaves the rightmost event at its right-middle point and enters the end
        // event at its left middle. No points are set, so it keeps the template's empty list.
        EventNode endEpcEventNode = eventNodeList.get(eventNodeList.size() - 1);

        endEventLinkerFrom.put("id", endEpcEventNode.getId());
        endEventLinkerFrom.put("x", endEpcEventNode.getCenterShapePosi().getX() + endEpcEventNode.getWidth() / 2);
        endEventLinkerFrom.put("y", endEpcEventNode.getCenterShapePosi().getY());
        endEventLinkerFrom.put("angle", Math.PI);
        JSONObject endEventLinkerTo = new JSONObject();
        endEventLinkerTo.put("id", endEventShapeDefinition.getString("id"));
        endEventLinkerTo.put("x", endEventProps.getDoubleValue("x"));
        endEventLinkerTo.put("y", endEventProps.getDoubleValue("y") + endEventProps.getDoubleValue("h") / 2);
        endEventLinker.put("angle", 0.0);

        // The end linker takes the last zindex this method hands out.
        int endEventLinkerZIndex = zIndexMap.get("zindex");
        JSONObject endEventLinkerProps = new JSONObject();
        zIndexMap.put("zindex", endEventLinkerZIndex + 1);
        endEventLinkerProps.put("zindex", endEventLinkerZIndex++);
        endEventLinker.put("props", endEventLinkerProps);

        endEventLinker.put("from", endEventLinkerFrom);
        endEventLinker.put("to", endEventLinkerTo);

        bpmnElements.put(endEventLinkerId, endEventLinker);
    }

    /** 1. 遍历之前得到的所有事件节点的集合
     *  1. 判断该事件节点是否是集合连接线的form节点, 如果是, 将目标元素的X、Y值存储起集合Map中, Key是事件节点ID;
     *  2. 如果是to节点, 将源元素的X、Y值存储起集合Map中, Key是事件节点ID.
     *  3. 放入临时容器, 之后移除这些连接线
     *  2. 将事件节点和其他涉及此事件节点的图形存入映射, 其中key为事件节点的ID,
     *  值按"from"、"to"分组, 列表的对象为LinkerAdapter; 再根据映射重新生成跨过事件节点的连接线.
     * @param eventNodeMap 事件节点
     * @param bpmnElements 所有元素定义
     * @param toBeDeletes 待删除的事件节点及其连接线ID
     */
    private void handleEventNodeLinker(Map<String, EventNode> eventNodeMap, JSONObject bpmnElements,
                                       Map<String, Map<String, List<LinkerAdapter>>> linkerAdapterMap,
                                       Set<String> toBeDeletes, List<String> annotationIds) {
        // For each event node, every linker is scanned, so the work grows as events times linkers.
        // Each linker is checked against one event at a time and matches it as a source, as a
        // target, or not at all.
        eventNodeMap.keySet().stream().forEach(key -> {
            EventNode eventNode = eventNodeMap.get(key);
            bpmnElements.keySet().stream().filter(k -> {
                return "linker".equals(bpmnElements.getJSONObject(k).getString("name"));
            }).forEach(k -> {
                JSONObject linkerObj = bpmnElements.getJSONObject(k);
                JSONObject fromObj = linkerObj.getJSONObject("from");
                JSONObject toObj =  linkerObj.getJSONObject("to");
                JSONArray points = linkerObj.getJSONArray("points");
                // A linker leaving the event becomes a "to" adapter. It holds the id and position
                // of the linker's target end, its bend points, and, as linkPoint, the point where
                // it left the event.
                if(eventNode.getId().equals(fromObj.getString("id"))) {
                    String toId = toObj.getString("id");
                    // The map for an event is created on first use, and each side's list on that
                    // side's first use. An event seen on only one side ends up with only that key.
                    if(!linkerAdapterMap.containsKey(key)) {
                        Map<String, List<LinkerAdapter>> map = new HashMap<>();
                        List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                        map.put("to", linkerAdapters);
                        linkerAdapterMap.put(key, map);
                    }
                    Map<String, List<LinkerAdapter>> map = linkerAdapterMap.get(key);
                    if(!map.containsKey("to")) {
                        List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                        map.put("to", linkerAdapters);
                    }
                    List<LinkerAdapter> linkerAdapterList = map.get("to");

                    Position position = new Position(toObj.getDoubleValue("x"), toObj.getDoubleValue("y"));

                    List<Position> pointList = new ArrayList<>();
                    points.stream().forEach(item -> {
                        JSONObject point = (JSONObject)item;
                        Position poi = new Position(point.getDoubleValue("x"), point.getDoubleValue("y"));
                        pointList.add(poi);
                    });
                    Position linkPoint = new Position(fromObj.getDoubleValue("x"), fromObj.getDoubleValue("y"));
                    LinkerAdapter linkerAdapter = new LinkerAdapter(toId, "to", position, pointList, linkPoint);
                    linkerAdapterList.add(linkerAdapter);
                    toBeDeletes.add(k);
                } else if(eventNode.getId().equals(toObj.getString("id"))) {
                    String fromId = fromObj.getString("id");
                    if(!linkerAdapterMap.containsKey(key)) {
                        Map<String, List<LinkerAdapter>> map = new HashMap<>();
                        List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                        map.put("from", linkerAdapters);
                        linkerAdapterMap.put(key, map);
                    }
                    Map<String, List<LinkerAdapter>> map = linkerAdapterMap.get(key);
                    if(!map.containsKey("from")) {
                        List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                        map.put("from", linkerAdapters);
                    }
                    List<LinkerAdapter> linkerAdapterList = map.get("from");

                    Position position = new Position(fromObj.getDoubleValue("x"), fromObj.getDoubleValue("y"));
                    List<Position> pointList = new ArrayList<>();
                    points.stream().forEach(item -> {
                        JSONObject point = (JSONObject)item;
                        Position poi = new Position(point.getDoubleValue("x"), point.getDoubleValue("y"));
                        pointList.add(poi);
                    });
                    Position linkPoint = new Position(toObj.getDoubleValue("x"), toObj.getDoubleValue("y"));
                    LinkerAdapter linkerAdapter = new LinkerAdapter(fromId, "from", position, pointList, linkPoint);
                    linkerAdapterList.add(linkerAdapter);
                    toBeDeletes.add(k);
                }
            });
            // The event node itself is always queued for deletion, even when no linker touches it.
            // Such an event gets no entry in linkerAdapterMap and therefore no replacement linker.
            toBeDeletes.add(key);
        });

        // This second pass builds the replacement linkers. Their fresh ids are never in
        // toBeDeletes, so they survive the deletion that follows in handleEPCToBPMN.
        for(String key: linkerAdapterMap.keySet()) {
            EventNode eventNode = eventNodeMap.get(key);
            // The replacement linker takes the event's text as its label, or "事件" when that text
            // is empty.
            String text = UtilString.isEmpty(bpmnElements.getJSONObject(eventNode.getId()).getString("text")) ?
                    "事件" : bpmnElements.getJSONObject(eventNode.getId()).getString("text");
            Position centerShapePosi = eventNode.getCenterShapePosi();
            Map<String, List<LinkerAdapter>> listMap = linkerAdapterMap.get(key);
            List<LinkerAdapter> fromLinkerList = listMap.get("from");
            List<LinkerAdapter> toLinkerList = listMap.get("to");
            if(listMap.containsKey("from") && listMap.containsKey("to")) {
                if(listMap.containsKey("from") && listMap.containsKey("to")) {
                    // With exactly one linker in and one out, the two merge into a single linker
                    // from the former source to the former target, which bypasses the event.
                    if(fromLinkerList.size() == 1 && toLinkerList.size() == 1) {
                        LinkerAdapter fromLinkerAdapter = fromLinkerList.get(0);
                        LinkerAdapter toLinkerAdapter = toLinkerList.get(0);

                        JSONObject linkerDef = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
                        String linkDefId = UUIDGener.getObjectId();
                        linkerDef.put("id", linkDefId);
                        linkerDef.put("text", text);

                        // A linker whose source is an annotation shape is drawn dashed with no end
                        // arrow.
                        if(annotationIds.contains(fromLinkerAdapter.getId())) {
                            JSONObject lineStyle = linkerDef.getJSONObject("lineStyle");
                            lineStyle.put("lineStyle", "dashed");
                            lineStyle.put("endArrowStyle", "none");
                            linkerDef.put("lineStyle", lineStyle);
                        }

                        // The bend points are joined in order: the incoming linker's bends, an
                        // optional bend at the event center, then the outgoing linker's bends.
                        List<Position> pointList = new ArrayList<>();
                        if(fromLinkerAdapter.getPoints().size() > 0) {
                            pointList.addAll(fromLinkerAdapter.getPoints());
                        }

                        Position fromLinkPoint = fromLinkerAdapter.getLinkPoint();
                        Position toLinkPoint = toLinkerAdapter.getLinkPoint();

                        // The event center is added as a bend only when the entry and exit points
                        // share neither x nor y. Entry (200, 300) and exit (260, 300) share y, so
                        // the path runs straight; entry (230, 270) and exit (260, 300) get a bend
                        // at the center.
                        if(!(fromLinkPoint.getX() == toLinkPoint.getX() || fromLinkPoint.getY() == toLinkPoint.getY())) {
                            pointList.add(centerShapePosi);
                        }

                        if(toLinkerAdapter.getPoints().size() > 0) {
                            pointList.addAll(toLinkerAdapter.getPoints());
                        }
                        // The joined position list is handed to ConvertUtil.getLinkerPoints, and
                        // its result is stored as the linker's points.
                        linkerDef.put("points", ConvertUtil.getLinkerPoints(pointList));

                        // allPosition adds the two far endpoints around the bends, so both end
                        // angles follow the merged path.
                        List<Position> allPosition = new ArrayList<>();
                        allPosition.add(fromLinkerAdapter.getPosition());
                        if(pointList.size() > 0) {
                            allPosition.addAll(pointList);
                        }
                        allPosition.add(toLinkerAdapter.getPosition());

                        JSONObject from = linkerDef.getJSONObject("from");
                        from.put("id", fromLinkerAdapter.getId());
                        from.put("x", fromLinkerAdapter.getPosition().getX());
                        from.put("y", fromLinkerAdapter.getPosition().getY());
                        from.put("angle", ConvertUtil.getLinkerAngle(allPosition, "from"));
                        linkerDef.put("from", from);

                        JSONObject to = linkerDef.getJSONObject("to");
                        to.put("id", toLinkerAdapter.getId());
                        to.put("x", toLinkerAdapter.getPosition().getX());
                        to.put("y", toLinkerAdapter.getPosition().getY());
                        to.put("angle", ConvertUtil.getLinkerAngle(allPosition, "to"));
                        linkerDef.put("to", to);

                        bpmnElements.put(linkDefId, linkerDef);

                    } else {
                        // Every incoming source is joined to every outgoing target. Two linkers in
                        // and three out give six replacement linkers, each built the same way as
                        // the single-pair case.
                        for(LinkerAdapter toLinkerAdapter : toLinkerList) {
                        for(LinkerAdapter fromLinkerAdapter : fromLinkerList) {
                            JSONObject linkerDef = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
                            String linkDefId = UUIDGener.getObjectId();
                            linkerDef.put("id", linkDefId);
                            linkerDef.put("text", text);

                            if(annotationIds.contains(fromLinkerAdapter.getId())) {
                                JSONObject lineStyle = linkerDef.getJSONObject("lineStyle");
                                lineStyle.put("lineStyle", "dashed");
                                lineStyle.put("endArrowStyle", "none");
                                linkerDef.put("lineStyle", lineStyle);
                            }

                            List<Position> pointList = new ArrayList<>();
                            if(fromLinkerAdapter.getPoints().size() > 0) {
                                pointList.addAll(fromLinkerAdapter.getPoints());
                            }

                            Position fromLinkPoint = fromLinkerAdapter.getLinkPoint();
                            Position toLinkPoint = toLinkerAdapter.getLinkPoint();

                            if(!(fromLinkPoint.getX() == toLinkPoint.getX() || fromLinkPoint.getY() == toLinkPoint.getY())) {
                                pointList.add(centerShapePosi);
                            }

                            if(toLinkerAdapter.getPoints().size() > 0) {
                                pointList.addAll(toLinkerAdapter.getPoints());
                            }
                            linkerDef.put("points", ConvertUtil.getLinkerPoints(pointList));

                            List<Position> allPosition = new ArrayList<>();
                            allPosition.add(fromLinkerAdapter.getPosition());
                            if(pointList.size() > 0) {
                                allPosition.addAll(pointList);
                            }
                            allPosition.add(toLinkerAdapter.getPosition());

                            JSONObject from = linkerDef.getJSONObject("from");
                            from.put("id", fromLinkerAdapter.getId());
                            from.put("x", fromLinkerAdapter.getPosition().getX());
                            from.put("y", fromLinkerAdapter.getPosition().getY());
                            from.put("angle", ConvertUtil.getLinkerAngle(allPosition, "from"));
                            linkerDef.put("from", from);

                            JSONObject to = linkerDef.getJSONObject("to");
                            to.put("id", toLinkerAdapter.getId());
                            to.put("x", toLinkerAdapter.getPosition().getX());
                            to.put("y", toLinkerAdapter.getPosition().getY());
                            to.put("angle", ConvertUtil.getLinkerAngle(allPosition, "to"));
                            linkerDef.put("to", to);

                            bpmnElements.put(linkDefId, linkerDef);
                        }
                        }
                    }
                }
            } else if(listMap.containsKey("to")) {
                // The event has only outgoing linkers. Each becomes a linker that starts at the
                // event's center, keeps the template's empty from id and from angle 0, ends at its
                // former target and keeps that linker's bend points.
                toLinkerList.stream().forEach(linkerAdapter -> {
                    Position toLinkerPosi = linkerAdapter.getPosition();
                    JSONObject linkerDef = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
                    String linkDefId = UUIDGener.getObjectId();
                    linkerDef.put("id", linkDefId);
                    linkerDef.put("text", text);
                    linkerDef.put("points", ConvertUtil.getLinkerPoints(linkerAdapter.getPoints()));
                    JSONObject from = linkerDef.getJSONObject("from");
                    from.put("x", centerShapePosi.getX());
                    from.put("y", centerShapePosi.getY());
                    linkerDef.put("from", from);
                    JSONObject to = linkerDef.getJSONObject("to");
                    to.put("x", toLinkerPosi.getX());
                    to.put("y", toLinkerPosi.getY());

                    List<Position> positionList = new ArrayList<>();
                    positionList.add(centerShapePosi);
                    if(linkerAdapter.getPoints().size() > 0) {
                        positionList.addAll(linkerAdapter.getPoints());
                    }
                    positionList.add(toLinkerPosi);
                    to.put("angle", ConvertUtil.getLinkerAngle(positionList, "to"));
                    to.put("id", linkerAdapter.getId());
                    linkerDef.put("to", to);
                    bpmnElements.put(linkDefId, linkerDef);
                });
            } else if(listMap.containsKey("from")) {
                // The event has only incoming linkers. Each becomes a linker from its former
                // source to the event's center, keeps that linker's bend points, and keeps the
                // template's empty to id and to angle 0.
                fromLinkerList.stream().forEach(linkerAdapter -> {
                    Position fromLinkPosi = linkerAdapter.getPosition();
                    JSONObject linkerDef = JSONObject.parseObject(BPMN_LINKER_DEFAULT);
                    String linkDefId = UUIDGener.getObjectId();
                    linkerDef.put("id", linkDefId);
                    linkerDef.put("text", text);
                    linkerDef.put("points", ConvertUtil.getLinkerPoints(linkerAdapter.getPoints()));
                    JSONObject from = linkerDef.getJSONObject("from");
                    from.put("x", fromLinkPosi.getX());
                    from.put("y", fromLinkPosi.getY());
                    from.put("id", linkerAdapter.getId());

                    List<Position> positionList = new ArrayList<>();
                    positionList.add(fromLinkPosi);
                    if(linkerAdapter.getPoints().size() > 0) {
                        positionList.addAll(linkerAdapter.getPoints());
                    }
                    positionList.add(centerShapePosi);
                    from.put("angle", ConvertUtil.getLinkerAngle(positionList, "from"));
                    linkerDef.put("from", from);
                    JSONObject to = linkerDef.getJSONObject("to");
                    to.put("x", centerShapePosi.getX());
                    to.put("y", centerShapePosi.getY());
                    linkerDef.put("to", to);
                    bpmnElements.put(linkDefId, linkerDef);
                });
            }
        }
    }
}
