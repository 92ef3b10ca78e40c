/*
 * Declares the "kms.xpagemgr" resource with one access mode, XPAGEMGR, numbered 0, returned
 * through ACCM getter overrides. Like the metadata schema model, it defines no callBack, so this
 * class touches no cache. assignmentTypes is left null, isolationCompany false and
 * orgAdminSecurity true.
 */
package com.evvalio.apps.kms.ac;

import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;

public class XpageMgrACCM extends ACCM {

	public static ACAccessMode XPAGEMGR = new ACAccessMode("xpage内容管理员", 0);

	public static String resourceType = "kms.xpagemgr";

	public String resourceName = "xpage内容管理员";

	private String[] assignmentTypes;

	private static ACAccessMode[] accessModes = new ACAccessMode[] { XPAGEMGR };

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

}
