/*
 * Holds one organization matched by name, with its ID, name and type. The constructor sets all
 * three and nothing changes them afterwards.
 */
package com.evvalio.apps.coe.pal.datamigration.model.po;

/**
 * 按名称匹配到的BPM组织：ID、名称、类型（公司/部门的类型，或user）
 */
public class AwsOrgInfo {

	private String id;
	private String name;
	private String type;

	public AwsOrgInfo(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
