/*
 * Returns the display name of one dictionary item in a requested language. It first checks
 * KVDictDataCache, using dictKey followed by itemNo as the key. On a hit, it picks the cn, en or
 * big5 name from the model. On a miss, it reads the "<LANG>NAME" column of the item table
 * directly. Either way the response carries a "name" entry that is never null.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.dict.model.KVDictDataModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class ValueOfKVASLP implements ASLP {

	@Meta(parameter = {"name:'dictKey',required:true,desc:'字典名'",
			           "name:'lang',required:false,desc:'语言(默认为cn)'",
			           "name:'itemNo',required:true,desc:'字典编码'"})
	public ResponseObject call(Map<String, Object> param) {
		String dictKey = param.get("dictKey").toString();
		String lang = (String)param.get("lang");
		String itemNo = param.get("itemNo").toString();
		// Both null and an empty lang fall back to "cn".
		if(UtilString.isEmpty(lang)){
			lang = "cn";
		}
		String name = "";
		ResponseObject ro = ResponseObject.newOkResponse();
		KVDictDataModel dataModel = KVDictDataCache.getCache().get(dictKey+itemNo);
		// On a cache hit, a language other than cn, en or big5 (for example "jp") matches no
		// branch, so the name stays "".
		if(dataModel != null){
			if(lang.equalsIgnoreCase("cn")){
				name = dataModel.getCnName();
			}else if(lang.equalsIgnoreCase("en")){
				name = dataModel.getEnName();
			}else if(lang.equalsIgnoreCase("big5")){
				name = dataModel.getBig5Name();
			}
		}else{
			// For example, lang "en" becomes ENNAME and "big5" becomes BIG5NAME.
			String fieldName = lang.toUpperCase()+"NAME";
			// the column name comes from the request, so only word characters are accepted
			if(fieldName.matches("\\w+")){
				name = DBSql.getString("SELECT "+fieldName+" FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY=? AND ITEMNO=?",new Object[]{dictKey,itemNo});
			}
			// Covers both no matching row and a rejected column name, so the response never
			// carries null.
			if(name==null){
				name = "";
			}
		}
		ro.put("name",name);
		return ro;
	}

}
