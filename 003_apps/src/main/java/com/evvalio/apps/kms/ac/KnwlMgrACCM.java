/*
 * Declares the "kms.knwlmgr" resource with one access mode, KNWLMGR, numbered 0, and returns its
 * settings through ACCM getter overrides. assignmentTypes is left null, isolationCompany false and
 * orgAdminSecurity true. The card and dimension models evict entries one resource at a time. This
 * callBack does not: it clears the dimension tree, dimension permission and card permission caches
 * in full.
 */
package com.evvalio.apps.kms.ac;

import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;

import java.util.List;

public class KnwlMgrACCM extends ACCM {

	public static ACAccessMode KNWLMGR = new ACAccessMode("知识管理员", 0);

	public static String resourceType = "kms.knwlmgr";

	public String resourceName = "知识管理员";

	private String[] assignmentTypes;

	private static ACAccessMode[] accessModes = new ACAccessMode[] { KNWLMGR };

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
		// The list is never read, so all three caches are cleared in full whatever it holds,
		// including when it is empty.
		DimensionTreeCache.getCache().destroy(true);
		DimensionPermCache.getCache().destroy(true);
		CardPermCache.getCache().destroy(true);
	}
}
