/*
 * An immutable event shape record: final fields set once. The centre point is derived from the
 * top-left corner and the size each time it is asked for.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

/**
 * epc事件图元：id、左上角坐标及宽高
 */
public class EventNode {

    private final String id;
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public EventNode(String id, double x, double y, double width, double height) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * 图元中心点
     */
    public Position getCenterShapePosi() {
        // Returns a new Position on each call. For example, x=10, y=20, width=100, height=40 gives
        // (60, 40).
        return new Position(x + width / 2, y + height / 2);
    }
}
