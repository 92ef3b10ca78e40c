/*
 * Answers a query for the items of one key-value dictionary, returning them as an "items" array of
 * maps plus an empty "extMeta" array. call picks a source. When the dictionary is cached and only
 * active items are wanted, it walks the cache and filters each item in memory through mapFilter.
 * Otherwise it builds SQL on BO_ACT_DICT_KV_ITEM and turns the same filter JSON into WHERE clauses
 * through sqlFilter. Both paths shape each item with getMap, which keeps only the extension fields
 * the dictionary's meta enables, while escapeQuote, toNumber and toInList write filter values as
 * SQL literals.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.dict.model.KVDictDataModel;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVDictItemUtil;
import com.evvalio.apps.dict.util.KVDictMetaUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @Description : 查询KV字典数据，返回数组
 */
public class QueryKVDataASLP implements ASLP {

	@Meta(parameter = { "name:'dictKey',required:true,desc:'字典名'",
			"name:'lang',required:false,desc:'语言(默认为cn)'",
            "name:'filter',required:false,desc:'过滤值，如果未给定返回全部。这是一个json串，支持按name或扩展字段的值过滤结果（and关系）。格式：[{filter:XX,filterCondition:XX,filterValue:XX}]'" })
	public ResponseObject call(Map<String, Object> params) {
        // isActive defaults to true; any value whose string form is not "true" (ignoring case)
        // turns it off, because Boolean.valueOf returns false for it.
        boolean isActive = true;// 默认查询启用的
        if(params.containsKey("isActive")) {
            isActive = Boolean.valueOf(params.get("isActive").toString());
        }
        // dictKey must be present, since toString is called on it directly.
        String dictKey = params.get("dictKey").toString();
        String lang = (String)params.get("lang");
        String keyWord = "";
        if(params.containsKey("filter")) {
        	keyWord = params.get("filter").toString();
        }
        // A null or empty lang falls back to "cn"; getMap only picks a name for cn, en and big5.
        if (UtilString.isEmpty(lang)) {
            lang = "cn";
        }
        // An unknown dictKey yields an OK response with an empty items array and no extMeta.
        KVDictModel kvDictModel = KVDictCache.getModelByDictKey(dictKey);
        if(kvDictModel==null) {
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("items", new JSONArray());
            return ro;
        }
        // 首先获取字典可用的字段
        JSONObject enabled = KVDictMetaUtil.getEnabled(kvDictModel.getDictMeta());
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray kvDictDataJA = new JSONArray();
		// The cache path is taken only when isActive is true; with isActive false the table is
		// read even for a cached dictionary.
		if (KVDictItemUtil.isCache(dictKey) && isActive) {
			// 采用缓存返回，只返回启用的数据
			Iterator<KVDictDataModel> kvDictDataModels = null;
			// Tree dictionaries are listed through listByDictOfTree, flat ones through listByDict.
			if (KVDictItemUtil.isTree(dictKey)) {
				kvDictDataModels = KVDictDataCache.listByDictOfTree(dictKey);
			} else {
				kvDictDataModels = KVDictDataCache.listByDict(dictKey);
			}
			while (kvDictDataModels.hasNext()) {
				KVDictDataModel kvDictDataModel = kvDictDataModels.next();
				// mapFilter returns null for an item that fails any filter entry, so that item is
				// skipped.
				Map<String, Object> kvDictDataModelMap = mapFilter(kvDictDataModel, lang, keyWord, enabled);
				if (kvDictDataModelMap != null) {
					kvDictDataJA.add(kvDictDataModelMap);
				}
			}
		} else {
			// 无缓存直接查询表
			String sql = "SELECT * FROM BO_ACT_DICT_KV_ITEM WHERE";
			// Example: active, no filter, flat dictionary gives "SELECT * FROM BO_ACT_DICT_KV_ITEM
			// WHERE ISACTIVE=1 AND DICTKEY=? ORDER BY ORDERINDEX ASC".
			if (isActive) {
				sql += " ISACTIVE=1 AND";
			}
			sql += " DICTKEY=?";
			// sqlFilter returns " and ..." clauses, so it has to come after DICTKEY=? and before
			// ORDER BY.
			sql += sqlFilter(keyWord);
			// Tree dictionaries are ordered by ITEMNO, flat ones by ORDERINDEX.
			if (KVDictItemUtil.isTree(dictKey)) {
				sql += " ORDER BY ITEMNO ASC";
			} else {
				sql += " ORDER BY ORDERINDEX ASC";
			}
			// Only dictKey is bound as a parameter; filter values were already written into the
			// SQL as literals by sqlFilter.
			List<KVDictDataModel> list = DBSql.query(sql, KVDictDataCache.getCache().newMapper(),
					new Object[] { dictKey });
			if (list != null && !list.isEmpty()) {
				for (KVDictDataModel kv : list) {
					// Rows here skip mapFilter because the SQL has already applied the filter.
					Map<String, Object> map = getMap(kv, lang, enabled);
					kvDictDataJA.add(map);
				}
			}
		}
		ro.put("items", kvDictDataJA);
		// 额外输出的元数据，当前为空
		JSONArray extMeta = new JSONArray();
		ro.put("extMeta", extMeta);
        return ro;
	}
	
