/*
 * Holds one button of an XPages template or content window: its name, kind, content, sort order
 * and three display settings. The getters other than those for templateId, pid and id replace an
 * empty field with a default and store it back, so reading the object changes it.
 */
package com.evvalio.apps.addons.xpages.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.UtilString;

public class XPagesOperationModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	public String templateId;//父模板标识
	public String pid;//父级内容窗体标识
	public String id;//按钮id
	public String name;//按钮名称
	public String type;//按钮类型 url（调用url）,js（执行一段js）
	public String content;//内容，调用url的地址或js脚本语句
	public int sort;//排序，越小越前
	public String ext1;//pc端显示方式ICON/ICON+TEXT/TEXT
	public String ext2;//应用图标
	public String ext3;//移动端是否能显示，滑动显示，直接显示

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		if(UtilString.isEmpty(this.name)){
			this.name = "";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * An empty type becomes "url", so a button without a type reads as the url kind listed on its
	 * field.
	 */
	public String getType() {
		if(UtilString.isEmpty(this.type)){
			this.type = "url";
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		if(UtilString.isEmpty(this.content)){
			this.content = "";
		}
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * As in the other models, the int sort is passed to UtilString.isEmpty and becomes 99 whenever
	 * that call reports empty.
	 */
	public int getSort() {
		if(UtilString.isEmpty(this.sort)){
			this.sort = 99;
		}
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * ext1, ext2 and ext3 default to an empty string, not to any of the display options listed on
	 * their fields.
	 */
	public String getExt1() {
		if(UtilString.isEmpty(this.ext1)){
			this.ext1 = "";
		}
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		if(UtilString.isEmpty(this.ext2)){
			this.ext2 = "";
		}
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		if(UtilString.isEmpty(this.ext3)){
			this.ext3 = "";
		}
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}
	
}
