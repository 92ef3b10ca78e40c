/*
 * Turns a dictionary's metadata JSON text into the objects and column lists the dictionary pages
 * use. fromStrValue never returns null, so getEnabled can read optionsSet directly. getEnabled
 * then feeds both getMetaList overloads, which sort the enabled fields by orderIndex and wrap them
 * in fixed system column names.
 */
package com.evvalio.apps.dict.util;

import com.evvalio.apps.dict.dao.DictDao;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KVDictMetaUtil {
	/** 
	 * @Methods:fromStrValue 
	 * @Description:将原始元数据信息转换成JSONObject 
	 * @param dictMeta
	 * @return JSONObject 
	 */
	public static JSONObject fromStrValue(String dictMeta)
	{
		JSONObject json = null;
		try
		{
			json = JSONObject.parseObject(dictMeta);
		}
		catch(Exception e){}
		// Parse errors are swallowed and a null result becomes an empty object, so callers can
		// chain getJSONObject on the result without a null check.
		if(json==null){
			json = new JSONObject();
		}
		return json;
	}
	/** 
	 * @Methods:getEnabled 
	 * @Description:返回启用了的显示字段
	 * @param dictMeta
	 * @return JSONObject 
	 */
	public static JSONObject getEnabled(String dictMeta){
		JSONObject enabledColumn = new JSONObject();
		JSONObject jsonObj = fromStrValue(dictMeta).getJSONObject("optionsSet");
		if(jsonObj ==null || jsonObj.size()<=0){
			return enabledColumn;
		}
		for (String key : jsonObj.keySet()) {
			JSONObject value = jsonObj.getJSONObject(key);
			Boolean enabled = value.getBooleanValue("enabled");
			if(enabled!=null){
				if(enabled){
					enabledColumn.put(key, value);
				}
			}
		}
		return enabledColumn;
	}
	
	
	public static List<String> getMetaList(UserContext uc, String dictMeta, boolean isTree) {
		List<String> list = new ArrayList<String>();
		List<Integer> indexList = new ArrayList<Integer>();
		Map<Integer, String> map = new HashMap<Integer, String>();
		new DictDao().getDictTableColumnName();
		JSONObject jsonObj = getEnabled(dictMeta);
		int size = jsonObj.size();
		if (size > 0) {
			for (String key : jsonObj.keySet()) {
				JSONObject value = jsonObj.getJSONObject(key);
				Integer orderIndex = value.getInteger("orderIndex");
				// orderIndex is the map key. If two fields share an index, map keeps only the
				// later name while indexList holds the index twice, so that name is listed twice.
				map.put(orderIndex, key);
				indexList.add(orderIndex);
			}
			Collections.sort(indexList);
		}

		for (int i : indexList) {
			list.add(map.get(i));
		}
		// With enabled fields B (orderIndex 1) and A (2) and language en, a flat dictionary gives
		// ITEMNO, ENNAME, B, A, ORDERINDEX, ISACTIVE, ISSYS. A tree gives ITEMNO, PNO, ENNAME, B,
		// A, ISLEAF, ISACTIVE, ISSYS.
		list.add(0, "ITEMNO");
		list.add(1, uc.getLanguage().toUpperCase() + "NAME");
		if (isTree) {
			list.add(1, "PNO");
			list.add("ISLEAF");
		} else {
			list.add("ORDERINDEX");
		}
		list.add("ISACTIVE");
		list.add("ISSYS");

		return list;
	}
	
	public static List<String> getMetaList(String lang, String dictMeta, boolean isTree) {
		List<String> list = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		List<Integer> indexList = new ArrayList<Integer>();
		Map<Integer, String> map = new HashMap<Integer, String>();
		new DictDao().getDictTableColumnName();
		Map<Integer, Object> hashMap = new HashMap<>();
		JSONObject jsonObj = getEnabled(dictMeta);
		int size = jsonObj.size();
		if (size > 0) {
			for (String key : jsonObj.keySet()) {
				JSONObject value = jsonObj.getJSONObject(key);
				Integer orderIndex = value.getInteger("orderIndex");
				map.put(orderIndex, key);
				value.put("fieldKey", key);
				hashMap.put(orderIndex, value);
				indexList.add(orderIndex);
			}
			Collections.sort(indexList);
		}

		for (int i : indexList) {
			list.add(map.get(i));
			list2.add(hashMap.get(i).toString());
		}

		list.addAll(list2);

		list.add(0, "ITEMNO");
		list.add(1, lang.toUpperCase() + "NAME");
		list.add("ISACTIVE");
		list.add("ISSYS");
		// Here each field's settings JSON follows the field names, and the extra columns are
		// placed by position. For the same B and A, a tree gives ITEMNO, PNO, ENNAME, B, A, B
		// settings, A settings, ISLEAF, ISACTIVE, ISSYS, while a flat dictionary puts ORDERINDEX
		// third.
		if (isTree) {
			list.add(1, "PNO");
			list.add(list.size() - 2, "ISLEAF");
		} else {
			list.add(2, "ORDERINDEX");
		}

		return list;
	}
}
