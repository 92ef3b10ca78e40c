/*
 * Maps each named XPages action to a handler that builds a new XPagesWeb for the caller's
 * UserContext and returns the string that object produces. The controller has no fields, so these
 * handlers share no state. All page, template, cw, resource and quick-link logic lives in
 * XPagesWeb. Most handlers forward the whole RequestParams. The access-list, register-app, dw and
 * quick-link handlers instead take individual arguments, and the quick-link ones also pass the
 * UserContext again as the first argument of the XPagesWeb call.
 */
package com.evvalio.apps.addons.xpages;

import com.evvalio.apps.addons.xpages.web.XPagesWeb;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class XPagesController {

	/**
	 * Renders the home page through getHome from the user context alone. The same getHome call
	 * backs XPagesAddOns.mainPage, which builds its XPagesWeb without a context.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_home_page")
	public String XPagesHomePage(UserContext me, RequestParams params){
		
		XPagesWeb web = new XPagesWeb(me);

		 return web.getHome();
	}
				
	
	/**
	 * The design page and its content page are separate actions. Each forwards the full request
	 * parameters to its own XPagesWeb method.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_template_design_page")
	public String templateDesignPage(UserContext me, RequestParams params){
		
		XPagesWeb web = new XPagesWeb(me);

		 return web.templateDesignPage(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_template_design_content_page")
	public String templateDesignContentPage(UserContext me, RequestParams params) {
		
		XPagesWeb web = new XPagesWeb(me);

		 return web.templateDesignContentPage(params);
	}
	
	/**
	 * This action and the preview action below both call templatePreviewPage and differ only in
	 * the flag string, which is "0" here and "1" for the preview.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_home")
	public String xpagesHome(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.templatePreviewPage(params, "0");
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_template_preview_page")
	public String templatePreviewPage(UserContext me, RequestParams params) {
		
		XPagesWeb web = new XPagesWeb(me);
		return web.templatePreviewPage(params, "1");
	}
	
	/**
	 * Each template action from here down to deleteTemplate forwards RequestParams unchanged to
	 * the XPagesWeb method of the same name.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_get_template_by_category")
	public String getTemplateByCategory(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getTemplateByCategory(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_template_category")
	public String getTemplateCategory(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getTemplateCategory(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_search_template")
	public String searchTemplate(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.searchTemplate(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_template_info")
	public String getTemplateInfo(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getTemplateInfo(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_create_and_import_template")
	public String createAndImportTemplate(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.createAndImportTemplate(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_update_template")
	public String updateTemplate(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.updateTemplate(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_delete_template")
	public String deleteTemplate(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.deleteTemplate(params);
	}
	
	/**
	 * Binds sid and id as separate arguments instead of RequestParams. getAcList receives the user
	 * context and id.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_get_template_aclist")
	public String getShareAcList(UserContext me, String sid, String id) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getAcList(me, id);
	}
	
	/**
	 * The cw actions from here through updateCwSize forward RequestParams to the same-named
	 * XPagesWeb methods. saveCw also binds sid.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_save_cw")
	public String saveCw(UserContext me, String sid, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.saveCw(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_update_cw")
	public String updateCw(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.updateCw(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_parent_cw")
	public String getParentCw(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getParentCw(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_cw_by_id")
	public String getCwById(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getCwById(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_delete_cw")
	public String deleteCw(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.deleteCw(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_save_cw_sort")
	public String saveCwSort(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.saveCwSort(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_update_cw_size")
	public String updateCwSize(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.updateCwSize(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_test_page")
	public String testPage(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.testPage(params);
	}
	
	/**
	 * These two actions look alike but call different methods, loadRegisterApps and
	 * getRegisterApps. Neither call receives sid.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_load_register_apps")
	public String loadRegisterApps(UserContext ctx, String sid) {
		XPagesWeb web = new XPagesWeb(ctx);
		
		return web.loadRegisterApps();
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_register_app")
	public String getRegisterApp(UserContext ctx, String sid) {
		XPagesWeb web = new XPagesWeb(ctx);
		
		return web.getRegisterApps();
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_loading_page")
	public String loadingPage(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.loadingPage(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_update_categoryname")
	public String updateCategoryName(UserContext me, RequestParams params) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.updateCategoryName(params);
	}
	
	/**
	 * The res actions mirror the template actions one for one: by category, category list, search,
	 * info, create-and-import, update and delete, each forwarding RequestParams.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_get_res_by_category")
	public String getResByCategory(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getResByCategory(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_res_category")
	public String getResCategory(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getResCategory(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_search_res")
	public String searchRes(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.searchRes(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_get_res_info")
	public String getResInfo(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getResInfo(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_create_and_import_res")
	public String createAndImportRes(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.createAndImportRes(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_update_res")
	public String updateRes(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.updateRes(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_delete_res")
	public String deleteRes(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.deleteRes(params);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_res")
	public String xpagesRes(UserContext me, RequestParams params){
		XPagesWeb web = new XPagesWeb(me);
		
		return web.xpagesRes(params);
	}
	
	/**
	 * Takes a single option string and passes it to getDWxpageInfo. The context reaches XPagesWeb
	 * only through the constructor.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_dw")
	public String getDWxpageInfo(UserContext me, String option) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getDWxpageInfo(option);
	}
	
	/* start 快速链接 */
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_get_groupkey")
	public String getLinkGroupNames(UserContext me) {
		// Quick-link actions run from here to saveLinkquicklyFunctionSort. They bind groupKey and
		// the other values as separate string arguments.
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getLinkGroupNames(me);
	}
	
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_get_groupId")
	public String getGroupId(UserContext me,String groupKey) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getGroupId(me,groupKey);
	}
	/**
	 * linkId and groupKey travel together into addLinkFunctionPage, so both must be supplied by
	 * the caller.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_addfunc")
	public String addLinkFunctionPage(UserContext me, String linkId,String groupKey) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.addLinkFunctionPage(me, linkId, groupKey);
	}
	//保存一个快速链接设置数据
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_saveconfig")
	public String saveLinkGroupData(UserContext me, String groupKey,String viewType,String isAllowAdd) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.saveLinkGroupData(me, groupKey,viewType,isAllowAdd);
	}
	/**
	 * Takes the same three strings, groupKey, viewType and isAllowAdd, that saveLinkGroupData
	 * receives, and renders the page from them.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_link_quickly")
	public String linkQuicklyPage(UserContext me, String groupKey,String viewType,String isAllowAdd) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.linkQuicklyPage(me, groupKey,viewType,isAllowAdd);
	}
	/**
	 * Access list for a resource given by resourceId and resourceType, with the user context
	 * passed explicitly.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_linkgroup_aclist")
	public String getLinkgroupAClist(UserContext me, String resourceId,String resourceType) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.getLinkgroupAClist(me, resourceId, resourceType);
	}
	//保存一个快速链接
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_savefunc")
	public String saveLinkFunctionData(UserContext me, String linkId,String navId,String groupKey,String linkName,String linkUrl,String linkTarget,String linkType,String linkIconUrl) {
		// All eight link values are plain strings passed by position. Reordering them here or in
		// XPagesWeb.saveLinkFunctionData would still compile but would silently swap fields.
		XPagesWeb web = new XPagesWeb(me);
		
		return web.saveLinkFunctionData(me, linkId,navId,groupKey,linkName,linkUrl,linkTarget,linkType,linkIconUrl);
	}
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_deletefunc")
	public String deleteLinkquicklyFunction(UserContext me, String linkId,String groupKey) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.deleteLinkquicklyFunction(me, linkId,groupKey);
	}
	
	/**
	 * itemArr arrives as one string, so any splitting or parsing of the sort order happens inside
	 * XPagesWeb.
	 */
	@Mapping("com.evvalio.apps.addons.xpages_linkquickly_sort_save")
	public String saveLinkquicklyFunctionSort(UserContext me, String itemArr,String groupKey) {
		XPagesWeb web = new XPagesWeb(me);
		
		return web.saveLinkquicklyFunctionSort(me, itemArr,groupKey);
	}
	
	/* end 快速链接 */
}
