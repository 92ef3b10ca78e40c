/*
 * Tracks the shapes to the right of and below one node and shifts them when the node's width or
 * height changes. buildObservers must run first: it records the node's x, y, w and h and fills
 * both observer sets. setScopeW and setScopeH then move observers by the difference from the last
 * recorded size and store the new size. Observers that are scope frames also update the
 * ScopeShapeMonitor, so the monitor's record of them stays in line.
 */
package com.evvalio.apps.coe.method.process.subprocess.observers.node;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.apps.coe.method.process.subprocess.mode.ScopeShapeMonitor;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 节点展开(expand)或收起(close)时尺寸改变的通知者：观察者为节点右侧和下方的图形，
 * 节点变宽(变窄)时右侧图形随之右移(左移)，变高(变矮)时下方图形随之下移(上移)；
 * 观察者为范围框时，其内部元素由范围框监视器一起移动
 */
public class NodeSubject {

    private final AbstractDefinitionHandle definitionHandle;
    private final ScopeShapeMonitor scopeShapeMonitor;
    private final String shapeId;
    private final String action;

    /**
     * Snapshot of the node's props taken in buildObservers. The setters later update w and h; x
     * and y stay as first read.
     */
    private double x;
    private double y;
    private double w;
    private double h;

    private final Set<String> rightObservers = new HashSet<>();
    private final Set<String> belowObservers = new HashSet<>();

    public NodeSubject(AbstractDefinitionHandle definitionHandle, ScopeShapeMonitor scopeShapeMonitor, String shapeId, String action) {
        this.definitionHandle = definitionHandle;
        this.scopeShapeMonitor = scopeShapeMonitor;
        this.shapeId = shapeId;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * 记下节点当前的位置尺寸及其右侧、下方的图形(连线和范围框内的元素除外)
     */
    public void buildObservers() {
        JSONObject props = definitionHandle.getShapeByProps(shapeId);
        x = props.getDoubleValue("x");
        y = props.getDoubleValue("y");
        w = props.getDoubleValue("w");
        h = props.getDoubleValue("h");
        JSONObject elements = definitionHandle.getElements();
        // A shape is a right observer if its x is at or past the node's right edge, and a below
        // observer if its y is at or past the bottom edge. One shape can be in both sets. For
        // example, with x=100 and w=50, a shape at x=150 counts and one at x=149 does not.
        for (String key : elements.keySet()) {
            if (key.equals(shapeId) || "linker".equals(elements.getJSONObject(key).getString("name"))
                    || scopeShapeMonitor.checkShapeIsScopeInRange(key)) {
                continue;
            }
            JSONObject p = definitionHandle.getShapeByProps(key);
            if (p.getDoubleValue("x") >= x + w) {
                rightObservers.add(key);
            }
            if (p.getDoubleValue("y") >= y + h) {
                belowObservers.add(key);
            }
        }
    }

    public void setScopeW(double scopeW) throws AWSException {
        // The shift is the new width minus the recorded width. Going from w=120 to 300 moves each
        // right observer 180 to the right; a narrower node gives a negative shift, which moves
        // observers left.
        double distance = scopeW - w;
        for (String key : rightObservers) {
            // Observers removed from elements since buildObservers are skipped rather than looked
            // up.
            if (definitionHandle.getElements().containsKey(key)) {
                JSONObject p = definitionHandle.getShapeByProps(key);
                p.put("x", p.getDoubleValue("x") + distance);
                if (scopeShapeMonitor.checkShapeIsScopeShape(key)) {
                    // Passes the same x shift to the monitor for scope frames, so its recorded
                    // data matches the moved frame.
                    scopeShapeMonitor.updateMonitorXInfo(key, true, distance);
                }
            }
        }
        // Storing the new width means a second call shifts only by the further change, not again
        // from the original width.
        w = scopeW;
    }

    public void setScopeH(double scopeH) throws AWSException {
        double distance = scopeH - h;
        for (String key : belowObservers) {
            if (definitionHandle.getElements().containsKey(key)) {
                JSONObject p = definitionHandle.getShapeByProps(key);
                p.put("y", p.getDoubleValue("y") + distance);
                if (scopeShapeMonitor.checkShapeIsScopeShape(key)) {
                    scopeShapeMonitor.updateMonitorYInfo(key, true, distance);
                }
            }
        }
        h = scopeH;
    }
}
