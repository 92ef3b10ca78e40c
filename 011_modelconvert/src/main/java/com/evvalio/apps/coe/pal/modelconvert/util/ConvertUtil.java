/*
 * Static helpers for model conversion. They find the ConvertType for a pair of source and target
 * methods, and they turn an ordered list of Position points into linker JSON points and an end
 * angle.
 */
package com.evvalio.apps.coe.pal.modelconvert.util;

import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.constant.LinkerDefConstant;
import com.evvalio.apps.coe.pal.modelconvert.model.Position;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 模型转换工具
 */
public class ConvertUtil {

    /**
     * 按源、目标建模方法匹配转换类型，不支持的组合返回null
     */
    public static ConvertType matchConvertType(String sourceMethod, String targetMethod) {
        // Scans in enum declaration order and returns the first type whose source and target
        // methods both equal the arguments; if nothing matches, it returns null.
        for (ConvertType type : ConvertType.values()) {
            if (type.getSourceMethod().equals(sourceMethod) && type.getTargetMethod().equals(targetMethod)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 连接线折点数据
     */
    public static JSONArray getLinkerPoints(List<Position> pointList) {
        JSONArray points = new JSONArray();
        // Points keep list order; an empty list yields an empty array.
        for (Position position : pointList) {
            JSONObject point = new JSONObject();
            point.put("x", position.getX());
            point.put("y", position.getY());
            points.add(point);
        }
        return points;
    }

    /**
     * 连接线一端(from/to)的角度：由相邻的点指向该端点的方向
     *
     * @param positionList 起点、折点、终点
     */
    public static double getLinkerAngle(List<Position> positionList, String direction) {
        Position end;
        Position near;
        // Any direction other than "from" is treated as the to end. The list needs at least two
        // points, or the get calls throw IndexOutOfBoundsException.
        if ("from".equals(direction)) {
            end = positionList.get(0);
            near = positionList.get(1);
        } else {
            end = positionList.get(positionList.size() - 1);
            near = positionList.get(positionList.size() - 2);
        }
        double dx = end.getX() - near.getX();
        double dy = end.getY() - near.getY();
        // Ties go to the horizontal axis, and coincident points give ANGLE_LEFT. Example: end
        // (10,5) with near (0,0) gives dx 10 and dy 5, so ANGLE_RIGHT; end (0,0) with near (0,5)
        // gives dx 0 and dy -5, so ANGLE_UP.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx > 0 ? LinkerDefConstant.ANGLE_RIGHT : LinkerDefConstant.ANGLE_LEFT;
        }
        return dy > 0 ? LinkerDefConstant.ANGLE_DOWN : LinkerDefConstant.ANGLE_UP;
    }
}
