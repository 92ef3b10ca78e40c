/*
 * Builds display data for a repository's process list: one method collects a repository's
 * method-defined property values into an ordered JSON object, and the other computes a
 * repository's depth in its parent chain. Property values come from the passed property list,
 * except for "relation" and "awsorg" attributes, whose values are rebuilt from designer
 * shape-relation records and organization lookups. Both methods read the shared repository caches
 * and keep no state between calls.
 */
package com.evvalio.apps.coe.pal.processlist.util;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ProcessListUtil {
	//获取指定存储库的属性值
	public static JSONObject getProcessLevelPropertyVal(String uuid,PALRepositoryModel repositoryModel,List<PALRepositoryPropertyModel> propertys){

		int index=1;
		JSONObject result=new JSONObject();
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		Map<String,String> propertyRependMap=new HashMap<String,String>();
		// With no valid attribute models for the workspace and method, an empty JSON object is
		// returned and no property is processed.
		List<PALMethodAttributeModel> methodAttrModels=PALRepositoryAPIManager.getInstance().getValidAttributeModels(repositoryModel.getWsId(),repositoryModel.getMethodId());
		if(methodAttrModels==null || methodAttrModels.size()<=0){
			return result;
		}

		//处理属性
		Map<String,PALMethodAttributeModel> attributeModelMap=new HashMap<String,PALMethodAttributeModel>();
		Map<String,Integer> sortAttrMap = new HashMap<>();
		if(methodAttrModels!=null){
			int sort = 0;
			for(PALMethodAttributeModel attr:methodAttrModels){
				attributeModelMap.put(attr.getKey(), attr);
				// Ranks start at 1 in the order the attribute models are returned, so rank 0 in
				// the sort below means the property is not registered.
				sortAttrMap.put(attr.getKey(),++sort);
			}
		}
		PALMethodModel methodModel=PALMethodCache.getPALMethodModelById(repositoryModel.getMethodId());
		List<?> methodAttrs=methodModel.getGroup();

		//排序
		propertys.sort((p1,p2)-> {
			// Unregistered properties get 0 and sort before every registered one; for ranks 3 and
			// 1 the comparator returns 2, placing the rank-1 property first.
			return (sortAttrMap.containsKey(p1.getPropertyId())?sortAttrMap.get(p1.getPropertyId()):0) - (sortAttrMap.containsKey(p2.getPropertyId())?sortAttrMap.get(p2.getPropertyId()):0);
		});

		for(PALRepositoryPropertyModel property:propertys){
			//被注册到属性体系中的
			String id=property.getPropertyId();

			// Properties not among the valid attributes, or whose attribute is not in use, are
			// skipped and take no index in the result.
			if(attributeModelMap.containsKey(id) && attributeModelMap.get(id).getUse()){
				PALMethodAttributeModel attributeModel=attributeModelMap.get(id);
				//输入值
				String inputValue=property.getPropertyValue();

				if("relation".equals(attributeModel.getType())){
					//读取设计器中选择的关联文件及元件数据
					List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(),"", attributeModel.getKey());
					if(list!=null && list.size()>0){
						Set<String> tempStrs = new HashSet<String>();
						List<DesignerShapeRelationModel> tempList = new ArrayList<DesignerShapeRelationModel>();
						for(int i=0;i<list.size();i++)
						{
							DesignerShapeRelationModel model = list.get(i);
							//用于去重的key
							String str = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId() + model.getRelationShapeId();
							if(!tempStrs.contains(str))
							{
								tempList.add(model);
								tempStrs.add(str);
							}
						}

						list = tempList;
						//存放获取到的显示值
						List<String> inputValueList = new ArrayList<String>();

						//逐条读取设计器选择的数据
						for(int i=0;i<list.size();i++){
							DesignerShapeRelationModel model = list.get(i);
							JSONObject refObj=JSONObject.parseObject(attributeModel.getRef());
							//获取关联类型，默认是shape
							String relationTyp = refObj.containsKey("type")?refObj.getString("type"):"shape";
							if("file".equals(relationTyp)){
								// Relation file ids shorter than 36 characters add nothing to the
								// displayed list.
								if(model.getRelationFileId().length()<36){
									continue;
								}
								List<PALRepositoryModel> list2=PALRepositoryCache.getByVersionId(repositoryModel.getWsId(), model.getRelationFileId());
								// Only the first in-use repository among the versions of the
								// related file contributes its name.
								for(PALRepositoryModel model2:list2){
									if(model2.isUse()){
										inputValueList.add(model2.getName());
										break;
									}
								}

							}else if("shapeAndFile".equals(relationTyp)){
								if(com.evvalio.bpms.util.UtilString.isEmpty(model.getRelationShapeId())){
									PALRepositoryModel relationModel=PALRepositoryCache.getCache().get(model.getRelationFileId());
									if(relationModel!=null){
										inputValueList.add(relationModel.getName());
									}
								}else{
									inputValueList.add(model.getRelationShapeText());
								}
							}else{
								inputValueList.add(model.getRelationShapeText());
							}
						}

						// For example, relations showing "A" and "B" give the value "A,B"; when
						// every relation is skipped the value becomes an empty string.
						inputValue=StringUtils.join(inputValueList,",");

					}else{
						//设计器中没有关联数据时，属性值置为空字符串
						inputValue="";
					}
				}

				if("awsorg".equals(attributeModel.getType())){
					//处理组织属性
					List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(),"", attributeModel.getKey());
					List<String> deptValList = new ArrayList<String>();
					List<String> positionValList = new ArrayList<String>();
					List<String> roleValList = new ArrayList<String>();
					List<String> userValList = new ArrayList<String>();
					if(list!=null && list.size()>0){
						Set<String> filter = new HashSet<>();
						// Sorting by record id keeps the order of names stable between calls.
						list.sort((in_1,in_2) ->{return in_1.getId().compareTo(in_2.getId());});
						for(DesignerShapeRelationModel model:list){
							if("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId()) &&
									"00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId()))
							{
								// The relation shape text is parsed as JSON whose "type" and "id"
								// select which organization lookup runs.
								JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
								//部门
								if("department".equals(object.getString("type"))){
									DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
									// One filter set is shared by all four kinds, so an id already
									// added under one kind is not added again under another.
									if(dept!=null && !filter.contains(dept.getId())){
										deptValList.add(dept.getName());
										filter.add(dept.getId());
									}
								}
								//岗位
								if("position".equals(object.getString("type"))){
									RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
									if(role!=null && !filter.contains(role.getId())){
										positionValList.add(role.getName());
										filter.add(role.getId());
									}
								}
								//人员
								if("user".equals(object.getString("type"))){
									UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
									if(user!=null && !filter.contains(user.getUID())){
										userValList.add(user.getUserName());
										filter.add(user.getUID());
									}
								}
								//角色
								if("role".equals(object.getString("type"))){
									RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
									if(role!=null && !filter.contains(role.getId())){
										roleValList.add(role.getName());
										filter.add(role.getId());
									}
								}
							}

						}
					}

					// Names are joined in fixed groups: departments, then positions, then roles,
					// then users, whatever their order in the records.
					deptValList.addAll(positionValList);
					deptValList.addAll(roleValList);
					deptValList.addAll(userValList);

					inputValue=StringUtils.join(deptValList,",");
				}

				// 属性输入值过滤字符for展示
				inputValue = inputValue.replaceAll("'", "&apos;");
				inputValue = inputValue.replaceAll("\"", "&quot;");

				//存放每次遍历的属性name、key、value、type
				JSONObject attribute = new JSONObject();
				attribute.put("name",property.getPropertyName());
				attribute.put("key",property.getPropertyId());
				attribute.put("value",inputValue);
				attribute.put("type",attributeModel.getType());

				//按顺序号存放到结果中
				result.put(String.valueOf(index++), attribute);
			}
		}

		return result;

	}
	//获取指定存储库真实级别
	public static PALRepositoryModel getRealLevelRepository(PALRepositoryModel model){
		//克隆对象
		PALRepositoryModelImpl newModel=null;
		try {
			// Only a PALRepositoryModelImpl can be passed here; the level is set on the object
			// returned by clone.
			newModel=((PALRepositoryModelImpl) model).clone();
		} catch (CloneNotSupportedException e) {
			// A clone failure is rethrown unchecked instead of returning null.
			throw new RuntimeException(e);
		}
		if(newModel!=null){
			//计算级别
			Set<String> pids=new HashSet<String>();
			int level = 1;
			StringBuilder ppids=new StringBuilder();
			String pid=newModel.getParentId();
			// The walk stops at a parent id shorter than 36 characters or at an id already
			// visited, which also ends cycles in the parent chain.
			while(pid.length()>=36&&!pids.contains(pid)){
				pids.add(pid);
				PALRepositoryModel parentModel=PALRepositoryCache.getCache().get(pid);
				if(parentModel==null){
					// When the id is not a repository id in the cache, it is read as a version id
					// and the first in-use version is taken as the parent.
					List<PALRepositoryModel> versionList=PALRepositoryCache.getByVersionId(model.getWsId(), pid);
					if(versionList != null && versionList.size()>0){
						for(PALRepositoryModel version:versionList){
							if(version.isUse()){
								parentModel=version;
								break;
							}
						}
					}
				}
				// If no parent is found, pid is unchanged and the next check finds it in pids, so
				// the loop ends; for example, a model with one resolvable parent whose own parent
				// id is short gets level 2.
				if(parentModel!=null){
					level++;
					pid=parentModel.getParentId();
				}
			}
			newModel.setLevel(level);
		}
		return newModel;
	}
}