	/**
	 * Each entry of the filter JSON array becomes one " and ..." clause, so entries combine with
	 * AND; an empty keyWord returns "". Example:
	 * [{filter:"EXTTEXT1",filterCondition:"=",filterValue:"x"}] on a TEXT column gives " and
	 * EXTTEXT1='x'".
	 */
	private String sqlFilter(String keyWord) {
		String sqlCondition = "";
		if (!UtilString.isEmpty(keyWord)) {
			JSONArray ja = JSON.parseArray(keyWord);
			for (int i = 0; i < ja.size(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				if (jo != null) {
					String filter = jo.get("filter").toString();
					String filterValue = UtilJson.optString(jo, "filterValue");
					String filterCondition = jo.get("filterCondition").toString();
					// The filter name has to be a column of BO_ACT_DICT_KV_ITEM; its column type
					// decides how the value is written.
					BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName("BO_ACT_DICT_KV_ITEM", filter);
					if (boItemModel == null) {
						throw new AWSObjectNotFindException("过滤字段名不正确");
					}
					String columnType = boItemModel.getColumnType();
					// "=" with an empty value becomes a blank test rather than a comparison with
					// ''; see getDBFunctionOfNullAndNotNull.
					if (filterCondition.equals("=") && UtilString.isEmpty(filterValue)) {
						sqlCondition += " and " + getDBFunctionOfNullAndNotNull(filter, true);
					} else if (filterCondition.equals("=") || filterCondition.equals(">") || filterCondition.equals("<")
							|| filterCondition.equals("in")) {
						// The leading space separates the column name from "in", giving for
						// example "EXTTEXT1 in('a','b')".
						if (filterCondition.equals("in")) {
							filterCondition = " in";
						}
						// TEXT and DATE values are quoted with single quotes doubled; NUMBER
						// values go through toNumber, so only a valid decimal reaches the SQL; any
						// other column type throws.
						if ("TEXT".equals(columnType) || "DATE".equals(columnType)) {
							if (filterCondition.contains("in")) {
								sqlCondition += " and " + filter + filterCondition + toInList(filterValue, false);
							} else {
								sqlCondition += " and " + filter + filterCondition + "'" + escapeQuote(filterValue) + "'";
							}
						} else if ("NUMBER".equals(columnType)) {
							if (filterCondition.contains("in")) {
								sqlCondition += " and " + filter + filterCondition + toInList(filterValue, true);
							} else {
								sqlCondition += " and " + filter + filterCondition + toNumber(filterValue);
							}
						} else {
							throw new AWSException("不支持的过滤字段类型");
						}
					} else if (filterCondition.equals("包含")) {
						if ("TEXT".equals(columnType)) {
							sqlCondition += " and " + filter + " like '%" + escapeQuote(filterValue) + "%'";
						} else if ("NUMBER".equals(columnType)) {
							throw new AWSException("数字类型不能使用[包含]过滤");
						} else if ("DATE".equals(columnType)) {
							throw new AWSException("日期类型不能使用[包含]过滤");
						} else {
							throw new AWSException("不支持的过滤字段类型");
						}

					} else if (filterCondition.equals("不包含")) {
						if ("TEXT".equals(columnType)) {
							sqlCondition += " and " + filter + " not like '%" + escapeQuote(filterValue) + "%'";
						} else if ("NUMBER".equals(columnType)) {
							throw new AWSException("数字类型不能使用[不包含]过滤");
						} else if ("DATE".equals(columnType)) {
							throw new AWSException("日期类型不能使用[不包含]过滤");
						} else {
							throw new AWSException("不支持的过滤字段类型");
						}
					} else {
						// Any condition other than =, >, <, in, 包含 and 不包含 throws.
						throw new AWSException("不支持的过滤条件");
					}
				}
			}
		}
		return sqlCondition;
	}

	/**
	 * 转义字符串常量中的单引号
	 */
	private static String escapeQuote(String value) {
		// Doubling each single quote, e.g. O'Neil to O''Neil, keeps the value inside one SQL
		// string literal; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 将数值文本规范化为SQL数值常量
	 */
	private static String toNumber(String value) {
		try {
			// null and blank input both fail BigDecimal parsing and become an AWSException;
			// toPlainString writes exponent forms out in full, e.g. "1e2" becomes "100".
			return new BigDecimal(value == null ? "" : value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			throw new AWSException("过滤值不是有效的数字");
		}
	}

	/**
	 * 将 (a,b) 或 ('a','b') 形式的列表转换为SQL的in列表
	 */
	private static String toInList(String value, boolean numeric) {
		// One pair of outer parentheses is optional and stripped.
		String s = value == null ? "" : value.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1);
		}
		List<String> items = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A quote toggles quoted mode; inside quotes a doubled quote stands for one literal
			// quote, and commas inside quotes do not split items.
			if (c == '\'') {
				if (quoted && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
					cur.append('\'');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				items.add(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		// The last item is added after the loop, so empty input still yields one empty item:
		// "('')" for text, or an AWSException for numbers.
		items.add(cur.toString().trim());
		// Example: "('a','b''c', d)" splits into a, b'c and d and is rebuilt as
		// "('a','b''c','d')"; with numeric set, "(1, 2.50)" becomes "(1,2.50)".
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			if (numeric) {
				sb.append(toNumber(items.get(i)));
			} else {
				sb.append("'").append(escapeQuote(items.get(i))).append("'");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 对于数据是否过滤。如果未过滤出该数据，则null
	 */
	private Map<String,Object> mapFilter(KVDictDataModel kv, String lang, String keyWord, JSONObject enabled){
		// The filter JSON is parsed again for every item; map keys are upper case, so filter names
		// are upper-cased before each lookup.
		Map<String,Object> map = getMap(kv, lang, enabled);
        if(!UtilString.isEmpty(keyWord)) {
        	JSONArray ja = JSON.parseArray(keyWord);
        	for(int i=0; i<ja.size(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				if (jo != null) {
					String filter = jo.get("filter").toString();
					String filterValue = UtilJson.optString(jo, "filterValue");
					String filterCondition = jo.get("filterCondition").toString();
					if (filterCondition.equals("=")) {
						// Boolean fields such as ISSYS and ISLEAF count filterValue "true" or "1"
						// as true and anything else as false.
						if (map.get(filter.toUpperCase()) instanceof Boolean) {
							boolean booleanValue = "true".equals(filterValue) || "1".equals(filterValue);
							if ((Boolean) map.get(filter.toUpperCase()) != booleanValue) {
								return null;
							}
						} else if (!map.get(filter.toUpperCase()).toString().equals(filterValue)) {
							return null;
						}
					} else if (filterCondition.equals("in")) {
						// The value must equal one whole item of the list, so "(12,13)" does not
						// match an entry whose value is 1 or 2.
						String inList = toInList(filterValue, false);
						// toInList quotes every item, and wrapping the inner list in commas bounds
						// each item by ",'" and "',".
						if (("," + inList.substring(1, inList.length() - 1) + ",").indexOf(
								",'" + escapeQuote(map.get(filter.toUpperCase()).toString()) + "',") < 0) {// 左侧元素存在于右侧字符串中
							return null;
						}
					} else if (filterCondition.equals(">")) {
						try {
							// > and < compare as int; if either the field value or filterValue is
							// not an integer, the item is dropped.
							int v = Integer.valueOf(map.get(filter.toUpperCase()).toString());
							if (v <= Integer.valueOf(filterValue)) {
								return null;
							}
						} catch (NumberFormatException e) {
							return null;
						}
					} else if (filterCondition.equals("<")) {
						try {
							int v = Integer.valueOf(map.get(filter.toUpperCase()).toString());
							if (v >= Integer.valueOf(filterValue)) {
								return null;
							}
						} catch (NumberFormatException e) {
							return null;
						}
					} else if (filterCondition.equals("包含")) {
						// 包含 compares ignoring case, while 不包含 below compares case as it is.
						if (map.get(filter.toUpperCase()).toString().toUpperCase()
								.indexOf(filterValue.toUpperCase()) == -1) {
							return null;
						}
					} else if (filterCondition.equals("不包含")) {
						if (map.get(filter.toUpperCase()).toString().indexOf(filterValue) > -1) {
							return null;
						}
					}
				}
			}
        }
        return map;
	}
	
    /**
     * 封装所有enable的字段，组成数组;多语言根据lang挑出对应的展示用name，同时附上三种语言
     * @param enabled 已将开启的字段枚举出来
     */
    private Map<String,Object> getMap(KVDictDataModel kv, String lang, JSONObject enabled){
        // NAME holds the name for lang and stays "" for any other lang, while all three language
        // names are always included.
        Map<String,Object> map = new HashMap<String,Object>(); // 基本信息，必存在
    	String name = "";
        if (lang.equalsIgnoreCase("cn")) {
            name = kv.getCnName();
        } else if (lang.equalsIgnoreCase("en")) {
            name = kv.getEnName();
        } else if (lang.equalsIgnoreCase("big5")) {
            name = kv.getBig5Name();
        }
        map.put("NAME", name);
        map.put("BIG5NAME", kv.getBig5Name());
        map.put("ENNAME", kv.getEnName());
        map.put("CNNAME", kv.getCnName());
        map.put("ITEMNO", kv.getNo());
        map.put("ISSYS", kv.isSys());
        map.put("ORDERINDEX", kv.getOrderIndex());
        map.put("ISLEAF", kv.isLeaf());
        map.put("PNO", kv.getPNo());
        Map<String, Object> tempMap = new HashMap<String,Object>();
        tempMap.put("EXTTEXT1", kv.getExtText1());
        tempMap.put("EXTTEXT2", kv.getExtText2());
        tempMap.put("EXTTEXT3", kv.getExtText3());
        tempMap.put("EXTTEXT4", kv.getExtText4());
        tempMap.put("EXTTEXT5", kv.getExtText5());
        tempMap.put("EXTTEXT6", kv.getExtText6());
        tempMap.put("EXTTEXT7", kv.getExtText7());
        tempMap.put("EXTTEXT8", kv.getExtText8());
        tempMap.put("EXTTEXT9", kv.getExtText9());
        tempMap.put("EXTTEXT10", kv.getExtText10());
        tempMap.put("EXTINT1", kv.getExtInt1());
        tempMap.put("EXTINT2", kv.getExtInt2());
        tempMap.put("EXTINT3", kv.getExtInt3());
        tempMap.put("EXTINT4", kv.getExtInt4());
        tempMap.put("EXTINT5", kv.getExtInt5());
        tempMap.put("EXTDOUBLE1", kv.getExtDouble1());
        tempMap.put("EXTDOUBLE2", kv.getExtDouble2());
        tempMap.put("EXTDOUBLE3", kv.getExtDouble3());
        tempMap.put("EXTDATE1", kv.getExtDate1());
        tempMap.put("EXTDATE2", kv.getExtDate2());
        // Only extension fields whose key appears in enabled are copied; the basic fields above
        // are always present.
        for(String s : tempMap.keySet()) {
            if(enabled.containsKey(s)) {
                map.put(s, tempMap.get(s));
            }
        }
        return map;
    }
    
	/**
	 * 获取对NULL和"" 进行判断的SQL条件
	 */
	public static String getDBFunctionOfNullAndNotNull(String fieldName, boolean isNull) {
		String sql = "";
		// On these databases an empty value is tested only against ''; elsewhere NULL is tested
		// too, e.g. ("EXTTEXT1", true) gives " (EXTTEXT1 IS NULL OR EXTTEXT1='') ".
		if (AWSServerConf.isSQLServer() || AWSServerConf.isMySQL() 
				|| AWSServerConf.isPostgreSQL() || AWSServerConf.isDM() || AWSServerConf.isDB2()) {
			sql = " " + fieldName + (isNull ? "=" : "<>") + "'' ";
		} else {
			sql = " (" + fieldName + " IS" + (isNull ? "" : " NOT") + " NULL OR " + fieldName 
					+ (isNull ? "=" : "<>") + "'') ";
		}
		return sql;
	}
}
