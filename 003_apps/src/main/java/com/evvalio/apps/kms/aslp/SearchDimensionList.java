/*
 * Lists the child dimensions of a parent dimension as JSON, filtered by one of four permission
 * modes. After checking the session and the parent ID, it picks a DimensionService query based on
 * permType. It then turns each returned DimensionModel into a JSON object, dropping any whose ID
 * is already in the output, as checked by hasRepeatDimension. Validation failures return an error
 * response; exceptions are printed and their message returned.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchDimensionList implements ASLP {

	@Meta(parameter = { "name: 'sid', required: true, desc: 'sid'", "name: 'parentId', required: true, desc: '父维度ID'",
			"name: 'permType', required: false, desc: '维度的权限类型，值：manage、access，分别代表管理权限、访问权限，默认是管理权限'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			String sid = (String) params.get("sid");
			if (!SDK.getPortalAPI().checkSession(sid)) {
				ro = ResponseObject.newErrResponse("sid无效");
				return ro;
			}

			String parentId = (String) params.get("parentId");
			// An empty parentId or "root" skips the cache lookup, since both stand for the top
			// level rather than a stored dimension.
			if (!UtilString.isEmpty(parentId) && !"root".equals(parentId)) {
				DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(parentId);
				if (dimensionModel == null) {
					ro = ResponseObject.newErrResponse("父维度Id不存在");
					return ro;
				}
			}

			// Defaults to manage only when the key is absent; a present key is used as given and
			// must match one of the accepted values below.
			String permType = "manage";
			if (params.containsKey("permType")) {
				permType = (String) params.get("permType");
			}

			// Besides manage and access, the values "all" and "allenable" are also accepted.
			if (!(permType.equals("manage") || permType.equals("access") || permType.equals("all")
					|| permType.equals("allenable"))) {
				ro = ResponseObject.newErrResponse("权限类型错误");
				return ro;
			}

			if ("root".equals(parentId)) {
				// "root" stands for the top-level dimension, stored as ""
				parentId = "";
			}

			JSONArray dimensionJA = new JSONArray();
			DimensionService dimensionService = new DimensionService();
			List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
			// manage and all both call queryListMgrDimensionsByParentId, with manage narrowed by
			// the caller's UID. access passes the UID plus whether that user is a knowledge
			// manager. allenable queries enabled dimensions without any user.
			if (permType.equals("manage")) {
				dimensionModels = dimensionService.queryListMgrDimensionsByParentId(parentId,
						UserContext.fromSessionId(sid).getUID());
			} else if (permType.equals("access")) {
				String uid = UserContext.fromSessionId(sid).getUID();
				dimensionModels = dimensionService.queryTreeAccessDimensionsByParentId(parentId, uid,
						KMSUtil.isKnwlManager(uid));
			} else if (permType.equals("all")) {
				dimensionModels = dimensionService.queryListMgrDimensionsByParentId(parentId);
			} else if (permType.equals("allenable")) {
				dimensionModels = dimensionService.queryTreeEnabledDimensionsByParentId(parentId);
			}

			// Output keeps the order the service returned, and a repeated ID keeps only its first
			// occurrence.
			for (DimensionModel dimensionModel : dimensionModels) {
				// skip dimensions already added to the result
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					dimensionJO.put("dimensionName", dimensionModel.getDimensionName());
					dimensionJO.put("showType", dimensionModel.getShowType());
					// isExamine is true only for the stored value 1; any other number maps to
					// false.
					dimensionJO.put("isExamine", dimensionModel.getIsExamine() == 1);
					dimensionJO.put("memo", dimensionModel.getMemo());
					// Falls back to the raw creator ID when the user cache has no model for it.
					dimensionJO.put("createUsername",
							UserCache.getModel(dimensionModel.getCreateUser()) == null ? dimensionModel.getCreateUser()
									: UserCache.getModel(dimensionModel.getCreateUser()).getUserName());
					dimensionJO.put("createTime",
							UtilDate.datetimeFormat(dimensionModel.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
					// isEnabled is true only when the stored flag equals KMSConstant.ENABLED.
					dimensionJO.put("isEnabled", dimensionModel.getIsEnabled() == KMSConstant.ENABLED);
					dimensionJO.put("hotspotDefId", dimensionModel.getHotspotDefId());
					dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());
					dimensionJO.put("hasPerm", dimensionModel.isHasPerm());

					dimensionJA.add(dimensionJO);
				}
			}

			ro = ResponseObject.newOkResponse("查询成功").put("list", dimensionJA);
		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

	/**
	 * Linear scan comparing the model's ID with each stored "id" string, so building a list of n
	 * dimensions costs about n*n/2 comparisons, e.g. 45 for 10 dimensions.
	 */
	public boolean hasRepeatDimension(JSONArray dimensions, DimensionModel dimensionModel) {
		for (int i = 0; i < dimensions.size(); i++) {
			JSONObject dimensionJO = dimensions.getJSONObject(i);
			if (dimensionModel.getId().equals(dimensionJO.getString("id"))) {
				return true;
			}
		}

		return false;
	}
}
