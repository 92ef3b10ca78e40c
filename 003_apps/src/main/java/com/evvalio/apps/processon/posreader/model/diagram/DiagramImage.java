/*
 * Plain bean for the diagram's picture: top-left x and y, width and height as doubles, and the PNG
 * data as a string. Setters store values as given, with no checks.
 */
package com.evvalio.apps.processon.posreader.model.diagram;

/**
 * 图的图片：左上角位置、宽高和png数据（pos文件diagram.image）
 */
public class DiagramImage {

	private double x;

	private double y;

	private double width;

	private double height;

	/**
	 * Kept as text exactly as set; no decoding happens in this class.
	 */
	private String pngdata;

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

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getPngdata() {
		return pngdata;
	}

	public void setPngdata(String pngdata) {
		this.pngdata = pngdata;
	}

}
