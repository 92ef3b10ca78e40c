package com.evvalio.apps.coe.pal.publisher.client.web;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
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

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {

	private UserContext _uc;

	private class MyComparator implements Comparator<PALRepositoryModel> {

		/**
		 * Order: the newer publish date comes first. If either date is null or both are equal,
		 * lower level comes first, then lower orderIndex. For example, two models with equal dates
		 * and levels 2 and 1 sort the level-1 model first.
		 */
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			Timestamp p1 = o1.getPublishDate();
			Timestamp p2 = o2.getPublishDate();
			// A null date is never compared with a date. Such a pair falls through to the level
			// and orderIndex comparison.
			if (p1 != null && p2 != null && !p1.equals(p2)) {
				return p2.compareTo(p1);
			}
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
	/**
	 * 流程地图，显示用户所属部门的下级部门数据
	 */
	private JSONArray openProcessMapOrgDeptDataBySelfSubDept(UserContext me, String wsId, String departmentId, Set<String> repositoryModel_Ids) {
		// Only published models of the "process" method category are collected from the role's
		// versions.
		String category = "process";
		JSONObject param = getXPagesBasicParam(me, null);
		String roleId = param.getString("roleId");
		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds = new HashSet<String>();
		for (String versionId : palVersionIds) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if (isEmpty(list)) {
				continue;
			}
			for (PALRepositoryModel model : list) {
				if (model.isPublish() && model.getMethodCategory().equals(category)) {
					palProcessIds.add(model.getId());
				}
			}
		}
		// 关联到AWS组织权限所有流程数据
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		// This is the union of processes reached through the role's PAL versions and processes
		// reached through the AWS organisation permissions of _uc. The set removes duplicates
		// before filtering.
		palProcessIds.addAll(awsProcessIds);
		// 查询在选择的COE子阵列空间中，组织架构为选择的department的流程数据
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : palProcessIds) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			// Only models in the requested workspace whose duty department equals departmentId are
			// kept. Models with no duty department are dropped.
			if (!model.getWsId().equals(wsId)) {
				continue;
			}
			String deptId = model.getDutyDept();
			if (UtilString.isEmpty(deptId)) {
				continue;
			}
			if (!deptId.equals(departmentId)) {
				continue;
			}
			list.add(model);
		}
		Collections.sort(list, new MyComparator());
		JSONArray repositoryArr = new JSONArray();
		for (PALRepositoryModel model : list) {
			// The caller owns repositoryModel_Ids and it is shared across calls. An id already
			// present is skipped. Each id emitted here is added to it, so a process appears only
			// once across repeated calls.
			if (repositoryModel_Ids.contains(model.getId())) {
				continue;
			}
			repositoryModel_Ids.add(model.getId());
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("version", VersionUtil.getVersionStrV(model.getVersion()));
			object.put("hasFile", false);
			object.put("method", model.getMethodId());
			object.put("category", model.getMethodCategory());
			JSONArray file = new JSONArray();
			// 流程附件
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
					// If the COE_Upfile profile is not found, the attachment is still listed, with
					// an empty url.
					DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
					if (dcProfile != null) {
						dcContext = new DCContext(me, dcProfile, "com.evvalio.apps.coe.pal", "file", upfileModel.getPl_uuid(), upfileModel.getFileName());
					}
					if (dcContext != null) {
						// isInline=false is appended to the URL so the attachment is served as a
						// download rather than shown inline.
						downloadUrl = dcContext.getDownloadURL() + "&isInline=false";
					}
					fileObject.put("url", downloadUrl);
					file.add(fileObject);
				}
			}
			object.put("file", file);
			// 流程图
			String imgSrc = "";
			String path = model.getFilePath();
			if (!UtilString.isEmpty(path)) {
				// The thumbnail is read from "<filePath>/<id>.small.png" and embedded as a base64
				// data URI. If the path is empty or the file is missing, imgSrc stays empty.
				UtilFile utilFile = new UtilFile(path + "/" + model.getId() + ".small.png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					imgSrc = "data:image/png;base64," + new String(base64Bytes);
				}
			}
			object.put("imgSrc", imgSrc);
			repositoryArr.add(object);
		}
		return repositoryArr;
	}
	/**
	 * 首页轮播图片的后台数据组装
	 */
	public String bannerCarouselData(UserContext me) {
		ResponseObject ro = ResponseObject.newOkResponse();
		DCContext bannerDcContext = null;
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
		if (dcProfile != null) {
			// The banner directory context is built from the field _uc, not from the me parameter.
			bannerDcContext = new DCContext(_uc, dcProfile, "portal", "banner");
		}
		JSONArray pictures = new JSONArray();
		int total = 0;
		// 读取文件流
		if (bannerDcContext != null) {
			File file = new File(bannerDcContext.getPath());
			if (file.exists()) {
				File[] files = file.listFiles();
				if (files != null) {
					// total counts every entry in the banner directory, directories included.
					List<File> fileList = Arrays.asList(files);// 数组转集合
					total = fileList.size();
					Collections.sort(fileList, new Comparator<File>() {

						@Override
						public int compare(File o1, File o2) {
							// Directories sort before files. Entries of the same kind sort by
							// name, using plain String order, which is case-sensitive.
							if (o1.isDirectory() && o2.isFile())// 两个比较的 一个是文件夹 一个是文件
								return -1;
							if (o1.isFile() && o2.isDirectory())// 两个比较的 一个是文件夹 一个是文件
								return 1;
							return o1.getName().compareTo(o2.getName());// 两个文件一样的情况下 通过名字返回比较的值--0两个文件名字是一样的-1则表示前一个文件的值小于后一个文件值
						}
					});
					for (int i = 0; i < fileList.size(); i++) {
						// Arrays.asList returns a list backed by the files array, so sorting
						// fileList also reorders files, and files[i] here is the i-th entry in
						// sorted order.
						File file2 = files[i];
						String src = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", file2.getName()).getDownloadURL();
						JSONObject object = new JSONObject();
						object.put("index", i);
						object.put("src", src);
						object.put("name", file2.getName());
						pictures.add(object);
					}
				}
			}
		}
		JSONObject data = new JSONObject();
		data.put("pictures", pictures);
		data.put("sid", me.getSessionId());
		data.put("total", total);
		ro.put("data", data);
		return ro.toString();
	}
	/**
	 * 我参与的流程地图
	 */
	public String participantDataQuery(UserContext me, String count) {
		// A non-numeric count makes parseInt throw NumberFormatException. A count of 0 is accepted
		// and yields an empty data array.
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		JSONArray array = new JSONArray();
		// 关联到AWS组织权限所有流程数据
		Set<String> ids = getAwsOrgPermRealtionRepositoryByUser(me, "process", true);
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : ids) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		Collections.sort(list, new MyComparator());
		PublishListHistory pHistory = new PublishListHistory();
		// At most c processes are emitted, taken from the front of the sorted list.
		for (int i = 0; i < list.size() && i < c; i++) {
			PALRepositoryModel model = list.get(i);
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("versionId", model.getVersionId());
			object.put("method", model.getMethodId());
			object.put("date", model.getPublishDate()==null?"":model.getPublishDate());
            
			String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
			// A process with no publish history gets an empty taskId rather than null.
			object.put("taskId", taskId == null ? "" : taskId);
			array.add(object);
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.participant.html", result);
	}
	/**
	 * @功能：：我负责的流程
	 */
	public String responsibleDataQuery(UserContext me, String count) {
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		JSONArray array = new JSONArray();
		// 关联到负责人为当前用户的所有流程数据
		Set<String> ids = getPermRepositoryByDutyPerson(me, "process", true);
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : ids) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		Collections.sort(list, new MyComparator());
		PublishListHistory pHistory = new PublishListHistory();
		// At most c processes are emitted, taken from the front of the sorted list.
		for (int i = 0; i < list.size() && i < c; i++) {
			PALRepositoryModel model = list.get(i);
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			object.put("versionId", model.getVersionId());
			object.put("method", model.getMethodId());
			object.put("date", model.getPublishDate()==null?"":model.getPublishDate());
			
			String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
			object.put("taskId", taskId == null ? "" : taskId);
			array.add(object);
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.responsible.html", result);
	}
	/**
	 * @功能：岗位职责
	 */
	public String postresponsibilityDataQuery(UserContext me, String count) {
		// The count is only validated here; it does not limit anything on this page.
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.postresponsibility.html", result);
	}
	/**
	 * @功能：RACI矩阵
	 */
	public String rcaimatrixDataQuery(UserContext me, String count) {
		int c = Integer.parseInt(count);
		if(c<0) {
			throw new AWSException("xpages配置参数错误count="+count);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		
		String userId = me.getUID();
		Set<String> roleIds = new HashSet<String>();
		{// 当前用户的主角色与兼任角色
			RoleModel role = me.getRoleModel();// 获取用户主角色
			roleIds.add(role.getId());
			List<UserMapModel> userMapModels = UserMapCache.getMapListOfUser(userId);// 获取用户副角色
			if (!isEmpty(userMapModels)) {
				for (UserMapModel usermap : userMapModels) {
					roleIds.add(usermap.getRoleId());
				}
			}
		}
		// 关联到我所参与的流程
		Set<String> ids = getAwsOrgPermRealtionRepositoryByUser(me, "process", true);

		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (String id : ids) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if (model != null) {
				list.add(model);
			}
		}
		// Newer publish date first. When a date is null or the dates are equal, the comparison
		// falls back to process name.
		Collections.sort(list, new Comparator<PALRepositoryModel>() {
			@Override
			public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
				Timestamp time1 = o1.getPublishDate();
				Timestamp time2 = o2.getPublishDate();
				if (time1 != null && time2 != null && !time1.equals(time2)) {
					return time2.compareTo(time1);
				}
				return o1.getName().compareTo(o2.getName());
			}
		});
		JSONArray data = new JSONArray();
		int index = 0;
		for (PALRepositoryModel model : list) {
			// c limits matrix rows, that is shapes, not processes. The break further down only
			// leaves the shape loop, so this check is what stops the process loop once the limit
			// is reached.
			if (index >= c) {
				break;
			}
			String repositoryId = model.getId();
			String dutyUser = model.getDutyUser();
			String dutyUserName = "";
			if (!UtilString.isEmpty(dutyUser)) {
				UserModel userModel = SDK.getORGAPI().getUser(dutyUser);// user
				if (userModel != null) {
					dutyUserName = userModel.getUserName();
				}
			}
			
			String name = model.getName();
			// Shapes are ordered by their number, so rows within a process follow that order.
			List<Map<String, Object>> shapeList = CoeDesignerUtil.getShapeMessageJson2(repositoryId);// 每个流程节点信息
			OutputWordUtil.orderByNumber(shapeList);// 排序map
			for (Map<String, Object> shape : shapeList) {
				JSONObject trObj = new JSONObject();
				trObj.put("duty_r", "");// R/Responsibility 责任人
				trObj.put("counselor_c", "");// C/Counselor 参与人、审批人
				trObj.put("approval_a", "");// A/Approval 审批人
				trObj.put("notify_i", "");// I/Notify 知会人
				
				Set<String> relation = new HashSet<String>();
				JSONObject dataAttributes = (JSONObject) shape.get("attributes");
				if (dataAttributes != null) {
					JSONArray dataAttributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
					Map<String, String> shapeModelMap = OutputWordUtil.getShapeRelationMap(repositoryId, (String) shape.get("id"));
					boolean flag = false;
					for (int i = 0; i < dataAttributesJsonArray.size(); i++) {
						String values = "";
						JSONObject dataAttribute = dataAttributesJsonArray.getJSONObject(i);
						// Only attributes of type "awsorg" contribute RACI values. Other attribute
						// types are ignored.
						if (dataAttribute != null && dataAttribute.containsKey("type") && "awsorg".equals(dataAttribute.getString("type"))) {
							String key = dataAttribute.getString("key");
							String attributeValue = dataAttribute.getString("value");
							StringBuilder keyValue = new StringBuilder();
							// A missing key, or a null or empty value, skips the attribute without
							// setting any column.
							if (key == null || attributeValue == null || attributeValue.length() == 0) {
								continue;
							}
							// The JSON-array text is flattened to a comma list, e.g. ["d1","u2"]
							// becomes d1,u2, and duplicates are removed before splitting.
							attributeValue = attributeValue.replace("[", "").replace("]", "").replace("\"", "");
							String[] keyValues = OutputWordUtil.removeRepeat(attributeValue, ",").split(",");
							for (String keyId : keyValues) {
								// Ids that are missing from the shape's relation map are skipped,
								// because their type cannot be resolved.
								if ("".equals(keyId) || !shapeModelMap.containsKey(keyId)) {
									continue;
								}
								String text = shapeModelMap.get(keyId);
								JSONObject object = JSONObject.parseObject(text);
								String type = object.getString("type");
								if ("department".equals(type)) {
									DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(keyId);// department
									if (deptModel != null) {
										keyValue.append(OutputWordUtil.specialCharTransfer(deptModel.getName())).append(",");
									}
								}
								if ("user".equals(type)) {
									UserModel userModel = SDK.getORGAPI().getUser(keyId);// user
									if (userModel != null) {
										String id = userModel.getUID();
										// A column is marked as related when it names the current
										// user directly, or a role the user holds. Departments
										// never mark it.
										if (id.equals(me.getUID())) {
											relation.add(dataAttribute.getString("key"));
										}
										keyValue.append(OutputWordUtil.specialCharTransfer(userModel.getUserName())).append(",");
									}
								}
								if ("role".equals(type)) {
									RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);// role
									if (roleModel != null) {
										if (roleIds.contains(roleModel.getId())) {
											relation.add(dataAttribute.getString("key"));
										}
										keyValue.append(OutputWordUtil.specialCharTransfer(roleModel.getName())).append(",");
									}
								}
							}
							if (keyValue.length() > 0) {
								// This strips the trailing comma. For example, "Sales,Alice,"
								// becomes "Sales,Alice".
								values = keyValue.toString().substring(0, keyValue.length() - 1);
								// Keys other than the four RACI keys are resolved but never
								// stored, and they do not set flag.
								if ("duty_r".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("duty_r", values);// R/Responsibility 责任人
								} else if ("counselor_c".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("counselor_c", values);// C/Counselor 参与人、审批人
								} else if ("approval_a".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("approval_a", values);// A/Approval 审批人
								} else if ("notify_i".equals(dataAttribute.getString("key"))) {
									flag = true;
									trObj.put("notify_i", values);// I/Notify 知会人
								}
							}
						}
					}
					// A shape with no value in any RACI column produces no row and does not count
					// toward c.
					if (!flag) {// 至少有一个 RACI 角色上有值
						continue;
					}
					trObj.put("id", repositoryId);
					trObj.put("name", name);
					trObj.put("shapeId", (String) shape.get("id"));
					trObj.put("shapeName", shape.get("text").toString());
					trObj.put("shapeDesc", OutputWordUtil.specialCharTransfer((String) dataAttributes.get("shapeDesc")));
					trObj.put("dutyUser", dutyUserName);
					trObj.put("relation", "");
					StringBuilder sb = new StringBuilder();
					if(relation.contains("duty_r")) {
						sb.append("duty_r").append(",");
					}
					if(relation.contains("counselor_c")) {
						sb.append("counselor_c").append(",");
					}
					if(relation.contains("approval_a")) {
						sb.append("approval_a").append(",");
					}
					if(relation.contains("notify_i")) {
						sb.append("notify_i").append(",");
					}
					trObj.put("relation", sb.toString());
					data.add(trObj);
					index++;
					// This counts the row just added. Reaching c ends the shape loop, and the
					// check at the top of the process loop then ends the outer loop.
					if (index >= c) {
						break;
					}
				}
			}
		}
		result.put("data", data);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.rcaimatrix.html", result);
		
	}
	public String getCoeWorkSpaceAndOrgInfo() {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject data = new JSONObject();
		{// 工作空间
			// A null or empty workspace or company list yields an empty array, not a missing key.
			List<CoeWorkSpaceModel> workspaceList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
			JSONArray workspaces = new JSONArray();
			if (workspaceList != null && workspaceList.size() > 0) {
				for (CoeWorkSpaceModel workspace : workspaceList) {
					JSONObject obj = new JSONObject();
					obj.put("id", workspace.getUUId());
					obj.put("name", workspace.getWsName());
					workspaces.add(obj);
				}
			}
			data.put("workspaces", workspaces);
		}
		{// 公司
			List<CompanyModel> companyList = SDK.getORGAPI().getCompanys();
			JSONArray companys = new JSONArray();
			if (companyList != null && companyList.size() > 0) {
				for (CompanyModel company : companyList) {
					JSONObject obj = new JSONObject();
					obj.put("id", company.getId());
					obj.put("name", company.getNameI18N());
					companys.add(obj);
				}
			}
			data.put("companys", companys);
		}
		ro.put("data", data);
		return ro.toString();
	}
	/*
	 * 门户中打开流程，未指定taskId时默认取最近一次发布的taskId
	 */
	public String openPage(UserContext me, String uuid, String taskId) {
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (model != null && "process".equals(model.getMethodCategory())) {// 流程
			// The latest published taskId is filled in only for process models with no taskId
			// given. Other categories, or unknown uuids, pass the taskId through unchanged.
			if(UtilString.isEmpty(taskId)) {
				taskId = new PublishListHistory().getLastPublishTaskIdByModelId(uuid);// 获取最近一次发布的taskId
			}
		}
		return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, taskId);
	}
}
