/*
 * Converts quick-link and link-group models to JSON for the portal, and lists navigation entries
 * that a user may open. For a quick link, model2Json copies the bean and adds a localized name. It
 * resolves a URL through getLinkUrl and sets an "isDelete" flag from link ownership, group
 * permission and administrator status. getNavArrayOfHaveUrl walks the navigation tree three levels
 * deep (subsystem, directory, function) and returns a flat array of permitted entries with
 * slash-joined titles.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.apps.addons.xpages.cache.XPagesLinkGroupCache;
import com.evvalio.apps.addons.xpages.model.XPagesLinkGroupModel;
import com.evvalio.apps.addons.xpages.model.XPagesLinkQuicklyFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 企业信息门户应用 <br>
 * 
 */
public class XpagesLinkQuicklyUtils {

	/**
	 * 快捷链接 Model 列表转 JSONArray
	 * @param me
	 * @param list
	 * @return
	 */
	public static JSONArray linkQuicklyList2JSONArray(UserContext me, List<XPagesLinkQuicklyFunctionModel> list) {
		JSONArray jsonArray = new JSONArray();
		if (list != null && list.size() > 0) {
			for (XPagesLinkQuicklyFunctionModel model : list) {
				jsonArray.add(model2Json(me, model));
			}
		}
		return jsonArray;
	}

	/**
	 * 快捷链接 Model 转 JSONObject
	 * @param me
	 * @param model
	 * @return
	 */
	public static JSONObject model2Json(UserContext me, XPagesLinkQuicklyFunctionModel model) {
		JSONObject jsonObject = new JSONObject();

		if (model != null) {
			
			String linkUserId = model.getUserId();
			
			String groupKey = "";
			XPagesLinkGroupModel groupModel = XPagesLinkGroupCache.getModel(model.getpId());
			if(groupModel != null){
				groupKey = groupModel.getGroupKey();
			}
			// The permission resource is "XPAGES-QUICKLY-" followed by the group key. When the
			// group is not cached, the key stays empty and the check uses "XPAGES-QUICKLY-" alone.
			// System administrators are then treated as holding this permission.
			boolean isLinkGroupAc = SDK.getPermAPI().havingACPermission(me
						.getUID(), "xpages.link.group.ac", "XPAGES-QUICKLY-"+groupKey,
						0, true);

			if (SDK.getPermAPI().isSystemAdministrator(me
					.getUID()) || isLinkGroupAc) {
				isLinkGroupAc = true;
			}
			
			// Serializing and reparsing copies every bean property into the object, and the put
			// calls below then add or overwrite keys.
			jsonObject = JSONObject.parseObject(JSON.toJSONString(model));
			
			String linkNameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages",model.getLinkName());
			jsonObject.put("linkNameI18N", linkNameI18N);
			
			if(!UtilString.isEmpty(model.getLinkUrl())){
				jsonObject.put("linkUrl", getLinkUrl(me , model.getLinkUrl()));
			}

			// The navigation lookup by ext1 happens only for type "0" links with no URL of their
			// own. It tries the function cache first, then the directory cache, then the system
			// cache, and uses the first hit. With no hit, "linkUrl" keeps its serialized value.
			if (UtilString.isEmpty(model.getLinkUrl()) && model.getLinkType().equals("0")) {
				NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(model.getExt1());
				if (functionModel != null) {
					jsonObject.put("linkUrl", getLinkUrl(me , functionModel.getLinkUrl()));
				} else {
					NavigationDirectoryModel directoryModel = NavigationDirectoryCache.getModel(model.getExt1());
					if (directoryModel != null) {
						jsonObject.put("linkUrl", getLinkUrl(me , directoryModel.getLinkUrl()));
					} else {
						NavigationSystemModel systemModel = NavigationSystemCache.getModel(model.getExt1());
						if(systemModel != null){
							jsonObject.put("linkUrl", getLinkUrl(me , systemModel.getLinkUrl()));	
						}
					}
				}

			}
			
			// A shared link (user id "*") is deletable only with group permission or administrator
			// rights, while a personal link is also deletable by its owner. For example, a link
			// owned by "u1" and viewed by "u2" without permission stays "0".
			jsonObject.put("isDelete", "0");

			if (linkUserId.equals("*")) {
				if (isLinkGroupAc) {
					jsonObject.put("isDelete", "1");
				}
			} else {
				if (linkUserId.equals(me.getUID())
					|| isLinkGroupAc) {
					jsonObject.put("isDelete", "1");
				}
			}
		}
		
		return jsonObject;
	}

