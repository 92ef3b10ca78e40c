/*
 * Collapses an expanded sub-process scope shape in an end-to-end process definition back into a
 * single sub-process node. The constructor parses the definition and builds the scope monitor, the
 * node subject and the linker converter from it before anything changes. handleNodeClose then
 * deletes the old outer and cross linkers, deletes the scope shape and its inner elements, and
 * inserts a sub-process node under the same id. It then recomputes linkers and page size from the
 * remaining nodes and returns the updated definition as JSON. Every helper works on the one shared
 * definitionHandle, so the order of calls matters.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.constant.ElementType;
import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.DefinitionThreadUnSafe;
import com.evvalio.apps.coe.method.process.subprocess.mode.ScopeShapeMonitor;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.SubProcessNodeDefineUtil;
import com.evvalio.apps.coe.method.process.subprocess.observers.node.NodeSubject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * @Description 折叠子流程节点
 **/

public class GraphNodeCloseHandle {

    private String repositoryId;
    private String shapeId;

    private CoeDesignerAPIManager apiManager;

    /**
     * Id of the sub-process's repository file; its cached model name becomes the text of the
     * collapsed node.
     */
    private String relationFileId;

    /**
     * Scope shape being collapsed, captured before removal so its position, extendAttr,
     * dataAttributes and innerElements can still be read after removeShape drops it from the
     * definition.
     */
    private JSONObject scopeLimitationShape;

    private AbstractDefinitionHandle definitionHandle;
    private AbstractDefinitionHandle subProcessNodeDefineHandle;

    private ScopeShapeMonitor scopeShapeMonitor;
    private NodeSubject nodeSubject;

    private ExpandOrCloseShapeLinkerConvertHandle linkerConvertHandle;

    public GraphNodeCloseHandle(String repositoryId, String shapeId, String endToEndProcessDefineStr) throws AWSException {
        this.repositoryId = repositoryId;
        this.shapeId = shapeId;
        this.apiManager = CoeDesignerAPIManager.getInstance();
        this.definitionHandle = new DefinitionThreadUnSafe(endToEndProcessDefineStr);
        try {
            // Both sub-process lookups are keyed by repository id plus shape id.
            relationFileId = SubProcessNodeDefineUtil.getSubProcessNodeRelationFileId(repositoryId, shapeId);
            subProcessNodeDefineHandle = new DefinitionThreadUnSafe(SubProcessNodeDefineUtil.readSubProcessNodeDefine(repositoryId, shapeId));
            // Read before any change, because removeScopeShapeAndInRangeEle later deletes this key
            // from the definition.
            this.scopeLimitationShape = definitionHandle.getShapeByKey(shapeId);
            //初始化
            this.scopeShapeMonitor = new ScopeShapeMonitor(definitionHandle);
            // Monitors and observers are built here from the definition as it stands before
            // collapsing, since handleNodeClose can only run after construction.
            scopeShapeMonitor.buildScopeShapeMonitors();
            this.nodeSubject = new NodeSubject(definitionHandle, scopeShapeMonitor, shapeId, "close");
            nodeSubject.buildObservers();

            this.linkerConvertHandle = new ExpandOrCloseShapeLinkerConvertHandle(definitionHandle);

        } catch (AWSException e) {
            // Wraps the caught exception in a new AWSException instead of passing it on unchanged.
            throw new AWSException(e);
        }
    }

    /**
     * The steps must run in this order: old linkers and the scope contents are removed first, so
     * the linker layout in handleEndToEndGraphNodeAndLinker sees only the nodes that remain plus
     * the new sub-process node.
     */
    public String handleNodeClose() throws AWSException {
        removeEndToEndGraphOldLinker();
        removeScopeShapeAndInRangeEle();
        handleEndToEndGraphNodeAndLinker();

        // 在节点折叠,通知其他监听者之后，再更新scope shape变更后的attributes
        scopeShapeMonitor.updateScopeShapeInnerEle();
        linkerConvertHandle.scopeShapeLinkerHandle();
        linkerConvertHandle.shapeLinkerReplaceHandle();
        return definitionHandle.getDefine().toJSONString();
    }

