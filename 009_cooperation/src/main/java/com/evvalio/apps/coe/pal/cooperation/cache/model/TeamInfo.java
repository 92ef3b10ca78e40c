/*
 * Cache entry for one team: its id, one permission record per member, and the model version ids
 * the team may access. The collections are created up front so callers can add to them without
 * null checks.
 */
package com.evvalio.apps.coe.pal.cooperation.cache.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 小组的缓存信息：成员的权限，以及小组有权限的模型版本ID
 */
public class TeamInfo {

	private String teamId;
	private List<UserInfo> users = new ArrayList<>();
	/**
	 * Because this is a set, adding the same version id twice keeps one copy. There is no setter,
	 * so it is filled through the getter.
	 */
	private Set<String> versionIds = new HashSet<>();

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public List<UserInfo> getUsers() {
		return users;
	}

	public void setUsers(List<UserInfo> users) {
		this.users = users;
	}

	public Set<String> getVersionIds() {
		return versionIds;
	}
}
