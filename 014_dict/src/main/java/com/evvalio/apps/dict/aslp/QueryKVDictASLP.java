/*
 * Lists key-value dictionary headers from BO_ACT_DICT_KV_MAIN without using the cache. call builds
 * a named-parameter query, narrowed by dictKey and, when appId is given, by that app and the apps
 * it requires. DictMapper turns each row into a map. Each map is then checked again against appId
 * and its requires before the result is returned as "list".
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * (非缓存)查询字典列表
 * 
 */
public class QueryKVDictASLP implements ASLP {

	@Meta(parameter = { "name:'appId',required:false,desc:'指定appId提供的字典，如果条件不为空，则匹配这个条件；如果未给出将列出全部字典'",
			"name:'dictKey',required:false,desc:'指定dictKey的字典，如果条件不为空，则匹配这个条件，如果和appId一起不为空，两个条件一起匹配；如果未给出将列出全部字典'"})
	public ResponseObject call(Map<String, Object> params) {
		String appId = (String) params.get("appId");
		String dictKey = (String) params.get("dictKey");
		JSONArray dictJ = new JSONArray();
		StringBuilder sql = new StringBuilder("SELECT * FROM BO_ACT_DICT_KV_MAIN WHERE 1=1");
		Map<String, Object> param = new HashMap<String, Object>();
		if (UtilString.isNotEmpty(appId)) {
			// Example: an appId with two required apps gives "APPID IN
			// (:APPID,:REQAPPID0,:REQAPPID1)", with each name bound in param.
			sql.append(" AND APPID IN (:APPID");
			param.put("APPID", appId);
			AppContext reqApp = SDK.getAppAPI().getAppContext(appId);
			// An app that cannot be found adds no required apps, leaving only its own appId in the
			// list.
			List<AppContextRequire> reqs = reqApp == null ? null : reqApp.getRequires();
			if (reqs != null) {
				for (int i = 0; i < reqs.size(); i++) {
					sql.append(",:REQAPPID").append(i);
					param.put("REQAPPID" + i, reqs.get(i).getAppId());
				}
			}
			sql.append(") ");
		}
		if (UtilString.isNotEmpty(dictKey)) {
			sql.append(" AND DICTKEY=:DICTKEY ");
			param.put("DICTKEY", dictKey);
		}
		// Ordering by APPID then DICTNAME sets the order of the returned list.
		sql.append(" ORDER BY APPID,DICTNAME");
		List<Map<String, Object>> list = DBSql.query(sql.toString(), param, new DictMapper());
		if (list != null && !list.isEmpty()) {
			// 判断当前APP是否存在继承关系的字典
			for (Map<String, Object> dict : list) {
				AppContext app = SDK.getAppAPI().getAppContext(appId);
				String tempAppId = (String) dict.get("appId");
				// With no appId every row is kept.
				if (UtilString.isEmptyByTrim(appId)) {
					dictJ.add(dict);
					continue;
				}
				// With an appId, a row is kept when its appId is the requested app or one of that
				// app's required apps.
				if (appId.equals(tempAppId)) {
					dictJ.add(dict);
				}
				List<AppContextRequire> requires = app.getRequires();
				if (requires != null) {
					for (AppContextRequire r : requires) {
						if (r.getAppId().equals(tempAppId)) {
							dictJ.add(dict);
						}
					}
				}
			}
		}
		return ResponseObject.newOkResponse().put("list", dictJ);
	}

	private class DictMapper implements RowMapper<Map<String, Object>> {

		@Override
		public Map<String, Object> mapRow(ResultSet rset, int rowNum) throws SQLException {
			Map<String, Object> item = new HashMap<String, Object>();
			String dictKey = rset.getString("DICTKEY");
			String dictName = rset.getString("DICTNAME");
			String appId = rset.getString("APPID");
			// ISCACHE, ISSYS and ISTREE are returned as ints.
			int isCache = rset.getInt("ISCACHE");
			int isSys = rset.getInt("ISSYS");
			int isTree = rset.getInt("ISTREE");
			String memo = rset.getString("MEMO");
			try {
				// codeRule and optionsSet come from the DICTMETA JSON and default to ""; a blank
				// or unparsable meta leaves both keys out, and a parse error is only printed.
				String dictMeta = rset.getString("DICTMETA");
				if (!UtilString.isEmpty(dictMeta)) {
					JSONObject jsonObject = JSON.parseObject(dictMeta);
					item.put("codeRule", UtilJson.optString(jsonObject, "codeRule", ""));
					item.put("optionsSet", UtilJson.optString(jsonObject, "optionsSet", ""));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null dictKey, appId or memo becomes "", while dictName is passed through as read.
			if (dictKey == null) {
				dictKey = "";
			}
			if (appId == null) {
				appId = "";
			}
			if (memo == null) {
				memo = "";
			}
			item.put("dictKey", dictKey);
			item.put("dictName", dictName);
			item.put("appId", appId);
			item.put("isCache", isCache);
			item.put("isSys", isSys);
			item.put("isTree", isTree);
			item.put("memo", memo);
			return item;
		}

	}

}
