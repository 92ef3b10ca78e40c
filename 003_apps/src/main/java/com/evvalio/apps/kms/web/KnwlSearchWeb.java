/*
 * Serves the knowledge-search pages and JSON endpoints for the current user, whose id comes from
 * getContext() in every method. Pages are rendered by merging a macro map into an HTML template.
 * JSON endpoints mostly wrap their result in a ResponseObject and return its string form.
 * attrSearchCard is the central search path and decides a hasPerm flag for each result card;
 * getTopKnwl, openCardByDirctory and getCardByDirctory call it, parse its JSON output back, and
 * then reformat publishTime by the xpages datePattern property. The fast-card methods keep
 * categories and category cards in two tables ordered by ORDERINDEX, while filePreview and
 * outputReportPreview map a card to a process model's last published output file and build a
 * preview URL.
 */
package com.evvalio.apps.kms.web;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.ac.XpageMgrACCM;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.kms.service.FileService;
import com.evvalio.apps.kms.service.MetaSchemaService;
import com.evvalio.apps.kms.service.OptService;
import com.evvalio.apps.kms.service.PublishService;
import com.evvalio.apps.kms.service.SearchService;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.APIErrorCode;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.util.StringUtils;

/**
 * 搜索
 */
public class KnwlSearchWeb extends ActionWeb {
	/**
	 * getContext() in every method returns the user context passed here, so one instance always
	 * acts for one session's user.
	 */
	public KnwlSearchWeb(UserContext me) {
		super(me);
	}

	/**
	 * Renders the search home page, or an alert page when the user lacks the navigation-menu
	 * permission. A searchType of "moreTop" takes priority over the knwlsearchpage property: it
	 * keeps the caller's sortIndx and shows the return-to-top element. Otherwise a property value
	 * of "2" selects the top-home template, and any other value, including an unset one, selects
	 * the plain search template sorted by publishTime.
	 */
	public String getKnwlSearchHome(String searchType, String sortIndx) {
		boolean hasNavPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_9db6edd0ccf5433f82fe0af6fd67b7cc");
		if (!hasNavPerm) {
			return AlertWindow.getPage("无权限", "对不起，您无权限访问该页面", "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		// Tells the template whether the app with this id is active; the flag is set on every
		// branch below.
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.es"))) {
			macroLibraries.put("isFullsearchAppActive", true);
		} else {
			macroLibraries.put("isFullsearchAppActive", false);
		}
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("appId", getAppId());
		// The property is replaced by "[]" when empty so the template always receives a JSON
		// array; only the "2" branch passes it on.
		String extendsLinks = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "extendsLinks");
		if (UtilString.isEmpty(extendsLinks))
			extendsLinks = "[]";
		String knwlsearchpage = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "knwlsearchpage");

		// The comparison is exact and case-sensitive, so "moreTop" is the only value that reaches
		// this branch.
		if ("moreTop".equals(searchType)) {
			macroLibraries.put("returnTop", "inline-block");
			macroLibraries.put("sortIndx", sortIndx);
			macroLibraries.put("searchType", searchType);
			return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_search.htm", macroLibraries);
		}