    /**
     * The new node reuses the scope shape's id, so it takes that shape's place under the same key.
     */
    private void handleEndToEndGraphNodeAndLinker() {
        //构建替代目标域图形的节点
        JSONObject subProcessNode = buildSubProcessNode(shapeId, scopeLimitationShape);
        definitionHandle.addEle(shapeId, subProcessNode);
        //将子流程节点的extendAttr赋值为目标域图形的extendAttr
        subProcessNode.put("extendAttr", scopeLimitationShape.getJSONObject("extendAttr"));
        // The subject gets the sub-process node's default width and height, because
        // buildSubProcessNode copies only x, y and zindex from the scope shape.
        nodeSubject.setScopeW(subProcessNode.getJSONObject("props").getDoubleValue("w"));
        nodeSubject.setScopeH(subProcessNode.getJSONObject("props").getDoubleValue("h"));
        JSONObject elements = definitionHandle.getElements();
        // Only OUTER_NODE and SCOPE_NODE shapes become vertices of the adjacency matrix; comparing
        // name() strings gives the same result as comparing the enum constants.
        List<JSONObject> nodeList = elements.keySet().stream().
                filter(key -> (definitionHandle.getElementTypeByKey(key).name().equals(ElementType.OUTER_NODE.name()) ||
                        definitionHandle.getElementTypeByKey(key).name().equals(ElementType.SCOPE_NODE.name()))).
                map(key -> definitionHandle.getShapeByKey(key)).collect(Collectors.toList());
        NodeCloseAdjMatrix closeAdjMatrix = new NodeCloseAdjMatrix(nodeList);
        closeAdjMatrix.buildAdjMatrix();

        String direction = definitionHandle.getProcessProperties().getString("direction");
        double[][] vertexBounding = closeAdjMatrix.getVertexBounding(elements);
        NodeCloseLinkerRender linkerRender = new NodeCloseLinkerRender(vertexBounding, closeAdjMatrix, definitionHandle);
        JSONArray linkers = linkerRender.toAssembleLinker(direction);
        for (Object o : linkers) {
            JSONObject linker = (JSONObject) o;
            // Each generated linker is tagged as a system-created outer linker, which is the type
            // removeEndToEndGraphOldLinker deletes on the next collapse.
            linker.put("elementType", ElementType.OUTER_LINKER.name());
            linker.put("creator", "system");
            definitionHandle.addEle(linker.getString("id"), linker);
        }
        // Page size is the largest right edge (x + w) and bottom edge (y + h) over all vertex
        // boxes, plus a 300 margin; for example, a box [100, 200, 120, 60] alone gives width 520
        // and height 560, and no vertices give 300 by 300.
        double w = Arrays.stream(vertexBounding).mapToDouble(position -> (position[0] + position[2])).max().orElse(0);
        double h = Arrays.stream(vertexBounding).mapToDouble(position -> (position[1] + position[3])).max().orElse(0);
        JSONObject page = definitionHandle.getPage();
        page.put("width", w + 300);
        page.put("height", h + 300);


    }

    /**
     * 检查在Y轴上是否仅有一个数据域图形
     *
     * @param elements         端到端流程图内元素
     * @param scopeShapeBounds 即将被折叠的数据域图形的包围盒
     */
    private boolean checkShapeYIsMove(JSONObject elements, double[] scopeShapeBounds) {
        // Index 1 of the bounds holds y and index 3 holds h.
        double scopeY = scopeShapeBounds[1];
        double scopeH = scopeShapeBounds[3];
        boolean yIsMove = true;
        boolean onlyScopeShape = true;
        Map<String, ScopeShapeMonitor.MonitorInfo> scopeShapeMonitorMap = scopeShapeMonitor.getScopeShapeMonitorMap();
        // A null monitor map leaves onlyScopeShape true, so the method returns true at once.
        if (scopeShapeMonitorMap != null) {
            Set<String> scopeShapeKey = scopeShapeMonitor.getScopeShapeMonitorMap().keySet();
            for (String key : scopeShapeKey) {
                JSONObject scopeShape = elements.getJSONObject(key);
                JSONObject props = scopeShape.getJSONObject("props");
                double y = props.getDoubleValue("y");
                double h = props.getDoubleValue("h");
                if (y == scopeY) {
                    onlyScopeShape = false;
                }
                // Among scope shapes that share the collapsed shape's y, the tallest height is
                // kept, so the bottom edge used below is the lowest one in that row.
                if (y == scopeY) {
                    if (scopeH < h) {
                        scopeH = h;
                    }
                }
            }
        }
        if (onlyScopeShape) {
            return yIsMove;
        }
        for (String key : elements.keySet()) {
            JSONObject shape = elements.getJSONObject(key);
            // Linkers have no box of their own and are skipped.
            if ("linker".equals(shape.getString("name"))) {
                continue;
            }
            JSONObject shapeProps = shape.getJSONObject("props");
            double y = shapeProps.getDoubleValue("y");
            double bottomBound = scopeY + scopeH;
            if (bottomBound < y) {
                // Only a non-linker shape whose top lies exactly 80 below the row's bottom edge
                // counts; with scopeY 100 and scopeH 200 the bottom is 300, so a shape at y 380
                // that is outside every scope range makes the result false.
                if ((y - bottomBound == 80)) {
                    if (!scopeShapeMonitor.checkShapeIsScopeInRange(key)) {
                        yIsMove = false;
                        break;
                    }
                }
            }
        }
        return yIsMove;
    }

