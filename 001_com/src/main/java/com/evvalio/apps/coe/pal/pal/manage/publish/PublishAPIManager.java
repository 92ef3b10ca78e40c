/*
 * Answers whether a user group, role or user may read a PAL repository asset, and records asset
 * publishing. Read checks go from a role to its group links, then from each group to its workspace
 * and the group's repository permissions, all through caches. A user check tries the user's own
 * role first and then each mapped role. publishPALRepository inserts a publish record, ties its
 * detail rows to the new id, batch-inserts them, and marks each listed repository as published.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupPermCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupRoleCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupRoleModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.exception.AWSDataAccessException;

import java.util.Iterator;
import java.util.List;

/**
 * PAL知识库资产分发管理类，对外提供接口
 */
public final class PublishAPIManager {
	
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static PublishAPIManager instance = new PublishAPIManager();
	
	private PublishAPIManager(){
		
	}
	
	public static PublishAPIManager getInstance(){
		return instance;
	}
	
	/**
	 * 用户组有读取PAL知识库资产权限
	 * @param groupCodes 用户组列表
	 * @param wsId 工作空间ID
	 * @param repositoryId 知识库ID
	 * @return
	 */
	public boolean havingReadPALRepositoryPermissionByGroupCode(List<String> groupCodes,String wsId,String repositoryId){
		// Returns true on the first group that grants access; an empty list gives false.
		for(String groupCode : groupCodes){
			if(havingReadPALRepositoryPermissionByGroupCode(groupCode, wsId, repositoryId)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 用户组有读取PAL知识库资产权限
	 * @param groupCode 用户组编码
	 * @param wsId 工作空间ID
	 * @param repositoryId 知识库ID
	 * @return
	 */
	public boolean havingReadPALRepositoryPermissionByGroupCode(String groupCode,String wsId,String repositoryId){
		// The group is looked up by code within the given workspace, so a group with the same code
		// in another workspace does not count.
		PublishUserGroupModel userGroupModel = PublishUserGroupCache.getByCode(wsId, groupCode);
		if(userGroupModel == null){
			return false;
		}else{
			return PublishUserGroupPermCache.isExistPALResposityoryPerm(userGroupModel.getId(), repositoryId);
		}
	}
	
	/**
	 * 指定用户有读取PAL知识库资产权限
	 * @param userId 用户ID
	 * @param wsId 工作空间ID
	 * @param repositoryId 资产ID
	 * @return
	 */
	public boolean havingReadPALRepositoryPermissionByUserId(String userId,String wsId,String repositoryId){
		UserModel userModel = UserCache.getModel(userId);
		// 用户角色
		if(havingReadPALRepositoryPermissionByRoleId(userModel.getRoleId(), wsId, repositoryId)){
			return true;
		}
		// 用户映射角色
		List<UserMapModel> mapList = UserMapCache.getMapListOfUser(userId);
		// A null map list means the user has no extra roles, so the result is false.
		if(mapList != null){
			for(UserMapModel map : mapList){
				// The role id of the mapping model is what gets passed as the role id here.
				if(havingReadPALRepositoryPermissionByRoleId(map.getRoleId(), wsId, repositoryId)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 指定角色ID获取查看知识库
	 * @param roleId 角色ID
	 * @param wsId 工作空间ID
	 * @param repositoryId 有权限的知识库资产ID
	 * @return
	 */
	public boolean havingReadPALRepositoryPermissionByRoleId(String roleId,String wsId,String repositoryId){
		Iterator<PublishUserGroupRoleModel> iter = PublishUserGroupRoleCache.getByRoleId(roleId);
		while(iter.hasNext()){
			PublishUserGroupRoleModel model = iter.next();
			String groupId = model.getGroupId();
			PublishUserGroupModel groupModel = PublishUserGroupCache.getModel(groupId);
			// Groups in other workspaces are skipped, so a role linked only to such groups gives
			// false.
			if(groupModel != null && groupModel.getWsId().equals(wsId)){
				boolean isAccess = PublishUserGroupPermCache.isExistPALResposityoryPerm(groupId, repositoryId);
				if(isAccess){
					return true;
				}else{
					continue;
				}
			}
		}
		return false;
	}
	
	/**
	 * 指定角色ID获取查看知识库
	 * @param roleId
	 * @param repositoryId
	 * @return
	 */
	public boolean havingReadPALRepositoryPermissionByRoleId(String roleId,String repositoryId){
		Iterator<PublishUserGroupRoleModel> iter = PublishUserGroupRoleCache.getByRoleId(roleId);
		while(iter.hasNext()){
			PublishUserGroupRoleModel model = iter.next();
			String groupId = model.getGroupId();
			PublishUserGroupModel groupModel = PublishUserGroupCache.getModel(groupId);
			// Unlike the workspace overload, any existing group linked to the role counts here,
			// whatever its workspace.
			if(groupModel != null){
				boolean isAccess = PublishUserGroupPermCache.isExistPALResposityoryPerm(groupId, repositoryId);
				if(isAccess){
					return true;
				}else{
					continue;
				}
			}
		}
		return false;
	}
	
	/**
	 * 保存分发历史
	 * @param publish 分发记录
	 * @param list 分发记录明细
	 * @return
	 */
	public String publishPALRepository(PublishHistoryModel publish,List<PublishListHistoryModel> list) throws AWSDataAccessException{
		PublishHistory publishHistoryDao = new PublishHistory();
		publishHistoryDao.insert(publish);
		// The id is read after the insert and written into each detail row as its parent id before
		// the rows are saved.
		String publishId = publish.getId();
		if(list != null){
			for(PublishListHistoryModel model : list){
				model.setpId(publishId);
			}
			PublishListHistory listDao = new PublishListHistory();
			// Details are saved before any repository is marked, so if the batch insert throws, no
			// repository is flagged as published.
			listDao.batchInsert(list);
			PALRepository repositoryDao = new PALRepository();
			for(PublishListHistoryModel model : list){
				// Each detail's repository model is taken from PALRepositoryCache, flagged as
				// published, and written back with PALRepository.update.
				PALRepositoryModelImpl repositoryModel = (PALRepositoryModelImpl)PALRepositoryCache.getCache().get(model.getPalRepositoryId());
				repositoryModel.setPublish(true);
				repositoryDao.update(repositoryModel);
			} 
		}
		// With a null list, only the header record is saved, and its id is still returned.
		return publishId;
	}
}
