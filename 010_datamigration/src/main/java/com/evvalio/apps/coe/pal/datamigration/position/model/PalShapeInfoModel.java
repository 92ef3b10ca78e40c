/*
 * A mutable bean of four ID and name pairs: the process, the shape in that process, the role chart
 * linked to the shape, and the role shape in that chart. Every field starts null and each setter
 * stores its value as given. The role pairs can therefore stay empty while the process pairs are
 * filled, and nothing ties the pairs together.
 */
package com.evvalio.apps.coe.pal.datamigration.position.model;

/**
 * PAL流程中的一个形状，及其关联的角色图和角色形状
 */
public class PalShapeInfoModel {

	private String processId;
	private String processName;
	private String shapeId;
	private String shapeName;
	/**
	 * The role chart pair must be read together with the role shape pair below, because that shape
	 * ID is only meaningful inside this chart.
	 */
	private String roleRepositoryId;
	private String roleRepositoryName;
	private String roleShapeId;
	private String roleShapeName;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getShapeId() {
		return shapeId;
	}

	public void setShapeId(String shapeId) {
		this.shapeId = shapeId;
	}

	public String getShapeName() {
		return shapeName;
	}

	public void setShapeName(String shapeName) {
		this.shapeName = shapeName;
	}

	public String getRoleRepositoryId() {
		return roleRepositoryId;
	}

	public void setRoleRepositoryId(String roleRepositoryId) {
		this.roleRepositoryId = roleRepositoryId;
	}

	public String getRoleRepositoryName() {
		return roleRepositoryName;
	}

	public void setRoleRepositoryName(String roleRepositoryName) {
		this.roleRepositoryName = roleRepositoryName;
	}

	public String getRoleShapeId() {
		return roleShapeId;
	}

	public void setRoleShapeId(String roleShapeId) {
		this.roleShapeId = roleShapeId;
	}

	public String getRoleShapeName() {
		return roleShapeName;
	}

	public void setRoleShapeName(String roleShapeName) {
		this.roleShapeName = roleShapeName;
	}
}
