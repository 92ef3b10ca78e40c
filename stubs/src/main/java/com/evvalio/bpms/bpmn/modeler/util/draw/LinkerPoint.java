// Stand-in for the platform: a point on a connection line of a diagram.
package com.evvalio.bpms.bpmn.modeler.util.draw;

public class LinkerPoint {
    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
