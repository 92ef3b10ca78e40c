/*
 * Replaces one subprocess node of an end-to-end definition with an expanded view. The constructor
 * parses the current definition and the subprocess's own definition, and sets up scope-box
 * monitoring and node observers before anything changes. handleNodeExpand drops the existing graph
 * linkers and swaps the node for a scope box with the same id. The box is filled with the
 * subprocess's shapes and linkers under prefixed ids. Other shapes then move aside, outer linkers
 * are re-rendered, and scope contents are refreshed. Finally the linkers are retagged and stale
 * ones deleted, and the new definition is returned as JSON text. Every step changes the same
 * definitionHandle, so one instance serves one expansion.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.constant.ElementType;
import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.DefinitionThreadUnSafe;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.SubProcessNodeDefineUtil;
import com.evvalio.apps.coe.method.process.subprocess.mode.ScopeShapeMonitor;
import com.evvalio.apps.coe.method.process.subprocess.observers.node.NodeSubject;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 展开子流程节点：节点换成同id的范围框，框内为该子流程自身的图形和连线，
 * 右侧、下方的图形让出位置，总图连线重新渲染
 */
public class GraphNodeExpandHandle {

    /**
     * 范围框内边距
     */
    private static final double SCOPE_PADDING = 40;

    private final String shapeId;

    /**
     * Working copy of the end-to-end definition; each step changes it, and the final JSON is read
     * from it.
     */
    private final AbstractDefinitionHandle definitionHandle;
    /**
     * The subprocess's own definition, read by repository id and shape id. Its elements are moved
     * and renamed in place before being copied across.
     */
    private final AbstractDefinitionHandle subProcessNodeDefineHandle;

    /**
     * Captured before the node is removed, so its position, size, z-index, text and attributes can
     * seed the scope box.
     */
    private final JSONObject subProcessNode;

    private final ScopeShapeMonitor scopeShapeMonitor;
    private final NodeSubject nodeSubject;

    private final ExpandOrCloseShapeLinkerConvertHandle linkerConvertHandle;

    /**
     * An AWSException from here or from handleNodeExpand is what the activity-level generator
     * catches to leave a node unexpanded.
     */
    public GraphNodeExpandHandle(String repositoryId, String shapeId, String endToEndProcessDefineStr) throws AWSException {
        this.shapeId = shapeId;
        this.definitionHandle = new DefinitionThreadUnSafe(endToEndProcessDefineStr);
        this.subProcessNodeDefineHandle = new DefinitionThreadUnSafe(SubProcessNodeDefineUtil.readSubProcessNodeDefine(repositoryId, shapeId));
        this.subProcessNode = definitionHandle.getShapeByKey(shapeId);
        this.scopeShapeMonitor = new ScopeShapeMonitor(definitionHandle);
        // Built before any change, so it reflects the definition as received.
        scopeShapeMonitor.buildScopeShapeMonitors();
        this.nodeSubject = new NodeSubject(definitionHandle, scopeShapeMonitor, shapeId, "expand");
        // The observers for the "expand" action on this shapeId are also built from the unchanged
        // definition. They get the scope size later.
        nodeSubject.buildObservers();
        this.linkerConvertHandle = new ExpandOrCloseShapeLinkerConvertHandle(definitionHandle);
    }

    public String handleNodeExpand() throws AWSException {
        // Outer and cross linkers are removed before the node is replaced and rebuilt afterwards
        // from node bounds. Retagging and stale-linker removal run only once every element is in
        // place.
        removeEndToEndGraphOldLinker();
        JSONObject scopeShape = addScopeShapeAndInnerEle();
        handleEndToEndGraphNodeAndLinker(scopeShape);
        scopeShapeMonitor.updateScopeShapeInnerEle();
        linkerConvertHandle.scopeShapeLinkerHandle();
        linkerConvertHandle.shapeLinkerReplaceHandle();
        return definitionHandle.getDefine().toJSONString();
    }

    /**
     * 移除总图中已有的外部连线、交叉连线
     */
    private void removeEndToEndGraphOldLinker() {
        // Ids are gathered into a set first, so removeShape does not change elements while keySet
        // is being streamed.
        JSONObject elements = definitionHandle.getElements();
        Set<String> linkerIds = elements.keySet().stream()
                .filter(key -> definitionHandle.getElementTypeByKey(key) == ElementType.OUTER_LINKER
                        || definitionHandle.getElementTypeByKey(key) == ElementType.CROSS_LINKER)
                .collect(Collectors.toSet());
        for (String key : linkerIds) {
            definitionHandle.removeShape(key);
        }
    }

