/*
 * ASLP endpoint that copies an existing DC file into a knowledge card's document storage and
 * returns the new file id. After it checks the session and confirms the card is in CardCache, it
 * builds a target DCContext. That context uses the KMS app's "-doc-" profile, is owned by the
 * card's creator, is keyed by the card id and takes the source file's name. DCUtil.copyDCFile
 * performs the transfer, and the new id is then read from the target context's DC message
 * attributes.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class CreateFile implements ASLP {

	@Override
	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'cardId', required: true, desc: '知识ID'",
			"name: 'dc', required: true, desc: 'DCContext对象'",
			"name: 'extParams',required:false,desc:'扩展信息，JSON字符串'"
	})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			String sid = (String) params.get("sid");
			if(!SDK.getPortalAPI().checkSession(sid)) {
				ro=ResponseObject.newErrResponse("sid无效");
				return ro;
			}
			
			String cardId = (String) params.get("cardId");
			CardModel cardModel = CardCache.getCache().get(cardId);
			if(cardModel == null) {
				ro=ResponseObject.newErrResponse("知识不存在");
				return ro;
			}
			
			DCContext dcContext = (DCContext) params.get("dc");
			KMSUtil.getNextFileVersion(cardId,dcContext.getFileName());
			
			// The target owner is the card's creator, not the session user, while the session user
			// is given as the acting context.
			DCContext newDCContext = new DCContext(UserContext.fromSessionId(sid),
					DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"),
					"com.evvalio.apps.kms",cardModel.getCreateUser(), cardId,dcContext.getFileName());
			
			// A false result becomes an error response. Exceptions from the copy, or from reading
			// fileId afterwards, are caught and reported with their message.
			boolean result = DCUtil.copyDCFile(dcContext, newDCContext);
			if(result) {
				ro=ResponseObject.newOkResponse("创建成功").put("fileId",
						(String)newDCContext.getDCMessage().getAttrs().get("fileId"));
			}else {
				ro=ResponseObject.newErrResponse("创建失败，复制DC失败");
			}
		}catch(Exception e) {
			e.printStackTrace();
			ro=ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
