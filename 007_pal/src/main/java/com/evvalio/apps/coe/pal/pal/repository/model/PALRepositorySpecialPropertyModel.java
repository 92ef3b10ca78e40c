/*
 * Mutable bean holding one special property of a process: the process id, a type string, the
 * workspace id and the value as text. Each has a plain getter and setter and is null until set.
 */
package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 流程的特殊属性值(由PALRepositorySpecialPropertyDao读写)
 */
public class PALRepositorySpecialPropertyModel extends ModelBean {
	private String id;
	private String plId;
	private String type;
	private String wsId;
	private String valueText;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPlId() {
		return plId;
	}

	public void setPlId(String plId) {
		this.plId = plId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getValueText() {
		return valueText;
	}

	public void setValueText(String valueText) {
		this.valueText = valueText;
	}

}
