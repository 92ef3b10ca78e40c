/*
 * A mutable bean of four strings: one ID and name pair for the org chart, and one for the position
 * shape inside that chart. Every field is null until it is set, and nothing checks that an ID
 * belongs with its name.
 */
package com.evvalio.apps.coe.pal.datamigration.position.model;

/**
 * PAL组织图中的一个岗位形状：所在组织图和岗位
 */
public class PalOrgPositionModel {

	private String orgId;
	private String orgName;
	private String positionId;
	private String positionName;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getPositionId() {
		return positionId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}
}
