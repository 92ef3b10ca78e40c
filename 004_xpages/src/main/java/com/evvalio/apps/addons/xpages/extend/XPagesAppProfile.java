/*
 * Holds one app's xpages registration: its app context, system name, prefix, URL identifier, type
 * and content. The id has no setter; it is derived from the app id and system name on first
 * request and then kept.
 */
package com.evvalio.apps.addons.xpages.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilString;

public class XPagesAppProfile {
	
	 private AppContext appContext;
	 private String systemName;
	 private String functionPre;
	 private String urlIdentifier;
	 private String id;
	 private String type;
	 private String xpagesContent;
	
	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getFunctionPre() {
		return functionPre;
	}

	public void setFunctionPre(String functionPre) {
		this.functionPre = functionPre;
	}

	/**
	 * If no id is set yet, the first call sets it to "_" plus the MD5 digest of the app id
	 * followed by the system name (app "a" with system "b" digests "ab"). Later setter calls do
	 * not change it. The app context must be set before this is called.
	 */
	public String getId() {
		if(UtilString.isEmpty(id)) {
			String str = getAppContext().getId() + getSystemName();
			id = "_"+(new MD5()).toDigest(str);
		}
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getXpagesContent() {
		return xpagesContent;
	}

	public void setXpagesContent(String xpagesContent) {
		this.xpagesContent = xpagesContent;
	}

	public String getUrlIdentifier() {
		return urlIdentifier;
	}

	public void setUrlIdentifier(String urlIdentifier) {
		this.urlIdentifier = urlIdentifier;
	}

}
