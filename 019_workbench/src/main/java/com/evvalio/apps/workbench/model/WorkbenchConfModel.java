package com.evvalio.apps.workbench.model;

import java.util.Map;

public class WorkbenchConfModel {
	private int page;
	
	private int refreshTime;
	
	private String openTarget;
	
	//委托是否可多选：可多选，目标用户且多选；可多选,单目标；不可选多选，单目标
	private String delegationProcess;	
	
	private Map<Integer,Object> optionModels;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}

	public String getOpenTarget() {
		return openTarget;
	}

	public void setOpenTarget(String openTarget) {
		this.openTarget = openTarget;
	}

	public String getDelegationProcess() {
		return delegationProcess;
	}

	public void setDelegationProcess(String delegationProcess) {
		this.delegationProcess = delegationProcess;
	}

	public Map<Integer, Object> getOptionModels() {
		return optionModels;
	}

	public void setOptionModels(Map<Integer, Object> optionModels) {
		this.optionModels = optionModels;
	}
	

}
