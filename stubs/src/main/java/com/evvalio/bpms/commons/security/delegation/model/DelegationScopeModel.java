// Stand-in for the platform: a process that a delegation covers (a row of WFC_DELEGATION_SCOPE).
package com.evvalio.bpms.commons.security.delegation.model;

public class DelegationScopeModel {
	private String id;
	private String delegationId;
	private String resourceType;
	private String resourceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDelegationId() {
		return delegationId;
	}

	public void setDelegationId(String delegationId) {
		this.delegationId = delegationId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
