/*
 * Serves the tree of knowledge dimensions: reads, filters and sorts dimension models held in
 * DimensionCache, and writes changes through DimensionDao. Most read methods select the children
 * of one parent id. Knowledge managers get every matching child. Other users get the children they
 * hold a direct right on, plus whatever KMSUtil returns from the remaining candidates, and the
 * result is sorted by orderIndex. Create, delete and copy mark DimensionTreeCache as expired,
 * while delete and move run inside a LocalTxManager transaction that must be begun, then either
 * committed or rolled back.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.ac.KnwlMgrACCM;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.apps.kms.dao.DimensionDao;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PermAPI;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless service: every method reads the shared caches or creates its own DAO, so one instance
 * can be reused across calls.
 */
public class DimensionService {
	
	/**
	 * Returns the direct children of parentId with no permission or enabled filter, in ascending
	 * orderIndex.
	 */
	public List<DimensionModel> queryListMgrDimensionsByParentId(String parentId){
		
		// Top-level dimensions have "" as parent id, so an empty argument is turned into "" to
		// select them.
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			if(parentId.equals(dimensionModel.getParentId())){
				dimensionModels.add(dimensionModel);
			}
		}
		
		// 根据排序编号排序
		Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				// Ascending by orderIndex: for 2 and 5 this returns -3, so 2 comes first;
				// Collections.sort is stable, so equal indexes keep cache iteration order.
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		
		return dimensionModels;
	}
	
	/**
	 * Same child listing as the one-argument overload, but a user who is not a knowledge manager
	 * only sees children they manage or created.
	 */
	public List<DimensionModel> queryListMgrDimensionsByParentId(String parentId, String uid){
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		// 知识管理员可以直接看到
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		// Computed once before the loop because it depends only on uid, not on the child being
		// checked.
		boolean isKnwlMgr = KMSUtil.isKnwlManager(uid);
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			if(parentId.equals(dimensionModel.getParentId())){
				if(isKnwlMgr){
					dimensionModels.add(dimensionModel);
				}else{
					// Either a dimension-manager right on this child or being its creator is
					// enough; getCreateUser() must be non-null here.
					if(KMSUtil.isDimensionManager(dimensionModel.getId(), uid) || dimensionModel.getCreateUser().equals(uid)){
						dimensionModels.add(dimensionModel);
					}
				}
			}
		}
		
		// 根据排序编号排序
		Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		
		return dimensionModels;
	}
	
	/**
	 * Management tree level for one parent; isKnwlMgr is supplied by the caller rather than looked
	 * up, so it must already match uid.
	 */
	public List<DimensionModel> queryTreeMgrDimensionsByParentId(String parentId, String uid, boolean isKnwlMgr){
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		// 知识管理员可以直接看到
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		// Knowledge managers see every child, including disabled ones, and no hasPerm flag is set
		// on this path.
		if(isKnwlMgr){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				if(parentId.equals(dimensionModel.getParentId())){
					dimensionModels.add(dimensionModel);
				}
			}
			
			// 根据排序编号排序
			Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
				@Override
				public int compare(DimensionModel o1, DimensionModel o2) {
					return o1.getOrderIndex()-o2.getOrderIndex();
				}
			});
			
			return dimensionModels;
		}
		
		// 获取parentId下的所有的子
		List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentId);
		List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
		while (iterator.hasNext()) {
			DimensionModel dimensionModel = iterator.next();
			// 查询点击元素时判断是否有权限
			boolean isDimensionManager = KMSUtil.isDimensionManager(dimensionModel.getId(), uid);
			if (isDimensionManager) {
				// Marks the model as directly managed by uid; children added later from KMSUtil's
				// result do not get this flag set here.
				dimensionModel.setHasPerm(true);
				dimensionModels.add(dimensionModel);
			} else {
				mayHasPermDimensionList.add(dimensionModel);
			}
		}
		
		// 查询点击元素时判断是否有权限
		List<DimensionModel> permDimensionModels = KMSUtil.getNoPermParentDimensions(mayHasPermDimensionList, uid);
		// The list returned by KMSUtil must be modifiable, because the directly managed children
		// are appended to it before the combined list is sorted.
		permDimensionModels.addAll(dimensionModels);
		
		// 根据排序编号排序
		Collections.sort(permDimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		
		return permDimensionModels;
	}
	
	/**
	 * Publish tree level: only enabled children, and rights are checked with the publish
	 * permission instead of manager membership.
	 */
	public List<DimensionModel> queryTreePublishDimensionsByParentId(String parentId, String uid, boolean isKnwlMgr){
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		// 知识管理员可以直接看到
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		if(isKnwlMgr){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				if(parentId.equals(dimensionModel.getParentId())){
					// Anything other than ENABLED is skipped, so a flag value that is neither
					// enabled nor UNABLED is also hidden.
					if ( dimensionModel.getIsEnabled() != KMSConstant.ENABLED ){
						continue; 
					}
					dimensionModels.add(dimensionModel);
				}
			}
			
			// 根据排序编号排序
			Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
				@Override
				public int compare(DimensionModel o1, DimensionModel o2) {
					return o1.getOrderIndex()-o2.getOrderIndex();
				}
			});
			
			return dimensionModels;
		}
		
		// 获取parentId下的所有的子
		List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentId);
		
		List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
		while (iterator.hasNext()) {
			DimensionModel dimensionModel = iterator.next();
			if ( dimensionModel.getIsEnabled()!= KMSConstant.ENABLED )
				continue;
			
			// 查询点击元素时判断是否有权限
			boolean ac = true;
			// The initial true is always overwritten; only canPublishDimension decides whether the
			// child goes straight into the result.
			ac =KMSUtil.canPublishDimension(dimensionModel.getId(), uid);
			if (ac) {
				dimensionModels.add(dimensionModel);
			} else {
				mayHasPermDimensionList.add(dimensionModel);
			}
		}
		
		// 查询点击元素时判断是否有权限
		List<DimensionModel> permDimensionModels = KMSUtil.getNoPublishPermParentDimensions(mayHasPermDimensionList, uid);
		// Children that pass the publish check are merged after KMSUtil's result for the rest,
		// then the combined list is sorted.
		permDimensionModels.addAll(dimensionModels);
		
		// 根据排序编号排序
		Collections.sort(permDimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		
		return permDimensionModels;
	}
	
	/**
	 * User-task tree level: it mirrors the management tree, but disabled children are dropped
	 * first.
	 */
	public List<DimensionModel> queryTreeUsertaskDimensionsByParentId(String parentId, String uid, boolean isKnwlManager){
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		// 知识管理员可以直接看到
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		if(isKnwlManager){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				// Only UNABLED is excluded, so any other flag value still shows, unlike the
				// publish and access trees, which keep only ENABLED.
				if ( dimensionModel.getIsEnabled() == KMSConstant.UNABLED )
					continue;
				if(parentId.equals(dimensionModel.getParentId())){
					dimensionModels.add(dimensionModel);
				}
			}
			
			// 根据排序编号排序
			Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
				@Override
				public int compare(DimensionModel o1, DimensionModel o2) {
					return o1.getOrderIndex()-o2.getOrderIndex();
				}
			});
			
			return dimensionModels;
		}
		
		// 获取parentId下的所有的子
		List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentId);
		List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
		while (iterator.hasNext()) {
			DimensionModel dimensionModel = iterator.next();
			if ( dimensionModel.getIsEnabled() == KMSConstant.UNABLED )
				continue;
			// 查询点击元素时判断是否有权限
			boolean isDimensionManager = KMSUtil.isDimensionManager(dimensionModel.getId(), uid);
			if (isDimensionManager) {
				// As in the management tree, hasPerm is set only on children the user manages
				// directly.
				dimensionModel.setHasPerm(true);
				dimensionModels.add(dimensionModel);
			} else {
				mayHasPermDimensionList.add(dimensionModel);
			}
		}
		
		// 查询点击元素时判断是否有权限
		List<DimensionModel> permDimensionModels = KMSUtil.getNoPermParentDimensions(mayHasPermDimensionList, uid);
		permDimensionModels.addAll(dimensionModels);
		
		// 根据排序编号排序
		Collections.sort(permDimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		
		return permDimensionModels;
	}
	
	/**
	 * Case-insensitive substring search over every cached dimension's name, for example key "fin"
	 * matches "Finance"; an empty key matches all of them, and a null key throws
	 * NullPointerException.
	 */
	public List<DimensionModel> queryTreeAccessDimensionsByName(String key){
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			// No parent, enabled or permission filter is applied here, so disabled and restricted
			// dimensions are also returned.
			if(dimensionModel.getDimensionName().toUpperCase().indexOf(key.toUpperCase())>-1){
				dimensionModels.add(dimensionModel);
			}
		}
		
		// 根据排序编号排序
		Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		return dimensionModels;
	}
	
	/**
	 * Access tree level; when dimensionACList is non-null it is passed to the access check,
	 * otherwise KMSUtil evaluates access on its own.
	 */
	public List<DimensionModel> queryTreeAccessDimensionsByParentId(String parentId, String uid, boolean isKnwlMgr, List<AccessControlModel> dimensionACList){
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		// 知识管理员可以直接看到
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		if(isKnwlMgr){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				if(parentId.equals(dimensionModel.getParentId())){
					// Knowledge managers still only see enabled children on this tree.
					if ( dimensionModel.getIsEnabled() != KMSConstant.ENABLED ){
						continue; 
					}
					dimensionModels.add(dimensionModel);
				}
			}
			
			// 根据排序编号排序
			Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
				@Override
				public int compare(DimensionModel o1, DimensionModel o2) {
					return o1.getOrderIndex()-o2.getOrderIndex();
				}
			});
			
			return dimensionModels;
		}
		
		// 获取parentId下的所有的子
		List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentId);
		List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
		while (iterator.hasNext()) {
			DimensionModel dimensionModel = iterator.next();
			if ( dimensionModel.getIsEnabled()!= KMSConstant.ENABLED )
				continue;
			
			// Both branches first try DimensionPermCache and differ only in which
			// canAccessDimension overload runs on a cache miss.
			if(dimensionACList != null){
				// 查询点击元素时判断是否有权限
				boolean ac = true;
				// A cached verdict for this dimension and user takes priority, so the KMSUtil
				// check runs only on a cache miss.
				if(DimensionPermCache.hasCacheByUID(dimensionModel.getId(), uid)){
					ac = DimensionPermCache.getPermByUID(dimensionModel.getId(), uid);
				}else{
					ac = KMSUtil.canAccessDimension(dimensionModel.getId(), uid, dimensionACList);
				}
				if (ac) {
					dimensionModels.add(dimensionModel);
				} else {
					mayHasPermDimensionList.add(dimensionModel);
				}
				
			}else{
				// 查询点击元素时判断是否有权限
				boolean ac = true;
				if(DimensionPermCache.hasCacheByUID(dimensionModel.getId(), uid)){
					ac = DimensionPermCache.getPermByUID(dimensionModel.getId(), uid);
				}else{
					ac = KMSUtil.canAccessDimension(dimensionModel.getId(), uid);
				}
				if (ac) {
					dimensionModels.add(dimensionModel);
				} else {
					mayHasPermDimensionList.add(dimensionModel);
				}
			}
		}
		
		// Children failing the access check are passed on to KMSUtil, and whatever it returns is
		// merged with the accessible ones.
		List<DimensionModel> permDimensionModels = KMSUtil.getNoPermParentDimensions(mayHasPermDimensionList, uid);
		permDimensionModels.addAll(dimensionModels);
		
		// 根据排序编号排序
		Collections.sort(permDimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		
		return permDimensionModels;
	}
	
	/**
	 * Convenience form that passes a null AC list, so the no-list branch is taken.
	 */
	public List<DimensionModel> queryTreeAccessDimensionsByParentId(String parentId, String uid, boolean isKnwlMgr){
		return this.queryTreeAccessDimensionsByParentId(parentId, uid, isKnwlMgr, null);
	}
	
	/**
	 * Enabled children of a parent with no permission check, sorted by orderIndex.
	 */
	public List<DimensionModel> queryTreeEnabledDimensionsByParentId(String parentId){
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			if(parentId.equals(dimensionModel.getParentId())){
				if(dimensionModel.getIsEnabled() == KMSConstant.ENABLED){
					dimensionModels.add(dimensionModel);
				}
			}
		}
		
		// 根据排序编号排序
		Collections.sort(dimensionModels, new Comparator<DimensionModel>() {
			@Override
			public int compare(DimensionModel o1, DimensionModel o2) {
				return o1.getOrderIndex()-o2.getOrderIndex();
			}
		});
		return dimensionModels;
	}
	
	/**
	 * Tells whether the access tree would show at least one enabled child under parentDimensionId;
	 * it stops at the first match.
	 */
	public boolean isExistChildForQueryTreeAccessDimensionsByParentId(String parentDimensionId, String uid, boolean isKnwlMgr){
		boolean isExistChild = false;
		
		if(UtilString.isEmpty(parentDimensionId)) parentDimensionId = "";
		
		if(isKnwlMgr){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				if(parentDimensionId.equals(dimensionModel.getParentId())){
					// Unlike the access tree listing, disabled children are not dropped up front
					// here; they are rejected by this enabled check instead.
					if(dimensionModel.getIsEnabled() == KMSConstant.ENABLED){
						isExistChild = true;
						break;
					}
				}
			}
		}else{
			// 获取parentId下的所有的子
			List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
			List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentDimensionId);
			List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
			Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
			while (iterator.hasNext()) {
				DimensionModel dimensionModel = iterator.next();
				
				// 查询点击元素时判断是否有权限
				boolean ac = true;
				// Same cache-first access check as queryTreeAccessDimensionsByParentId, without an
				// AC list.
				if(DimensionPermCache.hasCacheByUID(dimensionModel.getId(), uid)){
					ac = DimensionPermCache.getPermByUID(dimensionModel.getId(), uid);
				}else{
					ac = KMSUtil.canAccessDimension(dimensionModel.getId(), uid);
				}
				if (ac) {
					dimensionModels.add(dimensionModel);
				} else {
					mayHasPermDimensionList.add(dimensionModel);
				}
			}
			
			List<DimensionModel> permDimensionModels = KMSUtil.getNoPermParentDimensions(mayHasPermDimensionList, uid);
			permDimensionModels.addAll(dimensionModels);
			
			// Only entries whose parent is the requested id and that are enabled count, so entries
			// from KMSUtil under another parent are ignored.
			for(DimensionModel dimensionModel:permDimensionModels){
				if(parentDimensionId.equals(dimensionModel.getParentId())){
					if(dimensionModel.getIsEnabled() == KMSConstant.ENABLED){
						isExistChild = true;
						break;
					}
				}
			}
		}
		
		return isExistChild;
	}
	
	/**
	 * Child-existence test for the management tree; knowledge managers match any child, enabled or
	 * not.
	 */
	public boolean isExistChildForQueryTreeMgrDimensionsByParentId(String parentId, String uid, boolean isKnwlMgr){
		boolean isExistChild = false;
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		if(isKnwlMgr){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				if(parentId.equals(dimensionModel.getParentId())){
					isExistChild = true;
					break;
				}
			}
		}else{
			List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentId);
			List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
			List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
			Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
			while (iterator.hasNext()) {
				DimensionModel dimensionModel = iterator.next();
				// 查询点击元素时判断是否有权限
				boolean isDimensionManager = KMSUtil.isDimensionManager(dimensionModel.getId(), uid);
				if (isDimensionManager) {
					dimensionModels.add(dimensionModel);
				} else {
					mayHasPermDimensionList.add(dimensionModel);
				}
			}
			
			// 查询点击元素时判断是否有权限
			List<DimensionModel> permDimensionModels = KMSUtil.getNoPermParentDimensions(mayHasPermDimensionList, uid);
			permDimensionModels.addAll(dimensionModels);
			
			// The first child of parentId found in the merged list ends the scan.
			for(DimensionModel dimensionModel:permDimensionModels){
				if(parentId.equals(dimensionModel.getParentId())){
					isExistChild = true;
					break;
				}
			}
		}
		
		return isExistChild;
	}
	
	/**
	 * Child-existence test for the user-task tree; UNABLED children are skipped on both paths,
	 * mirroring queryTreeUsertaskDimensionsByParentId.
	 */
	public boolean isExistChildForQueryTreeUsertaskDimensionsByParentId(String parentId, String uid, boolean isKnwlMgr){
		boolean isExistChild = false;
		
		if(UtilString.isEmpty(parentId)) parentId = "";
		
		if(isKnwlMgr){
			Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
			while(iterator.hasNext()){
				DimensionModel dimensionModel = iterator.next();
				// The UNABLED check runs before the parent check, so a disabled child never
				// counts.
				if ( dimensionModel.getIsEnabled() == KMSConstant.UNABLED )
					continue;
				if(parentId.equals(dimensionModel.getParentId())){
					isExistChild = true;
					break;
				}
			}
		}else{
			List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
			List<DimensionModel> dimensionListOfParent = DimensionCache.getCache().getDimensionListOfParent(parentId);
			List<DimensionModel> mayHasPermDimensionList = new ArrayList<DimensionModel>();
			Iterator<DimensionModel> iterator = dimensionListOfParent.iterator();
			while (iterator.hasNext()) {
				DimensionModel dimensionModel = iterator.next();
				if ( dimensionModel.getIsEnabled() == KMSConstant.UNABLED )
					continue;
				// 查询点击元素时判断是否有权限
				boolean isDimensionManager = KMSUtil.isDimensionManager(dimensionModel.getId(), uid);
				if (isDimensionManager) {
					dimensionModels.add(dimensionModel);
				} else {
					mayHasPermDimensionList.add(dimensionModel);
				}
			}
			
			// 查询点击元素时判断是否有权限
			List<DimensionModel> permDimensionModels = KMSUtil.getNoPermParentDimensions(mayHasPermDimensionList, uid);
			permDimensionModels.addAll(dimensionModels);
			
			for(DimensionModel dimensionModel:permDimensionModels){
				if(parentId.equals(dimensionModel.getParentId())){
					isExistChild = true;
					break;
				}
			}
		}
		
		return isExistChild;
	}
	
	
	
	/**
	 * True as soon as one enabled child of the parent is found in the cache; no permissions are
	 * consulted.
	 */
	public boolean isExistChildForTreeEnabledDimensionsByParentId(String parentDimensionId){
		boolean isExistChild = false;
		
		if(UtilString.isEmpty(parentDimensionId)) parentDimensionId = "";
		
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			if(parentDimensionId.equals(dimensionModel.getParentId())){
				if(dimensionModel.getIsEnabled() == KMSConstant.ENABLED){
					isExistChild = true;
					break;
				}
			}
		}
		
		return isExistChild;
	}
	
	/**
	 * Builds a new dimension with a generated id and the current time, inserts it as the last
	 * child of parentId, expires the tree cache, and returns the id.
	 */
	public String createDimension(
			String dimensionName, 
			String parentId, 
			int showType, 
			boolean isExamine, 
			String memo, 
			String createUser, 
			String hotspotName, 
			boolean isEnabled){
		
		DimensionModel dimensionModel = new DimensionModel();
		String id = UUIDGener.getObjectId();
		dimensionModel.setDimensionName(dimensionName);
		dimensionModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
		dimensionModel.setCreateUser(createUser);
		dimensionModel.setId(id);
		// The booleans are stored as 1 or 0 flags.
		if(isEnabled){
			dimensionModel.setIsEnabled(1);
		}else{
			dimensionModel.setIsEnabled(0);
		}
		
		if(isExamine){
			dimensionModel.setIsExamine(1);
		}else{
			dimensionModel.setIsExamine(0);
		}
		
		dimensionModel.setLastUpdate(null);
		dimensionModel.setMemo(memo);
		dimensionModel.setParentId(parentId);
		
		// Show type 0 keeps the hotspot name; 1 and 2 clear it to ""; any other value sets neither
		// the show type nor the hotspot here.
		if(showType == 0){
			dimensionModel.setHotspotDefId(hotspotName);
			dimensionModel.setShowType(0);
		}else if(showType == 1){
			dimensionModel.setHotspotDefId("");
			dimensionModel.setShowType(1);
		}else if(showType == 2){
			dimensionModel.setHotspotDefId("");
			dimensionModel.setShowType(2);
		}
		
		try {
			DimensionDao dimensionDao = new DimensionDao();
			// The order index is taken from the cached siblings before the insert, so the new
			// dimension sorts after them.
			dimensionModel.setOrderIndex(this.getNextOrderIndex(dimensionModel.getParentId()));
			dimensionDao.insert(dimensionModel);
			
			// 将缓存标示为过期
			DimensionTreeCache.getCache().destroy();
			
			// The tree cache is destroyed only after a successful insert; on failure the exception
			// is printed and rethrown unchanged.
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 获取parentDimensionId下的下一个排序编号
	 * @param parentDimensionId
	 * @return
	 */
	public int getNextOrderIndex(String parentDimensionId){
		// Scans every cached dimension with the same parent and returns one more than the highest
		// orderIndex; with siblings at 0, 3 and 1 the result is 4, and with no siblings it is 0.
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		int nextOrderIndex = 0;
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			if(dimensionModel.getParentId().equals(parentDimensionId)){
				// Using >= means an index equal to the running value still moves it up, so a
				// single sibling at 0 gives 1.
				if(dimensionModel.getOrderIndex()>=nextOrderIndex){
					nextOrderIndex = dimensionModel.getOrderIndex()+1;
				}
			}
		}
		return nextOrderIndex;
	}
	
	/**
	 * Changes the editable fields of an existing dimension and writes them back; parent, order and
	 * creator stay as they are, and the tree cache is not expired here.
	 */
	public int updateDimension(
			String id, 
			String dimensionName, 
			int showType, 
			boolean isExamine, 
			String memo, 
			String hotspotName, 
			boolean isEnabled){
		
		// Unknown ids fail with AWSObjectNotFindException before any change is made.
		DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(id);
		if(dimensionModel == null){
			throw new AWSObjectNotFindException("维度不存在："+id);
		}
		dimensionModel.setDimensionName(dimensionName);
		dimensionModel.setMemo(memo);
		// The last-update time is set on every call, even if no field value changed.
		dimensionModel.setLastUpdate(new Timestamp(System.currentTimeMillis()));
		
		if(isEnabled){
			dimensionModel.setIsEnabled(1);
		}else{
			dimensionModel.setIsEnabled(0);
		}
		
		if(isExamine){
			dimensionModel.setIsExamine(1);
		}else{
			dimensionModel.setIsExamine(0);
		}
		
		if(showType == 0){
			dimensionModel.setHotspotDefId(hotspotName);
			dimensionModel.setShowType(0);
		}else if(showType == 1){
			dimensionModel.setHotspotDefId("");
			dimensionModel.setShowType(1);
		}else if(showType == 2){
			dimensionModel.setHotspotDefId("");
			dimensionModel.setShowType(2);
		}
		
		// Returns the row count reported by the DAO update.
		DimensionDao dimensionDao = new DimensionDao();
		return dimensionDao.update(dimensionModel);
	}
	
	/**
	 * Writes the given model through the caller's connection, so the caller decides the
	 * transactional context.
	 */
	public int updateDimension(Connection conn, DimensionModel dimensionModel){
		DimensionDao dimensionDao = new DimensionDao();
		return dimensionDao.update(conn, dimensionModel);
	}
	
	/**
	 * Deletes the comma-separated dimensions, every descendant the DAO collects, and their publish
	 * records in one transaction, then removes their access rules and expires the tree cache; it
	 * returns the DAO's delete count.
	 */
	public int delete(String ids){
		int result = 0;
		try {
			// Begun before validation, so even the empty-id error goes through the rollback in the
			// catch block.
			LocalTxManager.getInstance().begin();
			
			DimensionDao dimensionDao = new DimensionDao();
			// Empty ids throw inside the try, so the exception is caught, printed and rolled back,
			// and the method returns 0 instead of propagating.
			if(UtilString.isEmpty(ids)){
				throw new AWSException("id不能为空");
			}
			// "a,b" becomes ["a","b"]; pieces are not trimmed, so "a, b" yields " b" as an id.
			String[] dimensionIds = ids.split(",");
			List<String> dimensionIdList = Arrays.asList(dimensionIds);
			
			List<String> allDimensionIdList = new ArrayList<String>();
			for(String dimensionId:dimensionIdList){
				allDimensionIdList.add(dimensionId);
				// Each listed id is added before its descendants, so the list holds every root
				// followed by its subtree as filled in by the DAO.
				dimensionDao.fillDescendantDimensions(dimensionId, allDimensionIdList);
			}
			
			// The dimension rows are removed first; publish records are then looked up per id from
			// the same list.
			result = dimensionDao.delete(allDimensionIdList);
			
			// 删除对应维度下的发布信息
			PublishService publishService = new PublishService();
			for(String dimensionId: allDimensionIdList){
				List<PublishModel> publishModels = publishService.queryPublishByDimensionId(dimensionId);
				for(PublishModel publishModel: publishModels){
					// The card's published status and full-text entry are only updated when the
					// publish record was actually deleted.
					boolean deleteResult = publishService.delete(publishModel.getId());
					if(deleteResult){
						CardService cardService = new CardService();
						cardService.updateCardIsPublishedStatus(publishModel.getCardId());
						
						// 删除全文检索
						try {
							// A failure while removing the full-text entry is printed and ignored,
							// so it neither aborts nor rolls back the delete.
							publishService.deleteFullSearch(publishModel.getCardId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Access rules and the tree cache are handled after the commit, outside the
			// transaction.
			LocalTxManager.getInstance().commit();
			
			// Removes the dimension-manager access rules of every deleted dimension, descendants
			// included.
			PermAPI permAPI = SDK.getPermAPI();
			for(String dimensionId:allDimensionIdList){
				permAPI.removeAC(DimensionMgrACCM.resourceType, dimensionId);
			}
			
			// 将缓存标示为过期
			DimensionTreeCache.getCache().destroy();
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions are not rethrown; callers only see the returned result.
			LocalTxManager.getInstance().rollback();
		}
		return result;
	}
	
	/**
	 * Returns space-separated UIDs of the dimension's managers, falling back to the knowledge
	 * managers and then to "admin"; two managers u1 and u2 give "u1 u2 " with a trailing space.
	 */
	public String getDimensionAdmin(String dimensionId){
		String dimensionAdmin = "";
		// An empty dimension id skips the manager lookup and goes straight to the
		// knowledge-manager fallback.
		if(!UtilString.isEmpty(dimensionId)){
			List<UserModel> dimensionACUserModels = SDK.getPermAPI().getUserListByAC(dimensionId, "kms.dimensionmgr", DimensionMgrACCM.DIMENSION_MGR.getType());
			for(UserModel userModel: dimensionACUserModels){
				dimensionAdmin += userModel.getUID()+" ";
			}
		}
		
		// The knowledge managers are used only when no dimension manager was found.
		if("".equals(dimensionAdmin)){
			List<UserModel> knwlMgrUserModels = SDK.getPermAPI().getUserListByAC("kms.knwlmgr.id", "kms.knwlmgr", KnwlMgrACCM.KNWLMGR.getType());
			for(UserModel userModel: knwlMgrUserModels){
				dimensionAdmin += userModel.getUID()+" ";
			}
		}
		
		// "admin" is the last fallback when both lookups returned no users.
		if("".equals(dimensionAdmin)){
			dimensionAdmin = "admin";
		}
		
		return dimensionAdmin;
	}
	
	/**
	 * Like getDimensionAdmin, but knowledge managers are always appended after the dimension
	 * managers instead of serving as a fallback; "admin" is used only if both lists are empty.
	 */
	public String getDimensionAdmin1(String dimensionId){
		String dimensionAdmin = "";
		if(!UtilString.isEmpty(dimensionId)){
			List<UserModel> dimensionACUserModels = SDK.getPermAPI().getUserListByAC(dimensionId, "kms.dimensionmgr", DimensionMgrACCM.DIMENSION_MGR.getType());
			for(UserModel userModel: dimensionACUserModels){
				dimensionAdmin += userModel.getUID()+" ";
			}
		}
		
		// Runs unconditionally, so a user who is both a manager and a knowledge manager appears
		// twice in the string.
		List<UserModel> knwlMgrUserModels = SDK.getPermAPI().getUserListByAC("kms.knwlmgr.id", "kms.knwlmgr", KnwlMgrACCM.KNWLMGR.getType());
		for(UserModel userModel: knwlMgrUserModels){
			dimensionAdmin += userModel.getUID()+" ";
		}
		
		if("".equals(dimensionAdmin)){
			dimensionAdmin = "admin";
		}
		
		return dimensionAdmin;
	}
	
	/**
	 * All cached dimensions with the given show type, in cache iteration order and without
	 * sorting.
	 */
	public List<DimensionModel> queryDimensionByShowtype(int showtype){
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> dimensionModelIterator = DimensionCache.getCache().iterator();
		while(dimensionModelIterator.hasNext()){
			DimensionModel dimensionModel = dimensionModelIterator.next();
			if(dimensionModel.getShowType() == showtype){
				dimensionModels.add(dimensionModel);
			}
		}
		return dimensionModels;
	}
	
	/**
	 * 获取维度的路径
	 * @param dimensionId
	 * @return
	 */
	public List<String> getDimensionPathList(String dimensionId){
		// The recursion collects ids from the dimension up to its root, so the list starts out
		// leaf first.
		List<String> dimensionList = new ArrayList<String>();
		dimensionPathRecursion(dimensionId, dimensionList);
		// Reversal puts the root first: for C under B under A, the collected [C, B, A] becomes [A,
		// B, C]; an id missing from the cache gives an empty list.
		Collections.reverse(dimensionList);
		return dimensionList;
	}
	
	/**
	 * Joins the names along the path with separator, so the path A, B, C with "/" gives "A/B/C";
	 * an unknown id gives "".
	 */
	public String getDimensionPath(String dimensionId, String separator){
		List<String> dimensionList = this.getDimensionPathList(dimensionId);
		String dimPath = "";
		for(String dimId : dimensionList){
			// Each id is looked up again in the cache; the recursion only adds ids it found there.
			dimPath += ((DimensionModel)(DimensionCache.getCache().get(dimId))).getDimensionName()+separator;
		}
		if(!dimPath.equals("")){
			// Strips the separator appended after the last name, turning "A/B/C/" into "A/B/C".
			dimPath = dimPath.substring(0, dimPath.length()-separator.length());
		}
		return dimPath;
	}
	
	/**
	 * 递归获取维度路径
	 * @param dimensionId
	 * @param dimensionList
	 */
	private void dimensionPathRecursion(String dimensionId, List<String> dimensionList){
		// The walk stops at a dimension missing from the cache or at one whose parent id is empty.
		DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
		if(dimensionModel != null){
			dimensionList.add(dimensionId);
			String parentDimensionId = dimensionModel.getParentId();
			// A top-level dimension has an empty parent id, which ends the recursion.
			if(!UtilString.isEmpty(parentDimensionId)){
				dimensionPathRecursion(parentDimensionId, dimensionList);
			}
		}
	}
	
	/**
	 * 移动维度，sort指排序信息：<br/>
	 * <ul>
	 * <li><code>append</code> 追加在目标维度后</li>
	 * <li><code>above</code> 插入目标维度前</li>
	 * <li><code>below</code> 插入目标维度后</li>
	 * </ul>
	 * @param sourceDimensionId 源维度（拖拽项）
	 * @param targetDimensionId 目标维度
	 * @param sort 排序信息
	 */
	public void moveDimension(String sourceDimensionId, String targetDimensionId, String sort){
		// The source must exist; the target may only be absent when it is the "root" pseudo-id,
		// which stands for the top level.
		DimensionCache dimensionCache = DimensionCache.getCache();
		DimensionModel targetDimensionModel = (DimensionModel) dimensionCache.get(targetDimensionId);
		DimensionModel sourceDimensionModel = (DimensionModel) dimensionCache.get(sourceDimensionId);
		
		if(sourceDimensionModel == null){
			throw new AWSException("源维度不存在");
		}
		
		// "root" is mapped to the empty parent id used by top-level dimensions.
		if("root".equals(targetDimensionId)){
			targetDimensionId = "";
		}
		
		// This check runs after the "root" mapping, so "root" passes without a cached target.
		if(!"".equals(targetDimensionId) && targetDimensionModel == null){
			throw new AWSException("目标维度不存在");
		}
		
		// sort is checked before the transaction starts, so an invalid value changes nothing.
		if(!"append".equals(sort) && !"above".equals(sort) && !"below".equals(sort)){
			throw new AWSException("排序信息错误");
		}
		
		try {
			// The source update and the sibling index shift run in one transaction so that either
			// both are committed or neither is.
			LocalTxManager.getInstance().begin();
			if("append".equals(sort)){//追加在目标维度后
				// Append puts the source last among the target's children and sets the target
				// itself as the source's parent.
				int orderIndex = this.getNextOrderIndex(targetDimensionId);
				// The index is computed from cached children of the target, so the source goes
				// after the highest index among them.
				sourceDimensionModel.setOrderIndex(orderIndex);
				sourceDimensionModel.setParentId(targetDimensionId);

				new DimensionDao().update(sourceDimensionModel);
				
			}else if("above".equals(sort)){//插入目标维度前
				//更新源维度的排序、父维度
				sourceDimensionModel.setOrderIndex(targetDimensionModel.getOrderIndex());
				// Above: the source takes the target's index and parent; siblings A0, B1, C2 with
				// S moved above B give S1, B2, C3.
				sourceDimensionModel.setParentId(targetDimensionModel.getParentId());
				new DimensionDao().update(sourceDimensionModel);
				//更新排序索引>=目标索引的维度排序索引
				String sql = "UPDATE APP_ACT_KMS_DIMENSION SET ORDERINDEX = ORDERINDEX+1 WHERE ORDERINDEX >= "+targetDimensionModel.getOrderIndex()+" AND "+"ID"+" <> ?";
				// The source id is bound as a parameter so the source row keeps the index just
				// written and is not shifted as well.
				DBSql.update(sql, new Object[]{sourceDimensionId});
				//更新缓存的维度排序索引
				Iterator<DimensionModel> iterator = dimensionCache.iterator();
				List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
				while(iterator.hasNext()){
					DimensionModel dimensionModel = iterator.next();
					// The cache is shifted to match the SQL, but only among children of the
					// target's parent, with the source excluded by id.
					if(dimensionModel.getParentId().equals(targetDimensionModel.getParentId())){
						if(dimensionModel.getOrderIndex()>=targetDimensionModel.getOrderIndex() && !dimensionModel.getId().equals(sourceDimensionId)){
							dimensionModel.setOrderIndex(dimensionModel.getOrderIndex()+1);
							dimensionModels.add(dimensionModel);
						}
					}
				}
				for(DimensionModel dimensionModel : dimensionModels){
					// Every shifted model is put back so the cache holds the new indexes.
					dimensionCache.put(dimensionModel.getId(), dimensionModel);
				}
				
			}else if("below".equals(sort)){//插入目标维度后
				//更新源维度的排序、父维度
				sourceDimensionModel.setOrderIndex(targetDimensionModel.getOrderIndex()+1);
				// Below: the source takes the target's index plus one; with A0, B1, C2 and S below
				// B the result is S2 and C3, while B stays at 1.
				sourceDimensionModel.setParentId(targetDimensionModel.getParentId());
				new DimensionDao().update(sourceDimensionModel);
				//更新排序索引>目标索引的维度排序索引
				String sql = "UPDATE APP_ACT_KMS_DIMENSION SET ORDERINDEX = ORDERINDEX+1 WHERE ORDERINDEX > "+targetDimensionModel.getOrderIndex()+" AND "+"ID"+" <> ?";
				// Strict > leaves the target itself in place, unlike the >= used for above.
				DBSql.update(sql, new Object[]{sourceDimensionId});
				//更新缓存的维度排序索引
				Iterator<DimensionModel> iterator = dimensionCache.iterator();
				List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
				while(iterator.hasNext()){
					DimensionModel dimensionModel = iterator.next();
					if(dimensionModel.getParentId().equals(targetDimensionModel.getParentId())){
						// The same strict bound as the SQL keeps the cache in line with the table.
						if(dimensionModel.getOrderIndex()>targetDimensionModel.getOrderIndex() && !dimensionModel.getId().equals(sourceDimensionId)){
							dimensionModel.setOrderIndex(dimensionModel.getOrderIndex()+1);
							dimensionModels.add(dimensionModel);
						}
					}
				}
				for(DimensionModel dimensionModel : dimensionModels){
					dimensionCache.put(dimensionModel.getId(), dimensionModel);
				}
				
			}
			// Only reached when every step of the chosen branch succeeded; on failure the
			// transaction is rolled back and the exception rethrown.
			LocalTxManager.getInstance().commit();
		} catch (Exception e) {
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Depth first: all direct children of a node are appended before the recursion descends into
	 * each of them, so totalDimensionModels holds the whole subtree but not the starting
	 * dimension.
	 */
	public void getDesDimensionModels(String dimensionId, List<DimensionModel> totalDimensionModels){
		List<DimensionModel> dimensionModels = this.getChildDimensionModels(dimensionId);
		totalDimensionModels.addAll(dimensionModels);
		for(DimensionModel dimensionModel:dimensionModels){
			this.getDesDimensionModels(dimensionModel.getId(), totalDimensionModels);
		}
	}

	/**
	 * Direct children from a full cache scan, unsorted; dimensionId must be non-null, because
	 * equals is called on it.
	 */
	public List<DimensionModel> getChildDimensionModels(String dimensionId){
		List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
		Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
		while(iterator.hasNext()){
			DimensionModel dimensionModel = iterator.next();
			if(dimensionId.equals(dimensionModel.getParentId())){
				dimensionModels.add(dimensionModel);
			}
		}
		return dimensionModels;
	}
	
	/**
	 * Copies a dimension as a new sibling under the same parent with the given name, copies the
	 * cards published under it, then copies its subtree under the copy; uid becomes the creator of
	 * every new dimension.
	 */
	public void copyDimension(String newDimensionName, String currDimensionId, String uid){
		// The current dimension is read from the cache without a null check before its fields are
		// used.
		DimensionModel curDimension = (DimensionModel) DimensionCache.getCache().get(currDimensionId);
		// 创建维度
		String newDimensionId = this.createDimension(newDimensionName, curDimension.getParentId(), curDimension.getShowType(), (curDimension.getIsExamine() == 1), curDimension.getMemo(), uid, curDimension.getHotspotDefId(), (curDimension.getIsEnabled() == KMSConstant.ENABLED));
		
		// 复制卡片
		PublishService ps = new PublishService();
		// The cards to copy come from the publish records that the PublishService query returns
		// for uid and this dimension.
		List<PublishModel> publishModels = ps.queryPublishAllByDimensionId(uid, currDimensionId);
		List<String> cardArr = new ArrayList<String>();
		List<String> dimensionArr = new ArrayList<String>();

		for(PublishModel publishModel: publishModels){
			cardArr.add(publishModel.getCardId());
		}
		dimensionArr.add(newDimensionId);
		
		// copyCard is only called when at least one card was found.
		if(cardArr.size()>0){
			ps.copyCard(cardArr, dimensionArr, currDimensionId, uid);
		}

		// 递归copy子节点
		copyChildrenDimension(queryListMgrDimensionsByParentId(currDimensionId), newDimensionId, uid);
		
		// Each createDimension call already expires the tree cache; it is expired once more after
		// the whole copy.
		DimensionTreeCache.getCache().destroy();
	}
	
	/**
	 * Recreates each child under newParentId, copies its cards, then recurses, so the copy keeps
	 * the original tree shape.
	 */
	public void copyChildrenDimension(List<DimensionModel> childrenDimension, String newParentId, String uid) {
		for (DimensionModel dimensionModel : childrenDimension) {
			// Children come sorted by orderIndex, and each recreated child is appended as the last
			// child of the new parent, so the sibling order is kept.
			String newDimensionId = this.createDimension(dimensionModel.getDimensionName(), newParentId, dimensionModel.getShowType(), (dimensionModel.getIsExamine() == 1), dimensionModel.getMemo(), uid, dimensionModel.getHotspotDefId(), (dimensionModel.getIsEnabled() == KMSConstant.ENABLED));
			// 复制卡片
			PublishService ps = new PublishService();
			List<PublishModel> publishModels = ps.queryPublishAllByDimensionId(uid, dimensionModel.getId());
			List<String> cardArr = new ArrayList<String>();
			List<String> dimensionArr = new ArrayList<String>();

			for (PublishModel publishModel : publishModels) {
				cardArr.add(publishModel.getCardId());
			}
			dimensionArr.add(newDimensionId);

			if (cardArr.size() > 0) {
				ps.copyCard(cardArr, dimensionArr, dimensionModel.getId(), uid);
			}
			
			// Recursion depth equals the depth of the copied subtree.
			copyChildrenDimension(queryListMgrDimensionsByParentId(dimensionModel.getId()), newDimensionId, uid);
		}

	}
	
	/**
	 * @param dimensionIdArr
	 *            需要交接的维度id
	 * @param handoverCardUser
	 *            交接人
	 */	
	public void changeDimensionUser(List<String> dimensionIdArr, String handoverCardUser) {
		// An empty list or a blank user is rejected before any dimension is changed.
		if (dimensionIdArr.size() == 0) {
			throw new AWSException("维度不允许为空");
		}
		if (UtilString.isEmpty(handoverCardUser)) {
			throw new AWSException("交接人不许为空");
		}

		// Each dimension is updated on its own, with no transaction, so a failure partway keeps
		// the earlier updates.
		for (int i = 0; i < dimensionIdArr.size(); i++) {
			String dimensionId = dimensionIdArr.get(i);
			DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
			dimensionModel.setCreateUser(handoverCardUser);
			DimensionDao dimensionDao = new DimensionDao();
			// The model fetched from the cache with its new creator is written back whole through
			// the DAO.
			dimensionDao.update(dimensionModel);
		}
	}
	
}
