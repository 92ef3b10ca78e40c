/*
 * Finds the diagram elements that lie inside each shape named "scopeLimitation" and shifts them
 * when that scope shape is moved. buildScopeShapeMonitors reads the handle's elements and matches
 * them by coordinates, storing one MonitorInfo per scope shape key. updateMonitorXInfo and
 * updateMonitorYInfo record a pending move, and updateScopeShapeInnerEle applies it by writing new
 * coordinates into the shape JSON objects. The map stays null until a build finds at least one
 * scope shape. While it is null, the query, update and remove methods return early or report
 * false, so build must run first.
 */
package com.evvalio.apps.coe.method.process.subprocess.mode;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ScopeShapeMonitor {

    /**
     * Supplies the element map and the per-key shape and props JSON objects;
     * updateScopeShapeInnerEle writes new coordinates into the objects it returns.
     */
    private AbstractDefinitionHandle handle;
    
    /**
     * 详细监视信息
     * 内部类 MonitorInfo 
     *  scopeShapeId:ActivityName
     * 	xMove:true
     * 	xMoveDistance:10
     * 	yMove:false
     * 	yMoveDistance:0
     * 	inRangeShapeIdSet:["1627_1344","1627"]
     */
    private Map<String, MonitorInfo> scopeShapeMonitorMap;


    /**
     * Does not scan anything; the monitor map stays null until buildScopeShapeMonitors is called.
     */
    public ScopeShapeMonitor(AbstractDefinitionHandle handle) {
        this.handle = handle;
    }

    public void buildScopeShapeMonitors() {

        JSONObject elements = handle.getElements();

        //获取所有的范围框Key
        Set<String> eleKeys = elements.keySet();
        // An element counts as a scope shape only if its "name" is exactly "scopeLimitation".
        Set<String> scopeShapeKeySet = eleKeys.stream().filter(key -> {
            JSONObject ele = elements.getJSONObject(key);
            String name = ele.getString("name");
            return "scopeLimitation".equals(name);
        }).collect(Collectors.toSet());

        // Returns before assigning the field, so a build that finds no scope shapes leaves the
        // previous map, or null, in place.
        if (scopeShapeKeySet.size() == 0) {
            return;
        }
        // Filled in a local map and assigned only at the end, so a successful build replaces every
        // earlier monitor and its recorded moves.
        Map<String, MonitorInfo> scopeShapeMonitorMap = new HashMap<>();
        for (String scopeShapeKey : scopeShapeKeySet) {
            //遍历所有图形并使用坐标做匹配 ，包括linker
        	//1.获取范围框的坐标,进行比对
            JSONObject props = handle.getShapeByProps(scopeShapeKey);
            double scopeX = props.getDoubleValue("x");
            double scopeY = props.getDoubleValue("y");
            double scopeW = props.getDoubleValue("w");
            double scopeH = props.getDoubleValue("h");
            Set<String> inRangeEleKeySet = new HashSet<>();
            for (String key : elements.keySet()) {
                // Skips only the scope shape itself; another scope shape whose top-left lies
                // inside is tracked like any other element.
                if (scopeShapeKey.equals(key)) {
                    continue;
                }
                JSONObject shape = handle.getShapeByKey(key);
                if ("linker".equals(shape.getString("name"))) {
                    //连接线单独判断
                    JSONObject from = shape.getJSONObject("from");
                    JSONObject to = shape.getJSONObject("to");
                    double fromX = from.getDoubleValue("x");
                    double fromY = from.getDoubleValue("y");
                    double toX = to.getDoubleValue("x");
                    double toY = to.getDoubleValue("y");
                    //如果起始点或终点的坐标有任意一个在范围内则整个线都被移动
                    if ((scopeX < fromX && fromX < (scopeX + scopeW)) && (scopeY < fromY && fromY < (scopeY + scopeH)) ||
                            (scopeX < toX && toX < (scopeX + scopeW)) && (scopeY < toY && toY < (scopeY + scopeH))) {
                        inRangeEleKeySet.add(key);
                    }
                } else {
                    double x = handle.getShapeByProps(key).getDoubleValue("x");
                    double y = handle.getShapeByProps(key).getDoubleValue("y");
                    // Only the shape's top-left point is tested, with the left and top edges
                    // inclusive and the right and bottom edges exclusive. With scopeX=100 and
                    // scopeW=200, x=100 is inside and x=300 is not. A shape that starts inside but
                    // reaches past the edge still counts.
                    if ((scopeX <= x && x < scopeX + scopeW) && (scopeY <= y && y < scopeY + scopeH)) {
                        inRangeEleKeySet.add(key);
                    }
                }
            }
            //初始化一个详细的监视记录
            MonitorInfo monitorInfo = new MonitorInfo(scopeShapeKey, false, 0D, false, 0D, inRangeEleKeySet);
            scopeShapeMonitorMap.put(scopeShapeKey, monitorInfo);
        }
        this.scopeShapeMonitorMap = scopeShapeMonitorMap;
    }

    /**
     * Returns the internal map itself, and it is null before any build that found a scope shape.
     */
    public Map<String, MonitorInfo> getScopeShapeMonitorMap() {
        return scopeShapeMonitorMap;
    }

    /**
     * 如果范围框被删除，同时移除监视器
     * @param scopeShapeId
     */
    public void removeScopeShapeByKey(String scopeShapeId) {
        // Does nothing when no monitors exist or the id is not tracked.
        if (scopeShapeMonitorMap != null && scopeShapeMonitorMap.containsKey(scopeShapeId)) {
            scopeShapeMonitorMap.remove(scopeShapeId);
        }
    }

    /**
     * Only records the move; nothing is shifted until updateScopeShapeInnerEle runs. A null map is
     * silently ignored, but an unknown id on an existing map throws.
     */
    public void updateMonitorXInfo(String scopeShapeId, boolean xMove, double xMoveDistance) throws AWSException {
        if(scopeShapeMonitorMap == null){
            return;
        }
        if (!scopeShapeMonitorMap.containsKey(scopeShapeId)) {
            throw new AWSException("【参数异常】当前范围框监视器不包含图形ID【" + scopeShapeId + "】");
        }
        MonitorInfo monitorInfo = scopeShapeMonitorMap.get(scopeShapeId);
        monitorInfo.setxMove(xMove);
        monitorInfo.setxMoveDistance(xMoveDistance);
    }
    /**
     * Works like updateMonitorXInfo, but for the vertical axis.
     */
    public void updateMonitorYInfo(String scopeShapeId, boolean yMove, double yMoveDistance) throws AWSException {
    	if(scopeShapeMonitorMap == null){
            return;
        }
    	if (!scopeShapeMonitorMap.containsKey(scopeShapeId)) {
    		throw new AWSException("【参数异常】当前范围框监视器不包含图形ID【" + scopeShapeId + "】");
    	}
    	MonitorInfo monitorInfo = scopeShapeMonitorMap.get(scopeShapeId);
    	
    	monitorInfo.setyMove(yMove);
    	monitorInfo.setyMoveDistance(yMoveDistance);
    }
    /**
     * 判断某个元素是否受范围框的影响
     *
     * @param shapeId
     * @return
     */
    public boolean checkShapeIsScopeInRange(String shapeId) {
        boolean flag = false;
        if (null != scopeShapeMonitorMap) {
            for (String key : scopeShapeMonitorMap.keySet()) {
                MonitorInfo monitorInfo = scopeShapeMonitorMap.get(key);
                Set<String> inRangeShapeIdSet = monitorInfo.getInRangeShapeIdSet();
                if (inRangeShapeIdSet.contains(shapeId)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
    
    /**
     * 判断某个元素是否为范围框
     *
     * @param shapeId
     * @return
     */
    public boolean checkShapeIsScopeShape(String shapeId) {
    	boolean flag = false;
    	if (null != scopeShapeMonitorMap) {
    		flag = scopeShapeMonitorMap.containsKey(shapeId);
    	}
    	return flag;
    }

    /**
     * 更新范围框内的元素关系
     */
    public void updateScopeShapeInnerEle() {
        if(scopeShapeMonitorMap == null){
            return;
        }
        for (String scopeShapeKey : scopeShapeMonitorMap.keySet()) {
            MonitorInfo monitorInfo = scopeShapeMonitorMap.get(scopeShapeKey);
            Set<String> inRangeShapeIdSet = monitorInfo.getInRangeShapeIdSet();
            // For example, with xMove true and xMoveDistance 10, a shape at x=150 ends at x=160.
            // The y shift is applied afterwards and on its own.
            for (String key : inRangeShapeIdSet) {
                JSONObject shape = handle.getShapeByKey(key);
                if (monitorInfo.isxMove()) {
                    //如果是水平移动范围框，则将范围框里面的元素一并水平移动
                    double xMoveDIstance = monitorInfo.getxMoveDistance();
                    // A linker is moved as a whole: its from and to points and every entry in its
                    // "points" array get the same shift.
                    if ("linker".equals(shape.getString("name"))) {
                        //连接线整体移动,连接线起点坐标，终点坐标与中间点坐标
                        JSONObject from = shape.getJSONObject("from");
                        from.put("x", from.getDoubleValue("x") + xMoveDIstance);
                        JSONObject to = shape.getJSONObject("to");
                        to.put("x", to.getDoubleValue("x") + xMoveDIstance);
                        JSONArray points = shape.getJSONArray("points");
                        for (Object point1 : points) {
                            JSONObject point = (JSONObject) point1;
                            point.put("x", point.getDoubleValue("x") + xMoveDIstance);
                        }
                    } else {
                        // Non-linker elements have only their props "x" changed; their width and
                        // height stay the same.
                        JSONObject props = handle.getShapeByProps(key);
                        props.put("x", props.getDoubleValue("x") + xMoveDIstance);
                    }
                }
                if (monitorInfo.isyMove()) {
                	//如果是垂直移动范围框，则将范围框里面的元素一并垂直移动
                	double yMoveDistance = monitorInfo.getyMoveDistance();
                	// Mirrors the horizontal branch using the "y" coordinates.
                	if ("linker".equals(shape.getString("name"))) {
                		//连接线整体移动,连接线起点坐标，终点坐标与中间点坐标
                		JSONObject from = shape.getJSONObject("from");
                		from.put("y", from.getDoubleValue("y") + yMoveDistance);
                		JSONObject to = shape.getJSONObject("to");
                		to.put("y", to.getDoubleValue("y") + yMoveDistance);
                		JSONArray points = shape.getJSONArray("points");
                		for (Object point1 : points) {
                			JSONObject point = (JSONObject) point1;
                			point.put("y", point.getDoubleValue("y") + yMoveDistance);
                		}
                	} else {
                		JSONObject props = handle.getShapeByProps(key);
                		props.put("y", props.getDoubleValue("y") + yMoveDistance);
                	}
                }
            }

        }
    }

    /**
     * 放大/缩小 范围框 时影响的图形Id集合
     */
    public class MonitorInfo {
        
    	/**
         * 当前范围框的ID
         */
        private String scopeShapeId;

        /**
         * 是否水平移动
         */
        private boolean xMove;

        /**
         * 水平移动的距离
         */
        private double xMoveDistance;

        /**
         * 是否垂直移动
         */
        private boolean yMove;

        /**
         * 垂直移动的距离
         */
        private double yMoveDistance;

        /**
         * 范围框内涉及到的元素：如果是线段则控制线段的from和to、巡点
         */
        private Set<String> inRangeShapeIdSet;

        /**
         * Keeps the given set without copying it.
         */
        public MonitorInfo(String scopeShapeId, boolean xMove, double xMoveDistance, boolean yMove, double yMoveDistance, Set<String> inRangeShapeIdSet) {
            this.scopeShapeId = scopeShapeId;
            this.xMove = xMove;
            this.xMoveDistance = xMoveDistance;
            this.yMove = yMove;
            this.yMoveDistance = yMoveDistance;
            this.inRangeShapeIdSet = inRangeShapeIdSet;
        }

        public boolean isxMove() {
            return xMove;
        }

        public void setxMove(boolean xMove) {
            this.xMove = xMove;
        }

        public double getxMoveDistance() {
            return xMoveDistance;
        }

        public void setxMoveDistance(double xMoveDistance) {
            this.xMoveDistance = xMoveDistance;
        }

        public boolean isyMove() {
            return yMove;
        }

        public void setyMove(boolean yMove) {
            this.yMove = yMove;
        }

        public double getyMoveDistance() {
            return yMoveDistance;
        }

        public void setyMoveDistance(double yMoveDistance) {
            this.yMoveDistance = yMoveDistance;
        }

        /**
         * Returns the same set the monitor uses, so changes made through it alter which elements
         * later moves affect.
         */
        public Set<String> getInRangeShapeIdSet() {
            return inRangeShapeIdSet;
        }
    }

}
