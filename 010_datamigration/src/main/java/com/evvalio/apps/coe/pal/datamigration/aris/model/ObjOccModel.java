/*
 * Bean for one object occurrence inside a model. It points to its definition through defId and
 * carries its own symbol number plus x, y, width and height as ints.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.model;

/**
 * ARIS导出XML中模型里的一个对象引用（ObjOcc）：对象定义ID、符号和位置尺寸
 */
public class ObjOccModel {

	private String id;
	private String modelId;
	private String defId;
	private String symbolNum;
	/**
	 * Position and size default to 0 when unset, which cannot be told apart from a real zero.
	 */
	private int x;
	private int y;
	private int w;
	private int h;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getSymbolNum() {
		return symbolNum;
	}

	public void setSymbolNum(String symbolNum) {
		this.symbolNum = symbolNum;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}
}
