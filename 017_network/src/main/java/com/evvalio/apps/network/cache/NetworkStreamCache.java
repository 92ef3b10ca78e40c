/*
 * Caches stream entries by id and keeps eleven secondary indexes over them, registered in the
 * constructor. Each getStreamOf method reads one index for a key, sorted newest first, and the
 * matching loadStreamOf method copies that iterator into a list. The filtered queries walk those
 * lists and combine them with team membership from NetworkTeamMemberCache and team status from
 * NetworkTeamCache. Writes go to NetworkStreamDao first and reach the cache only when the DAO
 * reports one affected row.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkStreamDao;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 工作网络信息流缓存
 */
public final class NetworkStreamCache extends Cache<String, NetworkStreamModel> {
	
	/**
	 * The class passed as each first argument is the key a getStreamOf method later hands to
	 * getByIndex, so each lookup depends on its index being registered here.
	 */
	public NetworkStreamCache(CachePluginProfile cpp) {
		super(cpp);

		// 注册索引表
		registeIndex(NetworkStream_NetworkIndex.class, new NetworkStream_NetworkIndex());
		registeIndex(NetworkStream_TeamIndex.class, new NetworkStream_TeamIndex());
		registeIndex(NetworkStream_TopicIndex.class, new NetworkStream_TopicIndex());
		registeIndex(NetworkStream_AtUserIndex.class, new NetworkStream_AtUserIndex());
		registeIndex(NetworkStream_CreateUserIndex.class, new NetworkStream_CreateUserIndex());
		registeIndex(NetworkStream_PraiseUserIndex.class, new NetworkStream_PraiseUserIndex());
		registeIndex(NetworkStream_ParentSourceIndex.class, new NetworkStream_ParentSourceIndex());
		registeIndex(NetworkStream_SourceDeptIndex.class, new NetworkStream_SourceDeptIndex());
		registeIndex(NetworkStream_SourceIndex.class, new NetworkStream_SourceIndex());
		registeIndex(NetworkStream_SourceTypeIndex.class, new NetworkStream_SourceTypeIndex());
		registeIndex(NetworkStream_NotifierUserIndex.class, new NetworkStream_NotifierUserIndex());
	}
	
	/**
	 * Newest first: compare(older, newer) is positive, so newer entries lead the result of every
	 * index lookup that uses it.
	 */
	public static final Comparator<NetworkStreamModel> SORT_CREATETIME = new Comparator<NetworkStreamModel>() {
		public int compare(NetworkStreamModel o1, NetworkStreamModel o2) {

			// 排序规则是倒序处理
			return o2.getCreateTime().compareTo(o1.getCreateTime());
		}
	};
	
	/**
	 * Ascending by sourceType, the opposite direction to SORT_CREATETIME.
	 */
	public static final Comparator<NetworkStreamModel> SORT_SOURCETYPE = new Comparator<NetworkStreamModel>() {
		public int compare(NetworkStreamModel o1, NetworkStreamModel o2) {

			// 按数据源业务类型升序
			return o1.getSourceType().compareTo(o2.getSourceType());
		}
	};
	
	/**
	 * Follows the same write rule as NetworkCache.putModel: insert or update is chosen from the
	 * cache, and the cache is updated only when the DAO returns 1.
	 */
	public static void putModel(NetworkStreamModel model) {
		NetworkStreamModel old = getModel(model.getId());
		int result = -1;

		if (old == null) {

			// 插入
			result = new NetworkStreamDao().insert(model);
		} else {

			// 修改
			result = new NetworkStreamDao().update(model);
		}

		if (result == 1) {
			getCache().put(model.getId(), model, true);
		}
	}

	public static NetworkStreamModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * Only a one-row delete removes the cached entry, so a zero-row result leaves it in the cache.
	 */
	public static void removeById(String id) {

		// 物理删除
		int result = new NetworkStreamDao().delete(id);
		if(result == 1){
			getCache().remove(id);
		}
		
	}
	
	public static Iterator<NetworkStreamModel> getStreamOfNetwork(String networkId) {
		return getCache().getByIndex(NetworkStream_NetworkIndex.class, networkId, SORT_CREATETIME);
	}
	
