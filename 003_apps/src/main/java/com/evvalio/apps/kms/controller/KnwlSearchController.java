package com.evvalio.apps.kms.controller;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.web.KnwlCenterWeb;
import com.evvalio.apps.kms.web.KnwlSearchWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;

/**
 * Every handler builds a new KnwlSearchWeb from the caller's UserContext and returns its string
 * unchanged. No search state is kept on the controller between requests.
 */
@Controller
public class KnwlSearchController {
	
    /**
     * 知识搜索首页
     * @param uc
     * @param sortIndx
     * @return
     */
	@Mapping("com.evvalio.apps.kms_knwl_search")
	public  String getKnwlMgrHome(UserContext uc,String searchType,String sortIndx){
		    KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		    return knwlSearchWeb.getKnwlSearchHome(searchType,sortIndx);
	} 
	
	/**
	 * 获取搜索维度树，不含叶子节点
	 * @param parentId
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_search_attr_dimension_tree_json")
	public  String getAttrSearchDimensionTreeJson(UserContext uc,final String parentId){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		// The manager flag is worked out here from the caller's UID and passed along, so the tree
		// can differ between knowledge managers and other users.
		return knwlSearchWeb.getAttrSearchDimensionTreeJson(parentId,KMSUtil.isKnwlManager(uc.getUID()));
	}
	
	/**
	 * 获取搜索维度树，含叶子节点
	 * @param uc
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_search_attr_dimension_tree_all_json")
	public  String getAttrSearchDimensionTreeAllJson(UserContext uc){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		return knwlSearchWeb.getAttrSearchDimensionTreeAllJson();
	}
	
	/**
	 * 获取模型属性列表JOSN
	 * @param uc
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_search_schema_attr_list_json")
	public  String getSchemaAttrListJson(UserContext uc){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		return knwlSearchWeb.getSchemaAttr();
	}
	
	/**
	 * 根据搜索条件匹配卡片列表
	 * @param uc
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_attr_search_dosearch")
	public  String attrSearchCard(UserContext uc,int curPage,int rowsPerPage,String sortIndx,
			String sortDir,String searchDimensionIds,String schemaMetaData,
			String cardName,String publishUser,String publishTime,String tags,
			String lastPublishId,String searchType,String departId){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		System.out.println("departId>>>>>>>>>>>"+departId);
			// The arguments go in as cardName, publishTime, publishUser, which is not this
			// method's own parameter order. Match them to the KnwlSearchWeb.attrSearchCard
			// signature, not to the list above.
			return knwlSearchWeb.attrSearchCard(curPage, rowsPerPage, sortIndx, 
					sortDir, searchDimensionIds, schemaMetaData, cardName, publishTime, 
					publishUser, tags, lastPublishId, searchType,departId);
	}
	
	/**
	 * 获取部门列表
	 * @param uc
	 * @param curPage
	 * @param rowsPerPage
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_search_getdeptment_list_json")
	public String getDeptmentList(UserContext uc,int curPage,int rowsPerPage,String searchText,String docTypes,String searchType){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		return knwlSearchWeb.getDeptmentList(curPage, rowsPerPage, searchText, docTypes, searchType);
	}
	
	/**
	 * 获取用户列表
	 * @param uc
	 * @param curPage
	 * @param rowsPerPage
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_search_getuser_list_json")
	public String getUserList(UserContext uc,int curPage,int rowsPerPage,String searchText,String docTypes,String searchType){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		return knwlSearchWeb.getUserList(curPage, rowsPerPage, searchText, docTypes, searchType);
	}
	
	/**
	 * PC版全文检索搜索列表
	 * @param uc
	 * @param curPage
	 * @param rowsPerPage
	 * @param searchText
	 * @param docTypes
	 * @param searchType
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_fullsearch_list_json")
	public String fullSearch(UserContext uc,int curPage,int rowsPerPage,String searchText,String docTypes,String searchType){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		return knwlSearchWeb.fullSearch(curPage, rowsPerPage, searchText, docTypes, searchType);
	}
	
	/**
	 * 移动版全文检索搜索列表，搜索类型取自应用参数
	 * @param uc
	 * @param curPage
	 * @param rowsPerPage
	 * @param searchText
	 * @param docTypes
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_fullsearch_list_json_mobile")
	public String fullSearch(UserContext uc,int curPage,int rowsPerPage,String searchText,String docTypes){
		// This overload has no searchType parameter, which is how Java tells it apart from the PC
		// fullSearch. The two are reached through different mapping names.
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		// The search type comes from the "searchType" property of the com.evvalio.apps.kms app,
		// not from the request, so mobile clients cannot choose it. Whatever getProperty returns,
		// even when the property is unset, is forwarded as is.
		String searchType = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "searchType");
		return knwlSearchWeb.fullSearch(curPage, rowsPerPage, searchText, docTypes, searchType);
	}
	
	/**
	 * 查询用户JSON
	 * @param uc
	 * @param term
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_memberlist")
	public String getApplicationManagementDeploy(UserContext uc, String term) {
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		// This calls the single-argument getUserList, which takes only term and no paging, unlike
		// the handler behind kms_knwl_search_getuser_list_json.
		return knwlSearchWeb.getUserList(term);
	}
	
	/**
	 * 文件预览
	 * @param uc
	 * @param fileId
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_filePreview")
	public String filePreview(UserContext uc,String fileId){
		KnwlSearchWeb knwlSearchWeb=new KnwlSearchWeb(uc);
		// The same UserContext is passed twice, once to the constructor and again as the first
		// argument of filePreview.
		return knwlSearchWeb.filePreview(uc, fileId);
	}
	
	//ES搜索页面  q:查询条件
	@Mapping(value = "com.evvalio.apps.kms_es_search")
	public String openEsSearchPage(UserContext me, String q) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.openEsSearchPage(q);
	}
	
	/**
	 * XPages-卡片查询器-获取卡片列表
	 * @param showIndex 每行显示卡片个数
	 * @param showStyle 卡片排版样式 1为综合排列、2为分页排列
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpages")
	public String kmsXPages(UserContext me,String showIndex,String showStyle) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.kmsXPages(showIndex,showStyle);
	}
	
	/**
	 * 获取热点卡片列表
	 * @param sortIndx 排序指标
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_querycardtoplist")
	public String queryCardTopList(UserContext me,String sortIndx) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.queryCardTopList(sortIndx);
	}
	
	/**
	 * PC端-热点卡片排行榜首页
	 * @param sortIndx 排序指标	热度：hot 点赞数：zan 收藏数：shoucang 浏览量：view 分享数：share
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_querycardtoplistpage")
	public String queryCardTopPage(UserContext me,String sortIndx) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.queryCardTopPage(sortIndx);
	}
	
	/**
	 * XPage-其他卡片切换-无需传入分类，通过目录显示卡片
	 * @param rootDirectoryId 根目录的ID
	 * @param showType 展示方式，1为列表显示，2为每行显示多个
	 * @param showIndex  每行显示卡片个数
	 * @param ifShowDirectory 是否在左侧显示目录树 0为不显示 1为显示 默认为0
	 * @param sortIndx 排序指标	热度：hot 点赞数：zan 收藏数：shoucang 浏览量：view 分享数：share
	 * @param showStyle 展示样式，1为飞图卡片方式，2为飞图文章方式
	 * @param publishTimeFormat 时间显示格式， 1为显示YYYY-MM-DD HH:MM:SS  2为YY-MM-DD
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_opencardbydirctory")
	public String openCardbyDirctory(UserContext me,String rootDirectoryId,String showType,String showIndex,String ifShowDirectory,String sortIndx,String showStyle,String publishTimeFormat) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		// All display options stay strings. The numeric codes documented above, such as "1" or
		// "2", are read in KnwlSearchWeb, so nothing here checks their range or applies the
		// default for ifShowDirectory.
		return web.openCardByDirctory(rootDirectoryId,showType,showIndex,ifShowDirectory,sortIndx,showStyle,publishTimeFormat);
	}
	
	/**
	 * XPage-其他卡片切换-通过目录显示卡片列表
	 * @param directoryId 目录id
	 * @param sortIndx 排序指标	热度：hot 点赞数：zan 收藏数：shoucang 浏览量：view 分享数：share
	 * @param hasPerm 过滤权限 0 不过滤 1过滤 默认为0
	 * @param publishTimeFormat 时间显示格式， 1为显示YYYY-MM-DD HH:MM:SS  2为YY-MM-DD
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_getcardbydirctory")
	public String getCardByDirctory(UserContext me,String directoryId,String sortIndx,String hasPerm,String publishTimeFormat) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		// hasPerm is passed through as received. The documented default of 0 is not applied in
		// this method.
		return web.getCardByDirctory(directoryId,sortIndx,hasPerm,publishTimeFormat);
	}
	
	/**
	 * XPage-获取卡片快捷工具类型
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_getxpagecategory")
	public String getXpageCategory(UserContext me) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.getXpageCategory();
	}
	
	/**
	 * XPage-保存卡片快捷工具分类
	 * @param categoryName
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_savexpagecategory")
	public String saveXpageCategory(UserContext me,String categoryName) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.saveXpageCategory(categoryName);
	}
	
	/**
	 * XPage-获取卡片列表(带分类、快捷操作、分页查询）
	 * @param category 分类名称
	 * @param showType 展示方式，1为列表显示，2为每行显示多个
	 * @param showIndex 每行显示卡片个数
	 * @param showStyle 展示样式，1为飞图卡片方式，2为飞图文章方式
	 * @param publishTimeFormat 时间显示格式， 1为显示YYYY-MM-DD HH:MM:SS  2为YY-MM-DD
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_openfastcard")
	public String openFastCard(UserContext me,String category,String showType,String showIndex,String showStyle,String publishTimeFormat) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.openFastCard(category,showType,showIndex,showStyle,publishTimeFormat);
	}
	
	/**
	 * XPage-添加卡片列表
	 * @param categoryName 分类名称
	 * @param cardIds 卡片ID
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_savexpagefastcard")
	public String saveXpageFastCard(UserContext me,String categoryName,String cardIds) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.saveXpageFastCard(categoryName,cardIds);
	}
	
	/**
	 * XPage-删除保存的卡片
	 * @param id 卡片存储表的id
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_deletexpagefastcard")
	public String deleteXpageFastCard(UserContext me,String id) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.deleteXpageFastCard(id);
	}
	
	/**
	 * XPage-滚动体快捷显示-获取卡片列表
	 * @param categoryName 分类名称
	 * @param publishTimeFormat 时间显示格式， 1为显示YYYY-MM-DD HH:MM:SS  2为YY-MM-DD
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_loadfastcard")
	public String loadFastCard(UserContext me,String categoryName,String publishTimeFormat) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.loadFastCard(categoryName,publishTimeFormat);
	}
	
	/**
	 * XPage-保存仪表盘收藏卡片/文章的排序
	 * @param data 存储表的ID集合（使用|隔开）
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_savefastcardorder")
	public String saveFastCardOrder(UserContext me,String data) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		// data reaches KnwlSearchWeb as one string of ids separated by |. Splitting and checking
		// them happen there.
		return web.saveFastCardOrder(data);
	}
	
	/**
	 * XPage-卡片导航-其他卡片切换-获取目录树
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_getcardtree")
	public String getCardTree(UserContext me) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.getCardTree();
	}
	
	/**
	 * XPage-卡片导航-其他卡片切换-初始化加载树数据
	 * @param type 树类型，
	 * 直接发布_1
	 * 指定部门可见_2
	 * 指定部门内可见_3
	 * 仅自己可见_4
	 * 结构树根节点（仅后台管理用）_5
	 * @param pid 父类Id
	 * @param hasPerm 过滤权限 0 不过滤 1过滤 默认为0
	 * @return
	 */
	@Mapping(value = "com.evvalio.apps.kms_xpage_getcardtreedata")
	public String getCardTreeData(UserContext me,String type,String pid,String hasPerm) {
		KnwlSearchWeb web = new KnwlSearchWeb(me);
		return web.getCardTreeData(type,pid,hasPerm);
	}

	/**
	 * 知识中心-浏览卡片（卡片的accessURL、通知和举报的链接）
	 */
	@Mapping(value = "com.evvalio.apps.kms_knwl_center_browse_card_page")
	public String openBrowseCardPage(UserContext me, String dimensionId, String cardId, boolean isPage) {
		KnwlCenterWeb web = new KnwlCenterWeb(me);
		return web.openBrowseCardPage(dimensionId, cardId, isPage);
	}

	/**
	 * 知识中心-浏览器预览表单文件
	 */
	@Mapping(value = "com.evvalio.apps.kms_knwl_browser_preview_form")
	public String browserPreviewForm(UserContext me, String fileId) {
		KnwlCenterWeb web = new KnwlCenterWeb(me);
		return web.browserPreviewForm(fileId);
	}
}
