/*
 * ASLP endpoint that checks its parameter map step by step, then asks DimensionService to create a
 * dimension and returns the new dimension id. Each check returns an error response at once, so
 * creation runs only after the session, name, parent id, show type and creator have all passed.
 * Any exception, such as a missing required parameter, is turned into an error response carrying
 * its message.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class CreateDimension implements ASLP{

	@Override
	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'dimensionName', required: true, desc: '维度名称'",
			"name: 'parentId', required: true, desc: '父维度Id：\"\"表示根维度'",
			"name: 'showType', required: true, desc: '维度类型，1：允许发布知识 2：不允许发布知识'",
			"name: 'isExamine', required: true, desc: '发布是否需要审批，默认false'",
			"name: 'memo', required: false, desc: '维度描述'",
			"name: 'isEnabled', required: true, desc: '是否启用，默认启用'",
			"name: 'createUser', required: false, desc: '创建人'"
	})
	public ResponseObject call(Map<String, Object> params) {
		// Every path below replaces this warning default: an early error, the success response, or
		// the catch block.
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			
			String sid = (String) params.get("sid");
			if(!SDK.getPortalAPI().checkSession(sid)) {
				ro=ResponseObject.newErrResponse("sid无效");
				return ro;
			}
			
			String dimensionName = (String) params.get("dimensionName");
			// Trimming makes a name of only spaces, such as "   ", fail the same way as a missing
			// name.
			if(UtilString.isEmpty(dimensionName)||UtilString.isEmpty(dimensionName.trim())) {
				ro=ResponseObject.newErrResponse("维度名称不允许为空");
				return ro;
			}
			
			String parentId = (String) params.get("parentId");
			// An empty parentId marks a root dimension and skips the lookup; any other value must
			// already be in DimensionCache.
			if(!parentId.equals("")) {
				DimensionModel dimensionModel = DimensionCache.getCache().get(parentId);
				if(dimensionModel == null) {
					ro=ResponseObject.newErrResponse("父维度Id不存在");
					return ro;
				}
			}
			
			// showType is parsed from its string form, so both 1 and "1" are accepted. A
			// non-numeric value throws and ends in the catch block, and only 1 or 2 pass the range
			// check.
			Integer showTypeI = Integer.valueOf(params.get("showType").toString());
			int showType = showTypeI.intValue();
			if(showTypeI!=null) {
				if(showType!=2&&showType!=1) {
					ro=ResponseObject.newErrResponse("维度类型不正确");
					return ro;
				}
			}
			
			// The session user is the default creator. A createUser key replaces it before the
			// user lookup, even when that key maps to null.
			String createUser = UserContext.fromSessionId(sid).getUID();
			if(params.containsKey("createUser")) {
				createUser = (String) params.get("createUser");
			}
			UserModel createUserModel = SDK.getORGAPI().getUser(createUser);
			if(createUserModel==null||createUserModel.isClosed()) {
				ro=ResponseObject.newErrResponse("创建人UID不存在或已注销");
				return ro;
			}
			
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, such
			// as "yes", gives false.
			boolean isExamine = Boolean.valueOf(params.get("isExamine").toString());
			
			String memo = (String) params.get("memo");
			boolean isEnabled = Boolean.valueOf(params.get("isEnabled").toString());
			
			DimensionService dimensionService = new DimensionService();
			String dimensionId = dimensionService.createDimension(dimensionName, parentId, showTypeI, isExamine,
					memo, createUser, "", isEnabled);
			ro = ResponseObject.newOkResponse("创建成功").put("dimensionId", dimensionId);
		}catch(Exception e) {
			e.printStackTrace();
			ro=ResponseObject.newErrResponse(e.getMessage());
		}
		
		return ro;
	}

}
