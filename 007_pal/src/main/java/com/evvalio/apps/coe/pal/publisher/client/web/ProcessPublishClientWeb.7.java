package com.evvalio.apps.coe.pal.publisher.client.web;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishFrequencyDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishFrequencyModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessPublishClientWeb extends AbstPortalSkins implements
		PortalSkinsInterface {
	private UserContext _uc;

	/**
	 * Sorts by publish date, newest first, but only when both dates are set and differ. A null on
	 * either side falls through to level ascending, then orderIndex ascending. The int subtraction
	 * can overflow only for values far apart near the int limits.
	 */
	private class MyComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			// 1.判断发布时间是否相同
			Timestamp p1 = o1.getPublishDate();
			Timestamp p2 = o2.getPublishDate();
			if (p1 != null && p2 != null && !p1.equals(p2)) { return p2
					.compareTo(p1); }
			// 2.判断等级是否一样
			int level1 = o1.getLevel();
			int level2 = o2.getLevel();
			if (level1 != level2) { return level1 - level2; }
			// 3.判断设定的排列顺序是否一样
			int order1 = o1.getOrderIndex();
			int order2 = o2.getOrderIndex();
			return order1 - order2;
		}

	};

	private JSONArray assembleData2(List<PALRepositoryModel> list) {
		PublishListHistory pHistory = new PublishListHistory();
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			PALRepositoryModel model = list.get(i);
			JSONObject object = pHistory.getLastPublishByModelId(model.getId());
			JSONObject object2 = new JSONObject();
			if (object != null) {
				String userId = object.getString("userId");
				String userName = "";
				if (com.evvalio.bpms.org.cache.UserCache.getModel(userId) != null) {
					userName = com.evvalio.bpms.org.cache.UserCache
							.getModel(userId).getUserName();
				}
				object2.put("user", userName);
				object2.put("departmentPath", getDeptPath(userId));
				object2.put("publishDate",
						UtilDate.datetimeFormat(object.getTimestamp("date")));
				object2.put("publishDesc", object.getString("desc"));
			} else {
				object2.put("user", "");
				object2.put("departmentPath", "");
				object2.put("publishDate", "");
				object2.put("publishDesc", "");
			}
			object2.put("id", model.getId());
			object2.put("name", model.getName());
			object2.put("version", VersionUtil.getVersionStrV(model.getVersion()));

			// 流程分类ID 方法id
			object2.put("method", model.getMethodId());
			object2.put("category", model.getMethodCategory());

			// The path starts with the model's own name and its id is put in idSets before
			// getFilePath is called, so the model is already in the set of visited ids when the
			// parent chain is walked.
			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets = new HashSet<String>();

			sBuilder.append(model.getName());
			idSets.add(model.getId());
			getFilePath(model, sBuilder, idSets);
			object2.put("path", sBuilder.toString());
			result.add(object2);
		}
		// The same PublishListHistory instance serves every row. When a model has no publish
		// record, user, departmentPath, publishDate and publishDesc are still sent as empty
		// strings, so every row has the same keys.
		return result;
	}

	/**
	 * The value is put in single quotes and every quote inside it is doubled, so O'Neil becomes
	 * 'O''Neil'. A null wsId becomes the text 'null' through String.valueOf, not an exception.
	 */
	private static String toSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * type null or "publish" selects published repositories. Any other value flips the two
	 * trailing flags. The list is never null after the DAO call, so assembleData2 always gets a
	 * list.
	 */
	public String queryPublishRepositoryDataJson(UserContext uc, String wsId,
			String category, String type) {
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		String wsIdsql = toSqlLiteral(wsId);
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = null;
		if (type == null || "publish".equals(type)) {
			list = dao.getRepositoryListByPublishRole(wsIdsql, roleId, null,
					category, true, false);
		} else {
			list = dao.getRepositoryListByPublishRole(wsIdsql, roleId, null,
					category, false, true);
		}
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		JSONArray result = assembleData2(list);
		ro.setData(result);
		return ro.toString();
	}

	/**
	 * Merges the role-visible list with processes granted through org permissions. Only models in
	 * the requested workspace that are not already listed are added, and idSet keeps the ids
	 * unique.
	 */
	public String queryPublishRepositoryDataJson(UserContext uc, String wsId,
			String category) {
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		String wsIdsql = toSqlLiteral(wsId);
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryListByPublishRole(
				wsIdsql, roleId, null, category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		// 通过权限分配的axe应用来判断某个发布流程实例是否可见
		boolean flag = false;
		// This call is given the _uc field and not the uc parameter, so the extra visible
		// processes depend on whatever context the field holds.
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc,
				category, true);

		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {

				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(processId);

				// wsIdsql is the quoted literal, so this indexOf is a substring test against the
				// wrapped id. A model whose wsId is only part of the requested id also matches,
				// and an empty wsId matches every time.
				if (model != null && wsIdsql.indexOf(model.getWsId()) > -1
						&& !idSet.contains(model.getId())) {
					list.add(model);
					idSet.add(model.getId());
					flag = true;
				}
			}
		}
		// The result is sorted only when extra models were added from the org-permission set.
		// Otherwise the order the DAO returned is kept.
		if (flag) {
			Collections.sort(list, new MyComparator());
		}
		JSONArray result = assembleData2(list);

		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 可发布工作区
	 * 
	 * @param uc
	 * @return
	 */
	public String queryPermWorkspaceDataJson(UserContext uc) {
		ResponseObject ro = ResponseObject.newOkResponse();

		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(
				uc, roleId, null);

		JSONArray ws = new JSONArray();
		if (wsList != null && wsList.size() > 0) {
			for (int i = 0; i < wsList.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("wsId", wsList.get(i).get("wsId"));
				object.put("wsName", wsList.get(i).get("wsName"));
				ws.add(object);
			}
		}
		ro.setData(ws);
		return ro.toString();
	}

	/**
	 * Same ordering rules as MyComparator, but uses the create date in place of the publish date.
	 */
	private class CreateDateComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			// 1.判断添加时间是否相同
			Timestamp p1 = o1.getCreateDate();
			Timestamp p2 = o2.getCreateDate();
			if (p1 != null && p2 != null && !p1.equals(p2)) { return p2
					.compareTo(p1); }
			// 2.判断等级是否一样
			int level1 = o1.getLevel();
			int level2 = o2.getLevel();
			if (level1 != level2) { return level1 - level2; }
			// 3.判断设定的排列顺序是否一样
			int order1 = o1.getOrderIndex();
			int order2 = o2.getOrderIndex();
			return order1 - order2;
		}

	};

	/**
	 * 发布动态的历史部分
	 * 
	 * @param uc
	 * @param wsId
	 * @param type
	 * @return
	 */
	public String queryDynamicHistoryDataJson(UserContext uc, String wsId,
			String type) {

		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");

		String wsIdsql = toSqlLiteral(wsId);

		ResponseObject ro = ResponseObject.newOkResponse();

		if (type == null || "publish".equals(type)) {

			// 获取当前工作区下曾发布过的流程
			PublishListHistory dao = new PublishListHistory();
			List<JSONObject> modelList = dao.getPublishListHistoryByRole(
					roleId, null, wsIdsql, null);
			// 获得有权限查看的模型
			PALRepository repository = new PALRepository();
			Set<String> palVersionIds = repository
					.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<>();
			// Expands every permitted versionId into all of its repository ids, because history
			// rows refer to repository ids and not version ids.
			for (String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache
						.getByVersionId(versionId);
				if (!isEmpty(list)) {
					for (PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}

			// 过滤
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject object : modelList) {
				String repositoryId = object.getString("repositoryId");
				if (palProcessIds.contains(repositoryId)) {
					list.add(object);
				}
			}

			JSONArray result = new JSONArray();
			for (JSONObject object : list) {
				JSONObject object2 = new JSONObject();
				String repositoryId = object.getString("repositoryId");
				// The row passed the filter against ids found in the cache a moment earlier, so
				// this lookup is expected to succeed. A model evicted in between would make
				// palModel null.
				PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(repositoryId);

				object2.put("id", palModel.getId());
				object2.put("version",
						VersionUtil.getVersionStrV(palModel.getVersion()));

				String userName = "";
				if (com.evvalio.bpms.org.cache.UserCache.getModel(object
						.getString("userId")) != null) {
					userName = com.evvalio.bpms.org.cache.UserCache
							.getModel(object.getString("userId")).getUserName();
				}

				String actionType = object.getString("actionType");
				String intro = "";
				// Only "N" and "C" have their own label. Every other actionType gets the stop
				// label, and a null actionType throws in the string switch.
				switch (actionType) {
				case "N":
					intro = "新发布";

					break;
				case "C":
					intro = "变更";
					break;
				default:
					intro = "停用";
					break;
				}
				object2.put("name", palModel.getName() + "[" + intro + "]");

				object2.put("user", userName);
				object2.put("publishDate",
						UtilDate.datetimeFormat(object
								.getTimestamp("publishDate")));
				object2.put("publishDesc", object.getString("publishDesc"));

				object2.put("isPublish",
						palModel.isPublish() == true ? "1" : "0");

				// 流程分类ID 方法id
				object2.put("method", palModel.getMethodId());
				object2.put("category", palModel.getMethodCategory());

				String categoryName = "";
				// 获取所属分类
				if (palModel.getLevel() > 2) {
					PALRepositoryModel model = palModel;
					while (true) {
						String pid = model.getParentId();
						PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache
								.getCache().get(pid);
						if (parentModel == null) {
							break;
						} else {
							if (parentModel.getLevel() <= 2) {
								categoryName = parentModel.getName();
								break;
							} else {
								model = parentModel;
							}
						}
					}
				} else {
					categoryName = palModel.getName();
				}

				object2.put("categoryName", categoryName);

				result.add(object2);
			}
			ro.setData(result);
			return ro.toString();
		}

		// 下面是查看历史部分
		JSONArray result = new JSONArray();
		List<PALRepositoryModel> list = new ArrayList<>();

		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);

		Iterator<PALRepositoryModel> iterator = PALRepositoryCache
				.getByWsId(wsId);

		while (iterator.hasNext()) {
			PALRepositoryModel model = iterator.next();

			if (palVersionIds.contains(model.getVersionId())) {
				list.add(model);
			}
		}

		Collections.sort(list, new CreateDateComparator());

		for (PALRepositoryModel palModel : list) {
			JSONObject object2 = new JSONObject();

			// 创建人
			String userName = "";
			String userId = palModel.getCreateUser();
			if (!UtilString.isEmpty(userId)
					&& com.evvalio.bpms.org.cache.UserCache
							.getModel(userId) != null) {
				userName = com.evvalio.bpms.org.cache.UserCache
						.getModel(userId).getUserName();
			}

			object2.put("id", palModel.getId());
			object2.put("version",
					VersionUtil.getVersionStrV(palModel.getVersion()));
			object2.put("user", userName);
			object2.put("name", palModel.getName());
			object2.put("createDate",
					UtilDate.datetimeFormat(palModel.getCreateDate()));
			object2.put("isPublish", palModel.isPublish() == true ? "1" : "0");

			// 流程分类ID 方法id
			object2.put("method", palModel.getMethodId());
			object2.put("category", palModel.getMethodCategory());

			String categoryName = "";
			// 获取所属分类
			if (palModel.getLevel() > 2) {
				PALRepositoryModel model = palModel;
				while (true) {
					String pid = model.getParentId();
					PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache
							.getCache().get(pid);
					if (parentModel == null) {
						break;
					} else {
						if (parentModel.getLevel() <= 2) {
							categoryName = parentModel.getName();
							break;
						} else {
							model = parentModel;
						}
					}
				}
			} else {
				categoryName = palModel.getName();
			}

			object2.put("categoryName", categoryName);

			result.add(object2);
		}

		ro.setData(result);
		return ro.toString();
	}

	/**
	 * Same as queryDynamicHistoryDataJson, but each row also carries departmentPath and the full
	 * path from getFilePath in place of categoryName.
	 */
	public String queryDynamicHistoryMoreDataJson(UserContext uc, String wsId,
			String type) {
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");

		String wsIdsql = toSqlLiteral(wsId);

		ResponseObject ro = ResponseObject.newOkResponse();

		if (type == null || "publish".equals(type)) {

			// 获取当前工作区下曾发布过的流程
			PublishListHistory dao = new PublishListHistory();
			List<JSONObject> modelList = dao.getPublishListHistoryByRole(
					roleId, null, wsIdsql, null);
			// 获得有权限查看的模型
			PALRepository repository = new PALRepository();
			Set<String> palVersionIds = repository
					.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<>();
			for (String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache
						.getByVersionId(versionId);

				if (!isEmpty(list)) {
					for (PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}

			// 过滤
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject object : modelList) {
				String repositoryId = object.getString("repositoryId");
				if (palProcessIds.contains(repositoryId)) {
					list.add(object);
				}
			}

			JSONArray result = new JSONArray();
			for (JSONObject object : list) {
				JSONObject object2 = new JSONObject();
				String repositoryId = object.getString("repositoryId");
				PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(repositoryId);

				object2.put("id", palModel.getId());
				object2.put("version",
						VersionUtil.getVersionStrV(palModel.getVersion()));

				String userName = "";
				if (com.evvalio.bpms.org.cache.UserCache.getModel(object
						.getString("userId")) != null) {
					userName = com.evvalio.bpms.org.cache.UserCache
							.getModel(object.getString("userId")).getUserName();
				}

				String actionType = object.getString("actionType");
				String intro = "";
				switch (actionType) {
				case "N":
					intro = "新发布";
					break;
				case "C":
					intro = "变更";
					break;
				default:
					intro = "停用";
					break;
				}

				object2.put("name", palModel.getName() + "[" + intro + "]");

				object2.put("user", userName);
				object2.put("departmentPath",
						getDeptPath(object.getString("userId")));
				object2.put("publishDate",
						UtilDate.datetimeFormat(object
								.getTimestamp("publishDate")));
				object2.put("publishDesc", object.getString("publishDesc"));
				object2.put("isPublish",
						palModel.isPublish() == true ? "1" : "0");

				// 流程分类ID 方法id
				object2.put("method", palModel.getMethodId());
				object2.put("category", palModel.getMethodCategory());

				StringBuilder sBuilder = new StringBuilder();
				Set<String> idSets = new HashSet<String>();
				sBuilder.append(palModel.getName());
				idSets.add(palModel.getId());
				getFilePath(palModel, sBuilder, idSets);
				object2.put("path", sBuilder.toString());

				result.add(object2);
			}
			ro.setData(result);
			return ro.toString();
		}

		// 下面是查看历史部分
		JSONArray result = new JSONArray();
		List<PALRepositoryModel> list = new ArrayList<>();

		PALRepository repository = new PALRepository();
		Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);

		Iterator<PALRepositoryModel> iterator = PALRepositoryCache
				.getByWsId(wsId);

		while (iterator.hasNext()) {
			PALRepositoryModel model = iterator.next();

			if (palVersionIds.contains(model.getVersionId())) {
				list.add(model);
			}
		}

		Collections.sort(list, new CreateDateComparator());

		for (PALRepositoryModel palModel : list) {
			JSONObject object2 = new JSONObject();
			object2.put("id", palModel.getId());
			object2.put("version",
					VersionUtil.getVersionStrV(palModel.getVersion()));

			// 创建人
			String userName = "";
			String userId = palModel.getCreateUser();
			if (!UtilString.isEmpty(userId)
					&& com.evvalio.bpms.org.cache.UserCache
							.getModel(userId) != null) {
				userName = com.evvalio.bpms.org.cache.UserCache
						.getModel(userId).getUserName();
			}

			object2.put("name", palModel.getName());
			object2.put("user", userName);
			object2.put("departmentPath", getDeptPath(palModel.getCreateUser()));
			object2.put("createDate",
					UtilDate.datetimeFormat(palModel.getCreateDate()));
			object2.put("isPublish", palModel.isPublish() == true ? "1" : "0");

			// 流程分类ID 方法id
			object2.put("method", palModel.getMethodId());
			object2.put("category", palModel.getMethodCategory());

			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets = new HashSet<String>();
			sBuilder.append(palModel.getName());
			idSets.add(palModel.getId());
			getFilePath(palModel, sBuilder, idSets);
			object2.put("path", sBuilder.toString());

			result.add(object2);

		}

		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 取得需要发布的信息
	 * 
	 * @param me
	 * @param type
	 * @param wsId
	 * @return
	 */
	public String queryPublishRepositoryDataJsonByType(UserContext me,
			String type, String wsId) {

		// A null type throws here, because the switch is on a String. Any value other than
		// "publish" or "stop" returns the most viewed published processes.
		switch (type) {
		case "publish":
			return queryPublishRepositoryDataJson(me, wsId, "process");

		case "stop": {
			JSONObject param = getXPagesBasicParam(me, null);
			String roleId = param.getString("roleId");
			// 查询当前工作区下历史发布的停用流程,该流程一定曾发布过
			PublishListHistory history = new PublishListHistory();
			// Ids with a stop ("S") record in this workspace. A model must be unpublished now and
			// have such a record, so only processes that were once published and later stopped are
			// listed.
			Set<String> publishHistorySet = history.getPublishDataByActiontype(
					"S", wsId);

			PALRepository repository = new PALRepository();
			Set<String> palVersionIds = repository
					.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<>();

			for (String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache
						.getByVersionId(versionId);

				if (!isEmpty(list)) {
					for (PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}

			Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc,
					null, false);

			// 合并这两个有权限查看到的流程实例
			palProcessIds.addAll(awsProcessIds);

			List<PALRepositoryModel> list = new ArrayList<>();

			Iterator<PALRepositoryModel> iterator = PALRepositoryCache
					.getByWsId(wsId);

			while (iterator.hasNext()) {
				PALRepositoryModel model = iterator.next();

				if (!model.isPublish() && "process".equals(model.getMethodCategory())
						&& publishHistorySet.contains(model.getId())
						&& palProcessIds.contains(model.getId())) {
					list.add(model);
				}
			}
			Collections.sort(list, new MyComparator());

			JSONArray data = assembleData2(list);
			ResponseObject r2 = ResponseObject.newOkResponse();
			r2.setData(data);
			return r2.toString();
		}

		default: {
			List<JSONObject> tempList = new ArrayList<>();
			PublishFrequencyDao frequencyDao = new PublishFrequencyDao();
			List<PublishFrequencyModel> frequencyModels = frequencyDao
					.getDataOrderByCount(wsId);
			// With no frequency data the response is an OK with an empty list, and the publish
			// query is skipped.
			if (frequencyModels == null || frequencyModels.size() == 0) {
				ResponseObject r = ResponseObject.newOkResponse();
				r.setData(tempList);
				return r.toString();
			}

			Map<String, Integer> map = new HashMap<String, Integer>();
			for (PublishFrequencyModel model : frequencyModels) {
				// Keyed by versionId, so every repository sharing a version gets the same count.
				// If a versionId appears twice, the later count wins.
				map.put(model.getPlversionId(), model.getCount());
			}

			// Reuses the published-process query and reparses its JSON, then keeps only rows whose
			// versionId has a count. Rows whose id is gone from the cache are dropped.
			String result = queryPublishRepositoryDataJson(me, wsId, "process");
			JSONObject ro = JSONObject.parseObject(result);
			JSONArray array = ro.getJSONArray("data");
			for (int i = 0; i < array.size(); i++) {
				JSONObject object = array.getJSONObject(i);
				String id = object.getString("id");
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache
						.getCache().get(id);

				if (model == null) {
					continue;
				}

				String versionId = model.getVersionId();

				if (map.containsKey(versionId)) {
					object.put("viewCount", map.get(versionId));
					tempList.add(object);
				}
			}

			Collections.sort(tempList, new CountComparator());

			ResponseObject r = ResponseObject.newOkResponse();
			r.setData(tempList);
			return r.toString();
		}
		}
	}

	/**
	 * Sorts by viewCount, highest first. Every object sorted here has viewCount set from the
	 * frequency map, so the unboxing only fails if a stored count is null.
	 */
	private class CountComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			Integer count1 = o1.getInteger("viewCount");
			Integer count2 = o2.getInteger("viewCount");

			return count2 - count1;
		}

	};

}
