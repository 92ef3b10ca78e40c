/*
 * Runs the recycle bin for process repository models. It counts and pages removed entries, records
 * a removal, permanently deletes entries along with the files, caches, relations and properties
 * tied to each removed model, and restores entries into the level tree. A removal is one info
 * record (id, remover, time, root resource id, workspace) stored with the removed models. Queries
 * read the info records, while delete and restore look up the models by info id. A user other than
 * "admin" who supplies a team id sees only rows whose version ids the cooperation API grants;
 * these reach the DAO as a quoted, comma-separated list.
 */
package com.evvalio.apps.coe.pal.pal.repository.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelNoCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryRemove;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryRemoveInfo;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositorySpecialPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerRelationShapeCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveInfoModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CoeProcessRecycleWeb extends ActionWeb{
	
	/**
	 * Current user context: its UID decides unrestricted visibility, is stamped as remover, and is
	 * handed to the audit log and upfile deletion.
	 */
	private UserContext _uc;
	
	public CoeProcessRecycleWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Wraps in an OK response the number of entries matching the workspace and search text. UID
	 * "admin" or an empty teamId passes a null filter, so nothing is restricted; with no granted
	 * versions the count is 0 and the DAO is not queried.
	 */
	public String queryDataTotalCount(String wsId, String teamId, String searchInput){
		int totalNum = 0;
		PALRepositoryRemoveInfo dao = new PALRepositoryRemoveInfo();
		if("admin".equals(_uc.getUID()) || UtilString.isEmpty(teamId)){
			totalNum = dao.getTotalNum(wsId, searchInput, null);			
		}else{
			List<String> permVersionIds = CoeCooperationAPIManager.getInstance().queryCooperationRoleDataPermByTeamUser(teamId, _uc.getUID());
			if(permVersionIds == null || permVersionIds.size() == 0){
				totalNum = 0;
			}else{
				List<String> tempList = new ArrayList<>();
				for(String versionId : permVersionIds ){
					// Quoting each id lets the joined string, e.g. 'v1','v2', be used directly as
					// an SQL IN list by the DAO.
					tempList.add("'" + versionId + "'");
				}
				totalNum = dao.getTotalNum(wsId, searchInput, StringUtils.join(tempList, ","));
			}
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(totalNum);
		return ro.toString();
	}
	
	/**
	 * Pages entries using the same visibility rule as the count. currentPage is zero-based: page 2
	 * with pageStep 20 gives start 40 and limit 20.
	 */
	public String getRecycleData(int currentPage,int pageStep, String wsId, String teamId, String searchInput){
		ResponseObject ro = ResponseObject.newOkResponse();		
		PALRepositoryRemoveInfo dao = new PALRepositoryRemoveInfo();
		int start = currentPage * pageStep;
		int limit = pageStep;
		List<PALRepositoryRemoveInfoModel> list = null;
		if("admin".equals(_uc.getUID()) || UtilString.isEmpty(teamId)){
			list = dao.selectRemoveModelsByPagination(start, limit, wsId, searchInput, null);
		}else{
			List<String> permVersionIds = CoeCooperationAPIManager.getInstance().queryCooperationRoleDataPermByTeamUser(teamId, _uc.getUID());
			if(permVersionIds == null || permVersionIds.size() == 0){
				// A null list falls through to an empty JSON array in the response.
				list = null;
			}else{
				List<String> tempList = new ArrayList<>();
				for(String versionId : permVersionIds ){
					tempList.add("'" + versionId + "'");
				}
				list = dao.selectRemoveModelsByPagination(start, limit, wsId, searchInput, StringUtils.join(tempList, ","));
			}
		}
		
		JSONArray result = new JSONArray();
		if(list != null && list.size()>0){
			for(PALRepositoryRemoveInfoModel info : list){
				JSONObject obj = new JSONObject();
				obj.put("id", info.getId());
				obj.put("date", UtilDate.datetimeFormat(info.getRemoveTime()));
				// The stored remover UID is turned into a display name through UserContext.
				obj.put("user", UserContext.fromUID(info.getRemoveUser()).getUserName());
				// The shown name comes from the removed-model cache, keyed by the entry's root
				// resource id, not from the info record.
				PALRepositoryRemoveModel palModel = (PALRepositoryRemoveModel) PALRepositoryRemoveCache.getCache().get(info.getRemoveResource());
				obj.put("name", palModel.getName());
				result.add(obj);
			}
		}
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * Records one removal: the root model supplies the resource id and workspace, the current user
	 * and time are stamped, the type is set to 1, and the DAO stores the info row with all models;
	 * returns the DAO's success flag.
	 */
	public boolean saveRecycleProcesses(PALRepositoryModel model, List<PALRepositoryModel> models){
		
		PALRepositoryRemoveInfoModel removeInfoModel = new PALRepositoryRemoveInfoModel();
		String id = UUIDGener.getUUID();
		removeInfoModel.setId(id);
		removeInfoModel.setRemoveUser(this._uc.getUID());
		removeInfoModel.setRemoveTime(new Timestamp(System.currentTimeMillis()));
		removeInfoModel.setRemoveResource(model.getId());
		removeInfoModel.setWsId(model.getWsId());
		removeInfoModel.setRemoveType(1);
		PALRepositoryRemoveInfo removeInfoDao = new PALRepositoryRemoveInfo();
		return removeInfoDao.insertRemoveInfoAndRemoveModels(removeInfoModel,models);
	}
	
	public String deleteResource(String removeIds){
		// Normalizes input: each item loses quotes and backslashes, is trimmed, empty items are
		// dropped, and the rest are requoted. Example: "a, 'b',," becomes 'a','b'.
		removeIds = quoteIdList(removeIds);
		PALRepositoryRemoveInfo dao = new PALRepositoryRemoveInfo();
		PALRepositoryRemove removeDao = new PALRepositoryRemove();
		// Models are read before their rows are deleted, since afterward they can no longer be
		// looked up by info id; all cleanup below iterates this list.
		List<PALRepositoryRemoveModel> models = removeDao.getModelsByInfoIds(removeIds);
		boolean r = dao.deleteRemoveInfoAndRemoveModels(removeIds);
		if(r){
			// The audit entry is written only when this app property is true; the default is
			// false.
			boolean isRecordOpLog = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
			if(isRecordOpLog){
				CoEOpLogAPI.auditOkOp(this._uc, "PAL应用中心", "delete", "删除回收站数据");
			}
            // Checked once for the whole batch; cooperation permission cleanup below runs only
            // when that app is installed.
            boolean isInstalled = AppsAPIManager.getInstance().isInstalled("com.evvalio.apps.coe.pal.cooperation");
            for(PALRepositoryRemoveModel model : models){
            	String filePath = model.getFilePath();
    			if(filePath != null && !"".equals(filePath)){
    				UtilFile utilFile = new UtilFile(filePath);
    				// Drops a "bin\..\" segment from the absolute path so the directory is
    				// resolved without it.
    				String fileP = utilFile.getAbsolutePath().replace("bin\\..\\", "");
    				utilFile = new UtilFile(fileP);
				   // Only a directory is removed: its direct entries are deleted one by one and
				   // then the directory itself; a path that is not a directory is left in place.
				   if(utilFile.isDirectory()) {
						File[] uf = utilFile.listFiles();
						for(int j=0;j<uf.length;j++) {
							uf[j].delete();
						}
						utilFile.delete();
				   }
    			}
    			
            	// 删除缓存
        		CoeDesignerShapeCache.getCache().remove(model.getId());
        		
            	if(isInstalled){
            		// Permission data belongs to the version, so it is dropped only when no live
            		// repository model still uses this version id.
            		List<PALRepositoryModel> existModels = PALRepositoryCache.getByVersionId(model.getVersionId());
            		if(existModels == null || existModels.size() == 0){
            			//删除协作授权数据
            			CoeCooperationAPIManager.getInstance().removeCooperationDataPerm(model.getVersionId());
            		}
            	}
            	
            	//更新关联关系
        		DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
        		// Relations stored under this model's file id go first.
        		relationDao.deleteByFileId(model.getId());
        		
        		List<String> removeRelationIds = new ArrayList<>();
        		// 删除级别下的关联关系
        		List<DesignerShapeRelationModel> list1 = relationDao.query(null,
                  null,null,model.getVersionId(),null);
        		// Relations found by version id that have no relation shape id are queued only
        		// when no live model of this version remains.
        		for(DesignerShapeRelationModel m1:list1) {
      				if(UtilString.isEmpty(m1.getRelationShapeId())) {
      					List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(model.getVersionId());
      					if(list == null || list.size() == 0){
      						removeRelationIds.add(m1.getId());
						}
      				}
       			}

        		// 删除级别关联的模型下的关联关系
        		List<DesignerShapeRelationModel> list2 = relationDao.query(null,
                  null,null,model.getId(),null);
        		// Relations found by the model's own id are queued only when they point at a
        		// shape.
        		for(DesignerShapeRelationModel m2:list2) {
        			if(UtilString.isNotEmpty(m2.getRelationShapeId())) {
        				removeRelationIds.add(m2.getId());
        			}
        		}

        		//删除关联关系
        		for(String relationId : removeRelationIds){
        			relationDao.deleteById(relationId);
				}

        		// Unlike the earlier lookups, this one is scoped to the workspace: if no live
        		// model there holds the version, relations naming the version as relation shape id
        		// are removed.
        		List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId());
        		if(list == null || list.size() == 0){
					relationDao.deleteByRelationShapeId(model.getVersionId());
				}

        		//级别关联特殊属性删除（子）
        		PALRepositorySpecialPropertyDao dao1 = new PALRepositorySpecialPropertyDao();
        		dao1.deleteByPlId(model.getId());
        		//更新缓存
        		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
                // The model's entry is removed from the shared shape relation map, and the whole
                // map is written back to file so the file matches memory.
                Map<String,Set<JSONObject>> map  = event.getEventMap();
                map.remove(model.getId());
                ShapeUtil.writeShapMapToFile(map);
        		// 流程标签信息(子)
                CoePropertyUtil.deleteProperty("mark_"+model.getPlRid());
                // 级别关联关系(子)
                CoePropertyUtil.deleteProperty("link_"+model.getPlRid());
                // 所用模型属性(子)
                CoePropertyUtil.deleteProperty("link_app_"+model.getPlRid());
                // 所用模型(子)
                CoePropertyUtil.deleteProperty("use_"+model.getPlRid());
    		
                //流程级别关系（子）删除
    		    CoeProcessLevelCorrelateDao correlateDao = new CoeProcessLevelCorrelateDao();
    		    correlateDao.deleteCorrlate(model.getId());

    		    StringBuffer sqlWhere = new StringBuffer();
				// Attachments linked to the model are found with a WHERE fragment on its id, and
				// each one is deleted through UpfileWeb by uuid.
				sqlWhere.append(" and PALREPOSITORYID = '").append(model.getId()).append("'");
				UpFileDao upFileDao = new UpFileDao();
				List<UpfileModel> upfileModels = upFileDao.search(sqlWhere.toString());
				if(upfileModels != null && upfileModels.size() > 0){
					UpfileWeb upfileWeb = new UpfileWeb(this._uc);
					for(int i = 0;i<upfileModels.size();i++) {
						upfileWeb.delete(upfileModels.get(i).getUuid());
					}
				}
    			PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
				propertyDao.deletePropertysByPLId(null,model.getId(),null);
            }
            ResponseObject ro = ResponseObject.newOkResponse("删除成功");
    		// The total count after deletion uses a null filter and is returned as totalNum.
    		int totalNum = dao.getTotalNum(null);
    		ro.put("totalNum", totalNum);
    		return ro.toString();
		}else{
			ResponseObject ro = ResponseObject.newErrResponse("删除失败");
			return ro.toString();
		}
	}
	
	/**
	 * Empties the bin. All info records are fetched with page arguments -1 and 0 and a null
	 * filter, their ids are quoted and joined, the trailing comma is cut, and the result goes to
	 * deleteResource, which normalizes it again. An empty bin returns success without deleting
	 * anything.
	 */
	public String deleteAllResource(){
		PALRepositoryRemoveInfo dao = new PALRepositoryRemoveInfo();
		List<PALRepositoryRemoveInfoModel> list = dao.selectModelsByPagination(-1, 0, null);
		StringBuilder ids = new StringBuilder();
		if(list!=null && list.size()>0){
			for(PALRepositoryRemoveInfoModel model : list){
				ids.append("'").append(model.getId()).append("'").append(",");
			}
			String idsStr = ids.toString();
			if(idsStr.indexOf(",") > -1){
				idsStr = idsStr.substring(0, idsStr.lastIndexOf(","));
			}
			return deleteResource(idsStr);
		}else{
			ResponseObject ro = ResponseObject.newOkResponse("删除成功");
			return ro.toString();
		}
	}

	/**
	 * Restores entries one at a time. For each entry, its models are ordered from the root version
	 * down, and each is given a level, parent and order index against the live tree and put back
	 * in the removed-model cache before the DAO restores the entry. Any exception reloads that
	 * cache and returns an error; entries restored before the failure stay restored. Each touched
	 * workspace gets its level cache reloaded, and the response carries the remaining total.
	 */
	public String restoreRecycleModel(String removeIds){
		ResponseObject ro = ResponseObject.newOkResponse("还原成功");
		PALRepositoryRemoveInfo dao = new PALRepositoryRemoveInfo();
		if(removeIds ==null ||"".equals(removeIds)){
			ro = ResponseObject.newErrResponse("请选择要还原的模型");
			return ro.toString();
		}
		String[] removeIdArray = removeIds.split(",");
		Set<String> wsIds = new HashSet<>();
		try{
			for(String removeId : removeIdArray){
				if(removeId == null || "".equals(removeId)){
					continue;
				}
	            // Quotes are stripped so ids may arrive either bare or as 'id'.
	            removeId = removeId.replace("'", "");
	            PALRepositoryRemoveInfoModel removeInfo = dao.getRemoveInfoById(removeId);
	            if(removeInfo != null){
	            		List<PALRepositoryRemoveModel> removeModels = PALRepositoryRemoveCache.getCache().getModelsByRemoveId(removeId);
	            		//恢复回收站模型
	            		List<PALRepositoryRemoveModel> result = new ArrayList<>();//存放按主级别顺序排列的级别
	            		String versionId = "";
	            		//获取主级别的版本id
	            		for(PALRepositoryRemoveModel model : removeModels){
	            			// The root version is the version of the model whose id equals the
	            			// entry's removed resource; it stays "" if none match.
	            			if(model.getId().equals(removeInfo.getRemoveResource())){
	            				versionId = model.getVersionId();
	            				break;
	            			}
	            		}
	            		// The result starts with every model of the root version; sortById then
	            		// appends descendants, so parents always come before their children.
	            		for(PALRepositoryRemoveModel model : removeModels){
	            			if(model.getVersionId().equals(versionId)){
	            				result.add(model);
	            			}
	            		}
	            		sortById(versionId, removeModels, result);
	            		// map holds the fallback order index given to each version id, so all
	            		// models of one version share a single index. maxOrderIndex is the last
	            		// index handed out in this entry, and 0 means none has been handed out
	            		// yet.
	            		Map<String,Integer> map = new HashMap<String, Integer>();
	            		int maxOrderIndex = 0;
	        			for(PALRepositoryRemoveModel model : result){
	        				wsIds.add(model.getWsId());
	        				// First case: a live model with the same version exists in the
	        				// workspace, so its level, order index and parent are copied and the
	        				// restored model joins that same place.
	        				List<PALRepositoryModel> versionList = PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId());
	        				//判断还原模型路径是否存在，如果存在则挂接到存在的路径上
	        				if(versionList != null && versionList.size()>0){
	        					PALRepositoryModelImpl modelImpl = (PALRepositoryModelImpl)model;
	        					modelImpl.setLevel(versionList.get(0).getLevel());
	        					modelImpl.setOrderIndex(versionList.get(0).getOrderIndex());
	        					modelImpl.setParentId(versionList.get(0).getParentId());
	        					PALRepositoryRemoveCache.getCache().put(model.getId(), model);
	        				}else{
	        					//判断父级别是否存在，如果存在则挂载父级别上，否则挂载根节点上
	        					boolean flag = true;
	        					String parentId = model.getParentId();
	        					// 长度不足36位的父id不是级别id
	        					if(parentId.length() < 36){
        							PALRepositoryModelImpl modelImpl = (PALRepositoryModelImpl)model;
        							modelImpl.setLevel(1);
        							PALRepositoryRemoveCache.getCache().put(model.getId(), model);
        							flag = false;
	        					}else{
            						// Live parent version: level becomes the parent's level plus
            						// one, e.g. a parent at level 2 gives 3, and the parent id is
            						// kept.
            						List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(model.getWsId(), parentId);
            						if(models != null && models.size()>0){
            							PALRepositoryModel parentModel = models.get(0);
            							PALRepositoryModelImpl modelImpl = (PALRepositoryModelImpl)model;
                						modelImpl.setLevel(parentModel.getLevel()+1);
                						PALRepositoryRemoveCache.getCache().put(model.getId(), model);
                						flag = false;
            						}
	        					}
            					// Otherwise the parent is looked for among this batch's models;
            					// because parents precede children in result, its level is already
            					// adjusted.
            					if(flag){
            						for(PALRepositoryModel model2 : result){
            							if(model2.getVersionId().equals(parentId)){
            								PALRepositoryModelImpl modelImpl = (PALRepositoryModelImpl)model;
                    						modelImpl.setLevel(model2.getLevel()+1);
                    						PALRepositoryRemoveCache.getCache().put(model.getId(), model);
                    						flag = false;
                    						break;
            							}
            						}
            					}
            					// With no parent found, the model hangs under its method category
            					// at level 1. The first such version gets the highest child order
            					// index under that parent plus one, e.g. 4 gives 5; later versions
            					// get 6, 7 and so on, and repeat versions reuse their value from
            					// map.
            					if(flag){
            						PALRepositoryModelImpl modelImpl = (PALRepositoryModelImpl)model;
            						String newParentId = model.getMethodCategory();
            						if(maxOrderIndex == 0){
            							int orderIndex = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getChildrenMaxOrderIndexByPidAndWsId(newParentId, model.getWsId());
                        				orderIndex++;
                        				modelImpl.setOrderIndex(orderIndex);
                        				maxOrderIndex = orderIndex;
            							map.put(model.getVersionId(),orderIndex);
            						}else{
            							if(map.containsKey(model.getVersionId())){
                							modelImpl.setOrderIndex(map.get(model.getVersionId()).intValue());
                						}else{
                							maxOrderIndex++;
                							modelImpl.setOrderIndex(maxOrderIndex);
                							map.put(model.getVersionId(),maxOrderIndex);
                						}
            						}
            						modelImpl.setParentId(newParentId);
            						modelImpl.setLevel(1);
            						PALRepositoryRemoveCache.getCache().put(model.getId(), model);
            					}
	        				}
	        			}
	        			// The DAO restore runs only after every model of the entry has been
	        			// adjusted and re-cached.
	        			dao.restoreRecycleModel(removeId);
	        			boolean isRecordOpLog = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
	        			if(isRecordOpLog){
	        				CoEOpLogAPI.auditOkOp(this._uc, "PAL应用中心", "恢复", "恢复回收站数据");
	        			}
	            }
				
	        }	
		}catch(Exception e){
			// Reloading discards the in-memory level and parent changes left by the failed entry.
			PALRepositoryRemoveCache.getCache().reload();
			e.printStackTrace();
			ro = ResponseObject.newErrResponse("还原失败");
		}
		// Runs even after a failure, covering every workspace touched before it.
		for(String wsId : wsIds){
			CoeProcessLevelNoCache.getInstance().reloadInBackground(wsId);
		}
		int totalNum = dao.getTotalNum(null);
		ro.put("totalNum", totalNum);
		return ro.toString();
	}
	
	
	/**
	 * Null passes through; input with only empty items yields "".
	 */
	private String quoteIdList(String ids){
		if(ids == null){
			return null;
		}
		List<String> tempList = new ArrayList<>();
		for(String id : ids.split(",")){
			String value = id.replace("'", "").replace("\\", "").trim();
			if(!"".equals(value)){
				tempList.add("'" + value + "'");
			}
		}
		return StringUtils.join(tempList, ",");
	}
	
	/**
	 * Appends to result every model whose parentId equals the given id, then recurses once for
	 * each distinct version id among them. Example: root V with children A and B appends A and B,
	 * then A's children, then B's; the order of A and B follows HashSet iteration.
	 */
	private void sortById(String parentId, List<PALRepositoryRemoveModel> list, List<PALRepositoryRemoveModel> result){
		Set<String> versionIds = new HashSet<String>();
		for(PALRepositoryRemoveModel model : list){
			if(model.getParentId().equals(parentId)){
				result.add(model);
				versionIds.add(model.getVersionId());
			}
		}
		if(versionIds.size()>0){
			for(String versionId : versionIds){
				sortById(versionId, list, result);
			}
		}
	}
	
}
