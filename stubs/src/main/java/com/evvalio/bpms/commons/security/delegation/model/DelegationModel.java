// Stand-in for the platform: a delegation (a row of WFC_DELEGATION) with its process scope (WFC_DELEGATION_SCOPE).
package com.evvalio.bpms.commons.security.delegation.model;

import java.sql.Timestamp;
import java.util.List;

public class DelegationModel {
	private String id;
	private String applicantUser;
	private String applicantCompanyId;
	private String applicantDeptId;
	private String applicantRoleId;
	private String delegateUser;
	private String delegateCompanyId;
	private String delegateDeptId;
	private String delegateRoleId;
	private String delegateReason;
	private String scopeType;
	private Timestamp beginTime;
	private Timestamp endTime;
	private Timestamp createTime;
	private String clientIP;
	private List<DelegationScopeModel> scope;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApplicantUser() {
		return applicantUser;
	}

	public void setApplicantUser(String applicantUser) {
		this.applicantUser = applicantUser;
	}

	public String getApplicantCompanyId() {
		return applicantCompanyId;
	}

	public void setApplicantCompanyId(String applicantCompanyId) {
		this.applicantCompanyId = applicantCompanyId;
	}

	public String getApplicantDeptId() {
		return applicantDeptId;
	}

	public void setApplicantDeptId(String applicantDeptId) {
		this.applicantDeptId = applicantDeptId;
	}

	public String getApplicantRoleId() {
		return applicantRoleId;
	}

	public void setApplicantRoleId(String applicantRoleId) {
		this.applicantRoleId = applicantRoleId;
	}

	public String getDelegateUser() {
		return delegateUser;
	}

	public void setDelegateUser(String delegateUser) {
		this.delegateUser = delegateUser;
	}

	public String getDelegateCompanyId() {
		return delegateCompanyId;
	}

	public void setDelegateCompanyId(String delegateCompanyId) {
		this.delegateCompanyId = delegateCompanyId;
	}

	public String getDelegateDeptId() {
		return delegateDeptId;
	}

	public void setDelegateDeptId(String delegateDeptId) {
		this.delegateDeptId = delegateDeptId;
	}

	public String getDelegateRoleId() {
		return delegateRoleId;
	}

	public void setDelegateRoleId(String delegateRoleId) {
		this.delegateRoleId = delegateRoleId;
	}

	public String getDelegateReason() {
		return delegateReason;
	}

	public void setDelegateReason(String delegateReason) {
		this.delegateReason = delegateReason;
	}

	public String getScopeType() {
		return scopeType;
	}

	public void setScopeType(String scopeType) {
		this.scopeType = scopeType;
	}

	public Timestamp getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public List<DelegationScopeModel> getScope() {
		return scope;
	}

	public void setScope(List<DelegationScopeModel> scope) {
		this.scope = scope;
	}
}