    /**
     * 子流程节点换成范围框，子流程的图形和连线移入框内(id前加节点id)
     */
    private JSONObject addScopeShapeAndInnerEle() {
        JSONObject nodeProps = subProcessNode.getJSONObject("props");
        double scopeX = nodeProps.getDoubleValue("x");
        double scopeY = nodeProps.getDoubleValue("y");
        JSONObject innerElements = subProcessNodeDefineHandle.getElements();
        // Inner shapes are all non-linker elements. Their bounding box decides the scope size and
        // the shift dx, dy.
        List<JSONObject> innerShapes = innerElements.keySet().stream().map(innerElements::getJSONObject)
                .filter(ele -> !"linker".equals(ele.getString("name"))).collect(Collectors.toList());
        // With no inner shapes these fall back to 0, and the scope box keeps the node's own size.
        double minX = innerShapes.stream().mapToDouble(s -> s.getJSONObject("props").getDoubleValue("x")).min().orElse(0);
        double minY = innerShapes.stream().mapToDouble(s -> s.getJSONObject("props").getDoubleValue("y")).min().orElse(0);
        double maxX = innerShapes.stream().mapToDouble(s -> s.getJSONObject("props").getDoubleValue("x") + s.getJSONObject("props").getDoubleValue("w")).max().orElse(0);
        double maxY = innerShapes.stream().mapToDouble(s -> s.getJSONObject("props").getDoubleValue("y") + s.getJSONObject("props").getDoubleValue("h")).max().orElse(0);
        // The shift puts the inner top-left corner SCOPE_PADDING inside the box. For example, a
        // node at (330, 392) with inner minimum (20, 10) gives dx=350 and dy=422.
        double dx = scopeX + SCOPE_PADDING - minX;
        double dy = scopeY + SCOPE_PADDING - minY;
        int zindex = nodeProps.getIntValue("zindex");

        JSONArray innerKeys = new JSONArray();
        for (String key : innerElements.keySet()) {
            JSONObject ele = innerElements.getJSONObject(key);
            // Prefixing with the node id turns inner key a of node N into N_a. This keeps inner
            // ids from colliding with graph ids or with those of other nodes expanded the same
            // way.
            String innerKey = shapeId + "_" + key;
            ele.put("id", innerKey);
            if ("linker".equals(ele.getString("name"))) {
                // Both ends of an inner linker move by the same shift. An attached end also has
                // its target id prefixed so it still points at the renamed shape; a null or empty
                // id stays as it is.
                for (String end : new String[] { "from", "to" }) {
                    JSONObject point = ele.getJSONObject(end);
                    move(point, dx, dy);
                    if (point.getString("id") != null && !point.getString("id").isEmpty()) {
                        point.put("id", shapeId + "_" + point.getString("id"));
                    }
                }
                // Bend points, when present, are shifted too.
                JSONArray points = ele.getJSONArray("points");
                if (points != null) {
                    points.forEach(p -> move((JSONObject) p, dx, dy));
                }
                ele.put("elementType", ElementType.INNER_LINKER.name());
            } else {
                move(ele.getJSONObject("props"), dx, dy);
                ele.put("elementType", ElementType.INNER_NODE.name());
            }
            innerKeys.add(innerKey);
        }

        // Starts from the shape template registered for process.subprocess under the name 范围框. The
        // box takes over the node's id, so anything that refers to that id now reaches the box.
        JSONObject scopeShape = ShapeUtil.getProcessShapeDefinition("process.subprocess", "范围框");
        scopeShape.put("id", shapeId);
        JSONObject scopeProps = scopeShape.getJSONObject("props");
        scopeProps.put("x", scopeX);
        scopeProps.put("y", scopeY);
        // Width is the inner span plus padding on both sides. For example, an inner x range of 20
        // to 520 gives w=500+80=580; height is worked out the same way.
        scopeProps.put("w", innerShapes.isEmpty() ? nodeProps.getDoubleValue("w") : maxX - minX + 2 * SCOPE_PADDING);
        scopeProps.put("h", innerShapes.isEmpty() ? nodeProps.getDoubleValue("h") : maxY - minY + 2 * SCOPE_PADDING);
        // The box keeps the node's zindex, and each inner non-linker shape then gets the next
        // higher value in keySet order, so inner shapes stack above the box.
        scopeProps.put("zindex", zindex);
        scopeShape.put("text", subProcessNode.getString("text"));
        scopeShape.put("elementType", ElementType.SCOPE_NODE.name());
        scopeShape.put("extendAttr", subProcessNode.getJSONObject("extendAttr"));
        scopeShape.put("dataAttributes", subProcessNode.getJSONArray("dataAttributes"));
        scopeShape.put("innerElements", innerKeys);

        // The node is removed before the box is added under the same key.
        definitionHandle.removeShape(shapeId);
        definitionHandle.addEle(shapeId, scopeShape);
        for (String key : innerElements.keySet()) {
            JSONObject ele = innerElements.getJSONObject(key);
            if (!"linker".equals(ele.getString("name"))) {
                ele.getJSONObject("props").put("zindex", ++zindex);
            }
            // Linkers are added too, under their prefixed ids. These are the same objects that
            // were changed above.
            definitionHandle.addEle(ele.getString("id"), ele);
        }
        return scopeShape;
    }

