/*
 * Plain holder pairing an application's context with a name and a behavior class name.
 * EAIBehaviorProfileManager creates one per registration, matches on the name and loads the class
 * name through the context.
 */
package com.evvalio.apps.workbench.eai;

import com.evvalio.apps.resource.AppContext;

public final class EAIBehaviorProfile {
	private AppContext appContext;
	private String applicationName;
	private String behaviorClass;
	
	public AppContext getAppContext() {
		return appContext;
	}
	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getBehaviorClass() {
		return behaviorClass;
	}
	public void setBehaviorClass(String behaviorClass) {
		this.behaviorClass = behaviorClass;
	}

}
