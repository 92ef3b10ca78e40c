/*
 * Holds one dimension row as a plain bean: each column has a name constant and a same-typed field
 * with a getter and setter, plus a hasPerm flag that has no column. KMSUtil walks parentId to find
 * ancestors and compares isEnabled with KMSConstant.ENABLED to hide disabled dimensions. It also
 * sets hasPerm to false on tree nodes that are shown only as a path.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 维表（知识目录）一行；每个常量是同名字段的列名。
 */
public class DimensionModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String DIMENSIONNAME = "DIMENSIONNAME";
	public static final String PARENTID = "PARENTID";
	public static final String CREATEUSER = "CREATEUSER";
	public static final String CREATETIME = "CREATETIME";
	public static final String LASTUPDATE = "LASTUPDATE";
	public static final String HOTSPOTDEFID = "HOTSPOTDEFID";
	public static final String ISENABLED = "ISENABLED";
	public static final String ISEXAMINE = "ISEXAMINE";
	public static final String SHOWTYPE = "SHOWTYPE";
	public static final String MEMO = "MEMO";
	public static final String ORDERINDEX = "ORDERINDEX";

	private String id;
	private String dimensionName;
	/**
	 * An empty value marks a top-level dimension, and KMSUtil.isDimensionManager stops climbing
	 * there.
	 */
	private String parentId;
	private String createUser;
	private Timestamp createTime;
	private Timestamp lastUpdate;
	private String hotspotDefId;
	/**
	 * Stored as an int, not a boolean. Only a value equal to KMSConstant.ENABLED counts as
	 * enabled, so any other value hides the dimension and its whole subtree from descendant
	 * searches.
	 */
	private int isEnabled;
	private int isExamine;
	private int showType;
	private String memo;
	/**
	 * Kept as an int with no range check, and nothing in this bean sorts by it.
	 */
	private int orderIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getHotspotDefId() {
		return hotspotDefId;
	}

	public void setHotspotDefId(String hotspotDefId) {
		this.hotspotDefId = hotspotDefId;
	}

	public int getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(int isEnabled) {
		this.isEnabled = isEnabled;
	}

	public int getIsExamine() {
		return isExamine;
	}

	public void setIsExamine(int isExamine) {
		this.isExamine = isExamine;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	/**
	 * 当前用户是否有该维度的权限（树上显示用，不存库）
	 */
	private boolean hasPerm;

	/**
	 * False after KMSUtil.getNoPermParentDimensions marks a node shown only as a path; a new
	 * instance also starts as false.
	 */
	public boolean isHasPerm() {
		return hasPerm;
	}

	public void setHasPerm(boolean hasPerm) {
		this.hasPerm = hasPerm;
	}
}
