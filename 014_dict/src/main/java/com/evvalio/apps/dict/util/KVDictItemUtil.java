package com.evvalio.apps.dict.util;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.dict.model.KVDictDataModel;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSObjectNotFindException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class KVDictItemUtil {
	/**
	 * 根据编码规则获取匹配规则
	 * 
	 * @param codeRule
	 * @return
	 */
	public static String getCodeRuleRegex(String codeRule) {
		// Each dash-separated segment of codeRule only contributes its length, so "9-99" and
		// "1-00" both yield [0-9]{1}[0-9]{2}. This matches a full-depth item number.
		String[] strArray = codeRule.split("-");
		StringBuffer reg = new StringBuffer("");
		for (int i = 0; i < strArray.length; i++) {
			reg.append("[0-9]{").append(strArray[i].length()).append("}");
		}
		return reg.toString();
	}

	/**
	 * 根据编码规则获取匹配多层级规则
	 * 
	 * @param codeRule
	 * @return
	 */
	public static String getCodeRuleRegexForAllLevel(String codeRule) {
		String[] strArray = codeRule.split("-");

		StringBuffer reg = new StringBuffer("");
		// The first level is mandatory and each deeper level is an optional group, so for "9-99"
		// an item number of length 1 or 3 matches.
		for (int i = 0; i < strArray.length; i++) {
			if (i != 0) {
				reg.append("([0-9]{").append(strArray[i].length()).append("}")
						.append(")?");
			} else {
				reg.append("[0-9]{").append(strArray[i].length()).append("}");
			}
		}
		return reg.toString();

	}

	public static String getPNO(String bindId, String codeRule, String itemNO) {

		// 首先格式化当前的itemNO,保证集合codeRule的规则前提下，itemNO从前向后为最大情况，例如itemNO=999,codeRule=1-2,则解析出格式化方法，得到的结果为9-99。

		String formateValue = formateValue(codeRule, itemNO);
		// 获取最后一个“-”前，若没有“-”，则看作顶级层，返回“”。

		int last = formateValue.lastIndexOf("-");
		// Everything before the last dash, with dashes removed, is the parent number, e.g. "9-99"
		// gives "9". With no dash, substring(0, 0) yields "" for a top-level item.
		String pNO = formateValue.substring(0, last < 0 ? 0 : last).replaceAll(
				"-", "");

		// 根据格式化后的上级字典项的值去数据库中查询，如果存在，则返回上级字典项的值，否则返回空字符串。
		String sql = "select * from BO_ACT_DICT_KV_ITEM where BINDID=? and ITEMNO =?";
		// The computed parent is returned only if a row with that ITEMNO exists under this bindId;
		// otherwise the caller gets "".
		int i = DBSql.query(sql, KVDictDataCache.getCache().newMapper(), bindId, pNO).size();
		if (i == 0) {
			return "";
		}
		return pNO;
	}

	/**
	 * 获取字典的编码规则，如果为空返回99-99（默认两级字典项）
	 * 
	 * @param processInstanceId
	 * @return
	 */
	public static String getCodeRule(String processInstanceId) {
		JSONObject dictMeta = KVDictMetaUtil.fromStrValue(KVDictCache
				.getModelByBindId(processInstanceId).getDictMeta());
		// A missing or empty codeRule falls back to two levels, each two digits wide.
		String codeRule = dictMeta.get("codeRule") == null ? "" : dictMeta
				.getString("codeRule");
		if ("".equals(codeRule)) {
			codeRule = "99-99";
		}
		return codeRule;
	}

	public static boolean isFirstLevel(String codeRule, String itemNO) {
		// A single-level rule has no dash, so the whole rule is the first level.
		int dash = codeRule.indexOf("-");
		if ((dash < 0 ? codeRule : codeRule.substring(0, dash)).length() == itemNO
				.length()) {
			return true;
		}
		return false;
	}

	public static boolean isLastLevel(String codeRule, String itemNO) {
		// This is true only when itemNO has exactly the full-depth length of all segments
		// combined.
		if (itemNO.matches(getCodeRuleRegex(codeRule))) {
			return true;
		}
		return false;
	}

	/**
	 * 根据默认字典项编码规则获得默认字典项的 itemNO <br>
	 * eg. codeRule = 99-9 返回 "01"
	 * 
	 * @param codeRule
	 * @return
	 */
	public static String getDefaultValueCodeRule(String codeRule) {
		// Only the width of the first segment is used. "99-9" gives width 2, so the result is
		// "01". A single-level rule has no dash, so the whole rule is the first level.
		int length = codeRule.indexOf("-") < 0 ? codeRule.length() : codeRule.indexOf("-");
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < (length - 1); i++) {
			sb.append("0");
		}
		sb.append("1");
		return sb.toString();
	}

	/**
	 * 获取新的编码值
	 * 
	 * @param codeRule
	 *            字典编码规则
	 * @param preValue
	 *            前一个相邻的编码值
	 * @return
	 */
	public static String getNextDefaultValueCodeRule(String codeRule,
			String preValue) {
		String tempPreValue = preValue;

		// preValue must be all digits and fit in a long, or valueOf throws NumberFormatException.
		Long tempPreV = Long.valueOf(tempPreValue);
		tempPreV++;

		String value = tempPreV.toString();
		// This left-pads back to the original width, e.g. "009" becomes 10 and then "010". The
		// bound is recomputed as value grows, so the loop stops once the widths match.
		while (value.length() < tempPreValue.length()) {
			value = "0" + value;
		}

		// 再格式化一次以保证编码值格式正确
		// eg. itemNO = 21 |rule = 1-9 => 2-1
		value = formateValue(codeRule, value);
		// 全为0的层级改为以1结尾，然后去掉分隔符
		value = (value + "-").replaceAll("-", "--");
		value = value.replaceAll("-(0*)0-", "-$11-").replace("--", "");
		return value;
	}

	/**
	 * 根据规则在各层级之间插入“-”格式化value值
	 * 
	 * @param codeRule
	 * @param oldStr
	 * @return
	 */
	public static String formateValue(String codeRule, String oldStr) {

		String[] array = codeRule.split("-");
		String s = "";
		String newStr = oldStr;
		// The last segment never needs a dash after it, so the loop covers only the boundaries
		// between segments.
		for (int i = 0; i < array.length - 1; i++) {
			// 算出前[i]个值的长度
			int _pre = newStr.lastIndexOf("-") + array[i].length();

			// A dash is inserted only if characters remain after the cut, so short values get no
			// trailing dash.
			if (newStr.length() > _pre + 1) {
				// The prefix is used as a regex. Since it is digits and dashes it matches
				// literally, and the "^" anchor means only the leading occurrence is replaced.
				newStr = newStr.replaceAll("^" + newStr.substring(0, _pre + 1),
						newStr.substring(0, _pre + 1) + "-");
			}
		}
		return newStr;
	}

	/**
	 * 检测当前字典下是否有数据项
	 * 
	 * @param dictKey
	 *            :字典标识
	 * @return boolean
	 */
	public static boolean isHaveItemData(String dictKey) {
		List<KVDictDataModel> list = DBSql
				.query("SELECT * FROM BO_ACT_DICT_KV_ITEM WHERE ISACTIVE=1 AND DICTKEY=? ORDER BY ORDERINDEX ASC",
						KVDictDataCache.getCache().newMapper(), dictKey);
		// Only active rows count. A dictionary whose items are all inactive reports no data.
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检測当前字典是否为树形结构
	 * 
	 * @param dictKey
	 *            :字典标识
	 * @return boolean
	 */
	public static boolean isTree(String dictKey) {
		// An unknown dictKey raises AWSObjectNotFindException rather than returning false.
		KVDictModel model = KVDictCache.getModelByDictKey(dictKey);
		if (model != null) {
			return model.isTree();
		} else {
			throw new AWSObjectNotFindException("字典标识不存在，dictKey：" + dictKey);
		}
	}

	/**
	 * 检测当前字典是否启用数据缓存
	 * 
	 * @param dictKey
	 *            :字典标识
	 * @return boolean
	 */
	public static boolean isCache(String dictKey) {
		KVDictModel model = KVDictCache.getModelByDictKey(dictKey);
		if (model != null) {
			return model.isCache();
		} else {
			throw new AWSObjectNotFindException("字典标识不存在，dictKey：" + dictKey);
		}
	}
}
