/*
 * Mobile endpoints for the com.evvalio.apps.kms app. Most page methods merge a named template with
 * the session id as "sid", while data methods return ResponseObject JSON strings. Card search and
 * dimension lookups delegate to KnwlSearchWeb and KnwlCenterWeb, built from the UserContext
 * argument rather than this instance's context. The schema endpoint flattens MetaSchemaService
 * output into a JSON list. checkFullsearchAppActive reports which companion apps are active,
 * together with values from the app's systemParam property.
 */
package com.evvalio.apps.kms.web;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.MetaAttrModel;
import com.evvalio.apps.kms.service.MetaSchemaService;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KnwlMobileWeb extends ActionWeb {

	public KnwlMobileWeb(UserContext me) {
		super(me);
	}

	public String getMobileHome() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONObject params = new JSONObject();
		// Unlike the other pages, the home page gets one JSON object that holds both sessionId and
		// appId under "settingParam", not a plain sid.
		params.put("sessionId", getContext().getSessionId());
		params.put("appId", "com.evvalio.apps.kms");
		macroLibraries.put("settingParam", params);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.home.htm", macroLibraries);
	}

	/**
	 * 门户界面
	 * 
	 * @return
	 */
	public String toMobilePortalPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.portal.htm", macroLibraries);
	}

	/**
	 * 目录界面
	 * 
	 * @return
	 */
	public String toMobileDirectPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.direct.htm", macroLibraries);
	}
	
	/**
	 * 我的知识界面
	 * 
	 * @return
	 */
	public String toMobileMyKnwlPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.myknwl.htm", macroLibraries);
	}
	
	/**
	 * 文件详情界面
	 * 
	 * @return
	 */
	public String getMobileFileDetails(String fileId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Only fileId is passed through, unchanged; this template gets no session id.
		macroLibraries.put("fileId", fileId);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.file.details.htm", macroLibraries);
	}
	
	/**
	 * 最新发布文件，目前只返回空的成功结果
	 * 
	 * @return
	 */
	public String getMobileTopPublisFiles() {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		
		
		return responseObject.toString();
	}
	
	/**
	 * 创建知识界面
	 * 
	 * @return
	 */
	public String toCreateKnwlPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.create.htm", macroLibraries);
	}

	/**
	 * 元数据首页
	 * 
	 * @return
	 */
	public String toMobileMetaDataPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.meta.htm", macroLibraries);
	}

	/**
	 * 维度首页
	 * 
	 * @return
	 */
	public String toMobileDimensionPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.dimension.htm", macroLibraries);
	}

	/**
	 * 搜索界面
	 */
	public String toMobileSearchPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mobile.search.htm",macroLibraries);
	}

	/**
	 * 知识列表数据
	 * 
	 * @return
	 */
	public String mobileListsData(UserContext uc , String sortIndx ,String sortDir ,String searchDimensionIds ,
			String schemaMetaData , String cardName , String publishTime , String publishUser , String tags ,
			String lastPublishId , String searchType , String departId) {
		KnwlSearchWeb knwlSearchWeb = new KnwlSearchWeb(uc);
		// The first two arguments are fixed at 1 and 23, so mobile callers cannot change them. All
		// filter and sort arguments pass through unchanged.
		return knwlSearchWeb.attrMobileSearchCard( 1,23,sortIndx,sortDir,searchDimensionIds,
				schemaMetaData, cardName, publishTime, publishUser, tags, lastPublishId, searchType,departId);
	}

	/**
	 * 查询指定父维度下的维度树
	 * 
	 * @return
	 */
	public String getDimensionTreeJson(UserContext uc, String parentId,boolean isDimensionKnwlPage) {
		ResponseObject rs = ResponseObject.newOkResponse();
		KnwlCenterWeb web = new KnwlCenterWeb(uc);
		// KnwlCenterWeb returns a JSON array as a string, which is parsed again so that it nests
		// in the response as an array rather than as a quoted string.
		JSONArray dimensionJA = JSONArray.parseArray(web.getDimensionTreeJson(parentId,isDimensionKnwlPage));
		DimensionModel dimensionModel = DimensionCache.getCache().get(parentId);
		// parentLabel is added only when parentId names a cached dimension. For an unknown or root
		// id it is omitted, but parentId is still echoed back.
		if(dimensionModel != null){
			rs.put("parentLabel",dimensionModel.getDimensionName());
		}
		rs.put("dimensionJA", dimensionJA);
		rs.put("parentId",parentId);
		return rs.toString();
	}

	/**
	 * 获取搜索的schema
	 * 
	 * @return
	 */
	public String getSchemaMobile() {
		ResponseObject rs = ResponseObject.newOkResponse();
		MetaSchemaService schemaService = new MetaSchemaService();
		Map<String, Map<String, Object>> schemaAttrMap = schemaService
				.querySchemaAttrPublished(getContext().getUID());
		JSONArray schemaAttrJO = new JSONArray();
		for (String schemaId : schemaAttrMap.keySet()) {
			Map<String, Object> schemaMap = schemaAttrMap.get(schemaId);
			JSONObject schemaJO = new JSONObject();
			schemaJO.put("schemaTitle", schemaMap.get("schemaTitle"));
			schemaJO.put("showType", schemaMap.get("showType"));
			schemaJO.put("isNullable", schemaMap.get("isNullable"));
			schemaJO.put("schemaJO", schemaMap.get("schemaJO"));
			schemaJO.put("id", schemaId);
			@SuppressWarnings("unchecked")
			List<MetaAttrModel> attrModels = (List<MetaAttrModel>) schemaMap.get("attrList");
			JSONArray attrJA = new JSONArray();
			for (MetaAttrModel metaAttrModel : attrModels) {
				JSONObject attrJO = new JSONObject();
				attrJO.put("schemaId", metaAttrModel.getSchemaId());
				attrJO.put("attrTitle", metaAttrModel.getAttrTitle());
				attrJO.put("id", metaAttrModel.getId());
				// Every attribute starts with active set to false, so the client receives the flag
				// on every entry.
				attrJO.put("active",false);
				attrJA.add(attrJO);
			}
			schemaJO.put("attrList", attrJA);

			schemaAttrJO.add(schemaJO);
		}

		// The order of "data" follows the keySet iteration order of whatever Map the service
		// returns.
		rs.put("data", schemaAttrJO);
		return rs.toString();
	}

	/**
	 * 搜索维度
	 */
	public String getDimensionSearchByName(UserContext uc, String key) {
		ResponseObject rs = ResponseObject.newOkResponse();
		KnwlCenterWeb web = new KnwlCenterWeb(uc);
		JSONArray dimensionJA = JSONArray
				.parseArray(web.getDimensionByName(key));

		rs.put("dimensionJA", dimensionJA);
		return rs.toString();
	}
	
	/**
	 * 检查相关应用是否启用，并返回系统参数设置
	 */
	public String checkFullsearchAppActive(UserContext uc) {
		ResponseObject rs = ResponseObject.newOkResponse();
		JSONObject setting = new JSONObject();
		// Each flag is set explicitly to true or false, so the client always receives a boolean,
		// even when the app is inactive.
		if(SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))){
			setting.put("isOnlinedocAppActive", true);
		}else{
			setting.put("isOnlinedocAppActive", false);
		}
		if(SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))){
			setting.put("isNetworkAppActive", true);
		}else{
			setting.put("isNetworkAppActive", false);
		}
		String canPreviewType = KMSUtil.getCanPreviewType(getContext().getSessionId());
		setting.put("canPreviewType", canPreviewType);
		
		// The systemParam property must parse to a JSON object, because its fields are read
		// without a null check.
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		setting.put("gridRowPP", systemParamJO.getInteger("gridRowPP"));
		setting.put("browserPreview", systemParamJO.getString("browserPreview"));
		setting.put("maxFileSize", systemParamJO.getInteger("maxFileSize"));
		// Unlike the other app flags, isFullsearchAppActive goes at the top level of the response,
		// not inside setting.
		if (SDK.getAppAPI().isActive(
				SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.es"))) {
				rs.put("isFullsearchAppActive", true);
		} else {
				rs.put("isFullsearchAppActive", false);
		}
		rs.put("setting", setting);
		return rs.toString();
	}
}
