/*
 * Converts xpages models into fastjson objects and arrays. Each list overload maps its items
 * through the single-item overload and keeps list order. Stored names serve as i18n keys and are
 * sent next to their translation, and timestamps are formatted as yyyy-MM-dd HH:mm:ss. A content
 * window also pulls its operations from XPagesOperationCache by its id and embeds them twice: once
 * as loaded, once after a descending sort on sort.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.extend.XPagesAppProfile;
import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.model.XPagesOperationModel;
import com.evvalio.apps.addons.xpages.model.XPagesResModel;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

public class XPagesDataUtils {
	/**
	 * 模板列表转换成jsonArray
	 * 
	 * @param list
	 * @return
	 */

	public static JSONArray template2JSON(List<XPagesTemplateModel> list) {
		// Expects a non-null list; an empty list yields an empty array.
		JSONArray array = new JSONArray();
		for (XPagesTemplateModel model : list) {
			JSONObject json = template2JSON(model);
			array.add(json);
		}
		return array;
	}

	public static JSONObject template2JSON(XPagesTemplateModel model) {
		JSONObject json = new JSONObject();
		json.put("id", model.getId());
		String name = model.getName();
		// The stored name is the i18n key, so name keeps the key and nameI18N holds its
		// translation.
		String nameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages", name);
		json.put("name", name);
		json.put("nameI18N", nameI18N);
		json.put("categoryName", model.getCategoryName());
		// Both timestamps use the same 24-hour, second-precision pattern as res2JSON.
		String createTime = DateUtils.format(model.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
		json.put("createTime", createTime);
		json.put("createUser", model.getCreateUser());
		String updateTime = DateUtils.format(model.getUpdateTime(), "yyyy-MM-dd HH:mm:ss");
		json.put("updateTime", updateTime);
		json.put("updateUser", model.getUpdateUser());
		json.put("desc", model.getDesc());
		json.put("colorStyle", model.getColorStyle());
		json.put("backgroundFlag", model.getBackgroundFlag());
		json.put("background", model.getBackground());
		json.put("loadingIcon", model.getLoadingIcon());
		json.put("paddingTop", model.getPaddingTop());
		json.put("paddingBottom", model.getPaddingBottom());
		json.put("paddingLeft", model.getPaddingLeft());
		json.put("paddingRight", model.getPaddingRight());
		json.put("marginTop", model.getMarginTop());
		json.put("marginBottom", model.getMarginBottom());
		json.put("marginLeft", model.getMarginLeft());
		json.put("marginRight", model.getMarginRight());
		json.put("templateJs", model.getTemplateJs());
		json.put("boxShadow", model.getBoxShadow());
		json.put("borderRadius", model.getBorderRadius());
		json.put("transparent", model.getTransparent());
		json.put("sort", model.getSort());
		json.put("isDistWithApp", model.getIsDistWithApp());
		json.put("relationApp", model.getRelationApp());
		return json;
	}

	/**
	 * Each category name serves as its own id, text and categoryName. textI18N and
	 * categoryNameI18N carry the translated label, and sort is always empty. Output order follows
	 * the iterator of whichever Set the caller passes.
	 */
	public static JSONArray templateCategory2JSON(Set<String> list) {
		JSONArray array = new JSONArray();
		for (String name : list) {
			String i18nName = I18nRes.findValue("com.evvalio.apps.addons.xpages", name);
			JSONObject json = new JSONObject();
			json.put("id", name);
			json.put("text", name);
			json.put("categoryName", name);
			json.put("categoryNameI18N", I18nRes.findValue("com.evvalio.apps.addons.xpages", name));
			json.put("textI18N", i18nName);
			json.put("categoryNameI18N", i18nName);
			json.put("sort", "");
			array.add(json);
		}
		return array;
	}
	/**
	 * Emits the same keys as templateCategory2JSON but takes a List, so output keeps the caller's
	 * order and repeated names stay separate entries.
	 */
	public static JSONArray templateCategory2JSONForList(List<String> list) {
		JSONArray array = new JSONArray();
		for (String name : list) {
			String i18nName = I18nRes.findValue("com.evvalio.apps.addons.xpages", name);
			JSONObject json = new JSONObject();
			json.put("id", name);
			json.put("text", name);
			json.put("categoryName", name);
			json.put("textI18N", i18nName);
			json.put("categoryNameI18N", i18nName);
			json.put("sort", "");
			array.add(json);
		}
		return array;
	}

	public static JSONArray cw2JSON(List<XPagesContentWindowModel> list) {
		JSONArray array = new JSONArray();
		for (XPagesContentWindowModel model : list) {
			JSONObject json = cw2JSON(model);
			array.add(json);
		}
		return array;
	}

	public static JSONObject cw2JSON(XPagesContentWindowModel model) {
		JSONObject json = new JSONObject();
		json.put("id", model.getId());

		String cwName = model.getCwName();
		// cwName is the i18n key, and cwNameI18N carries its translation.
		String cwNameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages", cwName);

		json.put("cwName", cwName);
		json.put("cwNameI18N", cwNameI18N);

		String cwUrl = model.getCwUrl();
		json.put("cwUrl", cwUrl);
		json.put("cwUrlAppId", model.getCwUrlAppId());
		json.put("cwUrlId", model.getCwUrlId());
		json.put("cwStyle", model.getCwStyle());
		json.put("cwScroll", model.getCwScroll());
		json.put("paddingTop", model.getPaddingTop());
		json.put("paddingBottom", model.getPaddingBottom());
		json.put("paddingLeft", model.getPaddingLeft());
		json.put("paddingRight", model.getPaddingRight());
		json.put("paddingRight", model.getPaddingRight());
		json.put("fontSize", model.getFontSize());
		json.put("fontFamily", model.getFontFamily());
		json.put("isBold", model.getIsBold());
		json.put("isItalic", model.getIsItalic());
		json.put("sort", model.getSort());

		// Operations are fetched by this window's id at call time.
		List<XPagesOperationModel> operationList = XPagesOperationCache.loadOperationByPid(model.getId());
		JSONArray array = new JSONArray();
		// Serialized before the sort call below, so operationArea reflects the list in the order
		// the cache returned it.
		array = operation2JSON(operationList);
		json.put("operationArea", array);
		// operationAreaDesc is built from operationList only after it has gone through
		// SortListUtil.sort on the sort field in descending order.
		SortListUtil.sort(operationList, "sort", "desc");
		JSONArray arrayDesc = operation2JSON(operationList);
		json.put("operationAreaDesc", arrayDesc);
		json.put("isActive", model.getIsActive());

		return json;
	}

	public static JSONArray operation2JSON(List<XPagesOperationModel> list) {
		JSONArray array = new JSONArray();
		for (XPagesOperationModel model : list) {
			JSONObject json = operation2JSON(model);
			array.add(json);
		}
		return array;
	}

	/**
	 * Expects a non-null type, and for type "turn" a non-null content as well, since that content
	 * is split.
	 */
	public static JSONObject operation2JSON(XPagesOperationModel model) {
		JSONObject json = new JSONObject();
		json.put("id", model.getId());

		String name = model.getName();
		String nameI18N = I18nRes.findValue("com.evvalio.apps.addons.xpages", name);
		json.put("nameI18N", nameI18N);
		json.put("name", name);

		json.put("type", model.getType());
		String content = model.getContent();
		json.put("content", content);
		// For "turn" content such as "A|B", A is looked up as showText and B as hideText, and
		// contentI18N joins the two translations with "|". Content with no bar, more than two
		// parts, or a trailing bar as in "A|" (split drops the empty tail, leaving one part)
		// leaves all three keys out.
		if (model.getType().equals("turn")) {
			String[] turnArr = content.split("\\|");
			if (turnArr.length == 2) {// 显示文字判断是否符合格式，规则如：隐藏|显示
				String showText = I18nRes.findValue("com.evvalio.apps.addons.xpages", turnArr[0]);
				String hideText = I18nRes.findValue("com.evvalio.apps.addons.xpages", turnArr[1]);
				json.put("showText", showText);
				json.put("hideText", hideText);
				json.put("contentI18N", showText + "|" + hideText);
			}
		}
		json.put("sort", model.getSort());
		json.put("ext1", model.getExt1());
		json.put("ext2", model.getExt2());
		json.put("ext3", model.getExt3());
		return json;
	}

	/**
	 * 注册消息转换成jsonArray
	 * 
	 * @param list
	 * @return
	 */
	public static JSONArray registerMsg2JSON(List<XPagesAppProfile> list, UserContext context) {
		JSONArray array = new JSONArray();
		for (XPagesAppProfile profile : list) {
			array.add(registerMsg2JSON(profile, context));
		}
		return array;
	}

	/**
	 * Both name and systemName carry the system name. xpagesContent is not sent as stored; it is
	 * first run through the rule API's @-script evaluation with the given user context.
	 */
	public static JSONObject registerMsg2JSON(XPagesAppProfile profile, UserContext context) {
		JSONObject json = new JSONObject();
		json.put("id", profile.getId());
		// Requires the profile to have a non-null app context.
		json.put("appId", profile.getAppContext().getId());
		json.put("systemName", profile.getSystemName());
		json.put("name", profile.getSystemName());
		json.put("xpagesContent", SDK.getRuleAPI().executeAtScript(profile.getXpagesContent(), context));
		json.put("type", profile.getType());
		json.put("functionPre", profile.getFunctionPre());
		json.put("urlIdentifier", profile.getUrlIdentifier());
		return json;
	}

	/**
	 * 资源列表转换成jsonArray
	 * 
	 * @param list
	 * @return
	 */
	public static JSONArray res2JSON(List<XPagesResModel> list) {
		JSONArray array = new JSONArray();
		for (XPagesResModel model : list) {
			JSONObject json = res2JSON(model);
			array.add(json);
		}
		return array;
	}

	/**
	 * Uses the same date pattern as template2JSON, and size and sort are copied unchanged.
	 */
	public static JSONObject res2JSON(XPagesResModel model) {
		JSONObject json = new JSONObject();
		json.put("id", model.getId());
		json.put("name", model.getName());
		json.put("categoryName", model.getCategoryName());
		String createTime = DateUtils.format(model.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
		json.put("createTime", createTime);
		json.put("createUser", model.getCreateUser());
		String updateTime = DateUtils.format(model.getUpdateTime(), "yyyy-MM-dd HH:mm:ss");
		json.put("updateTime", updateTime);
		json.put("updateUser", model.getUpdateUser());
		json.put("desc", model.getDesc());
		json.put("size", model.getSize());
		json.put("sort", model.getSort());
		return json;
	}
}