	/**
	 * 链接分组 Model 列表转 JSONArray
	 * @param list
	 * @return
	 */
	public static JSONArray linkGroupList2JSONArray(List<XPagesLinkGroupModel> list) {
		JSONArray jsonArray = new JSONArray();
		if (list != null && list.size() > 0) {
			for (XPagesLinkGroupModel model : list) {
				jsonArray.add(model2Json(model));
			}
		}
		return jsonArray;
	}

	/**
	 * 链接分组 Model 转 JSONObject
	 * @param model
	 * @return
	 */
	public static Object model2Json(XPagesLinkGroupModel model) {
		JSONObject jsonObject = new JSONObject();
		
		if (model != null) {
			jsonObject = JSONObject.parseObject(JSON.toJSONString(model));
			if(!UtilString.isEmpty(model.getGroupKey())){
				jsonObject.put("text", model.getGroupKey());
			}
		}
		return jsonObject;
	}

	
	/**
	 * 获得可用的快捷链接信息
	 * 
	 * @param me
	 * @return
	 * @throws Exception
	 */
	public static net.sf.json.JSONArray getNavArrayOfHaveUrl(UserContext me) throws Exception {
		PortalAPI portalApi = SDK.getPortalAPI();

		net.sf.json.JSONArray result = new net.sf.json.JSONArray();

		// A null parent id requests the top-level subsystems, and each child list is then fetched
		// by its parent's id.
		net.sf.json.JSONArray navTrees = portalApi.getNavList(me, null);
		try {
			int len = navTrees.size();
			for (int i = 0; i < len; i++) {
				net.sf.json.JSONObject subsystem = navTrees.getJSONObject(i);
				if (null == subsystem || subsystem.isEmpty()) {
					continue;
				}
				String subId = subsystem.optString("id");
				String subName = subsystem.optString("name");
				boolean isAc = PermAPIManager.getInstance().havingModelPermission(me.getUID(), subId);

				if (isAc && !subsystem.optString("url").equals("/")) {

					net.sf.json.JSONObject sys = new net.sf.json.JSONObject();
					sys.put("id", subId);
					sys.put("text", subName);
					sys.put("url", subsystem.optString("url"));
					sys.put("icon", subsystem.optString("icon64"));
					sys.put("isCustom", false);

					result.add(sys);

				}
				// 开始迭代目录
				net.sf.json.JSONArray directorys = portalApi.getNavList(me, subId);
				if (null != directorys && directorys.size() > 0) {
					for (int ii = 0; ii < directorys.size(); ii++) {
						net.sf.json.JSONObject directory = directorys.optJSONObject(ii);

						String direId = directory.optString("id");
						String direName = directory.optString("name");
						boolean isDirAc = PermAPIManager.getInstance().havingModelPermission(me.getUID(), direId);
						if (!directory.optString("url").equals("/") && isDirAc) {

							net.sf.json.JSONObject dir = new net.sf.json.JSONObject();
							dir.put("id", direId);
							dir.put("text", subName + "/" + direName);
							dir.put("url", directory.optString("url"));
							dir.put("icon", directory.optString("icon64"));
							dir.put("isCustom", false);
							result.add(dir);
						}

						net.sf.json.JSONArray functions = portalApi.getNavList(me, direId);
						if (null != functions && functions.size() > 0) {
							for (int iii = 0; iii < functions.size(); iii++) {
								net.sf.json.JSONObject function = functions.optJSONObject(iii);

								boolean isFunAc = PermAPIManager.getInstance().havingModelPermission(me.getUID(), function.optString("id"));
								if (isFunAc) {
									net.sf.json.JSONObject fun = new net.sf.json.JSONObject();
									String funName = function.optString("name");

									fun.put("id", function.optString("id"));
									fun.put("text", subName + "/" + direName + "/" + funName);
									fun.put("url", function.optString("url"));
									fun.put("icon", function.optString("icon64"));
									fun.put("isCustom", false);

									result.add(fun);
								}

							}
						}

					}
				}
			}

			return result;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Only URLs containing "@" are passed to the rule API to run as @-scripts with the user
	 * context. Null and all other values are returned unchanged.
	 */
	public static  String getLinkUrl(UserContext me ,String linkURL){
		if(linkURL != null && linkURL.contains("@")){
			return 	SDK.getRuleAPI().executeAtScript(linkURL , me);
		}
		return linkURL;
	}
}
