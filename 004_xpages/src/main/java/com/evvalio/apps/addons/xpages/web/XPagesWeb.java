/*
 * Serves the xpages portal designer. Each public method answers one request, either by merging an
 * HTML page from the add-on's templates with a map of values, or by returning a ResponseObject
 * serialized as JSON. Templates, content windows, operations, resources, link groups and quick
 * links live in static caches. Template and resource data are also written as JSON files through
 * the file utilities. The content-window mutators update the cache first, then rebuild or filter
 * the template file's contentWindow array, so the file follows the cache. Most JSON methods catch
 * any exception and reply with a localized failure text followed by the exception message.
 */
package com.evvalio.apps.addons.xpages.web;

import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.cache.XPagesLinkGroupCache;
import com.evvalio.apps.addons.xpages.cache.XPagesLinkQuicklyFunctionCache;
import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.cache.XPagesResCache;
import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.extend.XPagesAppManager;
import com.evvalio.apps.addons.xpages.extend.XPagesAppProfile;
import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.model.XPagesLinkGroupModel;
import com.evvalio.apps.addons.xpages.model.XPagesLinkQuicklyFunctionModel;
import com.evvalio.apps.addons.xpages.model.XPagesOperationModel;
import com.evvalio.apps.addons.xpages.model.XPagesResModel;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.DateUtils;
import com.evvalio.apps.addons.xpages.util.SortListUtil;
import com.evvalio.apps.addons.xpages.util.XPagesDataUtils;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.addons.xpages.util.XPagesResUtils;
import com.evvalio.apps.addons.xpages.util.XpagesAcUserUtils;
import com.evvalio.apps.addons.xpages.util.XpagesLinkQuicklyUtils;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Request methods read the session user through getContext() from ActionWeb; several later link
 * and data-window methods take an explicit UserContext argument instead.
 */
public class XPagesWeb extends ActionWeb {

	public XPagesWeb() {

	}

	/**
	 * Hands the user context to ActionWeb so that getContext() returns it in the request methods
	 * below.
	 */
	public XPagesWeb(UserContext userContext) {
		super(userContext);
	}

