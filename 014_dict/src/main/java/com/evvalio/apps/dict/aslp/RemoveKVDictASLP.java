/*
 * Deletes every dictionary registered under one appId. The call method reads the matching
 * dictionary header rows through the inner DictMapper, which turns each row into a small map
 * holding dictKey, isCache and bindId. For each dictionary, it asks the process API to delete the
 * record with that bindId as user "admin". For dictionaries flagged as cached, it also drops their
 * items from KVDictDataCache.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveKVDictASLP implements ASLP{
	
	@Meta(parameter = "name:'appId',required:true,desc:'要删除相关字典数据的appId名'")
	public ResponseObject call(Map<String, Object> map) {
		// A request without appId throws NullPointerException here, so the parameter is mandatory.
		String appId = map.get("appId").toString();
		List<Map<String,Object>> list = DBSql.query("SELECT * FROM BO_ACT_DICT_KV_MAIN WHERE APPID=?", new DictMapper(), appId);
		if(list!=null&&!list.isEmpty()){
			for(Map<String,Object> dict:list){
				SDK.getProcessAPI().deleteById((String)dict.get("bindId"), "admin");
				// The cast holds because mapRow stores isCache as an autoboxed int.
				if(((Integer)dict.get("isCache"))==1){
					KVDictDataCache.removeByDict((String)dict.get("dictKey"));
				}
			}	
		}
		return ResponseObject.newOkResponse();
	}
	
	private class DictMapper implements RowMapper<Map<String,Object>>{
		@Override
		public Map<String, Object> mapRow(ResultSet rset, int row) throws SQLException {
			Map<String,Object> item = new HashMap<>();
			String dictKey = rset.getString("DICTKEY");
			int isCache = rset.getInt("ISCACHE");
			String bindId = rset.getString("BINDID");
			// Blanking a null key keeps the removeByDict call from receiving null.
			if(dictKey==null){
				dictKey = "";
			}
			item.put("dictKey", dictKey);
			// getInt returns 0 for SQL NULL, so such a row is treated as not cached.
			item.put("isCache", isCache);
			item.put("bindId", bindId);
			return item;
		}
	}

}
