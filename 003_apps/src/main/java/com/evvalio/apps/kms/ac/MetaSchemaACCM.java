/*
 * Declares the "kms.metaSchema" resource with two access modes, PUBLISH numbered 0 and READ
 * numbered 1, and returns fixed settings through ACCM getter overrides. It does not override
 * callBack, so this class clears no KMS cache. assignmentTypes stays null, isolationCompany false
 * and orgAdminSecurity true.
 */
package com.evvalio.apps.kms.ac;

import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;

public class MetaSchemaACCM extends ACCM {

	public static ACAccessMode PUBLISH = new ACAccessMode("发布", 0);
	public static ACAccessMode READ = new ACAccessMode("访问", 1);

	public static String resourceType = "kms.metaSchema";

	public String resourceName = "元数据发布访问权限";

	private String[] assignmentTypes;

	private static ACAccessMode[] accessModes = new ACAccessMode[] { PUBLISH, READ };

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