	/**
	 * Builds the home page from the category strip HTML and an app picker list. The picker starts
	 * with an entry whose id and imgs are empty and whose text is the localized "none" label, so
	 * the page can offer no app. Installed apps follow, sorted by name, each labeled through its
	 * APP_NAME_ metadata in the session language, with ctx.getName() passed as the default value.
	 */
	public String getHome() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", this.getContext().getSessionId());
		result.put("templateCategoryHtml", this.getTemplateCategoryHtml());
		JSONArray apps = new JSONArray();
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", I18nRes.findValue("com.evvalio.apps.addons.xpages", "无"));
		empty.put("imgs", "");
		apps.add(empty);
		List<AppContext> list = AppsAPIManager.getInstance().getInstalledApps();
		AppsAPIManager.getInstance().sortAppByName(list);
		Iterator<AppContext> it = list.iterator();
		while (it.hasNext()) {
			AppContext ctx = it.next();
			String appId = ctx.getId();
			JSONObject json = new JSONObject();
			String imgs = AMCUtil.getAppIconNoClass(appId);
			json.put("id", appId);
			json.put("text", I18nMetadataUtil.findValue(ctx.getId(), "APP_NAME_", ctx.getId(), this.getContext().getLanguage(), ctx.getName()));
			json.put("imgs", imgs);
			apps.add(json);
		}
		result.put("apps", apps);
		result.put("language", this.getContext().getLanguage());
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.home.html", result);
	}

	/**
	 * Opens the design page for one template; the id is blank when the request has none. A blank
	 * or unknown id yields the alert page instead of the designer.
	 */
	public String templateDesignPage(RequestParams params) {
		String id = params.get("id") == null ? "" : params.get("id").toString();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", this.getContext().getSessionId());
		result.put("uid", this.getContext().getUID());
		result.put("userName", this.getContext().getUserName());
		result.put("departmentName", this.getContext().getDepartmentModel().getName());
		result.put("id", id);
		XPagesTemplateModel template = XPagesTemplateCache.getModel(id);
		// UtilString.isEmpty is given the model object here. A template missing from the cache
		// short-circuits to the alert page, so nothing below runs without a model.
		if (UtilString.isEmpty(template)) {
			String noTemplate = I18nRes.findValue("com.evvalio.apps.addons.xpages", "您访问的模板不存在");
			return AlertWindow.getPage(noTemplate, null, "../commons/js/jquery/themes/default/ui/images/messagePage/authority.png");
		}
		JSONObject templateObj = new JSONObject();
		templateObj = XPagesDataUtils.template2JSON(template);
		result.put("templateInfo", templateObj);
		// stepHeight comes from the add-on's app property; when it is unset or empty it defaults
		// to "50" before it is handed to the page.
		String stepHeight = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.xpages", "stepHeight");
		if (UtilString.isEmpty(stepHeight)) {
			stepHeight = "50";
		}
		result.put("stepHeight", stepHeight);
		// This is the same picker as in getHome: a leading empty entry, then the installed apps
		// sorted by name.
		JSONArray apps = new JSONArray();
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", I18nRes.findValue("com.evvalio.apps.addons.xpages", "无"));
		empty.put("imgs", "");
		apps.add(empty);
		List<AppContext> list = AppsAPIManager.getInstance().getInstalledApps();
		AppsAPIManager.getInstance().sortAppByName(list);
		Iterator<AppContext> it = list.iterator();
		while (it.hasNext()) {
			AppContext ctx = it.next();
			String appId = ctx.getId();
			JSONObject json = new JSONObject();
			String imgs = AMCUtil.getAppIconNoClass(appId);
			json.put("id", appId);
			json.put("text", I18nMetadataUtil.findValue(ctx.getId(), "APP_NAME_", ctx.getId(), this.getContext().getLanguage(), ctx.getName()));
			json.put("imgs", imgs);
			apps.add(json);
		}
		result.put("apps", apps);
		result.put("language", this.getContext().getLanguage());
		String templateName = template.getName();
		// The stored template name doubles as an i18n key, so both the raw name and its localized
		// value go to the page.
		String templateNameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages", templateName);
		result.put("templateName", templateName);
		result.put("templateNameI18N", templateNameI18N);
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.template.design.html", result);
	}

	/**
	 * Opens the content-only design page. It does the same lookup and shows the same
	 * missing-template alert as templateDesignPage, but builds no app picker.
	 */
	public String templateDesignContentPage(RequestParams params) {
		String id = params.get("id") == null ? "" : params.get("id").toString();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", this.getContext().getSessionId());
		result.put("uid", this.getContext().getUID());
		result.put("userName", this.getContext().getUserName());
		result.put("departmentName", this.getContext().getDepartmentModel().getName());
		result.put("id", id);
		XPagesTemplateModel template = XPagesTemplateCache.getModel(id);
		if (UtilString.isEmpty(template)) {
			String noTemplate = I18nRes.findValue("com.evvalio.apps.addons.xpages", "您访问的模板不存在");
			return AlertWindow.getPage(noTemplate, null, "../commons/js/jquery/themes/default/ui/images/messagePage/authority.png");
		}
		String templateName = template.getName();
		String templateNameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages", templateName);
		result.put("templateName", templateName);
		result.put("templateNameI18N", templateNameI18N);

		JSONObject templateObj = new JSONObject();
		templateObj = XPagesDataUtils.template2JSON(template);
		result.put("templateInfo", templateObj);
		String stepHeight = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.xpages", "stepHeight");
		if (UtilString.isEmpty(stepHeight)) {
			stepHeight = "50";
		}
		result.put("stepHeight", stepHeight);
		result.put("language", this.getContext().getLanguage());
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.template.designcontent.html", result);
	}

	/**
	 * Opens the preview or run page. isPreview "1" appends the localized preview suffix to the
	 * title; any other value shows the plain localized name. canManageTemplate becomes "1" when
	 * the user holds AC permission of type xpages.tplmanagetype on this template id, or created
	 * the template.
	 */
	public String templatePreviewPage(RequestParams params, String isPreview) {
		String id = params.get("id") == null ? "" : params.get("id").toString();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", this.getContext().getSessionId());
		result.put("uid", this.getContext().getUID());
		result.put("userName", this.getContext().getUserName());
		result.put("departmentName", this.getContext().getDepartmentModel().getName());
		result.put("id", id);
		XPagesTemplateModel template = XPagesTemplateCache.getModel(id);
		if (UtilString.isEmpty(template)) {
			String noTemplate = I18nRes.findValue("com.evvalio.apps.addons.xpages", "您访问的模板不存在");
			return AlertWindow.getPage(noTemplate, null, "../commons/js/jquery/themes/default/ui/images/messagePage/authority.png");
		}
		// templateName is first set to the raw name here and then replaced below by the localized
		// form, so only the later value reaches the page.
		result.put("templateName", template.getName());
		JSONObject templateObj = new JSONObject();
		templateObj = XPagesDataUtils.template2JSON(template);
		result.put("templateInfo", templateObj);
		result.put("isPreview", isPreview);
		String templateName = template.getName();
		String templateNameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages", templateName);
		if ("1".equals(isPreview)) {
			result.put("templateName", templateNameI18N + " - " + I18nRes.findValue("com.evvalio.apps.addons.xpages", "预览"));
		} else {
			result.put("templateName", templateNameI18N);
		}
		String canManageTemplate = "0";
		// This uses the same resource type that getAcList reads, so the users listed there are the
		// ones who see the management controls.
		boolean readFlag = SDK.getPermAPI().havingACPermission(this.getContext().getUID(), "xpages.tplmanagetype", id, 0);
		if (readFlag || template.getCreateUser().equals(this.getContext().getUID())) {
			canManageTemplate = "1";
		}
		result.put("canManageTemplate", canManageTemplate);
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.template.preview.html", result);
	}

	/**
	 * Lists the templates of one category as JSON under templateList. A missing categoryName is
	 * passed to the cache as an empty string.
	 */
	public String getTemplateByCategory(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray templateList = new JSONArray();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		try {
			List<XPagesTemplateModel> templates = XPagesTemplateCache.loadTemplateByCategory(getContext(), categoryName);
			templateList = XPagesDataUtils.template2JSON(templates);
			result.put("templateList", templateList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns category names in the order that loadAllTemplateCategoryByTime yields them,
	 * converted for a list view.
	 */
	public String getTemplateCategory(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray categoryList = new JSONArray();
		try {
			List<String> categorys = XPagesTemplateCache.loadAllTemplateCategoryByTime(getContext());
			categoryList = XPagesDataUtils.templateCategory2JSONForList(categorys);
			result.put("categoryList", categoryList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Renders one header div per category. The raw name goes into the name attribute and the
	 * localized label into the span, both through escapeHtml, so quotes or angle brackets in a
	 * category name cannot break the markup.
	 */
	public String getTemplateCategoryHtml() {
		List<String> categorys = XPagesTemplateCache.loadAllTemplateCategoryByTime(getContext());
		StringBuffer catetoryHtml = new StringBuffer();
		for (String catetory : categorys) {
			String i18nCatetory = I18nRes.findValue("com.evvalio.apps.addons.xpages", catetory);
			catetoryHtml.append("<div class='xpages-navigate-group-header tabitem' name='" + escapeHtml(catetory) + "'><span class='navcolor-cls label'>" + escapeHtml(i18nCatetory) + "</span><span class='icon awsui-iconfont xpages-cat-edit'>&#58934;</span></div>");
		}
		return catetoryHtml.toString();
	}

	/**
	 * Escapes the five HTML-special characters, with the ampersand first so that entities produced
	 * by later replacements are not escaped twice. Example: a'<b becomes a&#39;&lt;b. Null gives
	 * an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * The search itself is delegated to XPagesTemplateCache.searchTemplate with the user context;
	 * the search value is blank when the request has none.
	 */
	public String searchTemplate(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray templateList = new JSONArray();
		String searchValue = params.get("searchValue") == null ? "" : params.get("searchValue").toString();
		try {
			List<XPagesTemplateModel> templates = XPagesTemplateCache.searchTemplate(getContext(), searchValue);
			templateList = XPagesDataUtils.template2JSON(templates);
			result.put("templateList", templateList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns template metadata together with its content windows packed for transfer. The
	 * contentWindow array is read from the template file, passed through
	 * replaceUuidForContentWindow, serialized, encoded as UTF-8 and then as Base64.
	 * createAndImportTemplate decodes this same form.
	 */
	public String getTemplateInfo(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject templateObj = new JSONObject();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		try {
			XPagesTemplateModel template = XPagesTemplateCache.getModel(id);
			templateObj = XPagesDataUtils.template2JSON(template);
			String content = XPagesFileUtils.getTemplateFileContentById(id);
			JSONObject contentObj = JSONObject.parseObject(content);
			String cwStr = UtilJson.optString(contentObj, "contentWindow");
			JSONArray cwArr = JSONArray.parseArray(cwStr);
			cwArr = XPagesFileUtils.replaceUuidForContentWindow(cwArr);
			String info = "";
			// Only a non-empty array is encoded; a template with zero windows sends contentWindow
			// as an empty string rather than an encoded "[]".
			if (cwArr.size() > 0) {
				info = cwArr.toString();
				info = new String(Base64.encode(info.getBytes("UTF-8")));
			}
			templateObj.put("contentWindow", info);
			result.put("templateInfo", templateObj);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Creates a template from request fields, or imports one when contentWindow carries a Base64
	 * payload. The id is taken from the request when given, otherwise a fresh UUID. Defaults are
	 * borderRadius "0px" and transparent "1"; other absent fields become empty strings.
	 */
	public String createAndImportTemplate(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? UUIDGener.getUUID() : params.get("id").toString();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		String name = params.get("name") == null ? "" : params.get("name").toString();
		String desc = params.get("desc") == null ? "" : params.get("desc").toString();
		String colorStyle = params.get("colorStyle") == null ? "" : params.get("colorStyle").toString();
		String background = params.get("background") == null ? "" : params.get("background").toString();
		String backgroundFlag = params.get("backgroundFlag") == null ? "" : params.get("backgroundFlag").toString();
		String loadingIcon = params.get("loadingIcon") == null ? "" : params.get("loadingIcon").toString();
		String paddingTop = params.get("paddingTop") == null ? "" : params.get("paddingTop").toString();
		String paddingBottom = params.get("paddingBottom") == null ? "" : params.get("paddingBottom").toString();
		String paddingLeft = params.get("paddingLeft") == null ? "" : params.get("paddingLeft").toString();
		String paddingRight = params.get("paddingRight") == null ? "" : params.get("paddingRight").toString();
		String marginTop = params.get("marginTop") == null ? "" : params.get("marginTop").toString();
		String marginBottom = params.get("marginBottom") == null ? "" : params.get("marginBottom").toString();
		String marginLeft = params.get("marginLeft") == null ? "" : params.get("marginLeft").toString();
		String marginRight = params.get("marginRight") == null ? "" : params.get("marginRight").toString();
		String templateJs = params.get("templateJs") == null ? "" : params.get("templateJs").toString();
		String sortStr = params.get("sort") == null ? "" : params.get("sort").toString();
		String contentWindow = params.get("contentWindow") == null ? "" : params.get("contentWindow").toString();
		String borderRadius = params.get("borderRadius") == null ? "0px" : params.get("borderRadius").toString();
		String boxShadow = params.get("boxShadow") == null ? "" : params.get("boxShadow").toString();
		String transparent = params.get("transparent") == null ? "1" : params.get("transparent").toString();
		String isDistWithAppStr = params.get("isDistWithApp") == null ? "" : params.get("isDistWithApp").toString();
		String relationApp = params.get("relationApp") == null ? "" : params.get("relationApp").toString();
		// Boolean.parseBoolean is true only for "true", ignoring case. An empty or any other value
		// counts as false and is stored as 0.
		boolean isDistWithApp = Boolean.parseBoolean(isDistWithAppStr);
		// sort is required. Integer.parseInt runs before the try block, so an empty or non-numeric
		// value throws NumberFormatException out of this method.
		int sort = Integer.parseInt(sortStr);
		String createUser = this.getContext().getUID();
		String updateUser = this.getContext().getUID();
		// Both timestamps are taken as formatted strings at second precision. The strings go into
		// the file, and the same strings parsed back into timestamps go into the cached model, so
		// both copies agree.
		String createTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String updateTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try {
			// Names must be unique across all templates, whatever their category. The comparison
			// is exact and case-sensitive, so "Home" and "home" may coexist.
			List<XPagesTemplateModel> listT = XPagesTemplateCache.loadAllTemplate();
			boolean existFlag = false;
			for (XPagesTemplateModel each : listT) {
				if (each != null && each.getName().equals(name)) {
					existFlag = true;
					break;
				}
			}
			if (existFlag) {
				result.err(I18nRes.findValue("com.evvalio.apps.addons.xpages", "模板") + "[" + name + "]" + I18nRes.findValue("com.evvalio.apps.addons.xpages", "已存在"));
				return result.toString();
			}
			XPagesTemplateModel tModel = new XPagesTemplateModel();
			tModel.setId(id);
			tModel.setName(name);
			tModel.setCreateUser(createUser);
			tModel.setCreateTime(DateUtils.strToTimeStamp(createTimeStr, "yyyy-MM-dd HH:mm:ss"));
			tModel.setUpdateUser(updateUser);
			tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTimeStr, "yyyy-MM-dd HH:mm:ss"));
			tModel.setCategoryName(categoryName);
			tModel.setDesc(desc);
			tModel.setColorStyle(colorStyle);
			tModel.setBackgroundFlag(backgroundFlag);
			tModel.setBackground(background);
			tModel.setLoadingIcon(loadingIcon);
			tModel.setPaddingTop(paddingTop);
			tModel.setPaddingBottom(paddingBottom);
			tModel.setPaddingLeft(paddingLeft);
			tModel.setPaddingRight(paddingRight);
			tModel.setMarginTop(marginTop);
			tModel.setMarginBottom(marginBottom);
			tModel.setMarginLeft(marginLeft);
			tModel.setMarginRight(marginRight);
			tModel.setTemplateJs(templateJs);
			tModel.setBorderRadius(borderRadius);
			tModel.setTransparent(transparent);
			tModel.setBoxShadow(boxShadow);
			tModel.setSort(sort);
			if (isDistWithApp) {
				tModel.setIsDistWithApp(1);
			} else {
				tModel.setIsDistWithApp(0);
			}
			tModel.setRelationApp(relationApp);
			// The model is cached first, then the JSON file is written with the same fields, using
			// the formatted strings for createTime and updateTime.
			XPagesTemplateCache.putModel(tModel);
			JSONObject tplJson = new JSONObject();
			tplJson.put("id", id);
			tplJson.put("name", name);
			tplJson.put("createUser", createUser);
			tplJson.put("createTime", createTimeStr);
			tplJson.put("updateUser", updateUser);
			tplJson.put("updateTime", updateTimeStr);
			tplJson.put("categoryName", categoryName);
			tplJson.put("desc", desc);
			tplJson.put("colorStyle", colorStyle);
			tplJson.put("backgroundFlag", backgroundFlag);
			tplJson.put("background", background);
			tplJson.put("loadingIcon", loadingIcon);
			tplJson.put("paddingTop", paddingTop);
			tplJson.put("paddingBottom", paddingBottom);
			tplJson.put("paddingLeft", paddingLeft);
			tplJson.put("paddingRight", paddingRight);
			tplJson.put("marginTop", marginTop);
			tplJson.put("marginBottom", marginBottom);
			tplJson.put("marginLeft", marginLeft);
			tplJson.put("marginRight", marginRight);
			tplJson.put("templateJs", templateJs);
			tplJson.put("borderRadius", borderRadius);
			tplJson.put("transparent", transparent);
			tplJson.put("boxShadow", boxShadow);
			tplJson.put("sort", sort);
			if (isDistWithApp) {
				tplJson.put("isDistWithApp", 1);
			} else {
				tplJson.put("isDistWithApp", 0);
			}
			tplJson.put("relationApp", relationApp);
			// contentWindow holds Base64 of a UTF-8 JSON array, the form getTemplateInfo produces.
			// Each element is turned into content-window models under this template id and cached,
			// and the decoded array is stored unchanged in the file.
			if (!UtilString.isEmpty(contentWindow)) {
				byte[] b = Base64.decodeBase64(contentWindow);
				String cwStr = new String(b, "UTF-8");
				JSONArray cwArr = JSONArray.parseArray(cwStr);
				tplJson.put("contentWindow", cwArr);
				if (cwArr.size() > 0) {
					List<XPagesContentWindowModel> list = XPagesFileUtils.retrunXPagesContentWindowModelList(id, cwArr);
					for (XPagesContentWindowModel xPagesContentWindowModel : list) {
						XPagesContentWindowCache.putModel(xPagesContentWindowModel);
					}
				}
			} else {
				// Without a payload the file gets an empty contentWindow array, so later readers
				// such as deleteCw find an array to filter.
				JSONArray cwArr = new JSONArray();
				tplJson.put("contentWindow", cwArr);
			}
			XPagesFileUtils.saveTemplateFileContent(id, tplJson.toString());
			// The response carries the refreshed list of the category the new template went into,
			// so the client can redraw that tab.
			List<XPagesTemplateModel> tplList = XPagesTemplateCache.loadTemplateByCategory(getContext(), categoryName);
			JSONArray tplArray = new JSONArray();
			tplArray = XPagesDataUtils.template2JSON(tplList);
			result.put("templateList", tplArray);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据添加失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Saves edited template properties. The creator and create time are copied from the existing
	 * cached model and file, and contentWindow is copied unchanged from the old file, so editing
	 * properties does not touch the layout. An id with no cached template or file makes the
	 * dereference throw, which the catch turns into the update-failure response.
	 */
	public String updateTemplate(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? UUIDGener.getUUID() : params.get("id").toString();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		String name = params.get("name") == null ? "" : params.get("name").toString();
		String desc = params.get("desc") == null ? "" : params.get("desc").toString();
		String colorStyle = params.get("colorStyle") == null ? "" : params.get("colorStyle").toString();
		String background = params.get("background") == null ? "" : params.get("background").toString();
		String backgroundFlag = params.get("backgroundFlag") == null ? "" : params.get("backgroundFlag").toString();
		String loadingIcon = params.get("loadingIcon") == null ? "" : params.get("loadingIcon").toString();
		String paddingTop = params.get("paddingTop") == null ? "" : params.get("paddingTop").toString();
		String paddingBottom = params.get("paddingBottom") == null ? "" : params.get("paddingBottom").toString();
		String paddingLeft = params.get("paddingLeft") == null ? "" : params.get("paddingLeft").toString();
		String paddingRight = params.get("paddingRight") == null ? "" : params.get("paddingRight").toString();
		String marginTop = params.get("marginTop") == null ? "" : params.get("marginTop").toString();
		String marginBottom = params.get("marginBottom") == null ? "" : params.get("marginBottom").toString();
		String marginLeft = params.get("marginLeft") == null ? "" : params.get("marginLeft").toString();
		String marginRight = params.get("marginRight") == null ? "" : params.get("marginRight").toString();
		String templateJs = params.get("templateJs") == null ? "" : params.get("templateJs").toString();
		String borderRadius = params.get("borderRadius") == null ? "0px" : params.get("borderRadius").toString();
		String boxShadow = params.get("boxShadow") == null ? "1" : params.get("boxShadow").toString();
		String transparent = params.get("transparent") == null ? "1" : params.get("transparent").toString();
		String sortStr = params.get("sort") == null ? "" : params.get("sort").toString();
		String isDistWithAppStr = params.get("isDistWithApp") == null ? "" : params.get("isDistWithApp").toString();
		String relationApp = params.get("relationApp") == null ? "" : params.get("relationApp").toString();
		boolean isDistWithApp = Boolean.parseBoolean(isDistWithAppStr);
		// The same sort rule applies as in createAndImportTemplate: the value must parse as an
		// integer before the try block.
		int sort = Integer.parseInt(sortStr);
		String updateUser = this.getContext().getUID();
		String updateTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try {
			List<XPagesTemplateModel> listT = XPagesTemplateCache.loadAllTemplate();
			boolean existFlag = false;
			for (XPagesTemplateModel each : listT) {
				// The duplicate check skips the template's own id. Saving without renaming passes,
				// but taking another template's name fails; for example, t1 named "A" may save as
				// "A" while t2 may not.
				if (each != null && each.getName().equals(name) && !(each.getId().equals(id))) {
					existFlag = true;
					break;
				}
			}
			if (existFlag) {
				result.err(I18nRes.findValue("com.evvalio.apps.addons.xpages", "模板") + "[" + name + "]" + I18nRes.findValue("com.evvalio.apps.addons.xpages", "已存在"));
				return result.toString();
			}
			XPagesTemplateModel tModel = new XPagesTemplateModel();
			XPagesTemplateModel oldTModel = XPagesTemplateCache.getModel(id);
			tModel.setId(id);
			tModel.setName(name);
			tModel.setCreateTime(oldTModel.getCreateTime());
			tModel.setCreateUser(oldTModel.getCreateUser());
			tModel.setUpdateUser(updateUser);
			tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTimeStr, "yyyy-MM-dd HH:mm:ss"));
			tModel.setCategoryName(categoryName);
			tModel.setDesc(desc);
			tModel.setColorStyle(colorStyle);
			tModel.setBackgroundFlag(backgroundFlag);
			tModel.setBackground(background);
			tModel.setLoadingIcon(loadingIcon);
			tModel.setPaddingTop(paddingTop);
			tModel.setPaddingBottom(paddingBottom);
			tModel.setPaddingLeft(paddingLeft);
			tModel.setPaddingRight(paddingRight);
			tModel.setMarginTop(marginTop);
			tModel.setMarginBottom(marginBottom);
			tModel.setMarginLeft(marginLeft);
			tModel.setMarginRight(marginRight);
			tModel.setTemplateJs(templateJs);
			tModel.setBorderRadius(borderRadius);
			tModel.setBoxShadow(boxShadow);
			tModel.setTransparent(transparent);
			tModel.setSort(sort);
			if (isDistWithApp) {
				tModel.setIsDistWithApp(1);
			} else {
				tModel.setIsDistWithApp(0);
			}
			tModel.setRelationApp(relationApp);
			XPagesTemplateCache.putModel(tModel);
			// The stored file is read back only to keep its creator, create time and content
			// windows; everything else is rebuilt from the request.
			String oldContent = XPagesFileUtils.getTemplateFileContentById(id);
			JSONObject oldObj = JSONObject.parseObject(oldContent);
			JSONObject tplJson = new JSONObject();
			tplJson.put("id", id);
			tplJson.put("name", name);
			tplJson.put("createUser", oldObj.get("createUser"));
			tplJson.put("createTime", oldObj.get("createTime"));
			tplJson.put("updateUser", updateUser);
			tplJson.put("updateTime", updateTimeStr);
			tplJson.put("categoryName", categoryName);
			tplJson.put("desc", desc);
			tplJson.put("colorStyle", colorStyle);
			tplJson.put("backgroundFlag", backgroundFlag);
			tplJson.put("background", background);
			tplJson.put("loadingIcon", loadingIcon);
			tplJson.put("paddingTop", paddingTop);
			tplJson.put("paddingBottom", paddingBottom);
			tplJson.put("paddingLeft", paddingLeft);
			tplJson.put("paddingRight", paddingRight);
			tplJson.put("marginTop", marginTop);
			tplJson.put("marginBottom", marginBottom);
			tplJson.put("marginLeft", marginLeft);
			tplJson.put("marginRight", marginRight);
			tplJson.put("templateJs", templateJs);
			tplJson.put("borderRadius", borderRadius);
			tplJson.put("transparent", transparent);
			tplJson.put("boxShadow", boxShadow);
			tplJson.put("sort", sort);
			tplJson.put("contentWindow", oldObj.get("contentWindow"));
			if (isDistWithApp) {
				tplJson.put("isDistWithApp", 1);
			} else {
				tplJson.put("isDistWithApp", 0);
			}
			tplJson.put("relationApp", relationApp);
			XPagesFileUtils.saveTemplateFileContent(id, tplJson.toString());
			List<XPagesTemplateModel> tplList = XPagesTemplateCache.loadTemplateByCategory(getContext(), categoryName);
			JSONArray tplArray = new JSONArray();
			tplArray = XPagesDataUtils.template2JSON(tplList);
			result.put("templateList", tplArray);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据更新失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Removes the template from the cache and deletes its file. The category is read before
	 * removal so it still comes from the cached model, and it is then used to return the remaining
	 * list of that category.
	 */
	public String deleteTemplate(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		try {
			String categoryName = XPagesTemplateCache.getModel(id).getCategoryName();
			XPagesTemplateCache.removeById(id);
			XPagesFileUtils.deleteFileById(id);
			List<XPagesTemplateModel> tplList = XPagesTemplateCache.loadTemplateByCategory(getContext(), categoryName);
			JSONArray tplArray = new JSONArray();
			tplArray = XPagesDataUtils.template2JSON(tplList);
			result.put("templateList", tplArray);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "删除失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns the users granted AC type xpages.tplmanagetype on the template id. On failure the
	 * response is flagged as an error and carries the raw exception message.
	 */
	public String getAcList(UserContext me, String id) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			String acType = "xpages.tplmanagetype";
			JSONArray jsonArray = XpagesAcUserUtils.getAcUserArray(id, acType);
			result.put("userModelList", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
			result.err();
			result.msg(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Creates a top-level window and its sub windows. The parent gets a sort one above the highest
	 * existing top-level sort of the template, or 99 for the first one; for example, existing
	 * sorts 3 and 7 give 8. Default width is "2" and height "300", and an empty pid marks the
	 * window as top level.
	 */
	public String saveCw(RequestParams params) {// 保存单列内容窗口
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		String templateId = params.get("templateId") == null ? "" : params.get("templateId").toString();
		JSONArray subListArray = JSONArray.parseArray(params.get("subListConfig"));
		JSONArray contentWindowArr = new JSONArray();
		try {
			int sort = 99;
			List<XPagesContentWindowModel> pmlist = XPagesContentWindowCache.getCwPModelList(templateId);
			if (pmlist.size() > 0) {
				// The top-level list is sorted descending on sort, so element 0 holds the highest
				// value.
				SortListUtil.sort(pmlist, "sort", "desc");
				sort = pmlist.get(0).getSort() + 1;
			}
			XPagesContentWindowModel pcwmodel = new XPagesContentWindowModel();
			pcwmodel.setSort(sort);
			pcwmodel.setId(id);
			pcwmodel.setPid("");
			pcwmodel.setTemplateId(templateId);
			pcwmodel.setWidth("2");
			pcwmodel.setHeight("300");
			XPagesContentWindowCache.putModel(pcwmodel);
			// Each element becomes a sub-window model whose parent is the new window id. Its
			// operationArea array is stored as operation models keyed by the element's own id, so
			// operations hang off sub windows, not the parent.
			for (int i = 0; i < subListArray.size(); i++) {
				String jsonContent = subListArray.get(i).toString();
				JSONObject eachSubObj = (JSONObject) subListArray.get(i);
				// Every element must carry an id; when it is absent, get("id").toString() throws
				// and the catch reports a save failure.
				String pid = eachSubObj.get("id").toString();
				XPagesContentWindowModel model = XPagesFileUtils.getXPagesContentWindowModel(templateId, id, jsonContent);
				XPagesContentWindowCache.putModel(model);
				String opStr = UtilJson.optString(eachSubObj, "operationArea");
				JSONArray operationAreaArr = JSONArray.parseArray(opStr);
				for (Object opeach : operationAreaArr) {
					String opstr = opeach.toString();
					XPagesOperationModel opModel = XPagesFileUtils.getXPagesOperationModel(templateId, pid, opstr);
					XPagesOperationCache.putModel(opModel);
				}
			}
			JSONObject thisCwJson = new JSONObject();
			thisCwJson.put("id", id);
			thisCwJson.put("templateId", templateId);
			thisCwJson.put("subList", subListArray);
			JSONObject tplJson = new JSONObject();
			// Rather than appending, the whole contentWindow array is rebuilt from the cache:
			// every top-level window of the template with its sub-window list. The file then
			// matches the cache, including windows saved in earlier calls.
			tplJson = JSONObject.parseObject(XPagesFileUtils.getTemplateFileContentById(templateId));
			List<XPagesContentWindowModel> pModelList = XPagesContentWindowCache.getCwPModelList(templateId);
			for (XPagesContentWindowModel pmodel : pModelList) {
				JSONObject obj = new JSONObject();
				List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(pmodel.getId());
				JSONArray array = XPagesDataUtils.cw2JSON(subCwList);
				obj.put("id", pmodel.getId());
				obj.put("sort", pmodel.getSort());
				obj.put("width", pmodel.getWidth());
				obj.put("height", pmodel.getHeight());
				obj.put("subList", array);
				contentWindowArr.add(obj);
			}
			tplJson.put("contentWindow", contentWindowArr);
			XPagesFileUtils.saveTemplateFileContent(templateId, tplJson.toString());
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据保存失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Replaces the sub windows of an existing parent. Old children are removed first so that ones
	 * dropped by the client disappear, then each element is re-created. The parent model itself,
	 * with its sort and size, is left as it is.
	 */
	public String updateCw(RequestParams params) {// 保存单列内容窗口
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		String templateId = params.get("templateId") == null ? "" : params.get("templateId").toString();
		JSONArray subListArray = JSONArray.parseArray(params.get("subListConfig"));
		JSONArray contentWindowArr = new JSONArray();
		try {
			List<XPagesContentWindowModel> oldList = XPagesContentWindowCache.loadContentWindowByPid(id);
			for (XPagesContentWindowModel old : oldList) {
				XPagesContentWindowCache.removeById(old.getId());
			}
			for (int i = 0; i < subListArray.size(); i++) {
				String jsonContent = subListArray.get(i).toString();
				JSONObject eachSubObj = (JSONObject) subListArray.get(i);
				// optString gives an empty value when the element has no id, whereas saveCw throws
				// in that case.
				String pid = UtilJson.optString(eachSubObj, "id");
				XPagesContentWindowModel model = XPagesFileUtils.getXPagesContentWindowModel(templateId, id, jsonContent);
				XPagesContentWindowCache.putModel(model);
				String opStr = UtilJson.optString(eachSubObj, "operationArea");
				JSONArray operationAreaArr = JSONArray.parseArray(opStr);
				// Operations of each sub window are replaced wholesale. Old ones are removed by
				// pid, and new ones are numbered 1, 2, 3 in array order, overriding any sort the
				// element carried; three operations get sorts 1, 2 and 3.
				int sort = 1;
				List<XPagesOperationModel> oldOpList = XPagesOperationCache.loadOperationByPid(pid);
				for (XPagesOperationModel xPagesOperationModel : oldOpList) {
					XPagesOperationCache.removeById(xPagesOperationModel.getId());
				}
				for (Object opeach : operationAreaArr) {
					String opstr = opeach.toString();
					XPagesOperationModel opModel = XPagesFileUtils.getXPagesOperationModel(templateId, pid, opstr);
					opModel.setSort(sort);
					XPagesOperationCache.putModel(opModel);
					sort++;
				}
			}
			// This is the same full rebuild of the file's contentWindow from the cache as in
			// saveCw.
			JSONObject tplJson = new JSONObject();
			tplJson = JSONObject.parseObject(XPagesFileUtils.getTemplateFileContentById(templateId));
			List<XPagesContentWindowModel> pModelList = XPagesContentWindowCache.getCwPModelList(templateId);
			for (XPagesContentWindowModel pmodel : pModelList) {
				JSONObject obj = new JSONObject();
				List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(pmodel.getId());
				JSONArray array = XPagesDataUtils.cw2JSON(subCwList);
				obj.put("id", pmodel.getId());
				obj.put("sort", pmodel.getSort());
				obj.put("width", pmodel.getWidth());
				obj.put("height", pmodel.getHeight());
				obj.put("subList", array);
				contentWindowArr.add(obj);
			}
			tplJson.put("contentWindow", contentWindowArr);
			XPagesFileUtils.saveTemplateFileContent(templateId, tplJson.toString());
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据更新失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns the top-level windows laid out in rows on a grid four units wide. A row takes
	 * consecutive windows while the total width stays at most 4 and it holds at most three
	 * windows. Example: widths 2,2,4,1,1,1,1 give rows [2,2], [4], [1,1,1], [1]. Each entry
	 * carries its row number (line), its position (lineindex) and the row size (linecount).
	 */
	public String getParentCw(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String templateId = params.get("templateId") == null ? "" : params.get("templateId").toString();
		JSONArray arr = new JSONArray();
		try {
			List<XPagesContentWindowModel> pModelList = XPagesContentWindowCache.getCwPModelList(templateId);
			List<Integer> widthList = new ArrayList<Integer>();
			for (XPagesContentWindowModel pmodel : pModelList) {
				widthList.add(Integer.parseInt(pmodel.getWidth()));
			}
			// tempIndexs records windows already placed in an earlier row, so the outer loop skips
			// them instead of starting a new row with them.
			List<XPagesContentWindowModel> tempIndexs = new ArrayList<XPagesContentWindowModel>();
			List<List<XPagesContentWindowModel>> resultList = new ArrayList<List<XPagesContentWindowModel>>();
			for (int i = 0; i < pModelList.size(); i++) {
				XPagesContentWindowModel iM = pModelList.get(i);
				if (!tempIndexs.contains(iM)) {
					int lineSum = Integer.parseInt(iM.getWidth());
					List<XPagesContentWindowModel> line = new ArrayList<XPagesContentWindowModel>();
					line.add(iM);
					// A window of width 4 or more fills a row alone and gets no neighbours.
					if (lineSum < 4) {
						// The inner loop looks only at the window right after the last one added,
						// so a row never skips over a window. The break ends the row at the first
						// window that will not fit.
						for (int j = i; j < pModelList.size(); j++) {
							if ((j + 1) < pModelList.size()) {
								XPagesContentWindowModel jM = pModelList.get(j);
								XPagesContentWindowModel jM1 = pModelList.get(j + 1);
								// The next width must keep the row sum at 4 or below, and a row
								// that already holds three windows is closed.
								if (lineSum + Integer.parseInt(jM1.getWidth()) > 4 || line.size() >= 3 || (line.contains(2) && line.size() == 2)) {
									break;
								}
								lineSum += Integer.parseInt(jM1.getWidth());
								line.add(jM1);
								tempIndexs.add(jM1);
							}
						}
					}
					resultList.add(line);
				}
			}
			for (int i = 0; i < resultList.size(); i++) {
				List<XPagesContentWindowModel> subList = resultList.get(i);
				for (int j = 0; j < subList.size(); j++) {
					XPagesContentWindowModel jm = subList.get(j);
					JSONObject obj = new JSONObject();
					List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(jm.getId());
					JSONArray array = XPagesDataUtils.cw2JSON(subCwList);
					String arraystr = array.toString();
					// The sub-window JSON is serialized, run through the rule API's
					// executeAtScript with the caller's context and parsed back, so the returned
					// sub list holds evaluated text for this user.
					arraystr = SDK.getRuleAPI().executeAtScript(arraystr, getContext());
					JSONArray arrayext = JSONArray.parseArray(arraystr);
					obj.put("id", jm.getId());
					obj.put("width", jm.getWidth());
					obj.put("height", jm.getHeight());
					obj.put("line", i);
					obj.put("lineindex", j);
					obj.put("linecount", subList.size());
					obj.put("subList", arrayext);
					arr.add(obj);
				}
			}
			result.put("cwList", arr);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns one parent's sub windows for editing. Sub windows that point to an app (cwUrlAppId
	 * set) get the app's 16px and 64px icon URLs and its icon font when one is defined. They also
	 * get a display name of "app name - system name" when a registered profile matches cwUrlId.
	 */
	public String getCwById(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		try {
			JSONObject obj = new JSONObject();
			JSONArray array = new JSONArray();
			List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(id);
			for (XPagesContentWindowModel model : subCwList) {
				JSONObject json = XPagesDataUtils.cw2JSON(model);
				if (!UtilString.isEmpty(model.getCwUrlAppId())) {
					AppContext appContext = SDK.getAppAPI().getAppContext(model.getCwUrlAppId());
					json.put("cwUrlIcon", appContext.getIcon16Url(this.getContext()));
					json.put("cwUrlIcon64", appContext.getIcon64Url(this.getContext()));
					if (!UtilString.isEmpty(appContext.getIconFontCode())) {
						json.put("iconFontCode", appContext.getIconFontCode());
						json.put("iconFontColor", appContext.getIconFontColor());
					}
					XPagesAppProfile profile = XPagesAppManager.getProfile(model.getCwUrlId());
					if (!UtilString.isEmpty(profile)) {
						String cwUrlName = profile.getSystemName();
						json.put("cwUrlName", appContext.getName() + " - " + cwUrlName);
					}
				}
				array.add(json);
			}
			obj.put("id", id);
			obj.put("subList", array);
			result.put("cwInfo", obj);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Deletes a top-level window and its sub windows from the cache, then drops its entry by id
	 * from the template file's contentWindow array. The template id comes from the parent model
	 * or, when the parent is not cached, from a removed child.
	 */
	public String deleteCw(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		try {
			XPagesContentWindowModel cwModel = XPagesContentWindowCache.getModel(id);
			XPagesContentWindowCache.removeById(id);
			String templateId = cwModel == null ? "" : cwModel.getTemplateId();
			List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(id);
			for (XPagesContentWindowModel xPagesContentWindowModel : subCwList) {
				templateId = xPagesContentWindowModel.getTemplateId();
				XPagesContentWindowCache.removeById(xPagesContentWindowModel.getId());
			}
			JSONObject tplJson = new JSONObject();
			tplJson = JSONObject.parseObject(XPagesFileUtils.getTemplateFileContentById(templateId));
			String cwStr = UtilJson.optString(tplJson, "contentWindow");
			JSONArray contentWindowArray = JSONArray.parseArray(cwStr);
			JSONArray contentWindowArrayNew = new JSONArray();
			// This filters the stored file array rather than rebuilding from the cache, so the
			// remaining windows keep their stored order and content.
			for (Iterator it = contentWindowArray.iterator(); it.hasNext();) {
				JSONObject each = (JSONObject) it.next();
				String eachid = each.get("id").toString();
				if (!eachid.equals(id)) {
					contentWindowArrayNew.add(each);
				}
			}
			tplJson.put("contentWindow", contentWindowArrayNew);
			XPagesFileUtils.saveTemplateFileContent(templateId, tplJson.toString());
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "删除失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * cwIdStr lists top-level window ids joined by "_" in display order, so ids must not contain
	 * "_". Each window gets sort = position + 1 in both cache and file; "a_b_c" gives a 1, b 2, c
	 * 3. The file array is rebuilt from only these ids. If the cache has no window for an id, the
	 * call on pmodel fails and the catch reports an update failure.
	 */
	public String saveCwSort(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String cwIdStr = params.get("cwIdStr") == null ? "" : params.get("cwIdStr").toString();
		String templateId = params.get("templateId") == null ? "" : params.get("templateId").toString();
		JSONArray contentWindowArr = new JSONArray();
		try {
			JSONObject tplJson = new JSONObject();
			tplJson = JSONObject.parseObject(XPagesFileUtils.getTemplateFileContentById(templateId));
			String[] arr = cwIdStr.split("_");
			for (int i = 0; i < arr.length; i++) {
				JSONObject obj = new JSONObject();
				XPagesContentWindowModel pmodel = XPagesContentWindowCache.getModel(arr[i]);
				pmodel.setSort(i + 1);
				XPagesContentWindowCache.putModel(pmodel);
				List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(pmodel.getId());
				JSONArray array = XPagesDataUtils.cw2JSON(subCwList);
				obj.put("id", pmodel.getId());
				obj.put("sort", (i + 1));
				obj.put("width", pmodel.getWidth());
				obj.put("height", pmodel.getHeight());
				obj.put("subList", array);
				contentWindowArr.add(obj);
			}
			tplJson.put("contentWindow", contentWindowArr);
			XPagesFileUtils.saveTemplateFileContent(templateId, tplJson.toString());
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据更新失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Changes one top-level window's width and height. The rebuilt file array gets the new values
	 * for that id while the others keep their cached sizes, and the cached model is updated too.
	 * The width is stored as the given string, and getParentCw later parses it with
	 * Integer.parseInt, so it must be a whole number.
	 */
	public String updateCwSize(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		String width = params.get("width") == null ? "" : params.get("width").toString();
		String height = params.get("height") == null ? "" : params.get("height").toString();
		String templateId = params.get("templateId") == null ? "" : params.get("templateId").toString();
		JSONArray contentWindowArr = new JSONArray();
		try {
			JSONObject tplJson = new JSONObject();
			tplJson = JSONObject.parseObject(XPagesFileUtils.getTemplateFileContentById(templateId));
			List<XPagesContentWindowModel> pModelList = XPagesContentWindowCache.getCwPModelList(templateId);
			for (XPagesContentWindowModel pmodel : pModelList) {
				JSONObject obj = new JSONObject();
				List<XPagesContentWindowModel> subCwList = XPagesContentWindowCache.loadContentWindowByPid(pmodel.getId());
				JSONArray array = XPagesDataUtils.cw2JSON(subCwList);
				obj.put("id", pmodel.getId());
				obj.put("sort", pmodel.getSort());
				if (pmodel.getId().equals(id)) {
					obj.put("width", width);
					obj.put("height", height);
				} else {
					obj.put("width", pmodel.getWidth());
					obj.put("height", pmodel.getHeight());
				}
				obj.put("subList", array);
				contentWindowArr.add(obj);
				// The cache is written only when the id is among this template's windows. An id
				// outside the template changes no model, but the file is still rewritten.
				if (pmodel.getId().equals(id)) {
					XPagesContentWindowModel thispmodel = XPagesContentWindowCache.getModel(id);
					thispmodel.setWidth(width);
					thispmodel.setHeight(height);
					XPagesContentWindowCache.putModel(thispmodel);
				}
			}
			tplJson.put("contentWindow", contentWindowArr);
			XPagesFileUtils.saveTemplateFileContent(templateId, tplJson.toString());
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据更新失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Opens a test page that echoes param1 to param3, each blank when absent, together with the
	 * session id.
	 */
	public String testPage(RequestParams params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String param1 = params.get("param1") == null ? "" : params.get("param1").toString();
		String param2 = params.get("param2") == null ? "" : params.get("param2").toString();
		String param3 = params.get("param3") == null ? "" : params.get("param3").toString();
		result.put("sid", this.getContext().getSessionId());
		result.put("param1", param1);
		result.put("param2", param2);
		result.put("param3", param3);
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.test.html", result);
	}

	/**
	 * Builds a flat tree for the app picker. Each app node (nodetype "1") is followed by its
	 * registered pages (nodetype "2") with pid set to the app id, so the client nests them by pid.
	 * Profiles are sorted by systemName and apps by name, and the profile list is also returned
	 * separately under list.
	 */
	public String loadRegisterApps() {
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray tree = new JSONArray();
		List<XPagesAppProfile> list = XPagesAppManager.getList();
		SortListUtil.sort(list, "systemName", "asc");
		JSONArray ja = XPagesDataUtils.registerMsg2JSON(list, getContext());
		result.put("list", ja);
		List<AppContext> appList = XPagesAppManager.getAppList();
		SortListUtil.sort(appList, "name", "asc");
		Iterator<AppContext> it = appList.iterator();
		while (it.hasNext()) {
			AppContext appCtx = it.next();
			if (appCtx != null) {
				String appId = appCtx.getId();
				String appName = appCtx.getName();
				String iconUrl = appCtx.getIcon16Url(this.getContext());
				String iconUrl64 = appCtx.getIcon64Url(this.getContext());
				JSONObject json = new JSONObject();
				json.put("id", appId);
				json.put("name", appName);
				json.put("open", true);
				json.put("nodetype", "1");
				// Apps with an icon font send its code and color under iconFont; other apps send
				// the 16px icon URL. The 64px URL is always sent.
				if (!UtilString.isEmpty(appCtx.getIconFontCode())) {
					JSONObject role = new JSONObject();
					role.put("code", appCtx.getIconFontCode());
					role.put("color", appCtx.getIconFontColor());
					json.put("iconFont", role);
				} else {
					json.put("icon", iconUrl);
				}
				json.put("icon64", iconUrl64);
				tree.add(json);
				// The whole profile list is scanned for each app, so a profile appears under the
				// app whose id matches its AppContext; the cost is apps times profiles.
				for (XPagesAppProfile profile : list) {
					String eachAppId = profile.getAppContext().getId();
					if (eachAppId.equals(appId)) {
						JSONObject each = new JSONObject();
						each.put("pid", appId);
						each.put("appId", appId);
						each.put("id", profile.getId());
						each.put("systemName", profile.getSystemName());
						each.put("name", profile.getSystemName());
						each.put("open", true);
						each.put("nodetype", "2");
						each.put("icon", "../apps/com.evvalio.apps.addons.xpages/img/icon_sub_node18.png");
						each.put("icon64", iconUrl64);
						JSONObject role = new JSONObject();
						role.put("code", appCtx.getIconFontCode());
						role.put("color", appCtx.getIconFontColor());
						each.put("parentIconFont", role);
						// xpagesContent is evaluated for the current user through executeAtScript
						// before it is sent.
						each.put("xpagesContent", SDK.getRuleAPI().executeAtScript(profile.getXpagesContent(), getContext()));
						each.put("type", profile.getType());
						each.put("functionPre", profile.getFunctionPre());
						each.put("urlIdentifier", profile.getUrlIdentifier());
						tree.add(each);
					}
				}
			}
		}
		result.put("appList", tree);
		return result.toString();
	}

	/**
	 * Joins the app ids of all registered profiles in list order, each followed by a comma. An app
	 * with several profiles appears once per profile: profiles from apps a, a, b give "a,a,b,". An
	 * empty list gives "".
	 */
	public String getRegisterAppsStr() {
		String strs = "";
		List<XPagesAppProfile> list = XPagesAppManager.getList();
		for (XPagesAppProfile profile : list) {
			strs += profile.getAppContext().getId() + ",";
		}
		return strs;
	}

	public String getRegisterApps() {
		ResponseObject result = ResponseObject.newOkResponse();
		List<XPagesAppProfile> list = XPagesAppManager.getList();
		// Sends the registered profiles in getList order, without the sorting that
		// loadRegisterApps applies.
		result.put("list", XPagesDataUtils.registerMsg2JSON(list, getContext()));
		return result.toString();
	}

	/**
	 * Opens the loading page with the template's loadingIcon, or the default waiting image when
	 * that is empty. templateId must name a cached template, because the model is dereferenced
	 * without a check.
	 */
	public String loadingPage(RequestParams params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String templateId = params.get("templateId") == null ? "" : params.get("templateId").toString();
		result.put("sid", this.getContext().getSessionId());
		XPagesTemplateModel model = XPagesTemplateCache.getModel(templateId);
		result.put("templateId", templateId);
		String loadingIcon = model.getLoadingIcon();
		if (UtilString.isEmpty(model.getLoadingIcon())) {
			loadingIcon = "../commons/img/waiting.gif";
		}
		result.put("loadingIcon", loadingIcon);
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.loading.html", result);
	}

	/**
	 * Renames a category by re-saving each of its templates with newCategoryName. All other fields
	 * are copied, updateTime is refreshed, and updateUser is kept from the stored model rather
	 * than taken from the caller. Each file is rewritten keeping createUser, createTime and
	 * contentWindow from the old file.
	 */
	public String updateCategoryName(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		String newCategoryName = params.get("newCategoryName") == null ? "" : params.get("newCategoryName").toString();
		String updateTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try {
			List<XPagesTemplateModel> templateList = XPagesTemplateCache.loadTemplateByCategory(getContext(), categoryName);
			for (XPagesTemplateModel xPagesTemplateModel : templateList) {
				XPagesTemplateModel tModel = new XPagesTemplateModel();
				tModel.setId(xPagesTemplateModel.getId());
				tModel.setName(xPagesTemplateModel.getName());
				tModel.setCreateTime(xPagesTemplateModel.getCreateTime());
				tModel.setCreateUser(xPagesTemplateModel.getCreateUser());
				tModel.setUpdateUser(xPagesTemplateModel.getUpdateUser());
				tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTimeStr, "yyyy-MM-dd HH:mm:ss"));
				tModel.setCategoryName(newCategoryName);
				tModel.setDesc(xPagesTemplateModel.getDesc());
				tModel.setColorStyle(xPagesTemplateModel.getColorStyle());
				tModel.setBackgroundFlag(xPagesTemplateModel.getBackgroundFlag());
				tModel.setBackground(xPagesTemplateModel.getBackground());
				tModel.setLoadingIcon(xPagesTemplateModel.getLoadingIcon());
				tModel.setPaddingTop(xPagesTemplateModel.getPaddingTop());
				tModel.setPaddingBottom(xPagesTemplateModel.getPaddingBottom());
				tModel.setPaddingLeft(xPagesTemplateModel.getPaddingLeft());
				tModel.setPaddingRight(xPagesTemplateModel.getPaddingRight());
				tModel.setMarginTop(xPagesTemplateModel.getMarginTop());
				tModel.setMarginBottom(xPagesTemplateModel.getMarginBottom());
				tModel.setMarginLeft(xPagesTemplateModel.getMarginLeft());
				tModel.setMarginRight(xPagesTemplateModel.getMarginRight());
				tModel.setTemplateJs(xPagesTemplateModel.getTemplateJs());
				tModel.setBorderRadius(xPagesTemplateModel.getBorderRadius());
				tModel.setBoxShadow(xPagesTemplateModel.getBoxShadow());
				tModel.setTransparent(xPagesTemplateModel.getTransparent());
				tModel.setSort(xPagesTemplateModel.getSort());
				tModel.setIsDistWithApp(xPagesTemplateModel.getIsDistWithApp());
				tModel.setRelationApp(xPagesTemplateModel.getRelationApp());
				XPagesTemplateCache.putModel(tModel);
				String oldContent = XPagesFileUtils.getTemplateFileContentById(xPagesTemplateModel.getId());
				JSONObject oldObj = JSONObject.parseObject(oldContent);
				JSONObject tplJson = new JSONObject();
				tplJson.put("id", tModel.getId());
				tplJson.put("name", xPagesTemplateModel.getName());
				tplJson.put("createUser", oldObj.get("createUser"));
				tplJson.put("createTime", oldObj.get("createTime"));
				tplJson.put("updateUser", xPagesTemplateModel.getUpdateUser());
				tplJson.put("updateTime", updateTimeStr);
				tplJson.put("categoryName", newCategoryName);
				tplJson.put("desc", xPagesTemplateModel.getDesc());
				tplJson.put("colorStyle", xPagesTemplateModel.getColorStyle());
				tplJson.put("backgroundFlag", xPagesTemplateModel.getBackgroundFlag());
				tplJson.put("background", xPagesTemplateModel.getBackground());
				tplJson.put("loadingIcon", xPagesTemplateModel.getLoadingIcon());
				tplJson.put("paddingTop", xPagesTemplateModel.getPaddingTop());
				tplJson.put("paddingBottom", xPagesTemplateModel.getPaddingBottom());
				tplJson.put("paddingLeft", xPagesTemplateModel.getPaddingLeft());
				tplJson.put("paddingRight", xPagesTemplateModel.getPaddingRight());
				tplJson.put("marginTop", xPagesTemplateModel.getMarginTop());
				tplJson.put("marginBottom", xPagesTemplateModel.getMarginBottom());
				tplJson.put("marginLeft", xPagesTemplateModel.getMarginLeft());
				tplJson.put("marginRight", xPagesTemplateModel.getMarginRight());
				tplJson.put("templateJs", xPagesTemplateModel.getTemplateJs());
				tplJson.put("borderRadius", xPagesTemplateModel.getBorderRadius());
				tplJson.put("transparent", xPagesTemplateModel.getTransparent());
				tplJson.put("boxShadow", xPagesTemplateModel.getBoxShadow());
				tplJson.put("sort", xPagesTemplateModel.getSort());
				tplJson.put("isDistWithApp", xPagesTemplateModel.getIsDistWithApp());
				tplJson.put("relationApp", xPagesTemplateModel.getRelationApp());
				tplJson.put("contentWindow", oldObj.get("contentWindow"));
				XPagesFileUtils.saveTemplateFileContent(xPagesTemplateModel.getId(), tplJson.toString());
				// The list is reloaded by the old categoryName on each pass, overwriting the
				// previous value, so only the list loaded after the last template remains. An
				// empty category puts no templateList key.
				List<XPagesTemplateModel> tplList = XPagesTemplateCache.loadTemplateByCategory(getContext(), categoryName);
				JSONArray tplArray = new JSONArray();
				tplArray = XPagesDataUtils.template2JSON(tplList);
				result.put("templateList", tplArray);
			}
			result.put("result", "success");
			// The category list is refreshed after renaming so the client can redraw its tabs with
			// the new name.
			List<String> categorys = XPagesTemplateCache.loadAllTemplateCategoryByTime(getContext());
			JSONArray categoryList = XPagesDataUtils.templateCategory2JSONForList(categorys);
			result.put("categoryList", categoryList);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据更新失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Resources are loaded by category straight from XPagesResCache, without the user context that
	 * the template lookups receive.
	 */
	public String getResByCategory(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray resList = new JSONArray();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		try {
			List<XPagesResModel> ress = XPagesResCache.loadResByCategory(categoryName);
			resList = XPagesDataUtils.res2JSON(ress);
			result.put("resList", resList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	public String getResCategory(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray categoryList = new JSONArray();
		try {
			// Produces distinct category names in first-appearance order from loadAllRes, with
			// duplicates collapsed by equals. Categories A, B, A give [A, B].
			List<String> categorys = XPagesResCache.loadAllRes().stream().map(XPagesResModel::getCategoryName).distinct().collect(Collectors.toList());
			categoryList = XPagesDataUtils.templateCategory2JSONForList(categorys);
			result.put("categoryList", categoryList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	public String searchRes(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONArray resList = new JSONArray();
		String searchValue = params.get("searchValue") == null ? "" : params.get("searchValue").toString();
		try {
			// Matches a case-insensitive substring against id or name. An empty search matches
			// every resource, since every string contains "". Example: "ban" matches the name
			// "Banner".
			List<XPagesResModel> ress = XPagesResCache.loadAllRes().stream().filter(res -> res.getId().toLowerCase().contains(searchValue.toLowerCase()) || res.getName().toLowerCase().contains(searchValue.toLowerCase())).collect(Collectors.toList());
			resList = XPagesDataUtils.res2JSON(ress);
			result.put("resList", resList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	public String getResInfo(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject resObj = new JSONObject();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		try {
			XPagesResModel res = XPagesResCache.getModel(id);
			resObj = XPagesDataUtils.res2JSON(res);
			result.put("resInfo", resObj);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Creates a resource with the same flow as template creation, but only name, category,
	 * description and sort. The name must be unique across all resources, compared
	 * case-sensitively, and sort must parse as an integer before the try block. The cache is
	 * written first, then the file through XPagesResUtils.
	 */
	public String createAndImportRes(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? UUIDGener.getUUID() : params.get("id").toString();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		String name = params.get("name") == null ? "" : params.get("name").toString();
		String desc = params.get("desc") == null ? "" : params.get("desc").toString();
		String sortStr = params.get("sort") == null ? "" : params.get("sort").toString();
		int sort = Integer.parseInt(sortStr);
		String createUser = this.getContext().getUID();
		String updateUser = this.getContext().getUID();
		String createTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String updateTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try {
			List<XPagesResModel> listT = XPagesResCache.loadAllRes();
			boolean existFlag = false;
			for (XPagesResModel each : listT) {
				if (each != null && each.getName().equals(name)) {
					existFlag = true;
					break;
				}
			}
			if (existFlag) {
				result.err(I18nRes.findValue("com.evvalio.apps.addons.xpages", "资源") + "[" + name + "]" + I18nRes.findValue("com.evvalio.apps.addons.xpages", "已存在"));
				return result.toString();
			}
			XPagesResModel tModel = new XPagesResModel();
			tModel.setId(id);
			tModel.setName(name);
			tModel.setCreateUser(createUser);
			tModel.setCreateTime(DateUtils.strToTimeStamp(createTimeStr, "yyyy-MM-dd HH:mm:ss"));
			tModel.setUpdateUser(updateUser);
			tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTimeStr, "yyyy-MM-dd HH:mm:ss"));
			tModel.setCategoryName(categoryName);
			tModel.setDesc(desc);
			tModel.setSort(sort);
			XPagesResCache.putModel(tModel);
			JSONObject tplJson = new JSONObject();
			tplJson.put("id", id);
			tplJson.put("name", name);
			tplJson.put("createUser", createUser);
			tplJson.put("createTime", createTimeStr);
			tplJson.put("updateUser", updateUser);
			tplJson.put("updateTime", updateTimeStr);
			tplJson.put("categoryName", categoryName);
			tplJson.put("desc", desc);
			tplJson.put("sort", sort);
			XPagesResUtils.saveResFileContent(id, tplJson.toString());
			List<XPagesResModel> tplList = XPagesResCache.loadResByCategory(categoryName);
			JSONArray tplArray = new JSONArray();
			tplArray = XPagesDataUtils.res2JSON(tplList);
			result.put("resList", tplArray);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据添加失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Updates a resource, keeping the creator and create time from the cache and the old file. The
	 * name clash check ignores the resource's own id, and sort must parse before the try block.
	 */
	public String updateRes(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? UUIDGener.getUUID() : params.get("id").toString();
		String categoryName = params.get("categoryName") == null ? "" : params.get("categoryName").toString();
		String name = params.get("name") == null ? "" : params.get("name").toString();
		String desc = params.get("desc") == null ? "" : params.get("desc").toString();
		String sortStr = params.get("sort") == null ? "" : params.get("sort").toString();
		int sort = Integer.parseInt(sortStr);
		String updateUser = this.getContext().getUID();
		String updateTimeStr = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try {
			List<XPagesResModel> listT = XPagesResCache.loadAllRes();
			boolean existFlag = false;
			for (XPagesResModel each : listT) {
				if (each != null && each.getName().equals(name) && !(each.getId().equals(id))) {
					existFlag = true;
					break;
				}
			}
			if (existFlag) {
				result.err(I18nRes.findValue("com.evvalio.apps.addons.xpages", "资源") + "[" + name + "]" + I18nRes.findValue("com.evvalio.apps.addons.xpages", "已存在"));
				return result.toString();
			}
			XPagesResModel tModel = new XPagesResModel();
			XPagesResModel oldTModel = XPagesResCache.getModel(id);
			tModel.setId(id);
			tModel.setName(name);
			tModel.setCreateTime(oldTModel.getCreateTime());
			tModel.setCreateUser(oldTModel.getCreateUser());
			tModel.setUpdateUser(updateUser);
			tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTimeStr, "yyyy-MM-dd HH:mm:ss"));
			tModel.setCategoryName(categoryName);
			tModel.setDesc(desc);
			tModel.setSort(sort);
			XPagesResCache.putModel(tModel);
			String oldContent = XPagesResUtils.getResFileContentById(id);
			JSONObject oldObj = JSONObject.parseObject(oldContent);
			JSONObject tplJson = new JSONObject();
			tplJson.put("id", id);
			tplJson.put("name", name);
			tplJson.put("createUser", oldObj.get("createUser"));
			tplJson.put("createTime", oldObj.get("createTime"));
			tplJson.put("updateUser", updateUser);
			tplJson.put("updateTime", updateTimeStr);
			tplJson.put("categoryName", categoryName);
			tplJson.put("desc", desc);
			tplJson.put("sort", sort);
			XPagesResUtils.saveResFileContent(id, tplJson.toString());
			List<XPagesResModel> tplList = XPagesResCache.loadResByCategory(categoryName);
			JSONArray tplArray = new JSONArray();
			tplArray = XPagesDataUtils.res2JSON(tplList);
			result.put("resList", tplArray);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "数据添加失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Deletes a resource from the cache and its file. The category is read before removal and then
	 * used to return the remaining list of that category.
	 */
	public String deleteRes(RequestParams params) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		String id = params.get("id") == null ? "" : params.get("id").toString();
		try {
			String categoryName = XPagesResCache.getModel(id).getCategoryName();
			XPagesResCache.removeById(id);
			XPagesResUtils.deleteFileById(id);
			List<XPagesResModel> tplList = XPagesResCache.loadResByCategory(categoryName);
			JSONArray tplArray = new JSONArray();
			tplArray = XPagesDataUtils.res2JSON(tplList);
			result.put("resList", tplArray);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("com.evvalio.apps.addons.xpages", getContext(), "删除失败") + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Chooses between the not-found page, which carries a localized message, and the resource
	 * page. The resource page is merged with an empty value map.
	 */
	public String xpagesRes(RequestParams params) {
		String id = params.get("id") == null ? "" : params.get("id").toString();
		Map<String, Object> result = new HashMap<String, Object>();
		String resId = id;
		XPagesResModel resmodel = XPagesResCache.getModel(resId);
		if (resmodel == null) {
			result.put("alterMsg", I18nRes.findValue("com.evvalio.apps.addons.xpages", "您访问资源不存在") + "！");
			return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.res.notfond.html", result);
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.res.html", result);
	}
	
	/**
	 * Returns the data-window view tree. getMethod probes first: if the platform's DataWindowUtil
	 * lacks getDWViewListData(UserContext, String), reflection throws NoSuchMethodException, the
	 * catch runs and the local version below is used. Because the probe comes before the direct
	 * call, a missing method surfaces as a caught exception instead of a linkage error at the
	 * call. Any exception from the platform method also falls back.
	 */
	@SuppressWarnings({ "unchecked", "unused", "rawtypes" })
	public String getDWxpageInfo(String option) {
		String info="";
		try {
			DataWindowUtil.class.getMethod("getDWViewListData", new Class[] { UserContext.class, String.class });
			info = DataWindowUtil.getDWViewListData(getContext(), option);
		}catch (Exception e) {
			info = getDWViewListData(getContext(), option);
		}
		return info;
	}

	/**
	 * Local fallback: an empty option is rejected with AWSIllegalArgumentException. Otherwise it
	 * returns the installed apps with their categories and views under list, plus the portal URL
	 * under urlHead.
	 */
	public String getDWViewListData(UserContext me, String option) {
		if (UtilString.isEmpty(option)) {
			throw new AWSIllegalArgumentException(I18nRes.findValue("com.evvalio.apps.addons.xpages", "参数不能为空"));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray jsonArray = new JSONArray();
		jsonArray = getAppListData(me);
		return ro.put("list", jsonArray).put("urlHead", AWSPortalConf.getUrl()).toString();
	}

	/**
	 * Apps are sorted by name. An app with no category holding a visible view is left out, so only
	 * apps with something to pick appear.
	 */
	@Deprecated
	private JSONArray getAppListData(UserContext me) {
		List<AppContext> installedApps = AppsAPIManager.getInstance().getInstalledApps();
		AppsAPIManager.getInstance().sortAppByName(installedApps);
		JSONArray jsonArray = new JSONArray();
		for (AppContext appContext : installedApps) {
			JSONArray categoryList = getCategoryNameByApp(me, appContext.getId());
			if (categoryList.size() == 0) {
				continue;
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("img", appContext.getIcon64Url(me));
			jsonObject.put("id", appContext.getId());
			jsonObject.put("text", appContext.getName());
			jsonObject.put("categoryList", categoryList);
			jsonArray.add(jsonObject);
		}
		return jsonArray;

	}

	/**
	 * Categories come from AppsAPIManager; categories without visible views are skipped, and id
	 * and text are both the raw category name.
	 */
	@Deprecated
	private JSONArray getCategoryNameByApp(UserContext me, String appId) {
		JSONArray jsonArray = new JSONArray();
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		for (String c : cs) {
			JSONArray viewList = getDataViewByAppAndCategoryName(me, appId, c);
			if (viewList.size() == 0) {
				continue;
			}
			JSONObject data = new JSONObject();
			data.put("id", c);
			data.put("text", c);
			data.put("viewList", viewList);
			jsonArray.add(data);
		}

		return jsonArray;
	}

	/**
	 * Groups the views of one app category by process group. Only a super master, a system master
	 * or an administrator of that data window sees it; others are skipped. The group label is the
	 * title label, or the process group name when there is no title, and groups without data views
	 * are omitted. Each view carries processGroupId so the client can find its data window.
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	private JSONArray getDataViewByAppAndCategoryName(UserContext me, String appId, String categoryName) {
		JSONArray jsonArray = new JSONArray();
		List<DWModel> list = DWCache.getInstance().getListByAppAndCategoryName(appId, categoryName);
		for (DWModel dw : list) {
			if (!GradeSecurityUtil.isSuperMaster(me.getUID()) && !GradeSecurityUtil.isSystemMaster(me.getUID()) && !dw.isAdministrator(me.getUID())) {
				continue;
			}
			boolean dwFileExsit = true;
			String processGroupName = dw.getProcessGroupName();
			String processGroupId = dw.getProcessGroupId();
			if (dwFileExsit) {
				String name = dw.getTitle() == null ? processGroupName : dw.getTitle().getLabel();
				JSONObject group = new JSONObject();
				JSONArray datas = new JSONArray();
				for (DataViewModel dvm : dw.getDataView()) {
					JSONObject data = new JSONObject();
					data.put("processGroupId", processGroupId);
					data.put("id", dvm.getId());
					data.put("text", dvm.getLabel());
					datas.add(data);
				}
				if (datas.size() > 0) {
					group.put("text", name);
					group.put("id", processGroupId);
					group.put("children", datas);
					jsonArray.add(group);
				}

			}
		}
		return jsonArray;
	}
	//数据链接快捷操作
	public String saveLinkGroupData(UserContext me, String groupKey, String viewType, String isAllowAdd) {
		// Upserts a link group by groupKey: an existing group keeps its id, otherwise it gets a
		// new UUID. isAllowAdd is stored through setLocked, and the response carries a fixed
		// success message.
		ResponseObject result = ResponseObject.newOkResponse("保存成功");
		XPagesLinkGroupModel model = XPagesLinkGroupCache.getModelByGroupKey(groupKey);
		if (model == null) {
			model = new XPagesLinkGroupModel();
			String id = UUIDGener.getUUID();
			model.setId(id);
		}
		model.setGroupKey(groupKey);
		model.setViewType(viewType);
		model.setLocked(isAllowAdd);
		XPagesLinkGroupCache.putModel(model);
		return result.toString();
	}
	//页面
	public String linkQuicklyPage(UserContext me, String groupKey, String viewType, String isAllowAdd) {
		// Opens the quick-link view page. isAdmin is "1" for system administrators and for holders
		// of AC xpages.link.group.ac on resource "XPAGES-QUICKLY-" plus groupKey. pId stays empty
		// when the group is not registered, so links are then loaded for an empty parent.
		Map<String, Object> result = new HashMap<String, Object>();
		String sid = me.getSessionId();
		result.put("sid", sid);
		result.put("groupKey", groupKey);
		result.put("viewType", viewType);
		result.put("isAllowAdd", isAllowAdd);// 是否可以新建链接
		String isAdmin = "0";
		boolean isLinkAc = SDK.getPermAPI().havingACPermission(me.getUID(), "xpages.link.group.ac", "XPAGES-QUICKLY-" + groupKey, 0, true);
		if (SDK.getPermAPI().isSystemAdministrator(me.getUID()) || isLinkAc) {
			isAdmin = "1";
		}
		result.put("isAdmin", isAdmin);
		String pId = "";
		XPagesLinkGroupModel groupModel = XPagesLinkGroupCache.getModelByGroupKey(groupKey);
		if (groupModel != null) {
			pId = groupModel.getId();
		}
		// A failure while loading navigation data is only printed, so the page still renders, just
		// without navData.
		try {
			net.sf.json.JSONArray navData = XpagesLinkQuicklyUtils.getNavArrayOfHaveUrl(me);
			result.put("navData", navData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<XPagesLinkQuicklyFunctionModel> list = XPagesLinkQuicklyFunctionCache.loadLinkQuicklyFuncByPid(pId);
		// The link list is filtered by getLinkQuicklyFunctionByAC for this user and group before
		// conversion; the save, delete and sort responses use the same pipeline.
		list = XPagesLinkQuicklyFunctionCache.getLinkQuicklyFunctionByAC(me, list, groupKey);
		JSONArray jsonArray = XpagesLinkQuicklyUtils.linkQuicklyList2JSONArray(me, list);
		result.put("datas", jsonArray);
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.linkquickly.view.html", result);
	}
	//获取权限用户列表
	public String getLinkgroupAClist(UserContext me, String resourceId, String resourceType) {
		// Works like getAcList, except that the resource id and type come from the caller.
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			JSONArray jsonArray = XpagesAcUserUtils.getAcUserArray(resourceId, resourceType);
			result.put("userModelList", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
			result.err();
			result.msg(e.getMessage());
		}
		return result.toString();
	}
	//保存或新增链接
	public String saveLinkFunctionData(UserContext me, String linkId, String navId, String groupKey, String linkName, String linkUrl, String linkTarget, String linkType,
			String linkIconUrl) {
		// Saves or adds a quick link. Admins, by the same test as linkQuicklyPage, create shared
		// links owned by "*" and numbered after the highest "*" index. Others create personal
		// links owned by their uid, starting at 101, or one past their own highest index when that
		// is above 100: a user maximum of 105 gives 106, and 40 gives 101. Editing an existing
		// link keeps its order index.
		ResponseObject result = ResponseObject.newOkResponse();
		String pId = "";
		XPagesLinkGroupModel groupModel = XPagesLinkGroupCache.getModelByGroupKey(groupKey);
		if (groupModel != null) {
			pId = groupModel.getId();
		}
		String orderIndex = "1";
		// This value is computed up front but only kept on the admin path; the non-admin branch
		// replaces it.
		int maxOrderIndex = XPagesLinkQuicklyFunctionCache.getMaxOrderInder("*");
		orderIndex = maxOrderIndex + 1 + "";
		String userId = me.getUID();
		boolean isLinkAc = SDK.getPermAPI().havingACPermission(userId, "xpages.link.group.ac", "XPAGES-QUICKLY-" + groupKey, 0, true);
		if (SDK.getPermAPI().isSystemAdministrator(me.getUID()) || isLinkAc) {
			userId = "*";
		} else {
			orderIndex = "101";
			int maxOrderInderByUser = XPagesLinkQuicklyFunctionCache.getMaxOrderInder(userId);
			if (maxOrderInderByUser > 100) {
				orderIndex = (maxOrderInderByUser + 1) + "";
			}
		}
		XPagesLinkQuicklyFunctionModel model = XPagesLinkQuicklyFunctionCache.getModel(linkId);
		if (model != null) {
			orderIndex = model.getOrderIndex();
		} else {
			// For a new link with a navId, a second link to the same navigation entry in the group
			// is refused with a warning and nothing is saved.
			if (!UtilString.isEmpty(navId)) {
				model = XPagesLinkQuicklyFunctionCache.getModelByPidAndNavId(pId, navId);
				if (model != null) {
					result.warn(I18nRes.findValue("com.evvalio.apps.addons.xpages", "该链接已存在"));
					return result.toString();
				}
			}
			model = new XPagesLinkQuicklyFunctionModel();
			String id = UUIDGener.getUUID();
			model.setId(id);
		}
		// A navId starting with "obj" forces linkType "0", whatever the request sent.
		if (!UtilString.isEmpty(navId) && navId.startsWith("obj")) {//对象
			 linkType = "0";
		}
		model.setpId(pId);
		model.setLinkName(linkName);
		model.setLinkType(linkType);
		model.setLinkTarget(linkTarget);
		model.setLinkUrl(linkUrl);
		model.setIconUrl(linkIconUrl);
		model.setOrderIndex(orderIndex);
		model.setUserId(userId);
		model.setGroupName(groupKey);
		model.setExt1(navId);//链接标识符
		// ext2 is cleared on every save, including edits of an existing link.
		model.setExt2("");
		XPagesLinkQuicklyFunctionCache.putModel(model);
		List<XPagesLinkQuicklyFunctionModel> linkList = XPagesLinkQuicklyFunctionCache.loadLinkQuicklyFuncByPid(pId);
		linkList = XPagesLinkQuicklyFunctionCache.getLinkQuicklyFunctionByAC(me, linkList, groupKey);
		JSONArray jsonArray = XpagesLinkQuicklyUtils.linkQuicklyList2JSONArray(me, linkList);
		result.put("datas", jsonArray);
		return result.toString();
	}
	//删除链接
	public String deleteLinkquicklyFunction(UserContext me, String linkId, String groupKey) {
		// Removes the link when it is cached; an unknown id is ignored. The group's filtered list
		// is returned either way.
		ResponseObject result = ResponseObject.newOkResponse();
		String pId = "";
		XPagesLinkGroupModel groupModel = XPagesLinkGroupCache.getModelByGroupKey(groupKey);
		if (groupModel != null) {
			pId = groupModel.getId();
		}
		XPagesLinkQuicklyFunctionModel model = XPagesLinkQuicklyFunctionCache.getModel(linkId);
		if (model != null) {
			XPagesLinkQuicklyFunctionCache.removeById(linkId);
		}
		List<XPagesLinkQuicklyFunctionModel> linkList = XPagesLinkQuicklyFunctionCache.loadLinkQuicklyFuncByPid(pId);
		linkList = XPagesLinkQuicklyFunctionCache.getLinkQuicklyFunctionByAC(me, linkList, groupKey);
		JSONArray jsonArray = XpagesLinkQuicklyUtils.linkQuicklyList2JSONArray(me, linkList);
		result.put("datas", jsonArray);
		return result.toString();
	}
	//获取链接组
	public String getLinkGroupNames(UserContext me) {
		// Returns all link groups as JSON, without any permission filtering.
		ResponseObject result = ResponseObject.newOkResponse();
		List<XPagesLinkGroupModel> list = XPagesLinkGroupCache.loadAllLinkGroup();
		JSONArray jsonArray = XpagesLinkQuicklyUtils.linkGroupList2JSONArray(list);
		result.put("datas", jsonArray);
		return result.toString();
	}
	//获取链接组id
	public String getGroupId(UserContext me, String groupKey) {
		// Replies with the group's id, or an empty groupId when no group has this key.
		ResponseObject result = ResponseObject.newOkResponse();
		XPagesLinkGroupModel groupModel = XPagesLinkGroupCache.getModelByGroupKey(groupKey);
		String groupId = "";
		if (groupModel != null) {
			groupId = groupModel.getId();
		}
		result.put("groupId", groupId);
		return result.toString();
	}
	//添加链接页面
	public String addLinkFunctionPage(UserContext me, String linkId, String groupKey) {
		// Opens the add or edit link page. An existing link's JSON comes from model2Json, with
		// linkUrl overwritten by the stored URL when that is non-empty; a new link gets an empty
		// linkInfo. Exceptions are only printed, so the page still merges with whatever was put
		// before the failure.
		Map<String, Object> result = new HashMap<String, Object>();
		String sid = me.getSessionId();
		result.put("sid", sid);
		result.put("groupKey", groupKey);
		String isAdmin = "0";
		boolean isLinkAc = SDK.getPermAPI().havingACPermission(me.getUID(), "xpages.link.group.ac", "XPAGES-QUICKLY-" + groupKey, 0, true);
		if (SDK.getPermAPI().isSystemAdministrator(me.getUID()) || isLinkAc) {
			isAdmin = "1";
		}
		result.put("isAdmin", isAdmin);
		try {
			JSONObject linkInfo = new JSONObject();
			if (!UtilString.isEmpty(linkId)) {
				XPagesLinkQuicklyFunctionModel model = XPagesLinkQuicklyFunctionCache.getModel(linkId);
				if (model != null) {
					linkInfo = XpagesLinkQuicklyUtils.model2Json(me, model);
					if (!UtilString.isEmpty(model.getLinkUrl())) {
						linkInfo.put("linkUrl", model.getLinkUrl());
					}
				}
			}
			result.put("linkInfo", linkInfo);
			net.sf.json.JSONArray navData = XpagesLinkQuicklyUtils.getNavArrayOfHaveUrl(me);
			result.put("navData", navData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "xpages.linkquickly.add.html", result);
	}
	//保存链接排序
	public String saveLinkquicklyFunctionSort(UserContext me, String itemArr, String groupKey) {
		// itemArr is a JSON array of objects with linkId and linkOrder. Each known link gets
		// linkOrder as its order index string, and unknown ids are skipped. linkOrder is unboxed
		// into an int, so every entry must carry it. An empty itemArr changes nothing but still
		// returns the list.
		ResponseObject result = ResponseObject.newOkResponse();
		String pId = "";
		XPagesLinkGroupModel groupModel = XPagesLinkGroupCache.getModelByGroupKey(groupKey);
		if (groupModel != null) {
			pId = groupModel.getId();
		}
		if (!UtilString.isEmpty(itemArr)) {
			JSONArray jsonArray = JSON.parseArray(itemArr);
			if (jsonArray.size() > 0) {
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (!UtilString.isEmpty(jsonObject) && jsonObject != null) {
						String linkId = jsonObject.getString("linkId");
						int order = jsonObject.getInteger("linkOrder");
						XPagesLinkQuicklyFunctionModel model = XPagesLinkQuicklyFunctionCache.getModel(linkId);
						if (model != null) {
							model.setOrderIndex(order + "");
							XPagesLinkQuicklyFunctionCache.putModel(model);
						}
					}
				}
			}
		}
		// 排序后，重新获取列表
		List<XPagesLinkQuicklyFunctionModel> linkList = XPagesLinkQuicklyFunctionCache.loadLinkQuicklyFuncByPid(pId);
		
		linkList = XPagesLinkQuicklyFunctionCache.getLinkQuicklyFunctionByAC(me, linkList, groupKey);
		JSONArray jsonArray = XpagesLinkQuicklyUtils.linkQuicklyList2JSONArray(me, linkList);
		result.put("datas", jsonArray);
		return result.toString();
	}
}
