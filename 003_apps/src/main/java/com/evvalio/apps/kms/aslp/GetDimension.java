/*
 * Looks up a dimension by id in DimensionCache after a session check and returns its fields as a
 * JSON object under "dimension". Stored numeric flags become booleans, and the creator's user id
 * becomes a display name when the user is in UserCache. The creation time is rendered as a 24-hour
 * timestamp string.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 根据维度ID，获取维度详细信息
 *
 */
public class GetDimension implements ASLP{

	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'dimensionId', required: true, desc: '维度ID'"
	}) 
	@Override
	public ResponseObject call(Map<String, Object> params) {
		
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		
		try
		{
			String sid = (String)params.get("sid");
			if(!SDK.getPortalAPI().checkSession(sid)){
				ro  = ResponseObject.newErrResponse("sid无效");
				return ro;
			}

			String dimensionId = (String)params.get("dimensionId");
			
			// The cache returns a plain Object that is cast here. An unknown id yields null and
			// the "dimension not found" error.
			DimensionModel dimensionModel = (DimensionModel)DimensionCache.getCache().get(dimensionId);
		
			if(dimensionModel == null) {
				ro  = ResponseObject.newErrResponse("维度不存在");
				return ro;
			}
			
			JSONObject dimensionJO = new JSONObject();
			dimensionJO.put("id", dimensionModel.getId());
			dimensionJO.put("dimensionName", dimensionModel.getDimensionName());
			dimensionJO.put("showType", dimensionModel.getShowType());
			// isExamine is true only when the stored value is exactly 1. isEnabled is true only
			// when the value equals KMSConstant.ENABLED.
			dimensionJO.put("isExamine", dimensionModel.getIsExamine() == 1);
			dimensionJO.put("memo", dimensionModel.getMemo());
			// If the creator's uid is not found in UserCache, the raw uid is returned in
			// createUsername instead of a name.
			dimensionJO.put("createUsername", UserCache.getModel(dimensionModel.getCreateUser()) == null? 
					dimensionModel.getCreateUser(): UserCache.getModel(dimensionModel.getCreateUser()).getUserName());
			// HH gives 24-hour time, so a 14:05:09 creation time stays 14:05:09 rather than
			// 02:05:09.
			dimensionJO.put("createTime", UtilDate.datetimeFormat(dimensionModel.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
			dimensionJO.put("isEnabled", dimensionModel.getIsEnabled() ==KMSConstant.ENABLED);
			dimensionJO.put("hotspotDefId", dimensionModel.getHotspotDefId());
			dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());
			
			ro  = ResponseObject.newOkResponse("查询成功").put("dimension", dimensionJO);
			
		}catch(Exception e)
		{
			e.printStackTrace();
			ro  = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
