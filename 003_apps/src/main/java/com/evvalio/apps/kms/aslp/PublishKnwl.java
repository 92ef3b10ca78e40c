/*
 * Publishes knowledge cards into dimensions on behalf of the session's user. It checks the
 * session, then the user, then every card ID and then every dimension ID against the caches,
 * returning an error at the first failure. Only after all checks pass does it build the metadata
 * object and a joined tag string and hand everything to CardService.publishCard. Any exception is
 * printed and returned as an error carrying its message.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * UID：无需传递。
 */
public class PublishKnwl implements ASLP {

	@Meta(parameter = { "name: 'sid', required: true, desc: 'sid'",
			"name: 'knwlIDArray', required: true, desc: '要发布的知识ID的JSON数组字符串'",
			"name: 'dimensionIDArray', required: true, desc: '要发布到的维度ID的JSON数组字符串'",
			"name: 'schemaMetaDataObject', required: false, desc: '元数据，格式：&#x7b;&quot;2&quot;&#x3a;&#x5b;&#x7b;&quot;metaValue&quot;&#x3a;&quot;&#x7c7b;&#x578b;&#x4e3a;&#x6587;&#x672c;&#x6846;&#x7684;&#x503c;&quot;,&quot;schemaId&quot;&#x3a;&quot;&#x5143;&#x6570;&#x636e;ID&quot;&#x7d;&#x5d;,&quot;01&quot;&#x3a;&#x5b;&#x7b;&quot;attrId&quot;&#x3a;&quot;&#x5c5e;&#x6027;ID&quot;,&quot;schemaId&quot;&#x3a;&quot;&#x5143;&#x6570;&#x636e;ID&quot;&#x7d;&#x5d;&#x7d;'",
			"name: 'tagArray', required: false, desc: '标签的JSON数组字符串'" })
	public ResponseObject call(Map<String, Object> params) {
		// Placeholder result; every path below replaces it with an error or a success response
		// before returning.
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			String sid = (String) params.get("sid");
			if (!SDK.getPortalAPI().checkSession(sid)) {
				ro = ResponseObject.newErrResponse("sid无效");
				return ro;
			}

			// The acting UID comes from the session rather than from params, so no UID argument is
			// read.
			String uid = UserContext.fromSessionId(sid).getUID();
			UserModel userModel = SDK.getORGAPI().getUser(uid);
			if (userModel == null || userModel.isClosed()) {
				ro = ResponseObject.newErrResponse("查询者UID不存在或已注销");
				return ro;
			}

			// All IDs are checked before anything is published, so one unknown ID, e.g. "b" in
			// ["a","b"], aborts the whole call with nothing written.
			JSONArray publishKnwlIDArray = JSONArray.parseArray(params.get("knwlIDArray").toString());
			for (int i = 0; i < publishKnwlIDArray.size(); i++) {
				String knwlId = publishKnwlIDArray.getString(i);
				if (CardCache.getCache().get(knwlId) == null) {
					ro = ResponseObject.newErrResponse("知识不存在:" + knwlId);
					return ro;
				}
			}

			JSONArray publishDimensionIDArray = JSONArray.parseArray(params.get("dimensionIDArray").toString());
			for (int i = 0; i < publishDimensionIDArray.size(); i++) {
				String dimensionId = publishDimensionIDArray.getString(i);
				if (DimensionCache.getCache().get(dimensionId) == null) {
					ro = ResponseObject.newErrResponse("维度不存在:" + dimensionId);
					return ro;
				}
			}

			JSONObject schemaMetaDataJO = null;
			// When the parameter is omitted, metadata defaults to an object holding empty arrays
			// under the keys "01" and "2".
			if (params.get("schemaMetaDataObject") == null) {
				schemaMetaDataJO = new JSONObject();
				schemaMetaDataJO.put("01", new JSONArray());
				schemaMetaDataJO.put("2", new JSONArray());
			} else {
				schemaMetaDataJO = JSONObject.parseObject(params.get("schemaMetaDataObject").toString());
			}

			JSONArray tagArray = new JSONArray();
			if (params.get("tagArray") != null) {
				tagArray = JSONArray.parseArray(params.get("tagArray").toString());
			}
			String join = "";
			if (tagArray != null) {
				// Tags are flattened into one string with "@`@" between them, e.g. ["a","b"]
				// becomes "a@`@b"; an omitted tagArray gives an empty string.
				join = StringUtils.join(tagArray.toArray(new String[] {}), "@`@");
			}

			CardService cardService = new CardService();
			// Publishing runs in the session's user context; the last argument is passed as null.
			cardService.publishCard(UserContext.fromSessionId(sid), publishKnwlIDArray, publishDimensionIDArray,
					schemaMetaDataJO, join, null);

			ro = ResponseObject.newOkResponse("发布成功");
		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
