/*
 * Post-processes linkers after a node is expanded or closed. It works on the elements held by a
 * shared AbstractDefinitionHandle and changes them in place. One pass retags outer and cross
 * linkers by whether either end now touches a scope box; the other deletes any linker whose end id
 * no longer exists in elements. GraphNodeExpandHandle runs the retag pass first, then the removal
 * pass.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.constant.ElementType;
import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 节点展开或收起后总图连线的整理
 */
class ExpandOrCloseShapeLinkerConvertHandle {

    private final AbstractDefinitionHandle definitionHandle;

    public ExpandOrCloseShapeLinkerConvertHandle(AbstractDefinitionHandle definitionHandle) {
        this.definitionHandle = definitionHandle;
    }

    /**
     * 连到范围框(展开的子流程)的总图连线标为交叉连线，连到子流程节点的为外部连线
     */
    public void scopeShapeLinkerHandle() {
        JSONObject elements = definitionHandle.getElements();
        for (Object o : definitionHandle.getLinkers()) {
            JSONObject linker = (JSONObject) o;
            ElementType type = definitionHandle.getElementTypeByKey(linker.getString("id"));
            // Inner linkers and untyped linkers are skipped, so only end-to-end graph linkers are
            // retagged.
            if (type != ElementType.OUTER_LINKER && type != ElementType.CROSS_LINKER) {
                continue;
            }
            String fromId = linker.getJSONObject("from").getString("id");
            String toId = linker.getJSONObject("to").getString("id");
            // For example, a linker from node A to scope box B becomes CROSS_LINKER. If B is later
            // no longer a SCOPE_NODE, the same pass sets the linker back to OUTER_LINKER.
            boolean cross = elements.containsKey(fromId) && definitionHandle.getElementTypeByKey(fromId) == ElementType.SCOPE_NODE
                    || elements.containsKey(toId) && definitionHandle.getElementTypeByKey(toId) == ElementType.SCOPE_NODE;
            linker.put("elementType", cross ? ElementType.CROSS_LINKER.name() : ElementType.OUTER_LINKER.name());
        }
    }

    /**
     * 被替换掉的图形(展开时的子流程节点、收起时范围框内的图形)上残留的连线移除
     */
    public void shapeLinkerReplaceHandle() {
        JSONObject elements = definitionHandle.getElements();
        // All matching ids are collected before any removal, so removeShape never changes elements
        // while the linker stream is still reading it.
        List<String> staleLinkers = definitionHandle.getLinkers().stream().map(o -> (JSONObject) o)
                .filter(l -> isRemoved(elements, l.getJSONObject("from").getString("id")) || isRemoved(elements, l.getJSONObject("to").getString("id")))
                .map(l -> l.getString("id")).collect(Collectors.toList());
        for (String key : staleLinkers) {
            definitionHandle.removeShape(key);
        }
    }

    private static boolean isRemoved(JSONObject elements, String shapeId) {
        // A null or empty end id means a free end, which never counts as removed.
        return shapeId != null && !shapeId.isEmpty() && !elements.containsKey(shapeId);
    }
}
