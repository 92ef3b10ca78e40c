package com.evvalio.apps.coe.pal.publisher.client.web;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Portal endpoints that return a ResponseObject JSON string. Each query first builds the set of
 * process ids the user's role may see, then filters or walks that set.
 */
public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {

	/** 默认排序器 */
	private class MyComparator implements Comparator<PALRepositoryModel> {
		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			// 排序1. 发布时间降序
			Timestamp p1 = o1.getPublishDate();
			Timestamp p2 = o2.getPublishDate();
			if (p1 != null && p2 != null) {
				if (!p1.equals(p2)) {
					return p2.compareTo(p1);
				}
			}
			// 排序2. 按层级、排序号升序
			int level1 = o1.getLevel();
			int level2 = o2.getLevel();
			if (level1 != level2) {
				return level1 - level2;
			}
			int order1 = o1.getOrderIndex();
			int order2 = o2.getOrderIndex();
			return order1 - order2;
		}
	}

	private UserContext _uc;

	/** 根据政务服务Id查询有权限流程的责任部门——按<公司，部门>排序 */
	public String queryAwsDepartmentDataJson(UserContext me, String wsId) {

		String category = "process";

		/** 取权限：PAL 已发布的点 + 政务服务编排权限 */
		// 取角色Id
		JSONObject param = this.getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		/** 1. 取PAL权限 */
		// 获取palVersionId-List
		PALRepository repository = new PALRepository();
		// The PAL part of the permission set: every published model of category "process" under
		// each version id linked to the role.
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (!this.isEmpty(list)) {
				for (PALRepositoryModel model : list) {
					if (model.isPublish() && model.getMethodCategory().equals(category)) {
						palProcessIds.add(model.getId());
					}
				}
			}
		}
		/** 2. 取政务服务编排下的权限 */
		// 取政务服务编排下的流程
		Set<String> awsProcessIds = this.getAwsOrgPermRepositoryByUser(_uc, category, true);
		// Merges the orchestration permissions into the PAL set. Because it is a set, a process
		// granted by both sources counts once.
		palProcessIds.addAll(awsProcessIds);

		// 根据wsId取出全部流程对象，并归类出对应的责任部门
		Set<String> deptIds = new HashSet<>(); // 部门权限并集
		for (String id : palProcessIds) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			// Processes missing from the cache, or belonging to another wsId, are skipped. Ones
			// with an empty duty department add no department.
			if (model != null && model.getWsId().equals(wsId)) {
				String deptId = model.getDutyDept();
				if (!UtilString.isEmpty(deptId)) {
					deptIds.add(deptId);
				}
			}
		}
		// 组装JSON对象
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String deptId : deptIds) {
			JSONObject object = new JSONObject();
			DepartmentModel dModel = SDK.getORGAPI().getDepartmentById(deptId);
			if (dModel != null) {
				CompanyModel cModel = SDK.getORGAPI().getCompanyById(dModel.getCompanyId());
				if (cModel != null) {
					object.put("id", dModel.getId());
					object.put("departmentId", dModel.getId());
					object.put("departmentName", dModel.getName());
					object.put("departmentLayer", dModel.getLayer());
					object.put("departmentOrderIndex", dModel.getOrderIndex());
					object.put("departmentClosed", dModel.isClosed());
					object.put("companyId", dModel.getCompanyId());
					object.put("companyName", cModel.getName());
					object.put("companyOrderIndex", cModel.getOrderIndex());
					object.put("companyClosed", cModel.isClosed());
					list.add(object);
				}
			}
		}
		// 排序：公司排序，部门层级，部门排序
		Collections.sort(list, new DepartmentComparator());
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(list);
		return ro.toString();
	}

	private class DepartmentComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			// 公司排序序号
			int cOrder1 = o1.getIntValue("companyOrderIndex");
			int cOrder2 = o2.getIntValue("companyOrderIndex");
			if (cOrder1 != cOrder2) {
				return cOrder1 - cOrder2;
			}
			// 部门层级：上级部门排前
			int dLayer1 = o1.getIntValue("departmentLayer");
			int dLayer2 = o2.getIntValue("departmentLayer");
			if (dLayer1 != dLayer2) {
				return dLayer1 - dLayer2;
			}
			// 部门排序序号
			int dOrder1 = o1.getIntValue("departmentOrderIndex");
			int dOrder2 = o2.getIntValue("departmentOrderIndex");
			return dOrder1 - dOrder2;
		}
	}

	/**
	 * Returns {process:[...], department:[...]}. "process" holds the permitted processes whose
	 * duty department is exactly departmentId. "department" holds the nearest permitted
	 * departments below departmentId.
	 */
	public String queryPublishedProcessAndSubDepartment(UserContext me, String wsId, String departmentId) {
		JSONObject result = new JSONObject();// {process:[],department:[]}
		String category = "process";

		/** 取权限：PAL 已发布的点 + 政务服务编排权限 */
		// 取角色Id
		JSONObject param = this.getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		/** 1. 取PAL权限 */
		// 获取palVersionId-List
		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (!this.isEmpty(list)) {
				for (PALRepositoryModel model : list) {
					if (model.isPublish() && model.getMethodCategory().equals(category)) {
						palProcessIds.add(model.getId());
					}
				}
			}
		}
		/** 2. 取政务服务编排下的权限 */
		// 取政务服务编排下的流程
		Set<String> awsProcessIds = this.getAwsOrgPermRepositoryByUser(_uc, category, true);
		palProcessIds.addAll(awsProcessIds);
		// 取政务服务下本部门的流程，并收集有权限流程的全部责任部门
		List<PALRepositoryModel> list = new ArrayList<>();
		// Collects the duty departments of every permitted process in wsId, not just those of
		// departmentId. The sub-department walk below needs the whole set.
		Set<String> deptIds = new HashSet<>();
		for (String id : palProcessIds) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model != null && model.getWsId().equals(wsId)) {
				String deptId = model.getDutyDept();
				if (!UtilString.isEmpty(deptId)) {
					deptIds.add(deptId);
					// Only processes owned directly by departmentId are listed. Processes of its
					// sub-departments appear only through the department list.
					if (deptId.equals(departmentId)) {
						list.add(model);
					}
				}
			}
		}

		// 排序器
		Collections.sort(list, new MyComparator());
		JSONArray repositoryArr = new JSONArray();
		for (PALRepositoryModel model : list) {
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("version", VersionUtil.getVersionStrV(model.getVersion()));
			// Defaults to false and is set to true only when at least one attachment of type 'f'
			// is found.
			object.put("hasFile", false);
			object.put("method", model.getMethodId());
			object.put("category", model.getMethodCategory());

			// 附件加载：file: {[{id,name,url}...]}
			JSONArray file = new JSONArray();
			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append(" and PALREPOSITORYID ='").append(model.getId()).append("' and FILETYPE='f'");
			UpFileDao upFileDao = new UpFileDao();
			List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
			if (search != null && search.size() > 0) {
				object.put("hasFile", true);
				for (UpfileModel upfileModel : search) {
					JSONObject fileObject = new JSONObject();
					fileObject.put("id", upfileModel.getUuid());
					fileObject.put("name", upfileModel.getFileName());

					String downloadUrl = "";
					DCContext dcContext = null;
					DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
							"COE_Upfile");
					// Without the COE_Upfile profile, the file entry is still returned but with an
					// empty url.
					if (dcProfile != null) {
						// 实例化DC操作类
						dcContext = new DCContext(me, dcProfile,
								"com.evvalio.apps.coe.pal", "file", upfileModel.getPl_uuid(),
								upfileModel.getFileName()
						);
					}
					if (dcContext != null) {
						// 获取下载URL
						downloadUrl = dcContext.getDownloadURL() + "&isInline=false";
					}
					fileObject.put("url", downloadUrl);
					file.add(fileObject);
				}
			}
			object.put("file", file);

			// img:base64
			String imgSrc = "";
			String path = model.getFilePath();
			if (!UtilString.isEmpty(path)) {// 没有路径时，无img内容
				// The thumbnail is read from "<filePath>/<id>.small.png". For example, path
				// "/data/pal" and id "abc" give "/data/pal/abc.small.png". A missing file leaves
				// imgSrc empty.
				UtilFile utilFile = new UtilFile(path + "/" + model.getId() + ".small.png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					imgSrc = "data:image/png;base64," + new String(base64Bytes);
				}
			}
			object.put("imgSrc", imgSrc);

			repositoryArr.add(object);
		}
		result.put("process", repositoryArr);
		List<DepartmentModel> deptList = new ArrayList<DepartmentModel>();
		// Starts from the children of departmentId, so departmentId itself is never in the list
		// even when it owns processes.
		getPermDepartment(deptList, deptIds, departmentId);
		JSONArray deptArr = new JSONArray();
		for (DepartmentModel dept : deptList) {
			JSONObject deptObj = new JSONObject();
			deptObj.put("id", dept.getId());
			deptObj.put("departmentName", dept.getName());
			deptArr.add(deptObj);
		}
		result.put("department", deptArr);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}

	/** 递归组装有权限子部门 */
	private void getPermDepartment(List<DepartmentModel> list, Set<String> deptIds, String parentId) {
		List<DepartmentModel> subDeptList = SDK.getORGAPI().getSubDepartments(parentId);
		if (!isEmpty(subDeptList)) {
			for (DepartmentModel model : subDeptList) {
				if (deptIds.contains(model.getId())) {// 包含有权限流程的部门
					list.add(model);
				} else {
					// 递归
					getPermDepartment(list, deptIds, model.getId());
				}
			}
		}
	}

	/**
	 * Returns the node id with its nearest permitted descendants as childData. If type is null or
	 * "publish", published models count as permitted; any other type uses models in use. Unlike
	 * the other queries, orchestration permissions are not added here.
	 */
	public String queryPublishProcessByParent(UserContext me, String id, String type) {
		String category = "process";

		/** 取权限：PAL 已发布的点 */
		// 取角色Id
		JSONObject param = this.getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		/** 1. 取PAL权限 */
		// 获取palVersionId-List
		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (!this.isEmpty(list)) {
				for (PALRepositoryModel model : list) {
					if (type == null || "publish".equals(type)) {
						if (model.isPublish() && model.getMethodCategory().equals(category)) {
							palProcessIds.add(model.getId());
						}
					} else {
						if (model.isUse() && model.getMethodCategory().equals(category)) {
							palProcessIds.add(model.getId());
						}
					}
				}
			}
		}

		// 获取当前流程节点
		PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
		if (model == null) {
			// An id that is not in the cache stops the request with an exception instead of
			// returning an empty node.
			throw new AWSException("查找失败 uuid: " + id);
		}
		JSONObject object = new JSONObject();
		object.put("id", model.getId());
		object.put("name", model.getName());
		object.put("version", VersionUtil.getVersionStrV(model.getVersion()));
		// hasChild stays false and childData stays empty unless some permitted descendant is
		// found.
		object.put("hasChild", false);
		object.put("childData", new JSONArray());
		object.put("method", model.getMethodId());
		object.put("category", model.getMethodCategory());
		object.put("level", model.getLevel());
		object.put("isPublish", model.isPublish());
		List<PALRepositoryModel> subList = new ArrayList<PALRepositoryModel>();
		// Descendants are gathered in tree order: the children of each node are sorted by level,
		// then order index, before they are visited.
		getPermSubPalRepository(subList, palProcessIds, model.getId());
		if (!isEmpty(subList)) {
			object.put("hasChild", true);
			JSONArray subArr = new JSONArray();
			for (PALRepositoryModel subModel : subList) {
				JSONObject subObj = new JSONObject();
				subObj.put("id", subModel.getId());
				subObj.put("name", subModel.getName());
				subObj.put("version", VersionUtil.getVersionStrV(subModel.getVersion()));
				subObj.put("hasFile", false);
				subObj.put("method", subModel.getMethodId());
				subObj.put("category", subModel.getMethodCategory());
				subObj.put("level", subModel.getLevel());
				subObj.put("isPublish", subModel.isPublish());
				// 附件加载：file: {[{id,name,url}...]}
				JSONArray file = new JSONArray();
				StringBuffer sqlWhere = new StringBuffer();
				sqlWhere.append(" and PALREPOSITORYID ='").append(subModel.getId()).append("' and FILETYPE='f'");
				UpFileDao upFileDao = new UpFileDao();
				List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
				if (search != null && search.size() > 0) {
					subObj.put("hasFile", true);
					for (UpfileModel upfileModel : search) {
						JSONObject fileObject = new JSONObject();
						fileObject.put("id", upfileModel.getUuid());
						fileObject.put("name", upfileModel.getFileName());

						String downloadUrl = "";
						DCContext dcContext = null;
						DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
								"COE_Upfile");
						if (dcProfile != null) {
							// 实例化DC操作类
							dcContext = new DCContext(me, dcProfile,
									"com.evvalio.apps.coe.pal", "file", upfileModel.getPl_uuid(),
									upfileModel.getFileName()
							);
						}
						if (dcContext != null) {
							// 获取下载URL
							downloadUrl = dcContext.getDownloadURL() + "&isInline=false";
						}
						fileObject.put("url", downloadUrl);
						file.add(fileObject);
					}
				}
				subObj.put("file", file);

				// img:base64
				String imgSrc = "";
				String path = subModel.getFilePath();
				if (!UtilString.isEmpty(path)) {// 没有路径时，无img内容
					UtilFile utilFile = new UtilFile(path + "/" + subModel.getId() + ".small.png");
					if (utilFile.exists()) {
						byte[] base64Bytes = Base64.encode(utilFile.readBytes());
						imgSrc = "data:image/png;base64," + new String(base64Bytes);
					}
				}
				subObj.put("imgSrc", imgSrc);

				subArr.add(subObj);
			}

			object.put("childData", subArr);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(object);
		return ro.toString();
	}

	// 递归获取有权限的子流程，命中后不再向下查找
	private void getPermSubPalRepository(List<PALRepositoryModel> list, Set<String> palProcessIds, String pid) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(pid);
		if (model != null) {
			List<PALRepositoryModel> subList = PALRepositoryCache.getAllSubModelsByPid(model.getWsId(), model.getId());
			if (!isEmpty(subList)) {
				Collections.sort(subList, new Comparator<PALRepositoryModel>() {

					@Override
					public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
						int level1 = o1.getLevel();
						int level2 = o2.getLevel();
						if (level1 != level2) {
							return level1 - level2;
						}
						// 排序2. 根据指定的顺序排序
						int orderIndex1 = o1.getOrderIndex();
						int orderIndex2 = o2.getOrderIndex();
						return orderIndex1 - orderIndex2;
					}
				});
				for (PALRepositoryModel subModel : subList) {
					if (palProcessIds.contains(subModel.getId())) {// 包含有权限流程
						list.add(subModel);
					} else {
						// 递归
						getPermSubPalRepository(list, palProcessIds, subModel.getId());
					}
				}
			}
		}
	}

	/**
	 * Models whose method is "default" cannot be opened. If uuid is not in the cache, the request
	 * still goes on to the portal html call. A null or "publish" type uses the publish view; any
	 * other type uses the overload with the extra false argument.
	 */
	public String openPublishRepository(UserContext me, String uuid, String type) {
		// 方法为default的文件不支持打开
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		if (model != null && "default".equals(model.getMethodId())) {
			throw new AWSException("当前文件类型不支持打开");
		} else if (type == null || "publish".equals(type)) {
			return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, null);
		}
		return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, null, false);
	}

	/** 获取二级节点 */
	public String querySecondLevelRepositoryDataJson(UserContext me, String wsId, String type) {
		JSONArray result = new JSONArray();
		// 查找流程下，全部第一级子节点
		List<PALRepositoryModel> firstLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, "process");
		if (!isEmpty(firstLevelModels)) {
			Set<String> versionIds = new HashSet<>(); // 已处理过的版本
			for (PALRepositoryModel model : firstLevelModels) {
				// First-level models that share a version id are handled once. Only the first one
				// met, in cache order, supplies children; later models of that version are
				// skipped.
				if (!versionIds.contains(model.getVersionId())) {// 每个版本只取第一个
					List<PALRepositoryModel> secendLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId,
							model.getId());
					if (!this.isEmpty(secendLevelModels)) {
						if (type != null && !"publish".equals(type)) {
							for (PALRepositoryModel sModel : secendLevelModels) {
								if (sModel.isUse()) {
									JSONObject object = new JSONObject();
									object.put("id", sModel.getId());
									object.put("name", sModel.getName());
									object.put("level", sModel.getLevel());
									object.put("parentId", sModel.getParentId());
									object.put("method", sModel.getMethodId());
									object.put("category", sModel.getMethodCategory());
									object.put("parentName", model.getName());
									// isPublish here is taken from the first-level parent, not
									// from the second-level model itself.
									object.put("isPublish", model.isPublish());
									result.add(object);
								}

							}
						} else {
							for (PALRepositoryModel sModel : secendLevelModels) {
								if (sModel.isPublish()) {
									JSONObject object = new JSONObject();
									object.put("id", sModel.getId());
									object.put("name", sModel.getName());
									object.put("level", sModel.getLevel());
									object.put("parentId", sModel.getParentId());
									object.put("method", sModel.getMethodId());
									object.put("category", sModel.getMethodCategory());
									object.put("parentName", model.getName());
									object.put("isPublish", model.isPublish());
									result.add(object);
								}

							}
						}
					}
					// The version is marked as handled even when it had no children, so a later
					// model of the same version is still skipped.
					versionIds.add(model.getVersionId());
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}

}
