/*
 * An immutable record of a decision shape. Every field is final and set once in the constructor.
 * It holds its own ID, the ID of the logic connector it came from, and the shape name. It also
 * keeps the centre point and the x, y, w and h values, but stores them independently.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

/**
 * 由epc逻辑连接(and/or/xor)转换成的流程图判定图元
 */
public class DecisionNode {

    private final String id;
    /**
     * 原epc逻辑连接图元id
     */
    private final String logicNodeId;
    private final String shapeName;
    /**
     * 中心点
     */
    private final Position position;
    /**
     * These four values are stored as given. The constructor does not check that position agrees
     * with them, so the caller must keep them consistent.
     */
    private final double x;
    private final double y;
    private final double w;
    private final double h;

    public DecisionNode(String id, String logicNodeId, String shapeName, Position position, double x, double y, double w, double h) {
        this.id = id;
        this.logicNodeId = logicNodeId;
        this.shapeName = shapeName;
        this.position = position;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public String getId() {
        return id;
    }

    public String getLogicNodeId() {
        return logicNodeId;
    }

    public String getShapeName() {
        return shapeName;
    }

    public Position getPosition() {
        return position;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }
}