    /**
     * 移除端到端流程图中已有的外部连线、交叉连线
     */
    private void removeEndToEndGraphOldLinker() {
        // Ids are gathered into a set before any removal, so removeShape is never called while the
        // element keys are being streamed.
        JSONObject elements = definitionHandle.getElements();
        //收集外部连线与交叉连线
        Set<String> linkerIds = elements.keySet().stream().
                filter(key -> (definitionHandle.getElementTypeByKey(key).equals(ElementType.OUTER_LINKER) || definitionHandle.getElementTypeByKey(key).equals(ElementType.CROSS_LINKER))).
                collect(Collectors.toSet());
        for (String eleKey : linkerIds) {
            definitionHandle.removeShape(eleKey);
        }
    }

    /**
     * 在默认子流程的基础上加上节点参数和id
     *
     * @param shapeId              子流程节点id
     * @param scopeLimitationShape 数据域图形
     */
    private JSONObject buildSubProcessNode(String shapeId, JSONObject scopeLimitationShape) {
        // Starts from the default sub-process shape definition, so width, height and other props
        // keep their defaults unless set below.
        JSONObject subProcessNode = ShapeUtil.getProcessShapeDefinition("process.subprocess", "子流程");
        subProcessNode.put("id", shapeId);
        JSONObject subProcessNodeProps = subProcessNode.getJSONObject("props");
        subProcessNodeProps.put("x", scopeLimitationShape.getJSONObject("props").getDoubleValue("x"));
        subProcessNodeProps.put("y", scopeLimitationShape.getJSONObject("props").getDoubleValue("y"));
        subProcessNodeProps.put("zindex", scopeLimitationShape.getJSONObject("props").getIntValue("zindex"));
        subProcessNode.put("text", ((PALRepositoryModel) PALRepositoryCache.getCache().get(relationFileId)).getName());
        subProcessNode.put("elementType", ElementType.OUTER_NODE.name());
        // 继承数据域图形的dataAttributes
        subProcessNode.put("dataAttributes", scopeLimitationShape.getJSONArray("dataAttributes"));
        return subProcessNode;
    }

    /**
     * 将端到端流程图内图形移除
     */
    private void removeScopeShapeAndInRangeEle() {
        // Ids of the elements inside the collapsed scope; they are all deleted below.
        JSONArray innerEleKeySet = scopeLimitationShape.getJSONArray("innerElements");
        JSONArray linkers = definitionHandle.getLinkers();
        //移除跨边界连线
        List<String> toDeleteLinkerIds = linkers.stream()
                .filter(l -> innerEleKeySet.contains(((JSONObject) l).getJSONObject("from").getString("id")) &&
                        !innerEleKeySet.contains(((JSONObject) l).getJSONObject("to").getString("id")) &&
                        definitionHandle.getElementTypeByKey(((JSONObject) l).getJSONObject("to").getString("id")).name().equals(ElementType.INNER_NODE.name()) ||
                        !innerEleKeySet.contains(((JSONObject) l).getJSONObject("from").getString("id")) &&
                                innerEleKeySet.contains(((JSONObject) l).getJSONObject("to").getString("id")) &&
                                definitionHandle.getElementTypeByKey(((JSONObject) l).getJSONObject("from").getString("id")).name().equals(ElementType.INNER_NODE.name()))
                .map(l -> ((JSONObject) l).getString("id")).collect(Collectors.toList());


        for (String toDeleteLinkerId : toDeleteLinkerIds) {
            definitionHandle.removeShape(toDeleteLinkerId);
        }

        // Collecting the ids into a set means a duplicate id in innerElements is removed only
        // once.
        Set<String> keys = innerEleKeySet.stream().map(o -> o.toString()).collect(Collectors.toSet());

        for (String key : keys) {
            definitionHandle.removeShape(key);
        }
        //移除目标域节点
        definitionHandle.removeShape(shapeId);
        //移除监听
        scopeShapeMonitor.removeScopeShapeByKey(shapeId);
    }


}
