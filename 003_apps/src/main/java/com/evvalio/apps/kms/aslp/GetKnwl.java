/*
 * Fetches a knowledge card by id from CardCache after a session check and returns its fields as
 * JSON under "knwl". Timestamps are formatted, numeric flags become booleans, and an accessURL
 * pointing at the card browse page is added for the caller.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 根据知识ID，获取知识详细信息
 *
 */
public class GetKnwl implements ASLP{

	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'knwlId', required: true, desc: '知识ID'",
			"name: 'isPage', required: false, desc: '是否是独立页面（非侧边栏打开）'"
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

			String knwlId = (String)params.get("knwlId");
			
			CardModel cardModel = (CardModel)CardCache.getCache().get(knwlId);
		
			if(cardModel == null) {
				ro  = ResponseObject.newErrResponse("知识不存在");
				return ro;
			}
			// isPage is parsed with Boolean.valueOf on its string form, so only "true" (any case)
			// gives true. For example, "yes" or "1" gives false.
			boolean isPage = false;
			if (params.containsKey("isPage")) {
				isPage =  Boolean.valueOf(params.get("isPage").toString());
			}
			
			JSONObject cardJO = new JSONObject();
			cardJO.put("knwlId", cardModel.getId());
			cardJO.put("knwlName", cardModel.getCardName());
			cardJO.put("createUser", cardModel.getCreateUser());
			cardJO.put("createTime", UtilDate.datetimeFormat24(cardModel.getCreateTime()));
			cardJO.put("lastUpdate", UtilDate.datetimeFormat24(cardModel.getLastUpdate()));
			cardJO.put("onlineLevel", cardModel.getOnlineLevel());
			cardJO.put("securityLevel", cardModel.getSecurityLevel());
			cardJO.put("readCount", cardModel.getReadCount());
			// isPublished compares with KMSConstant.PUBLISHED. isComment and isRate are true only
			// for 1, which reverses the 1/0 mapping used when a card is created.
			cardJO.put("isPublished", cardModel.getIsPublished()==KMSConstant.PUBLISHED);
			// The valid date is formatted as a date only, while the creation and update times
			// above keep the time of day.
			cardJO.put("validDate", UtilDate.dateFormat(cardModel.getValidDate()));
			cardJO.put("isComment", cardModel.getIsComment() == 1);
			cardJO.put("isRate", cardModel.getIsRate()==1);
			// The relative link embeds the caller's sid, the card id and isPage, for example
			// ending in "&isPage=true" for a standalone page.
			cardJO.put("accessURL",  "./w?sid="+sid+"&cmd=com.evvalio.apps.kms_knwl_center_browse_card_page&cardId="+knwlId+"&isPage="+isPage);
			cardJO.put("externalUrl", cardModel.getExternalUrl());
			cardJO.put("extParams",cardModel.getExtParams());
			
			ro  = ResponseObject.newOkResponse("查询成功").put("knwl", cardJO);
			
		}catch(Exception e)
		{
			e.printStackTrace();
			ro  = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
