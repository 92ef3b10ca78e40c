/*
 * Returns the field list of one key-value dictionary as "dictTableFields", built by KVDictMetaUtil
 * from the dictionary's meta, the language and whether the dictionary is a tree.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVDictMetaUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询KV字典字段
 * 
 */
public class QueryKVTableFieldASLP implements ASLP {

	@Meta(parameter = { "name:'dictKey',required:true,desc:'字典名'", "name:'lang',required:false,desc:'语言(默认为cn)'" })
	public ResponseObject call(Map<String, Object> params) {
		String dictKey = params.get("dictKey").toString();
		String lang = (String) params.get("lang");

		// A blank or whitespace-only lang defaults to "cn".
		if (UtilString.isEmptyByTrim(lang)) {
			lang = "cn";
		}
		// An unknown dictKey still returns an OK response, with an empty list.
		KVDictModel model = KVDictCache.getModelByDictKey(dictKey);
		List<String> list = new ArrayList<>();
		if (model != null) {
			String dictMeta = model.getDictMeta();
			list = KVDictMetaUtil.getMetaList(lang, dictMeta, model.isTree());
			return ResponseObject.newOkResponse().put("dictTableFields", list);
		}
		return ResponseObject.newOkResponse().put("dictTableFields", list);
	}

}
