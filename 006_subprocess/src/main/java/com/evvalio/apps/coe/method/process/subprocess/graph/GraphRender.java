/*
 * Lays out a generated diagram of subprocess shapes and the linkers between them, and saves it as
 * the stored definition of one repository model. The constructor loads or creates the definition,
 * applies the "process.subprocess" shape configuration, sets the page size and stores it.
 * handleShapeNodeRender adds one shape per node, copies that node's properties and relations onto
 * the new shape, and fills idMap. handShapeLinkerRender must run after it, because it rewrites
 * linker endpoints through idMap. Every public method re-parses baseModel's definition, edits it
 * and stores it again, so changes from earlier calls carry into later ones, and zIndex keeps
 * counting across all calls.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.constant.ElementType;
import com.evvalio.apps.coe.method.process.subprocess.mode.Node;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 渲染子流程图
 */
public class GraphRender {

    /**
     * Node at index i is drawn at position[i]; each node id is the source key in idMap and the id
     * of a cached repository model.
     */
    private final List<Node> nodeList;

    /**
     * Target file: new shapes, copied properties and relation rows are all written under this
     * model's id.
     */
    private PALRepositoryModel repositoryModel;

    /**
     * Holds the definition JSON string that each method parses, edits, writes back with
     * setDefinition and then stores.
     */
    private BaseModel baseModel;

    /**
     * 旧ID和新ID的映射关系，在渲染图形节点时产生，在渲染图形连接线时消费
     */
    private Map<String, String> idMap;

    private final DesignerShapeRelationDao shapeRelationDao = new DesignerShapeRelationDao();

    private final PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();

    /**
     * Starts at 0 and is never reset, so linkers rendered after the nodes always get higher
     * z-indexes than every node.
     */
    private long zIndex;

    public GraphRender(PALRepositoryModel repositoryModel, List<Node> nodeList, double width, double height) {
        this.repositoryModel = repositoryModel;
        this.nodeList = nodeList;
        this.idMap = new HashMap<>(nodeList.size());
        // The stored definition is fetched and, when none exists yet, a new model is created for
        // this repository id.
        this.baseModel = CoeDesignerAPIManager.getInstance().getDefinition(repositoryModel.getId(), 0);
        if (baseModel == null) {
            baseModel = CoeDesignerUtil.createModel(repositoryModel.getId(), 0);
        }

        CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
        // The definition passes through two manager calls; only the "define" string of the second
        // result is kept as the page definition.
        JSONObject object = manager.getCoeDefinitionAndSort(baseModel.getDefinition(), repositoryModel.getWsId(), "process.subprocess");
        JSONObject obj = manager.getCoeProcessShapeConfig(object.getString("define"), repositoryModel.getWsId(), "process.subprocess", repositoryModel.getId());
        JSONObject defineJsonObj = JSONObject.parseObject(obj.getString("define"));
        JSONObject page = defineJsonObj.getJSONObject("page");
        page.put("width", width);
        page.put("height", height);
        baseModel.setDefinition(defineJsonObj.toJSONString());
        // Stored at once, so later methods that re-parse baseModel start from the resized page.
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
    }

