/*
 * Holds teams in memory by team ID, backed by NetworkTeamDao, with one index that groups teams by
 * network. Writes go to the database first and reach the cache only if exactly one row changed.
 * Every query sorts by create time, newest first. The plain network query uses the index, while
 * the name and status filters scan the full sorted list and compare networkId themselves.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkTeamDao;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 同事圈小组
 */
public final class NetworkTeamCache extends Cache<String, NetworkTeamModel> {

	public NetworkTeamCache(CachePluginProfile pluginProfile) {
		super(pluginProfile);
		// Registered in the constructor so that loadNetworkTeamBy(networkId) can query by this
		// class once models are put.
		registeIndex(NetworkTeam_NetworkIndex.class,
				new NetworkTeam_NetworkIndex());
	}

	/**
	 * Compares o2 to o1, so newer teams come first.
	 */
	public static final Comparator<NetworkTeamModel> SORT_CREATETIME = new Comparator<NetworkTeamModel>() {
		public int compare(NetworkTeamModel o1, NetworkTeamModel o2) {
			return o2.getCreateTime().compareTo(o1.getCreateTime());
		}
	};

	/**
	 * Insert or update is chosen by cache presence; the cache changes only when the DAO reports
	 * exactly one row.
	 */
	public static void putModel(NetworkTeamModel model) {
		NetworkTeamModel old = getModel(model.getId());
		int result = -1;
		if (old == null) {// 初次创建
			result = new NetworkTeamDao().insert(model);
		} else {
			result = new NetworkTeamDao().update(model);
		}
		if (result == 1) {
			getCache().put(model.getId(), model, true);
		}
	}

	public static NetworkTeamModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * The cached team is kept if the delete does not affect exactly one row.
	 */
	public static void removeById(String id) {
		int result = new NetworkTeamDao().delete(id);
		if (result == 1) {
			getCache().remove(id);
		}
	}

	
	/**
	 * 获取小组列表
	 * @return
	 */
	public static List<NetworkTeamModel> loadAllNetworkTeam() {
		// Every cached team, newest first.
		Iterator<NetworkTeamModel> iter = getCache().iteratorSorted(
				SORT_CREATETIME);
		return Cache.iteratorToList(iter);
	}

	/**
	 * 查询具体某个同事圈下的所有小组
	 * @param networkId
	 * @return
	 */
	public static List<NetworkTeamModel> loadNetworkTeamBy(String networkId) {
		// Index lookup, so only teams keyed under networkId are read, newest first.
		Iterator<NetworkTeamModel> iter = getCache().getByIndex(
				NetworkTeam_NetworkIndex.class, networkId,SORT_CREATETIME);
		return Cache.iteratorToList(iter);
	}
	
	/**
	 * 按小组名称查询某个同事圈下的小组
	 * @param networkId
	 * @param teamName
	 * @return
	 */
	public static List<NetworkTeamModel> loadNetworkTeam(String networkId,String teamName) {
		List<NetworkTeamModel> list=new ArrayList<NetworkTeamModel>();
		List<NetworkTeamModel> allNetworkTeam = loadAllNetworkTeam();
		for(NetworkTeamModel model: allNetworkTeam){
			// Matches case-insensitive substrings, so "dev" finds "Mobile DEV", and the
			// newest-first order of the full list is kept.
			if( model.getNetworkId().equals(networkId) && model.getTeamName().toLowerCase().indexOf(teamName.toLowerCase()) >=0){
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 按小组状态查询某个同事圈下的小组
	 * @param networkId
	 * @param teamStatus
	 * @return
	 */
	public static List<NetworkTeamModel> loadNetworkTeamBy(String networkId,String teamStatus) {
		// Scans every team instead of the network index, keeping only exact matches on both
		// network and status.
		List<NetworkTeamModel> list=new ArrayList<NetworkTeamModel>();
		List<NetworkTeamModel> allNetworkTeam = loadAllNetworkTeam();
		for(NetworkTeamModel model: allNetworkTeam){
			if( model.getNetworkId().equals(networkId) && model.getTeamStatus().equals(teamStatus)){
				list.add(model);
			}
		}
		return list;
	}

	@Override
	public void load() {
		// Bulk-fills the cache from the DAO, passing false to put where putModel passes true.
		List<NetworkTeamModel> list = new NetworkTeamDao().loadNetworkTeamOfCache();
		for (NetworkTeamModel model : list) {
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[同事圈]Cache加载小组 ["+list.size()+"个][成功]");
	}

	/**
	 * Static access goes through CacheManager's registered instance for this class.
	 */
	public static NetworkTeamCache getCache() {
		return CacheManager.getCache(NetworkTeamCache.class);
	}

}
