/*
 * Keeps network records in a cache keyed by id and answers the module's network queries from that
 * cache. Writes go to NetworkDao first and reach the cache only when the DAO reports exactly one
 * affected row. The user queries start from loadAllNetwork, which is newest first. They keep a
 * network when the user passes one of several permission checks and the network's name contains
 * the search text. Every static method reaches the data through getCache, so each one depends on
 * the instance that CacheManager holds for this class.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkDao;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class NetworkCache extends Cache<String, NetworkModel> {

	public NetworkCache(CachePluginProfile cpp) {
		super(cpp);
	}

	/**
	 * Newest first, because the arguments are swapped: with createTime 1 for o1 and 2 for o2,
	 * compare returns a positive number, so the record with time 2 sorts ahead; a null createTime
	 * throws NullPointerException.
	 */
	public static final Comparator<NetworkModel> SORT_CREATETIME = new Comparator<NetworkModel>() {
		public int compare(NetworkModel o1, NetworkModel o2) {
			// 排序规则是倒序处理
			return o2.getCreateTime().compareTo(o1.getCreateTime());
		}
	};

	/**
	 * Chooses insert or update by whether the id is already cached, not by querying the table. Any
	 * DAO result other than 1 leaves the cache unchanged, and the caller gets no signal of it.
	 */
	public static void putModel(NetworkModel model) {
		NetworkModel old = getModel(model.getId());
		int result = -1;

		if (old == null) {

			// 插入
			result = new NetworkDao().insert(model);
		} else {

			// 修改
			result = new NetworkDao().update(model);
		}

		if (result == 1) {
			getCache().put(model.getId(), model, true);
		}
	}

	public static NetworkModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * The row is deleted first, and the cache entry goes only on a one-row result, so a zero-row
	 * delete leaves the model in the cache.
	 */
	public static void removeById(String id) {

		// 物理删除
		int result = new NetworkDao().delete(id);
		if(result == 1){
			getCache().remove(id);
		}
		
	}

	public static List<NetworkModel> loadAllNetwork(){
		
		// Every user query below starts from this list, so their results also come out newest
		// first.
		Iterator<NetworkModel> iter = getCache().iteratorSorted(SORT_CREATETIME);
		return iteratorToList(iter);
	}

	/**
	 * 返回第一个创建的工作网络ID 如果查询不到返回null
	 * @return
	 */
	public static String loadFirstNetworkId() {

		NetworkModel model = new NetworkModel();
		String networkId = null;
		// The list arrives newest first and is re-sorted by createTime in the direction given, and
		// index 0 is taken; null is returned both for an empty cache and for a null first element.
		UtilListSort<NetworkModel> sortList = new UtilListSort<NetworkModel>();
		List<NetworkModel> allNetwork = loadAllNetwork();
		// 按创建时间升序排
		sortList.sort(allNetwork, "createTime", "asc");
		int len = allNetwork.size();
		if (len > 0) {
			model = allNetwork.get(0);
			if (model != null) {
				networkId = model.getId();
			}
		}
		return networkId;
	}

	/**
	 * A network is kept when the user has network.myAcTypeManage permission on it, is a system
	 * administrator, manages it, or created it, and its name contains networkName ignoring case.
	 * Example: filter "team" on "Sales Team" gives indexOf 6, so it is kept. An empty filter
	 * matches every name because indexOf("") is 0.
	 */
	public static List<NetworkModel> loadNetwork(String userId, String networkName) {
		
		List<NetworkModel> list = new ArrayList<NetworkModel>();
		List<NetworkModel> allNetwork = loadAllNetwork();
		//判断是否为系统管理员
		boolean isAdmin = SDK.getPermAPI().isSystemAdministrator(userId);
		if(allNetwork.size() > 0) {
			for(NetworkModel model : allNetwork) {
				
				// 登录人是网络管理员
				boolean isManager = NetworkDataUtil.isNetworkManager(model.getId(), userId);
				//有网络管理权限的人员
				boolean flag = SDK.getPermAPI()
					.havingACPermission(userId, "network.myAcTypeManage", model.getId(), 0);
				
				// A null createUserId or networkName on a cached model, or a null networkName
				// argument, throws NullPointerException here.
				if((flag || isAdmin || isManager || model.getCreateUserId().equals(userId)) && model.getNetworkName().toLowerCase().indexOf(networkName.toLowerCase()) > -1){
					
					list.add(model);
				}
			}
		}
		return list;
	}
	
	/**
	 * 查询用户网络列表
	 * @param userId	用户ID
	 * @param networkName 网络名称
	 * @return
	 */
	public static List<NetworkModel> loadNetworkBy(String userId, String networkName){
		// Uses the same test as loadNetwork, plus one more way in: the permission part also passes
		// when the network has no access-control entries. The name filter still applies in every
		// case.
		List<NetworkModel> list = new ArrayList<NetworkModel>();
		List<NetworkModel> allNetwork = loadAllNetwork();
		//判断是否为系统管理员
		boolean isAdmin = SDK.getPermAPI().isSystemAdministrator(userId);
		if(allNetwork.size() > 0) {
			for(NetworkModel model : allNetwork) {
				
				// 登录人是网络管理员
				boolean isManager = NetworkDataUtil.isNetworkManager(model.getId(), userId);
				//应用管理员
				boolean flag = SDK.getPermAPI()
					.havingACPermission(userId, "network.myAcTypeManage", model.getId(), 0);
				// 判断配置授权信息
				List<AccessControlModel> acList = SDK.getPermAPI()
					.getACListByResource("network.myAcTypeManage", model.getId(), 0);
				
				// 未配置授权的网络对所有人可见
				if((flag || acList.size() < 1 || isAdmin || isManager || model.getCreateUserId().equals(userId)) && model.getNetworkName().toLowerCase().indexOf(networkName.toLowerCase()) > -1){
					
					list.add(model);
				}
			}
		}
		return list;
	}
	
	
	
	/**
	 * 通过用户ID查找当前企业圈
	 * @param userId	用户ID
	 * @param networkName 网络名称
	 * @return	当前企业圈ID
	 */
	public static List<String> loadNetworkByUserId(String userId, String networkName) {
		// Uses the same visibility and name test as loadNetwork(userId, networkName) but collects
		// ids; the contains check keeps each id once, in newest-first order.
		List<String> list = new ArrayList<String>();
		List<NetworkModel> allNetwork = loadAllNetwork();
		//判断是否为系统管理员
		boolean isAdmin = SDK.getPermAPI().isSystemAdministrator(userId);
		if(allNetwork.size() > 0) {
			for(NetworkModel model : allNetwork) {
				
				// 登录人是网络管理员
				boolean isManager = NetworkDataUtil.isNetworkManager(model.getId(), userId);
				//有网络管理权限的人员
				boolean flag = SDK.getPermAPI()
					.havingACPermission(userId, "network.myAcTypeManage", model.getId(), 0);
				
				if((flag || isAdmin || isManager || model.getCreateUserId().equals(userId)) 
						&& model.getNetworkName().toLowerCase().indexOf(networkName.toLowerCase()) > -1
						&& !list.contains(model.getId())){
					list.add(model.getId());
				}
			}
		}
		return list;
	}

	/**
	 * 查找当前人的企业圈ID列表
	 * @param userId	用户ID
	 * @return	当前企业圈id
	 */
	public static List<String> loadNetworkByUserId(String userId) {
		// The empty filter matches every name, so this returns every network id the user can see.
		return loadNetworkByUserId(userId, "");
	}

	/**
	 * 查找当前人能管理的企业圈
	 * @param userId	用户ID
	 * @return	企业圈集合
	 */
	public static List<NetworkModel> loadNetwork(String userId) {
		// The empty filter turns this into the full list of networks the user passes the
		// permission test for.
		return loadNetwork(userId, "");
	}

	/**
	 * 查询用户网络列表
	 * @param userId	用户ID
	 * @return
	 */
	public static List<NetworkModel> loadNetworkBy(String userId){
		return loadNetworkBy(userId, "");
	}
	/**
	 * 启动服务加载缓存数据
	 */
	public void load() {
		
		// Called on the instance itself: each row goes straight into the cache through put with
		// false rather than through putModel, and the count is logged once the loop ends.
		List<NetworkModel> list = new NetworkDao().loadNetworkOfCache();
    	for (NetworkModel model:list) {
    		//存储缓存
    		put(model.getId(), model, false);
		}
		ConsolePrinter.info("[同事圈]Cache加载工作网络 ["+list.size()+"个][成功]");
	}
	
	/**
	 * The single instance is looked up by class and cast; every static helper above reads and
	 * writes through it.
	 */
	public static NetworkCache getCache() {
		return (NetworkCache) CacheManager.getCache(NetworkCache.class);
	}
	
}
