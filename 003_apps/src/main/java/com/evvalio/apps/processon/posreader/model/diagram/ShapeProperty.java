/*
 * Bean for an element's geometry: x, y, width w, height h and angle as doubles, plus an integer
 * z-index for stacking. Values are stored unchecked.
 */
package com.evvalio.apps.processon.posreader.model.diagram;

/**
 * 图形元素的位置、大小、角度和层次
 */
public class ShapeProperty {

	private double x;

	private double y;

	private double w;

	private double h;

	private double angle;

	/**
	 * Like the double fields, this reads 0 until it is set.
	 */
	private int zindex;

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

	public double getW() {
		return w;
	}

	public void setW(double w) {
		this.w = w;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public int getZindex() {
		return zindex;
	}

	public void setZindex(int zindex) {
		this.zindex = zindex;
	}

}