		if ("2".equals(knwlsearchpage)) {
			macroLibraries.put("extendsLinks", extendsLinks);
			return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_search_tophome.htm", macroLibraries);
		} else {
			macroLibraries.put("returnTop", "none");
			macroLibraries.put("sortIndx", "publishTime");
			macroLibraries.put("searchType", "");
			return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_search.htm", macroLibraries);
		}

	}

	/**
	 * 按要素搜索-获取树(只显示有权限的要素树)
	 *
	 * @param parentId
	 *            需要显示的子树根节点的父节点id
	 * @param isKnwlMgr
	 *            是否是知识管理员
	 * @return
	 */
	public String getAttrSearchDimensionTreeJson(String parentId, boolean isKnwlMgr) {
		// Returns one level of the dimension tree: the children of parentId that the user may see.
		// Each JSON node has id, name and hasPerm. When the user has no permission on a node,
		// nocheck is set so the tree shows no checkbox for it. A node with children gets
		// open=false so it shows as collapsed and expandable. Any exception from the service is
		// wrapped in an AWSException.
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		try {
			List<DimensionModel> dimensionModels = dimensionService.queryTreeAccessDimensionsByParentId(parentId, getContext().getUID(), isKnwlMgr);
			// Disabled dimensions are removed before any node is built, so they and their
			// positions never reach the client.
			dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);// 过滤掉被禁用的要素
			for (DimensionModel dimensionModel : dimensionModels) {
				// A dimension id already present in the array is skipped, so each id yields at
				// most one node.
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					dimensionJO.put("name", dimensionModel.getDimensionName());
					if (!dimensionModel.isHasPerm()) {
						dimensionJO.put("nocheck", true);
					}
					dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						dimensionJO.put("pid", dimensionModel.getParentId());
					}
					// This issues one extra child query per node, so a level with n nodes costs n
					// more queries.
					if (dimensionService.isExistChildForQueryTreeAccessDimensionsByParentId(dimensionModel.getId(), getContext().getUID(), isKnwlMgr)) {// 判断是否存在孩子节点
						dimensionJO.put("open", false);
					}

					// showType 2 and 1 both give treeDimension, and 0 gives treeHotspot. Without
					// permission every type gets treeDimension-noPerm. Any other showType gets no
					// iconCls at all.
					if (dimensionModel.getShowType() == 2) {// 普通要素-显示为维度
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 1) {// 知识类型-显示为维度
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 0) {// 元要素显示为标签
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeHotspot");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					}
					dimensionJA.add(dimensionJO);
				}
			}
		} catch (Exception e) {
			// Checked service exceptions leave the method only as an unchecked AWSException.
			throw new AWSException(e);
		}

		return dimensionJA.toString();
	}

	/**
	 * 用于首页按要素搜索，要素树生成
	 *
	 * @return
	 */
	public String getAttrSearchDimensionTreeAllJson() {
		// Builds the whole permitted dimension tree as one flat array and caches it per user id in
		// DimensionTreeCache. A cache hit returns the stored array without recomputation, so a
		// change to dimensions or permissions shows only once that entry is gone. On a miss the
		// tree is built from the root, whose parentId is "", and is stored before it is returned.
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		if (DimensionTreeCache.getCache().get(getContext().getUID()) != null) {
			dimensionJA = (JSONArray) DimensionTreeCache.getCache().get(getContext().getUID());
		} else {
			String parentId = "";
			try {
				// All access-control entries of type "kms.dimensionmgr" are copied into a list
				// once. The recursive walk then reuses that list at every level instead of
				// iterating the cache again.
				Iterator<AccessControlModel> dimensionACIterator = AccessControlCache.getACList("kms.dimensionmgr");
				List<AccessControlModel> dimensionACList = new ArrayList<>();
				while (dimensionACIterator.hasNext()) {
					AccessControlModel ac = dimensionACIterator.next();
					dimensionACList.add(ac);
				}
				fillAttrSearchDimensionTreeJson(dimensionService, dimensionJA, parentId, KMSUtil.isKnwlManager(getContext().getUID()), dimensionACList);
				// The cache is written only after the whole walk succeeds; an exception skips the
				// put and is rethrown as AWSException.
				DimensionTreeCache.getCache().put(getContext().getUID(), dimensionJA);
			} catch (Exception e) {
				throw new AWSException(e);
			}
		}

		return dimensionJA.toString();
	}

	/**
	 * Walks the tree depth-first and pre-order, appending each node to dimensionJA right before
	 * its own subtree. For example, with root children B and C, and D under B, the array order is
	 * B, D, C. Node fields and icon rules are the same as in getAttrSearchDimensionTreeJson.
	 * Children are looked up with the pre-read access-control list, but the has-children check
	 * uses the service overload without it.
	 */
	private void fillAttrSearchDimensionTreeJson(DimensionService dimensionService, JSONArray dimensionJA, String parentId, boolean isKnwlMgr, List<AccessControlModel> dimensionACList) {
		List<DimensionModel> dimensionModels = dimensionService.queryTreeAccessDimensionsByParentId(parentId, getContext().getUID(), isKnwlMgr, dimensionACList);
		dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);// 过滤掉被禁用的要素
		for (DimensionModel dimensionModel : dimensionModels) {
			// The duplicate test runs against the whole flat array built so far, so the scan cost
			// grows with the tree size.
			if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
				JSONObject dimensionJO = new JSONObject();
				dimensionJO.put("id", dimensionModel.getId());
				dimensionJO.put("name", dimensionModel.getDimensionName());
				if (!dimensionModel.isHasPerm()) {
					dimensionJO.put("nocheck", true);
				}
				dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
				if (!UtilString.isEmpty(dimensionModel.getParentId())) {
					dimensionJO.put("pid", dimensionModel.getParentId());
				}
				if (dimensionService.isExistChildForQueryTreeAccessDimensionsByParentId(dimensionModel.getId(), getContext().getUID(), isKnwlMgr)) {// 判断是否存在孩子节点
					dimensionJO.put("open", false);
				}

				if (dimensionModel.getShowType() == 2) {// 普通要素-显示为维度
					if (dimensionModel.isHasPerm()) {
						dimensionJO.put("iconCls", "treeDimension");
					} else {
						dimensionJO.put("iconCls", "treeDimension-noPerm");
					}
				} else if (dimensionModel.getShowType() == 1) {// 知识类型-显示为维度
					if (dimensionModel.isHasPerm()) {
						dimensionJO.put("iconCls", "treeDimension");
					} else {
						dimensionJO.put("iconCls", "treeDimension-noPerm");
					}
				} else if (dimensionModel.getShowType() == 0) {// 元要素显示为标签
					if (dimensionModel.isHasPerm()) {
						dimensionJO.put("iconCls", "treeHotspot");
					} else {
						dimensionJO.put("iconCls", "treeDimension-noPerm");
					}
				}
				dimensionJA.add(dimensionJO);
			}
			// The recursion sits outside the duplicate test, so the subtree under a repeated
			// dimension is still walked, and its own nodes are again filtered by id.
			fillAttrSearchDimensionTreeJson(dimensionService, dimensionJA, dimensionModel.getId(), isKnwlMgr, dimensionACList);
		}
	}

	/**
	 * Linear scan that compares the model's id with each element's "id" string; the model id must
	 * be non-null or equals throws.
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

	/**
	 * 按要素搜索-获取元数据模版(只显示有权限的要素树)
	 *
	 * @return
	 */
	public String getSchemaAttr() {

		// Loads the schema attributes this user may search and returns them as the data of an OK
		// response.
		MetaSchemaService schemaService = new MetaSchemaService();

		Map<String, Map<String, Object>> schemaAttrMap = schemaService.querySchemaAttrSearched(getContext().getUID());

		ResponseObject responseObject = ResponseObject.newOkResponse();

		// Passing true makes the fastjson object keep insertion order, so attributes come out in
		// the order putSchemaAttrJO adds them.
		JSONObject schemaAttrJO = new JSONObject(true);

		KnwlCenterWeb.putSchemaAttrJO(schemaAttrMap, schemaAttrJO);

		responseObject.setData(schemaAttrJO);

		return responseObject.toString();
	}

	/**
	 * 按要素搜索
	 *
	 * @param searchDimensionIds
	 * @param schemaMetaData
	 * @return
	 */
	public String attrSearchCard(int curPage, int rowsPerPage, String sortIndx, String sortDir, String searchDimensionIds, String schemaMetaData, String cardName, String publishTime,
			String publishUser, String tags, String lastPublishId, String searchType, String departId) {
		// Runs the attribute search and returns one page of cards as JSON with data, curPage,
		// totalRecords, hasNextPage and lastPublishId. schemaMetaData, tags and cardName arrive
		// URL-encoded in UTF-8. searchDimensionIds and publishTime are plain JSON, and publishUser
		// is a comma-separated list of user ids. Each card gets a hasPerm flag. A card whose
		// security level is above the user's level is left out. Any failure is printed and
		// rethrown as AWSException.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
		try {
			// systemParam must be a JSON object holding gridRowPP; if it is missing, parsing or
			// unboxing it throws, and that ends the search.
			if (rowsPerPage == 0) {// rowsPerPage为0时使用系统参数中的每页行数
				JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
				rowsPerPage = systemParamJO.getInteger("gridRowPP");
			}
			List<String> dimensionList = JSONArray.parseArray(searchDimensionIds, String.class);
			JSONObject schemaMetaDataJO = JSONObject.parseObject(URLDecoder.decode(schemaMetaData, StandardCharsets.UTF_8.name()));
			List<String> tagList = JSONArray.parseArray(URLDecoder.decode(tags, StandardCharsets.UTF_8.name()), String.class);
			cardName = URLDecoder.decode(cardName, StandardCharsets.UTF_8.name());
			// An empty publishUser becomes an empty list. "a,b" becomes ["a","b"], and spaces
			// around ids are kept.
			List<String> publishUsers = UtilString.isEmpty(publishUser) ? new ArrayList<String>() : Arrays.asList(publishUser.split(","));
			// publishTime may be null or empty, which gives no time bounds. Otherwise
			// startPublishTime and endPublishTime are read from it, and either may be absent.
			JSONObject publishTimeJO = JSONObject.parseObject(publishTime);
			String publishStartTimeStr = "";
			String publishEndTimeStr = "";
			if (publishTimeJO != null) {
				publishStartTimeStr = publishTimeJO.getString("startPublishTime");
				publishEndTimeStr = publishTimeJO.getString("endPublishTime");
			}

			DimensionService dimensionService = new DimensionService();
			SearchService searchService = new SearchService();
			// The paging test below relies on this call returning more than rowsPerPage rows when
			// a further page exists. It also sets searchService.totalRecords, which is read only
			// after this call.
			List<PublishModel> publishModels = searchService.attrSearchCard(curPage, rowsPerPage, sortIndx, sortDir, getContext().getUID(), dimensionList, schemaMetaDataJO, cardName,
					UtilDate.parseTsFromDate(publishStartTimeStr), UtilDate.parseTsFromDate(publishEndTimeStr), publishUsers, tagList, lastPublishId, searchType, departId);

			JSONArray cardJA = new JSONArray();
			JSONArray pids = new JSONArray();
			JSONObject dataJson = new JSONObject();
			dataJson.put("lastPublishId", "");
			// Last page: the total is derived from the page position. For example, curPage 3,
			// rowsPerPage 10 and 4 rows give 2*10+4=24 and hasNextPage false.
			if (publishModels.size() < rowsPerPage + 1) {
				dataJson.put("totalRecords", ((curPage - 1) * rowsPerPage + publishModels.size()));
				dataJson.put("hasNextPage", false);
			} else {
				// More rows exist: the service's total is used, and the extra row is dropped so
				// exactly rowsPerPage rows are rendered.
				dataJson.put("totalRecords", searchService.totalRecords);
				publishModels.remove(publishModels.size() - 1);
				dataJson.put("hasNextPage", true);
			}

			int userSecret = getContext().getUserModel().getSecurityLevel();
			for (int i = 0; i < publishModels.size(); i++) {
				PublishModel publishModel = publishModels.get(i);

				// 知识密级高于用户密级时不展现
				int securityLevel = publishModel.getCardModel().getSecurityLevel();
				// The skip happens after totalRecords and hasNextPage are set, so those values
				// count the hidden rows too.
				if (userSecret < securityLevel) {
					continue;
				}

				// "PUBLISHTIME" must match exactly in upper case. A manager, or that sort, renders
				// the row's own publish record. Any other sort for a non-manager looks for the
				// user's best publish of the same card in the else branch.
				if ("PUBLISHTIME".equals(sortIndx) || isKnwlMgr) {// 知识管理员以及最新发布相关的排序，以最新的发布为准
					boolean hasPerm = false;
					// The rule is: managers always have permission; others need card access,
					// access to this publish's dimension, and no borrow requirement on that
					// dimension.
					if (isKnwlMgr || (KMSUtil.checkCardAC(publishModel.getCardModel().getId(), getContext().getUID()) // 只要查询的维度有权限就算有权限
							&& KMSUtil.canAccessDimension(publishModel.getDimensionId(), getContext().getUID()) && !KMSUtil.isNeedBorrow(publishModel.getDimensionId(), getContext().getUID()))) {
						hasPerm = true;
					}
					// A card's creator is granted permission even when every access check above
					// fails.
					if (!hasPerm && publishModel.getCardModel().getCreateUser().equals(getContext().getUID())) {
						hasPerm = true;
					}
					JSONObject cardJO = new JSONObject();
					JSONObject cardDetails = new JSONObject();
					cardJO.put("cardId", publishModel.getCardModel().getId());
					cardJO.put("hasPerm", hasPerm);
					cardJO.put("id", publishModel.getCardModel().getId());
					cardJO.put("cardName", publishModel.getCardModel().getCardName());
					cardJO.put("description", publishModel.getCardModel().getCardName());

					cardJO.put("cardType", publishModel.getCardModel().getCardType());
					cardJO.put("onlineLevel", publishModel.getCardModel().getOnlineLevel());
					cardJO.put("securityLevel", publishModel.getCardModel().getSecurityLevel());
					cardJO.put("lastUpdate", publishModel.getCardModel().getLastUpdate());
					cardJO.put("readCount", publishModel.getCardModel().getReadCount());
					cardJO.put("commentCount", publishModel.getCardModel().getCommentCount());
					cardJO.put("isPublished", publishModel.getCardModel().getIsPublished());
					cardJO.put("card_departName", publishModel.getCardModel().getIsPublished());
					cardJO.put("validDate", UtilDate.dateFormat(publishModel.getCardModel().getValidDate()));

					UserModel publishUserModel = UserCache.getModel(publishModel.getPublishUser());
					// The raw publisher id is shown when the user cache has no such user.
					cardJO.put("publishUsername", publishUserModel == null ? publishModel.getPublishUser() : publishUserModel.getUserName());
					// 根据知识ID查询发布部门，并将部门名称拼接为字符串
					String id = DBSql.getString("select ID from app_act_coe_pal_repository where EXT4 = '" + publishModel.getCardModel().getId() + "'");
					String departName = "";
					try {
						System.out.println("查询到的uuid是什么>>>>>>>>>>>>>" + id);
						// Any exception in this lookup is printed and swallowed, and departName
						// keeps the names gathered before the failure.
						Map<String, JSONObject> queryRepositoryAttributeById = queryRepositoryAttributeById(id);
						if (null != queryRepositoryAttributeById && !queryRepositoryAttributeById.isEmpty()) {
							JSONObject Issuing_department = queryRepositoryAttributeById.get("Issuing_department");
							if (null != Issuing_department && !Issuing_department.equals("")) {
								JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");
								if (null != PUBDEPTJA && !PUBDEPTJA.isEmpty()) {
									for (Object PUBDEPTO : PUBDEPTJA) {
										JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
										String dempId = PUBDEPTJO.getString("id");
										System.out.println("发布部门中的部门id是什么>>>>>" + dempId);
										DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(dempId);
										// Each department name gets a trailing comma. For example,
										// "A,B," is trimmed to "A,B" below.
										departName += departmentById.getName() + ",";
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("部门名称>>>>>>>>" + departName);
					if (UtilString.isNotEmpty(departName)) {
						departName = departName.substring(0, departName.length() - 1);
					}
					cardJO.put("publishdepartName", departName);
					cardJO.put("publishTime", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm"));
					cardJO.put("dimensionId", publishModel.getDimensionId());
					// The path of the publish's dimension, joined with " > ", for example "Root >
					// Child".
					cardJO.put("dimensionPath", dimensionService.getDimensionPath(publishModel.getDimensionId(), " > "));
					cardJO.put("rdoSL", publishModel.getCardModel() != null ? KMSUtil.getSecurityLevelLabel(publishModel.getCardModel().getSecurityLevel()) : "");
					cardJA.add(cardJO);
				} else {
					// 先从发布的要素和当前要素中找到有相应权限的发布要素，如果没有一个有权限的要素，则选取当前要素对应的发布对象返回，权限标识*
					PublishService publishService = new PublishService();
					boolean hasPerm = false;// 先把权限设为无权限
					// The else branch reads every publish of the card and keeps the first one
					// where the user passes the access checks or is the creator. If none
					// qualifies, the row's own publish is kept and hasPerm stays false. The
					// returned cardId is unchanged, but the dimension, publish time and publisher
					// then describe the chosen publish.
					List<PublishModel> publishModelsCardId = publishService.queryPublishByCardId(publishModel.getCardModel().getId());
					PublishModel publishModelTarget = publishModel;
					for (PublishModel publishModel1 : publishModelsCardId) {
						if (KMSUtil.checkCardAC(publishModel1.getCardModel().getId(), getContext().getUID()) && KMSUtil.canAccessDimension(publishModel1.getDimensionId(), getContext().getUID())
								&& !KMSUtil.isNeedBorrow(publishModel1.getDimensionId(), getContext().getUID())) {// 只要要素有权限，就获取其权限
							hasPerm = true;
							publishModelTarget = publishModel1;
							break;
						}
						// 如果是创建者的话，也认为是有权限的
						if (publishModel1.getCardModel().getCreateUser().equals(getContext().getUID())) {
							hasPerm = true;
							publishModelTarget = publishModel1;
							break;
						}
					}
					JSONObject cardJO = new JSONObject();
					cardJO.put("cardId", publishModelTarget.getCardModel().getId());
					cardJO.put("hasPerm", hasPerm);
					cardJO.put("id", publishModelTarget.getCardModel().getId());
					cardJO.put("cardName", publishModelTarget.getCardModel().getCardName());
					cardJO.put("description", publishModelTarget.getCardModel().getCardName());

					cardJO.put("cardType", publishModelTarget.getCardModel().getCardType());
					cardJO.put("onlineLevel", publishModelTarget.getCardModel().getOnlineLevel());
					cardJO.put("securityLevel", publishModelTarget.getCardModel().getSecurityLevel());
					cardJO.put("lastUpdate", publishModelTarget.getCardModel().getLastUpdate());
					cardJO.put("readCount", publishModelTarget.getCardModel().getReadCount());
					cardJO.put("commentCount", publishModelTarget.getCardModel().getCommentCount());
					cardJO.put("isPublished", publishModelTarget.getCardModel().getIsPublished());
					cardJO.put("validDate", UtilDate.dateFormat(publishModelTarget.getCardModel().getValidDate()));
					UserModel publishUserModel = UserCache.getModel(publishModelTarget.getPublishUser());
					cardJO.put("publishUsername", publishUserModel == null ? publishModelTarget.getPublishUser() : publishUserModel.getUserName());
					cardJO.put("publishTime", UtilDate.datetimeFormat(publishModelTarget.getPublishTime(), "yyyy-MM-dd HH:mm"));
					cardJO.put("dimensionId", publishModelTarget.getDimensionId());
					cardJO.put("dimensionPath", dimensionService.getDimensionPath(publishModelTarget.getDimensionId(), " > "));
					// The label comes from the original row's card here, not the chosen target's;
					// both belong to the same card id.
					cardJO.put("rdoSL", publishModel.getCardModel() != null ? KMSUtil.getSecurityLevelLabel(publishModel.getCardModel().getSecurityLevel()) : "");
					cardJA.add(cardJO);
				}
				// lastPublishId is set only when the last row reaches this point. If the
				// security-level check skips that row, the value stays "".
				if (i == publishModels.size() - 1) {
					dataJson.put("lastPublishId", publishModel.getId());
				}
			}
			dataJson.put("data", cardJA);
			dataJson.put("curPage", curPage);
			responseObject.setData(dataJson);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
		return responseObject.toString();
	}

	/**
	 * 按要素搜索------手机端
	 *
	 * @param searchDimensionIds
	 * @param schemaMetaData
	 * @return
	 */
	public String attrMobileSearchCard(int curPage, int rowsPerPage, String sortIndx, String sortDir, String searchDimensionIds, String schemaMetaData, String cardName, String publishTime,
			String publishUser, String tags, String lastPublishId, String searchType, String departId) {
		// Mobile variant of attrSearchCard, with the same decoding, paging and permission search.
		// It differs in several ways: it uses the field names file, reda_num, discuss_num, status,
		// name, date and steps, and it adds cardContext. It applies no security-level filter and
		// no department lookup. It does not replace a rowsPerPage of 0 with the system default.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
		try {
			List<String> dimensionList = JSONArray.parseArray(searchDimensionIds, String.class);
			JSONObject schemaMetaDataJO = JSONObject.parseObject(URLDecoder.decode(schemaMetaData, StandardCharsets.UTF_8.name()));
			List<String> tagList = JSONArray.parseArray(URLDecoder.decode(tags, StandardCharsets.UTF_8.name()), String.class);
			cardName = URLDecoder.decode(cardName, StandardCharsets.UTF_8.name());
			List<String> publishUsers = UtilString.isEmpty(publishUser) ? new ArrayList<String>() : Arrays.asList(publishUser.split(","));
			JSONObject publishTimeJO = JSONObject.parseObject(publishTime);
			String publishStartTimeStr = "";
			String publishEndTimeStr = "";
			if (publishTimeJO != null) {
				publishStartTimeStr = publishTimeJO.getString("startPublishTime");
				publishEndTimeStr = publishTimeJO.getString("endPublishTime");
			}

			DimensionService dimensionService = new DimensionService();
			SearchService searchService = new SearchService();
			List<PublishModel> publishModels = searchService.attrSearchCard(curPage, rowsPerPage, sortIndx, sortDir, getContext().getUID(), dimensionList, schemaMetaDataJO, cardName,
					UtilDate.parseTsFromDate(publishStartTimeStr), UtilDate.parseTsFromDate(publishEndTimeStr), publishUsers, tagList, lastPublishId, searchType, departId);

			JSONArray cardJA = new JSONArray();
			JSONObject dataJson = new JSONObject();
			dataJson.put("lastPublishId", "");
			// The paging rule is the same as in attrSearchCard: a list longer than rowsPerPage
			// means a next page exists, and the surplus row is removed.
			if (publishModels.size() < rowsPerPage + 1) {
				dataJson.put("totalRecords", ((curPage - 1) * rowsPerPage + publishModels.size()));
				dataJson.put("hasNextPage", false);

			} else {
				dataJson.put("totalRecords", searchService.totalRecords);
				publishModels.remove(publishModels.size() - 1);
				dataJson.put("hasNextPage", true);

			}
			for (int i = 0; i < publishModels.size(); i++) {
				PublishModel publishModel = publishModels.get(i);

				// "PUBLISHTIME" or a manager uses the row's own publish. Otherwise the else branch
				// picks the first publish of the card that the user may access, or that the user
				// created.
				if ("PUBLISHTIME".equals(sortIndx) || isKnwlMgr) {// 知识管理员以及最新发布相关的排序，以最新的发布为准
					boolean hasPerm = false;
					if (isKnwlMgr || (KMSUtil.checkCardAC(publishModel.getCardModel().getId(), getContext().getUID()) // 只要查询的维度有权限就算有权限
							&& KMSUtil.canAccessDimension(publishModel.getDimensionId(), getContext().getUID()) && !KMSUtil.isNeedBorrow(publishModel.getDimensionId(), getContext().getUID()))) {
						hasPerm = true;
					}
					if (!hasPerm && publishModel.getCardModel().getCreateUser().equals(getContext().getUID())) {
						hasPerm = true;
					}
					JSONObject cardJO = new JSONObject();
					// showFunction is always false in mobile results.
					cardJO.put("showFunction", false);
					cardJO.put("id", publishModel.getCardModel().getId());
					cardJO.put("file", publishModel.getCardModel().getCardName());
					cardJO.put("lastUpdate", publishModel.getCardModel().getLastUpdate());
					cardJO.put("reda_num", publishModel.getCardModel().getReadCount());
					cardJO.put("discuss_num", publishModel.getCardModel().getCommentCount());
					cardJO.put("status", publishModel.getCardModel().getIsPublished());
					UserModel publishUserModel = UserCache.getModel(publishModel.getPublishUser());
					cardJO.put("name", publishUserModel == null ? publishModel.getPublishUser() : publishUserModel.getUserName());
					cardJO.put("date", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm"));
					cardJO.put("dimensionId", publishModel.getDimensionId());
					cardJO.put("steps", dimensionService.getDimensionPath(publishModel.getDimensionId(), " > "));
					cardJO.put("cardContext", publishModel.getCardModel().getCardContext());
					cardJA.add(cardJO);
				} else {
					// 先从发布的要素和当前要素中找到有相应权限的发布要素，如果没有一个有权限的要素，则选取当前要素对应的发布对象返回，权限标识*
					PublishService publishService = new PublishService();
					boolean hasPerm = false;// 先把权限设为无权限
					List<PublishModel> publishModelsCardId = publishService.queryPublishByCardId(publishModel.getCardModel().getId());
					PublishModel publishModelTarget = publishModel;
					for (PublishModel publishModel1 : publishModelsCardId) {
						if (KMSUtil.checkCardAC(publishModel1.getCardModel().getId(), getContext().getUID()) && KMSUtil.canAccessDimension(publishModel1.getDimensionId(), getContext().getUID())
								&& !KMSUtil.isNeedBorrow(publishModel1.getDimensionId(), getContext().getUID())) {// 只要要素有权限，就获取其权限
							hasPerm = true;
							publishModelTarget = publishModel1;
							break;
						}
						// 如果是创建者的话，也认为是有权限的
						if (publishModel1.getCardModel().getCreateUser().equals(getContext().getUID())) {
							hasPerm = true;
							publishModelTarget = publishModel1;
							break;
						}
					}
					JSONObject cardJO = new JSONObject();
					cardJO.put("showFunction", false);
					cardJO.put("id", publishModelTarget.getCardModel().getId());
					cardJO.put("file", publishModelTarget.getCardModel().getCardName());
					cardJO.put("cardContext", publishModelTarget.getCardModel().getCardContext());
					cardJO.put("cardType", publishModelTarget.getCardModel().getCardType());
					cardJO.put("reda_num", publishModelTarget.getCardModel().getReadCount());
					cardJO.put("discuss_num", publishModelTarget.getCardModel().getCommentCount());
					cardJO.put("status", publishModelTarget.getCardModel().getIsPublished());
					UserModel publishUserModel = UserCache.getModel(publishModelTarget.getPublishUser());
					cardJO.put("name", publishUserModel == null ? publishModelTarget.getPublishUser() : publishUserModel.getUserName());
					cardJO.put("date", UtilDate.datetimeFormat(publishModelTarget.getPublishTime(), "yyyy-MM-dd HH:mm"));
					cardJO.put("steps", dimensionService.getDimensionPath(publishModelTarget.getDimensionId(), " > "));
					cardJA.add(cardJO);
				}
				if (i == publishModels.size() - 1) {
					dataJson.put("lastPublishId", publishModel.getId());
				}
			}
			dataJson.put("data", cardJA);
			dataJson.put("curPage", curPage);
			responseObject.setData(dataJson);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
		return responseObject.toString();
	}

	/**
	 * 知识搜索中获取部门列表
	 */
	public String getDeptmentList(int curPage, int rowsPerPage, String searchText, String docTypes, String searchType) {
		// Returns every department with CLOSED='0' as value/text pairs for a selection list; the
		// result has no paging or text filter.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray data = new JSONArray();
		List<RowMap> depmaps = DBSql.getMaps("select ID,DEPARTMENTNAME FROM ORGDEPARTMENT WHERE CLOSED='0'");
		for (int i = 0; i < depmaps.size(); i++) {
			JSONObject o = new JSONObject();
			o.put("value", depmaps.get(i).getString("ID"));
			o.put("text", depmaps.get(i).getString("DEPARTMENTNAME"));
			data.add(o);
		}
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * 知识搜索中获取用户列表
	 */
	public String getUserList(int curPage, int rowsPerPage, String searchText, String docTypes, String searchType) {
		// Returns every user with CLOSED='0' as value/text pairs; USERID is the value and USERNAME
		// the text.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray data = new JSONArray();
		List<RowMap> depmaps = DBSql.getMaps("select USERID,USERNAME FROM ORGUSER WHERE CLOSED='0'");
		for (int i = 0; i < depmaps.size(); i++) {
			JSONObject o = new JSONObject();
			o.put("value", depmaps.get(i).getString("USERID"));
			o.put("text", depmaps.get(i).getString("USERNAME"));
			data.add(o);
		}
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * 全文搜索
	 *
	 * @param curPage
	 * @param rowsPerPage
	 * @param searchText
	 * @param docTypes
	 * @param searchType
	 * @return
	 */
	public String fullSearch(int curPage, int rowsPerPage, String searchText, String docTypes, String searchType) {
		// Runs the full-text search and returns the service's result string as the response data.
		// A rowsPerPage of 0 is replaced by systemParam's gridRowPP. The search text is
		// URL-decoded as UTF-8.
		try {
			if (rowsPerPage == 0) {// rowsPerPage为0时使用系统参数中的每页行数
				JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
				rowsPerPage = systemParamJO.getInteger("gridRowPP");
			}
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run; if it did, the undecoded text would be searched.
			searchText = URLDecoder.decode(searchText, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ResponseObject responseObject = ResponseObject.newOkResponse();
		SearchService searchService = new SearchService();
		// docTypes must be a JSON array string of type names; a null or empty value parses to
		// null.
		List<String> docTypeList = JSONArray.parseArray(docTypes, String.class);

		String result = searchService.fullSearchWrap(this.getContext(), curPage, rowsPerPage, searchText, docTypeList, searchType);
		responseObject.setData(result);
		return responseObject.toString();
	}

	/**
	 * 获取用户列表
	 *
	 * @param key
	 * @return
	 */
	public String getUserList(String key) {
		// Returns active users whose user id or name contains key, ignoring case, as
		// id/label/value objects. An empty key matches every active user, and key must be
		// non-null.
		JSONArray userJsonArray = new JSONArray();
		List<UserModel> users = UserCache.getActiveList();
		for (int i = 0; i < users.size(); i++) {
			UserModel userModel = users.get(i);
			if (userModel.getUID().toLowerCase().indexOf(key.toLowerCase()) > -1 || userModel.getUserName().toLowerCase().indexOf(key.toLowerCase()) > -1) {
				JSONObject json = new JSONObject();
				json.put("id", userModel.getUID());
				json.put("label", userModel.getUserName());
				json.put("value", userModel.getUID());
				userJsonArray.add(json);
			}
		}
		return userJsonArray.toString();
	}

	/**
	 * Needs permission to start the fixed process definition, otherwise it throws an AWSException
	 * with the 401 title. The card name is read as process name, "V", major version, ".", minor
	 * version. For example, "FlowV2.5" gives name "Flow" and version "2.005". The result of
	 * outputReportPreview is put into the OK response as data.
	 */
	public String filePreview(UserContext uc, String fileId) {
		String processDefId = "obj_bcf0034b766f4a3d9cda8e0288e1c8c6";
		if (!SDK.getPermAPI().havingStartProcessPermission(uc.getUID(), processDefId)) {
			throw new AWSException(APIErrorCode.getTitle("401") + "，请检查流程启动权限");
		}
		// 根据文件Id查询文件模型
		FileModel fileModel = ((FileModel) FileCache.getCache().get(fileId));
		// 获取文件所属的知识
		CardModel cardModel = (CardModel) CardCache.getCache().get(fileModel.getCardId());
		// 知识名称由流程名称和版本号组成，以"V"分隔
		String cardName = cardModel.getCardName();
		// indexOf finds the first "V", so a "V" inside the process name splits there. A name with
		// no "V" makes substring throw.
		String plname = cardName.substring(0, cardName.indexOf("V"));
		String plver = cardName.substring(cardName.indexOf("V") + 1);

		// The version part must contain a dot, otherwise substring throws.
		String firstPlver = plver.substring(0, plver.indexOf("."));
		String secondPlver = plver.substring(plver.indexOf(".") + 1);
		// 小版本号补齐为三位
		DecimalFormat df = new DecimalFormat("000");
		// The minor part is zero-padded to three digits: "5" becomes "005" and "15" becomes "015".
		// A non-numeric part makes parseDouble throw.
		String formattedNumber = df.format(Double.parseDouble(secondPlver));
		
		String version = firstPlver + "." + formattedNumber;

		ResponseObject responseObject = ResponseObject.newOkResponse();
		String resultUrl = outputReportPreview(uc, plname, version);
		responseObject.setData(resultUrl);
		return responseObject.toString();
	}

	public String getLastPublishTaskIdByModelId(String repositoryId) {

		// Rows are ordered by publish date, newest first, and the value taken is the TASKID of the
		// first row returned.
		String sql = "SELECT pl.TASKID FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY publishdate DESC";

		return DBSql.getString(sql, repositoryId);
	}

	/**
	 * Finds the model by name and version, then its newest publish task, the task's output folder,
	 * and the first previewable file in that folder. Spreadsheets get an external viewer URL that
	 * wraps the portal download link. Other files go through the online-document app's filePreview
	 * ASLP call. The return value is returnUrl, which stays "" when no branch sets it. Error JSON
	 * is returned directly only when no file matches or an exception occurs.
	 */
	public String outputReportPreview(UserContext _uc, String plname, String version) {
		String sql = "";
		String returnUrl = "";
		// 根据流程名称和流程版本查询相应的流程模型
		sql = "select ID,ISPUBLISH,PLNAME,PLMETHODID,PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where plname = ? AND  PLVER= ?";
		// 获取第一条数据
		RowMap map = DBSql.getMap(sql, new Object[] { plname, version });

		// Without a matching name and version, nothing is looked up and "" is returned.
		if (map != null) {
			String plispublish = map.getString("ISPUBLISH");
			String plnm = map.getString("PLNAME");
			String plmethodid = map.getString("PLMETHODID");
			String plparentid = map.getString("PLPARENTID");

			String plid = map.getString("ID");
			System.out.println("plid====" + plid);
			// 获取流程模型最后一次发布的任务id
			String taskId = getLastPublishTaskIdByModelId(plid);
			System.out.println("taskId=====" + taskId);
			// The task id may be null when the model was never published; the output task lookup
			// is then expected to find nothing.
			OutputTaskModel model = new OutputTask().getTaskReportById(taskId);

			ResponseObject result = ResponseObject.newOkResponse();
			if (model != null) {
				try {
					UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
					if (file.exists()) {
						File[] fileList = file.listFiles();
						if (fileList.length > 0) {
							File docFile = null;
							// The extension is the text after the last dot, and the first listed
							// file with doc, pptx, xlsx or xls wins. Directory listing order is
							// not defined, so with several candidates the choice can vary. Because
							// of operator precedence, only the doc and pptx checks require isFile.
							for (File file2 : fileList) {
								if (file2.isFile()
										&& "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))
										|| (file2.isFile() && "pptx".equals(
												file2.getName().substring(file2.getName().lastIndexOf(".") + 1)))
										|| "xlsx".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))
										|| "xls".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
									docFile = file2;
									break;
								}
							}
							if (docFile == null) {
								return ResponseObject.newErrResponse("没有找到文件").toString();
							}
							// xls and xlsx go straight to the external viewer. Everything else
							// needs the online-document app.
							if ("xls".equals(
									docFile.getName().substring(docFile.getName().lastIndexOf(".") + 1))
									|| "xlsx".equals(docFile.getName().substring(docFile.getName().lastIndexOf(".") + 1))) {
								OutputAppProfile appFile = OutputAppManager.getProfile(model.getProfileId());
								String sourceAppId = appFile.getAppContext().getId();
								String filename = docFile.getName();
								DCContext sourceDc = new DCContext(_uc,
										DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId,
										model.getWsId(), taskId, filename);
								String dcPath = sourceDc.getDownloadURL();
								if (!UtilString.isEmpty(dcPath)) {
									// The first character of the download URL is dropped before
									// "/r" is prepended. For example, "./df?x=1" becomes portalUrl
									// + "/r/df?x=1".
									dcPath = dcPath.substring(1);
									// The online-document app's portalurl property takes priority;
									// an empty value falls back to the platform portal URL.
									String portalUrl = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.onlinedoc", "portalurl");
									if (portalUrl.isEmpty()) {
										portalUrl = SDK.getPortalAPI().getPortalUrl();
									}
									String p = portalUrl + "/r" + dcPath;
									// The whole portal link is URL-encoded so it survives as the
									// src query parameter of the viewer URL.
									String url = "https://view.officeapps.live.com/op/view.aspx?src="
											+ URLEncoder.encode(p, "UTF-8");
									returnUrl = url;
									result.put("url", url);
									result.put("filename", filename);
								}
							} else {
								if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
									OutputAppProfile appFile = OutputAppManager.getProfile(model.getProfileId());
									String sourceAppId = appFile.getAppContext().getId();
									String filename = docFile.getName();
									DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
									Map<String, Object> aslpParams = new HashMap<>();
									aslpParams.put("sid", _uc.getSessionId());
									aslpParams.put("fileNameOriginal", filename);
									aslpParams.put("sourceDc", sourceDc);
									aslpParams.put("isShowDefaultToolbar", true);
									aslpParams.put("isShowBackbtn", false);
									aslpParams.put("isEncrypt", true);
									aslpParams.put("isCopy", true);
									aslpParams.put("isPrint", true);
									aslpParams.put("isDownload", true);

									AppAPI appAPI = SDK.getAppAPI();
									// The call runs in the context of the app that owns the output
									// profile, with preview flags for the toolbar, encryption,
									// copy, print and download.
									ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
									if (responseObject != null) {
										if (responseObject.isOk()) {
											// The returned url loses its first character, gets the
											// portal prefix and "/r", and then has all whitespace
											// removed.
											String url = SDK.getPortalAPI().getPortalUrl() + "/r" + responseObject.get("url").toString().substring(1);
											returnUrl = url.replaceAll("\\s+", "");
										} else {
											result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
										}
									}
								} else {
									result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
								}
							}
						}
					} else {
						result = ResponseObject.newErrResponse("没有可预览文件");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return ResponseObject.newErrResponse().toString();
				}
			}
		}
		System.out.println("returnUrl========" + returnUrl);

		return returnUrl;
	}

	/**
	 * 全文搜索页面
	 *
	 * @param q
	 * @return
	 */
	public String openEsSearchPage(String q) {
		// Renders the full-text search page with the query words. The flags and settings come from
		// the active-app checks, KMSUtil.getCanPreviewType and the systemParam property.
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("searchWords", q);
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		String canPreviewType = KMSUtil.getCanPreviewType(getContext().getSessionId());
		// A null preview type is passed as "" so the template always gets a string.
		macroLibraries.put("canPreviewType", canPreviewType == null ? "" : canPreviewType);
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("gridRowPP", systemParamJO.getInteger("gridRowPP"));
		macroLibraries.put("browserPreview", systemParamJO.getString("browserPreview"));
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.es.search.html", macroLibraries);
	}

	/**
	 * 析言主页
	 *
	 * @return
	 */
	public String kmsXPages(String showIndex, String showStyle) {
		// Renders the xpages home with the newest cards, their publishTime reformatted by the
		// datePattern property. getTopKnwl is asked for 10 cards with 30 per page, so one page of
		// 30 already meets the limit and up to 30 cards can be shown.
		String publishTimeFormat = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.xpages", "datePattern");
		Map<String, Object> macroLibraries = new HashMap<>();
		int readNum = 10;
		int curPage = 1;
		int rowsPerPage = 30;
		JSONArray array = new JSONArray();
		array = getTopKnwl(readNum, curPage, rowsPerPage);
		macroLibraries.put("sid", super.getContext().getSessionId());
		for (int i = 0; i < array.size(); i++) {
			String publishTime = array.getJSONObject(i).getString("publishTime");
			String publishTimeN = publishTime;
			// publishTime arrives as "yyyy-MM-dd HH:mm". Pattern "2" keeps 16 characters, the full
			// value; "3" keeps "yyyy-MM-dd", "4" keeps "yyyy-MM", "5" keeps "yyyy" and "6" keeps
			// "MM-dd". Any other pattern leaves it unchanged.
			if ("2".equals(publishTimeFormat)) {
				publishTimeN = publishTime.substring(0, 16);
			} else if ("3".equals(publishTimeFormat)) {
				publishTimeN = publishTime.substring(0, 10);
			} else if ("4".equals(publishTimeFormat)) {
				publishTimeN = publishTime.substring(0, 7);
			} else if ("5".equals(publishTimeFormat)) {
				publishTimeN = publishTime.substring(0, 4);
			} else if ("6".equals(publishTimeFormat)) {
				publishTimeN = publishTime.substring(5, 10);
			} else if ("7".equals(publishTimeFormat)) {
				// ":00" completes the seconds so Timestamp.valueOf accepts the "yyyy-MM-dd
				// HH:mm:ss" form; getAliasDate then supplies the text shown.
				publishTimeN = KMSUtil.getAliasDate(java.sql.Timestamp.valueOf(publishTime + ":00"));
			}
			array.getJSONObject(i).put("publishTime", publishTimeN);
		}
		macroLibraries.put("kmsDataList", array);
		String mePhoto = SDK.getPortalAPI().getUserPhoto(this.getContext(), super.getContext().getUID());
		macroLibraries.put("mePhoto", mePhoto);
		// Each active-app flag is computed separately, so the template can enable favorites,
		// online documents and network features independently.
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite"))) {
			macroLibraries.put("isFavoriteAppActive", true);
		} else {
			macroLibraries.put("isFavoriteAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))) {
			macroLibraries.put("isNetworkAppActive", true);
		} else {
			macroLibraries.put("isNetworkAppActive", false);
		}
		String canPreviewType = KMSUtil.getCanPreviewType(getContext().getSessionId());
		macroLibraries.put("canPreviewType", canPreviewType);
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));
		macroLibraries.put("browserPreview", systemParamJO.getString("browserPreview"));
		macroLibraries.put("today", UtilDate.dateFormat(new java.sql.Date(System.currentTimeMillis())));
		macroLibraries.put("showIndex", showIndex);
		macroLibraries.put("showStyle", showStyle);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.xpages.html", macroLibraries);
	}

	/**
	 * 析言主页获取最新发布的知识
	 *
	 * @return
	 */
	public JSONArray getTopKnwl(int readNum, int curPage, int rowsPerPage) {
		// Gathers newest-first cards by calling attrSearchCard page after page with empty filters,
		// and parses each JSON reply. It stops once the collected count reaches readNum or no next
		// page exists. Whole pages are appended, so the result can hold more than readNum cards.
		JSONArray array = new JSONArray();
		// The loop bound is never meant to be reached; only the break below ends the loop.
		for (int i = 0; i < Integer.MAX_VALUE; i++) {
			String lastPublishId = "";
			// "publishTime" does not equal "PUBLISHTIME", so for a non-manager each row goes
			// through attrSearchCard's search for the best publish.
			JSONObject obj1 = (JSONObject) JSONObject.parse(attrSearchCard(curPage, rowsPerPage, "publishTime", "down", "[]", "{\"01\":[],\"2\":[]}", "", "", "", "[]", lastPublishId, "", ""));
			JSONObject dataobj1 = (JSONObject) obj1.get("data");
			JSONArray results = (JSONArray) dataobj1.get("data");
			array.addAll(results);
			// hasNextPage is a Boolean in the JSON; getString turns false into "false", which this
			// comparison needs.
			if ("false".equals(dataobj1.getString("hasNextPage")) || array.size() >= readNum) {
				break;
			} else {
				if (results.size() > 0) {
					JSONObject last = (JSONObject) results.get(results.size() - 1);
					lastPublishId = last.get("id").toString();
				}
			}
			curPage++;
		}
		return array;
	}

	/**
	 * 编辑权限后，清空缓存，重新计算权限
	 *
	 * @param resourceId
	 * @param resourceType
	 * @return
	 */
	public String modifyPerm(String resourceId, String resourceType) {
		// Only "kms.card" and "kms.dimensionmgr" evict an entry, keyed by resourceId. Any other
		// type does nothing, and the response is OK in all cases.
		if ("kms.card".equals(resourceType)) {
			CardPermCache.getCache().remove(resourceId);
		} else if ("kms.dimensionmgr".equals(resourceType)) {
			DimensionPermCache.getCache().remove(resourceId);
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 获取知识排行top5
	 *
	 * @param sortIndx
	 * @return
	 */
	public String queryCardTopList(String sortIndx) {

		// Builds the top five cards from every cached publish record, ordered by sortIndx in
		// descending order. The rules are: records whose card is gone, whose dimension is
		// disabled, whose card has expired, or whose review lacks approval are skipped; only the
		// first record of each card is kept. The JSON fields and permission rules follow
		// attrSearchCard, without description, validDate handling aside, and the department
		// lookup.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
		SearchService searchService = new SearchService();
		DimensionService dimensionService = new DimensionService();
		JSONArray cardJA = new JSONArray();
		// 获取此次搜索需要查询发布对象
		Iterator<PublishModel> publishIterator = PublishCache.getCache().iterator();
		List<PublishModel> publishModelList = new ArrayList<PublishModel>();
		while (publishIterator.hasNext()) {
			PublishModel next = publishIterator.next();
			// Publish records whose card is no longer in CardCache are dropped here, so later
			// steps can call getCardModel without a null check.
			CardModel cardModel = (CardModel) CardCache.getCache().get(next.getCardId());
			if (cardModel == null) {
				continue;
			}
			next.setCardModel(cardModel);
			publishModelList.add(next);
		}
		boolean isCommentCountSort = false;// 是否根据评论次数排序
		if (!UtilString.isEmpty(sortIndx)) {
			if (sortIndx.equalsIgnoreCase("commentCount")) {
				isCommentCountSort = true;
				// For a comment sort, counts are refreshed from OptService first, because the sort
				// below reads them from the card model.
				OptService optService = new OptService();
				for (PublishModel publishModel : publishModelList) {
					publishModel.getCardModel().setCommentCount(optService.getCommentCount(publishModel.getCardId()));
				}
			} else if (sortIndx.equalsIgnoreCase("rateScore")) {
				OptService optService = new OptService();
				for (PublishModel publishModel : publishModelList) {
					JSONObject rates = optService.getRates(publishModel.getCardId());
					// The average is the count-weighted mean over star values 1 to 5. For example,
					// counts 0,0,1,2,1 give 3+8+5=16 over 4 ratings, so the average is 4.0. A card
					// with no ratings gets 0.
					double totalScore = rates.getIntValue("1") * 1 + rates.getIntValue("2") * 2 + rates.getIntValue("3") * 3 + rates.getIntValue("4") * 4 + rates.getIntValue("5") * 5;
					int rateNum = rates.getIntValue("1") + rates.getIntValue("2") + rates.getIntValue("3") + rates.getIntValue("4") + rates.getIntValue("5");
					double avgScore = 0;
					if (rateNum > 0) {
						avgScore = totalScore / rateNum;
					}
					publishModel.getCardModel().setRateScore(avgScore);
				}
			}
		}
		searchService.sortPublishModels(sortIndx, "down", publishModelList);
		// 选取满足条件的前5个结果
		List<PublishModel> returnPublishModels = new ArrayList<>();
		int countRow = 0;
		for (PublishModel publishModel : publishModelList) {
			try {
				DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(publishModel.getDimensionId());
				// A dimension missing from the cache does not exclude the record; only a cached
				// dimension that is not ENABLED does.
				if (dimensionModel != null && dimensionModel.getIsEnabled() != KMSConstant.ENABLED) {// 被禁用的要素不展现
					continue;
				}
				CardModel cardModel = (CardModel) CardCache.getCache().get(publishModel.getCardId());
				if (cardModel.getValidDate() != null) {
					// The valid date counts as still valid for a further 86400000 ms, one day. For
					// example, a valid date at midnight keeps the card visible until the following
					// midnight.
					long time = cardModel.getValidDate().getTime() + 86400000L - System.currentTimeMillis();
					if (time < 0) {// 超过失效日期，不展现
						continue;
					}
				}
				// A record with empty review info passes. Otherwise it needs the quoted word "同意"
				// somewhere in that text.
				if (!UtilString.isEmpty(publishModel.getExamineInfo())) {
					if (!publishModel.getExamineInfo().contains("\"同意\"")) {// 审核不同意,不展现
						continue;
					}
				}
				// The list is already sorted, so the first record per card is the one with the
				// best rank.
				boolean hasRepeat = false;
				for (PublishModel returnPublishModel : returnPublishModels) {
					if (returnPublishModel.getCardId().equals(publishModel.getCardId())) {
						hasRepeat = true;
						break;
					}
				}
				if (hasRepeat) {
					continue;
				}
				publishModel.setCardModel((CardModel) CardCache.getCache().get(publishModel.getCardId()));// 前端返回，js需要用到
				// The counter is pre-incremented: the sixth qualifying record makes it 6, and the
				// loop stops there.
				if (++countRow <= 5) {// 只取前5个结果
					returnPublishModels.add(publishModel);
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < 5 && i < returnPublishModels.size(); i++) {// 最多展示5个
			PublishModel publishModel = returnPublishModels.get(i);
			// Exact "PUBLISHTIME" or a manager renders the record's own publish; otherwise the
			// first permitted or self-created publish of the card is used.
			if ("PUBLISHTIME".equals(sortIndx) || isKnwlMgr) {// 知识管理员以及最新发布相关的排序，以最新的发布为准
				boolean hasPerm = false;
				if (isKnwlMgr || (KMSUtil.checkCardAC(publishModel.getCardModel().getId(), getContext().getUID()) // 只要查询的维度有权限就算有权限
						&& KMSUtil.canAccessDimension(publishModel.getDimensionId(), getContext().getUID()) && !KMSUtil.isNeedBorrow(publishModel.getDimensionId(), getContext().getUID()))) {
					hasPerm = true;
				}
				if (!hasPerm && publishModel.getCardModel().getCreateUser().equals(getContext().getUID())) {
					hasPerm = true;
				}
				JSONObject cardJO = new JSONObject();
				cardJO.put("cardId", publishModel.getCardModel().getId());
				cardJO.put("hasPerm", hasPerm);
				cardJO.put("id", publishModel.getCardModel().getId());
				cardJO.put("cardName", publishModel.getCardModel().getCardName());
				cardJO.put("cardType", publishModel.getCardModel().getCardType());
				cardJO.put("onlineLevel", publishModel.getCardModel().getOnlineLevel());
				cardJO.put("securityLevel", publishModel.getCardModel().getSecurityLevel());
				cardJO.put("lastUpdate", publishModel.getCardModel().getLastUpdate());
				cardJO.put("readCount", publishModel.getCardModel().getReadCount());
				cardJO.put("commentCount", publishModel.getCardModel().getCommentCount());
				cardJO.put("isPublished", publishModel.getCardModel().getIsPublished());
				cardJO.put("validDate", UtilDate.dateFormat(publishModel.getCardModel().getValidDate()));
				UserModel publishUserModel = UserCache.getModel(publishModel.getPublishUser());
				cardJO.put("publishUsername", publishUserModel == null ? publishModel.getPublishUser() : publishUserModel.getUserName());
				cardJO.put("publishTime", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm"));
				cardJO.put("dimensionId", publishModel.getDimensionId());
				cardJO.put("dimensionPath", dimensionService.getDimensionPath(publishModel.getDimensionId(), " > "));
				cardJO.put("rdoSL", publishModel.getCardModel() != null ? KMSUtil.getSecurityLevelLabel(publishModel.getCardModel().getSecurityLevel()) : "");
				cardJA.add(cardJO);
			} else {
				// 先从发布的要素和当前要素中找到有相应权限的发布要素，如果没有一个有权限的要素，则选取当前要素对应的发布对象返回，权限标识*
				PublishService publishService = new PublishService();
				boolean hasPerm = false;// 先把权限设为无权限
				// If no publish qualifies, the ranked record stays as the target and hasPerm stays
				// false.
				List<PublishModel> publishModels = publishService.queryPublishByCardId(publishModel.getCardModel().getId());
				PublishModel publishModelTarget = publishModel;
				for (PublishModel publishModel1 : publishModels) {
					if (KMSUtil.checkCardAC(publishModel1.getCardModel().getId(), getContext().getUID()) && KMSUtil.canAccessDimension(publishModel1.getDimensionId(), getContext().getUID())
							&& !KMSUtil.isNeedBorrow(publishModel1.getDimensionId(), getContext().getUID())) {// 只要要素有权限，就获取其权限
						hasPerm = true;
						publishModelTarget = publishModel1;
						break;
					}
					// 如果是创建者的话，也认为是有权限的
					if (publishModel1.getCardModel().getCreateUser().equals(getContext().getUID())) {
						hasPerm = true;
						publishModelTarget = publishModel1;
						break;
					}
				}
				JSONObject cardJO = new JSONObject();
				cardJO.put("cardId", publishModelTarget.getCardModel().getId());
				cardJO.put("hasPerm", hasPerm);
				cardJO.put("id", publishModelTarget.getCardModel().getId());
				cardJO.put("cardName", publishModelTarget.getCardModel().getCardName());
				cardJO.put("cardType", publishModelTarget.getCardModel().getCardType());
				cardJO.put("onlineLevel", publishModelTarget.getCardModel().getOnlineLevel());
				cardJO.put("securityLevel", publishModelTarget.getCardModel().getSecurityLevel());
				cardJO.put("lastUpdate", publishModelTarget.getCardModel().getLastUpdate());
				cardJO.put("readCount", publishModelTarget.getCardModel().getReadCount());
				cardJO.put("commentCount", publishModelTarget.getCardModel().getCommentCount());
				cardJO.put("isPublished", publishModelTarget.getCardModel().getIsPublished());
				cardJO.put("validDate", UtilDate.dateFormat(publishModelTarget.getCardModel().getValidDate()));
				UserModel publishUserModel = UserCache.getModel(publishModelTarget.getPublishUser());
				cardJO.put("publishUsername", publishUserModel == null ? publishModelTarget.getPublishUser() : publishUserModel.getUserName());
				cardJO.put("publishTime", UtilDate.datetimeFormat(publishModelTarget.getPublishTime(), "yyyy-MM-dd HH:mm"));
				cardJO.put("dimensionId", publishModelTarget.getDimensionId());
				cardJO.put("dimensionPath", dimensionService.getDimensionPath(publishModelTarget.getDimensionId(), " > "));
				cardJO.put("rdoSL", publishModelTarget.getCardModel() != null ? KMSUtil.getSecurityLevelLabel(publishModelTarget.getCardModel().getSecurityLevel()) : "");
				cardJA.add(cardJO);
			}
		}
		responseObject.put("data", cardJA);
		return responseObject.toString();
	}

	/**
	 * 知识排行榜主页
	 */
	public String queryCardTopPage(String sortIndx) {
		// Renders the ranking page template; sortIndx is passed through for the page's own
		// request.
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("sortIndx", sortIndx);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_search_toplist.htm", macroLibraries);
	}

	/**
	 * Renders a directory page for one dimension, with up to 1000 cards and, when ifShowDirectory
	 * is "true", one level of its child tree. The publishTimeFormat argument is replaced by the
	 * datePattern property before use. hasPerm is false when the dimension is not cached or the
	 * user cannot access it; then no cards are searched.
	 */
	public String openCardByDirctory(String rootDirectoryId, String showType, String showIndex, String ifShowDirectory, String sortIndx, String showStyle, String publishTimeFormat) {
		publishTimeFormat = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.xpages", "datePattern");

		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("sortIndx", sortIndx);
		macroLibraries.put("showType", showType);
		macroLibraries.put("showIndex", showIndex);
		macroLibraries.put("ifShowDirectory", ifShowDirectory);
		macroLibraries.put("rootDirectoryId", rootDirectoryId);
		macroLibraries.put("showStyle", showStyle);

		String rootDirectoryName = "";
		DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(rootDirectoryId);
		if (dimensionModel != null) {
			rootDirectoryName = dimensionModel.getDimensionName();
		}
		boolean hasPerm = true;
		// The null check comes first, so canAccessDimension is only called for a cached dimension.
		boolean ac = dimensionModel != null && KMSUtil.canAccessDimension(dimensionModel.getId(), this.getContext().getUID());
		if (!ac) {
			hasPerm = false;
		}
		JSONArray data = new JSONArray();
		if (hasPerm) {
			// fastjson accepts the single-quoted array and the unquoted schema keys. All cards
			// come from one page of 1000 rows, so any beyond that are not shown.
			String result = attrSearchCard(1, 1000, sortIndx, "down", "['" + rootDirectoryId + "']", "{01:[],2:[]}", "", "", "", "[]", "", "", "");
			JSONObject rs = JSONObject.parseObject(result);
			data = rs.getJSONObject("data").getJSONArray("data");
			for (int i = 0; i < data.size(); i++) {
				String publishTime = data.getJSONObject(i).getString("publishTime");
				String publishTimeN = publishTime;
				if ("2".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 16);
				} else if ("3".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 10);
				} else if ("4".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 7);
				} else if ("5".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 4);
				} else if ("6".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(5, 10);
				} else if ("7".equals(publishTimeFormat)) {
					publishTimeN = KMSUtil.getAliasDate(java.sql.Timestamp.valueOf(publishTime + ":00"));
				}
				data.getJSONObject(i).put("publishTime", publishTimeN);
				// fileIcon is the suffix of the card's first file, or "unknown" for a card without
				// files.
				FileService fileService = new FileService();
				List<FileModel> files = fileService.queryFiles(data.getJSONObject(i).getString("cardId"));
				if (files.size() > 0) {
					FileModel firstFile = files.get(0);
					String fileIcon = KMSUtil.getFileSuffix(firstFile.getFileName());
					data.getJSONObject(i).put("fileIcon", fileIcon);
				} else {
					data.getJSONObject(i).put("fileIcon", "unknown");
				}
			}
		}
		String directory = "[]";
		if ("true".equals(ifShowDirectory)) {
			directory = getAttrSearchDimensionTreeJson(rootDirectoryId, KMSUtil.isKnwlManager(getContext().getUID()));
		}
		macroLibraries.put("data", data);
		macroLibraries.put("hasPerm", hasPerm);
		macroLibraries.put("directory", directory);
		// Double and single quotes get a leading backslash, so a'b becomes a\'b in the template
		// output.
		macroLibraries.put("rootDirectoryName", rootDirectoryName.replaceAll("[\"']", "\\\\$0"));
		macroLibraries.put("publishTimeFormat", publishTimeFormat);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "kms.directory.xpages.html", macroLibraries);
	}

	/**
	 * 展现目录下的知识
	 *
	 * @param directoryId
	 * @param sortIndx
	 * @param hasPerm
	 * @return
	 */
	public String getCardByDirctory(String directoryId, String sortIndx, String hasPerm, String publishTimeFormat) {
		// JSON counterpart of openCardByDirctory for one directory. Cards are listed only when the
		// caller passes hasPerm "true", while the child tree is always built. publishTimeFormat is
		// again replaced by the datePattern property.
		publishTimeFormat = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.xpages", "datePattern");
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray data = new JSONArray();
		if ("true".equals(hasPerm)) {
			String result = attrSearchCard(1, 1000, sortIndx, "down", "['" + directoryId + "']", "{01:[],2:[]}", "", "", "", "[]", "", "", "");
			JSONObject rs = JSONObject.parseObject(result);
			data = rs.getJSONObject("data").getJSONArray("data");
			for (int i = 0; i < data.size(); i++) {
				String publishTime = data.getJSONObject(i).getString("publishTime");
				String publishTimeN = publishTime;
				if ("2".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 16);
				} else if ("3".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 10);
				} else if ("4".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 7);
				} else if ("5".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(0, 4);
				} else if ("6".equals(publishTimeFormat)) {
					publishTimeN = publishTime.substring(5, 10);
				} else if ("7".equals(publishTimeFormat)) {
					publishTimeN = KMSUtil.getAliasDate(java.sql.Timestamp.valueOf(publishTime + ":00"));
				}
				FileService fileService = new FileService();
				List<FileModel> files = fileService.queryFiles(data.getJSONObject(i).getString("cardId"));
				if (files.size() > 0) {
					FileModel firstFile = files.get(0);
					String fileIcon = KMSUtil.getFileSuffix(firstFile.getFileName());
					data.getJSONObject(i).put("fileIcon", fileIcon);
				} else {
					data.getJSONObject(i).put("fileIcon", "unknown");
				}
				data.getJSONObject(i).put("publishTime", publishTimeN);
			}
		}
		String directory = "[]";
		// The tree is built with the caller's manager status, regardless of the hasPerm argument.
		directory = getAttrSearchDimensionTreeJson(directoryId, KMSUtil.isKnwlManager(getContext().getUID()));
		ro.put("data", data);
		ro.put("directory", directory);
		return ro.toString();
	}

	/**
	 * Each category row becomes {id, text}, and both hold the category name, so the name itself
	 * serves as the identifier.
	 */
	public String getXpageCategory() {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray data = new JSONArray();
		List<RowMap> list = DBSql.getMaps("SELECT * FROM APP_ACT_KMS_XP_CATEGORY");
		for (RowMap rowMap : list) {
			JSONObject o = new JSONObject();
			o.put("id", rowMap.getString("CATEGORYNAME"));
			o.put("text", rowMap.getString("CATEGORYNAME"));
			data.add(o);
		}
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * Inserts the category only when no row has that exact name; a duplicate save changes nothing
	 * and still returns OK.
	 */
	public String saveXpageCategory(String categoryName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		Map<String, Object> params = new HashMap<>();
		params.put("CATEGORYNAME", categoryName);
		int c = DBSql.getInt("SELECT COUNT(*) C FROM APP_ACT_KMS_XP_CATEGORY WHERE CATEGORYNAME = :CATEGORYNAME", "C", params);
		if (c == 0) {
			params.put("ID", UUIDGener.getUUID());
			DBSql.update("INSERT INTO APP_ACT_KMS_XP_CATEGORY (ID,CATEGORYNAME ) VALUES (:ID,:CATEGORYNAME) ", params);
		}
		return ro.toString();
	}

	/**
	 * Renders the fast-card page for one category. isManager comes from the "kms.xpagemgr"
	 * access-control permission on a name pattern built from the category. The card list uses the
	 * datePattern property, but the template receives the caller's publishTimeFormat unchanged.
	 */
	public String openFastCard(String category, String showType, String showIndex, String showStyle, String publishTimeFormat) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("showType", showType);
		macroLibraries.put("showIndex", showIndex);
		JSONArray data = getFastCard(category, publishTimeFormat);
		boolean isManager = SDK.getPermAPI().havingACPermission(this.getContext().getUID(), "kms.xpagemgr", "XPAGE-KMS-%" + category + "%", XpageMgrACCM.XPAGEMGR.getType(), true);
		macroLibraries.put("data", data);
		macroLibraries.put("isManager", isManager);
		macroLibraries.put("category", category);
		macroLibraries.put("showStyle", showStyle);
		macroLibraries.put("publishTimeFormat", publishTimeFormat);
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "kms.card.xpages.html", macroLibraries);
	}

	/**
	 * Lists a category's cards in ORDERINDEX order for the current user. A card is skipped when
	 * checkCardAC fails, or when none of its publish records has a dimension the user can access;
	 * a card with no publish records is skipped too. Publish time and publisher come from the
	 * first publish record returned, and the comment count is queried live.
	 */
	public JSONArray getFastCard(String categoryName, String publishTimeFormat) {
		publishTimeFormat = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.xpages", "datePattern");
		Map<String, Object> params = new HashMap<>();
		params.put("categoryName", categoryName);

		JSONArray data = new JSONArray();
		List<RowMap> list = DBSql.getMaps("SELECT * FROM APP_ACT_KMS_XP_CATEGORY_CARDS WHERE CATEGORYNAME = :categoryName ORDER BY ORDERINDEX", params);
		OptService optService = new OptService();
		PublishService publishService = new PublishService();

		for (RowMap rowMap : list) {
			JSONObject o1 = new JSONObject();
			o1.put("id", rowMap.getString("ID"));
			o1.put("orderIndex", rowMap.getInt("ORDERINDEX"));
			o1.put("categoryName", rowMap.getString("CATEGORYNAME"));
			o1.put("cardId", rowMap.getString("CARDID"));
			// id, orderIndex, categoryName and cardId are set before this check, but a skipped
			// card's object is simply discarded.
			if (!KMSUtil.checkCardAC(rowMap.getString("CARDID"), this.getContext().getUID())) {
				continue;
			}
			{
				FileService fileService = new FileService();
				List<FileModel> files = fileService.queryFiles(rowMap.getString("CARDID"));
				if (files.size() > 0) {
					FileModel firstFile = files.get(0);
					String fileIcon = KMSUtil.getFileSuffix(firstFile.getFileName());
					o1.put("fileIcon", fileIcon);
				} else {
					o1.put("fileIcon", "unknown");
				}
			}
			CardModel card = (CardModel) CardCache.getCache().get(rowMap.getString("CARDID"));
			List<PublishModel> publishModels = publishService.queryPublishByCardId(rowMap.getString("CARDID"));
			o1.put("publishTime", "");
			o1.put("publishUsername", "");
			boolean hasPrem = false;
			for (PublishModel publishModel : publishModels) {
				if (KMSUtil.canAccessDimension(publishModel.getDimensionId(), this.getContext().getUID())) {
					hasPrem = true;
					break;
				}
			}
			if (hasPrem) {
				if (publishModels.size() > 0) {
					// The time is formatted first and then cut by datePattern, with the same rules
					// as kmsXPages.
					String publishTime = UtilDate.datetimeFormat(publishModels.get(0).getPublishTime());
					String publishTimeN = publishTime;
					if ("2".equals(publishTimeFormat)) {
						publishTimeN = publishTime.substring(0, 16);
					} else if ("3".equals(publishTimeFormat)) {
						publishTimeN = publishTime.substring(0, 10);
					} else if ("4".equals(publishTimeFormat)) {
						publishTimeN = publishTime.substring(0, 7);
					} else if ("5".equals(publishTimeFormat)) {
						publishTimeN = publishTime.substring(0, 4);
					} else if ("6".equals(publishTimeFormat)) {
						publishTimeN = publishTime.substring(5, 10);
					} else if ("7".equals(publishTimeFormat)) {
						publishTimeN = KMSUtil.getAliasDate(java.sql.Timestamp.valueOf(publishTime + ":00"));
					}
					o1.put("publishTime", publishTimeN);
					String uid = publishModels.get(0).getPublishUser();
					UserModel user = UserCache.getModel(uid);
					if (user != null) {
						o1.put("publishUsername", user.getUserName());
					} else {
						o1.put("publishUsername", uid);
					}
				}
				// A card missing from the cache still appears, but without name, read count or
				// comment count.
				if (card != null) {
					o1.put("cardName", card.getCardName());
					o1.put("readCount", card.getReadCount());
					o1.put("commentCount", optService.getCommentCount(card.getId()));
				}
				data.add(o1);
			}
		}
		return data;
	}

	/**
	 * Adds the comma-separated card ids to a category and skips ids it already holds. New rows are
	 * numbered after the current maximum ORDERINDEX by their position in the input, so skipped ids
	 * leave gaps. For example, max 4 and "a,b,c" with b present gives a=5 and c=7.
	 */
	public String saveXpageFastCard(String categoryName, String cardIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		if (UtilString.isNotEmpty(cardIds)) {
			String[] cardIdArr = cardIds.split(",");
			Map<String, Object> params = new HashMap<>();
			params.put("CATEGORYNAME", categoryName);
			int maxOrder = DBSql.getInt("SELECT MAX(ORDERINDEX) ORDERINDEX FROM APP_ACT_KMS_XP_CATEGORY_CARDS WHERE  CATEGORYNAME = :CATEGORYNAME", "ORDERINDEX", params);
			for (int i = 0; i < cardIdArr.length; i++) {
				params.put("CARDID", cardIdArr[i]);
				int c = DBSql.getInt("SELECT COUNT(*) C FROM APP_ACT_KMS_XP_CATEGORY_CARDS WHERE CATEGORYNAME = :CATEGORYNAME AND CARDID = :CARDID", "C", params);
				if (c == 0) {
					// The same params map is reused, so ID, CARDID and ORDERINDEX are overwritten
					// on each pass before the insert.
					params.put("ORDERINDEX", maxOrder + (i + 1));
					params.put("ID", UUIDGener.getUUID());
					DBSql.update("INSERT INTO APP_ACT_KMS_XP_CATEGORY_CARDS (ID,CATEGORYNAME,CARDID,ORDERINDEX ) VALUES (:ID,:CATEGORYNAME,:CARDID,:ORDERINDEX) ", params);
				}
			}
		}
		return ro.toString();
	}

	/**
	 * Deletes one category-card row by its row ID, not by card id.
	 */
	public String deleteXpageFastCard(String id) {
		ResponseObject ro = ResponseObject.newOkResponse();
		Map<String, Object> params = new HashMap<>();
		params.put("ID", id);
		DBSql.update("DELETE FROM  APP_ACT_KMS_XP_CATEGORY_CARDS WHERE ID = :ID ", params);
		return ro.toString();
	}

	/**
	 * data is a JSON array of {ID, ORDERINDEX}, and each element updates one row. ORDERINDEX is
	 * bound as a string.
	 */
	public String saveFastCardOrder(String data) {
		ResponseObject ro = ResponseObject.newOkResponse();
		if (UtilString.isNotEmpty(data)) {
			JSONArray dataArr = JSONArray.parseArray(data);
			for (int i = 0; i < dataArr.size(); i++) {
				Map<String, Object> params = new HashMap<>();
				params.put("ID", dataArr.getJSONObject(i).getString("ID"));
				params.put("ORDERINDEX", dataArr.getJSONObject(i).getString("ORDERINDEX"));
				DBSql.update("UPDATE APP_ACT_KMS_XP_CATEGORY_CARDS SET ORDERINDEX=:ORDERINDEX WHERE ID=:ID", params);
			}
		}
		return ro.toString();
	}

	/**
	 * Renders the card-tree page shell; its data comes from getCardTreeData.
	 */
	public String getCardTree() {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "kms.cardtree.htm", macroLibraries);
	}

	/**
	 * For type "dimension", returns the child dimensions of pid and, when allowed, the cards filed
	 * directly under pid. Any other type returns an empty array. Every dimension node is collapsed
	 * and has no checkbox. A dimension is listed only when it has visible children or the user has
	 * permission on it.
	 */
	public String getCardTreeData(String type, String pid, String hasPerm) {
		JSONArray cardTree = new JSONArray();
		boolean isKnwlMgr = KMSUtil.isKnwlManager(this.getContext().getUID());
		DimensionService dimensionService = new DimensionService();
		CardService cardService = new CardService();
		if ("dimension".equals(type)) {
			List<DimensionModel> dimensionModels = dimensionService.queryTreeAccessDimensionsByParentId(pid, this.getContext().getUID(), isKnwlMgr);
			dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);
			for (DimensionModel dimensionModel : dimensionModels) {
				JSONObject dimensionJO = new JSONObject();
				dimensionJO.put("type", "dimension");
				dimensionJO.put("id", dimensionModel.getId());
				dimensionJO.put("showType", dimensionModel.getShowType());
				if (!UtilString.isEmpty(dimensionModel.getParentId())) {
					dimensionJO.put("pid", dimensionModel.getParentId());
				}

				dimensionJO.put("name", dimensionModel.getDimensionName());
				dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
				dimensionJO.put("open", false);
				dimensionJO.put("nocheck", true);
				// 既无子节点又无权限的要素不展现
				if (dimensionService.isExistChildForQueryTreeAccessDimensionsByParentId(dimensionModel.getId(), this.getContext().getUID(), isKnwlMgr) || dimensionModel.isHasPerm()) {
					if (dimensionModel.getShowType() == 2) {// 普通要素-显示为维度
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
							dimensionJO.put("iconFont", UtilSerialize.parseObject("{'code':'&#" + 59208 + ";','color':'green'}"));
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
							dimensionJO.put("iconFont", UtilSerialize.parseObject("{'code':'&#" + 59208 + ";','color':'gray'}"));
						}
					} else if (dimensionModel.getShowType() == 1) {// 知识类型-显示为维度
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
							dimensionJO.put("iconFont", UtilSerialize.parseObject("{'code':'&#" + 59208 + ";','color':'green'}"));
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
							dimensionJO.put("iconFont", UtilSerialize.parseObject("{'code':'&#" + 59208 + ";','color':'gray'}"));
						}
					} else if (dimensionModel.getShowType() == 0) {// 元要素显示为标签
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeHotspot");
						} else {
							dimensionJO.put("iconCls", "treeHotspot-noPerm");
						}
					}
					cardTree.add(dimensionJO);
				}
			}

			// Cards are added only for a non-empty pid, a caller-supplied hasPerm of "true", and a
			// user who is a manager or can access pid.
			if (UtilString.isNotEmpty(pid) && "true".equals(hasPerm) && (isKnwlMgr || KMSUtil.canAccessDimension(pid, this.getContext().getUID()))) {
				List<CardModel> cardModels = cardService.queryCardsByDimensionId(pid);
				for (CardModel cardModel : cardModels) {
					JSONObject cardModelO = new JSONObject();
					cardModelO.put("type", "card");
					cardModelO.put("id", cardModel.getId());
					cardModelO.put("name", cardModel.getCardName());
					cardModelO.put("pid", pid);
					cardModelO.put("iconFont", UtilSerialize.parseObject("{'code':'&#" + 59009 + ";','color':'green'}"));
					cardTree.add(cardModelO);
				}
			}
		} else if ("card".equals(type)) {

		}
		return cardTree.toString();
	}

	/**
	 * JSON wrapper around getFastCard, with the list under "data".
	 */
	public String loadFastCard(String categoryName, String publishTimeFormat) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray data = getFastCard(categoryName, publishTimeFormat);
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * 根据模型ID查询有效属性及其取值
	 *
	 * @param uuid
	 * @return
	 */
	public Map<String, JSONObject> queryRepositoryAttributeById(String uuid) {
		// Maps each attribute key to a JSON description of the repository model's stored value:
		// ref, type, attrId, attrTitle, display text and a value array. uuid must name a model in
		// PALRepositoryCache, because the model is used without a null check. Only properties
		// whose id matches a valid attribute marked for use are included. Relation and
		// organisation attributes take their text from relation records instead of the stored
		// value.
		Map<String, JSONObject> result = new HashMap<>();
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		// The attributes are those valid and in use for the model's workspace and method. When
		// there are none, the result is an empty map.
		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(plModel.getWsId(), plModel.getMethodId());
		if (methodAttrModels != null && methodAttrModels.size() > 0) {
			Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
			Map<String, Integer> sortAttrMap = new HashMap<>();
			if (methodAttrModels != null) {
				int sort = 0;
				for (PALMethodAttributeModel attr : methodAttrModels) {
					attributeModelMap.put(attr.getKey(), attr);
					String key = attr.getKey();
					sort++;
					sortAttrMap.put(key, sort);
				}
			}
			List<PALRepositoryPropertyModel> propertys = PALRepositoryPropertyCache.getPropertyByPlId(plModel.getId());
			for (PALRepositoryPropertyModel property : propertys) {
				String id = property.getPropertyId();
				// Properties with no matching attribute, or with an attribute whose use flag is
				// off, are left out of the result.
				if (attributeModelMap.containsKey(id) && attributeModelMap.get(id).getUse()) {
					PALMethodAttributeModel attributeModel = attributeModelMap.get(id);
					JSONObject attrObj = new JSONObject();
					attrObj.put("ref", attributeModel.getRef());
					attrObj.put("type", attributeModel.getType());
					attrObj.put("attrId", attributeModel.getKey());
					attrObj.put("attrTitle", attributeModel.getNewTitle());
					attrObj.put("text", "");
					attrObj.put("value", new JSONArray());
					String inputValue = property.getPropertyValue();
					// For a relation attribute, the stored value is replaced by the names of the
					// related files or shapes, joined with commas.
					if ("relation".equals(attributeModel.getType())) {
						List<String> inputValueList = new ArrayList<>();
						List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
						if (list != null && list.size() > 0) {
							Set<String> tempStrs = new HashSet<>();
							List<DesignerShapeRelationModel> tempList = new ArrayList<>();
							for (int i = 0; i < list.size(); i++) {
								DesignerShapeRelationModel model = list.get(i);
								// Relations with the same file, shape, attribute, related file and
								// related shape ids are kept once, in their first-seen order.
								String str = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId() + model.getRelationShapeId();
								if (!tempStrs.contains(str)) {
									tempList.add(model);
									tempStrs.add(str);
								}
							}
							list = tempList;
							for (int i = 0; i < list.size(); i++) {
								DesignerShapeRelationModel model = list.get(i);
								JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
								// The attribute's ref JSON selects file or shape relations; a
								// missing "type" means shape.
								String relationTyp = refObj.containsKey("type") ? refObj.getString("type") : "shape";
								if ("file".equals(relationTyp)) {
									// For a file relation, only related ids of at least 36
									// characters are looked up. From that file's versions, the
									// first one in use supplies the name.
									if (model.getRelationFileId().length() >= 36) {
										List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(plModel.getWsId(), model.getRelationFileId());
										for (PALRepositoryModel model2 : list2) {
											if (model2.isUse()) {
												inputValueList.add(model2.getName());
												JSONObject tmp = new JSONObject();
												tmp.put("fileId", model2.getId());
												tmp.put("name", model2.getName());
												tmp.put("isFile", true);
												attrObj.getJSONArray("value").add(tmp);
												break;
											}
										}
									}
								} else {
									inputValueList.add(model.getRelationShapeText());
									JSONObject tmp = new JSONObject();
									tmp.put("fileId", model.getRelationFileId());
									tmp.put("shapeId", model.getRelationShapeId());
									tmp.put("name", model.getRelationShapeText());
									tmp.put("isFile", false);
									attrObj.getJSONArray("value").add(tmp);
								}
							}
						}
						// Ant's join puts the separator only between elements, so ["A","B"]
						// becomes "A,B" and an empty list becomes "".
						inputValue = StringUtils.join(inputValueList, ",");
					}
					// For an organisation attribute, names are grouped in this order: departments,
					// positions, roles, users. Each group is comma-joined.
					if ("awsorg".equals(attributeModel.getType())) {
						List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
						List<String> deptValList = new ArrayList<>();
						List<String> positionValList = new ArrayList<>();
						List<String> roleValList = new ArrayList<>();
						List<String> userValList = new ArrayList<>();
						if (list != null && list.size() > 0) {
							Set<String> filter = new HashSet<>();
							// Sorting by relation id makes the order of names the same on every
							// call.
							list.sort((m1, m2) -> {
								return m1.getId().compareTo(m2.getId());
							});
							for (DesignerShapeRelationModel model : list) {
								// Only relations whose related file id and shape id both equal
								// this constant are read; their shape text holds a JSON object
								// with type and id.
								if ("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
									JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
									boolean flag = false;
									if ("department".equals(object.getString("type"))) {
										DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
										// One filter set covers all four types, so an id already
										// seen under one type is not added again under another.
										if (dept != null && !filter.contains(dept.getId())) {
											deptValList.add(dept.getName());
											filter.add(dept.getId());
											flag = true;
										}
									}
									if ("position".equals(object.getString("type"))) {
										RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
										if (role != null && !filter.contains(role.getId())) {
											positionValList.add(role.getName());
											filter.add(role.getId());
											flag = true;
										}
									}
									if ("user".equals(object.getString("type"))) {
										UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
										if (user != null && !filter.contains(user.getUID())) {
											userValList.add(user.getUserName());
											filter.add(user.getUID());
											flag = true;
										}
									}
									if ("role".equals(object.getString("type"))) {
										RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
										if (role != null && !filter.contains(role.getId())) {
											roleValList.add(role.getName());
											filter.add(role.getId());
											flag = true;
										}
									}
									// The raw object is added to value only when it resolved to a
									// name not seen before.
									if (flag) {
										attrObj.getJSONArray("value").add(object);
									}
								}
							}
						}
						deptValList.addAll(positionValList);
						deptValList.addAll(roleValList);
						deptValList.addAll(userValList);
						inputValue = StringUtils.join(deptValList, ",");
					}
					// Quotes in the text become &apos; and &quot;. An empty or null text is stored
					// as it is, and in both cases the attribute is still put into the result.
					if (UtilString.isNotEmpty(inputValue)) {
						inputValue = inputValue.replaceAll("'", "&apos;");
						inputValue = inputValue.replaceAll("\"", "&quot;");
						attrObj.put("text", inputValue);
						result.put(attributeModel.getKey(), attrObj);
					} else {
						attrObj.put("text", inputValue);
						result.put(attributeModel.getKey(), attrObj);
					}
				}
			}
		}
		return result;
	}

}
