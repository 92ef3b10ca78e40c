/*
 * Mutable description of one registered report generator, filled field by field by
 * OutputAppManager.register from the registration parameters. Its ID joins the app ID and title
 * with a slash, the app context supplies the ID used to load generClass and to locate the output
 * file store, and generClass names the class whose execute method OutputAPIManager invokes.
 */
package com.evvalio.apps.coe.pal.pal.output.extend;

import com.evvalio.apps.resource.AppContext;

/**
 * 经registerOutputApp注册的报告生成器
 */
public class OutputAppProfile {

	/**
	 * Key used by getProfile; stored tasks refer to a generator by this value.
	 */
	private String id;
	private AppContext appContext;
	private String groupName;
	private String title;
	/**
	 * Scope and type strings are kept as given; an omitted parameter leaves an empty string.
	 */
	private String targetMethodScope;
	private String targetMethodType;
	private String relationMethodScope;
	private String lang;
	private String optionClass;
	/**
	 * Must name a class with a public no-argument constructor and an execute(OutputTaskModel,
	 * String, DCContext) method.
	 */
	private String generClass;
	/**
	 * Set from the isDownload registration parameter.
	 */
	private boolean download;
	private String templates;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTargetMethodScope() {
		return targetMethodScope;
	}

	public void setTargetMethodScope(String targetMethodScope) {
		this.targetMethodScope = targetMethodScope;
	}

	public String getTargetMethodType() {
		return targetMethodType;
	}

	public void setTargetMethodType(String targetMethodType) {
		this.targetMethodType = targetMethodType;
	}

	public String getRelationMethodScope() {
		return relationMethodScope;
	}

	public void setRelationMethodScope(String relationMethodScope) {
		this.relationMethodScope = relationMethodScope;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getOptionClass() {
		return optionClass;
	}

	public void setOptionClass(String optionClass) {
		this.optionClass = optionClass;
	}

	public String getGenerClass() {
		return generClass;
	}

	public void setGenerClass(String generClass) {
		this.generClass = generClass;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public String getTemplates() {
		return templates;
	}

	public void setTemplates(String templates) {
		this.templates = templates;
	}
}