    /**
     * 将处理好的流程图节点数据渲染到画布中
     *
     * @param position
     */
    public void handleShapeNodeRender(double[][] position) {
        JSONObject defineJsonObj = JSONObject.parseObject(baseModel.getDefinition());
        JSONObject elements = defineJsonObj.getJSONObject("elements");
        // Fetched once and applied to every node, so each new shape gets the same attribute list.
        List<PALMethodAttributeModel> attributes = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(repositoryModel.getWsId(), "process.subprocess", "subProcess", "process.subprocess");

        for (int i = 0; i < nodeList.size(); i++) {
            // The node id is looked up in the repository cache; its name, id and parentId drive
            // the rest of the loop.
            PALRepositoryModel relationRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(nodeList.get(i).getId());
            JSONObject subProcessNode = ShapeUtil.getProcessShapeDefinition("process.subprocess", "子流程");
            // A fresh id per shape; the node's own id stays only in idMap and extendAttr.id.
            String nodeId = UUIDGener.getObjectId();
            subProcessNode.put("id", nodeId);
            // 记录旧ID和新ID的映射关系，在渲染图形连接线时，需要这个映射关系构造新的连接线数据
            this.idMap.put(nodeList.get(i).getId(), nodeId);
            JSONObject subProcessNodeProps = subProcessNode.getJSONObject("props");
            // position needs at least nodeList.size() rows with x in column 0 and y in column 1.
            subProcessNodeProps.put("x", position[i][0]);
            subProcessNodeProps.put("y", position[i][1]);
            // Post-increment: for three nodes the z-indexes are 0, 1 and 2, and the first linker
            // then gets 3.
            subProcessNodeProps.put("zindex", this.zIndex++);
            subProcessNode.put("text", relationRepositoryModel.getName());
            subProcessNode.put("elementType", ElementType.OUTER_NODE.name());
            /* 设置扩展属性 */
            JSONObject extendAttr = new JSONObject();
            // Keeps the referenced model's id, not the new shape id, so the source file can be
            // traced from the shape.
            extendAttr.put("id", nodeList.get(i).getId());
            extendAttr.put("name", relationRepositoryModel.getName());
            subProcessNode.put("extendAttr", extendAttr);

            JSONArray tempAttributesJsonArr = new JSONArray();
            JSONArray dataAttributes = subProcessNode.getJSONArray("dataAttributes");
            // The full attribute list is processed once for each dataAttributes entry that has an
            // attributesJsonArray, so property copies and relation inserts repeat once per such
            // entry.
            for (Object dataAttributeItem : dataAttributes) {
                JSONObject dataAttr = (JSONObject) dataAttributeItem;
                if (dataAttr.containsKey("attributesJsonArray")) {
                    JSONArray attributesJsonArr = dataAttr.getJSONArray("attributesJsonArray");
                    for (PALMethodAttributeModel attribute : attributes) {
                        JSONObject data = new JSONObject();
                        data.put("isRequired", attribute.getIsRequired());
                        data.put("ref", attribute.getRef());
                        data.put("readonly", attribute.getReadonly());
                        data.put("scope", attribute.getScope());
                        data.put("name", attribute.getNewTitle());
                        data.put("id", attribute.getKey());
                        data.put("type", attribute.getType());
                        data.put("value", "");
                        data.put("groupPath", attribute.getGroupPath());
                        data.put("key", attribute.getKey());
                        data.put("desc", attribute.getDesc());
                        // 排除关系属性以及组织属性
                        if (!"relation".equals(attribute.getType()) && !"awsorg".equals(attribute.getType())) {
                            List<PALRepositoryPropertyModel> propertys = this.propertyDao.getPropertysByPlid(relationRepositoryModel.getId(), attribute.getKey());
                            // Only the first property row is used; with no rows, value stays the
                            // empty string set above.
                            if (propertys.size() > 0) {
                                PALRepositoryPropertyModel propertyModel = propertys.get(0);
                                if ("table".equals(attribute.getType())) {
                                    // Table values are stored as JSON text and put back as a
                                    // parsed object, not as a string.
                                    data.put("value", JSONObject.parseObject(propertyModel.getPropertyValue()));
                                } else {
                                    data.put("value", propertyModel.getPropertyValue());
                                }

                                // 复制现有的属性
                                PALRepositoryPropertyModel tempModel = new PALRepositoryPropertyModel();
                                tempModel.setId(UUIDGener.getUUID());
                                tempModel.setPlId(repositoryModel.getId());
                                tempModel.setPropertyId(propertyModel.getPropertyId());
                                tempModel.setPropertyName(propertyModel.getPropertyName());
                                tempModel.setPropertyValue(propertyModel.getPropertyValue());
                                tempModel.setOrderIndex(propertyModel.getOrderIndex());
                                this.propertyDao.insert(tempModel);
                            }
                        } else {
                            // The referenced file's relation rows for this attribute key are
                            // re-created, pointing from the new shape in the target file to the
                            // same relation targets.
                            List<DesignerShapeRelationModel> shapeRelationModels = shapeRelationDao.getModelListByFileId(relationRepositoryModel.getId());
                            shapeRelationModels = shapeRelationModels.stream()
                                    .filter(model -> model.getAttrId().equals(attribute.getKey()))
                                    .map(model -> {
                                        DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
                                        relationModel.setId(UUIDGener.getUUID());
                                        relationModel.setFileId(repositoryModel.getId());
                                        relationModel.setShapeId(nodeId);
                                        relationModel.setShapeText(relationRepositoryModel.getName());
                                        relationModel.setAttrId(attribute.getKey());
                                        relationModel.setRelationFileId(model.getRelationFileId());
                                        relationModel.setRelationShapeId(model.getRelationShapeId());
                                        relationModel.setRelationShapeText(model.getRelationShapeText());
                                        return relationModel;
                                    }).collect(Collectors.toList());
                            this.shapeRelationDao.barchInsert(shapeRelationModels);
                        }
                        // The same data object goes into the dataAttributes entry and into the
                        // top-level attributesJsonArray set after the loop.
                        attributesJsonArr.add(data);
                        tempAttributesJsonArr.add(data);
                    }
                }
            }
            subProcessNode.put("attributesJsonArray", tempAttributesJsonArr);
            // 添加子流程关系，父级ID为36位时再添加所属架构关系
            handleShapeAttrChildSubProcess(nodeId, relationRepositoryModel.getName(), nodeList.get(i).getId(), "child_process");
            // The "relation_framework" relation is added only when parentId is exactly 36
            // characters long.
            if (relationRepositoryModel.getParentId().length() == 36) {
                handleShapeAttrChildSubProcess(nodeId, relationRepositoryModel.getName(), relationRepositoryModel.getParentId(), "relation_framework");
            }

            // Elements are keyed by the new shape id, which is also the value recorded in idMap.
            elements.put(nodeId, subProcessNode);
        }
        // All nodes are stored in a single write after the loop finishes.
        baseModel.setDefinition(JSONObject.toJSONString(defineJsonObj));
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
    }