	public static List<NetworkStreamModel> loadStreamOfNetwork(String networkId){
		return iteratorToList(getStreamOfNetwork(networkId));
	}
	
	/**
	 * 所有网络信息流
	 * @return
	 */
	public static List<NetworkStreamModel> loadStreamOfNetwork(){
		
		Iterator<NetworkStreamModel> iter = getCache().iteratorSorted(SORT_CREATETIME);
		return iteratorToList(iter);
	}
	
	/**
	 * 根据工作网络ID查找该工作网络下面的话题（群组内信息流仅限已加入且状态有效的群组）
	 * @param networkId	工作网络ID
	 * @param userId	登录人ID
	 * @return
	 */
	public static List<NetworkStreamModel> loadStreamOfNetwork(String networkId, String userId){

		// Entries without a team are always kept. An entry with a team is kept only if the user
		// belongs to that team and NetworkTeamCache holds the team with status "1". Example: an
		// entry in team t1 whose member is the user, while t1 has status "0", is dropped. The
		// result keeps the index's newest-first order.
		Iterator<NetworkStreamModel> iter = getStreamOfNetwork(networkId);
		List<String> teamList = NetworkTeamMemberCache.getTeamIdListByUser(userId);
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		while(iter.hasNext()) {
			NetworkStreamModel model = iter.next();
			
			String teamId = model.getTeamId();
			if(UtilString.isEmpty(teamId)) {
				list.add(model);
			}
			if(teamList.contains(teamId)) {
				//是特定群组的消息，需校验群组状态
				NetworkTeamModel teamModel = NetworkTeamCache.getModel(teamId);
				if(teamModel != null && teamModel.getTeamStatus().equals("1")) {
					list.add(model);
				}
			}
		}
		return list;
	}

	/**
	 * 当前用户创建的工作网络话题，群组内信息仅限已加入的群组
	 * @param networkId	工作网络ID
	 * @param userId	登录人ID
	 * @return	当前工作网络下面的话题列表
	 */
	public static List<NetworkStreamModel> loadCreateStreamOfNetwork(String networkId, String userId){

		// Keeps only entries created by userId whose team is empty or one the user has joined; no
		// team status is checked here. A null createUserId on a cached entry throws.
		Iterator<NetworkStreamModel> iter = getStreamOfNetwork(networkId);
		List<String> teamList = NetworkTeamMemberCache.getTeamIdListByUser(userId);
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		while(iter.hasNext()) {
			NetworkStreamModel model = iter.next();
			
			if(model.getCreateUserId().equals(userId) && ((UtilString.isEmpty(model.getTeamId()) || (teamList.contains(model.getTeamId()))))) {
				list.add(model);
			}
			
		}
		return list;
	}
	
