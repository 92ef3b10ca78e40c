/*
 * Holds one extension registration: its owning app, title, main and deleted-handler class names,
 * icon, description and sub-app ids. The getters normalise values: a null icon, description or
 * class name becomes "", class names are trimmed, and an empty title falls back to the app's name.
 */
package com.evvalio.apps.network.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilString;

public final class TeamAppProfile {

	private AppContext appContext;
	private String id;
	private String title;
	private String mainClass;
	private String icon;
	private String desc;
	private String subApps;
	private String deletedClass;

	public String getId() {
		// Computed on the first call as "_" plus the MD5 digest of the app id followed by
		// getTitle(), then cached. Later setTitle or setAppContext calls do not change an id
		// already computed.
		if (UtilString.isEmpty(id)) {
			String str = getAppContext().getId() + getTitle();
			id = "_" + (new MD5()).toDigest(str);
		}
		return id;
	}

	public String getSubApps() {
		return subApps;
	}

	public void setSubApps(String subApps) {
		this.subApps = subApps;
	}

	public String getIcon() {
		if (icon == null) {
			icon = "";
		}
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDesc() {
		if (desc == null) {
			desc = "";
		}
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getTitle() {
		// Needs appContext to be set when no title was given, since the fallback reads the app's
		// name.
		if (UtilString.isEmpty(title)) {
			return appContext.getName();
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMainClass() {
		if (mainClass == null) {
			mainClass = "";
		}
		mainClass = mainClass.trim();
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getDeletedClass() {
		if (deletedClass == null) {
			deletedClass = "";
		}
		deletedClass = deletedClass.trim();
		return deletedClass;
	}

	public void setDeletedClass(String deletedClass) {
		this.deletedClass = deletedClass;
	}
}
