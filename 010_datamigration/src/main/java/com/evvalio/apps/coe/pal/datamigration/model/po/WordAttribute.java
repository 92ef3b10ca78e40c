/*
 * A mutable pair of title and type strings. Both stay null until their setters are called, and
 * neither setter checks its value.
 */
package com.evvalio.apps.coe.pal.datamigration.model.po;

/**
 * Word文件属性配置：属性标题和解析类型
 */
public class WordAttribute {

	private String title;
	private String type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
