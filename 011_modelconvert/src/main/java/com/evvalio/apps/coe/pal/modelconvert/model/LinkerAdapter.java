/*
 * An immutable view of one connector attached to an event. Its fields are final and set once: the
 * ID at the other end, the direction, that end's position, the bend points, and the point where it
 * meets the event.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

import java.util.List;

/**
 * 与事件相连的一条连接线：另一端图元id、方向(from/to)、另一端坐标、折点及连接事件一端的坐标
 */
public class LinkerAdapter {

    private final String id;
    /**
     * The direction is any string. Nothing limits it to "from" or "to".
     */
    private final String direction;
    private final Position position;
    /**
     * The list is stored by reference. The final field does not stop its contents from changing
     * through the caller's reference.
     */
    private final List<Position> points;
    private final Position linkPoint;

    public LinkerAdapter(String id, String direction, Position position, List<Position> points, Position linkPoint) {
        this.id = id;
        this.direction = direction;
        this.position = position;
        this.points = points;
        this.linkPoint = linkPoint;
    }

    public String getId() {
        return id;
    }

    public String getDirection() {
        return direction;
    }

    public Position getPosition() {
        return position;
    }

    public List<Position> getPoints() {
        return points;
    }

    public Position getLinkPoint() {
        return linkPoint;
    }
}
