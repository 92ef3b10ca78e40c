/*
 * Keeps network team membership records in memory, keyed by record id and grouped by four indexes:
 * team, user, team plus user, and the network of the member's team. Writes go to
 * NetworkTeamMemberDao first and reach the cache only when the DAO reports one affected row.
 * Several readers start from the team index, newest first, then drop members whose user is missing
 * from UserCache or closed. load fills the cache from the DAO.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkTeamMemberDao;
import com.evvalio.apps.network.model.NetworkTeamMemberDto;
import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class NetworkTeamMemberCache extends Cache<String,NetworkTeamMemberModel> {

	/**
	 * Each index is registered under its own class object, and the getByIndex calls below pass
	 * that class to choose the index they search.
	 */
	public NetworkTeamMemberCache(CachePluginProfile plugin) {
		super(plugin);
		registeIndex(NetworkTeamMember_NetworkIndex.class,new NetworkTeamMember_NetworkIndex());
		registeIndex(NetworkTeamMember_TeamIndex.class,new NetworkTeamMember_TeamIndex());
		registeIndex(NetworkTeamMember_UserIndex.class,new NetworkTeamMember_UserIndex());
		registeIndex(NetworkTeamMember_TeamUserIndex.class,new NetworkTeamMember_TeamUserIndex());
	}
	
	/**
	 * Sorts newest first because o2 is compared to o1: with o1 at 10:00 and o2 at 11:00 the result
	 * is positive, so o2 comes first. A null create time on either side counts as equal, so such
	 * rows get no fixed place.
	 */
	public static final Comparator<NetworkTeamMemberModel> SORT_CREATETIME = new Comparator<NetworkTeamMemberModel>(){

		@Override
		public int compare(NetworkTeamMemberModel o1, NetworkTeamMemberModel o2) {
			if(o2.getCreateTime()==null||o1.getCreateTime()==null){
				return 
					0;
			}else{
				return 
						o2.getCreateTime().compareTo(o1.getCreateTime());
			}
		}
		
	};

	/**
	 * Insert or update is decided by the cache, not the database. A record missing from the cache
	 * is inserted with a fresh create time; otherwise it is updated with the time it already
	 * carries.
	 */
	public static void putModel(NetworkTeamMemberModel model){
		NetworkTeamMemberModel old = getModel(model.getId());
		int result = -1;
		if(old==null){
			model.setCreateTime(new Timestamp(System.currentTimeMillis()));
			result = new NetworkTeamMemberDao().insert(model);
		}else{
			result = new NetworkTeamMemberDao().update(model);
		}
		// Any row count other than one leaves the cache as it was, and nothing is thrown.
		if(result==1){
			getCache().put(model.getId(), model,true);
		}
	}
	
	public static NetworkTeamMemberModel getModel(String id){
		return getCache().get(id);
	}
	
	/**
	 * The cache entry is removed only when the DAO reports exactly one deleted row, so a failed
	 * delete leaves the record readable.
	 */
	public static void removeById(String id){
		int result = new NetworkTeamMemberDao().delete(id);
		if(result==1){
			getCache().remove(id);
		}
	}
	
	/**
	 * Builds the same key as NetworkTeamMember_TeamUserIndex, so team "t1" and user "u9" look up
	 * "t1_u9". If several records share the key, the newest is returned; if none match, the result
	 * is null.
	 */
	public static NetworkTeamMemberModel getModel(String teamId, String userId){
		Iterator<NetworkTeamMemberModel> iter = getCache().
				getByIndex(NetworkTeamMember_TeamUserIndex.class, (teamId + "_" + userId), SORT_CREATETIME);
		if(iter.hasNext()){
			return iter.next();
		}else{
			return null;
		}
		
	}
	
	public static List<NetworkTeamMemberModel> loadAllNetworkTeam(){
		 Iterator<NetworkTeamMemberModel> iter = getCache().iteratorSorted(SORT_CREATETIME);
		 return Cache.iteratorToList(iter);
	}
	
	/**返回未离职未删除的人员**/
	public static List<NetworkTeamMemberModel> loadNetworkTeamMemberByTeam(String teamId, String status){
		// A member is kept only if it has a user id, that user is in UserCache and not closed, and
		// its member status equals status. Member status must be non-null, since equals is called
		// on it.
		List<NetworkTeamMemberModel> list = loadNetworkTeamMemberByTeam(teamId);
		List<NetworkTeamMemberModel> teamMemberList = new ArrayList<NetworkTeamMemberModel>();
		if(list.size() > 0){
			for(NetworkTeamMemberModel model : list){
				if(model.getUserId()!=null){
					UserModel userModel = UserCache.getModel(model.getUserId());
					if(userModel != null && !userModel.isClosed()){
						if(model.getMemberStatus().equals(status)){
							teamMemberList.add(model);
						}
					}	
				}
			}
		}
		return teamMemberList;
	}
	
	/**返回未离职未删除的人员**/
	public static List<NetworkTeamMemberDto> loadNetworkTeamMemberDtoByTeam(String teamId, String status, UserContext context){
		List<NetworkTeamMemberDto> teamMemberList = new ArrayList<NetworkTeamMemberDto>();
		List<NetworkTeamMemberModel> list = loadNetworkTeamMemberByTeam(teamId);
		if(list.size() > 0){
			// The portal API is fetched once per call and reused for every member's photo.
			PortalAPI portalApi = SDK.getPortalAPI();
			for(NetworkTeamMemberModel model : list){
				if(model.getUserId() !=null){
					UserModel userModel = UserCache.getModel(model.getUserId());
					if(userModel != null && !userModel.isClosed()){
						if(model.getMemberStatus().equals(status)){
							NetworkTeamMemberDto dto = new NetworkTeamMemberDto();
							dto.setId(model.getId());
							dto.setTeamId(model.getTeamId());
							dto.setUserId(model.getUserId());
							dto.setMemberType(model.getMemberType());
							dto.setMemberStatus(model.getMemberStatus());
							dto.setJoinType(model.getJoinType());
							dto.setJoinStatus(model.getJoinStatus());
							dto.setCreateUserId(model.getCreateUserId());
							dto.setCreateUserName(model.getCreateUserName());
							dto.setCreateTime(model.getCreateTime());
							dto.setLastActive(model.getLastActive());
							// A user whose department id is not found gets no department
							// name.
							DepartmentModel dept = SDK.getORGAPI().getDepartmentById(userModel.getDepartmentId());
							dto.setUserName(userModel.getUserName());
							// The photo lookup uses the caller's context and runs once for each
							// member kept.
							dto.setUserPhoto(portalApi.getUserPhoto(context, dto.getUserId()));
							dto.setDepartmentId((userModel.getDepartmentId()));
							// The name is getTwoLevelDeptName applied to the department's cached
							// path name.
							dto.setDepartmentName(dept == null ? null : NetworkDataUtil.getTwoLevelDeptName(dept.getPathNameOfCache()));
							dto.setEmail(userModel.getEmail());
							teamMemberList.add(dto);
						}
					}
				}
				
			}
		}
		return teamMemberList;
	}
	
	/**
	 * Same user and status filter as loadNetworkTeamMemberByTeam(teamId, status), but only user
	 * ids are returned, newest member first.
	 */
	public static List<String> loadNetworkTeamMemberBy(String teamId, String status){
		List<NetworkTeamMemberModel> list = loadNetworkTeamMemberByTeam(teamId);
		List<String> teamMemberList = new ArrayList<String>();
		if(list.size() > 0){
			for(NetworkTeamMemberModel model : list){
				if(model.getUserId()!=null){
					UserModel userModel = UserCache.getModel(model.getUserId());
					if(userModel != null && !userModel.isClosed()){
						if(model.getMemberStatus().equals(status)){
							teamMemberList.add(model.getUserId());
						}
					}
				}	
			}
		}
		return teamMemberList;
	}
	/**返回团队人数**/
	public static int getNetworkTeamMemberCountsByTeam(String teamId, String status){
		// The filtered list is always a new list, so the count is its size, and zero for an
		// unknown team.
		List<NetworkTeamMemberModel> list = loadNetworkTeamMemberByTeam(teamId,status);
		return list == null ? 0 : list.size();
	}
	
	/**
	 * Members are found by the network id that NetworkTeamMember_NetworkIndex derives from each
	 * member's team.
	 */
	public static List<NetworkTeamMemberModel> loadNetworkTeamMemberByNetwork(String networkId){
		Iterator<NetworkTeamMemberModel> iter = getCache().
				getByIndex(NetworkTeamMember_NetworkIndex.class, networkId, SORT_CREATETIME);
		 return Cache.iteratorToList(iter);
	}
	
	public static List<NetworkTeamMemberModel> loadNetworkTeamMemberByTeam(String teamId){
		Iterator<NetworkTeamMemberModel> iter = getCache().
				getByIndex(NetworkTeamMember_TeamIndex.class, teamId, SORT_CREATETIME);
		 return Cache.iteratorToList(iter);
	}
	
	public static List<NetworkTeamMemberModel> loadNetworkTeamMemberByUser(String userId){
		Iterator<NetworkTeamMemberModel> iter = getCache().
				getByIndex(NetworkTeamMember_UserIndex.class, userId, SORT_CREATETIME);
		 return Cache.iteratorToList(iter);
	}
	
	/**
	 * Team ids are collected only where join status is "2" and member status is "1", and only
	 * while the user exists and is not closed, so a closed user gets an empty list. Because the
	 * literals come first, null statuses just fail the test.
	 */
	public static List<String> getTeamIdListByUser(String userId) {
		List<String> teamList = new ArrayList<String>();
		List<NetworkTeamMemberModel> teamMemberList = loadNetworkTeamMemberByUser(userId);

		for (NetworkTeamMemberModel teamMember : teamMemberList) {
			if (teamMember.getUserId() != null) {
				UserModel userModel = UserCache.getModel(teamMember.getUserId());
				if (userModel != null && !userModel.isClosed()) {
					if ("2".equals(teamMember.getJoinStatus()) && "1".equals(teamMember.getMemberStatus())) {
						teamList.add(teamMember.getTeamId());
					}
				}
			}
		}
		return teamList;
	}
	
	/**
	 * Returns the user ids, not team ids, of the team's members whose user exists and is not
	 * closed, with no status check.
	 */
	public static List<String> getTeamIdListById(String teamId) {
		List<String> teamList = new ArrayList<String>();
		List<NetworkTeamMemberModel> teamMemberList = loadNetworkTeamMemberByTeam(teamId);
		
		for (NetworkTeamMemberModel teamMember : teamMemberList) {
			if (teamMember.getUserId() != null) {
				UserModel userModel = UserCache.getModel(teamMember.getUserId());
				if (userModel != null && !userModel.isClosed()) {
						teamList.add(teamMember.getUserId());
					}
				}
			}
		
		return teamList;
	}
	
	@Override
	public void load() {
		List<NetworkTeamMemberModel> list = new NetworkTeamMemberDao().loadNetworkTeamMemberOfCache();
		for(NetworkTeamMemberModel model:list){
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[同事圈]Cache加载小组成员 ["+list.size()+"个][成功]");
	}
	
    /**
     * Takes the instance registered in CacheManager for this class; every static method here goes
     * through it.
     */
    public static NetworkTeamMemberCache getCache() {
        return (NetworkTeamMemberCache)CacheManager.getCache(NetworkTeamMemberCache.class);
    }

}
