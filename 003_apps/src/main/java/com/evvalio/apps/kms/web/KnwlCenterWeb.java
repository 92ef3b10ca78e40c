/*
 * Handles the kms app's knowledge-center web commands for one user context. Each method checks
 * rights through KMSUtil or the permission API, reads cards, publish records, dimensions, files
 * and borrow records from the caches and services, and returns either a merged HTML template or a
 * ResponseObject JSON string. Page builders share one macro set: session id, add-on activity
 * flags, systemParam values and security-level labels. Paged lists read the service's total-record
 * field after the query. Borrow, publish and cancel-publish requests start a process, open the
 * caller's first user task and save a BO record. Reads, downloads and previews write access logs
 * and can award points.
 */
package com.evvalio.apps.kms.web;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSLogUtil;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.OptCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.dao.CardDao;
import com.evvalio.apps.kms.dao.FileDao;
import com.evvalio.apps.kms.dao.PublishDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.model.LogModel;
import com.evvalio.apps.kms.model.MetaAttrModel;
import com.evvalio.apps.kms.model.OptModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.kms.service.BorrowService;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.kms.service.CollectionService;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.kms.service.FileService;
import com.evvalio.apps.kms.service.LogService;
import com.evvalio.apps.kms.service.MetaSchemaService;
import com.evvalio.apps.kms.service.OptService;
import com.evvalio.apps.kms.service.PublishService;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilDoc;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.APIErrorCode;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Each instance is built around the caller's UserContext, and every method reads the current user,
 * session id and client type from it through getContext().
 */
public class KnwlCenterWeb extends ActionWeb {
	/**
	 * Accepts three numeric parts with no leading zeros: major 1-9, minor 1-99 and build 1-999.
	 * For example "5.1.8" matches, but "5.0.8" does not because a zero minor is rejected.
	 * compareServerVision reads the third part as a plain build number only when a version fits
	 * this pattern.
	 */
	private static final String versionMatchRuleMonth = "^[1-9]\\.([1-9]{1}|[1-9]{1}[0-9]{1})\\.([1-9]{1}|[1-9]{1}[0-9]{1}|[1-9]{1}[0-9]{1}[0-9]{1})$";
	/**
	 * Uses the same major and minor rules, but the third part is "RC" followed by 1-99, such as
	 * "5.1.RC3". When this pattern fits, compareServerVision takes the number after the two-letter
	 * prefix as the build.
	 */
	private static final String versionMatchRuleRC = "^[1-9]\\.([1-9]{1}|[1-9]{1}[0-9]{1})\\.RC([1-9]{1}|[1-9]{1}[0-9]{1})$";
	/**
	 * Lower-case suffixes that matchExt compares against with endsWith. A match sends the file
	 * through the online-document preview call in getFileUrlForMobile. Each entry matches any name
	 * that ends in exactly that text.
	 */
	private static String[] exts = {".doc", ".docx", ".wps", ".rtf", ".ppt", ".pptx", ".dps", ".pdf", ".txt", ".java", ".js", ".css", ".sh", ".bat", ".html", ".htm", ".jpg", ".png",
			".bmp", ".gif", "jpeg"};

	public KnwlCenterWeb(UserContext me) {
		super(me);
	}

	/**
	 * 获取知识中心主页面
	 * 
	 * @return
	 */
	public String getKnwlHome(String page) {
		Map<String, Object> macroLibraries = new HashMap<>();
		// Two navigation-menu permissions are checked by id. The page opens if either one is held,
		// and the alert page is returned only when both are missing. Both flags are also passed to
		// the template.
		boolean hasKnwlCenterNavPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_21d0b756a48946ccb5d38668f32943b2");
		boolean hasKnwlSearchPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_9db6edd0ccf5433f82fe0af6fd67b7cc");
		if (!hasKnwlCenterNavPerm && !hasKnwlSearchPerm) {
			return AlertWindow.getPage("无权限", "对不起，您无权限访问该页面", "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		macroLibraries.put("hasKnwlCenterNavPerm", hasKnwlCenterNavPerm);
		macroLibraries.put("hasKnwlSearchPerm", hasKnwlSearchPerm);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("page", page);
		String mePhoto = SDK.getPortalAPI().getUserPhoto(getContext(), super.getContext().getUID());
		macroLibraries.put("mePhoto", mePhoto);
		// Each optional app (favorites, online documents, network) is looked up and tested for
		// activity, and the result goes to the template as a boolean. The same three checks are
		// repeated in openBrowseCardPage and in both dimension grid pages.
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite"))) {
			macroLibraries.put("isFavoriteAppActive", true);// 收藏中心是否已经启动
		} else {
			macroLibraries.put("isFavoriteAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);// WPS生产力是否已经启动
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))) {
			macroLibraries.put("isNetworkAppActive", true);// 企业圈是否已经启动
		} else {
			macroLibraries.put("isNetworkAppActive", false);
		}
		// canPreviewType is computed by KMSUtil for this session and handed to the template
		// unchanged.
		String canPreviewType = KMSUtil.getCanPreviewType(getContext().getSessionId());
		macroLibraries.put("canPreviewType", canPreviewType);// 是否启动文件在线预览
		// 读取系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("gridRowPP", systemParamJO.getInteger("gridRowPP"));
		macroLibraries.put("browserPreview", systemParamJO.getString("browserPreview"));
		macroLibraries.put("maxFileSize", systemParamJO.getInteger("maxFileSize"));
		macroLibraries.put("blackFileList", systemParamJO.getString("blackFileList"));
		// today is the current date formatted by UtilDate.dateFormat and given to the template as
		// text.
		macroLibraries.put("today", UtilDate.dateFormat(new java.sql.Date(System.currentTimeMillis())));
		macroLibraries.put("appId", getAppId());// 获取应用id

		// 获取密级名称
		String label1 = I18nRes.findValue("_bpm.portal", "普通");
		String label2 = I18nRes.findValue("_bpm.portal", "秘密");
		String label3 = I18nRes.findValue("_bpm.portal", "机密");
		String label4 = I18nRes.findValue("_bpm.portal", "绝密");
		macroLibraries.put("label1", label1);
		macroLibraries.put("label2", label2);
		macroLibraries.put("label3", label3);
		macroLibraries.put("label4", label4);

		// 获取是否开启定级功能
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		macroLibraries.put("hasOnlineLevel", hasOnlineLevel);// 是否启动定级功能

		// HtmlPageTemplate merges the named template of the kms app with the macro map, and the
		// resulting HTML is the whole response.
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl.iframe.htm", macroLibraries);
	}

	/**
	 * 获取首页面
	 * 
	 * @return
	 */
	public String getKnwlCenterHome() {
		// Only the first navigation permission is accepted here. getKnwlHome also admits users who
		// hold just the search permission.
		boolean hasNavPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_21d0b756a48946ccb5d38668f32943b2");
		if (!hasNavPerm) {
			return AlertWindow.getPage("无权限", "对不起，您无权限访问该页面", "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		// 我的知识数
		long meCount = 0;
		// The count comes from a full scan of the card cache that compares each card's creator
		// with the current user, so the cost grows with the number of cached cards.
		CardCache cardCache = CardCache.getCache();
		Iterator<CardModel> cardIterator = cardCache.iterator();
		while (cardIterator.hasNext()) {
			CardModel cardModel = cardIterator.next();
			if (this.getContext().getUID().equals(cardModel.getCreateUser())) {
				meCount++;
			}
		}
		// 我发布的知识数
		long publishCount = 0;
		// Publish records are counted the same way, by publisher. A card published to three
		// dimensions therefore adds three to this count.
		PublishCache publishCache = PublishCache.getCache();
		Iterator<PublishModel> publishIterator = publishCache.iterator();
		while (publishIterator.hasNext()) {
			PublishModel publishModel = publishIterator.next();
			if (this.getContext().getUID().equals(publishModel.getPublishUser())) {
				publishCount++;
			}
		}
		// 我借阅的知识数
		long borrowCount = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").addQuery("APPLYUSER=", this.getContext().getUID()).count();

		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("uid", super.getContext().getUID());

		// 读取系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("maxFileSize", systemParamJO.getInteger("maxFileSize"));
		macroLibraries.put("blackFileList", systemParamJO.getString("blackFileList"));

		macroLibraries.put("meCount", meCount);
		macroLibraries.put("publishCount", publishCount);
		macroLibraries.put("borrowCount", borrowCount);
		macroLibraries.put("today", UtilDate.dateFormat(new java.sql.Date(System.currentTimeMillis())));
		// appId is set only when a dispatcher request context exists on this thread. Without one,
		// the template gets no appId key at all.
		if (DispatcherRequest.getContext() != null) {
			macroLibraries.put("appId", DispatcherRequest.getContext().getAppContext().getId());// 获取应用id
		}
		// 获取密级名称
		String label1 = I18nRes.findValue("_bpm.portal", "普通");
		String label2 = I18nRes.findValue("_bpm.portal", "秘密");
		String label3 = I18nRes.findValue("_bpm.portal", "机密");
		String label4 = I18nRes.findValue("_bpm.portal", "绝密");
		macroLibraries.put("label1", label1);
		macroLibraries.put("label2", label2);
		macroLibraries.put("label3", label3);
		macroLibraries.put("label4", label4);
		// 获取是否开启定级功能
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		macroLibraries.put("hasOnlineLevel", hasOnlineLevel);// 是否启动定级功能
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_center.htm", macroLibraries);
	}

	public String getKnowladgeCount() {
		// Returns the home-page counts as JSON. showFavorite is added before the permission check,
		// so a user without the menu permission still gets that flag, together with the "no
		// permise" message and no counts.
		ResponseObject rs = ResponseObject.newOkResponse();
		boolean showFavorite = false;
		String appId = "com.evvalio.apps.favorite";
		AppContext favoriteAppContext = SDK.getAppAPI().getAppContext(appId);
		// getAppContext can return null when the favorites app is not installed. The null test
		// keeps isActive from being called with it.
		if (favoriteAppContext != null && SDK.getAppAPI().isActive(favoriteAppContext)) {
			showFavorite = true;
		}
		rs.put("showFavorite", showFavorite);
		boolean hasNavPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_21d0b756a48946ccb5d38668f32943b2");
		if (!hasNavPerm) {
			rs.msg("no permise");
			return rs.toString();
		}
		// 我的知识数
		long meCount = 0;
		CardCache cardCache = CardCache.getCache();
		Iterator<CardModel> cardIterator = cardCache.iterator();
		while (cardIterator.hasNext()) {
			CardModel cardModel = cardIterator.next();
			if (this.getContext().getUID().equals(cardModel.getCreateUser())) {
				meCount++;
			}
		}
		// 我发布的知识数
		long publishCount = 0;
		PublishCache publishCache = PublishCache.getCache();
		Iterator<PublishModel> publishIterator = publishCache.iterator();
		while (publishIterator.hasNext()) {
			PublishModel publishModel = publishIterator.next();
			if (this.getContext().getUID().equals(publishModel.getPublishUser())) {
				publishCount++;
			}
		}
		// 我借阅的知识数
		BorrowService borrowService = new BorrowService();
		// The borrow count is the size of the list that queryBorrow returns for page 1 with 10000
		// rows per page, sorted by creation date descending with an empty filter.
		List<BO> bos = borrowService.queryBorrow(getContext().getUID(), 1, 10000, "CREATEDATE", "down", "");
		// 读取系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		// getInteger returns an Integer that is unboxed into an int here, so gridRowPP has to be
		// present in systemParam.
		int rowsPerPage = systemParamJO.getInteger("gridRowPP");
		rs.put("rowsPerPage", rowsPerPage);

		rs.put("borrowCount", bos.size());
		rs.put("publishCount", publishCount);
		rs.put("meCount", meCount);
		return rs.toString();
	}

	public String openBrowseCardPage(String cardId, boolean isPage) {
		// Delegates with an empty dimension id. That skips the whole permission block in the
		// three-argument form, so this entry point only renders the page.
		return openBrowseCardPage("", cardId, isPage);
	}

	public String openBrowseCardPage(String dimensionId, String cardId, boolean isPage) {
		// Access rules apply only when a dimension is named. Knowledge managers pass. Other users
		// need card access, access to the dimension, and a dimension that does not require
		// borrowing. The card's creator is then let through as well, so an author can read their
		// own card in a borrow-only dimension.
		if (UtilString.isNotEmpty(dimensionId)) {
			boolean hasPerm = false;
			boolean isKnwlMgr = KMSUtil.isKnwlManager(super.getContext().getUID());
			CardModel cardModel = CardCache.getCache().get(cardId);
			if (isKnwlMgr || (KMSUtil.checkCardAC(cardId, getContext().getUID()) && KMSUtil.canAccessDimension(dimensionId, getContext().getUID())
					&& !KMSUtil.isNeedBorrow(dimensionId, getContext().getUID()))) {
				hasPerm = true;
			}
			if (!hasPerm && cardModel.getCreateUser().equals(getContext().getUID())) {// 需要借阅的先放开创建者权限
				hasPerm = true;
			}
			if (!hasPerm) {
				// A refusal throws AWSForbiddenException rather than returning an alert page, so
				// the error rendering is left to the platform.
				throw new AWSForbiddenException("您无权限阅读此文件");
			}
		}

		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("uid", super.getContext().getUID());
		String mePhoto = SDK.getPortalAPI().getUserPhoto(this.getContext(), super.getContext().getUID());
		macroLibraries.put("mePhoto", mePhoto);
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite"))) {
			macroLibraries.put("isFavoriteAppActive", true);// 收藏中心是否已经启动
		} else {
			macroLibraries.put("isFavoriteAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);// WPS生产力是否已经启动
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))) {
			macroLibraries.put("isNetworkAppActive", true);// 企业圈是否已经启动
		} else {
			macroLibraries.put("isNetworkAppActive", false);
		}
		String canPreviewType = KMSUtil.getCanPreviewType(this.getContext().getSessionId());
		macroLibraries.put("canPreviewType", canPreviewType);// 是否启动文件在线预览
		// 读取系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("browserPreview", systemParamJO.getString("browserPreview"));
		macroLibraries.put("today", UtilDate.dateFormat(new java.sql.Date(System.currentTimeMillis())));
		// Only cardId and isPage are passed for the card itself. No card data is loaded while the
		// page is built.
		macroLibraries.put("cardId", cardId);
		macroLibraries.put("isPage", isPage);

		// 获取密级名称
		String label1 = I18nRes.findValue("_bpm.portal", "普通");
		String label2 = I18nRes.findValue("_bpm.portal", "秘密");
		String label3 = I18nRes.findValue("_bpm.portal", "机密");
		String label4 = I18nRes.findValue("_bpm.portal", "绝密");
		macroLibraries.put("label1", label1);
		macroLibraries.put("label2", label2);
		macroLibraries.put("label3", label3);
		macroLibraries.put("label4", label4);
		// 获取是否开启定级功能
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		macroLibraries.put("hasOnlineLevel", hasOnlineLevel);// 是否启动定级功能

		// Mobile clients get a separate template. Both templates receive the same macro map.
		boolean isMobile = getContext().isMobileClient();
		if (isMobile) {
			return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.browsecard.mobile.htm", macroLibraries);
		} else {
			return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.browsecard.iframe.htm", macroLibraries);
		}
	}

