/*
 * Builds JSON response strings for a team's process publishing pages. PALPublisherData walks the
 * repository cache of one workspace and lists the files in use, with their publish and stop flags.
 * Three getters each read the form rows of one BO table bound to a process instance, through the
 * shared boData helper. getPublishHistoryList joins publish history rows with names and versions
 * from the repository cache. Every method wraps its array under "data" in an OK ResponseObject.
 */
package com.evvalio.apps.coe.pal.teamwork.web;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * 小组中的流程发布：资产库中可发布的流程、发布申请（发布/变更/停用）的表单数据、流程的发布历史
 */
public class ProcessPublishWeb extends ActionWeb {

	private UserContext _uc;

	public ProcessPublishWeb(UserContext userContext) {
		super(userContext);
		this._uc = userContext;
	}

	/**
	 * 资产库中在用的流程文件及其发布状态
	 */
	public String PALPublisherData(String wsId, String teamId) {
		JSONArray data = new JSONArray();
		Iterator<PALRepositoryModel> it = PALRepositoryCache.getByWsId(wsId);
		// A null iterator from the cache is treated like an empty one, so the response still
		// returns with an empty data array.
		while (it != null && it.hasNext()) {
			PALRepositoryModel model = it.next();
			// Files whose isUse is false are left out entirely, whatever their publish state.
			if (!model.isUse()) {
				continue;
			}
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId());
			obj.put("name", model.getName());
			obj.put("versionId", model.getVersionId());
			obj.put("version", model.getVersion());
			obj.put("methodId", model.getMethodId());
			obj.put("parentId", model.getParentId());
			obj.put("isPublish", model.isPublish());
			obj.put("isStop", model.isStop());
			data.add(obj);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// wsId and teamId are echoed back unchanged, so the client can match the answer to its
		// request.
		ro.put("wsId", wsId);
		ro.put("teamId", teamId);
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * 发布申请中新发布的文件（BO_ACT_COE_PUBLISH_N）
	 */
	public String getPublishAddData(String processInstId) {
		return boData("BO_ACT_COE_PUBLISH_N", processInstId);
	}

	/**
	 * 发布申请中停用的文件（BO_ACT_COE_PUBLISH_S）
	 */
	public String getPublishStopData(String processInstId) {
		return boData("BO_ACT_COE_PUBLISH_S", processInstId);
	}

	/**
	 * 发布申请中变更的文件（BO_ACT_COE_PUBLISH_C）
	 */
	public String getPublishChangeData(String processInstId) {
		return boData("BO_ACT_COE_PUBLISH_C", processInstId);
	}

	private String boData(String boName, String processInstId) {
		// Rows are matched by bindId equal to the process instance id; each BO becomes one JSON
		// object built from its fields.
		List<BO> list = SDK.getBOAPI().query(boName).bindId(processInstId).list();
		JSONArray data = new JSONArray();
		for (BO bo : list) {
			data.add(new JSONObject(bo));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * 流程（各版本）在资产库中的发布历史，新的在前
	 */
	public String getPublishHistoryList(String repositoryId, String wsId) {
		List<PublishListHistoryModel> list = new PublishListHistory().getRepositoryListByResourceId(repositoryId, wsId);
		JSONArray data = new JSONArray();
		for (PublishListHistoryModel model : list) {
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId());
			obj.put("repositoryId", model.getPalRepositoryId());
			// Name and version come from the repository cache by id. A history entry whose
			// repository is not cached gets empty strings instead of failing.
			PALRepositoryModel plModel = PALRepositoryCache.getCache().get(model.getPalRepositoryId());
			obj.put("name", plModel == null ? "" : plModel.getName());
			obj.put("version", plModel == null ? "" : plModel.getVersion());
			obj.put("actionType", model.getActionType());
			obj.put("publishDesc", model.getPublishDesc());
			// A missing publish date becomes "" rather than null in the JSON.
			obj.put("publishDate", model.getPublishDate() == null ? "" : UtilDate.datetimeFormat(model.getPublishDate()));
			obj.put("taskId", model.getTaskId());
			data.add(obj);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}
}
