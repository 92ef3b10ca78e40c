/*
 * Builds the add-ons page and, each time it is built, deletes access-control records of the
 * dimension resource type whose resource id matches no dimension in DimensionCache. The number of
 * deleted records reaches the page template as "count".
 */
package com.evvalio.apps.kms.web;

import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddonsWeb extends ActionWeb implements AddOnsInterface {

	public AddonsWeb() {
		
	}
	
	public String mainPage(UserContext context){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
    	macroLibraries.put("sid", this.getContext().getSessionId());
    	// The cleanup runs before the merge on every page load, so simply opening the page removes
    	// records.
    	macroLibraries.put("count", this.removeRedundancyDimensionAC());
    	return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.addons.htm",macroLibraries);
	}
	
	// 删除维度已不存在的权限记录，返回删除数量
	private int removeRedundancyDimensionAC() {
		// The ids go into a List, whose contains check is a linear scan, so the cost grows with
		// dimensions times records.
		List<String> dimensionIdList = new ArrayList<String>();
		Iterator<DimensionModel> dimensionIterator = DimensionCache.getCache().iterator();
		while (dimensionIterator.hasNext()) {
			DimensionModel next = dimensionIterator.next();
			dimensionIdList.add(next.getId());
		}
		// Only records of DimensionMgrACCM.resourceType are examined; records of other resource
		// types are never touched.
		Iterator<AccessControlModel> acIterator = AccessControlCache.getACList(DimensionMgrACCM.resourceType);
		List<String> acIdList = new ArrayList<String>();
		while (acIterator.hasNext()) {
			AccessControlModel next = acIterator.next();
			String _resourceId = next._resourceId;
			if (!dimensionIdList.contains(_resourceId)) {
				acIdList.add(next._id);
			}
		}
		// Removal waits until the scan ends, so the AccessControlCache iterator is not in use
		// while AccessControlAPI removes records.
		for (String acId : acIdList) {
			AccessControlAPI.getInstance().removeACResource(acId);
		}
		return acIdList.size();
	}
}
