/*
 * Keeps stream comments in memory by comment ID and writes each change to the database through
 * NetworkStreamCommentDao. The constructor registers four secondary indexes: stream, forwarded
 * stream, creator and mentioned users. Each list or iterator query asks one of those indexes for
 * models sorted by create time, and the load variants turn that iterator into a list. Writes and
 * deletes go to the database first and change the cache only when exactly one row was affected.
 * All static methods reach the shared instance through getCache.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.dao.NetworkStreamCommentDao;
import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 同事圈信息流评论
 */
public final class NetworkStreamCommentCache extends
		Cache<String, NetworkStreamCommentModel> {

	/**
	 * The index classes are registered here, before any model is put, because every getByIndex
	 * call below looks an index up by its class and each index must see every put.
	 */
	public NetworkStreamCommentCache(CachePluginProfile pluginProfile) {
		super(pluginProfile);
		//信息流
		registeIndex(NetworkStreamComment_StreamIndex.class,
				new NetworkStreamComment_StreamIndex());
		//转发信息流
		registeIndex(NetworkStreamComment_TransStreamIndex.class,
				new NetworkStreamComment_TransStreamIndex());
		//创建人
		registeIndex(NetworkStreamComment_CreateUserIndex.class,
				new NetworkStreamComment_CreateUserIndex());
		registeIndex(NetworkStreamComment_AtUserIndex.class,
				new NetworkStreamComment_AtUserIndex());
	}

	/**
	 * Oldest first; used by the stream, forwarded-stream and creator queries.
	 */
	public static final Comparator<NetworkStreamCommentModel> SORT_CREATETIME_AESC = new Comparator<NetworkStreamCommentModel>() {
		public int compare(NetworkStreamCommentModel o1,
			NetworkStreamCommentModel o2) {
			return o1.getCreateTime().compareTo(o2.getCreateTime());
		}
	};
	
	/**
	 * Newest first; used by the mentioned-user query and the descending creator list.
	 */
	public static final Comparator<NetworkStreamCommentModel> SORT_CREATETIME_DESC = new Comparator<NetworkStreamCommentModel>() {
		public int compare(NetworkStreamCommentModel o1,
			NetworkStreamCommentModel o2) {
			return o2.getCreateTime().compareTo(o1.getCreateTime());
		}
	};
	
	/**
	 * Chooses insert or update by whether the ID is already cached, not by querying the table. The
	 * cache is written only when the DAO reports exactly one row, so a failed or zero-row write
	 * leaves the cached copy unchanged.
	 */
	public static void putModel(NetworkStreamCommentModel model) {
		NetworkStreamCommentModel old = getModel(model.getId());
		int result = -1;
		if (old == null) {// 初次创建
			result = new NetworkStreamCommentDao().insert(model);
		} else {
			result = new NetworkStreamCommentDao().update(model);
		}
		if (result == 1) {
			getCache().put(model.getId(), model, true);
		}
	}

	public static NetworkStreamCommentModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * The database row is deleted first; if the DAO does not report exactly one deleted row, the
	 * cached entry is kept.
	 */
	public static void removeById(String id) {
		int result = new NetworkStreamCommentDao().delete(id);
		if (result == 1) {
			getCache().remove(id);
		}
	}


	/**
	 * 获取信息流下的评论
	 * @param streamId
	 * @return
	 */
	public static Iterator<NetworkStreamCommentModel> getStreamComment(
			String streamId) {
		// Comments on one stream, oldest first, taken from the stream index.
		return getCache()
				.getByIndex(NetworkStreamComment_StreamIndex.class, streamId,SORT_CREATETIME_AESC);
	}
	
	/**
	 * 获取信息流下的评论
	 * @param streamId
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamComment(
			String streamId) {
		Iterator<NetworkStreamCommentModel> iterator = getStreamComment(streamId);
		return Cache.iteratorToList(iterator);
	}
	
	/**
	 * 获取信息流下的评论
	 * @param streamId
	 * @param commentType 评论类型
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamComment(
			String streamId,String commentType) {
		// Filters the oldest-first stream list by exact comment type, so the order is kept; a
		// stream with no comments gives an empty list.
		List<NetworkStreamCommentModel> lists=loadStreamComment(streamId);
		List<NetworkStreamCommentModel> commentList=new ArrayList<NetworkStreamCommentModel>();
		if(lists.size()>0){
			for (NetworkStreamCommentModel model : lists) {
				if(model.getCommentType().equals(commentType)){
					commentList.add(model);
				}
			}
		}
		return commentList;
	}
	
	/**
	 * 获取信息流下的评论
	 * @param streamId
	 * @param userId
	 * @param commentType 评论类型
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamComment(
			String streamId,String userId,String commentType) {
		// Same filter as the two-argument overload, but a comment must also have been created by
		// userId.
		List<NetworkStreamCommentModel> lists=loadStreamComment(streamId);
		List<NetworkStreamCommentModel> commentList=new ArrayList<NetworkStreamCommentModel>();
		if(lists.size()>0){
			for (NetworkStreamCommentModel model : lists) {
				if(model.getCommentType().equals(commentType) && model.getCreateUserId().equals(userId)){
					commentList.add(model);
				}
			}
		}
		return commentList;
	}

	/**
	 * 获取转发信息流下的评论
	 * @param streamId
	 * @return
	 */
	public static Iterator<NetworkStreamCommentModel> getStreamCommentByTrans(
			String streamId) {
		return getCache()
				.getByIndex(NetworkStreamComment_TransStreamIndex.class, streamId,SORT_CREATETIME_AESC);
	}
	
	/**
	 * 获取转发信息流下的评论
	 * @param streamId
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamCommentByTrans(String streamId) {
		return Cache.iteratorToList(getStreamCommentByTrans(streamId));
	}
	
	/**
	 * 获取我的评论信息流
	 * @param userId
	 * @return
	 */
	public static Iterator<NetworkStreamCommentModel> getStreamCommentByCreateUser(String userId) {
		return getCache()
				.getByIndex(NetworkStreamComment_CreateUserIndex.class, userId,SORT_CREATETIME_AESC);
	}
	
	/**
	 * 获取我的评论信息流
	 * @param userId
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamCommentByCreateUserDesc(String userId) {
		// Same creator index as getStreamCommentByCreateUser, but sorted newest first.
		Iterator<NetworkStreamCommentModel> iter = getCache()
				.getByIndex(NetworkStreamComment_CreateUserIndex.class, userId,SORT_CREATETIME_DESC);
		return Cache.iteratorToList(iter);
	}
	
	/**
	 * 获取我的评论信息流
	 * @param userId
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamCommentByCreateUser(String userId) {
		return Cache.iteratorToList(getStreamCommentByCreateUser(userId));
	}

	
	/**
	 * 按评论@某人获取信息流
	 * @param userId
	 * @return
	 */
	public static Iterator<NetworkStreamCommentModel> getStreamCommentOfAtUser(String userId) {
		// Unlike the other index queries, mentions come back newest first.
		return getCache()
				.getByIndex(NetworkStreamComment_AtUserIndex.class, userId,SORT_CREATETIME_DESC);
	}
	
	/**
	 * 按评论@某人获取信息流
	 * @param userId
	 * @return
	 */
	public static List<NetworkStreamCommentModel> loadStreamCommentOfAtUser(String userId) {
		return Cache.iteratorToList(getStreamCommentOfAtUser(userId));
	}
	
	@Override
	public void load() {
		// Fills the cache from the DAO's list, calling put with false where putModel passes true,
		// then logs the count.
		List<NetworkStreamCommentModel> list = new NetworkStreamCommentDao().loadNetworkStreamCommentOfCache();
		for (NetworkStreamCommentModel model : list) {
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[同事圈]Cache加载信息流评论 ["+list.size()+"个][成功]");
	}

	/**
	 * Looks the instance up by class in CacheManager, so the static methods act on the registered
	 * cache, not on an instance built elsewhere.
	 */
	public static NetworkStreamCommentCache getCache() {
		return CacheManager.getCache(NetworkStreamCommentCache.class);
	}

}
