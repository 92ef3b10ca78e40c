/*
 * Converts an EPC repository into a new flowchart repository and leaves the source in place.
 * modelConvert handles one id and modelConvertBatch a "#"-separated list. For each id they insert
 * the new repository record, then call handleEPCToFlowChart to rewrite the designer definition,
 * handleDataAttribute to carry over matching file and shape attributes, and
 * handleRepositoryModelAttachment to copy attachment records and files, in that order. The rewrite
 * turns events into labelled linkers, turns and/or/xor connectors into decision shapes, and adds
 * start and end shapes. Each call ends by writing a conversion history record.
 */
package com.evvalio.apps.coe.pal.modelconvert.strategy.impl;

import com.evvalio.apps.coe.pal.modelconvert.cache.ConvertShapeIdMapping;
import com.evvalio.apps.coe.pal.modelconvert.cache.ConvertShapeNameMapping;
import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.dao.HistoryRecordDao;
import com.evvalio.apps.coe.pal.modelconvert.dao.HistoryRecordDetailDao;
import com.evvalio.apps.coe.pal.modelconvert.model.DecisionNode;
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
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Strategy for the EPC-to-flowchart direction. It declares no fields, so each conversion's state
 * lives in locals and in the shared ConvertShapeIdMapping under ConvertType.EPC_FLOWCHART.
 */
public class EpcToFlowChart implements ModelConvertStrategy {
    // Conversions share the static shape id map of ConvertShapeIdMapping, so this one instance
    // runs them one at a time (modelConvertBatch too).
    @Override
    public synchronized String modelConvert(UserContext uc, Map<String, Object> param) {
        // The param values are read as Strings: repositoryId, sourceMethod, targetMethod and
        // duplicateName. A missing duplicateName parses to false. The method always returns null,
        // whatever happens in the steps below.
        String repositoryId = (String) param.get("repositoryId");//业务库id
        String sourceMethod = (String) param.get("sourceMethod");//原分类
        String targetMethod = (String) param.get("targetMethod");//目标分类
        boolean duplicateName = Boolean.parseBoolean((String) param.get("duplicateName"));//是否复制副本

        PALRepository repository = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        //原业务库对象
        PALRepositoryModelImpl epcRepositoryModel = (PALRepositoryModelImpl) repository.getInstance(repositoryId);
        //新业务库对象
        String newRepositoryId = UUIDGener.getUUID();
        String plRid = UUIDGener.getUUID();
        String parentId = epcRepositoryModel.getParentId();//父id
        String wsId = epcRepositoryModel.getWsId();//工作区id
        // methodCategory is the text before the first dot of targetMethod, so "process.flowchart"
        // gives "process". A targetMethod without a dot makes indexOf return -1, and substring
        // then throws StringIndexOutOfBoundsException.
        String methodCategory = targetMethod.substring(0, targetMethod.indexOf("."));//方法分类
        // The new repository sorts after its siblings. If the largest orderIndex under the same
        // parent and workspace is 7, it gets 8.
        int orderIndex = repository.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1;//orderIndex
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());//当前时间
        String repositoryName = epcRepositoryModel.getName();//业务库名称
        // The new record takes parent, workspace, name, level and security level from the source
        // and targetMethod as its method. The current user's UID goes into both user arguments. It
        // is inserted before steps 3 to 5, and each of those steps writes data keyed by
        // newRepositoryId.
        PALRepositoryModelImpl repositoryModel = CoeProcessLevelUtil.createPALRepositoryModel(newRepositoryId, plRid, wsId, repositoryName, "",
                orderIndex, parentId, methodCategory, true, 1, newRepositoryId, false, targetMethod,
                "0", epcRepositoryModel.getLevel(), null, null, uc.getUID(), uc.getUID(), nowTime,
                null, null, null, null, null, null, null, null, null, epcRepositoryModel.getSecurityLevel());

        //是否复制副本
        if (duplicateName) {
            // The count is read before updateConvertCount runs below. A source whose convert count
            // reads 2 here gets a new name of its name plus "副本_2".
            int count = epcRepositoryModel.getConvertCount();
            String suffix = "副本_" + count;
            repositoryName = repositoryName + suffix;
            repositoryModel.setName(repositoryName);
        }
        //1、原业务库转换次数+1
        repository.updateConvertCount(epcRepositoryModel.getId());
        //2、新建一个业务库
        repository.insert(repositoryModel);
        //3、把epc业务库的实体数据关联到流程图业务库上
        handleEPCToFlowChart(uc, repositoryId, newRepositoryId, targetMethod);
        //4、处理业务库的数据属性(文件属性和图形属性)
        handleDataAttribute(repositoryId, newRepositoryId, wsId, sourceMethod, targetMethod);
        //5、处理业务库附件
        handleRepositoryModelAttachment(uc, repositoryId, newRepositoryId);

