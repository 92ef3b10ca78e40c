/*
 * A point with x and y set only in the constructor; there are no setters.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.model;

/**
 * ARIS连线上的一个点
 */
public class PositionModel {

	private int x;
	private int y;

	public PositionModel(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
