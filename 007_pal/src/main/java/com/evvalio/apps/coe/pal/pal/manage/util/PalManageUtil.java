/*
 * Supplies the choice lists used when managing modeling method attributes and shape icons. It
 * offers fixed value-to-label maps for attribute, relation and organization types, a relation
 * scope map built from PALMethodCache with localized labels, and a file listing of the app's icon
 * folder. getMethodAttrRefName combines these maps to turn an attribute's ref JSON into display
 * text.
 */
package com.evvalio.apps.coe.pal.pal.manage.util;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 建模方法管理的选项:属性类型、关联范围与类型、组织类型、形状图标
 */
public class PalManageUtil {

	private static final String APP_ID = "com.evvalio.apps.coe.pal";

	/**
	 * 属性类型(值-名称)
	 */
	public static Map<String, String> getMethodAttrTypeMap() {
		// LinkedHashMap keeps insertion order, so the options appear in the order they are put.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("string", "文本");
		map.put("textarea", "多行文本");
		map.put("select", "单选");
		map.put("select_m", "多选");
		map.put("boolean", "是否");
		map.put("DateTimePicker", "日期");
		map.put("link", "链接");
		map.put("relation", "关联");
		map.put("awsorg", "组织");
		map.put("table", "表格");
		return map;
	}

	/**
	 * 关联属性可选的范围:建模大类(如process)及其下的建模方法(如process.epc)
	 */
	public static Map<String, String> getMethodAttrRelationMethodGategoryAndMethodMap() {
		Map<String, String> map = new LinkedHashMap<>();
		// Each category key is followed by its own method ids, so the picker lists a category and
		// then its methods; each method label is the category label, a hyphen, then the method
		// label.
		for (String category : PALMethodCache.getPALMethodList()) {
			map.put(category, I18nRes.findValue(APP_ID, category));
			for (PALMethodModel method : PALMethodCache.getPALMethodModelListByMethod(category)) {
				map.put(method.getId(), I18nRes.findValue(APP_ID, category) + "-" + I18nRes.findValue(APP_ID, method.getId()));
			}
		}
		return map;
	}

	/**
	 * 关联类型:关联文件或关联形状
	 */
	public static Map<String, String> getMethodAttrRelationTypeMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("file", "文件");
		map.put("shape", "形状");
		return map;
	}

	/**
	 * 组织属性可选的组织类型
	 */
	public static Map<String, String> getMethodAttrAwsorgTypeMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("department", "部门");
		map.put("position", "岗位");
		map.put("role", "角色");
		map.put("user", "人员");
		return map;
	}

	/**
	 * 属性ref的显示名称:关联显示范围与类型,组织显示类型,其余显示ref本身
	 */
	public static String getMethodAttrRefName(PALMethodAttributeModel attr) {
		String ref = attr.getRef();
		if (UtilString.isEmpty(ref)) {
			return "";
		}
		if ("relation".equals(attr.getType())) {
			JSONObject refObj = JSONObject.parseObject(ref);
			// The scope map is rebuilt on every call by walking the method cache and the resource
			// lookups.
			Map<String, String> scopes = getMethodAttrRelationMethodGategoryAndMethodMap();
			StringBuilder name = new StringBuilder();
			String method = refObj.getString("method");
			if (UtilString.isNotEmpty(method)) {
				// For a ref with method a|b, where only a is in the scope map and no type is
				// given, the result is a's label, a comma, b, then the shape label in brackets,
				// because a missing type defaults to shape.
				for (String m : method.split("\\|")) {
					name.append(name.length() == 0 ? "" : ",").append(scopes.containsKey(m) ? scopes.get(m) : m);
				}
			}
			String type = refObj.containsKey("type") ? refObj.getString("type") : "shape";
			return name + "(" + getMethodAttrRelationTypeMap().get(type) + ")";
		}
		if ("awsorg".equals(attr.getType())) {
			JSONObject refObj = JSONObject.parseObject(ref);
			String type = refObj.getString("type");
			Map<String, String> types = getMethodAttrAwsorgTypeMap();
			// A missing or unknown organization type yields an empty string.
			return type != null && types.containsKey(type) ? types.get(type) : "";
		}
		return ref;
	}

	/**
	 * 形状图标(应用img/icon目录下的文件名)
	 */
	public static List<String> getShapeConfigIconData() {
		List<String> icons = new ArrayList<>();
		// The app path is joined directly to img/icon, so it needs a trailing separator to point
		// inside the app folder.
		File dir = new File(SDK.getAppAPI().getAppContext(APP_ID).getPath() + "img/icon");
		String[] files = dir.list();
		// list() returns null when the folder is missing or unreadable, which yields an empty
		// list; otherwise every entry name is returned, including subfolders, in natural string
		// order.
		if (files != null) {
			java.util.Arrays.sort(files);
			for (String file : files) {
				icons.add(file);
			}
		}
		return icons;
	}
}