    /**
     * 将流程图节点的关系添加保存到DB中
     *
     * @param shapeId
     * @param shapeText
     * @param relationFileId
     * @param arrtId
     */
    private void handleShapeAttrChildSubProcess(String shapeId, String shapeText,
                                                String relationFileId, String arrtId) {
        DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
        relationModel.setId(UUIDGener.getUUID());
        relationModel.setFileId(repositoryModel.getId());
        relationModel.setShapeId(shapeId);
        relationModel.setShapeText(shapeText);
        relationModel.setAttrId(arrtId);
        relationModel.setRelationFileId(relationFileId);
        shapeRelationDao.insert(relationModel);
    }

    /**
     * 将流程关系数据转换成连接线渲染到画布里
     *
     * @param linkers
     */
    public void handShapeLinkerRender(JSONArray linkers) {
        JSONObject defineJsonObj = JSONObject.parseObject(baseModel.getDefinition());
        JSONObject elements = defineJsonObj.getJSONObject("elements");
        // A null or empty array returns here without storing anything, so the definition stays as
        // it was.
        if (linkers == null || linkers.size() <= 0) {
            return;
        }
        for (Object obj : linkers) {
            JSONObject linker = (JSONObject) obj;
            JSONObject props = linker.getJSONObject("props");
            props.put("zindex", this.zIndex++);
            JSONObject fromObj = linker.getJSONObject("from");
            // Endpoints carry node ids from nodeList; they are replaced with the shape ids that
            // handleShapeNodeRender stored in idMap.
            String fromId = this.idMap.get(fromObj.getString("id"));
            fromObj.put("id", fromId);
            JSONObject toObj = linker.getJSONObject("to");
            String toId = this.idMap.get(toObj.getString("id"));
            toObj.put("id", toId);
            // Unlike the shapes, a linker keeps its incoming id as its element key.
            String linkerId = linker.getString("id");
            linker.put("elementType", ElementType.OUTER_LINKER.name());
            linker.put("creator", "system");
            elements.put(linkerId, linker);
        }
        baseModel.setDefinition(defineJsonObj.toJSONString());
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
    }

    /**
     * 将方向信息添加到 processProperties 中
     *
     * @param direction
     */
    public void addDirectionToProcessProperties(String direction) {
        // Expects the definition to already contain a processProperties object.
        JSONObject defineJsonObj = JSONObject.parseObject(baseModel.getDefinition());
        JSONObject processProperties = defineJsonObj.getJSONObject("processProperties");
        processProperties.put("direction", direction);
        baseModel.setDefinition(defineJsonObj.toJSONString());
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
    }

    /**
     * 将前驱节点和后继节点的id写入到elements中子流程节点的extendAttr里
     */
    public void addLeadAndRearInfoToElements() {
        JSONObject defineJsonObj = JSONObject.parseObject(baseModel.getDefinition());
        JSONObject elements = defineJsonObj.getJSONObject("elements");

        // Every element whose name is not "linker" is treated as a node, including any that this
        // class did not add.
        Set<String> subProcessNodeKeySet = elements.keySet().stream()
                .filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name")))
                .collect(Collectors.toSet());

        for (String subProcessNodeKey : subProcessNodeKeySet) {
            JSONObject subProcessNode = elements.getJSONObject(subProcessNodeKey);
            JSONObject extendAttr = subProcessNode.getJSONObject("extendAttr");
            // Lead nodes are the "from" ids of linkers that end at this node; for a linker A→B, B
            // gets [A].
            JSONArray leadNodeKeyArr = elements.keySet().stream()
                    .filter(key -> "linker".equals(elements.getJSONObject(key).getString("name")))
                    .map((key) -> elements.getJSONObject(key))
                    .filter((l) -> l.getJSONObject("to").getString("id").equals(subProcessNodeKey))
                    .map((l) -> l.getJSONObject("from").getString("id"))
                    .collect(Collectors.toCollection(JSONArray::new));
            extendAttr.put("leadNodeArr", leadNodeKeyArr);

            // Rear nodes are the "to" ids of linkers that start here; for A→B, A gets [B]. Each
            // node scans all elements twice.
            JSONArray rearNodeKeyArr = elements.keySet().stream()
                    .filter(key -> "linker".equals(elements.getJSONObject(key).getString("name")))
                    .map((key) -> elements.getJSONObject(key))
                    .filter((l) -> l.getJSONObject("from").getString("id").equals(subProcessNodeKey))
                    .map((l) -> l.getJSONObject("to").getString("id"))
                    .collect(Collectors.toCollection(JSONArray::new));
            extendAttr.put("rearNodeArr", rearNodeKeyArr);
        }
        // Stored so that a later reader of the definition sees the leadNodeArr and rearNodeArr
        // lists.
        baseModel.setDefinition(defineJsonObj.toJSONString());
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
    }
}
