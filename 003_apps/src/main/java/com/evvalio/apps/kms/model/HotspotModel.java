/*
 * Carries one hotspot record as a mutable bean: seven string keys, each valued as its constant
 * name, and matching private fields with plain getters and setters that store values unchanged.
 * Fields default to null, and bindType to 0, until set.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

public class HotspotModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String HOTSPOTDEFID = "HOTSPOTDEFID";
	public static final String SHAPEID = "SHAPEID";
	public static final String DIMENSIONID = "DIMENSIONID";
	public static final String BINDTYPE = "BINDTYPE";
	/**
	 * The key is LINKURL in full upper case, while the accessors are spelled getLinkURL and
	 * setLinkURL.
	 */
	public static final String LINKURL = "LINKURL";
	public static final String TARGET = "TARGET";

	private String id;
	private String hotspotDefId;
	private String shapeId;
	private String dimensionId;
	/**
	 * bindType is a raw int; nothing here limits which values are accepted.
	 */
	private int bindType;
	private String linkURL;
	private String target;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHotspotDefId() {
		return hotspotDefId;
	}

	public void setHotspotDefId(String hotspotDefId) {
		this.hotspotDefId = hotspotDefId;
	}

	public String getShapeId() {
		return shapeId;
	}

	public void setShapeId(String shapeId) {
		this.shapeId = shapeId;
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(String dimensionId) {
		this.dimensionId = dimensionId;
	}

	public int getBindType() {
		return bindType;
	}

	public void setBindType(int bindType) {
		this.bindType = bindType;
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
