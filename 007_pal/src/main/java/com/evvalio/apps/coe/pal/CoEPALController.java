/*
 * Routes each named platform command for the PAL workspace, repository tree, diagram designer,
 * method management, output report, publishing and backup screens to a helper object. Each handler
 * builds that helper from the caller's UserContext and usually returns the helper's string result
 * unchanged. The class has no fields, so handlers share state only through the singletons they
 * reach: the repository cache, the relation-shape cache manager and the repository query API
 * manager. A few handlers do their own work: the main page fills a template map, the designer
 * message and realtime handlers broadcast edits before updating shape relations, and the three
 * publish-save handlers turn a JSON array into form grid rows. Numeric values that arrive as
 * strings are parsed with Integer.parseInt, so a blank or non-numeric value throws
 * NumberFormatException.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.pal.backup.web.CoEPALBackupWeb;
import com.evvalio.apps.coe.pal.pal.home.web.PalHomeWeb;
import com.evvalio.apps.coe.pal.pal.manage.method.PalManageWeb;
import com.evvalio.apps.coe.pal.pal.output.OutPutReportWeb;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.web.CoeRealtimeWeb;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerRelationShapeCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.web.DesignerRelationShapeWeb;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessListWeb;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.enums.WsOrgTypeEnum;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.CoeWorkSpaceWeb;
import com.evvalio.apps.coe.pal.teamwork.web.ProcessPublishWeb;
import com.evvalio.apps.coe.pal.teamwork.web.TeamWorkManagerWeb;
import com.evvalio.bpms.bpmn.modeler.ProcessBPMNDesignerController;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * PAL主控
 * 
 *
 */
@Controller
public class CoEPALController {

	/**
	 * Builds the workspace main page. It loads the workspace model for wsuuid, copies its name,
	 * description and organisation-type fields into a macro map, adds a visibility style that
	 * depends on home access, and merges the map into pal.main.html. The model is dereferenced
	 * with no null check, so wsuuid must name a workspace that getInstance can return.
	 */
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_main_page")
	public String COEPALMAIN(UserContext me, String wsuuid) {

		// The keys placed in this map are the names handed to HtmlPageTemplate.merge. They have to
		// match the names that pal.main.html refers to, so renaming a key here means changing the
		// template as well.
		Map<String, Object> macroLibraries = new HashMap<>();

		// 获取CoEPAL的环境信息等
		CoeWorkSpaceModel model = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstance(wsuuid);

		macroLibraries.put("sid", me.getSessionId()); // 系统sid
		macroLibraries.put("wsuuid", wsuuid); // 所选工作空间ID
		macroLibraries.put("wsName", model.getWsName()); // 所选工作空间
		macroLibraries.put("desc", model.getWsDesc()); // 所选工作空间描述信息
		// WsOrgTypeEnum.getObject is called twice with the same org type, once for each key. Each
		// call returns an object from which one entry is read by name.
		macroLibraries.put("orgTypeName", WsOrgTypeEnum.getObject(model.getWsOrgType()).get("orgTypeName"));
		macroLibraries.put("orgTypeImg", WsOrgTypeEnum.getObject(model.getWsOrgType()).get("orgTypeImg"));
		// The numeric workspace type is turned into one of three fixed labels. A value of 0 gives
		// the first label and 1 gives the second. Any other value, for example 2 or -1, falls
		// through to the third label.
		int tcType = model.getWsTctype();
		if (tcType == 0) {
			macroLibraries.put("tcType", "二分法");
		} else if (tcType == 1) {
			macroLibraries.put("tcType", "三分法");
		} else {
			macroLibraries.put("tcType", "自定义");
		}

		// Home access is checked through a CoeWorkSpaceWeb built for the same caller and wsuuid.
		// The boolean result only controls the style attribute written next.
		CoeWorkSpaceWeb web = new CoeWorkSpaceWeb(me);
		boolean b = web.getAccessHome(wsuuid);
		// visitAccess starts as an inline style that hides the element. It is replaced by the
		// empty string only when getAccessHome returned true. A user without access therefore gets
		// display:none, and a user with access gets no style at all.
		macroLibraries.put("visitAccess", "style=\"display:none\"");
		if (b) {
			macroLibraries.put("visitAccess", "");
		}
		// The template is looked up under the app id com.evvalio.apps.coe.pal. The merged HTML
		// string becomes the response body.
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.main.html", macroLibraries);
	}

	/**
	 * The home page for workspace wsid is produced entirely by PalHomeWeb.getHomeHtml, using a
	 * helper built for the current user.
	 */
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_home_page")
	public String COEPALHOME(UserContext me, String wsid) {
		PalHomeWeb homeWeb = new PalHomeWeb(me);
		return homeWeb.getHomeHtml(wsid);
	}

	/**
	 * wsId, teamId and clazzName are passed unchanged to PalHomeWeb.toAppHome, which decides what
	 * page to return.
	 */
	@Mapping("com.evvalio.apps.coe.pal_app_page")
	public String toCoEPALApp(UserContext me, String wsId, String teamId, String clazzName) {
		PalHomeWeb homeWeb = new PalHomeWeb(me);
		return homeWeb.toAppHome(wsId, teamId, clazzName);
	}