    /**
     * Works on both props objects and linker end points, since both carry x and y; a missing value
     * reads as 0.
     */
    private static void move(JSONObject point, double dx, double dy) {
        point.put("x", point.getDoubleValue("x") + dx);
        point.put("y", point.getDoubleValue("y") + dy);
    }

    /**
     * 右侧、下方的图形让出范围框的位置，总图节点(子流程节点、范围框)之间的连线重新渲染
     */
    private void handleEndToEndGraphNodeAndLinker(JSONObject scopeShape) throws AWSException {
        // The box's final width and height are handed to nodeSubject before the graph vertices are
        // collected.
        nodeSubject.setScopeW(scopeShape.getJSONObject("props").getDoubleValue("w"));
        nodeSubject.setScopeH(scopeShape.getJSONObject("props").getDoubleValue("h"));
        JSONObject elements = definitionHandle.getElements();
        // Only graph nodes and scope boxes become vertices; inner shapes and all linkers are left
        // out of the matrix.
        List<JSONObject> nodeList = elements.keySet().stream()
                .filter(key -> definitionHandle.getElementTypeByKey(key) == ElementType.OUTER_NODE
                        || definitionHandle.getElementTypeByKey(key) == ElementType.SCOPE_NODE)
                .map(definitionHandle::getShapeByKey).collect(Collectors.toList());
        NodeExpandAdjMatrix expandAdjMatrix = new NodeExpandAdjMatrix(nodeList);
        expandAdjMatrix.buildAdjMatrix();
        // The direction comes from the definition's process properties, not from the caller.
        String direction = definitionHandle.getProcessProperties().getString("direction");
        // Bounds are taken from the current elements. Each row is used below as x, y, width and
        // height, since the right edge is x plus width.
        double[][] vertexBounding = expandAdjMatrix.getVertexBounding(elements);
        JSONArray linkers = new NodeExpandLinkerRender(vertexBounding, expandAdjMatrix, definitionHandle).toAssembleLinker(direction);
        for (Object o : linkers) {
            JSONObject linker = (JSONObject) o;
            // Every rendered linker is tagged OUTER_LINKER with creator system.
            // scopeShapeLinkerHandle later retags those touching a scope box as CROSS_LINKER.
            linker.put("elementType", ElementType.OUTER_LINKER.name());
            linker.put("creator", "system");
            definitionHandle.addEle(linker.getString("id"), linker);
        }
        // The page fits the farthest right and bottom edges plus 300. For example, a box ending at
        // x=910 gives a page width of 1210. The new size is set even if it is smaller than the old
        // one.
        double w = Arrays.stream(vertexBounding).mapToDouble(position -> (position[0] + position[2])).max().orElse(0);
        double h = Arrays.stream(vertexBounding).mapToDouble(position -> (position[1] + position[3])).max().orElse(0);
        JSONObject page = definitionHandle.getPage();
        page.put("width", w + 300);
        page.put("height", h + 300);
    }
}
