/*
 * Helpers that report generators use to build Word 2003 XML documents: escaping text for XML,
 * sorting shapes by number, collapsing repeated values, grouping a shape's relations by attribute,
 * and filling row and file data maps. createDoc2 reads a template, replaces each ${key} with the
 * matching dataMap value and writes the result, and xml2Word then renames the produced .xml files
 * in a folder to .doc.
 */
package com.evvalio.apps.coe.pal.pal.output.util;

import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.bpms.util.UtilFile;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 报告（Word 2003 XML模板）生成的工具：模板中的${key}由数据替换，生成的xml文档转为doc
 */
public class OutputWordUtil {

	/**
	 * Captures the key between ${ and the first }, so a key cannot itself contain }.
	 */
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * XML特殊字符转义，null为空串
	 */
	public static String specialCharTransfer(String str) {
		if (str == null) {
			return "";
		}
		// & is replaced first so the ampersands of the later entities are not escaped again.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * 图形按编号（no）正序排列，无编号的在后
	 */
	public static void orderByNumber(List<Map<String, Object>> shapes) {
		if (shapes == null) {
			return;
		}
		shapes.sort(new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				String n1 = o1.get("no") == null ? "" : o1.get("no").toString();
				String n2 = o2.get("no") == null ? "" : o2.get("no").toString();
				// Shapes without a number sort after numbered ones, and two unnumbered shapes
				// compare equal.
				if (n1.isEmpty() || n2.isEmpty()) {
					return n1.isEmpty() ? (n2.isEmpty() ? 0 : 1) : -1;
				}
				// Numbers are split into digit runs and compared numerically: "1.10" gives [1, 10]
				// and "1.2" gives [1, 2], so 1.2 sorts first where plain string order would not; a
				// leading non-digit gives an empty first part, which sorts before any digits.
				String[] p1 = n1.split("\\D+");
				String[] p2 = n2.split("\\D+");
				for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
					if (!p1[i].equals(p2[i])) {
						if (p1[i].isEmpty() || p2[i].isEmpty()) {
							return p1[i].compareTo(p2[i]);
						}
						return Long.compare(Long.parseLong(p1[i]), Long.parseLong(p2[i]));
					}
				}
				// When all shared parts are equal, plain string order decides, so "1.2" comes
				// before "1.2.1".
				return n1.compareTo(n2);
			}
		});
	}

	/**
	 * 去掉以separator分隔的重复值，保持原顺序
	 */
	public static String removeRepeat(String value, String separator) {
		if (value == null) {
			return "";
		}
		// The separator is quoted so characters such as | or . split literally: "a,b,a" with ","
		// becomes "a,b"; String.split drops trailing empty parts, so "a,b," also becomes "a,b".
		return String.join(separator, new LinkedHashSet<String>(java.util.Arrays.asList(value.split(Pattern.quote(separator)))));
	}

	/**
	 * 图形各属性关联的模型
	 */
	public static Map<String, List<DesignerShapeRelationModel>> getShapeRelationAttrMap(String fileId, String shapeId) {
		Map<String, List<DesignerShapeRelationModel>> map = new LinkedHashMap<String, List<DesignerShapeRelationModel>>();
		for (DesignerShapeRelationModel model : DesignerShapeRelationCache.getListByShapeId(fileId, shapeId)) {
			// Relations are grouped by attribute ID in the cache's order, each attribute keeping
			// all its relations.
			map.computeIfAbsent(model.getAttrId(), k -> new ArrayList<DesignerShapeRelationModel>()).add(model);
		}
		return map;
	}

	/**
	 * 图形各属性关联的名称（逗号分隔）
	 */
	public static Map<String, String> getShapeRelationMap(String fileId, String shapeId) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<DesignerShapeRelationModel>> e : getShapeRelationAttrMap(fileId, shapeId).entrySet()) {
			LinkedHashSet<String> names = new LinkedHashSet<String>();
			for (DesignerShapeRelationModel model : e.getValue()) {
				// Repeated related shape names under one attribute are kept once, in first-seen
				// order.
				names.add(model.getRelationShapeText());
			}
			map.put(e.getKey(), String.join(",", names));
		}
		return map;
	}

	/**
	 * 行的默认值：名称、描述为空串
	 */
	public static void setShapeDefaultValue2(String repositoryId, JSONObject tr) {
		// Existing values are kept; only missing keys get empty strings, so template macros for
		// them resolve to nothing.
		if (!tr.containsKey("shape_name")) {
			tr.put("shape_name", "");
		}
		if (!tr.containsKey("shape_desc")) {
			tr.put("shape_desc", "");
		}
	}

	/**
	 * 文件级的默认值：名称为空串，targetMethodScope为适用的建模方法
	 */
	public static void setRepositoryDefaultValue2(String targetMethodScope, JSONObject dataMap) {
		if (!dataMap.containsKey("repository_name")) {
			dataMap.put("repository_name", "");
		}
		// Unlike the name, targetMethodScope always overwrites any existing value.
		dataMap.put("targetMethodScope", targetMethodScope);
	}

	/**
	 * 图形属性写入行（shape_属性key），关联属性取关联的名称
	 */
	public static void setShapeValue2(JSONObject tr, JSONObject dataAttribute, Map<String, String> shapeModelMap) {
		// Example: {key: "owner", value: "x"} with "owner" mapped to "A,B" in shapeModelMap stores
		// shape_owner = "A,B"; without a map entry it stores "x". The value is XML-escaped before
		// it is stored.
		String key = dataAttribute.getString("key") != null ? dataAttribute.getString("key") : dataAttribute.getString("id");
		String value = shapeModelMap != null && shapeModelMap.containsKey(key) ? shapeModelMap.get(key) : dataAttribute.getString("value");
		tr.put("shape_" + key, specialCharTransfer(value));
	}

	public static void createDoc(JSONObject dataMap, String tempPath, String tempName, String docName) {
		createDoc2(dataMap, tempPath, tempName, docName);
	}

	/**
	 * 以模板tempPath/tempName生成文档docName：${key}替换为dataMap的值，表格数据（数组）以行数计
	 */
	public static void createDoc2(JSONObject dataMap, String tempPath, String tempName, String docName) {
		String template = new UtilFile(new File(tempPath, tempName).getPath()).readStrUTF8();
		Matcher m = MACRO.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = dataMap.get(m.group(1));
			// An array becomes its element count, a missing key becomes empty text, and any other
			// value becomes its toString.
			String text = v == null ? "" : (v instanceof JSONArray ? String.valueOf(((JSONArray) v).size()) : v.toString());
			// quoteReplacement keeps $ and backslash characters in the data from being read as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		// docName is a full path; the result is written as UTF-8, replacing any existing file.
		new UtilFile(docName).write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 目录中生成的xml文档改为doc（Word 2003 XML文档）
	 */
	public static void xml2Word(GenerLogExd log, String path) {
		File[] files = new File(path).listFiles();
		// A missing path, or one that is not a directory, gives null and nothing is renamed.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".xml")) {
				// "report.xml" becomes "report.doc" in the same folder; subfolders are not
				// entered, and the file content is not converted.
				File doc = new File(f.getParentFile(), f.getName().substring(0, f.getName().length() - 4) + ".doc");
				UtilFile.moveFile(f, doc);
				if (log != null) {
					log.info("xml2Word: " + doc.getName());
				}
			}
		}
	}
}
