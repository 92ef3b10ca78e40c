/*
 * Serves repository model data to tree and picker views in a workspace, each method returning a
 * serialized ResponseObject. Tree levels are delegated to the repository query manager. Search
 * gathers models from the repository cache and filters them by name, method category and, when a
 * team is given, the user's permitted versions, then attaches a readable ancestor path. The other
 * methods resolve model ids, version ids or file-and-shape id pairs into display records, reading
 * shape lists from the designer utility.
 */
package com.evvalio.apps.coe.pal.components.web;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.apps.coe.pal.util.UtilMapSort;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PALRepositoryTreeWeb extends ActionWeb {
	private UserContext _uc;
	public PALRepositoryTreeWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}
	//获取树形数据
	public String getPalRepositoryTreeData(String wsId,String teamId,String pid,String categorys){
		ResponseObject ro = ResponseObject.newOkResponse();
		// An empty pid requests the roots, filtered by categorys; otherwise the in-use children of
		// pid are returned and categorys is not used.
		if(UtilString.isEmpty(pid)){
			ro.setData(PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRoot(_uc,wsId,categorys,teamId));
		}else{
			ro.setData(PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPidNew(_uc,wsId,teamId,pid));
		}
		return ro.toString();
	}
	
	//搜索树形数据
	public String searchPalRepositoryTreeData(String wsId,String teamId,String rootId,String categorys,String name){
		ResponseObject ro = ResponseObject.newOkResponse();
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		//查询当前节点的所有子节点
		if(!UtilString.isEmpty(rootId)){
			Set<String> idSet = new HashSet<String>();
			PALRepositoryCache.getAllChildrenModelsByPid(wsId,rootId,list,idSet);
		}else{//查询所有符合条件的数据
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
			while(iterator.hasNext()){
				list.add(iterator.next());
			}
		}
		
		//先进行名称过滤
		List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
		for(PALRepositoryModel model : list){
			// Name matching is a case-insensitive substring test, e.g. "ord" matches "Order
			// Handling"; only models in use survive.
			if(model.isUse() && model.getName().toUpperCase().contains(name.toUpperCase())){
				tempList.add(model);
			}
		}
		list = tempList;
		
		//根据分类过滤
		if(!UtilString.isEmpty(categorys)){
			tempList = new ArrayList<PALRepositoryModel>();
			for(PALRepositoryModel model : list){
				// The category test is a substring check against the raw categorys string, e.g.
				// "process,data" keeps models whose method category is "data".
				if(categorys.contains(model.getMethodCategory())){
					tempList.add(model);
				}
			}
			list = tempList;
		}
		
		//根据当前用户有权限的模型列表过滤
		Set<String> versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId,teamId,_uc.getUID(),null,null);
		if(!UtilString.isEmpty(teamId)){
			tempList = new ArrayList<PALRepositoryModel>();
			for(PALRepositoryModel model : list){
				if(versionIds.contains(model.getVersionId())){
					tempList.add(model);
				}
			}
			list = tempList;
		}
		
		//查询路径path map集合,名称和模型的id逗号隔开
		List<JSONObject> result = new ArrayList<JSONObject>();
		for(PALRepositoryModel model : list){
			List<String> names = new ArrayList<String>();
			List<String> path = new ArrayList<String>();
			JSONArray repositoryPathData = CoeProcessLevelUtil.getRepositoryPath(model.getId());
			// For each ancestor on the path, a cached model whose version is permitted adds its
			// name and version id; otherwise the raw id is kept in path only if shorter than 36
			// characters, and nothing is added to the names. pathName is joined with ">" and path
			// with ",".
			for(int i = 0; i < repositoryPathData.size(); i++){
				JSONObject currObj = repositoryPathData.getJSONObject(i);
				PALRepositoryModel currModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(currObj.getString("id"));
				if(currModel != null && versionIds.contains(currModel.getVersionId())){
					names.add(currModel.getName());
					path.add(currModel.getVersionId());
				}else if(currObj.getString("id").length() < 36){
					path.add(currObj.getString("id"));
				}
			}
			//表示路径截取
			JSONObject object = new JSONObject();
			object.put("pathName", StringUtils.join(names,">"));
			object.put("path", StringUtils.join(path,","));
			object.put("id", model.getId());
			object.put("versionId", model.getVersionId());
			object.put("name", model.getName());
			result.add(object);
		}
		
		//进行排序
		Collections.sort(result, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				return o2.getString("name").compareToIgnoreCase(o1.getString("name"));
			}
			
		});
		
		ro.setData(result);
		return ro.toString();
	}
	
	//根据模型id获取形状列表
	public String getShapeListById(String id){
		ResponseObject ro = ResponseObject.newOkResponse();
		// Each shape record is given the localized category and the owning model's id, name and
		// version id so the client can tell where a shape comes from.
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		List<Map<String, Object>> list = CoeDesignerUtil.getShapeMessageJson(id);
		if (list != null && list.size() > 0) {
			for (Map<String, Object> map : list) {
				map.put("category", I18nRes.findValue(super.getContext()
						.getLanguage(), (String) map.get("category")));
				map.put("fileId", model.getId());
				map.put("fileName", model.getName());
				map.put("versionId", model.getVersionId());
			}
			UtilMapSort mapSort = new UtilMapSort();
			// Sorting by text runs before special characters are replaced, so the order follows
			// the raw text.
			mapSort.sort(list, "text", "string", null);
			
			//处理特殊字符
			for(Map<String, Object> map : list){
				map.put("text", StringHandleUtil.replaceSpecialChart(map.get("text").toString()));
				map.put("name", StringHandleUtil.replaceSpecialChart(map.get("name").toString()));
			}
			
			ro.put("list", list);
		}else{
			// With no shapes, "list" is still present as an empty array so the client can iterate
			// it.
			ro.put("list", new JSONArray());
		}
		return ro.toString();
	}
	
	//根据模型的版本id查询模型信息
	public String getPalRepositoryDataByVersionIds(String versionIds){
		ResponseObject ro = ResponseObject.newOkResponse();
		if(UtilString.isEmpty(versionIds)){
			// An empty input returns an OK response with no data set.
			return ro.toString();
		}
		else{
			String[] versionIdArr = versionIds.split(",");
			JSONArray result = new JSONArray();
			for(int i = 0; i < versionIdArr.length; i ++){
				String versionId = versionIdArr[i];
				if(!UtilString.isEmpty(versionId)){
					// One version id can map to several models; each in-use one gives an entry
					// whose id is the version id and whose currId is the model id. Repeated input
					// ids produce repeated entries.
					List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
					if(list != null && list.size() > 0){
						for(PALRepositoryModel model : list){
							if(model.isUse()){
								JSONObject obj = new JSONObject();
								obj.put("id", model.getVersionId());
								obj.put("currId", model.getId());
								obj.put("name", model.getName());
								obj.put("versionId", model.getVersionId());
								result.add(obj);
							}
						}
					}
				}
			}
			ro.setData(result);
		}
		return ro.toString();
	}
	
	//根据模型id和shapeId查询信息
	public String getPalRepositoryShapeDataByShapeIds(String fileIds,String shapeIds){
		ResponseObject ro = ResponseObject.newOkResponse();
		if(UtilString.isEmpty(fileIds)){
			return ro.toString();
		}
		else{
			String[] fileIdArr = fileIds.split(",");
			String[] shapeIdArr = shapeIds.split(",");
			// The two lists are paired by position. String.split drops trailing empty parts, so
			// fileIds "f1,f2" with shapeIds "s1," gives lengths 2 and 1 and returns an OK response
			// with no data.
			if(fileIdArr.length != shapeIdArr.length){
				return ro.toString();
			}
			// map caches each model's shape list so repeated file ids are parsed once; dataMap
			// keeps files in first-seen order; shapes is keyed by shape id, so the same shape id
			// under two files keeps the later one.
			Map<String,List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
			Map<String,JSONObject> dataMap = new LinkedHashMap<String,JSONObject>();
			Map<String,JSONObject> shapes = new HashMap<String,JSONObject>();
			for(int i = 0; i < fileIdArr.length; i ++){
				String fileId = fileIdArr[i];
				String shapeId = shapeIdArr[i];
				if(UtilString.isNotEmpty(fileId)){
					PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(fileId);
					if(model != null){
						if(dataMap.containsKey(model.getId())){
							JSONObject obj = dataMap.get(model.getId());
							//没有shapeId时无需查询shape
							if(StringUtils.isEmpty(shapeId) || " ".equals(shapeId)){
								continue;
							}
							JSONArray children = obj.getJSONArray("children");
							List<Map<String, Object>> list = null;
							if(map.containsKey(model.getId())){//表示从缓存里面获取
								list = map.get(model.getId());
							}else{
								list = CoeDesignerUtil.getShapeMessageJson(model.getId());
								map.put(model.getId(), list);
							}
							if (list != null && list.size() > 0) {
								for (Map<String, Object> shapeMap : list) {
									// Only the first shape with a matching id is attached; no
									// match leaves the file entry unchanged.
									if(shapeId.equals(shapeMap.get("id").toString())){
										JSONObject childObj = new JSONObject();
										childObj.put("shapeId", shapeId);
										childObj.put("name", shapeMap.get("name").toString());
										children.add(childObj);
										obj.put("children", children);
										dataMap.put(model.getId(), obj);
										
										JSONObject shape = new JSONObject();
										shape.put("id", shapeId);
										shape.put("name", shapeMap.get("name").toString());
										shape.put("fileId", model.getId());
										shape.put("fileName", model.getName());
										shape.put("versionId", model.getVersionId());
										shapes.put(shapeId, shape);
										break;
									}
								}
							}
							
						}else{
							
							JSONObject obj = new JSONObject();
							obj.put("id", model.getId());
							obj.put("name", model.getName());
							obj.put("versionId", model.getVersionId());
							
							//没有shapeId时无需查询shape
							if(StringUtils.isEmpty(shapeId) || " ".equals(shapeId)){
								obj.put("children", new JSONArray());
								dataMap.put(model.getId(), obj);
								continue;
							}
							
							JSONArray children = new JSONArray();
							List<Map<String, Object>> list = null;
							if(map.containsKey(model.getId())){//表示从缓存里面获取
								list = map.get(model.getId());
							}else{
								list = CoeDesignerUtil.getShapeMessageJson(model.getId());
								map.put(model.getId(), list);
							}
							// On a first occurrence the file entry is stored only when its shape
							// id matches, so a file whose first shape id matches nothing is left
							// out until a later pair stores it.
							if (list != null && list.size() > 0) {
								for (Map<String, Object> shapeMap : list) {
									if(shapeId.equals(shapeMap.get("id").toString())){
										JSONObject childObj = new JSONObject();
										childObj.put("shapeId", shapeId);
										childObj.put("name", shapeMap.get("name").toString());
										children.add(childObj);
										obj.put("children", children);
										dataMap.put(model.getId(), obj);
										
										JSONObject shape = new JSONObject();
										shape.put("id", shapeId);
										shape.put("name", shapeMap.get("name").toString());
										shape.put("fileId", model.getId());
										shape.put("fileName", model.getName());
										shape.put("versionId", model.getVersionId());
										shapes.put(shapeId, shape);
										break;
									}
								}
							}
							
						}
					}
					
					
				}
			}
			
			// The result array follows dataMap's insertion order; the shape lookup map is returned
			// beside it under "shapes".
			JSONArray result = new JSONArray();
			for(Map.Entry<String, JSONObject> entry : dataMap.entrySet()){
				result.add(entry.getValue());
			}	
			ro.put("data", result);
			ro.put("shapes", shapes);
		}
		return ro.toString();
	}
	
}