	/**
	 * 处理数据@我的话题信息流
	 * @param networkId	工作网络ID
	 * @param userId	登录ID
	 * @return	@我的话题信息流
	 */
	public static List<NetworkStreamModel> loadNoticeStreamOfNetwork(String networkId, String userId){

		// userId only drives the skip of teams the user has not joined; the entries left are then
		// kept by streamType "3" alone, not matched against the user.
		Iterator<NetworkStreamModel> iter = getStreamOfNetwork(networkId);
		
		List<String> teamList = NetworkTeamMemberCache.getTeamIdListByUser(userId);
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		while(iter.hasNext()) {
			NetworkStreamModel model = iter.next();
			
			//是群组动态,排除没加入的群消息
			if(!UtilString.isEmpty(model.getTeamId()) && !teamList.contains(model.getTeamId())) {
				continue;
			}
			
			if("3".equals(model.getStreamType())) {
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 处理数据赞过我的话题信息流
	 * @param networkId	工作网络ID
	 * @param userId	登录人ID
	 * @return	赞过我的话题信息流
	 */
	public static List<NetworkStreamModel> loadPraiseStreamOfNetwork(String networkId, String userId){

		// Works like loadNoticeStreamOfNetwork but keeps streamType "4".
		Iterator<NetworkStreamModel> iter = getStreamOfNetwork(networkId);
		List<String> teamList = NetworkTeamMemberCache.getTeamIdListByUser(userId);
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		while(iter.hasNext()) {
			NetworkStreamModel model = iter.next();
			
			//是群组动态,排除没加入的群消息
			if(!UtilString.isEmpty(model.getTeamId()) && !teamList.contains(model.getTeamId())) {
				continue;
			}

			if("4".equals(model.getStreamType())) {
				list.add(model);
			}
		}
		return list;
	}
	
	public static Iterator<NetworkStreamModel> getStreamOfTeam(String teamId){
		return getCache().getByIndex(NetworkStream_TeamIndex.class, teamId, SORT_CREATETIME);
	}
	
	public static List<NetworkStreamModel> loadStreamOfTeam(String teamId){
		return iteratorToList(getStreamOfTeam(teamId));
	}

	/**
	 * 处理数据群组@我的话题信息流
	 * @param teamId	群组ID
	 * @return	群组内@我的话题信息流
	 */
	public static List<NetworkStreamModel> loadNoticeStreamOfTeam(String teamId){
		
		// No membership check is made: every entry in the team index with streamType "3" is
		// returned, newest first.
		Iterator<NetworkStreamModel> iter = getStreamOfTeam(teamId);
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		while(iter.hasNext()) {
			NetworkStreamModel model = iter.next();
			if("3".equals(model.getStreamType())) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * 处理数据群组赞过我的话题信息流
	 * @param teamId	群组ID
	 * @return	群组内赞过我的信息流
	 */
	public static List<NetworkStreamModel> loadPraiseStreamOfTeam(String teamId){
		
		Iterator<NetworkStreamModel> iter = getStreamOfTeam(teamId);
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		while(iter.hasNext()) {
			NetworkStreamModel model = iter.next();
			// Besides streamType "4", the entry's own teamId must equal the argument; teamId must
			// be non-null, or equals throws.
			if("4".equals(model.getStreamType()) && teamId.equals(model.getTeamId())) {
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 处理数据源业务类型
	 * @param sourceType	数据源业务类型
	 * @param sourceDeptId	数据源归属部门ID
	 * @return	工作群话题信息流
	 */
	public static List<NetworkStreamModel> loadStreamOfSourceType(String sourceType, String sourceDeptId, String userId){
		
		// Two passes build the result. The type pass splits sourceType on commas and, type by
		// type, adds entries created by userId. The department pass splits sourceDeptId the same
		// way. It adds entries of those departments whose sourceType is one of the requested types
		// and that are not yet in the list, with no creator check. Example: "A,B", "d1", user u
		// gives u's A entries, then u's B entries, then other d1 entries of type A or B. Each
		// block is newest first; the whole list is not re-sorted.
		List<String> sourceDeptIdList = new ArrayList<String>();
		List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();
		List<String> sourceTypeList = new ArrayList<String>();

		if(!UtilString.isEmpty(sourceType)) {
			if(sourceType.indexOf(",") > -1) {
				String[] sourceTypes = sourceType.split(",");
				if(sourceTypes.length > 0) {
					// Arrays.asList gives a fixed-size list; it is only read after this, so add is
					// never called on it.
					sourceTypeList = Arrays.asList(sourceTypes);
				}
			}else {
				sourceTypeList.add(sourceType);
			}
			
			if(sourceTypeList.size() > 0) {
				for(String type : sourceTypeList) {
					List<NetworkStreamModel> lists = getStreamOfSourceType(type);
					if(lists.size() > 0) {
						for(NetworkStreamModel model : lists) {
							if(model != null && model.getCreateUserId().equals(userId)) {
								streamList.add(model);
							}
						}
					}
				}
			}
		}
		
		if(!UtilString.isEmpty(sourceDeptId)) {
			if(sourceDeptId.indexOf(",") > -1) {
				String[] sourceDeptIds = sourceDeptId.split(",");
				if(sourceDeptIds.length > 0) {
					sourceDeptIdList = Arrays.asList(sourceDeptIds);
				}
			}else {
				sourceDeptIdList.add(sourceDeptId);
			}
			
			if(sourceDeptIdList.size() > 0) {
				
				for(String deptId : sourceDeptIdList) {
					List<NetworkStreamModel> lists = getStreamOfSourceDeptId(deptId);
					if(lists.size() > 0) {
						for(NetworkStreamModel model : lists) {
							if(model != null) {
								// With an empty sourceType the type list stays empty, so this test
								// fails for every entry and the department pass adds nothing.
								if(sourceTypeList.contains(model.getSourceType()) && !streamList.contains(model)) {
									streamList.add(model);
								}
							}
						}
					}
				}
			}
		}

		return streamList;
	}
	
	public static Iterator<NetworkStreamModel> getStreamOfTopic(String topicName){
		return getCache().getByIndex(NetworkStream_TopicIndex.class, topicName, SORT_CREATETIME);
	}
	
	public static List<NetworkStreamModel> loadStreamOfTopic(String topicName){
		return iteratorToList(getStreamOfTopic(topicName));
	}
		
	public static Iterator<NetworkStreamModel> getStreamOfAtUser(String userId){
		return getCache().getByIndex(NetworkStream_AtUserIndex.class, userId, SORT_CREATETIME);
	}
	
	public static List<NetworkStreamModel> loadStreamOfAtUser(String userId){
		return iteratorToList(getStreamOfAtUser(userId));
	}
	
	public static Iterator<NetworkStreamModel> getStreamOfCreateUser(String userId){
		return getCache().getByIndex(NetworkStream_CreateUserIndex.class, userId, SORT_CREATETIME);
	}
	
	public static List<NetworkStreamModel> loadStreamOfCreateUser(String userId){
		return iteratorToList(getStreamOfCreateUser(userId));
	}
	
	public static Iterator<NetworkStreamModel> getStreamOfPraiseUser(String userId){
		return getCache().getByIndex(NetworkStream_PraiseUserIndex.class, userId, SORT_CREATETIME);
	}
	
	/**
	 * 赞过我的信息流 数据处理
	 * @param userId	登录ID
	 * @return	信息流数据集合
	 */
	public static List<NetworkStreamModel> loadStreamOfPraiseUser(String userId){
		return iteratorToList(getStreamOfPraiseUser(userId));
	}
	
	public static Iterator<NetworkStreamModel> getStreamOfNotifier(String userId){
		return getCache().getByIndex(NetworkStream_NotifierUserIndex.class, userId, SORT_CREATETIME);
	}
	
	public static List<NetworkStreamModel> loadStreamOfNotifier(String userId){
		return iteratorToList(getStreamOfNotifier(userId));
	}
	
	/**
	 * 根据数据源ID查找信息流数据
	 * @param sourceId	数据源ID
	 * @return	参与人与评论人数据集合
	 */
	public static List<NetworkStreamModel> getStreamOfSourceId(String sourceId){
		// Entries found under sourceId come first, newest first, followed by the entries from
		// getStreamOfParentSourceId; the two blocks are joined, not merged by time.
		List<NetworkStreamModel> networkStreamList = new ArrayList<NetworkStreamModel>();
		Iterator<NetworkStreamModel> iterators = getCache().getByIndex(NetworkStream_SourceIndex.class, sourceId, SORT_CREATETIME);
		List<NetworkStreamModel> lists = iteratorToList(iterators);
		if(lists.size() > 0) {
			networkStreamList.addAll(lists);
		}
		List<NetworkStreamModel> chilerdList = getStreamOfParentSourceId(sourceId);
		if(chilerdList.size() > 0) {
			networkStreamList.addAll(chilerdList);
		}
		return networkStreamList;
	}
	
	/**
	 * 获取应用渠道列表
	 * @return
	 */
	public static List<String> loadStreamChannelType(){
		// Collects each distinct non-empty channelType in the order it is first met while walking
		// the whole cache without sorting.
		List<String> channelTypeList = new ArrayList<String>();
		List<NetworkStreamModel> lists = loadNetworkStream();
		if(lists.size() > 0) {
			for(NetworkStreamModel model : lists) {
				if(model != null && !UtilString.isEmpty(model.getChannelType())) {
					if(!channelTypeList.contains(model.getChannelType())) {
						channelTypeList.add(model.getChannelType());
					}
				}
			}
		}
		return channelTypeList;
	}
	
	/**
	 * 处理数据通过数据源业务类型获取信息列表
	 * @param sourceType	数据源业务类型
	 * @return	信息流列表
	 */
	public static List<NetworkStreamModel> getStreamOfSourceType(String sourceType){
		Iterator<NetworkStreamModel> iterators = getCache().getByIndex(NetworkStream_SourceTypeIndex.class, sourceType, SORT_CREATETIME);
		return iteratorToList(iterators);
	}

	/**
	 * 处理数据通过数据源业务类型获取信息列表
	 * @param sourceType	数据源业务类型
	 * @return	信息流列表
	 */
	public static List<NetworkStreamModel> getStreamBySourceType(String sourceType){
		// Splits on commas the same way loadStreamOfSourceType does, but keeps every entry of each
		// type with no creator or department filter. Duplicates are not removed, and an empty
		// sourceType gives an empty list.
		List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();
		if(!UtilString.isEmpty(sourceType)) {

			List<String> sourceTypeList = new ArrayList<String>();
			if(sourceType.indexOf(",") > -1) {
				String[] sourceTypes = sourceType.split(",");
				if(sourceTypes.length > 0) {
					sourceTypeList = Arrays.asList(sourceTypes);
				}
			}else {
				sourceTypeList.add(sourceType);
			}
			
			if(sourceTypeList.size() > 0) {
				for(String type : sourceTypeList) {
					List<NetworkStreamModel> lists = getStreamOfSourceType(type);
					if(lists.size() > 0) {
						streamList.addAll(lists);
					}
				}
			}
		}
		return streamList;
	}

	/**
	 * 处理数据通过数据源归属部门ID获取信息流
	 * @param sourceDeptId	数据源归属部门ID
	 * @return	信息流列表
	 */
	public static List<NetworkStreamModel> getStreamOfSourceDeptId(String sourceDeptId){
		Iterator<NetworkStreamModel> iterators = getCache().getByIndex(NetworkStream_SourceDeptIndex.class, sourceDeptId, SORT_CREATETIME);
		return iteratorToList(iterators);
	}
	
	/**
	 * 通过父业务数据ID获取信息流列表
	 * @param parentSourceId	父业务数据ID
	 * @return	信息流列表
	 */
	public static List<NetworkStreamModel> getStreamOfParentSourceId(String parentSourceId){
		// Drops entries whose own sourceId equals parentSourceId; a null sourceId on an indexed
		// entry throws NullPointerException.
		List<NetworkStreamModel> streamModelList = new ArrayList<NetworkStreamModel>();
		Iterator<NetworkStreamModel> iterators = getCache().getByIndex(NetworkStream_ParentSourceIndex.class, parentSourceId, SORT_CREATETIME);
		List<NetworkStreamModel> lists = iteratorToList(iterators);
		if(lists.size() > 0) {
			for(NetworkStreamModel model : lists) {
				if(!model.getSourceId().equals(parentSourceId)) {
					streamModelList.add(model);
				}
			}
		}
		return streamModelList;
	}
	
	/**
	 * Walks the cache with the plain iterator, so unlike the index loaders no order is applied.
	 */
	public static List<NetworkStreamModel> loadNetworkStream(){
		Iterator<NetworkStreamModel> iter = getCache().iterator();
		return iteratorToList(iter);
	}
	
	/**
	 * 启动服务加载缓存数据
	 */
	public void load() {
		
		// Called on the instance at startup: rows go straight into the cache through put with
		// false, not through putModel, and the count is logged after the loop.
		List<NetworkStreamModel> list = new NetworkStreamDao().loadNetworkStreamOfCache();
    	for (NetworkStreamModel model:list) {
    		//存储缓存
    		put(model.getId(), model, false);
		}
		ConsolePrinter.info("[同事圈]Cache加载信息流 ["+list.size()+"个][成功]");
	}
	
	/**
	 * The single instance is looked up by class and cast; every static query above reads through
	 * it.
	 */
	public static NetworkStreamCache getCache() {
		return (NetworkStreamCache) CacheManager.getCache(NetworkStreamCache.class);
	}
	
}