        //6、添加一条转换历史记录
        String historyId = UUIDGener.getUUID();
        // The history record is written only after steps 1 to 5 return. An exception in any of
        // them leaves no history for this conversion.
        HistoryRecord historyRecord = new HistoryRecord();
        historyRecord.setId(historyId);
        historyRecord.setWsId(wsId);
        historyRecord.setSourceMethod(sourceMethod);
        historyRecord.setTargetMethod(targetMethod);
        historyRecord.setOperator(uc.getUID());
        // Formatting to yyyy-MM-dd HH:mm:ss and parsing back drops the milliseconds, so
        // 10:15:30.742 is stored as 10:15:30.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Timestamp nowTimeStamp = UtilDate.parseTsFromDateTime(dateFormat.format(new Date()));
        historyRecord.setOperationTime(nowTimeStamp);
        HistoryRecordDao historyRecordDao = new HistoryRecordDao();
        historyRecordDao.insert(historyRecord);
        HistoryRecordDetail recordDetail = new HistoryRecordDetail();
        recordDetail.setId(UUIDGener.getUUID());
        recordDetail.setHistoryRecordId(historyId);
        // The detail row points at the source repository, not the new one, and keeps the source
        // name as read before conversion.
        recordDetail.setRepositoryId(epcRepositoryModel.getId());
        recordDetail.setRepositoryName(epcRepositoryModel.getName());
        HistoryRecordDetailDao detailDao = new HistoryRecordDetailDao();
        detailDao.insert(recordDetail);
        return null;
    }

    @Override
    public synchronized String modelConvertBatch(UserContext uc, Map<String, Object> param) {
        // The ids come as one "#"-joined string, so "a#b#c" converts three repositories in that
        // order, and a string without "#" converts just one. Each iteration repeats the
        // single-repository steps 1 to 5 with its own new ids.
        String repositoryIdListStr = (String) param.get("repositoryIdList");//业务库id列表
        String[] repositoryIdList = repositoryIdListStr.split("#");
        String sourceMethod = (String) param.get("sourceMethod");//原分类
        String targetMethod = (String) param.get("targetMethod");//目标分类
        boolean duplicateName = Boolean.parseBoolean((String) param.get("duplicateName"));//是否复制副本

        PALRepository repositoryDao = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        // wsId is overwritten on each iteration, so the single history record carries the
        // workspace of the last id in the list.
        String wsId = "";
        for (String repositoryId : repositoryIdList) {
            //原业务库对象
            PALRepositoryModelImpl sourceRepositoryModel = (PALRepositoryModelImpl) repositoryDao.getInstance(repositoryId);

            //新业务库对象
            String newRepositoryId = UUIDGener.getUUID();
            String plRid = UUIDGener.getUUID();
            String parentId = sourceRepositoryModel.getParentId();//父id
            wsId = sourceRepositoryModel.getWsId();//工作区id
            String methodCategory = targetMethod.substring(0, targetMethod.indexOf("."));//方法分类
            // orderIndex is read again on each iteration, after the previous iteration's insert,
            // so that every source gets its own lookup under its own parent.
            int orderIndex = repositoryDao.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1;//orderIndex
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());//当前时间
            String repositoryName = sourceRepositoryModel.getName();//业务库名称
            PALRepositoryModelImpl repositoryModel = CoeProcessLevelUtil.createPALRepositoryModel(newRepositoryId, plRid, wsId, repositoryName, "",
                    orderIndex, parentId, methodCategory, true, 1, newRepositoryId, false, targetMethod,
                    "0", sourceRepositoryModel.getLevel(), null, null, uc.getUID(), uc.getUID(), nowTime,
                    null, null, null, null, null, null, null, null, null, sourceRepositoryModel.getSecurityLevel());
            //是否复制副本
            if (duplicateName) {
                // The suffix count is the value read before this iteration's updateConvertCount
                // call, as in modelConvert.
                int count = sourceRepositoryModel.getConvertCount();
                String suffix = "副本_" + count;
                repositoryName = repositoryName + suffix;
                repositoryModel.setName(repositoryName);
            }

            //1、原业务库转换次数+1
            repositoryDao.updateConvertCount(sourceRepositoryModel.getId());

            //2、新建一个业务库
            repositoryDao.insert(repositoryModel);

            //3、把epc业务库的实体数据关联到流程图业务库上
            handleEPCToFlowChart(uc, repositoryId, newRepositoryId, targetMethod);

            //4、处理业务库的数据属性(文件属性和图形属性)
            handleDataAttribute(repositoryId, newRepositoryId, wsId, sourceMethod, targetMethod);

            //5、处理业务库附件
            handleRepositoryModelAttachment(uc, repositoryId, newRepositoryId);
        }

        //6、添加一条转换历史记录
        String historyId = UUIDGener.getUUID();
        // One history record covers the whole batch and is written after every repository has been
        // converted. An exception in any iteration leaves no history at all, even for repositories
        // already converted.
        HistoryRecord historyRecord = new HistoryRecord();
        historyRecord.setId(historyId);
        historyRecord.setWsId(wsId);
        historyRecord.setSourceMethod(sourceMethod);
        historyRecord.setTargetMethod(targetMethod);
        historyRecord.setOperator(uc.getUID());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Timestamp nowTimeStamp = UtilDate.parseTsFromDateTime(dateFormat.format(new Date()));
        historyRecord.setOperationTime(nowTimeStamp);
        HistoryRecordDao historyRecordDao = new HistoryRecordDao();
        historyRecordDao.insert(historyRecord);
        List<HistoryRecordDetail> recordDetails = new ArrayList<>();
        for (String repositoryId : repositoryIdList) {
            HistoryRecordDetail recordDetail = new HistoryRecordDetail();
            // Each id is read again for its detail name. The conversion only renames the new
            // model, so this is the source's own name.
            PALRepositoryModelImpl sourceRepositoryModel = (PALRepositoryModelImpl) repositoryDao.getInstance(repositoryId);
            recordDetail.setId(UUIDGener.getUUID());
            recordDetail.setHistoryRecordId(historyId);
            recordDetail.setRepositoryId(repositoryId);
            recordDetail.setRepositoryName(sourceRepositoryModel.getName());
            recordDetails.add(recordDetail);
        }
        HistoryRecordDetailDao detailDao = new HistoryRecordDetailDao();
        try {
            // A SQLException from batchInsert is printed and swallowed. The header record inserted
            // above then stays without details, and the method still returns null.
            detailDao.batchInsert(recordDetails);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    /**
     * epc业务库转换成流程图业务库
     *
     * @param repositoryId    原epc业务库id
     * @param newRepositoryId 新定义的流程图业务库id
     */
    private void handleEPCToFlowChart(UserContext _uc, String repositoryId, String newRepositoryId, String targetMethodId) {
        //清空图形id的缓存
        ConvertShapeIdMapping.getInstance().clear(ConvertType.EPC_FLOWCHART);
        //1、获取原epc业务库的数据
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(repositoryId, 0);
        // The clear call above empties the EPC_FLOWCHART id mapping left by an earlier conversion
        // before it is refilled. Version 0 of the source definition is read here. Its JSON has a
        // page object, which supplies padding and width below, and an elements object keyed by
        // shape id. Each element there has a name and props holding x, y, w and h.
        String definition = baseModel.getDefinition();
        JSONObject defineJsonObj = JSONObject.parseObject(definition);
        JSONObject page = defineJsonObj.getJSONObject("page");
        JSONObject elements = defineJsonObj.getJSONObject("elements");

        //事件节点map：key-原图元id；
        Map<String, EventNode> eventNodeMap = new HashMap<>();
        //判定节点map：key-原图元id；
        Map<String, DecisionNode> decisionNodeMap = new HashMap<>();
        //转换线连接数据：key-原图元id；
        Map<String, Map<String, List<LinkerAdapter>>> linkerAdapterMap = new HashMap<>();
        //待删除图元列表
        Set<String> toBeDeletes = new HashSet<>();
        // Decision shapes are collected here and put into elements only after the scan below.
        // Adding to elements while its keySet is being streamed would break the map's fail-fast
        // iteration.
        Map<String, JSONObject> decisionMap = new HashMap<>();//判定图元定义列表
        // This is a one-element array so that the lambda below can raise the largest top y. Locals
        // captured by a lambda must be effectively final.
        double maxShapeY[] = {0};
        //遍历数据
        // 1、流程图中事件-》epc中事件，其中事件的坐标数据使用；
        // 2、流程图中连接线-》epc中连接线，其中连接线坐标数据使用；
        // 3、流程图中判定节点-》epc中判定节点（and/or/xor）；
        elements.keySet().stream().forEach(key -> {
            // The single pass over the source elements does three things. It records each event
            // with its bounds, replaces each and/or/xor connector with a decision shape, and
            // recategorises and measures every non-linker shape.
            JSONObject element = elements.getJSONObject(key);
            String shapeName = element.getString("name");
            JSONObject props = element.getJSONObject("props");

            //判断当前图元是事件
            if ("event".equals(shapeName)) {
                // The value that EventNode returns from getCenterShapePosi later becomes the bend
                // point or the free end of the linkers that replace this event.
                EventNode eventNode = new EventNode(key, props.getDoubleValue("x"), props.getDoubleValue("y"),
                        props.getDoubleValue("w"), props.getDoubleValue("h"));
                eventNodeMap.put(key, eventNode);
            }
            //判断当前图元是判断
            if ("and".equals(shapeName) || "or".equals(shapeName) || "xor".equals(shapeName)) {
                //判定节点作为一个逻辑连接
                double x = props.getDoubleValue("x");
                double y = props.getDoubleValue("y");
                double w = props.getDoubleValue("w");
                double h = props.getDoubleValue("h");
                // The decision shape is 90 by 46 and centred on the connector's centre. A
                // connector at x 100, y 200, w 30, h 30 has centre (115, 215), so the decision's
                // top-left is (70, 192).
                Position position = new Position(x + w / 2, y + h / 2);
                // The decision gets a fresh object id. The old connector id is queued for deletion
                // and mapped to the new id, and linkers touching the connector are re-pointed to
                // this id further down.
                String _id = UUIDGener.getObjectId();
                double _x = position.getX() - 45;
                double _y = position.getY() - 23;
                DecisionNode decisionNode = new DecisionNode(_id, key, shapeName, position, _x, _y, 90, 46);
                decisionNodeMap.put(key, decisionNode);
                //流程图对应的判定图元定义
                JSONObject decision = ShapeUtil.getProcessShapeDefinition("process.flowchart", "判定");
                decision.put("id", _id);
                JSONObject decisionProps = decision.getJSONObject("props");
                decisionProps.put("x", _x);
                decisionProps.put("y", _y);
                decisionProps.put("w", 90.0);
                decisionProps.put("h", 46.0);
                decision.put("props", decisionProps);
                String text = "and".equals(shapeName) ? "与" : "or".equals(shapeName) ? "或" : "异或";
                decision.put("text", text);
                decisionMap.put(_id, decision);
                toBeDeletes.add(key);
                ConvertShapeIdMapping.getInstance().load(ConvertType.EPC_FLOWCHART, key, _id);
            }
            //连接线单独处理
            if (!"linker".equals(shapeName)) {
                // Every non-linker element gets the target method as its category and counts
                // toward maxShapeY with its top y, not its bottom. This includes events and
                // connectors that are deleted later.
                element.put("category", targetMethodId);
                double y = props.getDoubleValue("y");
                if (y > maxShapeY[0]) {
                    maxShapeY[0] = y;
                }
                // Shapes that survive unchanged keep their id, so they map to themselves. Events
                // get no mapping because they turn into linkers. Connectors were already mapped to
                // their decision id above.
                if (!"and".equals(shapeName) && !"or".equals(shapeName) && !"xor".equals(shapeName) && !"event".equals(shapeName)) {
                    ConvertShapeIdMapping.getInstance().load(ConvertType.EPC_FLOWCHART, key, key);
                }
            }
        });

        //如果原epc业务库定义中有判定图元，则添加对应流程图判定图元。
        decisionMap.keySet().stream().forEach(key -> {
            // The decision shapes enter elements only now, once the scan over elements has
            // finished.
            JSONObject decision = decisionMap.get(key);
            elements.put(key, decision);
        });

        //处理原epc中与事件相连的连接线
        eventNodeMap.keySet().stream().forEach(key -> {
            // For each event, every linker is checked. A linker leaving the event is stored under
            // "to" with its target shape id, target end point, bend points and event-side point. A
            // linker entering the event is stored under "from" as the mirror image. Both kinds of
            // linker are queued for deletion. An event with no linkers gets no entry in
            // linkerAdapterMap and simply disappears.
            EventNode eventNode = eventNodeMap.get(key);
            // Each event rescans all elements, so the work grows with the number of events times
            // the number of elements.
            elements.keySet().stream().filter(k -> "linker".equals(elements.getJSONObject(k).getString("name")))
                    .forEach(k -> {
                        JSONObject linkerObj = elements.getJSONObject(k);
                        JSONObject fromObj = linkerObj.getJSONObject("from");
                        JSONObject toObj = linkerObj.getJSONObject("to");
                        JSONArray points = linkerObj.getJSONArray("points");
                        //事件作为连接线起点
                        if (eventNode.getId().equals(fromObj.getString("id"))) {
                            String toId = toObj.getString("id");
                            if (!linkerAdapterMap.containsKey(key)) {
                                Map<String, List<LinkerAdapter>> map = new HashMap<>();
                                List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                                map.put("to", linkerAdapters);
                                linkerAdapterMap.put(key, map);
                            }
                            // The outer map may already exist from an entering linker that created
                            // only a "from" list, so the "to" list is checked and added on its
                            // own.
                            Map<String, List<LinkerAdapter>> map = linkerAdapterMap.get(key);
                            if (!map.containsKey("to")) {
                                List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                                map.put("to", linkerAdapters);
                            }

                            List<LinkerAdapter> linkerAdapterList = map.get("to");
                            Position position = new Position(toObj.getDoubleValue("x"), toObj.getDoubleValue("y"));
                            List<Position> pointList = new ArrayList<>();
                            points.stream().forEach(item -> {
                                JSONObject point = (JSONObject) item;
                                Position poi = new Position(point.getDoubleValue("x"), point.getDoubleValue("y"));
                                pointList.add(poi);
                            });
                            // linkPoint is the linker's end on the event. Its x and y later decide
                            // whether the merged linker needs a bend at the event.
                            Position linkPoint = new Position(fromObj.getDoubleValue("x"), fromObj.getDoubleValue("y"));
                            LinkerAdapter linkerAdapter = new LinkerAdapter(toId, "to", position, pointList, linkPoint);
                            linkerAdapterList.add(linkerAdapter);
                            toBeDeletes.add(k);
                        } else if (eventNode.getId().equals(toObj.getString("id"))) {//反向的
                            String fromId = fromObj.getString("id");
                            if (!linkerAdapterMap.containsKey(key)) {
                                Map<String, List<LinkerAdapter>> map = new HashMap<>();
                                List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                                map.put("from", linkerAdapters);
                                linkerAdapterMap.put(key, map);
                            }

                            // The outer map may already exist from a leaving linker that created
                            // only a "to" list, so the "from" list is checked and added on its
                            // own.
                            Map<String, List<LinkerAdapter>> map = linkerAdapterMap.get(key);
                            if (!map.containsKey("from")) {
                                List<LinkerAdapter> linkerAdapters = new ArrayList<>();
                                map.put("from", linkerAdapters);
                            }

                            List<LinkerAdapter> linkerAdapterList = map.get("from");
                            Position position = new Position(fromObj.getDoubleValue("x"), fromObj.getDoubleValue("y"));
                            List<Position> pointList = new ArrayList<>();
                            points.stream().forEach(item -> {
                                JSONObject point = (JSONObject) item;
                                Position poi = new Position(point.getDoubleValue("x"), point.getDoubleValue("y"));
                                pointList.add(poi);
                            });
                            Position linkPoint = new Position(toObj.getDoubleValue("x"), toObj.getDoubleValue("y"));
                            LinkerAdapter linkerAdapter = new LinkerAdapter(fromId, "from", position, pointList, linkPoint);
                            linkerAdapterList.add(linkerAdapter);
                            toBeDeletes.add(k);
                        }
                    });
            // The event is deleted whether or not any linker touched it.
            toBeDeletes.add(key);
        });

        //处理多个连接线的相交数据
        linkerAdapterMap.keySet().stream().forEach(key -> {
            // Only events that had at least one linker reach this loop, so eventNodeMap always has
            // the key.
            EventNode eventNode = eventNodeMap.get(key);
            Position centerShapePosi = eventNode.getCenterShapePosi();
            Map<String, List<LinkerAdapter>> listMap = linkerAdapterMap.get(key);
            List<LinkerAdapter> fromLinkerList = listMap.get("from");
            List<LinkerAdapter> toLinkerList = listMap.get("to");
            // With linkers on both sides, the event collapses into new linkers joining the shapes
            // on either side of it. With linkers on only one side, each linker keeps its far end
            // and gets its free end at the event point.
            if (listMap.containsKey("from") && listMap.containsKey("to")) {
                //flow --> event --> flow  （一对一）
                // With several linkers on either side, each incoming one is joined to each
                // outgoing one.
                for (LinkerAdapter fromLinkerAdapter : fromLinkerList) {
                for (LinkerAdapter toLinkerAdapter : toLinkerList) {
                    // Every replacement linker starts from the same template: a broken, solid line
                    // with an end arrow, no bends and zero coordinates. These are filled in below,
                    // and the text is set to "事件".
                    JSONObject linkerDef = JSONObject.parseObject("{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}");
                    String linkDefId = UUIDGener.getObjectId();
                    linkerDef.put("id", linkDefId);
                    linkerDef.put("text", "事件");
                    List<Position> pointList = new ArrayList<>();
                    // The route keeps the incoming linker's bends, then optionally the event
                    // point, then the outgoing linker's bends.
                    if (fromLinkerAdapter.getPoints().size() > 0) {
                        pointList.addAll(fromLinkerAdapter.getPoints());
                    }
                    Position fromLinkPoint = fromLinkerAdapter.getLinkPoint();
                    Position toLinkPoint = toLinkerAdapter.getLinkPoint();
                    // The event point is left out when both link points share an x or a y.
                    // Incoming at (200, 100) and outgoing at (200, 140) give a straight line.
                    // Incoming at (180, 120) and outgoing at (200, 140) add the event point as a
                    // corner.
                    if (fromLinkPoint.getX() == toLinkPoint.getX() || fromLinkPoint.getY() == toLinkPoint.getY()) {

                    } else {
                        pointList.add(centerShapePosi);
                    }
                    if (toLinkerAdapter.getPoints().size() > 0) {
                        pointList.addAll(toLinkerAdapter.getPoints());
                    }
                    linkerDef.put("points", ConvertUtil.getLinkerPoints(pointList));

                    // allPosition is the whole route, from the far end of the incoming linker
                    // through the bends to the far end of the outgoing linker. getLinkerAngle
                    // receives that route together with the end it computes for.
                    List<Position> allPosition = new ArrayList<>();
                    allPosition.add(fromLinkerAdapter.getPosition());
                    if (pointList.size() > 0) {
                        allPosition.addAll(pointList);
                    }
                    allPosition.add(toLinkerAdapter.getPosition());

                    // The from end takes the incoming linker's source shape id and point. The to
                    // end takes the outgoing linker's target shape id and point.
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
                    elements.put(linkDefId, linkerDef);
                }
                }
            } else if (listMap.containsKey("to")) {//事件--->流程节点（图形数据）
                // With only outgoing linkers, each one keeps its bends and target. It starts at
                // the event point, and its from id and angle are left as the template has them,
                // because the event it would name is deleted.
                toLinkerList.stream().forEach(linkerAdapter -> {
                    Position toLinkerPosi = linkerAdapter.getPosition();
                    JSONObject linkerDef = JSONObject.parseObject("{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}");
                    String linkDefId = UUIDGener.getObjectId();
                    linkerDef.put("id", linkDefId);
                    linkerDef.put("text", "事件");//连接线文字

                    //连接线点数据
                    linkerDef.put("points", ConvertUtil.getLinkerPoints(linkerAdapter.getPoints()));

                    // The from end only gets coordinates. The route for the to angle runs from the
                    // event point through the bends to the target point.
                    JSONObject from = linkerDef.getJSONObject("from");
                    from.put("x", centerShapePosi.getX());
                    from.put("y", centerShapePosi.getY());
                    linkerDef.put("from", from);

                    JSONObject to = linkerDef.getJSONObject("to");
                    to.put("x", toLinkerPosi.getX());
                    to.put("y", toLinkerPosi.getY());
                    List<Position> positionList = new ArrayList<>();
                    positionList.add(centerShapePosi);
                    if (linkerAdapter.getPoints().size() > 0) {
                        positionList.addAll(linkerAdapter.getPoints());
                    }
                    positionList.add(toLinkerPosi);
                    to.put("angle", ConvertUtil.getLinkerAngle(positionList, "to"));
                    to.put("id", linkerAdapter.getId());
                    linkerDef.put("to", to);

                    elements.put(linkDefId, linkerDef);
                });

            } else if (listMap.containsKey("from")) {//流程节点（图形数据）--->事件
                // With only incoming linkers, each one keeps its source and bends and ends at the
                // event point. Its to id and angle are left as the template has them.
                fromLinkerList.stream().forEach(linkerAdapter -> {
                    Position fromLinkPosi = linkerAdapter.getPosition();
                    JSONObject linkerDef = JSONObject.parseObject("{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}");
                    String linkDefId = UUIDGener.getObjectId();
                    linkerDef.put("id", linkDefId);
                    linkerDef.put("text", "事件");//连接线文字

                    //连接线点数据
                    linkerDef.put("points", ConvertUtil.getLinkerPoints(linkerAdapter.getPoints()));

                    // The from angle comes from the route source point, bends, event point. The to
                    // end only gets coordinates.
                    JSONObject from = linkerDef.getJSONObject("from");
                    from.put("x", fromLinkPosi.getX());
                    from.put("y", fromLinkPosi.getY());
                    from.put("id", linkerAdapter.getId());
                    List<Position> positionList = new ArrayList<>();
                    positionList.add(fromLinkPosi);
                    if (linkerAdapter.getPoints().size() > 0) {
                        positionList.addAll(linkerAdapter.getPoints());
                    }
                    positionList.add(centerShapePosi);
                    from.put("angle", ConvertUtil.getLinkerAngle(positionList, "from"));
                    linkerDef.put("from", from);

                    JSONObject to = linkerDef.getJSONObject("to");
                    to.put("x", centerShapePosi.getX());
                    to.put("y", centerShapePosi.getY());
                    linkerDef.put("to", to);

                    elements.put(linkDefId, linkerDef);
                });
            }
        });

        //处理原epc和判定节点相连的对应流程图连接线数据
        decisionNodeMap.keySet().stream().forEach(key -> {
            // Linker ends on an old connector are moved onto the new decision here. Linkers into
            // events were already replaced above, but the new linkers are scanned too.
            DecisionNode decisionNode = decisionNodeMap.get(key);
            elements.keySet().stream().filter(k -> "linker".equals(elements.getJSONObject(k).getString("name")))
                    .forEach(k -> {
                        JSONObject linkerObj = elements.getJSONObject(k);
                        JSONObject fromObj = linkerObj.getJSONObject("from");
                        JSONObject toObj = linkerObj.getJSONObject("to");
                        // Only the from and to ids are compared. A linker between two connectors
                        // is therefore adjusted at each of them in turn, one per outer iteration.
                        if (decisionNode.getLogicNodeId().equals(fromObj.getString("id"))) {
                            double x = fromObj.getDoubleValue("x");
                            double y = fromObj.getDoubleValue("y");
                            // An end moves to the decision's edge only when it lines up with the
                            // centre on one axis. With centre (115, 215) and h 46, an end at (115,
                            // 200) moves to y 192 and one at (115, 230) moves to y 238. With w 90,
                            // an end at (100, 215) moves to x 70. An end on neither axis keeps the
                            // old connector id and its coordinates.
                            if (x == decisionNode.getPosition().getX()) {//x位置相同，y位置不同
                                if (y < decisionNode.getPosition().getY()) {
                                    fromObj.put("y", decisionNode.getPosition().getY() - decisionNode.getH() / 2);
                                } else if (y > decisionNode.getPosition().getY()) {
                                    fromObj.put("y", decisionNode.getPosition().getY() + decisionNode.getH() / 2);
                                }
                                fromObj.put("id", decisionNode.getId());
                            } else if (y == decisionNode.getPosition().getY()) {//y位置相同，x位置不同
                                if (x < decisionNode.getPosition().getX()) {
                                    fromObj.put("x", decisionNode.getPosition().getX() - decisionNode.getW() / 2);
                                } else if (x > decisionNode.getPosition().getX()) {
                                    fromObj.put("x", decisionNode.getPosition().getX() + decisionNode.getW() / 2);
                                }
                                fromObj.put("id", decisionNode.getId());
                            }
                        } else if (decisionNode.getLogicNodeId().equals(toObj.getString("id"))) {
                            double x = toObj.getDoubleValue("x");
                            double y = toObj.getDoubleValue("y");
                            if (x == decisionNode.getPosition().getX()) {//x位置相同，y位置不同
                                if (y < decisionNode.getPosition().getY()) {
                                    toObj.put("y", decisionNode.getPosition().getY() - decisionNode.getH() / 2);
                                } else if (y > decisionNode.getPosition().getY()) {
                                    toObj.put("y", decisionNode.getPosition().getY() + decisionNode.getH() / 2);
                                }
                                toObj.put("id", decisionNode.getId());
                            } else if (y == decisionNode.getPosition().getY()) {//y位置相同，x位置不同
                                if (x < decisionNode.getPosition().getX()) {
                                    toObj.put("x", decisionNode.getPosition().getX() - decisionNode.getW() / 2);
                                } else if (x > decisionNode.getPosition().getX()) {
                                    toObj.put("x", decisionNode.getPosition().getX() + decisionNode.getW() / 2);
                                }
                                toObj.put("id", decisionNode.getId());
                            }
                        }

                    });
        });

        // 添加流程图的开始和结束图元
        JSONObject startNode = ShapeUtil.getProcessShapeDefinition("process.flowchart", "开始/结束");
        // The start shape sits 10 units inside the page padding, so a padding of 20 gives x and y
        // of 30.
        String startNodeId = UUIDGener.getObjectId();
        startNode.put("id", startNodeId);
        JSONObject startNodeProps = startNode.getJSONObject("props");
        double padding = page.getDoubleValue("padding");
        startNodeProps.put("x", padding + 10);
        startNodeProps.put("y", padding + 10);
        startNode.put("props", startNodeProps);
        startNode.put("text", "开始");
        elements.put(startNodeId, startNode);
        JSONObject endNode = ShapeUtil.getProcessShapeDefinition("process.flowchart", "开始/结束");
        String endNodeId = UUIDGener.getObjectId();
        endNode.put("id", endNodeId);
        JSONObject endNodeProps = endNode.getJSONObject("props");
        // The end shape is centred across the page width and placed its own height plus 100 below
        // the lowest shape top. A page width of 1000, w 90, maxShapeY 600 and h 40 give x 455 and
        // y 740.
        double pageWidth = page.getDoubleValue("width");
        endNodeProps.put("x", pageWidth / 2 - endNodeProps.getDoubleValue("w") / 2);
        endNodeProps.put("y", maxShapeY[0] + endNodeProps.getDoubleValue("h") + 100);
        endNode.put("props", endNodeProps);
        endNode.put("text", "结束");
        elements.put(endNodeId, endNode);

        //删除无需使用的epc图元定义
        toBeDeletes.stream().forEach(key -> {
            // Deletion waits until now because the event and decision scans above still read the
            // old linkers and connectors.
            if (elements.containsKey(key)) {
                elements.remove(key);
            }
        });

        //重组流程图图元数组数据
        defineJsonObj.put("elements", elements);
        // The new repository's version-0 definition is reused if one exists and created otherwise.
        // It is then overwritten with the rewritten JSON, which keeps the source's page settings.
        BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(newRepositoryId, 0);
        if (model == null) {
            model = CoeDesignerUtil.createModel(newRepositoryId, 0);
        }
        model.setDefinition(JSONObject.toJSONString(defineJsonObj));
        CoeDesignerAPIManager.getInstance().storeDefinition(model);
    }


    /**
     * 业务库数据属性处理（文件属性和图形属性）
     *
     * @param sourceRepositoryId 原epc业务库id
     * @param targetRepositoryId 新流程图业务库id
     * @param wsId               工作区id
     * @param sourceMethod       原分类
     * @param targetMethod       目标分类
     */
    private void handleDataAttribute(String sourceRepositoryId, String targetRepositoryId,
                                     String wsId, String sourceMethod, String targetMethod) {
        //文件属性处理
        PALRepositoryAttributeDao fileAttrDao = new PALRepositoryAttributeDao();
        // Attribute configs are kept per workspace and method. A source file attribute is carried
        // over only when the target method has a config with the same attrId and the same type.
        List<PALRepositoryAttributeModel> sourceFileAttrList = fileAttrDao.getFileAttrConfigList(wsId, sourceMethod);
        List<PALRepositoryAttributeModel> targetFileAttrList = fileAttrDao.getFileAttrConfigList(wsId, targetMethod);
        sourceFileAttrList.stream().forEach(sourceFileAttr -> {
            //原epc分类数据属性在流程图分类数据属性中是否存在
            boolean targetFileAttrIsExist = targetFileAttrList.stream().anyMatch(targetFileAttr ->
                    sourceFileAttr.getAttrId().equals(targetFileAttr.getAttrId()) &&
                            sourceFileAttr.getType().equals(targetFileAttr.getType()));
            if (targetFileAttrIsExist) {
                // The strategy is chosen by attribute type. fileAttrHandle receives both
                // repository ids, the attrId and the convert type in a map.
                DataAttributeStrategy attributeStrategy = DataAttributeContext.getInstance().dataAttributeStrategy(sourceFileAttr.getType());
                Map<String, Object> param = new HashMap<>();
                param.put("sourceRepositoryId", sourceRepositoryId);
                param.put("targetRepositoryId", targetRepositoryId);
                param.put("attrId", sourceFileAttr.getAttrId());
                param.put("convertType", ConvertType.EPC_FLOWCHART);
                attributeStrategy.fileAttrHandle(param);
            }
        });
        //图形属性处理
        PALRepositoryShapeAttributeDao shapeAttrDao = new PALRepositoryShapeAttributeDao();
        // Event shapes are skipped because they no longer exist as shapes. So is any shape with no
        // name in ConvertShapeNameMapping. Each remaining shape needs a target config with the
        // same attrId, the same type and the mapped shape name.
        List<PALRepositoryShapeAttributeModel> sourceShapeAttrList = shapeAttrDao.getShapeAttrConfigList(wsId, sourceMethod, "");
        List<PALRepositoryShapeAttributeModel> targetShapeAttrList = shapeAttrDao.getShapeAttrConfigList(wsId, targetMethod, "");
        sourceShapeAttrList.stream().filter(shapeAttr -> !"event".equals(shapeAttr.getShapeName()))
                .filter(sourceShapeAttr -> UtilString.isNotEmpty(ConvertShapeNameMapping.getInstance().getShapeName(sourceShapeAttr.getShapeName())))
                .forEach(sourceShapeAttr -> {
                    //流程图是否存在epc的图形属性
                    boolean targetShapeAttrIsExist = targetShapeAttrList.stream().anyMatch(targetFileAttr ->
                            sourceShapeAttr.getAttrId().equals(targetFileAttr.getAttrId()) &&
                                    sourceShapeAttr.getType().equals(targetFileAttr.getType()) &&
                                    ConvertShapeNameMapping.getInstance().getShapeName(sourceShapeAttr.getShapeName()).equals(targetFileAttr.getShapeName()));
                    if (targetShapeAttrIsExist) {
                        DataAttributeStrategy attributeStrategy = DataAttributeContext.getInstance().dataAttributeStrategy(sourceShapeAttr.getType());
                        Map<String, Object> param = new HashMap<>();
                        param.put("sourceRepositoryId", sourceRepositoryId);
                        param.put("targetRepositoryId", targetRepositoryId);
                        // The strategy gets both the EPC shape name and the mapped flowchart name
                        // along with the repository ids, so it can match attribute rows on each
                        // side.
                        param.put("beforeShapeName", sourceShapeAttr.getShapeName());
                        param.put("afterShapeName", ConvertShapeNameMapping.getInstance().getShapeName(sourceShapeAttr.getShapeName()));
                        param.put("attrId", sourceShapeAttr.getAttrId());
                        param.put("convertType", ConvertType.EPC_FLOWCHART);
                        attributeStrategy.shapeAttrHandle(param);
                    }
                });
    }

    /**
     * 处理业务库的原附件和图形附件
     *
     * @param uc
     * @param sourceRepositoryId 原epc业务库id
     * @param targetRepositoryId 新流程图业务库id
     */
    private void handleRepositoryModelAttachment(UserContext uc, String sourceRepositoryId, String targetRepositoryId) {
        // Source and copied attachment files are both resolved through the COE_Upfile file
        // profile.
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
        UpFileDao upFileDao = new UpFileDao();
        //处理原epc业务库的附件
        List<UpfileModel> sourceModelFileList = upFileDao.searchByRepositoryId(sourceRepositoryId, "f");
        //保存流程图业务库所有附件信息
        List<UpfileModel> targetFileList = new ArrayList<>();
        // "f" records are repository attachments and "s" records are shape attachments. Each one
        // is copied under a new uuid onto targetRepositoryId.
        sourceModelFileList.stream().forEach(model -> {
            UpfileModel upfileModel = new UpfileModel();
            upfileModel.setUuid(UUIDGener.getUUID());
            upfileModel.setPl_uuid(targetRepositoryId);
            // Repository attachments carry no shape id.
            upfileModel.setShape_uuid("");
            upfileModel.setType(model.getType());
            upfileModel.setFileName(model.getFileName());
            // Every copy keeps the download flag and security level of its source. The
            // creator becomes the converting user.
            upfileModel.setDownload(model.getDownload());
            upfileModel.setCreateUser(uc.getUID());
            // Dropping the milliseconds, as in the history record, gives createTime second
            // precision.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = dateFormat.format(new Date());
            upfileModel.setCreateTime(UtilDate.parseTsFromDateTime(dateStr));
            upfileModel.setSecurityLevel(model.getSecurityLevel());
            targetFileList.add(upfileModel);

            //处理文件内容
            DCContext fileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal",
                    "file", model.getPl_uuid(), model.getFileName());
            // Repository attachment files are located by the literal "file" and the repository id.
            // The copy's path differs from the source's only in the new repository id.
            String filePath = fileDcContext.getFilePath();
            //复制的源文件
            UtilFile sourceFile = new UtilFile(filePath);//原文件

            //目标文件和文件夹
            DCContext targetFileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal",
                    "file", upfileModel.getPl_uuid(), upfileModel.getFileName());
            UtilFile targetFile = new UtilFile(targetFileDcContext.getFilePath());//目标文件
            UtilFile targetFileDir = new UtilFile(targetFileDcContext.getPath());//目标文件路径
            // A failure while creating the folder or file, or while copying, is printed and
            // skipped. The record was already added to targetFileList, so it is still inserted.
            try {
                // 目标文件夹如果不存在，则创建
                if (!targetFileDir.exists()) {
                    targetFileDir.mkdirs();
                }
                // 目标文件如果不存在，则创建文件
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                //把原文件内容复制到目标文件
                UtilFile.copyFile(sourceFile, targetFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //处理原epc业务库的图形的附件
        List<UpfileModel> sourceShapeFileList = upFileDao.searchByRepositoryId(sourceRepositoryId, "s");
        // Shape attachments follow the same steps as repository attachments, except that the shape
        // id is kept.
        sourceShapeFileList.stream().forEach(model -> {
            UpfileModel upfileModel = new UpfileModel();
            upfileModel.setUuid(UUIDGener.getUUID());
            upfileModel.setPl_uuid(targetRepositoryId);
            // The source shape id is kept as is. In the new definition, plain shapes keep their
            // ids, while a decision gets a new one.
            upfileModel.setShape_uuid(model.getShape_uuid());
            upfileModel.setType(model.getType());
            upfileModel.setFileName(model.getFileName());
            upfileModel.setDownload(model.getDownload());
            upfileModel.setCreateUser(uc.getUID());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = dateFormat.format(new Date());
            upfileModel.setCreateTime(UtilDate.parseTsFromDateTime(dateStr));
            upfileModel.setSecurityLevel(model.getSecurityLevel());
            targetFileList.add(upfileModel);

            //处理文件内容
            DCContext fileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal",
                    model.getPl_uuid(), model.getShape_uuid(), model.getFileName());
            // Shape attachment files are located by repository id and shape id in place of "file"
            // and the repository id.
            String filePath = fileDcContext.getFilePath();
            //复制的源文件
            UtilFile sourceFile = new UtilFile(filePath);//原文件

            //目标文件和文件夹
            DCContext targetFileDcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal",
                    upfileModel.getPl_uuid(), upfileModel.getShape_uuid(), upfileModel.getFileName());
            UtilFile targetFile = new UtilFile(targetFileDcContext.getFilePath());//目标文件
            UtilFile targetFileDir = new UtilFile(targetFileDcContext.getPath());//目标文件路径
            try {
                // 目标文件夹如果不存在，则创建
                if (!targetFileDir.exists()) {
                    targetFileDir.mkdirs();
                }
                // 目标文件如果不存在，则创建文件
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }

                //把原文件内容复制到目标文件
                UtilFile.copyFile(sourceFile, targetFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // All new records from both lists go in with one batchInsert, after every file copy has
        // been attempted.
        upFileDao.batchInsert(targetFileList);
    }
}
