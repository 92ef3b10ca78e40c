/*
 * A mutable bean for one imported Excel row. Four single-valued strings sit beside a list of
 * position names, because one row can name several positions. All fields start null.
 */
package com.evvalio.apps.coe.pal.datamigration.position.model;

import java.util.List;

/**
 * 岗位导入Excel中的一行：流程、流程节点、类型、角色和岗位列表
 */
public class PositionExcelModel {

	private String processName;
	private String processShapeName;
	private String type;
	private String roleName;
	/**
	 * The setter stores the list reference itself, so later changes the caller makes to that list
	 * show through the getter.
	 */
	private List<String> positionName;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessShapeName() {
		return processShapeName;
	}

	public void setProcessShapeName(String processShapeName) {
		this.processShapeName = processShapeName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public List<String> getPositionName() {
		return positionName;
	}

	public void setPositionName(List<String> positionName) {
		this.positionName = positionName;
	}
}
