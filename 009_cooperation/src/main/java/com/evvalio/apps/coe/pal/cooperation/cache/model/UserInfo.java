/*
 * Cached permissions of one team member: role ids, app and operation permissions, a flag for
 * all-data access, and per-version data permissions. The data permissions map a model version id
 * to its allowed operation codes. Every collection starts empty, and roleIds is filled in place
 * through its getter.
 */
package com.evvalio.apps.coe.pal.cooperation.cache.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 小组成员的缓存信息：角色，应用权限，操作权限，数据权限（模型版本ID -> 操作w/d/v）
 */
public class UserInfo {

	private String userid;
	/**
	 * There is no setter, so callers add ids to the returned list. A list keeps duplicates.
	 */
	private List<String> roleIds = new ArrayList<>();
	private Set<String> appPermission = new HashSet<>();
	private Set<String> operatePermission = new HashSet<>();
	/**
	 * Defaults to false. The bean does not link this flag to the contents of dataPermission.
	 */
	private boolean isAllDataPermission;
	/**
	 * A version id that is missing from the map has no data permission entry. The setter swaps in
	 * the caller's map as given.
	 */
	private Map<String, Set<String>> dataPermission = new HashMap<>();

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public List<String> getRoleIds() {
		return roleIds;
	}

	public Set<String> getAppPermission() {
		return appPermission;
	}

	public void setAppPermission(Set<String> appPermission) {
		this.appPermission = appPermission;
	}

	public Set<String> getOperatePermission() {
		return operatePermission;
	}

	public void setOperatePermission(Set<String> operatePermission) {
		this.operatePermission = operatePermission;
	}

	public boolean getIsAllDataPermission() {
		return isAllDataPermission;
	}

	public void setIsAllDataPermission(boolean isAllDataPermission) {
		this.isAllDataPermission = isAllDataPermission;
	}

	public Map<String, Set<String>> getDataPermission() {
		return dataPermission;
	}

	public void setDataPermission(Map<String, Set<String>> dataPermission) {
		this.dataPermission = dataPermission;
	}
}