	/**
	 * 获取我的知识数据
	 * 
	 * @param curPage
	 * @param rowsPerPage
	 * @param sortIndx
	 * @param sortDir
	 * @param filter
	 * @return
	 */
	public String getMeCardListJson(int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray cardJA = new JSONArray();
		CardService cardService = new CardService();
		try {
			// A rowsPerPage of 0 marks the first load of the grid, so the page size falls back to
			// gridRowPP from systemParam. The value actually used is echoed back in the response,
			// letting later requests send it explicitly.
			if (rowsPerPage == 0) {// 跳转页面首次加载,读取系统参数
				JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
				rowsPerPage = systemParamJO.getInteger("gridRowPP");
			}
			// The filter arrives URL-encoded and is decoded as UTF-8 before the service query.
			// UTF-8 is always supported, so the catch exists only to satisfy the checked
			// exception.
			filter = URLDecoder.decode(filter, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		OptService optService = new OptService();
		// queryMyCards also stores the total match count in cardService.totalRecords. That field
		// is read for the response only after this call.
		List<CardModel> cardModels = cardService.queryMyCards(super.getContext(), curPage, rowsPerPage, sortIndx, sortDir, filter);
		for (CardModel cardModel : cardModels) {
			// Each card is converted inside its own try. A card that throws is printed and left
			// out, and the rest of the page is still returned.
			try {
				JSONObject cardJO = new JSONObject();
				cardJO.put("cardId", cardModel.getId());// 知识ID
				cardJO.put("cardName", cardModel.getCardName());// 知识名称
				cardJO.put("myKnowlage", true);
				cardJO.put("cardType", cardModel.getCardType());// 是否多文件
				cardJO.put("onlineLevel", cardModel.getOnlineLevel());// 保密等级
				cardJO.put("securityLevel", cardModel.getSecurityLevel());// 密级
				cardJO.put("lastUpdate", cardModel.getLastUpdate());
				cardJO.put("readCount", cardModel.getReadCount());
				cardJO.put("commentCount", optService.getCommentCount(cardModel.getId()));
				cardJO.put("isPublished", cardModel.getIsPublished());// 是否发布
				cardJO.put("createTime", UtilDate.datetimeFormat(cardModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
				cardJO.put("validDate", UtilDate.dateFormat(cardModel.getValidDate()));
				cardJO.put("createUser", cardModel.getCreateUser());
				cardJO.put("isComment", cardModel.getIsComment());
				cardJO.put("isRate", cardModel.getIsRate());
				// rdoSL holds the label text that KMSUtil gives for the numeric securityLevel
				// stored in the same row.
				cardJO.put("rdoSL", KMSUtil.getSecurityLevelLabel(cardModel.getSecurityLevel()));// 页面右键定级名称
				String cardContext = cardModel.getCardContext();
				// Card body rule, repeated in the other listings: an empty cardContext, or one
				// equal to the card id, means the body is stored as a document. It is read from
				// the "-doccardcontent-" DC profile under the creator and the card id. Otherwise
				// the field itself holds the HTML. Either way the text goes through
				// CardService.replaceSessionId with the current context.
				if (UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)) {// 非本地文件，网盘附件
					DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms",
							cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
					cardContext = CardService.replaceSessionId(getContext(), cardService.getCardContent(dc));
				} else {// 发布后的知识内容，或者是静态html
					cardContext = CardService.replaceSessionId(getContext(), cardContext);
				}
				cardJO.put("cardContext", cardContext);
				cardJA.add(cardJO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", cardJA);
		// totalRecords comes from the field that queryMyCards set, so this line has to stay after
		// that call.
		dataJson.put("totalRecords", cardService.totalRecords);
		dataJson.put("curPage", curPage);
		dataJson.put("rowsPerPage", rowsPerPage);
		responseObject.setData(dataJson);
		return responseObject.toString();
	}

	/**
	 * 获取我发布的知识数据
	 * 
	 * @param curPage
	 * @param rowsPerPage
	 * @param sortIndx
	 * @param sortDir
	 * @param filter
	 * @return
	 */
	public String getPublishListJson(int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
		// Lists the user's publish records. Every card field is guarded against a publish record
		// with no loaded card. A missing card yields empty strings, false or 0, so every grid
		// column is still present.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray publishJA = new JSONArray();
		PublishService publishService = new PublishService();
		CardService cardService = new CardService();
		if (rowsPerPage == 0) {// 跳转页面首次加载,读取系统参数
			JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
			rowsPerPage = systemParamJO.getInteger("gridRowPP");
		}
		try {
			filter = URLDecoder.decode(filter, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DimensionService dimensionService = new DimensionService();
		List<PublishModel> publishModels = publishService.queryMyPublish(super.getContext().getUID(), curPage, rowsPerPage, sortIndx, sortDir, filter);
		for (PublishModel publishModel : publishModels) {
			try {
				JSONObject publishJO = new JSONObject();
				publishJO.put("publishId", publishModel.getId());// 发布ID
				publishJO.put("cardId", publishModel.getCardModel() != null ? publishModel.getCardModel().getId() : "");// 知识ID
				publishJO.put("cardName", publishModel.getCardModel() != null ? publishModel.getCardModel().getCardName() : "");// 知识名称
				publishJO.put("cardType", publishModel.getCardModel() != null ? publishModel.getCardModel().getCardType() : "");
				publishJO.put("onlineLevel", publishModel.getCardModel() != null ? publishModel.getCardModel().getOnlineLevel() : "");
				publishJO.put("securityLevel", publishModel.getCardModel() != null ? publishModel.getCardModel().getSecurityLevel() : "");// 密级
				publishJO.put("validDate", publishModel.getCardModel() != null ? UtilDate.dateFormat(publishModel.getCardModel().getValidDate()) : "");
				publishJO.put("isComment", publishModel.getCardModel() != null ? publishModel.getCardModel().getIsComment() : false);
				publishJO.put("isRate", publishModel.getCardModel() != null ? publishModel.getCardModel().getIsRate() : false);
				publishJO.put("readCount", publishModel.getCardModel() != null ? publishModel.getCardModel().getReadCount() : 0);
				publishJO.put("commentCount", publishModel.getCardModel() != null ? publishModel.getCardModel().getCommentCount() : 0);
				publishJO.put("dimensionId", publishModel.getDimensionId());// 知识维度ID
				publishJO.put("publishTime", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm"));// 发布时间
				// dimensionName and dimensionPath both receive the full path joined with " > ".
				// For a three-level dimension that reads like "Root > Team > Docs", so the name
				// column shows the whole location.
				publishJO.put("dimensionName", dimensionService.getDimensionPath(publishModel.getDimensionId(), " > "));// 与树的名字字段统一
				publishJO.put("dimensionPath", dimensionService.getDimensionPath(publishModel.getDimensionId(), " > "));
				publishJO.put("showType", publishModel.getDimensionModel().getShowType());
				publishJO.put("rdoSL", publishModel.getCardModel() != null ? KMSUtil.getSecurityLevelLabel(publishModel.getCardModel().getSecurityLevel()) : "");// 页面右键定级名称
				String cardContext = "";
				if (publishModel.getCardModel() != null) {
					cardContext = publishModel.getCardModel().getCardContext();
					if (UtilString.isEmpty(cardContext) || publishModel.getCardModel().getId().equals(cardContext)) {// 非本地文件，网盘附件
						DCContext dc = new DCContext(null,
								DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms",
								publishModel.getCardModel().getCreateUser(), publishModel.getCardModel().getId(), publishModel.getCardModel().getId());
						cardContext = CardService.replaceSessionId(getContext(), cardService.getCardContent(dc));
					} else {// 发布后的知识内容，或者是静态html
						cardContext = CardService.replaceSessionId(getContext(), cardContext);
					}
				}
				publishJO.put("cardContext", cardContext);
				// examineInfo is the JSON that startPublishProcess writes, holding processInstId
				// and status. A record published without approval has none and is labelled "无需审批"
				// (no approval needed).
				String examineInfo = publishModel.getExamineInfo();
				if (!UtilString.isEmpty(examineInfo)) {
					JSONObject examineInfoJO = JSONObject.parseObject(examineInfo);
					String processInstId = examineInfoJO.getString("processInstId");
					String publishStatus = examineInfoJO.getString("status");
					publishJO.put("processInstId", processInstId);
					publishJO.put("publishStatus", publishStatus);
				} else {
					publishJO.put("publishStatus", "无需审批");
				}
				publishJA.add(publishJO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SDK.getBOAPI().query("BO_ACT_KMS_PUBLISH").addQuery("APPLYUSER=", this.getContext().getUID());
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", publishJA);
		// totalRecordsPublish is filled by queryMyPublish above, so the count matches the filter
		// that was used.
		dataJson.put("totalRecords", publishService.totalRecordsPublish);
		dataJson.put("curPage", curPage);
		dataJson.put("rowsPerPage", rowsPerPage);
		responseObject.setData(dataJson);
		return responseObject.toString();
	}

	/**
	 * 获取所借阅的知识数据
	 * 
	 * @param curPage
	 * @param rowsPerPage
	 * @param sortIndx
	 * @param sortDir
	 * @param filter
	 * @return
	 */
	public String getBorrowListJson(int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray borrowJA = new JSONArray();
		BorrowService borrowService = new BorrowService();
		try {
			if (rowsPerPage == 0) {// 跳转页面首次加载,读取系统参数
				JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
				rowsPerPage = systemParamJO.getInteger("gridRowPP");
			}
			filter = URLDecoder.decode(filter, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Borrow rows are BO records. Each one becomes a grid row that combines BO fields with
		// live card data from CardCache.
		List<BO> bos = borrowService.queryBorrow(super.getContext().getUID(), curPage, rowsPerPage, sortIndx, sortDir, filter);
		java.util.Date today = new java.util.Date();
		// lastMillOfLastDay is midnight today minus 1 ms, i.e. the last millisecond of yesterday.
		// An ENDDATE at or before it counts as expired: an end date of yesterday has expired,
		// while one of today stays valid for the whole day.
		Timestamp lastMillOfLastDay = new Timestamp(UtilDate.parse(UtilDate.getYear(today) + "-" + UtilDate.getMonth(today) + "-" + UtilDate.getDay(today)).getTime() - 1);// 前一天的最后1毫秒
		for (BO bo : bos) {
			JSONObject borrowJO = new JSONObject();
			borrowJO.put("boId", bo.get("ID", String.class));// 借阅BOID
			borrowJO.put("ISEND", bo.get("ISEND", Integer.class));
			borrowJO.put("CARDNAME", bo.get("CARDNAME", String.class));
			borrowJO.put("CREATEDATE", UtilDate.datetimeFormat(bo.get("CREATEDATE", Timestamp.class), "yyyy-MM-dd HH:mm"));
			borrowJO.put("publishTime", UtilDate.datetimeFormat(bo.get("CREATEDATE", Timestamp.class), "yyyy-MM-dd HH:mm"));// 发布时间
			// TIMES defaults to 0 when null. READTIMES also treats an empty string as 0, so a
			// fresh approval reads as no reads used.
			int TIMES = bo.get("TIMES") != null ? bo.get("TIMES", Integer.class) : 0;
			int READTIMES = bo.get("READTIMES") != null && !bo.get("READTIMES").equals("") ? bo.get("READTIMES", Integer.class) : 0;
			// isEndDate is true only when ENDDATE is present and not after lastMillOfLastDay. A
			// missing end date means the borrow has not expired.
			boolean isEndDate = bo.get("ENDDATE") != null ? (bo.get("ENDDATE", Timestamp.class) != null ? bo.get("ENDDATE", Timestamp.class).compareTo(lastMillOfLastDay) <= 0 : false) : false;
			borrowJO.put("TIMES", TIMES);
			borrowJO.put("READTIMES", READTIMES);
			borrowJO.put("ENDDATE", UtilDate.dateFormat(bo.get("ENDDATE", Timestamp.class)));
			borrowJO.put("isEndDate", isEndDate);
			borrowJO.put("CARDID", bo.get("CARDID", String.class));
			borrowJO.put("STATUS", bo.get("STATUS", String.class));// 审批状态
			String CONTROLTYPE = bo.get("CONTROLTYPE", String.class);
			borrowJO.put("CONTROLTYPE", CONTROLTYPE);// 控制类型
			borrowJO.put("DIMENSIONID", bo.get("DIMENSIONID", String.class));
			borrowJO.put("cardId", bo.get("CARDID", String.class));// 知识ID
			CardModel cardModel = CardCache.getCache().get(bo.get("CARDID", String.class));
			// A readFlag of true disables the link. Only approved (同意) borrows can enable it.
			// Under the read-count limit the link opens while READTIMES < TIMES: 2 of 3 opens, 3
			// of 3 does not. Under the date limit it opens until the end date has passed. Any
			// other status or control type stays disabled.
			boolean readFlag = true;// 链接是否可点击 true表示不可点
			if ("同意".equals(bo.get("STATUS", String.class))) {// 已同意的借阅，校验是否可以点击
				if ("限制阅读次数".equals(CONTROLTYPE)) {
					if (READTIMES < TIMES) {// 可阅读
						readFlag = false;
					}
				} else if ("限制有效日期".equals(CONTROLTYPE)) {
					readFlag = isEndDate;
				}
			}
			borrowJO.put("readFlag", readFlag);
			// Card details are added only when the card is still in CardCache. Rows for removed
			// cards carry just the BO fields.
			if (cardModel != null) {
				borrowJO.put("cardName", cardModel.getCardName());// 知识名称
				borrowJO.put("cardType", cardModel.getCardType());
				borrowJO.put("onlineLevel", cardModel.getOnlineLevel());
				borrowJO.put("securityLevel", cardModel.getSecurityLevel());
				borrowJO.put("validDate", cardModel.getValidDate());
				borrowJO.put("isComment", cardModel.getIsComment());
				borrowJO.put("isRate", cardModel.getIsRate());
				borrowJO.put("readCount", cardModel.getReadCount());
				borrowJO.put("commentCount", cardModel.getCommentCount());
			}
			borrowJO.put("dimensionId", bo.get("DIMENSIONID", String.class));
			borrowJA.add(borrowJO);
		}

		JSONObject dataJson = new JSONObject();
		dataJson.put("data", borrowJA);
		dataJson.put("totalRecords", borrowService.totalRecords);
		dataJson.put("curPage", curPage);
		dataJson.put("rowsPerPage", rowsPerPage);
		responseObject.setData(dataJson);
		return responseObject.toString();
	}

	/**
	 * 获取我发布的未审批的知识数据
	 * 
	 * @param curPage
	 * @param rowsPerPage
	 * @return
	 */
	public String getPublishExamineListJson(int curPage, int rowsPerPage) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// The connection is opened for the service query and closed in finally on every path,
		// including exceptions.
		Connection conn = null;
		try {
			conn = DBSql.open();
			JSONArray publishExamineJA = new JSONArray();
			PublishService publishService = new PublishService();
			List<BO> bos = publishService.queryMyPublishExamine(conn, super.getContext().getUID(), curPage, rowsPerPage);
			for (BO bo : bos) {
				// CARDIDS holds a JSON array of card ids for one approval request. The loop emits
				// one row per card, so a page of N requests can give more than N rows, each
				// repeating that request's status and dimension name.
				String cardIds = bo.get("CARDIDS", String.class);
				JSONArray cardIdJA = JSONArray.parseArray(cardIds);
				for (int i = 0; i < cardIdJA.size(); i++) {
					JSONObject publishExamineO = new JSONObject();
					publishExamineO.put("ISEND", bo.get("ISEND", Integer.class));
					publishExamineO.put("CARDID", cardIdJA.getString(i));
					// The card name is read from CardCache for every listed id, so each card has
					// to still be cached when this runs.
					publishExamineO.put("CARDNAME", CardCache.getCache().get(cardIdJA.getString(i)).getCardName());
					publishExamineO.put("DIMENSIONNAME", bo.get("DIMENSIONNAME", String.class));
					publishExamineO.put("STATUS", bo.get("STATUS", String.class));// 审批状态
					publishExamineJA.add(publishExamineO);
				}
			}
			JSONObject dataJson = new JSONObject();
			dataJson.put("data", publishExamineJA);
			// totalRecordsPublishExamine is set by queryMyPublishExamine above and is read only
			// after it.
			dataJson.put("totalRecords", publishService.totalRecordsPublishExamine);
			dataJson.put("curPage", curPage);
			responseObject.setData(dataJson);
		} finally {
			DBSql.close(conn);
		}
		return responseObject.toString();
	}

	/**
	 * 获取知识库分类树
	 * 
	 * @param parentId
	 * @return
	 */
	public String getDimensionTreeJson(String parentId, boolean isDimensionKnwlPage) {
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		try {
			boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
			// On the dimension knowledge page, the tree starts at the requested dimension itself
			// as a single root node without pid. Elsewhere, only the direct children of parentId
			// that the user may access are loaded, one level per call, and disabled dimensions are
			// removed.
			if (isDimensionKnwlPage) {
				DimensionModel dimensionModel = DimensionCache.getCache().get(parentId);
				fillDimensionTree(dimensionService, dimensionJA, dimensionModel, isDimensionKnwlPage, isKnwlMgr);
			} else {// 取一层
				List<DimensionModel> dimensionModels = dimensionService.queryTreeAccessDimensionsByParentId(parentId, getContext().getUID(), KMSUtil.isKnwlManager(getContext().getUID()));
				dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);// 过滤禁用的目录
				for (DimensionModel dimensionModel : dimensionModels) {
					fillDimensionTree(dimensionService, dimensionJA, dimensionModel, isDimensionKnwlPage, isKnwlMgr);
				}
			}
		} catch (Exception e) {
			// Any failure, including a dimension id missing from the cache on the knowledge page,
			// is wrapped in AWSException for the caller.
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}

	/**
	 * 根据名称查询知识目录
	 */
	public String getDimensionByName(String key) {
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		try {
			// Name-search results are built as non-page, non-manager nodes. Each therefore carries
			// its pid so the client can place it, and the child check runs with manager rights
			// off.
			List<DimensionModel> dimensionModels = dimensionService.queryTreeAccessDimensionsByName(key);
			dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);// 过滤禁用的目录
			for (DimensionModel dimensionModel : dimensionModels) {
				fillDimensionTree(dimensionService, dimensionJA, dimensionModel, false, false);
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}

	/**
	 * 拼装知识库分类树json字符串
	 * 
	 * @param dimensionService
	 * @param dimensionJA
	 * @param dimensionModel
	 */
	private void fillDimensionTree(DimensionService dimensionService, JSONArray dimensionJA, DimensionModel dimensionModel, boolean isDimensionKnwlPage, boolean isKnwlMgr) {
		// Dimensions whose id is already in the array are skipped, so a dimension reached twice
		// appears once.
		if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
			JSONObject dimensionJO = new JSONObject();
			dimensionJO.put("id", dimensionModel.getId());
			dimensionJO.put("showType", dimensionModel.getShowType());
			// pid is emitted only outside the dimension knowledge page and only for non-root
			// dimensions. On that page the single node has to appear as a root.
			if (!isDimensionKnwlPage && !UtilString.isEmpty(dimensionModel.getParentId())) {// 全文搜索跳转
				dimensionJO.put("pid", dimensionModel.getParentId());
			}
			dimensionJO.put("name", dimensionModel.getDimensionName());
			dimensionJO.put("hasPerm", dimensionModel.isHasPerm());// 是否有权限

			// "open": false marks a node that has children the user may see. Leaves get no open
			// key at all, so the client can tell the two apart.
			if (dimensionService.isExistChildForQueryTreeAccessDimensionsByParentId(dimensionModel.getId(), getContext().getUID(), isKnwlMgr)) {// 有子目录
				dimensionJO.put("open", false);
			}
			/**
			 * 节点前面的图标样式
			 */
			if (dimensionModel.getShowType() == 2) {// 普通知识目录
				if (dimensionModel.isHasPerm()) {
					dimensionJO.put("iconCls", "treeDimension");
				} else {
					dimensionJO.put("iconCls", "treeDimension-noPerm");
				}
			} else if (dimensionModel.getShowType() == 1) {// 普通目录
				if (dimensionModel.isHasPerm()) {
					dimensionJO.put("iconCls", "treeDimension");
				} else {
					dimensionJO.put("iconCls", "treeDimension-noPerm");
				}
			} else if (dimensionModel.getShowType() == 0) {// 热点知识目录
				if (dimensionModel.isHasPerm()) {
					dimensionJO.put("iconCls", "treeHotspot");
				} else {
					dimensionJO.put("iconCls", "treeHotspot-noPerm");
				}
			}
			dimensionJA.add(dimensionJO);
		}
	}

	/**
	 * 判断是否有重复数据
	 * 
	 * @param dimensions
	 * @param dimensionModel
	 * @return
	 */
	public boolean hasRepeatDimension(JSONArray dimensions, DimensionModel dimensionModel) {
		// Linear scan by id over the nodes already built. Building n nodes this way costs about
		// n²/2 comparisons, which only matters for very wide levels.
		for (int i = 0; i < dimensions.size(); i++) {
			JSONObject dimensionJO = dimensions.getJSONObject(i);
			if (dimensionModel.getId().equals(dimensionJO.getString("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取知识库分类树(单选，权限过滤)
	 * 
	 * @param parentId
	 * @return
	 */
	public String getMeDimensionTreeJson(String parentId) {
		DimensionService dimensionService = new DimensionService();
		// ACPUBLISH selects the source list. "0" loads the service's publish-dimension query. Any
		// other value loads the access query and leaves publish rights to the ACL block below.
		String ACPublish = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "ACPUBLISH");
		JSONArray dimensionJA = new JSONArray();
		try {
			List<DimensionModel> dimensionModels = new ArrayList<DimensionModel>();
			if ("0".equals(ACPublish)) {
				dimensionModels = dimensionService.queryTreePublishDimensionsByParentId(parentId, getContext().getUID(), KMSUtil.isKnwlManager(getContext().getUID()));
			} else {
				dimensionModels = dimensionService.queryTreeAccessDimensionsByParentId(parentId, getContext().getUID(), KMSUtil.isKnwlManager(getContext().getUID()));
			}
			dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);// 过滤禁用的目录
			boolean hasKnwlMgrPerm = KMSUtil.isKnwlManager(getContext().getUID());
			for (DimensionModel dimensionModel : dimensionModels) {
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					// Types 2 and 0 always start unselectable. Only type 1 dimensions begin as
					// checkable, and later checks can still disable them.
					if (dimensionModel.getShowType() == 2) {// 普通知识目录不嫩选择
						dimensionJO.put("nocheck", true);
					} else if (dimensionModel.getShowType() == 0) {
						dimensionJO.put("nocheck", true);
					}
					dimensionJO.put("id", dimensionModel.getId());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						dimensionJO.put("pid", dimensionModel.getParentId());
					}
					dimensionJO.put("name", dimensionModel.getDimensionName());
					// Child detection uses the access query in both ACPUBLISH modes, with the
					// knowledge-manager flag computed once above.
					if (dimensionService.isExistChildForQueryTreeAccessDimensionsByParentId(dimensionModel.getId(), getContext().getUID(), hasKnwlMgrPerm)) {// 有子目录
						dimensionJO.put("open", false);
					}
					// putDimensionJO sets publishPerm to "publish" or "processPublish" together
					// with the matching icon. The ACL block below can then narrow that result.
					putDimensionJO(hasKnwlMgrPerm, dimensionModel, dimensionJO);

					// Per-dimension publish ACLs are consulted only for users who are neither
					// knowledge managers nor managers of this dimension. They apply only when the
					// dimension has at least one publish ACL entry.
					if (!hasKnwlMgrPerm && !KMSUtil.isDimensionManager(dimensionModel.getId(), getContext().getUID())) {
						boolean isSetPerm = SDK.getPermAPI().getACListByResource("kms.dimensionmgr", dimensionModel.getId(), DimensionMgrACCM.PUBLISH.getType()).size() != 0;
						if (isSetPerm) {// 设置了发布权限
							boolean hasPublishPerm = SDK.getPermAPI().havingACPermission(getContext().getUID(), "kms.dimensionmgr", dimensionModel.getId(),
									DimensionMgrACCM.PUBLISH.getType());
							// With ACPUBLISH "0", a user lacking the ACL permission cannot select
							// the node. Otherwise, holding the permission upgrades the node to
							// direct publish with the normal icon. Lacking it while putDimensionJO
							// already granted "publish" makes the node unselectable, while a node
							// marked "processPublish" stays selectable.
							if ("0".equals(ACPublish)) {
								if (!hasPublishPerm)
									dimensionJO.put("nocheck", true);
							} else {
								if (hasPublishPerm) {
									dimensionJO.put("publishPerm", "publish");
									putDimensionPublishJO(dimensionModel, dimensionJO);
								} else {
									if ("publish".equals(dimensionJO.get("publishPerm"))) {
										dimensionJO.put("nocheck", true);
									}
								}
							}
						}
					}
					dimensionJA.add(dimensionJO);
				}
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}

	private void putDimensionJO(boolean hasKnwlMgrPerm, DimensionModel dimensionModel, JSONObject dimensionJO) {
		// Users who are neither knowledge managers nor allowed by canPublishCard get
		// "processPublish", meaning publishing here goes through the approval process, and a
		// no-permission icon. Everyone else gets "publish" and the normal icon.
		if (!hasKnwlMgrPerm && !KMSUtil.canPublishCard(dimensionModel.getId(), getContext().getUID())) {
			dimensionJO.put("publishPerm", "processPublish");// 无直接发布权限，需要走流程
			if (dimensionModel.getShowType() == 2) {
				dimensionJO.put("iconCls", "treeDimension-noPerm");
			} else if (dimensionModel.getShowType() == 1) {
				dimensionJO.put("iconCls", "treeDimension-noPerm");
			} else if (dimensionModel.getShowType() == 0) {
				dimensionJO.put("iconCls", "treeHotspot-noPerm");
			}
		} else {// 有直接发布权限
			dimensionJO.put("publishPerm", "publish");
			putDimensionPublishJO(dimensionModel, dimensionJO);
		}
	}

	private void putDimensionPublishJO(DimensionModel dimensionModel, JSONObject dimensionJO) {
		// Sets the normal icon for types 1 and 2 and the hotspot icon for type 0. Other types are
		// left without an icon.
		if (dimensionModel.getShowType() == 2) {
			dimensionJO.put("iconCls", "treeDimension");
		} else if (dimensionModel.getShowType() == 1) {
			dimensionJO.put("iconCls", "treeDimension");
		} else if (dimensionModel.getShowType() == 0) {
			dimensionJO.put("iconCls", "treeHotspot");
		}
	}

	/**
	 * 获取知识库分类树(复选，权限过滤,目录移动)
	 * 
	 * @param parentId
	 * @return
	 */
	public String getMoveKnwlDimensionTreeJson(String parentId) {
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		try {
			// Uses the service's Mgr dimension query and its matching child check, not the access
			// query used by the other trees.
			List<DimensionModel> dimensionModels = dimensionService.queryTreeMgrDimensionsByParentId(parentId, getContext().getUID(), KMSUtil.isKnwlManager(getContext().getUID()));
			dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);// 过滤禁用的目录
			boolean hasKnwlMgrPerm = KMSUtil.isKnwlManager(getContext().getUID());
			for (DimensionModel dimensionModel : dimensionModels) {
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					if (dimensionModel.getShowType() == 2) {// 普通知识目录不嫩选择
						dimensionJO.put("nocheck", true);
					} else if (dimensionModel.getShowType() == 0) {// 关闭热点知识分类的选择功能
						dimensionJO.put("nocheck", true);
					}
					dimensionJO.put("id", dimensionModel.getId());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						dimensionJO.put("pid", dimensionModel.getParentId());
					}
					dimensionJO.put("name", dimensionModel.getDimensionName());
					if (dimensionService.isExistChildForQueryTreeMgrDimensionsByParentId(dimensionModel.getId(), getContext().getUID(), hasKnwlMgrPerm)) {// 有子目录
						dimensionJO.put("open", false);
					}
					// The normal icon is set first, and putDimensionJO may then replace it with a
					// no-permission icon. The order of these two calls therefore decides the final
					// icon.
					putDimensionPublishJO(dimensionModel, dimensionJO);
					putDimensionJO(hasKnwlMgrPerm, dimensionModel, dimensionJO);
					dimensionJA.add(dimensionJO);
				}
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}

	/**
	 * 获取知识库目录下的知识列表
	 * 
	 * @param dimensionId
	 * @param curPage
	 * @param rowsPerPage
	 * @param sortIndx
	 * @param sortDir
	 * @param filter
	 * @return
	 */
	public String getDimensionCardListJson(String dimensionId, int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray publishJA = new JSONArray();
		PublishService publishService = new PublishService();
		try {
			// The same first-load rule as the other lists applies: a page size of 0 becomes
			// gridRowPP, and the value used is returned with the data.
			if (rowsPerPage == 0) {// 跳转页面首次加载,读取系统参数
				JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
				rowsPerPage = systemParamJO.getInteger("gridRowPP");
			}
			filter = URLDecoder.decode(filter, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// queryPublishByDimensionId fills publishService.totalRecordsPublish, which is read after
		// the loop.
		List<PublishModel> publishModels = publishService.queryPublishByDimensionId(getContext().getUID(), dimensionId, curPage, rowsPerPage, sortIndx, sortDir, filter);
		CardService cardService = new CardService();
		// Unlike getPublishListJson, card and dimension models are used here without null checks,
		// so every returned publish record has to carry both.
		for (PublishModel publishModel : publishModels) {
			JSONObject publishJO = new JSONObject();
			publishJO.put("cardId", publishModel.getCardModel().getId());// 知识ID
			publishJO.put("cardName", publishModel.getCardModel().getCardName());// 知识名称
			publishJO.put("cardType", publishModel.getCardModel().getCardType());
			publishJO.put("readCount", publishModel.getCardModel().getReadCount());
			publishJO.put("onlineLevel", publishModel.getCardModel().getOnlineLevel());
			publishJO.put("securityLevel", publishModel.getCardModel().getSecurityLevel());
			publishJO.put("validDate", UtilDate.dateFormat(publishModel.getCardModel().getValidDate()));
			publishJO.put("isComment", publishModel.getCardModel().getIsComment());
			publishJO.put("isRate", publishModel.getCardModel().getIsRate());
			publishJO.put("createUser", publishModel.getCardModel().getCreateUser());
			publishJO.put("uid", getContext().getUID());
			publishJO.put("publishId", publishModel.getId());
			UserModel publishUserModel = UserCache.getModel(publishModel.getPublishUser());
			// The publisher's display name falls back to the raw user id when the user is not in
			// UserCache.
			publishJO.put("publishUsername", publishUserModel == null ? publishModel.getPublishUser() : publishUserModel.getUserName());
			publishJO.put("publishTime", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm"));
			publishJO.put("dimensionId", publishModel.getDimensionId());// 知识维度ID
			publishJO.put("dimensionName", publishModel.getDimensionModel().getDimensionName());// 知识维度名称
			publishJO.put("showType", publishModel.getDimensionModel().getShowType());// 知识维度类型(热点、普通)
			publishJO.put("rdoSL", publishModel.getCardModel() != null ? KMSUtil.getSecurityLevelLabel(publishModel.getCardModel().getSecurityLevel()) : "");// 页面右键定级名称
			String cardContext = publishModel.getCardModel().getCardContext();
			if (UtilString.isEmpty(cardContext) || publishModel.getCardModel().getId().equals(cardContext)) {// 非本地文件，网盘附件
				DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms",
						publishModel.getCardModel().getCreateUser(), publishModel.getCardModel().getId(), publishModel.getCardModel().getId());
				cardContext = CardService.replaceSessionId(getContext(), cardService.getCardContent(dc));
			} else {// 发布后的知识内容，或者是静态html
				cardContext = CardService.replaceSessionId(getContext(), cardContext);
			}
			publishJO.put("cardContext", cardContext);
			publishJA.add(publishJO);
		}
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", publishJA);
		dataJson.put("totalRecords", publishService.totalRecordsPublish);
		dataJson.put("curPage", curPage);
		dataJson.put("rowsPerPage", rowsPerPage);

		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
		// isNeedBorrow is always false for knowledge managers, and isDimensionManager is always
		// true for them. Other users get the KMSUtil answers for this dimension.
		dataJson.put("isNeedBorrow", !isKnwlMgr && KMSUtil.isNeedBorrow(dimensionId, getContext().getUID()));
		dataJson.put("isDimensionManager", isKnwlMgr || KMSUtil.isDimensionManager(dimensionId, getContext().getUID()));
		responseObject.setData(dataJson);
		return responseObject.toString();
	}

	/**
	 * 获取知识库目录下的知识(无分页)
	 * 
	 * @param dimensionId
	 * @return
	 */
	public String getDimensionCardListAllJson(String dimensionId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray publishJA = new JSONArray();
		PublishService publishService = new PublishService();
		// Unpaged variant. It returns every publish record of the dimension under "list", with the
		// raw cardContext, no DC fallback for the body, and no isRate or rdoSL fields.
		List<PublishModel> publishModels = publishService.queryPublishAllByDimensionId(getContext().getUID(), dimensionId);
		for (PublishModel publishModel : publishModels) {
			JSONObject publishJO = new JSONObject();
			publishJO.put("cardId", publishModel.getCardModel().getId());// 知识ID
			publishJO.put("cardName", publishModel.getCardModel().getCardName());// 知识名称
			publishJO.put("cardType", publishModel.getCardModel().getCardType());
			publishJO.put("readCount", publishModel.getCardModel().getReadCount());
			publishJO.put("onlineLevel", publishModel.getCardModel().getOnlineLevel());
			publishJO.put("securityLevel", publishModel.getCardModel().getSecurityLevel());
			publishJO.put("validDate", UtilDate.dateFormat(publishModel.getCardModel().getValidDate()));
			publishJO.put("isComment", publishModel.getCardModel().getIsComment());
			publishJO.put("createUser", publishModel.getCardModel().getCreateUser());
			publishJO.put("publishId", publishModel.getId());
			UserModel publishUserModel = UserCache.getModel(publishModel.getPublishUser());
			publishJO.put("publishUsername", publishUserModel == null ? publishModel.getPublishUser() : publishUserModel.getUserName());
			publishJO.put("publishTime", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm"));
			publishJO.put("dimensionId", publishModel.getDimensionId());// 知识维度ID
			publishJO.put("dimensionName", publishModel.getDimensionModel().getDimensionName());// 知识维度名称
			publishJO.put("showType", publishModel.getDimensionModel().getShowType());// 知识维度类型(热点、普通)
			publishJO.put("cardContext", publishModel.getCardModel().getCardContext());
			publishJA.add(publishJO);
		}

		responseObject.put("list", publishJA);
		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
		responseObject.put("isNeedBorrow", !isKnwlMgr && KMSUtil.isNeedBorrow(dimensionId, getContext().getUID()));
		responseObject.put("isDimensionManager", isKnwlMgr || KMSUtil.isDimensionManager(dimensionId, getContext().getUID()));
		return responseObject.toString();
	}

	/**
	 * 删除文件
	 * 
	 * @param cardId
	 * @param fileId
	 * @return
	 */
	public String deleteFile(String cardId, String fileId) {
		// The file is looked up first so that its name, version and owning card are still known
		// after the record has been removed.
		FileModel fileModel = FileCache.getCache().get(fileId);
		if (fileModel == null) {
			throw new AWSObjectNotFindException("文件未找到，id:" + fileId);
		}
		String fileName = fileModel.getFileName();// 文件名
		CardModel cardModel = null;
		if (fileModel.getCardId() != null) {
			cardModel = CardCache.getCache().get(fileModel.getCardId());
		}
		FileService fileService = new FileService();
		// The record is removed through FileService. The stored file and its search index are
		// removed only when that succeeds.
		boolean result = fileService.deleteFile(cardId, fileId);
		ResponseObject responseObject = null;
		if (result) {
			/* 删除文件 */
			DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
					cardModel == null ? getContext().getUID() : cardModel.getCreateUser(), cardId, KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
			// The stored file lives in the "-doc-" profile under the card creator, or the current
			// user when the card is gone, and the card id. Its name comes from
			// getFileNameOfVersion combining name and version, so delete() removes that one
			// version.
			dcContext.delete();
			responseObject = ResponseObject.newOkResponse("删除成功");
			// The full-text search add-on is asked over ASLP to drop the index entry keyed by the
			// stored file's path. A failed response or an exception is only logged, so the
			// deletion still reports success.
			try {
				String sourceAppId = "com.evvalio.apps.kms";
				String aslp = "aslp://com.evvalio.apps.addons.es/deleteIndex";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("index", "com.evvalio.apps.kms_kmsdoc");
				params.put("type", "kmsdoc");
				params.put("documentPath", dcContext.getPath() + dcContext.getSecurityFileName()); // 输入文件路径
				AppAPI appAPI = SDK.getAppAPI();
				ResponseObject resultRO = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
				if (!resultRO.isOk()) {
					AppsLogger.err(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "删除全文检索的索引失败，文件路径ID：" + dcContext.getFilePath() + ".错误信息:" + resultRO.getMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppsLogger.err(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "删除全文检索失败的索引，文件路径ID：" + dcContext.getFilePath() + ".错误信息:" + e.getMessage());
			}
		} else {
			responseObject = ResponseObject.newErrResponse("删除失败");
		}

		/* 新增删除附件日志 */
		LogModel logModel = new LogModel();
		// An audit entry is written whether or not the delete succeeded. It records the file name
		// in logInfo and leaves the file id null.
		logModel.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
		logModel.setAccessUser(this.getContext().getUID());
		logModel.setCardId(cardId);
		logModel.setFileId(null);
		logModel.setLogInfo("删除附件：" + fileName);
		logModel.setIpAddress(DispatcherRequest.getContext().getIp());
		logModel.setLogType(KMSConstant.LOG_ACCESS_OTHER);
		KMSLogUtil.log(logModel);
		return responseObject.toString();
	}

	/**
	 * 新建知识
	 * 
	 * @param cardName
	 * @param validDate
	 * @param onlineLevel
	 * @param securityLevel
	 * @param cardType
	 * @param isComment
	 * @param isRate
	 * @return
	 */
	public String insertCard(String cardId, String cardName, Date validDate, int onlineLevel, int securityLevel, int cardType, boolean isComment, boolean isRate, String cardContext) {
		ResponseObject responseObject = ResponseObject.newOkResponse("新建成功");
		CardService cardService = new CardService();
		// A blank cardId is replaced by "obj_" plus a UUID with its dashes removed. A
		// caller-supplied id is kept as given and returned below.
		if (UtilString.isEmpty(cardId)) {
			cardId = "obj_" + UUIDGener.getUUID().replaceAll("-", "");
		}
		// The two booleans are converted to 1 and 0 for the service, and the last two arguments
		// are passed as empty strings.
		cardService.insertCard(super.getContext().getUID(), cardId, cardName, validDate, onlineLevel, securityLevel, cardType, (isComment ? 1 : 0), (isRate ? 1 : 0), cardContext, "", "");
		responseObject.put("cardId", cardId);
		return responseObject.toString();
	}

	/**
	 * 编辑知识
	 * 
	 * @param cardId
	 * @param cardName
	 * @param validDate
	 * @param onlineLevel
	 * @param securityLevel
	 * @param isComment
	 * @param isRate
	 * @return
	 */
	public String updateCard(String cardId, String cardName, Date validDate, int onlineLevel, int securityLevel, int cardType, boolean isComment, boolean isRate, String cardContext) {
		ResponseObject responseObject = ResponseObject.newOkResponse("编辑成功");
		CardService cardService = new CardService();
		// The booleans become 1 and 0 as in insertCard, and the current user id is passed along
		// with the changes.
		cardService.updateCard(super.getContext().getUID(), cardId, cardName, validDate, onlineLevel, securityLevel, cardType, (isComment ? 1 : 0), (isRate ? 1 : 0), cardContext);
		return responseObject.toString();
	}

	/**
	 * 删除知识
	 * 
	 * @param cardIds
	 * @return
	 */
	public String deleteCards(String cardIds) {
		if (UtilString.isEmpty(cardIds)) {
			throw new AWSException("知识ID不能为空");
		}
		// cardIds is a comma-separated list, so "a,b" gives two ids. Empty input has already been
		// rejected above.
		String[] cardIdArr = cardIds.split(",");
		ResponseObject responseObject = ResponseObject.newOkResponse("删除成功");
		CardService cardService = new CardService();
		cardService.deleteCard(super.getContext(), cardIdArr);

		/* 删除收藏知识 */
		for (int i = 0; i < cardIdArr.length; i++) {
			// Each deleted card is also removed from favorites through a synchronous ASLP call per
			// id. The results are not inspected.
			Map map = new HashMap();
			map.put("id", cardIdArr[i]);
			SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "aslp://com.evvalio.apps.favorite/unfavorite", map);
		}
		return responseObject.toString();
	}

	/**
	 * 获取附件列表
	 * 
	 * @param cardId
	 * @return
	 */
	public String getFileListJson(String cardId) {
		if (UtilString.isEmpty(cardId)) {
			throw new AWSException("知识ID不能为空");
		}
		ResponseObject responseObject = ResponseObject.newOkResponse();
		FileService fileService = new FileService();
		// Every file row of the card returned by queryFiles is listed here. getBrowseCardInfo uses
		// queryLatestFiles instead.
		List<FileModel> fileModels = fileService.queryFiles(cardId);
		CardCache cardCache = CardCache.getCache();
		CardModel cardModel = cardCache.get(cardId);
		JSONArray fileJA = new JSONArray();
		for (FileModel fileModel : fileModels) {
			JSONObject fileJO = new JSONObject();
			fileJO.put("id", fileModel.getId());// 文件ID
			// fileState 2 marks a form attachment whose fileName holds JSON. Its formName is shown
			// with an empty version, size 0 and no download link.
			if (fileModel.getFileState() == 2) {// 表单
				JSONObject formJO = JSONObject.parseObject(fileModel.getFileName());
				String fileName = formJO.getString("formName");
				fileJO.put("fileName", fileName);// 文件
				fileJO.put("fileVer", "");// 版本
				fileJO.put("fileSize", 0);// 文件大小
				fileJO.put("fileSuffixIcon", KMSUtil.getFileIconName(fileName));// 文件图标名称
			} else {
				String fileName = fileModel.getFileName();
				fileJO.put("fileName", fileName);// 文件
				fileJO.put("fileVer", fileModel.getFileVer());// 版本
				fileJO.put("fileSize", fileModel.getFileSize());// 文件大小
				fileJO.put("fileSuffixIcon", KMSUtil.getFileIconName(fileName));// 文件图标名称
				// Regular files get a download URL from the card creator's "-doc-" storage for
				// this card, addressed by the versioned name. setFileNameShow hands the plain name
				// to the DC context. cardModel has to exist for this branch.
				DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
						cardModel.getCreateUser(), cardId, KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
				dcContext.setFileNameShow(fileName);
				fileJO.put("fileDownloadURL", dcContext.getDownloadURL());
			}

			fileJO.put("fileState", fileModel.getFileState());
			// The creator's display name falls back to the raw user id when the user is not in
			// UserCache.
			fileJO.put("createUsername", UserCache.getModel(fileModel.getCreateUser()) == null ? fileModel.getCreateUser() : UserCache.getModel(fileModel.getCreateUser()).getUserName());// 创建人
			fileJO.put("createTime", UtilDate.datetimeFormat(fileModel.getCreateTime(), "yyyy-MM-dd HH:mm"));// 创建时间
			fileJO.put("createUserPhoto", SDK.getPortalAPI().getUserPhoto(this.getContext(), fileModel.getCreateUser()));
			fileJO.put("createUser", fileModel.getCreateUser());
			fileJA.add(fileJO);
		}
		responseObject.setData(fileJA);
		return responseObject.toString();
	}

	/**
	 * 获取已发布的元数据模型及属性
	 * 
	 * @return
	 */
	public String getSchemaAttr() {
		MetaSchemaService schemaService = new MetaSchemaService();
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<String, Map<String, Object>> schemaAttrMap = schemaService.querySchemaAttrPublished(getContext().getUID());
		// fastjson's JSONObject(true) keeps insertion order, so schemas appear in the order the
		// service map iterates them.
		JSONObject schemaAttrJO = new JSONObject(true);
		putSchemaAttrJO(schemaAttrMap, schemaAttrJO);
		responseObject.setData(schemaAttrJO);
		return responseObject.toString();
	}

	public static void putSchemaAttrJO(Map<String, Map<String, Object>> schemaAttrMap, JSONObject schemaAttrJO) {
		// Copies each schema's title, showType, nullability and JSON into a node keyed by schema
		// id. Its attrList of MetaAttrModel becomes an array of schemaId, escaped title and id.
		// Attribute titles are HTML-escaped before they reach the client.
		for (String schemaId : schemaAttrMap.keySet()) {
			Map<String, Object> schemaMap = schemaAttrMap.get(schemaId);
			JSONObject schemaJO = new JSONObject();
			schemaJO.put("schemaTitle", schemaMap.get("schemaTitle"));
			schemaJO.put("showType", schemaMap.get("showType"));
			schemaJO.put("isNullable", schemaMap.get("isNullable"));
			schemaJO.put("schemaJO", schemaMap.get("schemaJO"));
			List<MetaAttrModel> attrModels = (List<MetaAttrModel>) schemaMap.get("attrList");
			JSONArray attrJA = new JSONArray();
			for (MetaAttrModel metaAttrModel : attrModels) {
				JSONObject attrJO = new JSONObject();
				attrJO.put("schemaId", metaAttrModel.getSchemaId());
				attrJO.put("attrTitle", Html.htmlEscape(metaAttrModel.getAttrTitle()));
				attrJO.put("id", metaAttrModel.getId());
				attrJA.add(attrJO);
			}
			schemaJO.put("attrList", attrJA);
			schemaAttrJO.put(schemaId, schemaJO);
		}
	}

	/**
	 * 发布知识
	 * 
	 * @param uc
	 * @param publishCardIds
	 * @param publishDimensionIds
	 * @param schemaMetaData
	 * @param tags
	 * @param publishMemo
	 * @return
	 */
	public String publishCard(UserContext uc, String publishCardIds, String publishDimensionIds, String schemaMetaData, String tags, String publishMemo) {
		ResponseObject responseObject = ResponseObject.newOkResponse("发布成功");
		try {
			// The three free-text arguments arrive URL-encoded and are decoded as UTF-8. A decode
			// failure aborts before anything is published.
			schemaMetaData = URLDecoder.decode(schemaMetaData, StandardCharsets.UTF_8.name());
			tags = URLDecoder.decode(tags, StandardCharsets.UTF_8.name());
			publishMemo = URLDecoder.decode(publishMemo, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			throw new AWSException(e);
		}
		// publishCardIds and publishDimensionIds are JSON arrays, and schemaMetaData is a JSON
		// object. All three are parsed and handed to CardService.publishCard.
		JSONArray publishCardJA = JSONArray.parseArray(publishCardIds);
		JSONArray publishDimensionJA = JSONArray.parseArray(publishDimensionIds);
		JSONObject schemaMetaDataJO = JSONObject.parseObject(schemaMetaData);

		CardService cardService = new CardService();
		cardService.publishCard(super.getContext(), publishCardJA, publishDimensionJA, schemaMetaDataJO, tags, publishMemo);
		// Points are awarded after publishing when the points app is installed and active and
		// pointOfPublish is positive. That property has to hold an integer. addPoint receives the
		// raw JSON array of card ids and creates one entry per card.
		String points = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "pointOfPublish");
		int point = Integer.parseInt(points);
		AppContext pointsAppContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.points");
		if (pointsAppContext != null && SDK.getAppAPI().isActive(pointsAppContext.getId()) && point > 0) {
			addPoint(uc, publishCardIds, "KMS发布知识", point);
		}
		return responseObject.toString();
	}

	/**
	 * 加星
	 * 
	 * @param rateId
	 * @param cardId
	 * @param rateLevel
	 * @return
	 */
	public String rateCard(String rateId, String cardId, Integer rateLevel) {
		String responseMsg = "";
		// A null rateLevel removes the user's rating instead of setting one. Here only the message
		// text differs, and the service receives the null as given.
		if (rateLevel != null) {
			responseMsg = "评分成功";
		} else {
			responseMsg = "删除评分成功";
		}
		ResponseObject responseObject = ResponseObject.newOkResponse(responseMsg);
		OptService optService = new OptService();
		String newRateId = optService.rateCard(super.getContext(), rateId, cardId, rateLevel);
		responseObject.put("newRateId", newRateId);
		return responseObject.toString();
	}

	/**
	 * 获取知识信息
	 * 
	 * @param cardId
	 * @return
	 */
	public String getBrowseCardInfo(UserContext uc, String cardId, boolean isBorrow, String boId, boolean isEdit, String dimensionId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Connection conn = null;
		try {
			CardModel cardModel = CardCache.getCache().get(cardId);// 获取知识
			if (cardModel == null) {
				throw new AWSException("知识不存在");// 知识是否存在
			}
			// Both the security check and card access have to pass. The error message names the
			// card creator, falling back to the raw user id when the user is not cached.
			if (!KMSUtil.checkSecurity(getContext().getUID(), cardModel) || !KMSUtil.checkCardAC(cardId, getContext().getUID())) {// 分类下的效验
				UserModel cardCreateUserModel = UserCache.getModel(cardModel.getCreateUser());
				throw new AWSException("您无权限阅读此文件，请联系文件发布人-" + (cardCreateUserModel == null ? cardModel.getCreateUser() : cardCreateUserModel.getUserName()));
			}
			// canEdit starts false and is raised only when isEdit is requested. The creator may
			// always edit. With a dimension id, knowledge or dimension managers may edit. Without
			// one, only knowledge managers may.
			responseObject.put("canEdit", false);
			if (isEdit) {// 管理员权限编辑
				if (cardModel.getCreateUser().equals(getContext().getUID())) {
					responseObject.put("canEdit", true);
				} else if (UtilString.isNotEmpty(dimensionId)) {
					boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
					boolean isDimensionMgr = isKnwlMgr || KMSUtil.isDimensionManager(dimensionId, getContext().getUID());
					if (isDimensionMgr) {
						responseObject.put("canEdit", true);
					}
				} else {
					boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
					if (isKnwlMgr) {
						responseObject.put("canEdit", true);
					}
				}
			}

			/* 增加阅读次数，冗余字段，可以不用都是去统计 */
			boolean logFlag = true;// 创建者阅读未发布的知识则不留记录
			// Reads by the creator of an unpublished card write no access log. The read counter
			// below is still incremented on every call.
			if (cardModel.getIsPublished() == KMSConstant.UNPUBLISHED && cardModel.getCreateUser().equals(getContext().getUID())) {
				logFlag = false;
			}
			// readCount is incremented on the cached model and written through CardDao.
			cardModel.setReadCount(cardModel.getReadCount() + 1);
			new CardDao().update(cardModel);

			conn = DBSql.open();
			/* 新增借阅次数 */
			if (!UtilString.isEmpty(boId)) {
				// When a borrow record id is given, the record has to be approved, belong to the
				// caller and refer to this card. Otherwise reading is refused.
				BO bo = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").detailById(boId);
				String status = bo.getString("STATUS");
				if (!"同意".equals(status) || !getContext().getUID().equals(bo.getString("APPLYUSER")) || !cardId.equals(bo.getString("CARDID"))) {
					throw new AWSException("无权阅读此知识");
				}
				/* 增加阅读次数 */
				if ("限制阅读次数".equals(bo.getString("CONTROLTYPE"))) {
					// Read-count borrows are refused once READTIMES reaches TIMES. Otherwise one
					// read is consumed by writing READTIMES+1: 2 of 3 becomes 3 of 3, and the next
					// read is refused.
					int readTimes = bo.get("READTIMES") != null && !bo.get("READTIMES").equals("") ? bo.get("READTIMES", Integer.class) : 0;
					int times = bo.get("TIMES") != null ? bo.get("TIMES", Integer.class) : 0;
					if (readTimes >= times) {
						throw new AWSException("无权阅读此知识");
					}
					readTimes++;
					DBSql.update("UPDATE BO_ACT_KMS_BORROW SET READTIMES=? WHERE ID = ?", new Object[] { readTimes, boId });
				} else if ("限制有效日期".equals(bo.getString("CONTROLTYPE"))) {
					Date endDate = bo.get("ENDDATE", Date.class);
					// Date borrows stay readable until midnight after the end date. The end date
					// is normalised to its own midnight, one day (86,400,000 ms) is added, and the
					// result is compared with the current time.
					if (endDate != null && UtilDate.parse(UtilDate.dateFormat(endDate)).getTime() + (24 * 60 * 60 * 1000) <= System.currentTimeMillis()) {// 截止日期次日零点
						throw new AWSException("无权阅读此知识");
					}
				}
			}
			/* 新增阅读日志 */
			if (logFlag) {
				LogModel logModel = new LogModel();
				logModel.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
				logModel.setAccessUser(this.getContext().getUID());
				logModel.setCardId(cardId);
				logModel.setFileId(null);
				logModel.setIpAddress(DispatcherRequest.getContext().getIp());
				logModel.setLogType(KMSConstant.LOG_ACCESS_CARD);
				KMSLogUtil.log(logModel);
			}

			OptService optService = new OptService();
			// The caller's own rating, if any, supplies rateId and rateLevel. optContent of a
			// rating must hold the level as an integer string for parseInt.
			OptModel optModel = optService.getRate(cardId, super.getContext().getUID());
			String rateId = "";
			int rateLevel = 0;
			if (optModel != null) {
				rateId = optModel.getId();
				rateLevel = Integer.parseInt(optModel.getOptContent());
			}
			responseObject.put("rateId", rateId);
			responseObject.put("rateLevel", rateLevel);
			responseObject.put("rates", optService.getRates(cardId));

			FileService fileService = new FileService();
			JSONArray fileJA = new JSONArray();
			// Files come from queryLatestFiles. Their download counts are fetched in one call for
			// all of their ids rather than once per file.
			List<FileModel> fileModels = fileService.queryLatestFiles(cardId);
			List<String> fileIdList = new ArrayList<String>();
			for (FileModel fileModel : fileModels) {
				fileIdList.add(fileModel.getId());
			}
			Map<String, Integer> fileDownloadMap = fileService.getFileDownloadCount(fileIdList);
			int i = 0;
			for (FileModel fileModel : fileModels) {
				if (fileModel.getFileSize() < 0) {// 不显示不在知识库内的外网文件
					continue;
				}
				i++;
				JSONObject fileJO = new JSONObject();
				String fileName = fileModel.getFileName();
				fileJO.put("id", fileModel.getId());// 文件ID
				// Form attachments keep their JSON in fileName and show the formName. Regular
				// files are labelled with the name plus "  v" and the version, such as "plan.docx
				// v2".
				if (fileModel.getFileState() == 2) {
					JSONObject formJO = JSONObject.parseObject(fileName);
					fileJO.put("fileName", fileName);
					fileJO.put("fileVersion", "");// 版本号
					fileJO.put("fileNameNoVersion", formJO.getString("formName"));
					fileJO.put("fileSize", 0);
				} else {
					fileJO.put("fileVersion", fileModel.getFileVer());// 版本号
					fileJO.put("fileName", fileName + "  v" + fileModel.getFileVer());
					fileJO.put("fileNameNoVersion", fileName);
					fileJO.put("fileSize", fileModel.getFileSize());

					DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"),
							"com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
					String downLoadUrl = dcContext.getDownloadURL();
					String downloadUrlHtml = "";
					// On mobile, local (non-cloud) files take their URL from getFileUrlForMobile
					// when it returns one. The link's onclick runs the mobileOpenUrl script from
					// getFilePreviewJs. Script and name are both HTML-escaped for the attribute
					// and the text. If the script cannot be built, downloadUrlHtml stays empty.
					if (getContext().isMobileClient()) {// 用于开启文件在线预览,若开启了WPS生产力，则使用其预览地址，否则使用默认的预览地址
						if (!dcContext.isCloud()) {
							String url = getFileUrlForMobile(fileName, super.getContext(), dcContext);
							if (url != null) {
								downLoadUrl = url;
							}
						}
						try {
							downloadUrlHtml = "<a href=\"javascript:void(0)\" onclick" + "=\"" + Html.htmlEscape(getFilePreviewJs(super.getContext(), fileName, downLoadUrl)) + "\"><span style='color:blue'>"
									+ Html.htmlEscape(fileName) + "</span></a>";
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						fileJO.put("downloadUrlHtml", downloadUrlHtml);
					}
					fileJO.put("downloadUrl", downLoadUrl);

				}
				fileJO.put("fileState", fileModel.getFileState());
				fileJO.put("fileSuffixIcon", KMSUtil.getFileIconName(fileName));// 文件图标名称
				fileJO.put("createUsername", UserCache.getModel(fileModel.getCreateUser()) == null ? fileModel.getCreateUser() : UserCache.getModel(fileModel.getCreateUser()).getUserName());// 创建人
				fileJO.put("createTime", UtilDate.datetimeFormat(fileModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
				// Files never downloaded are missing from the count map and report 0.
				fileJO.put("downloadCount", (fileDownloadMap.get(fileModel.getId()) == null ? 0 : fileDownloadMap.get(fileModel.getId())));
				fileJO.put("createUserPhoto", SDK.getPortalAPI().getUserPhoto(this.getContext(), fileModel.getCreateUser()));
				fileJO.put("createUser", fileModel.getCreateUser());
				fileJA.add(fileJO);
			}
			responseObject.put("files", fileJA);

			List<OptModel> commentModels = optService.queryComments(cardId);
			JSONArray commentJA = new JSONArray();
			PortalAPI portalAPI = SDK.getPortalAPI();
			for (OptModel commentModel : commentModels) {
				JSONObject commentJO = new JSONObject();
				commentJO.put("commentUserPhoto", portalAPI.getUserPhoto(this.getContext(), commentModel.getOptUser()));
				commentJO.put("commentUsername", UserCache.getModel(commentModel.getOptUser()) == null ? commentModel.getOptUser() : UserCache.getModel(commentModel.getOptUser())
						.getUserName());
				commentJO.put("commentContent", commentModel.getOptContent());
				commentJO.put("commentTime", UtilDate.datetimeFormat(commentModel.getOptTime(), "yyyy-MM-dd HH:mm"));
				commentJA.add(commentJO);
			}
			responseObject.put("currentUserPhoto", portalAPI.getUserPhoto(this.getContext(), getContext().getUID()));
			responseObject.put("comments", commentJA);
			responseObject.put("isComment", cardModel.getIsComment());
			responseObject.put("isRate", cardModel.getIsRate());// 是增加星级，一开始命名错误

			CardService cardService = new CardService();
			String cardContext = cardModel.getCardContext();
			// This is the same body rule as in the listings: the DC stored document is used when
			// cardContext is empty or equals the card id, otherwise the stored text is used.
			if (UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)) {// 非本地文件，网盘附件
				DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms",
						cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
				cardContext = CardService.replaceSessionId(getContext(), cardService.getCardContent(dc));
			} else {// 发布后的知识内容，或者是静态html
				cardContext = CardService.replaceSessionId(getContext(), cardContext);
			}
			responseObject.put("cardContext", cardContext);

			CollectionService collectionService = new CollectionService();
			boolean isCollected = collectionService.isCollected(cardId);
			responseObject.put("isCollected", isCollected);
			// This check passes the app id string directly, unlike the AppContext-based check used
			// for showFavorite below.
			responseObject.put("isFavoriteAppActive", SDK.getAppAPI().isActive("com.evvalio.apps.favorite"));// 收藏中心是否已经启动
			responseObject.put("createUsername", UserCache.getModel(cardModel.getCreateUser()) == null ? cardModel.getCreateUser() : UserCache.getModel(cardModel.getCreateUser())
					.getUserName());// 创建人名称
			DepartmentModel createUserDeptModel = SDK.getORGAPI().getDepartmentByUser(cardModel.getCreateUser());
			responseObject.put("createUserDept", createUserDeptModel == null ? "" : createUserDeptModel.getName());
			responseObject.put("createUserPhoto", portalAPI.getUserPhoto(this.getContext(), cardModel.getCreateUser()));// 创建人头像
			responseObject.put("onlineLevel", cardModel.getOnlineLevel());
			responseObject.put("cardName", cardModel.getCardName());// 知识标题
			JSONObject cardJO = new JSONObject();
			cardJO.put("cardName", cardModel.getCardName());// 知识名称
			cardJO.put("cardType", cardModel.getCardType());// 是否多文件
			cardJO.put("createUser", cardModel.getCreateUser());
			cardJO.put("cardId", cardModel.getId());
			cardJO.put("isComment", cardModel.getIsComment());// 是否允许评论
			cardJO.put("isRate", cardModel.getIsRate());// 是否允许评分
			cardJO.put("isPublished", cardModel.getIsPublished());// 是否发布
			cardJO.put("cardContext", cardContext);// 知识内容
			cardJO.put("onlineLevel", cardModel.getOnlineLevel());
			cardJO.put("readCount", cardModel.getReadCount());
			cardJO.put("commentCount", cardModel.getCommentCount());
			cardJO.put("securityLevel", cardModel.getSecurityLevel());
			cardJO.put("validDate", UtilDate.dateFormat(cardModel.getValidDate()));
			cardJO.put("externalUrl", cardModel.getExternalUrl());
			responseObject.put("card", cardJO);
			// isSupportSideBarVision is always sent as -1.
			responseObject.put("isSupportSideBarVision", -1);// 是否支持流程展示历史发布版本
			boolean showFavorite = false;
			String appId = "com.evvalio.apps.favorite";
			AppContext favoriteAppContext = SDK.getAppAPI().getAppContext(appId);
			if (favoriteAppContext != null && SDK.getAppAPI().isActive(favoriteAppContext)) {
				showFavorite = true;
			}
			responseObject.put("showFavorite", showFavorite);

			// Reading a published card awards pointOfOpenCard points when the points app is active
			// and the value is positive. Unpublished cards never earn points, and the property has
			// to hold an integer.
			String points = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "pointOfOpenCard");
			int point = Integer.parseInt(points);
			AppContext pointsAppContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.points");
			if ((pointsAppContext != null && SDK.getAppAPI().isActive(pointsAppContext.getId()) && (1 == cardModel.getIsPublished()) && point > 0)) {
				addPoint(uc, cardId, "KMS阅读知识卡片", point);
			}
			return responseObject.toString();
		} finally {
			DBSql.close(conn);
		}
	}

	/*
	 * 比较兼容性版本号
	 * 
	 * @return（ -1 依赖的高，不兼容 1 依赖的低或版本号无法识别，兼容）
	 */
	public static int compareServerVision(String envVersion) {

		// 当前框架的版本号
		String serverVersion = AWSServerConf.getVersion();// 5.1.8.GA或者5.1.1
		// The version is split into at most four parts so that a suffix such as "GA" stays one
		// element. A dependency version with fewer than three parts counts as compatible (1).
		String[] versionArr = envVersion.split("\\.", 4);// 5.1.1.GA的切割
		String[] nowVersionArr = serverVersion.split("\\.", 4);// 5.1.8.GA切割

		if (versionArr.length < 3) {
			// 版本号规则不正确，默认兼容
			return 1;
		}

		// A four-part server version drops its suffix for the pattern tests, so "5.1.8.GA" becomes
		// "5.1.8". nowVersionArr still keeps all four parts.
		if (nowVersionArr.length == 4) {// 判断是月份版还是正式版
			serverVersion = serverVersion.substring(0, serverVersion.lastIndexOf("."));
		}
		if (nowVersionArr.length < 3) {
			// 当前版本号规则不正确，默认兼容
			return 1;
		}

		try {

			int dependVerMajor = Integer.parseInt(versionArr[0]);
			int dependVerMinor = Integer.parseInt(versionArr[1]);
			int dependVerBuild = 0;
			String sDependBuild = versionArr[2];// 5或者5GA
			int serverVerMajor = Integer.parseInt(nowVersionArr[0]);
			int serverVerMinor = Integer.parseInt(nowVersionArr[1]);
			int serverVerBuild = 0;
			String sServerBuild = nowVersionArr[2];

			// A build becomes a number only when the full string fits one of the two patterns.
			// Anything else, such as "5.1.5GA", leaves the build at 0.
			if (envVersion.matches(versionMatchRuleMonth)) {
				dependVerBuild = Integer.parseInt(versionArr[2]);
			} else if (envVersion.matches(versionMatchRuleRC)) {
				dependVerBuild = Integer.parseInt(sDependBuild.substring(2));
			}

			if (serverVersion.matches(versionMatchRuleMonth)) {
				serverVerBuild = Integer.parseInt(nowVersionArr[2]);
			} else if (serverVersion.matches(versionMatchRuleRC)) {
				serverVerBuild = Integer.parseInt(sServerBuild.substring(2));
			}
			// The checks run in this order: a lower server major gives -1, a higher server minor
			// gives 1, differing minors give -1, and an equal or higher server build gives 1.
			// Trace: a dependency of "5.1.1" against a server of "5.1.8.GA" gives builds 1 and 8
			// with matching major and minor, so the result is 1.
			if (serverVerMajor < dependVerMajor) {
				return -1;
			} else if (serverVerMinor > dependVerMinor) {
				return 1;
			} else if (serverVerMinor != dependVerMinor) {
				return -1;
			} else if (serverVerBuild >= dependVerBuild) {
				return 1;
			} else if (UtilNumber.isNumeric(sServerBuild) && sDependBuild.contains("GA")) {
				return -1;
			} else if (sServerBuild.contains("GA") && UtilNumber.isNumeric(sDependBuild)) {
				return 1;
			}
			return 1;
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public String downloadFile(UserContext uc, String fileId) {
		try {
			// Every failure in this method, including the explicit checks below, is turned into an
			// error response by the catch at the end instead of propagating.
			FileModel fileModel = FileCache.getCache().get(fileId);
			if (fileModel == null) {
				throw new AWSException("文件不存在");
			}
			CardModel cardModel = CardCache.getCache().get(fileModel.getCardId());
			if (cardModel == null) {
				throw new AWSException("知识不存在");
			}
			// An onlineLevel of 0 forbids downloading. packageFiels applies the same rule.
			if (cardModel.getOnlineLevel() == 0) {
				throw new AWSException("文件不允许下载");
			}
			/* 新增下载日志 */
			LogModel logModel = new LogModel();
			// The download log is written before the URL is built, so it records the request, not
			// a completed transfer.
			logModel.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
			logModel.setAccessUser(this.getContext().getUID());
			logModel.setCardId(cardModel.getId());
			logModel.setFileId(fileId);
			logModel.setIpAddress(DispatcherRequest.getContext().getIp());
			logModel.setLogType(KMSConstant.LOG_DOWNLOAD_FILE);
			KMSLogUtil.log(logModel);
			/* 下载文件 */
			String fileName = fileModel.getFileName();
			DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
					cardModel.getCreateUser(), cardModel.getId(), KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
			dcContext.setFileNameShow(fileName);
			ResponseObject responseObject = ResponseObject.newOkResponse();
			// Only a download URL is returned. setFileNameShow passes the plain file name while
			// storage is addressed by the versioned name.
			responseObject.put("downloadURL", dcContext.getDownloadURL());

			// Downloads from published cards award pointOfDownFile points under the same
			// points-app and positive-value conditions used for reads.
			String points = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "pointOfDownFile");
			int point = Integer.parseInt(points);
			AppContext pointsAppContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.points");
			if ((pointsAppContext != null && SDK.getAppAPI().isActive(pointsAppContext.getId()) && (1 == cardModel.getIsPublished()) && point > 0)) {
				addPoint(uc, fileId, "KMS下载文件", point);
			}
			return responseObject.toString();
		} catch (Exception e) {
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
	}

	/**
	 * 新增评论
	 * 
	 * @param cardId
	 * @param commentContent
	 * @return
	 */
	public String insertComment(String cardId, String commentContent) {
		OptService commentService = new OptService();
		// The new comment is read back from OptCache by its id, so the response shows the stored
		// user, content and time. The cache has to hold it right after insertion.
		String commentId = commentService.insertComment(super.getContext(), cardId, commentContent);
		ResponseObject responseObject = ResponseObject.newOkResponse();
		OptModel optModel = OptCache.getCache().get(commentId);
		JSONObject commentJO = new JSONObject();
		commentJO.put("commentUserPhoto", SDK.getPortalAPI().getUserPhoto(this.getContext(), optModel.getOptUser()));
		commentJO.put("commentUsername", UserCache.getModel(optModel.getOptUser()) == null ? optModel.getOptUser() : UserCache.getModel(optModel.getOptUser()).getUserName());
		commentJO.put("commentContent", optModel.getOptContent());
		commentJO.put("commentTime", UtilDate.datetimeFormat(optModel.getOptTime(), "yyyy-MM-dd HH:mm"));
		responseObject.put("comment", commentJO);
		return responseObject.toString();
	}

	/**
	 * 统计每个人创建的卡片/文件数量
	 * 
	 * @return
	 */
	public String statCardFile() {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		CardService cardService = new CardService();
		// Three parallel lists are filled in the map's key order, so position i in each list
		// refers to the same user. Card and file counts arrive as strings and are parsed to
		// integers.
		Map<String, Map<String, String>> statMap = cardService.statCardFileByUser();
		List<String> createUsernameList = new ArrayList<String>();
		List<Integer> cardList = new ArrayList<Integer>();
		List<Integer> fileList = new ArrayList<Integer>();
		for (String createUser : statMap.keySet()) {
			Map<String, String> userMap = statMap.get(createUser);
			createUsernameList.add(userMap.get("createUsername"));
			cardList.add(Integer.parseInt(userMap.get("card")));
			fileList.add(Integer.parseInt(userMap.get("file")));
		}
		responseObject.put("createUserList", JSONArray.parseArray(JSONArray.toJSONString(createUsernameList)));
		responseObject.put("cardList", JSONArray.parseArray(JSONArray.toJSONString(cardList)));
		responseObject.put("fileList", JSONArray.parseArray(JSONArray.toJSONString(fileList)));
		return responseObject.toString();
	}

	/**
	 * OA 流程OpenApi(pc)
	 * 
	 * @param cardId
	 * @param dimensionId
	 * 
	 * @return
	 */
	public String startBorrowProcessType(String cardId, String dimensionId) {
		// PC entry point. With "pc", startBorrowProcess returns HTML alert or form pages; with
		// "mobile" it returns JSON instead.
		return startBorrowProcess(cardId, dimensionId, "pc");
	}

	/**
	 * OA 流程OpenApi(mobile)
	 * 
	 * @param cardId
	 * @param dimensionId
	 * @param type
	 * @return
	 */
	public String startBorrowProcess(String cardId, String dimensionId, String type) {

		ResponseObject rs = ResponseObject.newOkResponse();
		CardModel cardModel = CardCache.getCache().get(cardId);
		if (cardModel == null) {
			throw new AWSObjectNotFindException("知识不存在");
		}
		// The caller needs start permission on the borrow process definition before anything else
		// is checked.
		if (!SDK.getPermAPI().havingStartProcessPermission(getContext().getUID(), "obj_bcf0034b766f4a3d9cda8e0288e1c8c6")) {
			/* OA 流程权限 */
			throw new AWSException(APIErrorCode.getTitle("401") + "，请检查流程启动权限");
		}
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel("obj_bcf0034b766f4a3d9cda8e0288e1c8c6");
		if (processDef == null) {
			throw new AWSObjectNotFindException("流程定义模型不存在：obj_bcf0034b766f4a3d9cda8e0288e1c8c6");
		}
		// An unfinished borrow application by this user for the same card and dimension blocks a
		// new one.
		long borrowBOSize = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").addQuery("APPLYUSER=", getContext().getUID()).addQuery("DIMENSIONID=", dimensionId).addQuery("CARDID =", cardId)
				.unfinished().count();
		if (borrowBOSize > 0) {
			if ("mobile".equals(type)) {
				rs.err("知识[" + cardModel.getCardName() + "]的借阅流程已经启动，不能重复启动借阅流程");
				return rs.toString();
			}
			// OA 框架tip提示
			return AlertWindow.getPage("提示", "知识[" + cardModel.getCardName() + "]的借阅流程已经启动，不能重复启动借阅流程", "warning");
		} else {// 有借阅权限或者已完成的流程
			// 需要判断是否再次发起 限制阅读次数,限制有效日期
			List<BO> borrowBOList = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").addQuery("APPLYUSER=", getContext().getUID()).addQuery("DIMENSIONID=", dimensionId)
					.addQuery("CARDID =", cardId).addQuery("STATUS =", "同意").finished().list();
			// Approved, finished borrows are checked next, and a borrow that still allows reading
			// blocks a new request. A read-count borrow allows reading while READTIMES < TIMES. A
			// date borrow allows it while now is before midnight after its end date. Any other
			// control type stops with an error.
			if (borrowBOList != null) {
				for (BO borrowBO : borrowBOList) {
					String controlType = borrowBO.getString("CONTROLTYPE");// 控制类型
					// 限制阅读次数
					if ("限制阅读次数".equals(controlType)) {
						// Both fields are unboxed to int here, so an approved read-count borrow
						// has to have TIMES and READTIMES set.
						int times = borrowBO.get("TIMES", Integer.class);
						int readTimes = borrowBO.get("READTIMES", Integer.class);
						if (readTimes < times) {// 可阅读
							if ("mobile".equals(type)) {
								rs.err("知识[" + cardModel.getCardName() + "]已经借阅过并且可以阅读");
								return rs.toString();
							}
							// OA 框架tip提示
							return AlertWindow.getPage("提示", "知识[" + cardModel.getCardName() + "]已经借阅过并且可以阅读", "warning");
						}
					}
					// 限制有效日期
					else if ("限制有效日期".equals(controlType)) {
						Date endDate = borrowBO.get("ENDDATE", Date.class);
						long endDateMills = UtilDate.parse(UtilDate.dateFormat(endDate)).getTime() + (24 * 60 * 60 * 1000);// 截止日期次日零点
						if (endDateMills > System.currentTimeMillis()) {// 可阅读
							if ("mobile".equals(type)) {
								rs.err("知识[" + cardModel.getCardName() + "]已经借阅过并且可以阅读");
								return rs.toString();
							}
							// OA 框架tip提示
							return AlertWindow.getPage("提示", "知识[" + cardModel.getCardName() + "]已经借阅过并且可以阅读", "warning");
						}
					} else {
						throw new AWSException("控制类型数据错误");
					}
				}
			}
		}
		// 流程实例标题
		String processTitle = getContext().getUserName() + "发起的知识[" + cardModel.getCardName() + "]借阅流程";
		// The default title names the user and the card. A quick-start definition with a non-empty
		// default title template uses that template, evaluated as an @ rule script, instead.
		if (processDef.isQuickStart() && !"".equals(processDef.getDefaultInstanceTitle())) {
			processTitle = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), getContext());
		}
		// The instance is created for the fixed borrow definition and started at a fixed node id.
		// The returned tracks list what the engine created.
		ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_bcf0034b766f4a3d9cda8e0288e1c8c6", null, getContext().getUID(), "", "", processTitle, null);
		// 启动流程
		List<ProcessExecutionTrack> tracks = SDK.getProcessAPI().start(processInst, "obj_c71e56d36b2000011759a1271e0057e0").fetch();
		TaskInstance userTaskInst = null;
		// The form to open is the first user task whose target is the caller. If the process
		// routes elsewhere, the start is reported as a participant configuration error.
		for (ProcessExecutionTrack track : tracks) {// 跳转到第一审批节点
			if (track.getObjectList() != null) {
				List<?> taskList = track.getObjectList();
				for (Object o : taskList) {
					if (o instanceof TaskInstance) {
						TaskInstance taskInst = (TaskInstance) o;
						if (taskInst.getActivityType().equals("userTask") && taskInst.getTarget().equals(getContext().getUID())) {
							userTaskInst = taskInst;
							break;
						}
					}
				}
			}
		}

		if (userTaskInst == null) {
			throw new AWSException("节点参与者配置错误，仅允许自己给自己借阅");
		}

		// 保存BO 业务对象
		BO recordData = new BO();
		// The BO record ties the application, with status 申请中 (applying), to the process instance.
		// getBorrowListJson and the duplicate checks above read these rows.
		recordData.set("APPLYUSER", getContext().getUID());
		recordData.set("CARDID", cardId);
		recordData.set("STATUS", "申请中");
		recordData.set("CARDNAME", cardModel.getCardName());
		recordData.set("DIMENSIONID", dimensionId);
		SDK.getBOAPI().create("BO_ACT_KMS_BORROW", recordData, processInst, getContext());

		// Mobile callers receive the form URL for that task in JSON. PC callers get the rendered
		// form page.
		if ("mobile".equals(type)) {
			String url = SDK.getFormAPI().getFormURL(SDK.getPlatformAPI().getPortalUrl(), getContext().getSessionId(), processInst.getId(), userTaskInst.getId(),
					SDK.getTaskAPI().getTaskInstance(userTaskInst.getId()).getState(), "", "", "");
			rs.put("url", url);
			return rs.toString();
		}
		return FormAPIManager.getInstance().getFormPage(getContext(), processInst, userTaskInst, 1, 1);
	}

	/**
	 * OA 流程OpenApi
	 * 
	 * @param cardIds
	 * @param dimensionId
	 * @return
	 */
	public String startPublishProcessType(String cardIds, String dimensionId, String schemaMetaData, String tags, String publishMemo) {
		return startPublishProcess(cardIds, dimensionId, schemaMetaData, tags, publishMemo, "pc");
	}

	/**
	 * OA 流程OpenApi(mobile)
	 */
	public String startPublishProcess(String cardIds, String dimensionId, String schemaMetaData, String tags, String publishMemo, String type) {

		ResponseObject rs = ResponseObject.newOkResponse();
		// Start permission on the publish process definition is checked first, then that the
		// definition and the target dimension exist.
		if (!SDK.getPermAPI().havingStartProcessPermission(getContext().getUID(), "obj_073f4f28416946e39db3d9f3fb981021")) {
			/* OA 流程权限 */
			throw new AWSException(APIErrorCode.getTitle("401") + "，请检查流程启动权限");
		}
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel("obj_073f4f28416946e39db3d9f3fb981021");
		if (processDef == null) {
			throw new AWSObjectNotFindException("流程定义模型不存在：obj_073f4f28416946e39db3d9f3fb981021");
		}
		DimensionModel dimensionModel = DimensionCache.getCache().get(dimensionId);
		if (dimensionModel == null) {
			throw new AWSObjectNotFindException("维度不存在");
		}
		// cardIds is a JSON array of card ids, and every id has to be in CardCache before anything
		// starts.
		List<String> cardIdList = JSONArray.parseArray(cardIds, String.class);
		for (int i = 0; i < cardIdList.size(); i++) {
			CardModel cardModel = CardCache.getCache().get(cardIdList.get(i));
			if (cardModel == null) {
				throw new AWSObjectNotFindException("知识不存在");
			}
		}

		// An existing publish of any listed card in this dimension blocks the request. The message
		// names the first match found while scanning PublishCache.
		Iterator<PublishModel> publishIterator = PublishCache.getCache().iterator();
		while (publishIterator.hasNext()) {
			PublishModel publishModel = publishIterator.next();
			if (publishModel.getDimensionId().equals(dimensionId) && cardIdList.contains(publishModel.getCardId())) {
				CardModel cardModel = CardCache.getCache().get(publishModel.getCardId());
				if ("mobile".equals(type)) {
					rs.err("知识[" + cardModel.getCardName() + "]在知识分类[" + dimensionModel.getDimensionName() + "]下已经存在，不能重复发布");
					return rs.toString();
				}
				// OA 框架tip提示
				return AlertWindow.getPage("提示", "知识[" + cardModel.getCardName() + "]在知识分类[" + dimensionModel.getDimensionName() + "]下已经存在，不能重复发布", "error");
			}
		}

		for (String cardId : cardIdList) {
			// An unfinished publish application in this dimension whose CARDIDS text matches the
			// card id through a LIKE query also blocks the request.
			long publishBOSize = SDK.getBOAPI().query("BO_ACT_KMS_PUBLISH").addQuery("DIMENSIONID=", dimensionId).addQuery("CARDIDS LIKE", "% " + cardId + " %")
					.unfinished().count();
			if (publishBOSize > 0) {
				CardModel cardModel = CardCache.getCache().get(cardId);
				if ("mobile".equals(type)) {
					rs.err("知识[" + cardModel.getCardName() + "]发布在知识分类[" + dimensionModel.getDimensionName() + "]下的流程已经启动，不能重复启动发布流程");
					return rs.toString();
				}
				// OA 框架tip提示
				return AlertWindow.getPage("提示", "知识[" + cardModel.getCardName() + "]发布在知识分类[" + dimensionModel.getDimensionName() + "]下的流程已经启动，不能重复启动发布流程");
			}
		}

		// 流程实例标题
		String processTitle;
		// Without a usable default title, the title lists at most three card names and then "...".
		// For five cards it reads: user name, 发起的知识, [A][B][C]..., 发布流程.
		if (!processDef.isQuickStart() || "".equals(processDef.getDefaultInstanceTitle())) {
			processTitle = getContext().getUserName() + "发起的知识";
			for (int i = 0; i < cardIdList.size(); i++) {
				if (i == 3) {// 最多拼装3个知识名称
					processTitle = processTitle + "...";
					break;
				}
				CardModel cardModel = CardCache.getCache().get(cardIdList.get(i));
				processTitle = processTitle + "[" + cardModel.getCardName() + "]";
			}
			processTitle = processTitle + "发布流程";
		} else {
			processTitle = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), getContext());
		}
		ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_073f4f28416946e39db3d9f3fb981021", null, getContext().getUID(), "", "", processTitle, null);
		// 启动流程
		List<ProcessExecutionTrack> tracks = SDK.getProcessAPI().start(processInst, "obj_c71fa098cae00001d2e9a78ff250c020").fetch();
		TaskInstance userTaskInst = null;
		for (ProcessExecutionTrack track : tracks) {// 跳转到第一审批节点
			if (track.getObjectList() != null) {
				List<?> taskList = track.getObjectList();
				for (Object o : taskList) {
					if (o instanceof TaskInstance) {
						TaskInstance taskInst = (TaskInstance) o;
						if (taskInst.getActivityType().equals("userTask") && taskInst.getTarget().equals(getContext().getUID())) {
							userTaskInst = taskInst;
							break;
						}
					}
				}
			}
		}

		if (userTaskInst == null) {
			throw new AWSException("节点参与者配置错误，仅允许发布自己的知识");
		}

		// One pending PublishModel is inserted per card, each with a new id and examineInfo
		// holding processInstId and status 申请中. getPublishListJson reads that JSON to show the
		// approval state. The new ids are collected for the BO's PUBLISHIDS field.
		PublishDao publishDao = new PublishDao();
		JSONArray publishJA = new JSONArray();
		for (String cardId : cardIdList) {
			PublishModel publishModel = new PublishModel();
			publishModel.setCardId(cardId);
			publishModel.setDimensionId(dimensionId);
			String publishId = UUIDGener.getObjectId();
			publishModel.setId(publishId);
			publishJA.add(publishId);
			publishModel.setMemo("");
			publishModel.setPublishTime(new Timestamp(System.currentTimeMillis()));
			publishModel.setPublishUser(getContext().getUID());
			publishModel.setTag("");
			JSONObject examineInfoJO = new JSONObject();
			examineInfoJO.put("processInstId", processInst.getId());
			examineInfoJO.put("status", "申请中");
			publishModel.setExamineInfo(examineInfoJO.toString());
			publishDao.insert(publishModel);
		}
		// 保存BO 业务对象
		BO recordData = new BO();
		recordData.set("CARDIDS", cardIds);
		recordData.set("APPLYUSER", getContext().getUID());
		recordData.set("STATUS", "申请中");
		recordData.set("DIMENSIONID", dimensionId);
		recordData.set("PUBLISHIDS", publishJA.toString());

		try {
			// The free-text fields are decoded as UTF-8 only here, just before they are stored on
			// the BO.
			schemaMetaData = URLDecoder.decode(schemaMetaData, StandardCharsets.UTF_8.name());
			tags = URLDecoder.decode(tags, StandardCharsets.UTF_8.name());
			publishMemo = URLDecoder.decode(publishMemo, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			throw new AWSException(e);
		}
		recordData.set("SCHEMAMETADATA", schemaMetaData);
		recordData.set("TAGS", tags);
		recordData.set("PUBLISHMEMO", publishMemo);
		// The publish BO is created against the process instance, so the approval flow can find
		// the cards, dimension, metadata and publish ids.
		SDK.getBOAPI().create("BO_ACT_KMS_PUBLISH", recordData, processInst, getContext());

		if ("mobile".equals(type)) {
			// 手机端，获取URL重定向地址
			String url = SDK.getFormAPI().getFormURL(SDK.getPlatformAPI().getPortalUrl(), getContext().getSessionId(), processInst.getId(), userTaskInst.getId(),
					SDK.getTaskAPI().getTaskInstance(userTaskInst.getId()).getState(), "", "", "");
			rs.put("url", url);
			return rs.toString();
		}
		return FormAPIManager.getInstance().getFormPage(getContext(), processInst, userTaskInst, 1, 1);
	}

	/**
	 * 取消发布
	 * 
	 * @param publishId
	 * @return
	 */
	public String cancelPublishCard(String publishId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		PublishService publishService = new PublishService();
		// The publish record is loaded through PublishService. Its dimension decides whether a
		// direct cancel is allowed.
		PublishModel publishModel = publishService.queryPublishById(publishId);
		JSONObject resultJO = new JSONObject();
		boolean isKnwlMgr = KMSUtil.isKnwlManager(this.getContext().getUID());
		// Knowledge managers, and users allowed by canCancelPublishCard for the publish's
		// dimension, cancel directly. Everyone else gets result "process" and nothing is changed.
		if (isKnwlMgr || KMSUtil.canCancelPublishCard(publishModel.getDimensionId(), this.getContext().getUID())) {// 有取消发布权限
			try {
				// 开启事务
				LocalTxManager.getInstance().begin();
				// Inside a local transaction, the publish record is deleted,
				// updateCardIsPublishedStatus runs for the card, and its full-text entry is
				// removed. An exception rolls all of it back and is rethrown.
				boolean deleteResult = publishService.delete(publishId);
				if (deleteResult) {
					CardService cardService = new CardService();
					cardService.updateCardIsPublishedStatus(publishModel.getCardId());
					publishService.deleteFullSearch(publishModel.getCardId());
					resultJO.put("result", "success");
				} else {
					resultJO.put("result", "failure");
				}
				// 事务结束，进行提交
				LocalTxManager.getInstance().commit();
			} catch (Exception e) {
				// 事务回滚
				LocalTxManager.getInstance().rollback();
				e.printStackTrace();
				throw e;
			}
		} else {
			resultJO.put("result", "process");
		}
		responseObject.put("resultJO", resultJO);
		return responseObject.toString();
	}

	/**
	 * 起取消发布流程
	 * 
	 * @param publishId
	 * @return
	 */
	public String startCancelPublishProcess(String publishId) {
		// publishModel is read from PublishCache. An unknown id fails when the title is built
		// below, and that exception ends as the generic error page.
		PublishModel publishModel = PublishCache.getCache().get(publishId);
		String htmlContent = "";
		if (!SDK.getPermAPI().havingStartProcessPermission(getContext().getUID(), "obj_65be24aea7284f07a693e37c8c8deef3")) {
			/* OA 流程权限 */
			throw new AWSException(APIErrorCode.getTitle("401") + "，请检查流程启动权限");
		}
		try {
			// An unfinished cancel application for the same publish id blocks a second one.
			long publishBOSize = SDK.getBOAPI().query("BO_ACT_KMS_CANCEL_PUBLISH").addQuery("PUBLISHID=", publishId).unfinished().count();
			if (publishBOSize > 0) {
				// OA tip
				return AlertWindow.getPage("提示", "不能重复启动取消发布流程");
			}

			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel("obj_65be24aea7284f07a693e37c8c8deef3");
			if (processDef == null) {
				throw new AWSException("流程定义模型不存在：obj_65be24aea7284f07a693e37c8c8deef3");
			}

			// 流程实例标题
			String processTitle = getContext().getUserName() + "发起的知识[" + publishModel.getCardModel().getCardName() + "]取消发布流程";
			if (processDef.isQuickStart() && !"".equals(processDef.getDefaultInstanceTitle())) {
				processTitle = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), getContext());
			}
			ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_65be24aea7284f07a693e37c8c8deef3", null, getContext().getUID(), "", "", processTitle, null);
			// 启动流程
			List<ProcessExecutionTrack> tracks = SDK.getProcessAPI().start(processInst, "obj_c7329417b7600001be6d139b2db09490").fetch();
			// As in the other flows, the caller has to be the target of the first user task.
			// Otherwise an AWSException ends in the error page.
			TaskInstance userTaskInst = null;
			for (ProcessExecutionTrack track : tracks) {// 跳转到第一审批节点
				if (track.getObjectList() != null) {
					List<?> taskList = track.getObjectList();
					for (Object o : taskList) {
						if (o instanceof TaskInstance) {
							TaskInstance taskInst = (TaskInstance) o;
							if (taskInst.getActivityType().equals("userTask") && taskInst.getTarget().equals(getContext().getUID())) {
								userTaskInst = taskInst;
								break;
							}
						}
					}
				}
			}

			if (userTaskInst == null) {
				throw new AWSException("节点参与者配置错误，仅允许取消发布自己的知识");
			}

			// 保存BO 业务对象
			BO recordData = new BO();
			// The BO copies the publish id, card id, card name and dimension, with status 申请中, for
			// the approval flow.
			recordData.set("PUBLISHID", publishId);
			recordData.set("CARDID", publishModel.getCardId());
			recordData.set("CARDNAME", publishModel.getCardModel().getCardName());
			recordData.set("APPLYUSER", getContext().getUID());
			recordData.set("STATUS", "申请中");
			recordData.set("DIMENSIONID", publishModel.getDimensionId());
			SDK.getBOAPI().create("BO_ACT_KMS_CANCEL_PUBLISH", recordData, processInst, getContext());

			htmlContent = FormAPIManager.getInstance().getFormPage(getContext(), processInst, userTaskInst, 1, 1);
		} catch (AWSException e) {
			// AWSException messages are shown to the user in an alert page. Any other exception
			// shows a generic contact-the-administrator page.
			e.printStackTrace();
			htmlContent = AlertWindow.getPage(APIErrorCode.getTitle("500"), e.getMessage(),
					"../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		} catch (Exception e) {
			e.printStackTrace();
			htmlContent = AlertWindow.getPage(APIErrorCode.getTitle("500"), "请联系管理员", "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		return htmlContent;
	}

	/**
	 * 获取维度路径上的id，形成列表
	 * 
	 * @param dimensionId
	 * @return
	 */
	public String getDimensionPath(String dimensionId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// The ids come from DimensionService.getDimensionPathList and are returned as a JSON array
		// under dimensionIdList.
		List<String> dimensionIdList = new DimensionService().getDimensionPathList(dimensionId);
		responseObject.put("dimensionIdList", dimensionIdList.toArray(new String[0]));
		return responseObject.toString();
	}

	/**
	 * 知识目录批量下载(打包)
	 * 
	 * @param cardId
	 * @return
	 */
	public String packageFiels(String cardId) {
		try {
			CardModel cardModel = CardCache.getCache().get(cardId);
			if (cardModel == null) {
				throw new AWSException("知识不存在");
			}
			// The onlineLevel 0 rule from downloadFile also blocks packaging.
			if (cardModel.getOnlineLevel() == 0) {
				throw new AWSException("文件不允许下载");
			}
			// One timestamp names both the zip and its temporary folder under dc.path, the app id
			// and tmp/grouppackage. The same value rebuilds the download context at the end.
			long times = System.currentTimeMillis();
			String zipName = "批量下载" + times + ".zip";
			String targetDir = AWSServerConf.getProperty("dc.path") + File.separator + "com.evvalio.apps.kms" + File.separator + "tmp/grouppackage" + "/zip" + times + "/";
			File targetFileDir = new File(targetDir);
			if (!targetFileDir.exists()) {
				targetFileDir.mkdirs();
			}
			FileService fileService = new FileService();
			List<FileModel> fileModels = fileService.queryLatestFiles(cardId);
			/* 新增下载日志 */
			List<LogModel> logModelList = new ArrayList<LogModel>();
			// One download log per non-form file is written, all sharing one access time, before
			// packaging starts.
			Timestamp accessTime = new Timestamp(System.currentTimeMillis());
			for (FileModel fileModel : fileModels) {
				if (fileModel.getFileState() == 2) {// 表单type
					continue;
				}
				LogModel logModel = new LogModel();
				logModel.setAccessTime(accessTime);
				logModel.setAccessUser(this.getContext().getUID());
				logModel.setCardId(cardId);
				logModel.setFileId(fileModel.getId());
				logModel.setIpAddress(DispatcherRequest.getContext().getIp());
				logModel.setLogType(KMSConstant.LOG_DOWNLOAD_FILE);
				logModelList.add(logModel);
			}
			KMSLogUtil.log(logModelList.toArray(new LogModel[] {}));
			// fileCount only records whether at least one non-form file exists. The loop stops at
			// the first one it finds.
			int fileCount = 0;// 判断是否有非表单的文件可以打包
			for (FileModel fileModel : fileModels) {
				if (fileModel.getFileState() == 2) {// 表单type
				} else {
					fileCount++;
					break;
				}
			}
			if (fileCount == 0) {
				throw new AWSException("没有可以打包的文件");
			}
			for (FileModel fileModel : fileModels) {
				if (fileModel.getFileState() == 2) {// 表单type
					continue;
				}
				// Each non-form file is decrypted from its versioned storage name and written into
				// the temporary folder under its plain name.
				DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"),
						"com.evvalio.apps.kms", cardModel.getCreateUser(), cardId, KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
				File targetFile = new File(targetDir + fileModel.getFileName());
				if (!targetFile.exists()) {
					targetFile.createNewFile();
				}
				OutputStream out = new FileOutputStream(targetFile);
				InputStream in = DCUtil.decryptFile(dcContext);
				// A file that cannot be read ends the whole request with the DC message when there
				// is one, or with a "file does not exist" text.
				if (in == null) {
					String msg = "文件" + dcContext.getFileName() + "不存在";
					if (dcContext.getDCMessage() != null) {
						msg = dcContext.getDCMessage().getMessage();
					}
					return ResponseObject.newErrResponse(msg).toString();
				}
				// The streams are closed after copying and again quietly in finally, so they are
				// released even when the copy throws.
				try {
					IOUtils.copy(in, out);
					in.close();
					out.close();
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
			// The whole folder is zipped into a file inside that same folder. The filter then
			// lists every other entry, and those are deleted, leaving only the zip.
			UtilFile.zipCompress(targetDir, new File(targetDir + zipName));
			File[] files = targetFileDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.equals(zipName)) {
						return false;
					}
					return true;
				}
			});
			for (File file : files) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}
			// The download context uses the "tmp" profile with "grouppackage" and "zip" plus the
			// timestamp as path parts, matching the folder written above. The OK message carries
			// the zip's download URL.
			DCContext zipDcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "tmp"), "com.evvalio.apps.kms",
					"grouppackage", "zip" + times, zipName);
			return ResponseObject.newOkResponse(zipDcContext.getDownloadURL()).toString();
		} catch (Exception e) {
			e.printStackTrace();
			// When the exception has no message, the cause's message is used.
			return ResponseObject.newErrResponse((e.getMessage() == null ? e.getCause().getMessage() : e.getMessage())).toString();
		}
	}

	/**
	 * 收藏
	 * 
	 * @param cardId
	 * @return
	 */
	public String collectCard(String cardId) {
		// toogleCollection flips the state. true means the card is now collected; false means it
		// was removed, which is reported as a warning response.
		boolean result = new CollectionService().toogleCollection(cardId, getContext().getSessionId());
		if (result) {
			return ResponseObject.newOkResponse("收藏成功").toString();
		}
		return ResponseObject.newWarnResponse("取消收藏成功").toString();
	}

	/**
	 * 删除未保存的知识附件
	 * 
	 * @return
	 */
	public String deleteUnsavedFiles(String cardId) {
		try {
			// Removes every file row of the card from the database and from the file cache. Then
			// it deletes the card's folder in the current user's "-doc-" storage, and the parent
			// folder when that leaves it empty. Errors are printed, and an OK response is returned
			// regardless.
			DBSql.update("DELETE FROM APP_ACT_KMS_FILE WHERE CARDID = ? ", new Object[] { cardId });
			new FileService().removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardId)));

			DCContext dcContext = new DCContext(this.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
					this.getContext().getUID(), cardId);
			String fileValuePath = dcContext.getPath();// 新增知识时的fileValue路径
			File fileValueDir = new File(fileValuePath);
			UtilFile.removeFile(fileValueDir);
			File parentFileValueDir = fileValueDir.getParentFile();
			if (parentFileValueDir.list().length == 0) {
				UtilFile.removeFile(parentFileValueDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 知识举报
	 * 
	 * @param cardId
	 * @return
	 */
	public String reportCard(String cardId, String dimensionId, String reportContent) {
		// The report is stored by CardService together with the dimension and the reporting user's
		// id.
		new CardService().reportCard(cardId, dimensionId, reportContent, getContext().getUID());
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 知识管理 - 预览文件（wps生产力）
	 * 
	 * @param fileId
	 * @param isDownload
	 * @param isCopy
	 * @return
	 */
	public String previewFile(UserContext uc, String fileId, boolean isDownload, boolean isCopy) {
		// The file has to be in FileCache. A file whose card is not saved yet gets a warning
		// instead of a preview.
		FileModel fileModel = FileCache.getCache().get(fileId);
		CardModel cardModel = CardCache.getCache().get(fileModel.getCardId());
		if (cardModel == null) {
			return ResponseObject.newWarnResponse("知识未保存，不允许预览文件").toString();
		}
		/* 新增预览日志 */
		LogModel logModel = new LogModel();
		// The preview log is written before the preview is attempted, so it is recorded even when
		// the preview add-on is unavailable.
		logModel.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
		logModel.setAccessUser(this.getContext().getUID());
		logModel.setCardId(cardModel.getId());
		logModel.setFileId(fileId);
		logModel.setIpAddress(DispatcherRequest.getContext().getIp());
		logModel.setLogType(KMSConstant.LOG_ACCESS_FILE);
		KMSLogUtil.log(logModel);
		/* 预览 */
		DCContext dcContext = new DCContext(this.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
				cardModel.getCreateUser(), cardModel.getId(), KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
		ResponseObject result = ResponseObject.newOkResponse();
		// Preview needs the online-document add-on. The parameters open it with the default
		// toolbar and encryption on, copying as requested, and printing and downloading off.
		// UtilDoc.filePreview returns a response string, which is parsed back into a
		// ResponseObject.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.wpsonline")) {
			SDK.getAppAPI();
			String fileName = KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer());
			fileName.substring(0, fileName.lastIndexOf("."));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sid", dcContext.getSession().getSessionId());
			params.put("fileNameOriginal", fileName);
			params.put("sourceDc", dcContext);
			params.put("isShowDefaultToolbar", true);
			params.put("isCopy", isCopy);
			params.put("isPrint", false);
			params.put("isDownload", false);
			params.put("isEncrypt", true);
			result = ResponseObject.parse(UtilDoc.filePreview(uc, dcContext, true, params));
		} else {
			result = ResponseObject.newErrResponse("文档预览服务不可用，请联系管理员");
		}

		// Previewing a file of a published card awards pointOfViewFile points under the usual
		// points-app and positive-value conditions.
		String points = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "pointOfViewFile");
		int point = Integer.parseInt(points);
		AppContext pointsAppContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.points");
		if ((pointsAppContext != null && SDK.getAppAPI().isActive(pointsAppContext.getId()) && (1 == cardModel.getIsPublished()) && point > 0)) {
			addPoint(uc, fileId, "KMS预览文件", point);
		}
		return result.toString();
	}

	/**
	 * 根据知识id获取日志列表
	 * 
	 * @param curPage
	 * @param rowsPerPage
	 * @param cardId
	 * @param sortIndx
	 * @param sortDir
	 * @return
	 */
	public String getLogListJson(int curPage, int rowsPerPage, String cardId, String sortIndx, String sortDir) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray logJA = new JSONArray();
		LogService logService = new LogService();
		List<LogModel> logModels = logService.queryCardLogs(curPage, rowsPerPage, cardId, sortIndx, sortDir);
		FileCache fileCache = FileCache.getCache();
		for (LogModel logModel : logModels) {
			JSONObject logJO = new JSONObject();
			// Log types map to text. Card views get a fixed label, other actions use their stored
			// logInfo, downloads and file views name the versioned file, and form views name the
			// form. Download and view entries whose file is no longer cached get no logContent.
			if (logModel.getLogType() == KMSConstant.LOG_ACCESS_CARD) {
				logJO.put("logContent", "浏览知识");
			} else if (logModel.getLogType() == KMSConstant.LOG_ACCESS_OTHER) {
				logJO.put("logContent", logModel.getLogInfo());
			} else if (logModel.getLogType() == KMSConstant.LOG_DOWNLOAD_FILE) {
				FileModel fileModel = fileCache.get(logModel.getFileId());
				if (fileModel != null) {
					logJO.put("logContent", "下载文件" + (fileModel == null ? "" : ":" + KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer())));
				}
			} else if (logModel.getLogType() == KMSConstant.LOG_ACCESS_FILE) {
				FileModel fileModel = fileCache.get(logModel.getFileId());
				if (fileModel != null) {
					if (fileModel.getFileState() == 2) {// 表单
						JSONObject formJO = JSONObject.parseObject(fileModel.getFileName());
						String fileName = formJO.getString("formName");
						logJO.put("logContent", "浏览表单" + (fileModel == null ? "" : ":" + fileName));
					} else {
						logJO.put("logContent", "浏览文件" + (fileModel == null ? "" : ":" + KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer())));
					}
				}
			}
			logJO.put("accessUsername", UserCache.getModel(logModel.getAccessUser()) == null ? logModel.getAccessUser() : UserCache.getModel(logModel.getAccessUser()).getUserName());// 文件阅读者
			logJO.put("accessTime", UtilDate.datetimeFormat(logModel.getAccessTime(), "yyyy-MM-dd HH:mm"));// 阅读时间
			logJA.add(logJO);
		}
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", logJA);
		// logService.totalRecords is set by queryCardLogs above and is read only after it.
		dataJson.put("totalRecords", logService.totalRecords);
		dataJson.put("curPage", curPage);
		responseObject.setData(dataJson);
		return responseObject.toString();
	}

	/**
	 * 获取最新的评论
	 * 
	 * @return
	 */
	public String getLatestComment() {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// Comments come from getLatestComment for the user. The card name is read from CardCache,
		// so each comment's card has to still be cached.
		List<OptModel> optModels = new OptService().getLatestComment(getContext().getUID());
		CardCache cardCache = CardCache.getCache();
		JSONArray optJA = new JSONArray();
		PortalAPI portalAPI = SDK.getPortalAPI();
		for (OptModel optModel : optModels) {
			JSONObject optJO = new JSONObject();
			optJO.put("cardId", optModel.getCardId());
			optJO.put("cardName", cardCache.get(optModel.getCardId()).getCardName());
			optJO.put("optUser", UserCache.getModel(optModel.getOptUser()) == null ? optModel.getOptUser() : UserCache.getModel(optModel.getOptUser()).getUserName());
			optJO.put("optUserPhoto", portalAPI.getUserPhoto(this.getContext(), optModel.getOptUser()));
			optJO.put("optTime", UtilDate.datetimeFormat(optModel.getOptTime(), "yyyy-MM-dd HH:mm"));
			optJO.put("optContent", optModel.getOptContent());
			optJA.add(optJO);
		}
		responseObject.put("optJA", optJA);
		return responseObject.toString();
	}

	/**
	 * 发送阅读邀请
	 * 
	 * @param cardId
	 * @param targetUsers
	 * @return
	 */
	public String sendBrowseInvitation(String dimensionId, String cardId, String targetUsers) {
		ResponseObject responseObject = null;
		AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
		// The notification app has to be active. Otherwise an error response says invitations
		// cannot be sent.
		if (SDK.getAppAPI().isActive(notificationApp)) {
			CardModel cardModel = CardCache.getCache().get(cardId);// 获取知识
			if (cardModel == null) {
				responseObject = ResponseObject.newErrResponse("知识不存在");
				return responseObject.toString();
			}
			String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
			Map<String, Object> params = new HashMap<String, Object>();
			try {
				// targetUsers arrives URL-encoded. After decoding, the org API turns it into the
				// user id string passed as targetIds.
				targetUsers = URLDecoder.decode(targetUsers, StandardCharsets.UTF_8.name());
				targetUsers = SDK.getORGAPI().getUserIds(targetUsers);
				params.put("sender", getContext().getUID());
				params.put("targetIds", targetUsers);
				params.put("sourceId", cardId);// 知识id
				// The message content is JSON holding the card and dimension ids, the inviter's
				// name and the card name.
				JSONObject json = new JSONObject();
				json.put("cardId", cardId);
				json.put("dimensionId", dimensionId);
				json.put("inviteUser", getContext().getUserName());// 邀请用户名
				json.put("cardName", cardModel.getCardName());// 知识名称
				params.put("content", json.toString());
				params.put("level", "info");
				params.put("systemName", "知识阅读邀请");
				// The ASLP call runs on a new thread, so the response returns before sending
				// finishes. An error from that call is thrown inside the thread and does not
				// change the success response.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ResponseObject result = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), aslp, params);
						if (!result.isOk()) {
							throw new AWSException(result.getMsg());
						}
					}
				}).start();
				responseObject = ResponseObject.newOkResponse().msg("发送邀请成功");
			} catch (Exception e) {
				e.printStackTrace();
				responseObject = ResponseObject.newErrResponse(e.getMessage());
			}
		} else {
			responseObject = ResponseObject.newErrResponse("通知中心应用不可用，无法发送阅读邀请");
		}
		return responseObject.toString();
	}

	/**
	 * 企业圈知识分享，获取企业圈页面
	 * 
	 * @param cardId
	 * @return
	 */
	public String getNetWorkPage(String cardId) {
		String pagename = "com.evvalio.apps.kms.network.html";
		Map<String, Object> result = new HashMap<String, Object>();
		// The page receives the sid flag from ActionWeb and the card id, and nothing else.
		result.put("sid", super.getSIDFlag());
		result.put("cardId", cardId);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", pagename, result);
	}

	/**
	 * 加载企业圈及其小组树
	 * 
	 * @return
	 */
	public String getNetworkTree() {
		JSONArray networkList = new JSONArray();
		AppAPI appAPI = SDK.getAppAPI();
		String sid = getContext().getSessionId();
		String aslp = "aslp://com.evvalio.apps.network/queryNetworks";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		// Builds a flat node list. Each network the session can see becomes an open root with
		// nodetype "0". Its joined teams follow with nodetype "1", linked by pid to the network
		// id. A response without data yields an empty array, and a network without teams gets no
		// children.
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params);
		if (ro.toJsonObject().get("data") != null) {
			JSONArray networks = JSONObject.parseObject(ro.toDataString()).getJSONArray("networks");
			for (int i = 0; i < networks.size(); i++) {
				JSONObject network = networks.getJSONObject(i);
				JSONObject object = new JSONObject();
				String networkid = network.getString("id");
				object.put("id", networkid);
				object.put("name", network.getString("networkName"));
				object.put("nodetype", "0");
				object.put("open", true);
				object.put("icon", "../apps/com.evvalio.apps.network/img/icon16.png");
				networkList.add(object);
				Map<String, Object> params1 = new HashMap<String, Object>();
				String aslp1 = "aslp://com.evvalio.apps.network/queryTeams";
				params1.put("networkId", networkid);
				params1.put("sid", sid);
				params1.put("join", true);
				ResponseObject ro1 = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp1, params1);
				if (ro1.toJsonObject().get("data") != null) {
					JSONArray teams = JSONObject.parseObject(ro1.toDataString()).getJSONArray("teams");
					if (teams != null && teams.size() > 0) {
						for (int j = 0; j < teams.size(); j++) {
							JSONObject team = teams.getJSONObject(j);
							JSONObject object1 = new JSONObject();
							object1.put("id", team.getString("id"));
							object1.put("pid", networkid);
							object1.put("name", team.getString("teamName"));
							object1.put("nodetype", "1");
							object1.put("icon", "../apps/com.evvalio.apps.cms/img/system/networkteam.png");
							networkList.add(object1);
						}
					}
				}
			}
		}
		return networkList.toString();
	}

	/**
	 * 分享知识到企业圈
	 * 
	 * @param cardId
	 * @param teamId
	 * @param networkId
	 * @return
	 */
	public String shareToNetwork(String cardId, String teamId, String networkId) {
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse("分享成功");
		try {
			CardModel cardModel = CardCache.getCache().get(cardId);// 获取知识
			if (cardModel == null) {
				result.err("知识不存在");
				return result.toString();
			}
			String aslp = "aslp://com.evvalio.apps.network/createStream";
			Map params = new HashMap();
			params.put("sid", this.getContext().getSessionId());
			params.put("message", "我分享了一个知识：" + cardModel.getCardName());
			// The link keeps the @portalUrl and @sid placeholders unresolved and points at this
			// app's browse-card command for the card.
			params.put("link", "@portalUrl/r/w?sid=@sid&cmd=com.evvalio.apps.kms_knwl_center_browse_card_page&cardId=" + cardId);
			params.put("teamId", teamId);
			params.put("networkId", networkId);
			params.put("sourceAppId", "com.evvalio.apps.kms");
			params.put("sourceType", "KMS.CARD");
			params.put("sourceId", cardId);
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params);
			// A failed call returns the network app's own response with its message prefixed. An
			// exception ends as an error on the prepared response.
			if (!ro.isOk()) {
				ro.msg("分享失败：" + ro.getMsg());
				return ro.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.err("分享失败：" + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 移动知识到其他目录
	 * 
	 * @param cardIds
	 * @param dimensionIds
	 * @return
	 */
	public String moveCard(String cardIds, String dimensionIds, String currDimensionId) {
		JSONArray cardJA = JSONArray.parseArray(cardIds);
		JSONArray dimensionJA = JSONArray.parseArray(dimensionIds);
		// Both arguments are JSON arrays of ids, converted to lists. They go to PublishService
		// with the current dimension and the user id.
		new PublishService().moveCard(Arrays.asList(cardJA.toArray(new String[0])), Arrays.asList(dimensionJA.toArray(new String[0])), currDimensionId, this.getContext().getUID());
		return ResponseObject.newOkResponse("移动成功").toString();
	}

	/**
	 * 复制知识到其他目录
	 * 
	 * @param cardIds
	 * @param dimensionIds
	 * @return
	 */
	public String copyCard(String cardIds, String dimensionIds, String currDimensionId) {
		JSONArray cardJA = JSONArray.parseArray(cardIds);
		JSONArray dimensionJA = JSONArray.parseArray(dimensionIds);
		// Same conversion as moveCard, but PublishService.copyCard is called instead.
		new PublishService().copyCard(Arrays.asList(cardJA.toArray(new String[0])), Arrays.asList(dimensionJA.toArray(new String[0])), currDimensionId, this.getContext().getUID());
		return ResponseObject.newOkResponse("复制成功").toString();
	}

	/**
	 * 知识作者移交
	 * 
	 * @param cardIds
	 * @param handoverCardUser
	 * @return
	 */
	public String changeCardUser(String cardIds, String handoverCardUser) {
		JSONArray cardJA = JSONArray.parseArray(cardIds);
		// cardIds is a JSON array. handoverCardUser is passed to the service as given.
		new PublishService().changeCardUser(Arrays.asList(cardJA.toArray(new String[0])), handoverCardUser);
		return ResponseObject.newOkResponse("移交成功").toString();
	}

	/**
	 * 校验知识是否有文件或内容，没有则不允许发布
	 * 
	 * @param cardIds
	 * @return
	 */
	public String checkCardHasFile(String cardIds) {
		CardService cardService = new CardService();
		// The service returns the first card id without a file or content, or null when every card
		// passes. The error message names that card.
		String cardId = cardService.checkCardHasFile(JSONArray.parseArray(cardIds, String.class));
		if (cardId == null) {
			return ResponseObject.newOkResponse().toString();
		}
		return ResponseObject.newErrResponse("知识[" + CardCache.getCache().get(cardId).getCardName() + "]没有文件或知识内容，不允许发布该知识").toString();
	}

	/**
	 * 文件在线浏览(图片)
	 * 
	 * @return
	 */
	public String browserPreview(String fileId) {
		FileModel fileModel = FileCache.getCache().get(fileId);
		if (fileModel == null) {
			throw new AWSException("文件不存在");
		}
		/* 新增浏览日志 */
		LogModel logModel = new LogModel();
		// Every call is logged as a file access before the URL is resolved, including form
		// attachments.
		logModel.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
		logModel.setAccessUser(this.getContext().getUID());
		logModel.setCardId(fileModel.getCardId());
		logModel.setFileId(fileId);
		logModel.setIpAddress(DispatcherRequest.getContext().getIp());
		logModel.setLogType(KMSConstant.LOG_ACCESS_FILE);
		KMSLogUtil.log(logModel);
		/* 获取文件路径 */
		if (fileModel.getFileState() != 2) {
			// Non-form files return their download URL, with isImg true for BMP, JPG, JPEG, PNG,
			// GIF or ICO suffixes. The suffix is compared upper-cased, so "photo.Png" counts as an
			// image.
			CardModel cardModel = CardCache.getCache().get(fileModel.getCardId());
			DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
					cardModel == null ? this.getContext().getUID() : cardModel.getCreateUser(), fileModel.getCardId(),
					KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
			String url = dcContext.getDownloadURL();
			String fileType = KMSUtil.getFileSuffix(fileModel.getFileName()).toUpperCase();
			List<String> imageSuffix = Arrays.asList("BMP", "JPG", "JPEG", "PNG", "GIF", "ICO");
			return ResponseObject.newOkResponse().put("isImg", imageSuffix.contains(fileType)).put("url", url).toString();
		}
		// Form attachments default to the preview-form command for this file. When their JSON has
		// linkUrl, that link is resolved through the @AWS5WebURL rule script instead. Parse or
		// script failures keep the default URL.
		String url = "./w?sid=" + this.getContext().getSessionId() + "&cmd=com.evvalio.apps.kms_knwl_browser_preview_form&fileId=" + fileId;
		try {
			JSONObject formJO = JSONObject.parseObject(fileModel.getFileName());
			if (formJO.containsKey("linkUrl")) {
				url = SDK.getRuleAPI().executeAtScript("@AWS5WebURL(" + formJO.getString("linkUrl") + ")", getContext());
			}
		} catch (Exception e) {
		}
		return ResponseObject.newOkResponse().put("isImg", false).put("url", url).toString();
	}

	/**
	 * 文件在线浏览页面（图片）
	 * 
	 * @return
	 */
	public String browserPreviewImg(String fileId) {
		FileModel fileModel = FileCache.getCache().get(fileId);
		if (fileModel == null) {
			throw new AWSException("文件不存在");
		}
		CardModel cardModel = CardCache.getCache().get(fileModel.getCardId());
		// The storage owner is the card creator, or the current user when the card is not cached.
		// This matches the rule in browserPreview.
		DCContext dcContext = new DCContext(super.getContext(), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
				cardModel == null ? this.getContext().getUID() : cardModel.getCreateUser(), fileModel.getCardId(),
				KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
		String url = dcContext.getDownloadURL();

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("url", url);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.browserPreview.htm", macroLibraries);
	}

	/**
	 * 文件在线浏览页面（表单）
	 * 
	 * @return
	 */
	public String browserPreviewForm(String fileId) {
		FileModel fileModel = FileCache.getCache().get(fileId);
		if (fileModel == null) {
			throw new AWSException("文件不存在");
		}
		// The form JSON stored in fileName supplies the process and task instance ids. The form
		// page is requested with them and the fixed arguments 2 and 1.
		JSONObject formJO = JSONObject.parseObject(fileModel.getFileName());
		String processInstId = formJO.getString("processInstId");
		String taskInstId = formJO.getString("taskInstId");
		return SDK.getFormAPI().getFormPage(this.getContext(), processInstId, taskInstId, 2, 1, null, null);
	}

	/*
	 * 获取web端的知识目录gridhtml内容
	 */
	public String dimensionGridHtml() {
		new KMSUtil();
		String userSecurity = KMSUtil.getUserSecurityLevelLabel(getContext());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("userSecurity", userSecurity);
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		// The template receives an empty string when hasOnlineLevel is "1" and "none" otherwise,
		// not the raw property used by the other pages.
		if ("1".equals(hasOnlineLevel)) {// 是否启动定级功能
			macroLibraries.put("hasOnlineLevel", "");
		} else {
			macroLibraries.put("hasOnlineLevel", "none");
		}
		String html = HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.dimensiongrid.html", macroLibraries);
		// The merged HTML is returned inside a JSON response under "html", not as a page.
		return ResponseObject.newOkResponse().put("html", html).toString();
	}

	/**
	 * 知识目录详情iframe
	 * 
	 * @return
	 */
	public String dimensionGridPageIframe(String dimensionId) {
		// Unknown dimensions, and users who are neither knowledge managers nor allowed to access
		// the dimension, are refused before the page is built.
		DimensionModel dimensionModel = DimensionCache.getCache().get(dimensionId);
		if (dimensionModel == null) {
			throw new AWSException("知识分类不存在");
		}
		boolean canAccessDimension = KMSUtil.isKnwlManager(getContext().getUID()) || KMSUtil.canAccessDimension(dimensionId, this.getContext().getUID());
		if (!canAccessDimension) {
			throw new AWSException("没有该知识分类的访问权限");
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("uid", super.getContext().getUID());
		String mePhoto = SDK.getPortalAPI().getUserPhoto(this.getContext(), super.getContext().getUID());
		macroLibraries.put("mePhoto", mePhoto);
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite"))) {
			macroLibraries.put("isFavoriteAppActive", true);// 收藏中心是否已经启动
		} else {
			macroLibraries.put("isFavoriteAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);// WPS生产力是否已经启动
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))) {
			macroLibraries.put("isNetworkAppActive", true);// 企业圈是否已经启动
		} else {
			macroLibraries.put("isNetworkAppActive", false);
		}
		String canPreviewType = KMSUtil.getCanPreviewType(this.getContext().getSessionId());
		macroLibraries.put("canPreviewType", canPreviewType);// 是否启动文件在线预览
		// 读取系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("gridRowPP", systemParamJO.getInteger("gridRowPP"));
		macroLibraries.put("browserPreview", systemParamJO.getString("browserPreview"));
		macroLibraries.put("maxFileSize", systemParamJO.getInteger("maxFileSize"));
		macroLibraries.put("blackFileList", systemParamJO.getString("blackFileList"));
		macroLibraries.put("today", UtilDate.dateFormat(new java.sql.Date(System.currentTimeMillis())));
		// showType and dimensionId are added on top of the shared macro set, so the template knows
		// which dimension it shows and its type.
		macroLibraries.put("showType", dimensionModel.getShowType());
		macroLibraries.put("dimensionId", dimensionId);

		// 获取密级名称
		String label1 = I18nRes.findValue("_bpm.portal", "普通");
		String label2 = I18nRes.findValue("_bpm.portal", "秘密");
		String label3 = I18nRes.findValue("_bpm.portal", "机密");
		String label4 = I18nRes.findValue("_bpm.portal", "绝密");
		macroLibraries.put("label1", label1);
		macroLibraries.put("label2", label2);
		macroLibraries.put("label3", label3);
		macroLibraries.put("label4", label4);
		// 获取是否开启定级功能
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		macroLibraries.put("hasOnlineLevel", hasOnlineLevel);// 是否启动定级功能

		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.dimensiongridPageIframe.html", macroLibraries);
	}

	/**
	 * 菜单知识目录详情页面
	 * 
	 * @return
	 */
	public String dimensionGridPage(String dimensionId) {
		// Same checks and macros as dimensionGridPageIframe; only the template name differs.
		DimensionModel dimensionModel = DimensionCache.getCache().get(dimensionId);
		if (dimensionModel == null) {
			throw new AWSException("知识分类不存在");
		}
		boolean canAccessDimension = KMSUtil.isKnwlManager(getContext().getUID()) || KMSUtil.canAccessDimension(dimensionId, this.getContext().getUID());
		if (!canAccessDimension) {
			throw new AWSException("没有该知识分类的访问权限");
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("uid", super.getContext().getUID());
		String mePhoto = SDK.getPortalAPI().getUserPhoto(this.getContext(), super.getContext().getUID());
		macroLibraries.put("mePhoto", mePhoto);
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite"))) {
			macroLibraries.put("isFavoriteAppActive", true);// 收藏中心是否已经启动
		} else {
			macroLibraries.put("isFavoriteAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);// WPS生产力是否已经启动
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))) {
			macroLibraries.put("isNetworkAppActive", true);// 企业圈是否已经启动
		} else {
			macroLibraries.put("isNetworkAppActive", false);
		}
		String canPreviewType = KMSUtil.getCanPreviewType(this.getContext().getSessionId());
		macroLibraries.put("canPreviewType", canPreviewType);// 是否启动文件在线预览
		// 读取系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("gridRowPP", systemParamJO.getInteger("gridRowPP"));
		macroLibraries.put("browserPreview", systemParamJO.getString("browserPreview"));
		macroLibraries.put("maxFileSize", systemParamJO.getInteger("maxFileSize"));
		macroLibraries.put("blackFileList", systemParamJO.getString("blackFileList"));
		macroLibraries.put("today", UtilDate.dateFormat(new java.sql.Date(System.currentTimeMillis())));
		macroLibraries.put("showType", dimensionModel.getShowType());
		macroLibraries.put("dimensionId", dimensionId);

		// 获取密级名称
		String label1 = I18nRes.findValue("_bpm.portal", "普通");
		String label2 = I18nRes.findValue("_bpm.portal", "秘密");
		String label3 = I18nRes.findValue("_bpm.portal", "机密");
		String label4 = I18nRes.findValue("_bpm.portal", "绝密");
		macroLibraries.put("label1", label1);
		macroLibraries.put("label2", label2);
		macroLibraries.put("label3", label3);
		macroLibraries.put("label4", label4);
		// 获取是否开启定级功能
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		macroLibraries.put("hasOnlineLevel", hasOnlineLevel);// 是否启动定级功能

		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.dimensiongridPage.html", macroLibraries);
	}

	/**
	 * 调用ASLP服务添加积分
	 * 
	 * @param uc
	 * @param sourceId
	 * @return
	 * @throws AWSAPIException
	 */
	public String addPoint(UserContext uc, String sourceId, String pointType, int point) throws AWSAPIException {
		ResponseObject ro = null;
		String aslp = "aslp://com.evvalio.apps.points/createPonit";
		Map<String, Object> maps = new HashMap<String, Object>();
		Map<String, Object> params = new HashMap<String, Object>();
		JSONArray array = new JSONArray();
		JSONArray sourceIdArr = new JSONArray();
		String runWaterDesc = null; // 流水纪录描述
		// Download, preview and card-read awards each put one entry in the array. Its description
		// names the file or card loaded through its DAO, so the source has to exist there.
		if ("KMS下载文件".equals(pointType)) {
			FileDao fileDao = new FileDao();
			FileModel fileModel = (FileModel) fileDao.queryById(sourceId);
			maps.put("pointType", "KMS下载文件");
			maps.put("sourceId", sourceId);
			runWaterDesc = "下载了《" + fileModel.getFileName() + "》";
			maps.put("desc", runWaterDesc);
			array.add(maps);
		} else if ("KMS预览文件".equals(pointType)) {
			FileDao fileDao = new FileDao();
			FileModel fileModel = (FileModel) fileDao.queryById(sourceId);
			maps.put("pointType", "KMS预览文件");
			maps.put("sourceId", sourceId);
			runWaterDesc = "预览了《" + fileModel.getFileName() + "》";
			maps.put("desc", runWaterDesc);
			array.add(maps);
		} else if ("KMS阅读知识卡片".equals(pointType)) {
			CardDao cardDao = new CardDao();
			CardModel cardModel = (CardModel) cardDao.queryById(sourceId);
			maps.put("pointType", "KMS阅读知识卡片");
			maps.put("sourceId", sourceId);
			runWaterDesc = "阅读了知识卡片《" + cardModel.getCardName() + "》";
			maps.put("desc", runWaterDesc);
			array.add(maps);
		} else {
			// Any other pointType is treated as publishing. sourceId is then a JSON array of card
			// ids, and each card gets its own entry. A fresh map is created after each add so that
			// entries never share one map.
			CardDao cardDao = new CardDao();
			sourceIdArr = JSONArray.parseArray(sourceId);
			for (int i = 0; i < sourceIdArr.size(); i++) {
				String cardId = String.valueOf(sourceIdArr.get(i));
				CardModel cardModel = (CardModel) cardDao.queryById(cardId);
				runWaterDesc = "发布知识《" + cardModel.getCardName() + "》";
				maps.put("desc", runWaterDesc);
				maps.put("sourceId", cardId);
				maps.put("pointType", "KMS发布知识");
				array.add(maps);
				maps = new HashMap<String, Object>();
				runWaterDesc = null;
			}
		}
		// The point value applies to the whole request. The call is asynchronous, so the returned
		// OK only means the request was submitted.
		params.put("point", point);
		params.put("uid", uc.getUID());
		params.put("array", array);
		SDK.getAppAPI().asynCallASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.points"), aslp, params);
		ro = ResponseObject.newOkResponse("调用增加积分aslp");
		return ro.toString();
	}

	/**
	 * 文件预览Js
	 * 
	 * @param me
	 * @param fileName
	 * @param downLoadUrl
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getFilePreviewJs(UserContext me, String fileName, String downLoadUrl) throws UnsupportedEncodingException {
		// Produces a call of the form mobileOpenUrl('type','url');. The default type is "window"
		// and the default URL is the download URL.
		StringBuilder js = new StringBuilder("mobileOpenUrl(");
		String openType = "window"; // 打开窗口的类型:iframe:在iframe中显示,iframeWebview:在iframe中用webview显示,window:弹出一个窗口显示,awsWebview:弹出一个webview显示
		String url = downLoadUrl;

		// URLs that getFileUrlForMobile marked with &openNewWebview=true open in a webview
		// unchanged.
		if (downLoadUrl.contains("&openNewWebview=true")) {
			openType = "awsWebview";
			url = downLoadUrl;
		} else {
			// Images go through the platform's mobile image-viewer command only when the
			// online-document add-on is inactive. Mobile clients get a relative URL, and others an
			// absolute mobile URL opened in a webview. In both cases the download URL is
			// URL-encoded as a parameter.
			if (!SDK.getAppAPI().isActive("com.evvalio.apps.addons.wpsonline") && isImage(fileName)) {// 若开启了WPS生产力，则使用其预览地址，否则使用默认的预览地址
				if (getContext().isMobileClient()) {
					url = "./w?sid=" + me.getSessionId() + "&cmd=CLIENT_MOBILE_VIEW_IMG&url=" + URLEncoder.encode(downLoadUrl, "UTF-8");
				} else {
					openType = "awsWebview";
					url = SDK.getConfAPI().getMobileUrl() + "/r/w?sid=" + me.getSessionId() + "&cmd=CLIENT_MOBILE_VIEW_IMG&url=" + URLEncoder.encode(downLoadUrl, "UTF-8");
				}
			}
		}
		js.append("'" + openType + "'," + "'" + url + "');");
		return js.toString();
	}

	/**
	 * 获取文件访问地址
	 * 
	 * @param fileName
	 * @param me
	 * @param dcContext
	 * @return
	 */
	protected String getFileUrlForMobile(String fileName, UserContext me, DCContext dcContext) {
		// Chooses a preview URL by which add-on is active: the online-document add-on for suffixes
		// in exts, else the converter app for Office and PDF files, else the plain download URL.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.wpsonline")) {
			if (matchExt(fileName)) {// 需要处理的要生成pdf再浏览
				AppAPI appAPI = SDK.getAppAPI();
				String sourceAppId = "_bpm.platform";
				boolean isEncrypt = true;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("sid", me.getSessionId());
				params.put("fileNameOriginal", fileName);
				params.put("sourceDc", dcContext);
				params.put("isCopy", true);
				params.put("isPrint", false);
				params.put("isEncrypt", isEncrypt);
				params.put("isDownload", false);
				params.put("isShowDefaultToolbar", false);
				ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.wpsonline/filePreviewUrl", params);
				if (responseObject != null && responseObject.isOk()) {
					String url = responseObject.get("url").toString();
					if (!UtilString.isEmpty(url)) {
						// Relative "./w..." results are made absolute for the mobile site. For
						// example, "./w?x" becomes the mobile URL followed by "/r/w?x".
						if (url.startsWith("./w")) {// 截取./w是为了能与url后面拼接访问成功
							url = SDK.getConfAPI().getMobileUrl() + "/r" + url.substring(1);
						}
						// Non-mobile clients get &openNewWebview=true, which getFilePreviewJs
						// turns into a webview opening.
						return url + (!getContext().isMobileClient() ? "&openNewWebview=true" : "");
					}
				}
			}

		} else if (SDK.getAppAPI().isActive("com.evvalio.apps.poi.converter")) {
			if (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".ppt") || fileName.endsWith(".pptx") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")
					|| fileName.endsWith(".pdf")) {
				String aslp = "aslp://com.evvalio.apps.poi.converter/fileToHTML";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("dcContext", dcContext.toJson());
				params.put("sid", me.getSessionId());
				ResponseObject ro = (ResponseObject) SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.poi.converter"), aslp, params);
				if (ro.isOk()) {
					String url = (String) ro.get("url");
					if (!UtilString.isEmpty(url)) {
						if (url.startsWith("./w")) {// 截取./w是为了能与url后面拼接访问成功
							url = SDK.getConfAPI().getMobileUrl() + "/r" + url.substring(1);
						}

						return url + (!getContext().isMobileClient() ? "&openNewWebview=true" : "");
					}
				}
			}
		}
		// Fallback: the download URL, with &mobileAttachment=true added for anything isImage does
		// not accept.
		return dcContext.getDownloadURL() + (isImage(fileName) ? "" : "&mobileAttachment=true");
	}

	protected boolean isImage(String fileName) {
		// Case-insensitive suffix test for five image types. ICO is not among them, unlike the
		// list in browserPreview.
		return fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".gif")
				|| fileName.toLowerCase().endsWith(".jpeg");
	}

	private boolean matchExt(String fileName) {
		// The name is lower-cased before comparing, so "REPORT.PDF" matches ".pdf".
		for (String ext : exts) {
			if (fileName.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 文档 上传附件写入日志
	 * 
	 * @param fileId
	 * @return
	 */
	public String dimensionWriteLog(String fileId, String cardId) {
		/* 新增上传附件日志 */
		LogModel logModel = new LogModel();
		// Logs an upload as an "other" entry whose text holds the file id. The log's fileId stays
		// null, and cardId has to be the card the upload belongs to.
		logModel.setAccessTime(new java.sql.Timestamp(System.currentTimeMillis()));
		logModel.setAccessUser(this.getContext().getUID());
		logModel.setCardId(cardId); // 上传附件时，真实的cardId
		logModel.setFileId(null);
		logModel.setLogInfo("上传附件：" + fileId);
		logModel.setIpAddress(DispatcherRequest.getContext().getIp());
		logModel.setLogType(KMSConstant.LOG_ACCESS_OTHER);
		KMSLogUtil.log(logModel);
		return "";
	}
}
