/*
 * Mutable holder for one suggestion entry: four independent string fields, each with a plain
 * getter and setter, no checks, and null until set.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 联想输入的一个候选项(名称、值、类型、显示内容)
 */
public class CoeProcessLevelAutoBean extends ModelBean {
	private String name;
	private String value;
	private String type;
	private String ui;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUi() {
		return ui;
	}

	public void setUi(String ui) {
		this.ui = ui;
	}

}
