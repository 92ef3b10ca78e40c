package com.evvalio.apps.coe.pal.pal.home.extend;

import com.evvalio.apps.resource.AppContext;

/**
 * 经registerExtendsApp注册的PAL扩展应用
 */
public class ExtendsAppProfile {

	private AppContext appContext;
	private String mainClass;
	private String title;
	private String desc;

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
