/*
 * Keeps network topics in memory, keyed by topic id and grouped by network, team, name and creator
 * indexes. Writes go to NetworkTopicDao first and reach the cache only when one row is affected.
 * Lookups return index iterators or lists, newest first, and the name checks scan them for an
 * exact topic name. load fills the cache from the DAO.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkTopicDao;
import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class NetworkTopicCache extends Cache<String,NetworkTopicModel> {

	public NetworkTopicCache(CachePluginProfile plugin) {
		super(plugin);
		registeIndex(NetworkTopic_NetworkIndex.class,new NetworkTopic_NetworkIndex());
		registeIndex(NetworkTopic_TeamIndex.class,new NetworkTopic_TeamIndex());
		registeIndex(NetworkTopic_NameIndex.class,new NetworkTopic_NameIndex());
		registeIndex(NetworkTopic_UserIndex.class,new NetworkTopic_UserIndex());
	}
	
	/**
	 * Sorts newest first. Both create times must be non-null, since compareTo is called on them.
	 */
	public static final Comparator<NetworkTopicModel> SORT_CREATETIME = new Comparator<NetworkTopicModel>(){
		@Override
		public int compare(NetworkTopicModel o1, NetworkTopicModel o2) {
			return o2.getCreateTime().compareTo(o1.getCreateTime());
		}
	};
	
	
	/**
	 * A cache lookup picks insert or update. No create time is set here, so the caller must supply
	 * the one the comparator needs.
	 */
	public static void putModel(NetworkTopicModel model){
		NetworkTopicModel old = getModel(model.getId());
		int result = -1;
		if(old==null){
			result = new NetworkTopicDao().insert(model);
		}else{
			result = new NetworkTopicDao().update(model);
		}
		if(result==1){
			getCache().put(model.getId(), model,true);
		}
	}
	
	public static NetworkTopicModel getModel(String id){
		return getCache().get(id);
	}
	
	/**
	 * The cache entry is dropped only when the DAO reports exactly one deleted row.
	 */
	public static void removeById(String id){
		int result = new NetworkTopicDao().delete(id);
		if(result==1){
			getCache().remove(id);
		}
	}
	
	public static Iterator<NetworkTopicModel> getTopicOfNetwork(String networkId) {
		return getCache().getByIndex(NetworkTopic_NetworkIndex.class, networkId, SORT_CREATETIME);
	}
	
	public static List<NetworkTopicModel> loadTopicOfNetwork(String networkId){
		return Cache.iteratorToList(getTopicOfNetwork(networkId));
	}
	
	public static Iterator<NetworkTopicModel> getTopicOfTeam(String teamId) {
		return getCache().getByIndex(NetworkTopic_TeamIndex.class, teamId, SORT_CREATETIME);
	}
	
	public static List<NetworkTopicModel> loadTopicOfUser(String userId){
		return Cache.iteratorToList(getTopicOfUser(userId));
	}
	
	public static Iterator<NetworkTopicModel> getTopicOfUser(String userId) {
		return getCache().getByIndex(NetworkTopic_UserIndex.class, userId, SORT_CREATETIME);
	}
	
	public static List<NetworkTopicModel> loadTopicOfTeam(String teamId){
		return Cache.iteratorToList(getTopicOfTeam(teamId));
	}
	
	/**
	 * Topics that share a name come back newest first, so the newest match wins; no match gives
	 * null.
	 */
	public static NetworkTopicModel getTopicByName(String topicName) {
		Iterator<NetworkTopicModel> iter = getCache().getByIndex(NetworkTopic_NameIndex.class, topicName, SORT_CREATETIME);
		if(iter.hasNext()){
			return iter.next();
		}else{
			return null;
		}
	}
	
	public static List<NetworkTopicModel> loadAllNetworkTopic(){
		Iterator<NetworkTopicModel> iter = getCache().iteratorSorted(SORT_CREATETIME);
		 return Cache.iteratorToList(iter);
	}

	/**
	 * Scans every cached topic in plain, unsorted iterator order and returns the first exact name
	 * match.
	 */
	public static NetworkTopicModel getModelByName(String topicName){
		Iterator<NetworkTopicModel> iter = getCache().iterator();
		while(iter.hasNext()){
			NetworkTopicModel topic = iter.next();
			if(topic.getTopicName().equals(topicName)){
				return topic;
			}
		}
		return null;
	}
	
	/**判断话题名是否存在**/
	public static NetworkTopicModel getModelByName(String topicName, String networkId, String teamId){
		Iterator<NetworkTopicModel> iter;
		// An empty teamId searches the network's topics; otherwise only the team's topics are
		// searched.
		if(UtilString.isEmpty(teamId)) {
			iter = getTopicOfNetwork(networkId);
		}else {
			iter = getTopicOfTeam(teamId);
		}
		if(iter == null) {
			return null;
		}
		while(iter.hasNext()){
			NetworkTopicModel topic = iter.next();
			if(topic.getTopicName().equals(topicName)){
				return topic;
			}
		}
		return null;
	}
	
	/**用于判断一批话题名是否存在**/
	public static Map<String, NetworkTopicModel> vailModelByName(List<String> topicNames, String networkId, String teamId){
		teamId = "";
		Map<String, NetworkTopicModel> topicResult = new HashMap<String ,NetworkTopicModel>();
		Iterator<NetworkTopicModel> iter;
		if(UtilString.isEmpty(teamId)) {
			iter = getTopicOfNetwork(networkId);
		}else {
			iter = getTopicOfTeam(teamId);
		}
		if(iter == null) {
			return null;
		}
		// Each matched name is removed from topicNames, so the caller's list changes and must be
		// mutable, and later duplicates of that name, which are older, no longer match. For
		// ["a","b"] with only topic a present, the map ends as {a: topic, b: null} and the list as
		// ["b"].
		while(iter.hasNext()){
			NetworkTopicModel topic = iter.next();
			if(topicNames.contains(topic.getTopicName())){
				topicResult.put(topic.getTopicName(), topic);
				topicNames.remove(topic.getTopicName());
			}
		}
		// Names left in the list had no match and map to null, so each requested name appears as a
		// key.
		for(String topicName : topicNames) {
			topicResult.put(topicName, null);
		}
		return topicResult;
	}
	
	/**
	 * Each row is put with false as the third argument, whereas putModel passes true.
	 */
	@Override
	public void load() {
		List<NetworkTopicModel> list = new NetworkTopicDao().loadNetworkTopicOfCache();
		for(NetworkTopicModel model:list){
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[同事圈]Cache加载话题 ["+list.size()+"个][成功]");
	}
	
    public static NetworkTopicCache getCache() {
        return (NetworkTopicCache)CacheManager.getCache(NetworkTopicCache.class);
    }

}
