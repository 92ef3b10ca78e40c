/*
 * Declares the "kms.dimensionmgr" resource with four access modes (access 0, borrow 1, dimension
 * manager 2, publish 3) and returns fixed settings through ACCM getter overrides. assignmentTypes
 * stays null and isolationCompany false because nothing assigns them, and orgAdminSecurity is
 * true. callBack clears the dimension tree cache and evicts dimension permission entries for each
 * resource id in the list it receives.
 */
package com.evvalio.apps.kms.ac;

import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;

import java.util.List;

public class DimensionMgrACCM extends ACCM {

	public static ACAccessMode PUBLISH = new ACAccessMode("发布", 3);
	public static ACAccessMode ACCESS = new ACAccessMode("访问", 0);
	public static ACAccessMode BORROW = new ACAccessMode("借阅", 1);
	public static ACAccessMode DIMENSION_MGR = new ACAccessMode("维度管理员", 2);

	public static String resourceType = "kms.dimensionmgr";

	public String resourceName = "维度管理员";

	private String[] assignmentTypes;

	/**
	 * PUBLISH comes first in the array even though its number is 3, so array position does not
	 * follow the numeric mode values.
	 */
	private static ACAccessMode[] accessModes = new ACAccessMode[] { PUBLISH, ACCESS, BORROW, DIMENSION_MGR};

	private boolean isolationCompany;

	private boolean orgAdminSecurity = true;

	@Override
	public String getResourceType() {
		return resourceType;
	}

	@Override
	public String getResourceName() {
		return resourceName;
	}

	@Override
	public String[] getAssignmentTypes() {
		return assignmentTypes;
	}

	@Override
	public ACAccessMode[] getAccessModes() {
		return accessModes;
	}

	@Override
	public boolean isIsolationCompany() {
		return isolationCompany;
	}

	@Override
	public boolean isOrgAdminSecurity() {
		return orgAdminSecurity;
	}

	@Override
	public void callBack(List<AccessControlModel> acModelList) {
		DimensionTreeCache.getCache().destroy(true);
		// For a list of n entries, the tree cache is destroyed n + 1 times in total; an empty list
		// still destroys it once, before the loop.
		for (AccessControlModel accessControlModel : acModelList) {
			DimensionPermCache.getCache().remove(accessControlModel._resourceId);
			DimensionTreeCache.getCache().destroy(true);
		}
	}
}
