/*
 * Immutable x/y point of doubles, set once in the constructor; ConvertUtil reads it to build
 * linker points and end angles.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

/**
 * 坐标点
 */
public class Position {

    private final double x;
    private final double y;

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