	/**
	 * Returns the repository page for the workspace as built by
	 * CoeProcessLevelWeb.getCoeRepositoryHtml. The helper is constructed with the caller's
	 * context, so any permission handling happens inside it.
	 */
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_page")
	public String COEPALPAL(UserContext me, String wsuuid) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.getCoeRepositoryHtml(wsuuid);
	}

	/**
	 * Opens the search page, passing wsId, plId and palPath through in the same order to
	 * toCoePalPlSearch.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_search_page")
	public String coePalPlSearchPage(UserContext me, String wsId, String plId, String palPath) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.toCoePalPlSearch(wsId, plId, palPath);
	}

	/**
	 * Runs the repository search. All seven filter strings reach coePalPlSearch in the order they
	 * arrive, and no defaults are applied here, so missing filters stay as they were bound.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_search")
	public String coePalPlSearch(UserContext me, String wsId, String plId, String fileType, String fileName,
			String shapeType, String shapeName, String attributes) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.coePalPlSearch(wsId, plId, fileType, fileName, shapeType, shapeName, attributes);
	}

	/**
	 * Exports search results. exportData and exportAttributes are passed as raw strings, and their
	 * format is whatever coePalPlSearchExport parses.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_search_export")
	public String coePalPlSearchExport(UserContext me, String exportData, String exportAttributes) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.coePalPlSearchExport(exportData, exportAttributes);
	}

	/**
	 * Imports search data from a file name and category within a workspace, through
	 * coePalPlSearchImport.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_search_import")
	public String coePalPlSearchImportPage(UserContext me, String wsId, String fileName, String category) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.coePalPlSearchImport(wsId, fileName, category);
	}

	/**
	 * Starts an export of the listed repository ids. The context is passed to coePalPlExport a
	 * second time, in addition to being used to build the helper.
	 */
	@Mapping(value = "com.evvalio.apps.coe.pal_pl_export_handle")
	public String coePalPlExportHandle(UserContext me, String repositoryIds) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.coePalPlExport(me, repositoryIds);
	}

	/**
	 * Returns the export page for a given title, count and dcId. The exportCount is bound as an
	 * int before the call.
	 */
	@Mapping(value = "com.evvalio.apps.coe.pal_pl_export")
	public String coePalPlExport(UserContext me, String exportTitle, int exportCount, String dcId) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.getCoePalPlExport(me, exportTitle, exportCount, dcId);
	}

	/**
	 * Returns the import dialog page, which needs no parameters beyond the caller's context.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_import_page")
	public String coePalPlImportOpen(UserContext me) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.openCoePalPlImport();
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_import")
	public String coePalPlImport(UserContext me, String fileList, String wsId, String teamId, String plCategory,
			String parentId) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		// The argument order differs from the request order. The call sends fileList, wsId,
		// parentId, plCategory, teamId, while the parameters arrive as fileList, wsId, teamId,
		// plCategory, parentId. Keep this mapping intact when editing either signature.
		return fileWeb.handleCoePalPlImport(fileList, wsId, parentId, plCategory, teamId);
	}

	/**
	 * Shows the import result page for the data string produced by the import step.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_import_result")
	public String coePalPlImportResult(UserContext me, String data) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.openCoePalPlImportResult(data);
	}

	/**
	 * Exports the import result held under fileName.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_import_result_export")
	public String CoePalPlImportResultExport(UserContext me, String fileName) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.exportCoePalPlImportResult(fileName);
	}

	/**
	 * Compares two repository versions identified by firstId and secondId. The order is kept, so
	 * swapping the ids swaps the sides of the comparison.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_version_compare")
	public String coePalPlVersionCompare(UserContext me, String firstId, String secondId) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.getCoePalPlVersionCompare(firstId, secondId);
	}

	/**
	 * Returns the method list used by the method management screen, built by PalManageWeb with no
	 * further input.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_data_query")
	public String coePalPlManageMethodData(UserContext me) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageMethodData();
	}

	/**
	 * Saves the description text of one shape within method methodId.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_object_desc_save")
	public String coePalPlManageMethodObjectDescSave(UserContext me, String shapeName, String desc, String methodId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.saveMethodObjectDesc(shapeName, desc, methodId);
	}

	/**
	 * Returns the shape definitions belonging to methodId.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_shape_definition_data_query")
	public String coePalPlManageMainContent(UserContext me, String methodId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageMethodShapeDefinitionData(methodId);
	}

	/**
	 * Returns the extra attribute configuration for a single shape, scoped by workspace and
	 * method.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_shape_more_attr_config_query")
	public String coePalPlManageShapeMoreAttrConfig(UserContext me, String wsId, String methodId, String shapeName) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageShapeMoreAttrConfigData(wsId, methodId, shapeName);
	}

	/**
	 * Returns the extra attribute configuration that applies to files of a method, scoped by
	 * workspace.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_file_more_attr_config_query")
	public String coePalPlManageFileMoreAttrConfig(UserContext me, String wsId, String methodId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageFileMoreAttrConfigData(wsId, methodId);
	}

	/**
	 * Saves extra attribute configuration. type tells the helper whether the data belongs to a
	 * shape or to a file; shapeName is passed as given for either.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_more_attr_config_save")
	public String coePalPlManageMoreAttrConfigSave(UserContext me, String wsId, String methodId, String type,
			String shapeName, String attrData) {
		PalManageWeb web = new PalManageWeb(me);
		return web.saveCoePalPlManageMoreAttrConfig(wsId, methodId, type, shapeName, attrData);
	}

	/**
	 * Returns the link data of the method, from getManageMethodLinkData.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_link_data_query")
	public String coePalManageMethodLink(UserContext me, String methodId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageMethodLinkData(methodId);
	}

	/**
	 * Returns the attribute tree of a method within a workspace.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_tree_data_query")
	public String coePalManageMethodAttrTree(UserContext me, String wsId, String methodId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageMethodAttrTreeData(wsId, methodId);
	}

	/**
	 * Returns the attribute table rows of a method for the given type within a workspace.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_table_data_query")
	public String coePalManageMethodAttrTable(UserContext me, String wsId, String methodId, String type) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getManageMethodAttrTableData(wsId, methodId, type);
	}

	/**
	 * Returns the shape options offered when editing attributes of methodId.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_shape_option_query")
	public String coePalPlManageMainAttrMessage(UserContext me, String methodId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getCoePalPlManageMainAttrMessage(methodId);
	}

	/**
	 * Creates or updates one attribute definition. isCreate chooses between the two on the helper
	 * side. All fifteen values are forwarded after the readonly override below.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_add_or_update_save")
	public String coePalPlManageMainAttrSave(UserContext me, String methodId, boolean isCreate, String key,
			String title, String type, String ref, String value, boolean readonly, String groupPath, boolean isValid,
			String scope, boolean bpmFileShow, boolean bpmShapeShow, String desc, boolean isRequired) {
		PalManageWeb web = new PalManageWeb(me);
		// Attributes of type relation or awsorg are always stored read-only, whatever the client
		// sent. For example, type=relation with readonly=false is saved with readonly=true, while
		// type=text with readonly=false stays editable.
		if ("relation".equals(type) || "awsorg".equals(type)) {
			readonly = true;
		}
		return web.saveCoePalPlManageAttr(methodId, isCreate, key, title, type, ref, value, readonly, groupPath,
				isValid, scope, bpmFileShow, bpmShapeShow, desc, isRequired);
	}

	/**
	 * Updates only the readonly, valid and required flags of the attribute identified by key. No
	 * type-based override is applied here, unlike the full save.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_readonly_and_valid_update")
	public String coePalPlManageMainAttrReadonlyValidSave(UserContext me, String methodId, String key, boolean readonly,
			boolean isValid, boolean isRequired) {
		PalManageWeb web = new PalManageWeb(me);
		return web.saveCoePalPlManageMainAttrReadonlyValid(methodId, key, readonly, isValid, isRequired);
	}

	/**
	 * Toggles whether an attribute is shown on the BPM side. type is passed along to say which
	 * attribute set the key belongs to.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_bpm_show_update")
	public String coePalPlManageMainAttrBpmShowSave(UserContext me, String methodId, String key, boolean bpmShow,
			String type) {
		PalManageWeb web = new PalManageWeb(me);
		return web.saveCoePalPlManageMainAttrBpmShowSave(methodId, key, bpmShow, type);
	}

	/**
	 * Removes attribute attrId from method methodId.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_remove")
	public String removePalPlManageMethodAttr(UserContext me, String methodId, String attrId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.removePalPlManageMethodAttr(methodId, attrId);
	}

	/**
	 * Renames a file or shape attribute and sets its position. orderIndex is bound as an int.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_file_and_shape_update")
	public String coePalPlManageMainFileAndShapeAttrUpdate(UserContext me, String wsId, String methodId, String type,
			String attrId, String newTitle, int orderIndex) {
		PalManageWeb web = new PalManageWeb(me);
		return web.updateCoePalPlManageMainFileAndShapeAttr(wsId, methodId, type, attrId, newTitle, orderIndex);
	}

	/**
	 * Reorders file or shape attributes. attrs carries the new order as a string that the helper
	 * parses.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_method_attr_file_and_shape_sort_update")
	public String coePalPlManageMainFileAndShapeAttrSortUpdate(UserContext me, String wsId, String methodId,
			String type, String attrs) {
		PalManageWeb web = new PalManageWeb(me);
		return web.coePalPlManageMainFileAndShapeAttrSortUpdate(wsId, methodId, type, attrs);
	}

	/**
	 * Returns the stored configuration for one shape id.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_shape_config_query")
	public String coePalPlManageShapeConfigQuery(UserContext me, String wsId, String methodId, String shapeId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getCoePalPlManageShapeConfigByShapeId(wsId, methodId, shapeId);
	}

	/**
	 * Returns the attribute tree used when configuring one shape.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_shape_config_attr_tree_query")
	public String coePalPlManageShapeConfigAttrTreeQuery(UserContext me, String wsId, String methodId, String shapeId) {
		PalManageWeb web = new PalManageWeb(me);
		return web.getCoePalPlManageShapeAttrTreeData(wsId, methodId, shapeId);
	}

	/**
	 * Saves the shape configuration in data for shapeId under the given workspace and method.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_shape_config_save")
	public String coePalPlManageShapeConfigSave(UserContext me, String wsId, String methodId, String shapeId,
			String data) {
		PalManageWeb fileWeb = new PalManageWeb(me);
		return fileWeb.saveCoePalPlManageShapeConfig(wsId, methodId, shapeId, data);
	}

	/**
	 * Returns the portal page of a repository file. ruuid, wsid and type are forwarded in that
	 * order.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_portal_page")
	public String COEPALPLFilePortal(UserContext me, String ruuid, String wsid, String type) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.getPortalHtml(ruuid, wsid, type);
	}

	/**
	 * Marks the file uuid through CoeProcessLevelWeb.mark; the reverse operation is the rmark
	 * command.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_mark")
	public String COEPALPLFileMark(UserContext me, String uuid) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.mark(uuid);
	}

	/**
	 * Undoes a mark on uuid through CoeProcessLevelWeb.rmark.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_rmark")
	public String COEPALPLFileRMark(UserContext me, String uuid) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.rmark(uuid);
	}

	/**
	 * Cancels a correlation held by the repository entry uuid.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_cancelcorrelate")
	public String COEPALPLCancelCorrelate(UserContext me, String uuid) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		return we.COEPALPLCancelCorrelate(uuid);
	}

	/**
	 * Returns the version page of a file, with appId and processVersionId passed through
	 * unchanged.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_version")
	public String COEPALPLFileVersion(UserContext me, String uuid, String appId, String processVersionId) {
		CoeProcessLevelWeb fileWeb = new CoeProcessLevelWeb(me);
		return fileWeb.versionHtml(uuid, appId, processVersionId);
	}

	/**
	 * Checks the resources correlated to uuid and returns the helper's answer as text.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_correlateresource_check")
	public String COEPALPLCorrelateresourceCheck(UserContext me, String uuid) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		return web.correlateResourceCheck(uuid);
	}

	/**
	 * Opens the designer. openType is bound as an int, and the permission strings and openAppType
	 * are forwarded as received.
	 */
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer")
	public String COEPALPLFileDesigner(UserContext me, String uuid, int openType, String teamId, String perms,
			String filePerms, String openAppType) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.getDesignerHtml(uuid, openType, teamId, perms, filePerms, openAppType);
	}

	// 形状文件链接(DesignerVersionUtil)打开该文件的设计器
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_main")
	public String COEPALPLFileDesignerMain(UserContext me, String uuid, String teamId) {
		// Opens the designer with openType 0 and with null perms, filePerms and openAppType.
		// Whatever getDesignerHtml does for those nulls decides the permissions of this entry
		// point.
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.getDesignerHtml(uuid, 0, teamId, null, null, null);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_viewer")
	public String COEPALPLFileDesignerViewer(UserContext me, String uuid, int openType, String teamId, String perms,
			String filePerms, String openAppType, String dockDisplay) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// Uses the longer getDesignerHtml overload with null as the third argument and true as the
		// fourth. Unlike the plain designer entry, it also forwards dockDisplay.
		return designerWeb.getDesignerHtml(uuid, openType, null, true, teamId, perms, filePerms, openAppType,
				dockDisplay);
	}

	// 开放接口外部系统嵌入流程设计器
	@SuppressWarnings({ "unused" })
	@Mapping(value = "com.evvalio.apps.coe.pal_pl_repository_designer_viewer_nosession", session = false, noSessionEvaluate = "无", noSessionReason = "外来人员访问考试")
	public String COEPALPLFileDesignerViewer(String uid, String uuid, String processDefId) {
		// Declared with session=false, so it takes no UserContext. The identity comes only from
		// the uid parameter, which is passed with uuid and processDefId to the repository query
		// manager.
		return PALRepositoryQueryAPIManager.getInstance().openDesignerRepositoryViewer(uid, uuid, processDefId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_viewer_link_perm")
	public String getPalLinkPerm(UserContext me, String uuids, String modelType, String filePerms) {
		// Link permissions for several uuids are computed by TeamWorkManagerWeb rather than the
		// designer helper, based on modelType and filePerms.
		TeamWorkManagerWeb web = new TeamWorkManagerWeb(me);
		return web.getPalLinkPerm(uuids, modelType, filePerms);
	}

	/**
	 * paL获取协同评论列表
	 * 
	 * @param me
	 * @param repositoryId
	 * @param openAppType
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_commentlist")
	public String getPALCommentListByRepositoryId(UserContext me, String repositoryId, String openAppType) {
		// The comment list comes from CoeDesignerWeb.getPALCommentList. openAppType is forwarded
		// as received.
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		return web.getPALCommentList(repositoryId, openAppType);
	}

	/**
	 * paL保存协同评论
	 * 
	 * @param me
	 * @param comment
	 * @param wsId
	 * @param teamId
	 * @param repositoryId
	 * @param pId
	 * @param openAppType
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_comment_save")
	public String savePALComment(UserContext me, String comment, String wsId, String teamId, String repositoryId,
			String pId, String openAppType) {
		// Saves one comment. pId is forwarded with the other ids, so replies and top-level
		// comments travel through the same call.
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		return web.savePALComment(comment, wsId, teamId, repositoryId, pId, openAppType);
	}

	/**
	 * paL打印图
	 * 
	 * @param me
	 * @param id
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_print")
	public String COEPALPrint(UserContext me, String id) {
		// Returns the print view for repository id, built by toPalRepositoryPrint.
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		return web.toPalRepositoryPrint(id);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_open_shape_page")
	public String COEPALPLFileDesignerOpen(UserContext me, String uuid, int openType, String shapeId, String perms,
			String filePerms) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// Passes shapeId in the third argument, where the plain designer call passes teamId, and
		// fixes openAppType to "1".
		return designerWeb.getDesignerHtml(uuid, openType, shapeId, perms, filePerms, "1");
	}

	/**
	 * 修改流程标题
	 * 
	 * @param me
	 * @param params
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_updatetitle")
	public String COEPALPLFileDesignerUpdateTitle(UserContext me, RequestParams params) {
		// Renaming is done in two steps. First a changeTitle realtime event is queued for the
		// diagram uuid; then the stored name is changed through updatePLName, whose result is
		// returned. The event is queued before the rename runs.
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		String uuid = params.get("uuid");
		// A missing title defaults to the empty string, so both the broadcast and the rename
		// receive "" rather than null.
		String title = params.get("title", "");
		CoeRealtimeWeb realtimeWeb = new CoeRealtimeWeb(me);
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("uuid", uuid);
		paramsMap.put("action", "changeTitle");
		// clientId is set to the empty string, both in the outer map and in the embedded message
		// object.
		paramsMap.put("clientId", "");
		JSONObject message = new JSONObject();
		message.put("action", "changeTitle");
		message.put("title", title);
		message.put("clientId", "");
		// messages holds the JSON text of the action object, the same field the designer message
		// handler fills from the client. The outer map also repeats title and adds the session id.
		paramsMap.put("messages", message.toString());
		paramsMap.put("title", title);
		paramsMap.put("sid", me.getSessionId());
		realtimeWeb.addRealtimeEvents(paramsMap);
		return we.updatePLName(uuid, title);
	}

	/**
	 * Returns the template page for the diagram uuid.
	 */
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_template")
	public String COEPALPLFileDesignerTemplate(UserContext me, String uuid) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.getDesignerTemplateHtml(uuid);
	}

	/**
	 * Returns the shape palette for a diagram, filtered by methodId, categories and wsId.
	 */
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shape")
	public String COEPALPLFileDesignerShape(UserContext me, String uuid, String methodId, String categories,
			String wsId) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.getShape(uuid, methodId, categories, wsId);
	}

	/**
	 * Handles a batch of designer messages. Every action except changeTitle is first rebroadcast
	 * as a realtime event, and its shape changes are then applied to relation data. Only a command
	 * action is also applied to the stored diagram; its result becomes the response message. Every
	 * other action gets an OK response with an empty message.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_message")
	public String COEPALPLFileDesignerMessage(UserContext me, RequestParams params) {

		String action = params.get("action");
		String type = params.get("type");
		String uuid = params.get("uuid");
		// ver is read with getInt and no default, so the value for a missing ver is whatever
		// RequestParams supplies.
		int ver = params.getInt("ver");
		String messages = params.get("messages");
		String teamId = params.get("teamId");
		String lockUser = params.get("lockUser");
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);

		// action is dereferenced directly, so a request without action fails here. changeTitle is
		// left out of this branch; the title endpoint queues its own changeTitle event.
		if (!action.equals("changeTitle")) {
			CoeRealtimeWeb realtimeWeb = new CoeRealtimeWeb(me);
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("action", action);
			paramsMap.put("messages", messages);
			// clientId and uuid are read from params again here rather than taken from the locals.
			// The uuid is the same value as the local uuid.
			paramsMap.put("clientId", params.get("clientId"));
			paramsMap.put("uuid", params.get("uuid"));
			paramsMap.put("sid", me.getSessionId());
			realtimeWeb.addRealtimeEvents(paramsMap);

			DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
			// messages must be JSON array text. Each element is expected to carry an action
			// string, and a content value whose shape depends on the action.
			JSONArray jsonArr = JSONArray.parseArray(messages);
			DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
			// The relation-shape cache manager is a singleton, so this flag is shared by the whole
			// process. It is set to false for every batch, before any relation update runs.
			event.setFlag(false);
			// Only a batch with exactly one element can take the update path. That element's
			// content object first has its shape names updated and then its shapes rebound.
			// Example: [{action:update}] triggers both calls, but
			// [{action:update},{action:update}] triggers neither.
			if (jsonArr.size() == 1) {
				JSONObject jsonObj = jsonArr.getJSONObject(0);
				if ("update".equals(jsonObj.getString("action"))) {
					relationShapeWeb.updateShapesName(jsonObj.getJSONObject("content"), uuid);
					// 重新绑定更新完图形名字之后的图形
					relationShapeWeb.updateShapes(jsonObj.getJSONObject("content"), uuid);
				} else {
					event.setFlag(false);
				}
			}
			// The loop handles only the first remove or create element it meets, then stops.
			// Example: [{action:move},{action:create},{action:remove}] runs only the create branch
			// and never removes.
			for (Object obj : jsonArr) {
				// Each element is cast to JSONObject, so a non-object element in the array would
				// throw ClassCastException.
				JSONObject jsonObj = (JSONObject) obj;
				if ("remove".equals(jsonObj.getString("action"))) {
					// remove passes the content array together with the diagram uuid, unlike
					// update, where content is a single object.
					relationShapeWeb.removeShapes(jsonObj.getJSONArray("content"), uuid);
					break;
				} else if ("create".equals(jsonObj.getString("action"))) {
					// create first recovers previously removed shapes from the content array. It
					// then calls updateEventMap with the same array and the diagram uuid, so the
					// shape ids are updated after recovery.
					relationShapeWeb.recoverRemoveShapes(jsonObj.getJSONArray("content"));
					// 更新shapeId
					relationShapeWeb.updateEventMap(jsonObj.getJSONArray("content"), uuid);
					break;
				}
			}
		}

		String msg = "";
		// Only command messages reach designerMessage, which also receives type, ver, teamId and
		// lockUser. For every other action msg stays empty.
		if ("command".equals(action)) {
			String str = designerWeb.designerMessage(type, uuid, ver, messages, teamId, lockUser);
			msg = str;
		} else {
			msg = "";
		}
		// The result string, empty or not, is wrapped in an OK ResponseObject and serialized, so
		// this endpoint never reports failure through its own status.
		ResponseObject ro = ResponseObject.newOkResponse(msg);
		return ro.toString();
	}

	/**
	 * Resolves the repository id linked to the process definition newDefId, through
	 * getPLIdByAWSId.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_pl_id")
	public String COEPALPLID(UserContext me, String newDefId) {
		CoeDesignerWeb we = new CoeDesignerWeb(me);
		return we.getPLIdByAWSId(newDefId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_save")
	public String COEPALPLFileDesignerSave(UserContext me, RequestParams params) {

		// appId defaults to _bpm.platform, ver to 0, and processDefId and messages to the empty
		// string. ruuid, op and define have no defaults and are forwarded exactly as bound.
		String appId = params.get("appId", "_bpm.platform");
		String uuid = params.get("ruuid");
		int ver = params.getInt("ver", 0);
		String processDefId = params.get("processDefId", "");
		String op = params.get("op");
		String define = params.get("define");
		String drawMessage = params.get("messages", "");
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);

		// The save result string is returned as produced. Note that the diagram id is read from
		// ruuid, not uuid.
		return designerWeb.definitionOfBpmnSave(uuid, ver, appId, processDefId, op, define, drawMessage);

	}

	/**
	 * Validates a BPMN definition without saving it. It uses the same appId and processDefId
	 * defaults as the save handler.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_bpmn_validate")
	public String COEPALPLFileDesignerBPMNValidate(UserContext me, RequestParams params) {

		String appId = params.get("appId", "_bpm.platform");
		String processDefId = params.get("processDefId", "");
		String define = params.get("define");
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);

		return designerWeb.bpmnValidate(appId, processDefId, define);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_history_version_json_data")
	public String COEPALPLFileDesignerHistoryVersionJsonData(UserContext me, RequestParams params) {

		String type = params.get("type");
		String appId = params.get("appId", "_bpm.platform");
		// The diagram id is read from the chartId parameter and passed to historyVersions as its
		// uuid argument.
		String uuid = params.get("chartId");
		String processDefId = params.get("processDefId", "");

		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);

		return designerWeb.historyVersions(type, appId, uuid, processDefId);
	}

	// 获取select下拉选项的option内容
	@Mapping("com.evvalio.apps.coe.pal_pl_attribute_option")
	public String getAttributeSelectOptions(UserContext me, String category) {
		// Returns the option list for a select attribute of the given category.
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		return web.getAttributeSelectOptions(category);
	}

	// 获取模型PNG图片地址
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_df")
	public String COEPALPLRESPOSITORYDF(UserContext me, String uuid) {
		// Returns the PNG image address of the diagram uuid, from getPNGUrl.
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.getPNGUrl(uuid);
	}

	// 获取模型PNG图片下载地址
	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_download_png")
	public String COEPALPLRESPOSITORYDownloadPng(UserContext me, String uuid, String type) {
		// Returns a download address for the diagram image. type is forwarded to getPNGDownloadUrl
		// unchanged.
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.getPNGDownloadUrl(uuid, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_history_define_json_data")
	public String COEPALPLFileDesignerHistoryDefineJsonData(UserContext me, RequestParams params) {

		String type = params.get("type");

		String uuid = params.get("chartId");
		String appId = params.get("appId");
		String processDefId = params.get("processDefId", "");
		// Unlike the version list, this handler gives appId no default, and reads ver with getInt
		// and no default.
		int ver = params.getInt("ver");

		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);

		return designerWeb.getDefine(type, appId, uuid, processDefId, ver);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_history_restore_version")
	public String COEPALPLFileDesignerHistoryRestoreVersion(UserContext me, RequestParams params) {

		String type = params.get("type");
		String appId = params.get("appId");
		String uuid = params.get("chartId");
		String processDefId = params.get("processDefId");
		// No defaults are applied here: appId, processDefId and ver reach restoreHistoryVersion
		// exactly as read, unlike the list and save handlers, which default appId.
		int ver = params.getInt("ver");

		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		return designerWeb.restoreHistoryVersion(type, appId, uuid, processDefId, ver);

	}

	/**
	 * Follows the same broadcast-then-relation flow as the designer message handler, with no
	 * changeTitle exclusion and no command path. An update only calls updateShapes, and a create
	 * only recovers removed shapes. The response is always an empty OK.
	 */
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_add_realtimeevents")
	public String COEPALPLAddRealtimeEvents(UserContext me, RequestParams params) {

		CoeRealtimeWeb realtimeWeb = new CoeRealtimeWeb(me);
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("action", params.get("action"));
		paramsMap.put("messages", params.get("messages"));
		paramsMap.put("clientId", params.get("clientId"));
		paramsMap.put("uuid", params.get("uuid"));
		paramsMap.put("sid", me.getSessionId());
		realtimeWeb.addRealtimeEvents(paramsMap);

		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// messages is forwarded as text above and parsed here, so it must be valid JSON array text
		// for the relation steps to run.
		JSONArray jsonArr = JSONArray.parseArray(params.get("messages"));
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		// The shared cache flag is set to false for every call, before any relation work, just as
		// in the designer message handler.
		event.setFlag(false);
		// As in the message handler, the update path runs only for a batch of exactly one element.
		// Larger batches skip it even if they contain updates.
		if (jsonArr.size() == 1) {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if ("update".equals(jsonObj.getString("action"))) {
				relationShapeWeb.updateShapes(jsonObj.getJSONObject("content"), params.get("uuid"));
			} else {
				event.setFlag(false);
			}
		}
		// Only the first remove or create element is acted on. Later elements, and any other
		// actions, are ignored.
		for (Object obj : jsonArr) {
			JSONObject jsonObj = (JSONObject) obj;
			if ("remove".equals(jsonObj.getString("action"))) {
				relationShapeWeb.removeShapes(jsonObj.getJSONArray("content"), params.get("uuid"));
				break;
			} else if ("create".equals(jsonObj.getString("action"))) {
				relationShapeWeb.recoverRemoveShapes(jsonObj.getJSONArray("content"));
				break;
			}
		}
		// The OK response carries no message, whatever the relation calls did.
		return ResponseObject.newOkResponse().toString();
	}

	// 模型文件属性对接波斯文件属性，模型wc格式保存
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_schema_save")
	public String COEPALPLCustomSchemaSave(UserContext me, String schema, String methodId, String category) {
		// Saves a custom schema for a method and category.
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		return web.saveCOEPALPLCustomSchema(schema, methodId, category);
	}

	// 模型文件属性对接波斯文件属性，模型wc格式移除
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_schema_remove")
	public String COEPALPLCustomSchemaRemove(UserContext me, String schemaName, String methodId) {
		// Removes the custom schema schemaName from methodId.
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		return web.removeCOEPALPLCustomSchema(schemaName, methodId);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_portal")
	public String coePALWSPortal(UserContext me) {
		// Returns the workspace portal page, which needs only the caller's context.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.getCoeWorkSpaceHtml();
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_ws_data")
	public String coePALWSData(UserContext me, String start, String pageSize) {
		// The grid data comes from getCoeWorkSpaceGridData, which is called with no arguments.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.getCoeWorkSpaceGridData();
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_preview")
	public String coePALWSPREVIEW(UserContext me, String wsId) {
		// Returns the preview of workspace wsId.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.getCoeWorkSpacePreview(wsId);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_ws_create")
	public String coePALWSCreate(UserContext me, String id) {
		// Opens the create or edit form of a workspace. id is forwarded as received, and the
		// helper decides which form to show.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.createOrUpdateWorkspace(id);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_import")
	public String coePALWSImport(UserContext me) {
		// Returns the workspace import page.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.importWorkspace();
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_tree_data_json")
	public String getRepositoryTreeData(UserContext me, String wsId, String pid) {
		// Returns tree data for node pid in workspace wsId.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.getRepositoryTreeData(wsId, pid);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_is_exist")
	public String coePALWSIsExist(UserContext me, String wsFileName, String source) {
		// Checks whether a workspace file name already exists for the given source.
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		return we.workspaceIsExist(wsFileName, source);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_remote_import_query")
	public String getPALWSRemoteImportData(UserContext me) {
		// Returns the data for a remote workspace import.
		CoeWorkSpaceWeb web = new CoeWorkSpaceWeb(me);
		return web.getPALWSRemoteImportData();
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_save")
	public String coePALWSSave(UserContext me, String id, String state, String tctype, String orderIndex,
			String wsOrgType, String wsName, String wsDm, String wsAdmin, String wsDsc, String wsBgUrl) {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// state, tctype, orderIndex and wsOrgType are parsed with Integer.parseInt, so each must
		// be a decimal integer. The call order differs from the request order: name, dm, admin and
		// description come first, and wsBgUrl sits between tctype and orderIndex.
		return we.saveCoeWorkspace(id, wsName, wsDm, wsAdmin, wsDsc, Integer.parseInt(state), Integer.parseInt(tctype),
				wsBgUrl, Integer.parseInt(orderIndex), Integer.parseInt(wsOrgType));
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_save_import")
	public String coePALWSSaveImport(UserContext me, String wsFileName, String replaceChoice, String source)
			throws Exception {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// Saves an imported workspace. replaceChoice and source are forwarded as strings, and any
		// exception from the helper propagates to the caller, as the throws clause allows.
		return we.saveImportCoeWorkspace(wsFileName, replaceChoice, source);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_ws_userlist")
	public String coePALWSUserList(UserContext me, String users, String removeUserIds) {
		// Returns the user list page, given the current users and the ids to remove.
		CoeWorkSpaceWeb web = new CoeWorkSpaceWeb(me);
		return web.toPALWSUserList(users, removeUserIds);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_stoporopen")
	public String coePALWSStopOrOpen(UserContext me, String id, String state) {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// state is parsed to an int before stopCoeWorkspace runs, so a blank state throws
		// NumberFormatException.
		return we.stopCoeWorkspace(id, Integer.parseInt(state));
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_remove")
	public String coePALWSRemove(UserContext me, String id, String versionId) {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// Removes workspace id together with versionId.
		return we.removeCoeWorkspace(id, versionId);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_exp")
	public String coePALWSExp(UserContext me, String id, String clientType) {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// Exports workspace id. clientType is forwarded unchanged.
		return we.expCoeWorkSpace(id, clientType);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_imp")
	public String coePALWSImp(UserContext me, String name) {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// Imports a workspace from the file name.
		return we.impCoeWorkSpace(name);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_ws_version_manage_page")
	public String coePALProcessVersion(UserContext me, String versionId, String wsUsedUUID) {
		CoeWorkSpaceWeb po = new CoeWorkSpaceWeb(me);
		// Returns the version management page for a version and the workspace in use.
		return po.getCoeWorkSpaceVersionHtml(versionId, wsUsedUUID);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_ws_version_save")
	public String coePALProcessVersion(UserContext me, String wsuuid, String maxVersionNo, String wsVersionId,
			String wsUsedUUID) {
		CoeWorkSpaceWeb po = new CoeWorkSpaceWeb(me);
		// Returns the version save page. maxVersionNo stays a string here and is passed on
		// unparsed.
		return po.getCoeWorkSpaceVersionSaveHtml(wsuuid, maxVersionNo, wsVersionId, wsUsedUUID);

	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_ws_version_used")
	public String coePALProcessVersionUsed(UserContext me, String wsUsedUUID, String wsSelectVersionId) {
		CoeWorkSpaceWeb po = new CoeWorkSpaceWeb(me);
		// Returns the page shown after selecting a workspace version.
		return po.getCoeWorkSpaceVersionUsedHtml(wsUsedUUID, wsSelectVersionId);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_version_del")
	public String coePALProcessVersionDel(UserContext me, String wsUUID, String versionId) {
		CoeWorkSpaceWeb po = new CoeWorkSpaceWeb(me);
		// Deletes version versionId of workspace wsUUID and returns the helper's result.
		return po.getCoeWorkSpaceVersionDel(wsUUID, versionId);

	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_correlate")
	public String coePALWSCorrelate(UserContext me) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Returns the correlation page of the workspace.
		return we.correlateWorkspace();
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_correlate_data_json")
	public String coePALWSCorrelateData(UserContext me) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Returns the correlation data as JSON text.
		return we.getCoePALWSCorrelateData();
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_nocorrelate_tree_data_json")
	public String getAwsNoCorrelateTree(UserContext me, String appId, String pid, String requestType, String param) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Returns the tree of items not yet correlated by passing the fixed mode "noCorrelate".
		// The sibling handler passes "correlated" to the same helper method.
		return we.getAwsCorrelateTree(appId, pid, requestType, param, "noCorrelate");
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_correlated_tree_data_json")
	public String getAwsCorrelatedTree(UserContext me, String appId, String pid, String requestType, String param) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Same helper call as the not-correlated tree, but with the mode "correlated".
		return we.getAwsCorrelateTree(appId, pid, requestType, param, "correlated");
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_correlate_search")
	public String getCorrelateSearch(UserContext me, String query, String type, String limit, String currentPage) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// limit and currentPage are parsed with Integer.parseInt. Example: limit="20",
		// currentPage="2" asks for the second page of twenty rows; a blank value throws
		// NumberFormatException.
		return we.getCorrelateSearchDataToJson(query, type, Integer.parseInt(limit), Integer.parseInt(currentPage));
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_correlate_create_save")
	public String coePALProcessLevelCorrelateCreateSave(UserContext me, String wsId, String currentCorrelation) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Saves the current correlation for workspace wsId.
		return we.coePALProcessLevelCorrelateCreateSave(wsId, currentCorrelation);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_tree")
	public String coePALProcessLevelTree(UserContext me, String wsId) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Returns the repository tree of the workspace.
		return we.getCoeProcessLevelTree(wsId);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_create")
	public String coePALProcessLevelCreat(UserContext me, String wsid, String pid, String id, String type,
			String editable) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Creates or updates a repository level. editable is passed as a string and interpreted by
		// the helper.
		return we.createOrUpdateCoeProcessLevel(wsid, pid, id, type, editable);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_create_ajax")
	public String coePALProcessLevelCreateAjax(UserContext me, String wsid, String pid, String id, String type) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Creates or updates a level through the AJAX variant, which takes no editable flag.
		return we.coePALProcessLevelCreateAjax(wsid, pid, id, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_copy")
	public String coePALPROCESSLEVELCOPE(UserContext me, String sourceUUID, String targetUUID, String copyType) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// The source workspace is taken from the cached repository model of sourceUUID, so the
		// source must be present in PALRepositoryCache because its entry is cast and dereferenced.
		// The second argument is passed as null.
		return we.copyFile(((PALRepositoryModel)PALRepositoryCache.getCache().get(sourceUUID)).getWsId(), null, sourceUUID, targetUUID, copyType);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_treejson")
	public String coePALProcessLevelTreeJson(UserContext me, String wsid, String pid) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Returns the tree JSON under node pid of workspace wsid.
		return we.getTreeJson(wsid, pid);
	}

	@Deprecated
	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_portal_page")
	public String coePALProcessLevelUPFILEPORTAL(UserContext me, RequestParams params) {
		// Reads pl_uuid, shape_uuid and type from the request and returns the upload portal page
		// for them.
		String pl_uuid = params.get("pl_uuid");
		String shape_uuid = params.get("shape_uuid");
		String type = params.get("type");
		UpfileWeb web = new UpfileWeb(me);
		return web.upFilePortalHtml(pl_uuid, shape_uuid, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_load")
	public String coePALProcessLevelUPFILELOAD(UserContext me, RequestParams params) {
		String pl_uuid = params.get("pl_uuid");
		String shape_uuid = params.get("shape_uuid");
		String type = params.get("type");
		String uuids = params.get("uuids");
		String wsId = params.get("wsId");
		String teamId = params.get("teamId");
		UpfileWeb web = new UpfileWeb(me);
		// Lists the uploaded files of a level or shape. uuids, wsId and teamId are read from the
		// request and passed on.
		return web.loadUpFiles(pl_uuid, shape_uuid, type, uuids, wsId, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_load_all")
	public String coePALProcessLevelUPFILELOADALL(UserContext me, RequestParams params) {
		String pl_uuid = params.get("pl_uuid");
		String shape_uuid = params.get("shape_uuid");
		String type = params.get("type");
		String uuids = params.get("uuids");
		String wsId = params.get("wsId");
		String teamId = params.get("teamId");
		UpfileWeb web = new UpfileWeb(me);
		// Same inputs as the plain load but calls loadUpFilesAll, so the helper decides how the
		// full set differs.
		return web.loadUpFilesAll(pl_uuid, shape_uuid, type, uuids, wsId, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_security_level_update")
	public String coePALProcessLevelUPFILESecurityLevelUpdate(UserContext me, String uuid, String securityLevel) {
		UpfileWeb web = new UpfileWeb(me);
		// Updates the security level of one uploaded file. securityLevel stays a string at this
		// point.
		return web.updateUpFileSecurityLevel(uuid, securityLevel);
	}
	
	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_unmark_path")
	public String coePALProcessLevelUPFILEUnmarkPathGet(UserContext me, String wsId, String teamId) {
		// The unmark path comes from the repository query manager singleton, which receives the
		// context directly.
		return PALRepositoryQueryAPIManager.getInstance().getUnmarkPath(me, wsId, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_relation_upfile_load")
	public String coePALProcessLevelRelationUPFILELOAD(UserContext me, RequestParams params) {
		String pl_uuid = params.get("pl_uuid");
		String shape_uuid = params.get("shape_uuid");
		String type = params.get("type");
		UpfileWeb web = new UpfileWeb(me);
		// Lists uploaded files related to a level or shape, using only pl_uuid, shape_uuid and
		// type.
		return web.loadRelationUpfiles(pl_uuid, shape_uuid, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_add")
	public String coePALProcessLevelUPFILEADD(UserContext me, RequestParams params) {
		String pl_uuid = params.get("pl_uuid");
		String shape_uuid = params.get("shape_uuid");
		String type = params.get("type");
		String download = params.get("download");
		String fileName = params.get("fileName");
		String securityLevel = params.get("securityLevel");
		UpfileWeb web = new UpfileWeb(me);
		// Adds one uploaded file record. download, fileName and securityLevel are read as strings
		// and passed unchanged.
		return web.addUpFile(pl_uuid, shape_uuid, type, download, fileName, securityLevel);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_add2")
	public String coePALProcessLevelUPFILEADD2(UserContext me, RequestParams params) {
		String pl_uuid = params.get("pl_uuid");
		String shape_uuid = params.get("shape_uuid");
		String type = params.get("type");
		String download = params.get("download");
		String files = params.get("files");
		// Adds several files at once; files is a single string parsed by addUpFile2. No
		// securityLevel is read here.
		return new UpfileWeb(me).addUpFile2(pl_uuid, shape_uuid, type, download, files);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_del")
	public String coePALProcessLevelUPFILEDEL(UserContext me, RequestParams params) {
		String uuid = params.get("uuid");
		UpfileWeb web = new UpfileWeb(me);
		// Deletes the uploaded file uuid through UpfileWeb.delete.
		return web.delete(uuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_upfile_read")
	public String coePALProcessLevelUPFILERead(UserContext me, RequestParams params) {
		UpfileWeb web = new UpfileWeb(me);
		String uuid = params.get("uuid");
		// Reads the uploaded file uuid through UpfileWeb.readFile and returns its string result.
		return web.readFile(uuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_more_attr_content_save")
	public String coePALProcessLevelMoreAttrContentSave(UserContext me, String uuid, String josnKey,
			String josnContent) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Saves extra attribute content under the given key for repository uuid.
		return we.moreAttrContentSave(uuid, josnKey, josnContent);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_default_attr_content_save")
	public String coePALProcessLevelDefaultAttrContentSave(UserContext me, String uuid, String josnKey,
			String josnContent) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Saves default attribute content under the given key for repository uuid.
		return we.defaultAttrContentSave(uuid, josnKey, josnContent);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_tree_remove")
	public String coePALProcessLevelTreeRemove(UserContext me, String wsid, String pid) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// The arguments are swapped relative to the request: removeTreeNode takes pid first and
		// wsid second.
		return we.removeTreeNode(pid, wsid);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_istreechildren")
	public String coePALProcessLevelIsTreeChildren(UserContext me, String wsid, String pid) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// As with removal, pid goes first and wsid second.
		return we.getChildrenStr(pid, wsid);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_setploaderindex")
	public String coePALProcessLevelSetPlOrderIndex(UserContext me, String orderIndexs) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Applies new order indexes; orderIndexs is one string parsed by setPlOrderIndex.
		return we.setPlOrderIndex(orderIndexs);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_setplid")
	public String coePALProcessLevelSetPlPid(UserContext me, String pids) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Applies new parent ids, given together as one string.
		return we.setPlPids(pids);
	}

	@Mapping("com.evvalio.apps.coe.pal_update_index_or_pid")
	public String updatePalIndexOrPid(UserContext me, String sourceId, String targetId, String type, String position) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Moves sourceId relative to targetId. type and position stay strings and are interpreted
		// by the helper.
		return we.updatePalIndexOrPid(sourceId, targetId, type, position);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_count")
	public String coePLCount(UserContext me, String wsId, String condition) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns statistics for workspace wsId filtered by condition.
		return web.getPLStatistics(wsId, condition);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_list_portal_page")
	public String coePALProcessLevelListPortal(UserContext me, String wsId, String condition) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Returns the process list page for the workspace and condition.
		return we.getCoeProcessListHtml(wsId, condition);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_processlevel_griddata")
	public String coePALProcessLevelGridData(UserContext me, String start, String pageSize, String wsId,
			String conditions) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// An empty wsId is replaced by "0" before querying. wsId itself must not be null, since
		// equals is called on it.
		if (wsId.equals("")) {
			wsId = "0";
		}
		// start and pageSize are parsed as integers. Example: start="0", pageSize="50" reads the
		// first fifty rows, while start="" throws NumberFormatException.
		return we.getCoeProcessListGridData(Integer.parseInt(start), Integer.parseInt(pageSize), wsId, conditions);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_processlevel_flowchart_page")
	public String coePALProcessLevelFlowChart(UserContext me, String id, String type) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Returns the flow chart page for item id and the given type.
		return we.flowChartHtml(id, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_flowchart_save")
	public String coePALProcessLevelSaveFlowChart(UserContext me, String id, String plDiagramUrl) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Saves the diagram address plDiagramUrl for item id.
		return we.saveflowChart(id, plDiagramUrl);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_processlevel_sign")
	public String coePALProcessLevelSign(UserContext me, String id) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Returns the page for choosing a sign color for item id.
		return we.signColorHtml(id);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_sign_save")
	public String coePALProcessLevelSaveSign(UserContext me, String id, String plColor) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Saves the chosen color for item id.
		return we.saveSignColor(id, plColor);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_up")
	public String coePALProcessLevelUp(UserContext me, String id, String orderIndex, String upId, String upOrderIndex) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Both order indexes are parsed to ints before uP swaps or moves the two items, so both
		// must be numeric strings.
		return we.uP(id, Integer.parseInt(orderIndex), upId, Integer.parseInt(upOrderIndex));
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_expexcel")
	public String coePALProcessLevelExpExcel(UserContext me, String wsId, String conditions) {
		CoeProcessListWeb we = new CoeProcessListWeb(me);
		// Exports the list for the workspace and conditions to Excel through expExcel.
		return we.expExcel(wsId, conditions);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_create_v2")
	public String coePALProcessLevelCreateV2(UserContext me, String wsid, String id) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Creates a level through the version-two path with only wsid and id.
		return we.createProcessLevel(wsid, id);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_create_template")
	public String coePALProcessLevelCreateTemplate(UserContext me, String methodId) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Returns the template associated with methodId.
		return we.getTemplateByMethodId(methodId);
	}


	@Deprecated
	@Mapping("com.evvalio.apps.coe.pal_processlevel_query")
	public String coePALPROCESSLEVELQUERY(UserContext me, String autoContent, String wsid) {
		CoeProcessLevelWeb we = new CoeProcessLevelWeb(me);
		// Looks up levels by name text within workspace wsid.
		return we.getPLInfoByName(autoContent, wsid);
	}

	/**
	 * 根据情况判断模糊查询资产列表中可用的数据信息
	 */
	@Mapping("com.evvalio.apps.coe.pal_processlevel_basic_query")
	public String coePalProcessLevelBasicQuery(UserContext me, String wsId, String teamId, String name,
			String timeStamp) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Fuzzy search by name. timeStamp is passed through, and the helper decides how it is
		// used.
		return web.basicQueryCoeProcessLevelByName(wsId, teamId, name, timeStamp);
	}

	/**
	 * 获取条件查询的基础数据
	 */
	@Mapping("com.evvalio.apps.coe.pal_processlevel_condition_main_query")
	public String coePalProcessLevelConditionMainQuery(UserContext me, String wsId, String teamId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the base data needed for the condition query form of a workspace and team.
		return web.conditionQueryCoeProcessLevelMainData(wsId, teamId);
	}

	/**
	 * 根据查询条件获取数据
	 */
	@Mapping("com.evvalio.apps.coe.pal_processlevel_condition_data_query")
	public String coePalProcessLevelConditionDataQuery(UserContext me, String wsId, String teamId, String type,
			String method, String createUser, String updateDate, String key, String timeStamp) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Runs the condition query. All filters and timeStamp are forwarded in request order.
		return web.conditionQueryCoeProcessLevelData(wsId, teamId, type, method, createUser, updateDate, key,
				timeStamp);
	}

	/**
	 * Returns uuid itself when a repository model exists for it, and the empty string otherwise.
	 * Callers can therefore test existence by comparing the result with "".
	 */
	@Deprecated
	@Mapping("com.evvalio.apps.coe.pal_processlevel_query_check")
	public String coePALPROCESSLEVELQUERYCHECK(UserContext me, String uuid) {
		PALRepositoryModel coeProcessLevelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		return coeProcessLevelModel != null ? uuid : "";
	}


	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_link_tree")
	public String COEPALPLFileDesignerLinkTree(UserContext me, String wsid, String teamId, String palId) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// Returns the link tree used by the designer for a workspace, team and palId.
		return designerWeb.getDesignerLinkTree(wsid, teamId, palId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_link_tree_search")
	public String COEPALPLFileDesignerLinkTreeSearchByName(UserContext me, String seachName, String wsid) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// Searches the link tree by name. The parameter spelling seachName is used as it stands.
		return designerWeb.getDesignerLinkTreeSearchByName(seachName, wsid);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_pl_using_plid_query")
	public String COEPALPLUsingPlId(UserContext me, String uuid) {
		CoeProcessLevelWeb coeProcessLevelWeb = new CoeProcessLevelWeb(me);
		// Returns the repository id currently in use for uuid.
		return coeProcessLevelWeb.getUsingPlId(uuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_realtime_listen")
	public String COEPALPLRespositoryDesignerRealtimeListen(UserContext me, String clientId, String userId, String name,
			String subject, String listenTime) {
		CoeRealtimeWeb coeRealtimeWeb = new CoeRealtimeWeb(me);
		// Polls realtime events for one designer client. listenTime is passed as a string, and the
		// helper decides what it marks.
		return coeRealtimeWeb.listen(clientId, userId, name, subject, listenTime);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_copy")
	public String COEPALPLRespositoryDesignerRelationShapeCopy(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		String userId = params.get("userId");
		String clientId = params.get("clientId");
		String type = params.get("type");
		String subject = params.get("subject");
		String ver = params.get("ver");
		String shapeId = params.get("shapeId");
		String messageJson = params.get("messageJson");
		String shapeGroupId = params.get("shapeGroupId");
		// The call puts subject before type, while the values are read with type before subject.
		// Keep this order if either signature changes.
		return relationShapeWeb.respositoryDesignerRelationShapeCopy(userId, clientId, subject, type, ver, shapeId,
				messageJson, shapeGroupId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_paste_ajax")
	public String COEPALPLRespositoryDesignerRelationShapePasteAjax(UserContext me, String userId, String clientId,
			String subject, String action, String type, String ver) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// Returns the result of a paste step started by a relation-shape copy, for the same user,
		// client and subject.
		return relationShapeWeb.respositoryDesignerRelationShapePasteAjax(userId, clientId, subject, action, type, ver);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_realtime_leave")
	public String COEPALPLRespositoryDesignerRealtimeLeave(UserContext me, String userId, String uuid) {
		// Announces that a user left the diagram, then releases the caller's checkout on uuid and
		// returns the result of that release. The userId comes from the request, while the name in
		// the message comes from the session.
		CoeRealtimeWeb coeRealtimeWeb = new CoeRealtimeWeb(me);
		Map<String, String> params = new HashMap<>();
		params.put("action", "leave");
		params.put("uuid", uuid);
		params.put("sid", me.getSessionId());
		params.put("userId", userId);
		JSONObject message = new JSONObject();
		message.put("action", "leave");
		message.put("userId", userId);
		// The display name is taken from the current session, so it always names the caller, even
		// if userId refers to someone else.
		message.put("name", me.getUserName());
		params.put("messages", message.toString());
		coeRealtimeWeb.addRealtimeEvents(params);

		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// The checkout release runs after the leave event has been queued, and its result is what
		// the client receives.
		return web.releaseCheckoutRight(uuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_paste")
	public String COEPALPLRespositoryDesignerRelationShapePaste(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		String subject = params.get("subject");
		String messageJson = params.get("messageJson");
		// Writes pasted shapes for subject into the database from messageJson. The helper method
		// name is used as it stands.
		return relationShapeWeb.pasteToDatabse(subject, messageJson);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_tree")
	public String COEPALPLRespositoryDesignerRelevanceShapesTree(UserContext me, String wsId, String modelId,
			String ref, String shapeId, String attrId, String relationShapeIds, String relationFileIds, String ruuid) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// Returns the shape tree used to pick related shapes. All eight filters, including the
		// existing relation ids, are forwarded in order.
		return relationShapeWeb.designerRelevanceShapes(wsId, modelId, ref, shapeId, attrId, relationShapeIds,
				relationFileIds, ruuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_tree_node")
	public String COEPALRepositoryDesignerRelevanceShapesTreeDate(UserContext me, String wsId, String pid,
			String attrId, String ruuid) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns one level of the shape tree under node pid.
		return web.getTreeJson(wsId, pid, attrId, ruuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_process_models_tree_node")
	public String COEPALRepositoryDesignerRelevanceProcessModelsTreeDate(UserContext me, String wsId, String pid,
			String methodScope, String attrId, String ruuid) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns one level of the process model tree, filtered by methodScope.
		return web.getProcessModelsTreeJson(wsId, pid, methodScope, attrId, ruuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_tree_query")
	public String COEPALRespositoryDesignerRelevanceShapesTreeQuery(UserContext me, String wsId, String category,
			String autoContent) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Searches the shape tree by text within a category.
		return web.getShapesTreeDataJson(wsId, category, autoContent);

	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_info")
	public String COEPALPLRespositoryDesignerRelevanceShapesInfo(UserContext me, String uuid, String shapeId,
			String attrId) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// Returns the information of the shapes related to shapeId in file uuid for attribute
		// attrId.
		return relationShapeWeb.designerRelevanceShapesInfo(uuid, shapeId, attrId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_process_models_info")
	public String COEPALPLRespositoryDesignerRelevanceProcessModelsInfo(UserContext me, String uuid, String wsId) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// Returns information on related process models for uuid within workspace wsId.
		return relationShapeWeb.designerRelevanceProcessModelsInfo(uuid, wsId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_custom_copy")
	public String COEPALPLRespositoryDesignerRelationShapeCuntomCopy(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		String userId = params.get("userId");
		String clientId = params.get("clientId");
		String type = params.get("type");
		String subject = params.get("subject");
		String ver = params.get("ver");
		String shapeId = params.get("shapeId");
		String messageJson = params.get("messageJson");
		String shapeGroupId = params.get("shapeGroupId");
		// Custom copy with the same reordering as the plain copy: subject is passed before type.
		return relationShapeWeb.respositoryDesignerRelationShapeCustomCopy(userId, clientId, subject, type, ver,
				shapeId, messageJson, shapeGroupId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_custom_paste_ajax")
	public String COEPALPLRespositoryDesignerRelationShapeCustomPasteAjax(UserContext me, String userId,
			String clientId, String subject, String action, String type, String ver) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// Custom paste step that pairs with the custom copy for the same user and subject.
		return relationShapeWeb.respositoryDesignerRelationShapeCustomPasteAjax(userId, clientId, subject, action, type,
				ver);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_custom_paste_shape_relation_save")
	public String COEPALPLRepositoryCustomPasteShapeRelationSave(UserContext me, String shapeMap, String relationShape,
			String pasteRelation) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Saves the relations of pasted shapes from three JSON strings.
		return web.pasteRelationSave(shapeMap, relationShape, pasteRelation);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_custom_paste_shape_file_save")
	public String COEPALPLRepositoryCustomPasteShapeFileSave(UserContext me, String shapeMap) {
		UpfileWeb web = new UpfileWeb(me);
		// Saves file links of pasted shapes. The owner is the caller's uid from the session, not a
		// request value.
		return web.pasteShapeFile(shapeMap, me.getUID());
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_used_paste")
	public String COEPALPLRespositoryDesignerRelationShapeUsedPaste(UserContext me, String userId) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// The result is turned into text by appending the empty string, so the response is text
		// whatever type respositoryDesignerRelationShapeUsed returns.
		return relationShapeWeb.respositoryDesignerRelationShapeUsed(userId) + "";
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_relevance_save")
	public String COEPALPLRespositoryDesignerRelationShapeRelevanceSave(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		String relationShapes = params.get("relationShapes");
		String shapeId = params.get("shapeId");
		String fileUUID = params.get("fileUUID");
		String shapeGroupId = params.get("shapeGroupId");
		String attrId = params.get("attrId");
		String ref = params.get("ref");
		// Saves the relation list relationShapes for a shape, passing the group id, attribute id
		// and ref with it.
		return relationShapeWeb.respositoryDesignerRelationShapeRelevanceSave(relationShapes, shapeId, fileUUID,
				shapeGroupId, attrId, ref);

	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_relevance_show")
	public String COEPALPLRespositoryDesignerRelationShapeRelevanceShow(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		String shapeId = params.get("shapeId");
		String fileId = params.get("fileId");
		// Returns the related shapes of shapeId within fileId.
		return relationShapeWeb.respositoryDesignerRelationShapeRelevanceShow(shapeId, fileId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_relevance_check")
	public String COEPALPLRepositoryDesignerRelationShapeRelevanceCheck(UserContext me, String fileId, String shapeId,
			String attrIds) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// Checks existing relations of a shape for the comma-joined or JSON attrIds string, as
		// parsed by the helper.
		return relationShapeWeb.relationCheck(fileId, shapeId, attrIds);

	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_search")
	public String COEPALRepositoryDesignerRelationSearch(UserContext me, String fileId, String shapeIds) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Searches relations of the given shapes in one file.
		return web.relationSearch(fileId, shapeIds);
	}


	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_relevance_name")
	public String COEPALPLRespositoryDesignerRelationShapeRelevancName(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		String fileId = params.get("fileId");
		String shapeId = params.get("shapeId");
		String shapeName = params.get("shapeName");
		String shapeCategory = params.get("shapeCategory");
		// Returns the display names of relations for a shape, by name and category.
		return relationShapeWeb.respositoryDesignerRelationShapeRelevanceName(fileId, shapeId, shapeName, shapeCategory);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_relevance_remove")
	public String COEPALPLRespositoryDesignerRelationShapeRelevancRemove(UserContext me, RequestParams params) {
		DesignerRelationShapeWeb relationShapeWeb = new DesignerRelationShapeWeb(me);
		// The attribute id is read from the request parameter named uuid and passed as the third
		// argument of removeRelationByAttrId.
		String attrId = params.get("uuid");
		String fileId = params.get("fileId");
		String shapeId = params.get("shapeId");
		return relationShapeWeb.removeRelationByAttrId(fileId, shapeId, attrId);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_outputreport_home")
	public String COEPALOutPutReportHome(UserContext me, String wsid) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// The second argument of outPutReportHome is fixed to the empty string on this entry
		// point.
		return outPutReport.outPutReportHome(wsid, "");
	}


	@Mapping("com.evvalio.apps.coe.pal_outputreport_home_data")
	public String COEPALOutPutReportHomeData(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		int start = params.getInt("start");
		int end = params.getInt("end");
		String wsid = params.get("wsid");
		String teamId = params.get("teamId");
		String data = params.get("data");
		// start and end are read with getInt and no default, and are passed as a range together
		// with the filter text data.
		return outPutReport.getTaskData(start, end, wsid, teamId, data);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_json_data")
	public String COEPALOutPutReportJsonData(UserContext me, String language, String templateOperate) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns report JSON for a language and template operation.
		return outPutReport.jsonData(language, templateOperate);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_file_json_data")
	public String COEPALOutPutReportPALFileJsonData(UserContext me, String methodType, String wsid, String pid,
			String versionType, String teamId) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns the file tree under pid for a method type, workspace, version type and team.
		return outPutReport.PALFileJsonData(methodType, wsid, pid, versionType, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_file_json_data_root")
	public String COEPALOutPutReportPALFileJsonDataRoot(UserContext me, String methodType, String wsid,
			String versionType, String teamId, String targetMethodType) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns the root of the file tree, with targetMethodType as an extra filter.
		return outPutReport.PALFileJsonDataRoot(methodType, wsid, versionType, teamId, targetMethodType);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_file_json_data_root_tree_data")
	public String COEPALOutPutReportPALFileJsonDataRootTreeData(UserContext me, String methodType, String wsid,
			String versionType, String teamId) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns root tree data for the given method type, workspace, version type and team.
		return outPutReport.PALFileJsonDataRootTreeData(methodType, wsid, versionType, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_file_relation_json_data_root")
	public String COEPALOutPutReportPALFileRelationJsonDataRoot(UserContext me, String methodType, String wsid, String versionType, String teamId){
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns the root of the file relation tree.
		return outPutReport.PALFileRelationJsonDataRoot(methodType, wsid, versionType, teamId);
	}
	
	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_file_relation_json_data")
	public String COEPALOutPutReportPALFileRelationJsonData(UserContext me, String methodType, String wsid, String pid,
			String versionType, String teamId) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// The call sends pid before wsid, while the request lists wsid first. The helper expects
		// methodType, pid, wsid.
		return outPutReport.PALFileRelationJsonData(methodType, pid, wsid, versionType, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_file_shapes")
	public String getRepositoryShapes(UserContext me, String uuid, String type) {
		OutPutReportWeb web = new OutPutReportWeb(me);
		// Returns the shapes of repository uuid of the given type.
		return web.getRepositoryShapes(uuid, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_complete")
	public String COEPALOutPutReportSave(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);

		String lang = params.get("lang");
		String taskName = params.get("taskName");
		String userId = params.get("userId");
		String wsId = params.get("wsId");
		String teamId = params.get("teamId");
		String profileId = params.get("profileId");
		String isExecute = params.get("isExecute");
		String config = params.get("config");
		String targetFileId = params.get("targetFileId");
		String targetShape = params.get("targetShape");
		String relationFileId = params.get("relationFileId");
		String isModify = params.get("isModify");
		String taskId = params.get("taskId");
		// Thirteen request values are read and forwarded. In the call, teamId and profileId come
		// before wsId, unlike the order of the reads. isExecute and isModify stay strings.
		return outPutReport.reportSave(lang, taskName, userId, teamId, profileId, wsId, isExecute, config, targetFileId,
				targetShape, relationFileId, isModify, taskId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_delete")
	public String COEPALOutPutReportDelete(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		String wsid = params.get("wsid");
		String id = params.get("id");
		String profileId = params.get("profileId");
		String teamId = params.get("teamId");
		// Deletes report id. The call order is id, wsid, profileId, teamId.
		return outPutReport.reportDelete(id, wsid, profileId, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_home_data_count")
	public String COEPALOutPutReportCount(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		String wsid = params.get("wsid");
		String teamId = params.get("teamId");
		String data = params.get("data");
		// Counts reports. teamId is passed first, then wsid and data.
		return outPutReport.reportCount(teamId, wsid, data);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_execute")
	public String COEPALOutPutReportExecute(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		String wsid = params.get("wsid");
		String id = params.get("id");
		String profileId = params.get("profileId");
		// Executes report id within workspace wsid using profile profileId.
		return outPutReport.reportExecute(id, wsid, profileId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_modify")
	public String COEPALOutPutReportModify(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		String id = params.get("id");
		// Returns the edit data for report id.
		return outPutReport.reportModify(id);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_execute_refresh")
	public String COEPALOutPutReportExecuteRefresh(UserContext me, RequestParams params) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		String id = params.get("id");
		String teamId = params.get("teamId");
		// Refreshes one row of the report list for the team.
		return outPutReport.refreshRowData(id, teamId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_templates_download")
	public String downloadOutPutReportTemplates(UserContext me, String appId, String templates) {
		OutPutReportWeb web = new OutPutReportWeb(me);
		// Downloads the templates listed in templates for appId.
		return web.downloadOutPutReportTemplates(appId, templates);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_templates_upload")
	public String uploadOutPutReportTemplates(UserContext me, String appId, String profileId, String param) {
		OutPutReportWeb web = new OutPutReportWeb(me);
		// Uploads templates. param carries the upload details as one string.
		return web.uploadOutPutReportTemplates(appId, profileId, param);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_publisher_add_home")
	public String COEPALPublisherData(UserContext me, String wsid, String teamId) {
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		// The add, stop and change home pages all call the same PALPublisherData with wsid and
		// teamId.
		return web.PALPublisherData(wsid, teamId);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_publisher_stop_home")
	public String COEPALPublisherStopDataHome(UserContext me, String wsid, String teamId) {
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		// Same helper call as the add home page; the response does not depend on which of the
		// three commands was used.
		return web.PALPublisherData(wsid, teamId);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_publisher_change_home")
	public String COEPALPublisherChangeDataHome(UserContext me, String wsid, String teamId) {
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		// Same helper call as the add and stop home pages.
		return web.PALPublisherData(wsid, teamId);
	}

	// 数据保存申请
	@Mapping("com.evvalio.apps.coe.pal_publish_add_save_data")
	public String COEPALPublishAddSaveData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String formData) {
		// Each element of formData whose id has at least 16 characters becomes one new grid row of
		// form item formItemDefId; shorter ids are skipped. Example: an element with a
		// 32-character id produces a row, one with an 8-character id does not. An element without
		// id would throw NullPointerException on length.
		JSONArray jsonArr = JSONArray.parseArray(formData);
		// One FormEngine, bound to the process instance, task and page, is reused for every row in
		// this call.
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject json = jsonArr.getJSONObject(i);
			// 通过id长度判断是否为模型
			if (json.getString("id").length() >= 16) {
				// 数据封装
				JSONObject jsonData = new JSONObject();
				// The row keys are the target form's column names. The description is always
				// empty, and the other four columns copy fileType, name, fileVersion and id from
				// the element.
				jsonData.put("PUBLISHDESC", "");
				jsonData.put("PUBLISTHTYPE", json.getString("fileType"));
				jsonData.put("PUBLISHFILENAME", json.getString("name"));
				jsonData.put("PUBLISHVERSION", json.getString("fileVersion"));
				jsonData.put("PUBLISHFILEID", json.getString("id"));
				// The parameter formData is reassigned to the single-row JSON. jsonArr was already
				// parsed from the original text, so the loop is unaffected.
				formData = jsonData.toString();
				boolean isCreate = true;
				// A fresh random row id is generated for every element, so two elements with the
				// same file id still become two separate rows.
				String rowBoId = UUIDGener.getUUID();
				// Each row is saved with isCreate true and empty strings for the three following
				// arguments.
				web.saveCommonGridRowData(web.getContext(), formItemDefId, rowBoId, formData, isCreate, "", "", "",
						false);
			}
		}
		// The success text is looked up in the _bpm.portal resource bundle. It is returned whether
		// zero, some or all elements were saved.
		@SuppressWarnings("deprecation")
		String jsonresult = ResponseObject.newOkResponse()
				.msg(I18nRes.findValue("_bpm.portal", "保存成功")).toString();
		return jsonresult;
	}

	// 数据保存停用
	@Mapping("com.evvalio.apps.coe.pal_publish_stop_save_data")
	public String COEPALPublishStopSaveData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String formData) {
		// Same flow as the publish-add save, with rows written to the stop columns; ids shorter
		// than 16 characters are again skipped.
		JSONArray jsonArr = JSONArray.parseArray(formData);
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject json = jsonArr.getJSONObject(i);
			// 通过id长度判断是否为模型
			if (json.getString("id").length() >= 16) {
				// 数据封装
				JSONObject jsonData = new JSONObject();
				// The stop row copies fileType, name, fileVersion and id into the STOP columns and
				// leaves STOPDESC empty.
				jsonData.put("STOPDESC", "");
				jsonData.put("STOPTYPE", json.getString("fileType"));
				jsonData.put("STOPFILENAME", json.getString("name"));
				jsonData.put("STOPVERSION", json.getString("fileVersion"));
				jsonData.put("STOPFILEID", json.getString("id"));
				formData = jsonData.toString();
				boolean isCreate = true;
				String rowBoId = UUIDGener.getUUID();
				web.saveCommonGridRowData(web.getContext(), formItemDefId, rowBoId, formData, isCreate, "", "", "",
						false);
			}
		}
		@SuppressWarnings("deprecation")
		String jsonresult = ResponseObject.newOkResponse()
				.msg(I18nRes.findValue("_bpm.portal", "保存成功")).toString();
		return jsonresult;
	}

	// 数据保存变更
	@Mapping("com.evvalio.apps.coe.pal_publish_change_save_data")
	public String COEPALPublishChangeSaveData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String formData) {
		// Same flow as the other two publish saves, writing change columns for each element whose
		// id has at least 16 characters.
		JSONArray jsonArr = JSONArray.parseArray(formData);
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject json = jsonArr.getJSONObject(i);
			// 通过id长度判断是否为模型
			if (json.getString("id").length() >= 16) {
				// 数据封装
				JSONObject jsonData = new JSONObject();
				// The change row copies the same four element fields; the description column
				// CHANGEDDESC stays empty.
				jsonData.put("CHANGEDDESC", "");
				jsonData.put("CHANGETYPE", json.getString("fileType"));
				jsonData.put("CHANGEFILENAME", json.getString("name"));
				jsonData.put("CHANGEDVERSION", json.getString("fileVersion"));
				jsonData.put("CHANGEFILEID", json.getString("id"));
				formData = jsonData.toString();
				boolean isCreate = true;
				String rowBoId = UUIDGener.getUUID();
				web.saveCommonGridRowData(web.getContext(), formItemDefId, rowBoId, formData, isCreate, "", "", "",
						false);
			}
		}
		@SuppressWarnings("deprecation")
		String jsonresult = ResponseObject.newOkResponse()
				.msg(I18nRes.findValue("_bpm.portal", "保存成功")).toString();
		return jsonresult;
	}

	@Mapping("com.evvalio.apps.coe.pal_publish_add_show_data")
	public String COEPALPublishAddShowData(UserContext me, String processInstId) {
		// Returns the publish-add data stored for processInstId.
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		return web.getPublishAddData(processInstId);
	}

	@Mapping("com.evvalio.apps.coe.pal_publish_stop_show_data")
	public String COEPALPublishStopShowData(UserContext me, String processInstId) {
		// Returns the publish-stop data stored for processInstId.
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		return web.getPublishStopData(processInstId);
	}

	@Mapping("com.evvalio.apps.coe.pal_publish_change_show_data")
	public String COEPALPublishChangeShowData(UserContext me, String processInstId) {
		// Returns the publish-change data stored for processInstId.
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		return web.getPublishChangeData(processInstId);
	}

	@Mapping("com.evvalio.apps.coe.pal_publish_history_of_repository")
	public String COEPALPublishHistoryOfRepository(UserContext me, String repositoryId, String wsId) {
		// Returns the publish history of one repository entry in workspace wsId.
		ProcessPublishWeb web = new ProcessPublishWeb(me);
		return web.getPublishHistoryList(repositoryId, wsId);
	}

	@SuppressWarnings("deprecation")
	@Mapping("com.evvalio.apps.coe.pal_backup_home")
	public String CoEPALBackupHome(UserContext me, String wsId) {
		// Returns the backup home page of workspace wsId.
		CoEPALBackupWeb web = new CoEPALBackupWeb(me);
		return web.getHomePage(wsId);
	}

	@Mapping("com.evvalio.apps.coe.pal_backup_data")
	public String CoEPALBackupData(UserContext me, String wsId) {
		// Returns the backup list of workspace wsId.
		CoEPALBackupWeb web = new CoEPALBackupWeb(me);
		return web.getBackupData(wsId);
	}

	// 添加备份
	@Mapping("com.evvalio.apps.coe.pal_backup_add")
	public String CoEPALBackupAdd(UserContext me, String wsId, String remark) {
		// remark is stored with the new backup of workspace wsId.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.saveBackup(wsId, remark);
	}

	// 备份删除
	@Mapping("com.evvalio.apps.coe.pal_backup_delete")
	public String CoEPALBackupDelete(UserContext me, String wsId, String id) {
		// Deletes backup id of workspace wsId through deleteBackup.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.deleteBackup(wsId, id);
	}

	// 备份还原
	@Mapping("com.evvalio.apps.coe.pal_backup_recover")
	public String CoEPALBackupRecover(UserContext me, String wsId, String id) {
		// Restores workspace wsId from backup id. The returned text is the helper's result;
		// completion can be polled through the state command.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.recoverBackup(wsId, id);
	}

	// 备份状态获取
	@Mapping("com.evvalio.apps.coe.pal_backup_state")
	public String CoEPALBackupState(UserContext me, String wsId, String id) {
		// Returns the current state of backup id, for polling after a restore or other long step.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.getBackupState(wsId, id);
	}

	// 备份导出启动接口
	@Mapping("com.evvalio.apps.coe.pal_backup_export")
	public String CoEPALBackupExport(UserContext me, String wsId, String id) throws Exception {
		// Starts exporting backup id; exceptions from the helper propagate as declared.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.getBackupExport(wsId, id);
	}

	// 备份导出进度接口
	@Mapping("com.evvalio.apps.coe.pal_backup_export_progress")
	public String CoEPALBackupExportProgress(UserContext me, String wsId, String id) throws Exception {
		// Returns export progress for backup id; it pairs with the export start and download
		// commands.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.getBackupExportProgress(wsId, id);
	}

	// 备份导出下载接口
	@Mapping("com.evvalio.apps.coe.pal_backup_export_download")
	public String CoEPALBackupExportDownload(UserContext me, String wsId, String id) throws Exception {
		// Returns the download of an exported backup once the export has finished, as reported by
		// the progress command.
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		return backupWeb.getBackupExportDownload(wsId, id);
	}

	@Mapping("com.evvalio.apps.coe.pal_backup_update")
	public String CoEPALBackupUpdate(UserContext me, String id, String remark) {
		CoEPALBackupWeb backupWeb = new CoEPALBackupWeb(me);
		// Updates only the remark of backup id; no workspace id is needed.
		return backupWeb.updateBackup(id, remark);
	}

	// 导入组织模型
	@Mapping("com.evvalio.apps.coe.pal_repository_import_org")
	public String CoEPALRepositoryImportOrg(UserContext me, String wsId, String teamId, String parentId,
			String fileName) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The call order is wsId, parentId, fileName, teamId, which differs from the request
		// order, where teamId comes second.
		return web.importOrgModel(wsId, parentId, fileName, teamId);
	}

	// 导入组织模板
	@Mapping("com.evvalio.apps.coe.pal_repository_import_org_template")
	public String CoEPALRepositoryTemplateOrgUrl(UserContext me, String category) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the import template address for the category.
		return web.getImportTemplateUrl(category);
	}

	@Mapping("com.evvalio.apps.coe.pal_repository_get_pal_treedata_by_dept")
	public String getCoEPALRepositoryTreeDataByDept(UserContext me, String wsId, String categorys) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns repository tree data grouped by department, for the listed categories.
		return web.getCoEPALRepositoryTreeDataByDept(wsId, categorys);
	}

	@Mapping("com.evvalio.apps.coe.pal_repository_get_pal_treedata")
	public String getCoEPALRepositoryTreeData(UserContext me, String wsId, String categorys) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns repository tree data for the listed categories, without department grouping.
		return web.getCoEPALRepositoryTreeData(wsId, categorys);
	}

	// 文件引用知识
	@Mapping("com.evvalio.apps.coe.pal_link_of_repository")
	public String getPALLinkOfRepository(UserContext me, String wsId, String plId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the repository entries linked to plId in workspace wsId.
		return web.getPALLinkOfRepository(wsId, plId);
	}

	// pal保存流程文件
	@Mapping("com.evvalio.apps.coe.pal_repository_process_define_save")
	public String saveProcessDefine(UserContext me, String uuid, String define, String teamId, String messages) {
		// The response defaults to the empty string and is replaced by the helper's result on
		// success.
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		String ro = "";
		try {
			ro = web.saveProcessDefine(me, uuid, define, teamId, messages);
		} catch (IOException e) {
			e.printStackTrace();
			// Only IOException is caught. Its stack trace is printed and an error response
			// carrying the exception message is returned; other exceptions propagate.
			return ResponseObject.newErrResponse(ExceptionUtil.getMessage(e)).toString();
		}
		return ro;
	}

	// 修改流程信息的检出校验
	@Mapping("com.evvalio.apps.coe.pal_repository_process_define_get_lock_info")
	public String getCheckoutInfo(UserContext me, String uuid) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Returns the current checkout holder information for uuid, used before editing.
		return web.getCheckoutInfo(uuid);
	}

	// 修改流程信息检出
	@Mapping("com.evvalio.apps.coe.pal_repository_process_define_edit_getlock")
	public String setCheckoutRight(UserContext me, String uuid) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Takes the checkout right on uuid for the caller; it pairs with the release command.
		return web.setCheckoutRight(uuid);
	}

	// 修改流程信息释放
	@Mapping("com.evvalio.apps.coe.pal_repository_process_define_edit_releaselock")
	public String releaseCheckoutRight(UserContext me, String uuid) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Releases the caller's checkout on uuid; the leave handler also calls this after its
		// event.
		return web.releaseCheckoutRight(uuid);
	}

	/**
	 * 
	 * 完成图例的编辑和删除
	 */
	@Mapping("com.evvalio.apps.coe.pal_repository_designer_shape_update_text_or_delete")
	public String updateShapeTextOrDeleteShape(UserContext me, String uuid, String shapeId, String shapeText,
			int type) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// type, bound as an int, chooses between updating the text of shapeId and deleting it.
		return web.updateShapeTextOrDeleteShape(uuid, shapeId, shapeText, type);
	}

	/**
	 * 
	 * 获取和图例name相同的图例并筛选出与当前图例类型相同的图例信息
	 */
	@Mapping("com.evvalio.apps.coe.pal_repository_designer_shape_same_text_check")
	public String getShapeSameTexts(UserContext me, String uuid, String shapeId, String shapeText) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Returns shapes of the same text and type as shapeId within uuid.
		return web.getShapeSameTexts(uuid, shapeId, shapeText);
	}

	// 角色角标查询相关组织樹形数据
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_deptname_query")
	public String repositoryDesignerRelationShapDeptName(UserContext me, String deptIds) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Returns department names for the given deptIds string.
		return web.getRelationShapDeptName(deptIds);
	}

	// 流程与关卡导出接口
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_processlevel_repository_export")
	public String exportRepository(UserContext me, String wsId, String uuid) throws Exception {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Exports repository uuid from workspace wsId; exceptions propagate as declared.
		return web.exportRepository(wsId, uuid);
	}

	// 流程与关卡导入接口
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_processlevel_repository_import")
	public String importRepository(UserContext me, String wsId, String uuid, String fileName) throws Exception {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Imports fileName into workspace wsId under uuid; exceptions propagate as declared.
		return web.importRepository(wsId, uuid, fileName);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_lock_or_unlock_process")
	public String COEPALlockOrUnlockProcess(UserContext me, String uuid, String optype) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// optype selects lock or unlock of the process uuid.
		return designerWeb.lockOrUnlockProcess(uuid, optype);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_process_lock_state_check")
	public String checkProcessLockState(UserContext me, String uuid) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// Returns the lock state of process uuid.
		return designerWeb.checkProcessLockState(uuid);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_shape_relation_integrity_check")
	public String COEPALCheckShapeRelationIntegrity(UserContext me, String wsId) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Checks the shape relations of a workspace and repairs them through
		// checkAndRepairShapeRelation.
		return web.checkAndRepairShapeRelation(wsId);
	}

	@Mapping("com.evvalio.apps.coe.pal_ws_shape_relation_restore")
	public String COEPALShapeRelationRestore(UserContext me, String lossData) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Restores shape relations from the lossData string, for example data reported by the
		// integrity check.
		return web.shapeRelationRestore(lossData);
	}

	// 特殊属性保存接口
	@Mapping("com.evvalio.apps.coe.pal_processlevel_special_attribute_save")
	public String COEPALPROCESSLEVELSpecialAttributeSave(UserContext me, String wsId, String id, String plId,
			String type, String opType, String value) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Saves a special attribute. opType and value are passed as received, in the order wsId,
		// id, plId, type, opType, value.
		return web.SpecialAttributeSave(wsId, id, plId, type, opType, value);
	}

	// 特殊属性删除接口
	@Mapping("com.evvalio.apps.coe.pal_processlevel_special_attribute_delete")
	public String COEPALPROCESSLEVELSpecialAttributeDelete(UserContext me, String id) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Deletes special attribute id through SpecialAttributeSaveDelete.
		return web.SpecialAttributeSaveDelete(id);
	}

	// output report关联的文件是否含有output process配置
	@Mapping("com.evvalio.apps.coe.pal_outputreport_output_process_check")
	public String COEPALOUTPUTREPORTOutputProcessCheck(UserContext me, String fileId) {
		OutPutReportWeb web = new OutPutReportWeb(me);
		// Reports whether file fileId has output process configuration.
		return web.checkOutputProcess(fileId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_output_process_create")
	public String COEPALOUTPUTREPORTOutputProcessCreate(UserContext me, String wsId, String teamId, String fileId) {
		// The creator is the caller's uid from the session; workspace, team and file ids come from
		// the request.
		return PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, me.getUID(), teamId, fileId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_output_process_preview")
	public String COEPALOUTPUTREPORTOutputProcessPreview(UserContext me, String taskId) {
		// Returns the preview for report task taskId, with the context passed to the query
		// manager.
		return PALRepositoryQueryAPIManager.getInstance().outputReportPreview(me, taskId);
	}

	@Mapping("com.evvalio.apps.coe.pal_outputreport_output_process_download")
	public String COEPALOUTPUTREPORTOutputProcessDownload(UserContext me, String taskId) {
		// Returns the download for report task taskId.
		return PALRepositoryQueryAPIManager.getInstance().outputReportDownload(me, taskId);
	}

	// repository导出组织架构数据接口
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_export_org_data")
	public String COEPALRESPOSITORYExportOrgData(UserContext me, String ruuid, String wsId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The arguments are swapped relative to the request: exportOrgData takes wsId before
		// ruuid.
		return web.exportOrgData(wsId, ruuid);
	}

	// 图例上传文件控制删除按钮
	@Mapping("com.evvalio.apps.coe.pal_processlevel_shape_upfile_del")
	public String COEPALPROCESSLEVELShapeUpfileDel(UserContext me, String appId, String repositoryName,
			String groupValue, String ruuid, String fileName) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Deletes an uploaded shape file by app, repository name, group value, ruuid and file
		// name.
		return web.delShapeUpfile(appId, repositoryName, groupValue, ruuid, fileName);
	}

	// 图例上传文件控制保存接口
	@Mapping("com.evvalio.apps.coe.pal_processlevel_shape_upfile_save")
	public String COEPALPROCESSLEVELShapeUpfileSave(UserContext me, String appId, String repositoryName,
			String groupValue, String ruuid, String fileNames, String type) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Saves uploaded shape files. fileNames is one string, and type is passed unchanged.
		return web.saveShapeUpfile(appId, repositoryName, groupValue, ruuid, fileNames, type);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_image_save")
	public String COEPALPLRESPOSITORYSaveImage(UserContext me, String uuid) {
		// The image is saved with both flags set to true. The endpoint returns OK once saveImage
		// returns; any exception it throws propagates.
		PALRepositoryQueryAPIManager.getInstance().saveImage(uuid, true, true);
		return ResponseObject.newOkResponse().toString();
	}

	// 提供给知识和流程跳转设计器所有数据最初始值
	@Mapping("com.evvalio.apps.coe.pal_processlevel_designer_data_query")
	public String COEPALPROCESSLEVELDesignerData(UserContext me, String wsId, String uuid) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The arguments are swapped: getPortalParam takes uuid first and wsId second.
		return web.getPortalParam(uuid, wsId);
	}

	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_viewer_portal_link_perm_check")
	public String COEPALRESPOSITORYDesignerViewerPortalLinkPerm(UserContext me, String uuid) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Checks whether the viewer link of uuid may be opened from the portal.
		return web.getDesignerViewerPortalLinkPerm(uuid);
	}

	// 发布知识打开wc发布历史文件
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_viewer_portal_open_page")
	public String COEPALRESPOSITORYDesignerViewerPortalOpen(UserContext me, String uuid) {
		// Builds the publish portal page for uuid with null as the third argument.
		return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, uuid, null);
	}

	// 名字图例数据保存
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_address_shape_data_save")
	public String COEPALRESPOSITORYDesignerAddressShapeDataSave(UserContext me, String data) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Saves address shape data passed as one string.
		return web.saveAddressShapeData(data);
	}

	// 名字图例数据查询
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_address_shape_query")
	public String COEPALRESPOSITORYDesignerAddressShape(UserContext me, String objIds, String shapeId, String uuid) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns address shape data for the given objects, shape and file.
		return web.getAddressShape(objIds, shapeId, uuid);
	}

	// 获取名字图例的名字
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_address_names_shape_query")
	public String COEPALRESPOSITORYDesignerAddressShape(UserContext me, String objIds, String shapeId, String uuid,
			String type) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// This overload adds type and returns names through getAddressNames instead of full shape
		// data.
		return web.getAddressNames(objIds, shapeId, uuid, type);
	}

	// 获取自定义树形结构
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_aws_org_page")
	public String COEPALRESPOSITORYDesignerAwsOrg(UserContext me, String wsId, String fileId, String shapeId,
			String attrId, String ref) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns the org tree page used to link a shape attribute in a file.
		return web.getAwsOrgPortal(wsId, fileId, shapeId, attrId, ref);
	}

	// 根据节点id查询子树结构
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_aws_org_tree_node_query")
	public String COEPALRESPOSITORYDesignerAwsOrgTreeNode(UserContext me, String pid, String uuid, String type,
			String scope, boolean multiple) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns org tree nodes under pid. multiple is bound as a boolean and forwarded.
		return web.getAwsOrgTreeData(pid, uuid, type, scope, multiple);
	}

	// 根据节点id查询子树结构
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_aws_org_tree_node_child_query")
	public String COEPALRESPOSITORYDesignerAwsOrgTreeNodeChildData(UserContext me, String uuid, String type) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns the children of node uuid for the given type.
		return web.getAwsOrgTreeNodeChildData(uuid, type);
	}

	// 自定义树形结构模糊查询
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shapes_aws_org_tree_query")
	public String COEPALRESPOSITORYDesignerAwsOrgTreeQuery(UserContext me, String autoContent, String wsId, String ref) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Searches the org tree by text within workspace wsId and ref.
		return web.queryAwsOrgTree(autoContent, wsId, ref);
	}

	// 自定义树形结构关联保存
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_aws_org_relevance_save")
	public String COEPALRESPOSITORYDesignerAwsOrgRelevanceSave(UserContext me, String relationAwsOrg, String shapeId,
			String fileId, String shapeGroupId, String attrId, String shapeText) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Saves links between a shape and org entries; shapeText is saved alongside.
		return web.saveAwsOrgRelevance(relationAwsOrg, shapeId, fileId, shapeGroupId, attrId, shapeText);
	}

	// 获取自定义角标信息
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_aws_org_relevance_name_query")
	public String COEPALRESPOSITORYDesignerAwsOrgRelevanceName(UserContext me, String fileId, String shapeId,
			String shapeName, String shapeCategory) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(me);
		// Returns the names of the org links of a shape.
		return web.getAwsOrgRelevanceName(fileId, shapeId, shapeName, shapeCategory);
	}

	// outPutReport自定义树形结构页面
	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_aws_org_page")
	public String COEPALOutputreportAwsOrgPage(UserContext me, String wsid, String teamId, String methodType, String targetMethodType, String type) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns the org tree page used by output reports.
		return outPutReport.getOutputreportAwsOrgPage(wsid, teamId, methodType, targetMethodType, type);
	}

	// outPutReport自定义树形结构数据
	@Mapping("com.evvalio.apps.coe.pal_outputreport_pal_aws_org_tree_data_query")
	public String COEPALOutputreportAwsOrgTreeData(UserContext me, String wsid, String teamId, String methodType,
			String type) {
		OutPutReportWeb outPutReport = new OutPutReportWeb(me);
		// Returns org tree data for output reports; type is forwarded unchanged.
		return outPutReport.getOutputreportAwsOrgTreeData(wsid, teamId, methodType, type);
	}

	// repositoryDesignerDeleteLog
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_shape_log_record_noop_delete")
	public String COEPALRepositoryDesignerDeleteLog(UserContext me, String uuid, String delnode, String delnum) {
		CoeProcessLevelWeb processWeb = new CoeProcessLevelWeb(me);
		// Forwards the deleted node string and count string to the helper.
		return processWeb.COEPALRepositoryDesignerDeleteLog(uuid, delnode, delnum);
	}

	@Mapping("com.evvalio.apps.coe.pal_m_process_designer_properties_page")
	public String processDesignerPropertiesPage(UserContext me, RequestParams params) {
		ProcessBPMNDesignerController controller = new ProcessBPMNDesignerController();
		try {
			// Registers a new session for the caller's uid, client IP, language and device type,
			// and builds a fresh UserContext from it. The BPMN controller therefore runs under
			// that new session, not the incoming one.
			String sid = new SessionImpl()
					.registerSession("A", me.getUID(), me.getClientIP(), me.getLanguage(), me.getDeviceType(), false,
							null)
					.getSessionId();
			return controller.getPropertiesPage(UserContext.fromSessionId(sid), params);
		} catch (Exception e) {
			// Any exception from session registration or page building becomes an error alert page
			// showing the exception message, instead of propagating.
			return AlertWindow.getErrorMessagePage("发生错误", e.getMessage());
		}

	}

	@Mapping("com.evvalio.apps.coe.pal_process_designer_manage_factory_judge_correlate")
	public String manageFactorJudgeCorrelateBpms(UserContext me, String processDefId) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Returns whether process definition processDefId is correlated, as decided by
		// manageFactorJudgeCorrelateBpms.
		return web.manageFactorJudgeCorrelateBpms(processDefId);
	}

	// 修改worksapce时数据查询接口
	@Mapping("com.evvalio.apps.coe.pal_ws_update_data_query")
	public String getUpdateWorkspaceDataById(UserContext me, String wsId) {
		CoeWorkSpaceWeb web = new CoeWorkSpaceWeb(me);
		// Returns the data shown when editing workspace wsId.
		return web.getUpdateWorkspaceDataById(wsId);
	}

	// 修改worksapce保存接口
	@Mapping("com.evvalio.apps.coe.pal_ws_update_save")
	public String saveWorkspace(UserContext me, String wsId, String name, String desc, String type, String admin) {
		CoeWorkSpaceWeb web = new CoeWorkSpaceWeb(me);
		// type is parsed with Integer.parseInt, so it must be numeric; name, desc and admin are
		// passed as strings.
		return web.saveWorkspace(wsId, name, desc, Integer.parseInt(type), admin);
	}

	// 高级管理
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_app_data")
	public String getPalPlManageApp(UserContext me) {
		PalManageWeb fileWeb = new PalManageWeb(me);
		// Returns the advanced management app data.
		return fileWeb.getPalPlManageApp();
	}

	// 工作空间管理
	@Mapping("com.evvalio.apps.coe.pal_ws_manage_data")
	public String getPalPlWsManageData(UserContext me) {
		CoeWorkSpaceWeb we = new CoeWorkSpaceWeb(me);
		// Returns the workspace management data.
		return we.getCoeWorkSpaceManageData();
	}

	// 获取备份的数据
	@Mapping("com.evvalio.apps.coe.pal_ws_backup_data_query")
	public String getPalPlWsBackupData(UserContext me, String wsId) {
		CoEPALBackupWeb web = new CoEPALBackupWeb(me);
		// Returns backup data of a workspace, through the backup helper rather than the workspace
		// helper.
		return web.getPalPlWsBackupData(wsId);
	}

	// 知识库树结构接口
	@Mapping("com.evvalio.apps.coe.pal_processlevel_tree_data")
	public String getPalProcesslevelTreeData(UserContext me, String wsId, String teamId, String pid, String createUsers,
			String orgIds, String methodIds) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns one tree level under pid, filtered by creators, org ids and method ids.
		return web.getPalProcesslevelTreeData(wsId, teamId, pid, createUsers, orgIds, methodIds);
	}

	// 获取所有文件夹和文件模型类型
	@Mapping("com.evvalio.apps.coe.pal_processlevel_create_method_list")
	public String getPalProcessLevelCreateMethodList(UserContext me, String category, String methodId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the folder and file types available for a category and method.
		return web.getPalProcessLevelCreateMethodList(category, methodId);
	}

	// 创建文件夹
	@Mapping("com.evvalio.apps.coe.pal_processlevel_folder_create_save")
	public String saveCreatePalProcessLevelFolder(UserContext me, String wsId, String teamId, String method, String id,
			String parentId, String name, String desc) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Saves a new folder with name and desc under parentId, using method to type it.
		return web.saveCreatePalProcessLevelFolder(wsId, teamId, method, id, parentId, name, desc);
	}

	// 新建文件
	@Mapping("com.evvalio.apps.coe.pal_processlevel_repository_create_save")
	public String saveCreatePalProcessLevelRepository(UserContext me, String wsId, String teamId, String category,
			String method, String parentId, String container, Integer securityLevel) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Saves a new file. securityLevel is an Integer, so it may be null when absent.
		return web.saveCreatePalProcessLevelRepository(wsId, teamId, category, method, parentId, container,
				securityLevel);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer")
	public String saveCreatePalProcessLevelRepositoryDesigner(UserContext me, String wsId, String teamId,
			String category, String method, String parentId, String container, Integer securityLevel, String name) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Same as the plain file creation, with an extra name argument for the designer path.
		return web.saveCreatePalProcessLevelRepositoryDesigner(wsId, teamId, category, method, parentId, container,
				securityLevel, name);
	}

	// 获取当前准备创建数据的架构路径
	@Mapping("com.evvalio.apps.coe.getArchitecturePath")
	public String getArchitecturePath(UserContext me, String parentId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the architecture path of the parent under which new data will be created.
		return web.getArchitecturePath(parentId);
	}

	// 检查模型对象名称是否重复创建
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_checkname")
	public String checkCreatePalProcessLevelRepository(UserContext me, String title, String method) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Checks whether title is already used for the given method.
		return web.checkCreatePalProcessLevelRepository(title, method);
	}

	// 组织，岗位，人员在知识界面直接创建
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_CreateSystemModelBySelectType")
	public String CreateSystemModelBySelectType(UserContext me, String title, String type, String method, String uuid,
			String parentId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Creates a system model of the chosen type directly, with title, method, uuid and
		// parentId.
		return web.CreateSystemModelBySelectType(title, type, method, uuid, parentId);

	}

	// 创建部门角色等对象
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_shape_createDialogModel")
	public String createDialogModel(UserContext me, String uuid, String methodId, String wsId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Creates the dialog model for uuid, methodId and wsId.
		return web.createDialogModel(uuid, methodId, wsId);
	}

	// 创建角色时查询是否存在同名的角色
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_relation_find_same_role")
	public String relationFindSameRole(UserContext me, String uuid, String methodId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Checks for a role with the same name for uuid and methodId.
		return web.relationFindSameRole(uuid, methodId);
	}

	// 质量检查
	@Mapping("com.evvalio.apps.coe.pal_repository_process_define_Quality_check")
	public String defineQualityCheck(UserContext me, String sid, String uuid, String obj) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The sid is taken from the request here, in addition to the caller's context, and is
		// passed to the quality check.
		return web.defineQualityCheck(sid, uuid, obj);
	}

	// 性能
	@Mapping("com.evvalio.apps.coe.pal_repository_process_define_Performance_check")
	public String definePerformanceCheck(UserContext me, String sid, String obj) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Runs the performance check with the sid from the request and the obj string.
		return web.definePerformanceCheck(sid, obj);
	}

	// 添加评论
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_add_reply")
	public String createReply(UserContext me, String ruuid, String replyContent) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The context is passed again to createReply, together with the repository id and reply
		// text.
		return web.createReply(me, ruuid, replyContent);

	}

	// 获取评论
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_GetReply")
	public String GetReply(UserContext me, RequestParams params, String start, String size, String ruuid) {
		// The two numbers start at -1, but every path below replaces that value.
		String returnstrs = "";
		int startnum = -1;
		int sizenum = -1;
		// An empty start defaults to 1 and an empty size to 20; a non-empty, non-numeric value
		// throws NumberFormatException. Example: start="" and size="5" leads to getReplyList(1, 5,
		// ruuid).
		if (!UtilString.isEmpty(start)) {
			startnum = Integer.parseInt(start);
		} else {
			startnum = 1;
		}
		if (!UtilString.isEmpty(size)) {
			sizenum = Integer.parseInt(size);
		} else {
			sizenum = 20;
		}

		CoeProcessLevelWeb mdWeb = new CoeProcessLevelWeb(me);
		// Returns the reply page starting at startnum, holding sizenum replies, for repository
		// ruuid.
		returnstrs = mdWeb.getReplyList(startnum, sizenum, ruuid);

		return returnstrs.toString();

	}

	// 删除评论
	@Mapping("com.evvalio.apps.coe.pal_delete_reply_by_id")
	public String deleteReply(UserContext me, RequestParams params, String sid, String replyId, String messageId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Deletes reply replyId linked to messageId.
		return web.deleteReply(replyId, messageId);
	}

	// 获取最近使用和收藏
	@Mapping("com.evvalio.apps.coe.pal_processlevel_recent_and_favorite_data_query")
	public String getRecentAndFavoriteRepository(UserContext me, String wsId, String teamId, String createUsers,
			String orgIds, String methodIds) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The context is passed again so that recent and favourite items can be looked up for this
		// caller.
		return web.getRecentAndFavoriteRepository(me, wsId, teamId, createUsers, orgIds, methodIds);
	}

	// 收藏文件
	@Mapping("com.evvalio.apps.coe.pal_processlevel_favorite_save")
	public String savePalProcessLevelFavoriteData(UserContext me, String wsId, String teamId, String versionId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Marks versionId as a favourite within the workspace and team.
		return web.savePalProcessLevelFavoriteData(wsId, teamId, versionId);
	}

	// 取消收藏
	@Mapping("com.evvalio.apps.coe.pal_processlevel_favorite_cancel")
	public String cancelPalProcessLevelFavorite(UserContext me, String wsId, String teamId, String versionId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Removes versionId from the favourites within the workspace and team.
		return web.cancelPalProcessLevelFavorite(wsId, teamId, versionId);
	}

	// 获取一级文件信息
	@Mapping("com.evvalio.apps.coe.pal_processlevel_repository_child_data_query")
	public String getPalProcessLevelRepositoryChildData(UserContext me, String wsId, String teamId, String id,
			String createUsers, String orgIds, String methodIds) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the first-level children of id, using the same filters as the tree query.
		return web.getPalProcessLevelRepositoryChildData(wsId, teamId, id, createUsers, orgIds, methodIds);
	}

	// 拖拽
	@Mapping("com.evvalio.apps.coe.pal_processlevel_repository_order_index_update")
	public String updatePalProcessLevelRepositoryOrderIndex(UserContext me, String wsId, String currentId,
			String originId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Moves currentId relative to originId by updating order indexes.
		return web.updatePalProcessLevelRepositoryOrderIndex(wsId, currentId, originId);
	}

	// 获取详情数据
	@Mapping("com.evvalio.apps.coe.pal_processlevel_repository_detail_data_query")
	public String getPalProcessLevelRepositoryDetailData(UserContext me, String wsId, String teamId, String id) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the detail data of entry id.
		return web.getPalProcessLevelRepositoryDetailData(wsId, teamId, id);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_move_save")
	public String movePalProcessLevelRepository(UserContext uc, String teamId, String sourceData, String targetData) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
		// Moves the entries in sourceData to targetData, both passed as strings.
		return web.movePalProcessLevelRepository(teamId, sourceData, targetData);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_copy_save")
	public String copyPalProcessLevelRepository(UserContext uc, String wsId, String teamId, String sourceIds,
			String targetId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
		// Copies sourceIds under targetId within the workspace and team.
		return web.copyPalProcessLevelRepository(wsId, teamId, sourceIds, targetId);
	}

	@Mapping("com.evvalio.apps.coe.pal_processlevel_remove")
	public String removePalRepositoryLevel(UserContext uc, String wsId, String teamId, String repositoryIds) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
		// Removes the entries in repositoryIds from the workspace.
		return web.removePalRepositoryLevel(wsId, teamId, repositoryIds);
	}

	// 获取文件版本数据
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_version_manager_data")
	public String getPalProcessLevelVersionData(UserContext uc, String wsId, String teamId, String id) {
		CoeDesignerWeb web = new CoeDesignerWeb(uc);
		// Returns the version data of file id.
		return web.getPalProcessLevelVersionData(wsId, teamId, id);
	}

	// 创建新版本
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_version_manager_create")
	public String createPalDesignerNewVersion(UserContext uc, String wsId, String teamId, String id,
			@Param(defaultValue = "true") boolean isLargeIteration) {
		// isLargeIteration defaults to true when the request omits it, through the Param
		// annotation, and is forwarded to createPalDesignerNewVersion.
		CoeDesignerWeb web = new CoeDesignerWeb(uc);
		return web.createPalDesignerNewVersion(wsId, teamId, id, isLargeIteration);
	}

	// 删除版本
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_version_manager_delete")
	public String deletePalDesignerVersion(UserContext uc, String wsId, String teamId, String id) {
		CoeDesignerWeb web = new CoeDesignerWeb(uc);
		// Deletes the version id of a file.
		return web.deletePalDesignerVersion(wsId, teamId, id);
	}

	// 使用版本
	@Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_version_manager_use")
	public String changePalDesignerVersionUse(UserContext uc, String wsId, String teamId, String id) {
		CoeDesignerWeb web = new CoeDesignerWeb(uc);
		// Makes version id the version in use.
		return web.changePalDesignerVersionUse(wsId, teamId, id);
	}

	// 获取文件属性数据
	@Mapping("com.evvalio.apps.coe.pal_processlevel_property_data_query")
	public String getPalProcessLevelPropertyData(UserContext uc, String wsId, String teamId, String id) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
		// Returns the property data of entry id.
		return web.getPalProcessLevelPropertyData(wsId, teamId, id);
	}

	// 图例管理
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_shape_config_dialog_page")
	public String coePalPlManageShapeConfigQueryDialog(UserContext me, String wsId, String type, String shapeId,
			String category, String defaultCategory, String commonShapeConfig, String specialShapeConfig,
			String attributesJsonArray, String relationData, String shapeKey) {
		PalManageWeb fileWeb = new PalManageWeb(me);
		// Returns the shape configuration dialog; all ten values are forwarded in order.
		return fileWeb.openCoePalPlManageShapeConfigQueryDialog(wsId, type, shapeId, category, defaultCategory,
				commonShapeConfig, specialShapeConfig, attributesJsonArray, relationData, shapeKey);
	}

	// 图例管理
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_shape_config_update_dialog_page")
	public String coePalPlManageShapeConfigUpdateDialog(UserContext me, String wsId, String shapeId, String category,
			String defaultCategory, String horVerArray, String type, String horizontal, String verity, String showType,
			String textContent, String key, String attrName, String isShowAttrName, String iconContent) {
		PalManageWeb fileWeb = new PalManageWeb(me);
		// Returns the dialog for updating one shape configuration; all fourteen values are
		// forwarded in order.
		return fileWeb.openCoePalPlManageShapeConfigUpdateDialog(wsId, shapeId, category, defaultCategory, horVerArray,
				type, horizontal, verity, showType, textContent, key, attrName, isShowAttrName, iconContent);
	}

	// 修改组合图标
	@Mapping("com.evvalio.apps.coe.pal_pl_manage_shape_config_update_select_content")
	public String coePalPlManageShapeConfigUpdateSelectContent(UserContext me) {
		PalManageWeb fileWeb = new PalManageWeb(me);
		// Returns the selection content used to change a combined icon.
		return fileWeb.openCoePalPlManageShapeConfigUpdateSelectContent();
	}

	// 获取图形更多属性内容
	@Mapping("com.evvalio.apps.coe.pal_pl_more_attribute")
	public String COEPALPLMoreAttribute(UserContext me, String type, String wsId, String uuid, String processDefId,
			String shapeName, String category, String defaultCategory) {
		CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
		// The context is passed again as the first argument of getMoreAttritbute; the method name
		// is used as it stands.
		return designerWeb.getMoreAttritbute(me, type, wsId, uuid, processDefId, shapeName, category, defaultCategory);
	}

	// 更新文件密级
	@Mapping("com.evvalio.apps.coe.pal_pl_file_security_level_update")
	public String updatePalProcessFileSecurityLevel(UserContext me, String uuid, Integer securityLevel) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Sets the security level of file uuid; securityLevel may be null.
		return web.updateRepositorySecurityLevel(uuid, securityLevel);
	}

	// 批量更新文件密级
	@Mapping("com.evvalio.apps.coe.pal_pl_file_security_level_batch_update")
	public String updatePalProcessFileSecurityLevel(UserContext me, String fileList) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Updates security levels for several files, described by the fileList string.
		return web.batchUpdateRepositorySecurityLevel(fileList);
	}

	// 统计待标记文档数
	@Mapping("com.evvalio.apps.coe.pal_pl_file_unmark_num_query")
	public String getPalProcessFileUnmarkNum(UserContext me, String wsId, String teamId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the number of files waiting to be marked in the workspace and team.
		return web.getUnmarkFileNum(wsId, teamId);
	}

	// 查询文档权限
	@Mapping("com.evvalio.apps.coe.pal_pl_file_permission_query")
	public String checkPalProcessFilePermission(UserContext me, String uuid) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// The permission result object is turned into text with toString before it is returned.
		return web.checkFilePemission(uuid).toString();
	}
	
	// 批量查询文档权限
	@Mapping("com.evvalio.apps.coe.pal_pl_file_permission_batch_query")
	public String checkPalProcessFilePermissionBathch(UserContext me, String uuids, boolean isSub) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Checks permissions for several uuids; isSub is forwarded, and the result is turned into
		// text with toString.
		return web.checkFilePermissionBatch(uuids, isSub).toString();
	}
	
	// 获取文档版本升级diff数据
	@Mapping("com.evvalio.apps.coe.pal_repository_model_version_diff_query")
	public String getRepositoryModelVersionDiff(UserContext me, String id) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns the version upgrade diff of document id.
		return web.getRepositoryModelVersionDiff(id);
	}
	
	/**
	 * 验证模型形状填写属性
	 * 
	 * @param me
	 * @param uuid 流程设计器的模型文件的UUID
	 * @param define 模型定义，其中包括完整流程图、流程脚本等
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_repository_define_shape_attr_valid")
	public String validRepositoryShapeAttr(UserContext me, String uuid, String define) {
		CoeDesignerWeb web = new CoeDesignerWeb(me);
		// Validates the shape attributes in define for model uuid and returns the helper's result.
		return web.validRepositoryShapeAttr(uuid, define);
	}

	/**
	 * 条件查询
	 * @param me
	 * @param wsId
	 * @param teamId
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_condition_data_query")
	public String queryConditionData(UserContext me, String wsId, String teamId) {
		CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
		// Returns condition query data for the workspace and team.
		return web.queryConditionData(wsId, teamId);
	}
}
