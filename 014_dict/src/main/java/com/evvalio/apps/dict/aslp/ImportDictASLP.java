/*
 * Imports name-value dictionaries, supplied as exported JSON, into the platform's BO tables and
 * returns how many item rows were created. For each entry of "kvDict", call looks up the main
 * record by DICTKEY. When the record exists, it refreshes its system-flagged fields and system
 * items, then creates any items whose numbers are not yet stored. When it does not exist, it
 * starts a new BO process instance and creates the main record and all items under it. isExist and
 * getItem are linear searches by item number that match stored rows to payload entries.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONNull;

/**
 * Entry point for the dictionary import scenario; it keeps no state between calls, so each
 * invocation works only from its params map.
 */
public class ImportDictASLP  implements ASLP{
    /**
     * Declares the two parameters: data is the JSON produced by the export, and action is the
     * scenario name.
     */
    @Meta(parameter = {
            "name:'data',required:true,desc:'执行exportDict获得的JSON数据，一个或多个字典'",
            "name:'action',required:true,desc:'场景动作(install,upgrade)'"
            
    })
	@Override
	public ResponseObject call(Map<String, Object> params) {
        // Both keys must be present, because a missing key makes get return null and toString then
        // throws NullPointerException.
        String data = params.get("data").toString();
        String action = params.get("action").toString();
        // An empty action falls back to install, which takes the same path as upgrade below.
        if( UtilString.isEmpty(action) ){
        	action = "install";
        }
		JSONObject dict = JSON.parseObject(data);
		
		// A payload with neither key returns count 0 without touching storage. One with only
		// "tvDict" also ends with count 0, because only "kvDict" is processed below.
		if( !dict.containsKey("kvDict") && !dict.containsKey("tvDict")){
			return ResponseObject.newOkResponse().put("count", 0);
		}
		
		int count = 0;
		if( dict.containsKey("kvDict") ){ //处理名值型字典
			JSONArray kvDicts = dict.getJSONArray("kvDict");
			for(int i=0;i<kvDicts.size();i++){
				JSONObject kvDict = kvDicts.getJSONObject(i);
				String dictKey = (String)kvDict.get("dictKey");
				String dictName = (String)kvDict.get("dictName");
				
				JSONObject dictMetaJSON = kvDict.getJSONObject("dictMeta");
				// An absent dictMeta object is stored as an empty string rather than null.
				String dictMeta = "";
				if(dictMetaJSON!=null){
					dictMeta = dictMetaJSON.toString();
				}
				
				String appId = (String)kvDict.get("appId");
				String memo = (String)kvDict.get("memo");
				String dictCategory = "";
				// String.valueOf turns a JSON null into the text "null", which is mapped back to
				// an empty category here.
				if(kvDict.containsKey("dictCategory")){
					dictCategory = String.valueOf(kvDict.get("dictCategory"));
					if("null".equals(dictCategory)){
						dictCategory = "";
					}
				}
				
				String componentSetting = (String)kvDict.get("componentSetting");
				// getInteger returns an Integer that is unboxed into int, so isCache, isSys and
				// isTree must each be present in every dictionary entry.
				int isCache = kvDict.getInteger("isCache");
				int isSys = kvDict.getInteger("isSys");
				int isTree = kvDict.getInteger("isTree");
				// The JSON array is used directly as a list of maps; each element is a JSONObject,
				// which implements Map.
				List<Map<String,Object>> items = (List<Map<String,Object>>)kvDict.get("items");
				
				//仅支持install和upgrade两种动作
				if( action.equalsIgnoreCase("install") || action.equalsIgnoreCase("upgrade") ){
			
					// Only the first main record with this DICTKEY is used when several match.
					List<BO> dictBOList = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN")
							  .addQuery("DICTKEY=", dictKey)
							  .list();
					if(dictBOList!=null&&!dictBOList.isEmpty()){//判断dictBO中DICTKEY是否存在
						BO dictBO = dictBOList.get(0);
						//修改dictBO中的isSys为1的页面信息
						if(dictBO.get("ISSYS").equals("1")){
							// Overwrites only display and structure fields, and only when the
							// stored ISSYS is "1"; DICTKEY, APPID, ISCACHE, ISSYS and DICTCATEGORY
							// keep their stored values.
							dictBO.set("MEMO", memo);
							dictBO.set("DICTNAME", dictName);
							dictBO.set("DICTMETA", dictMeta);
							dictBO.set("COMPONENTSETTING", componentSetting);
							dictBO.set("ISTREE", isTree);
							SDK.getBOAPI().update("BO_ACT_DICT_KV_MAIN", dictBO);
						}
						
						//更新ISSYS为1的已有item，新建不存在的item
						List<BO> oldItems = SDK.getBOAPI().query("BO_ACT_DICT_KV_ITEM")
								  .addQuery("DICTKEY=", dictKey)
								  .list();
						
						boolean isChange = false;
						// Only stored items flagged ISSYS "1" that also appear in the payload are
						// overwritten. ITEMNO, ISACTIVE, ORDERINDEX and ISSYS keep their stored
						// values, and these updates are not added to count.
						for(BO oldItem : oldItems){
							if(!oldItem.get("ISSYS").equals("1")) {
								continue;
							}
							Map<String, Object> newItem = getItem(items,oldItem.getString("ITEMNO"));
							if(newItem == null) {
								continue;
							}
							oldItem.set("CNNAME", newItem.get("cnName"));
							oldItem.set("ENNAME", newItem.get("enName"));
							oldItem.set("BIG5NAME", newItem.get("big5Name"));
							oldItem.set("ISLEAF", newItem.get("isLeaf"));
							oldItem.set("PNO", newItem.get("pNo"));
							oldItem.set("EXTTEXT1", newItem.get("extText1"));
							oldItem.set("EXTTEXT2", newItem.get("extText2"));
							oldItem.set("EXTTEXT3", newItem.get("extText3"));
							oldItem.set("EXTTEXT4", newItem.get("extText4"));
							oldItem.set("EXTTEXT5", newItem.get("extText5"));
							oldItem.set("EXTTEXT6", newItem.get("extText6"));
							oldItem.set("EXTTEXT7", newItem.get("extText7"));
							oldItem.set("EXTTEXT8", newItem.get("extText8"));
							oldItem.set("EXTTEXT9", newItem.get("extText9"));
							oldItem.set("EXTTEXT10", newItem.get("extText10"));
							oldItem.set("EXTINT1", newItem.get("extInt1"));
							oldItem.set("EXTINT2", newItem.get("extInt2"));
							oldItem.set("EXTINT3", newItem.get("extInt3"));
							oldItem.set("EXTINT4", newItem.get("extInt4"));
							oldItem.set("EXTINT5", newItem.get("extInt5"));
							oldItem.set("EXTDOUBLE1", newItem.get("extDouble1"));
							oldItem.set("EXTDOUBLE2", newItem.get("extDouble2"));
							oldItem.set("EXTDOUBLE3", newItem.get("extDouble3"));
							// Every payload item must carry extDate1 and extDate2, even as "",
							// because a missing key makes equals run on null. An empty string
							// clears the column; any other text is parsed by UtilDate.getTimes
							// into milliseconds and wrapped in a Timestamp.
							if(newItem.get("extDate1").equals("")){
								oldItem.set("EXTDATE1", null);
							}else{
								oldItem.set("EXTDATE1", new Timestamp(UtilDate.getTimes((String)newItem.get("extDate1"))));
							}
							if(newItem.get("extDate2").equals("")){
								oldItem.set("EXTDATE2", null);
							}else{
								oldItem.set("EXTDATE2", new Timestamp(UtilDate.getTimes((String)newItem.get("extDate2"))));
							}
							SDK.getBOAPI().update("BO_ACT_DICT_KV_ITEM", oldItem);
							isChange = true;
							
						}
						
						// Creates every payload item whose number is not already stored, whether
						// or not it is a system item. For example, with A and B stored and A, B
						// and C in the payload, A and B are handled by the loop above, C is
						// created here, and count grows by 1.
						for(Map<String, Object> newItem : items){
							Object obj = newItem.get("itemNo");
							String itemNo = "";
							
							// A JSONNull item number is compared against stored numbers as the
							// text "null".
							if(newItem.get("itemNo") instanceof JSONNull){
								itemNo="null";
							}else{
								itemNo = (String)obj;
							}
							if(!isExist(oldItems,itemNo)){
								BO itemData = new BO();
								itemData.set("DICTKEY", dictKey);
								itemData.set("ITEMNO", newItem.get("itemNo"));
								itemData.set("CNNAME", newItem.get("cnName"));
								itemData.set("ENNAME", newItem.get("enName"));
								itemData.set("BIG5NAME", newItem.get("big5Name"));
								itemData.set("ISACTIVE", newItem.get("isActive"));
								itemData.set("ORDERINDEX", newItem.get("orderIndex"));
								itemData.set("ISSYS", newItem.get("isSys"));
								itemData.set("ISLEAF", newItem.get("isLeaf"));
								itemData.set("PNO", newItem.get("pNo"));
								itemData.set("EXTTEXT1", newItem.get("extText1"));
								itemData.set("EXTTEXT2", newItem.get("extText2"));
								itemData.set("EXTTEXT3", newItem.get("extText3"));
								itemData.set("EXTTEXT4", newItem.get("extText4"));
								itemData.set("EXTTEXT5", newItem.get("extText5"));
								itemData.set("EXTTEXT6", newItem.get("extText6"));
								itemData.set("EXTTEXT7", newItem.get("extText7"));
								itemData.set("EXTTEXT8", newItem.get("extText8"));
								itemData.set("EXTTEXT9", newItem.get("extText9"));
								itemData.set("EXTTEXT10", newItem.get("extText10"));
								itemData.set("EXTINT1", newItem.get("extInt1"));
								itemData.set("EXTINT2", newItem.get("extInt2"));
								itemData.set("EXTINT3", newItem.get("extInt3"));
								itemData.set("EXTINT4", newItem.get("extInt4"));
								itemData.set("EXTINT5", newItem.get("extInt5"));
								itemData.set("EXTDOUBLE1", newItem.get("extDouble1"));
								itemData.set("EXTDOUBLE2", newItem.get("extDouble2"));
								itemData.set("EXTDOUBLE3", newItem.get("extDouble3"));
								if(newItem.get("extDate1").equals("")){
									itemData.set("EXTDATE1", null);
								}else{
									itemData.set("EXTDATE1", new Timestamp(UtilDate.getTimes((String)newItem.get("extDate1"))));
								}
								if(newItem.get("extDate2").equals("")){
									itemData.set("EXTDATE2", null);
								}else{
									itemData.set("EXTDATE2", new Timestamp(UtilDate.getTimes((String)newItem.get("extDate2"))));
								}
								// The new item is bound to the existing main record's bind id, so
								// it joins that dictionary's process instance rather than a new
								// one.
								SDK.getBOAPI().create("BO_ACT_DICT_KV_ITEM", itemData, dictBO.getBindId(), null);
								isChange = true;
								count ++;
							}
						}
						
						// The decision to refresh the data cache uses the stored ISCACHE flag, not
						// the isCache value from the payload.
						if(dictBO.get("ISCACHE", Integer.class)==1  ){
							KVDictDataCache.refreshByDict( dictKey );
						}
						
					}else{//创建流程实例
						
						// The new dictionary gets its own process instance, started as admin and
						// titled appId-dictKey. For example, appId "app1" and dictKey "gender"
						// give the title "app1-gender".
						ProcessInstance processInst = SDK.getProcessAPI()
							.createBOProcessInstance("obj_f4af5739f9334c88aeb3eff76c05a949","admin",(appId+"-"+dictKey));

						BO recordData = new BO();
						recordData.set("DICTKEY", dictKey);
						recordData.set("DICTNAME", dictName);
						recordData.set("DICTMETA", dictMeta);
						recordData.set("APPID", appId);
						recordData.set("ISCACHE", isCache);
						recordData.set("ISSYS", isSys);
						recordData.set("ISTREE", isTree);
						recordData.set("MEMO", memo);
						recordData.set("DICTCATEGORY", dictCategory);
						recordData.set("COMPONENTSETTING", componentSetting);
						// The main record is created before the items so that both share the same
						// process instance.
						SDK.getBOAPI().create("BO_ACT_DICT_KV_MAIN", recordData, processInst, null);
						
						// Items are collected here and written in a single batch create below
						// instead of one call each.
						List<BO> recordDatas = new ArrayList<BO>();
						for(Map<String, Object> item : items){
							BO itemData = new BO();
							itemData.set("DICTKEY", dictKey);
							itemData.set("ITEMNO", item.get("itemNo"));
							itemData.set("CNNAME", item.get("cnName"));
							itemData.set("ENNAME", item.get("enName"));
							itemData.set("BIG5NAME", item.get("big5Name"));
							itemData.set("ISACTIVE", item.get("isActive"));
							itemData.set("ORDERINDEX", item.get("orderIndex"));
							itemData.set("ISSYS", item.get("isSys"));
							itemData.set("ISLEAF", item.get("isLeaf"));
							itemData.set("PNO", item.get("pNo"));
							itemData.set("EXTTEXT1", item.get("extText1"));
							itemData.set("EXTTEXT2", item.get("extText2"));
							itemData.set("EXTTEXT3", item.get("extText3"));
							itemData.set("EXTTEXT4", item.get("extText4"));
							itemData.set("EXTTEXT5", item.get("extText5"));
							itemData.set("EXTTEXT6", item.get("extText6"));
							itemData.set("EXTTEXT7", item.get("extText7"));
							itemData.set("EXTTEXT8", item.get("extText8"));
							itemData.set("EXTTEXT9", item.get("extText9"));
							itemData.set("EXTTEXT10", item.get("extText10"));
							itemData.set("EXTINT1", item.get("extInt1"));
							itemData.set("EXTINT2", item.get("extInt2"));
							itemData.set("EXTINT3", item.get("extInt3"));
							itemData.set("EXTINT4", item.get("extInt4"));
							itemData.set("EXTINT5", item.get("extInt5"));
							itemData.set("EXTDOUBLE1", item.get("extDouble1"));
							itemData.set("EXTDOUBLE2", item.get("extDouble2"));
							itemData.set("EXTDOUBLE3", item.get("extDouble3"));
							if(item.get("extDate1").equals("")){
								itemData.set("EXTDATE1", null);
							}else{
								itemData.set("EXTDATE1", new Timestamp(UtilDate.getTimes((String)item.get("extDate1"))));
							}
							if(item.get("extDate2").equals("")){
								itemData.set("EXTDATE2", null);
							}else{
								itemData.set("EXTDATE2", new Timestamp(UtilDate.getTimes((String)item.get("extDate2"))));
							}
							recordDatas.add(itemData);
						}
						// The dictionary cache is refreshed for the new instance id before the
						// items are created, and this happens even when the payload has no items.
						KVDictCache.refreshByBindId(  processInst.getId() ); //刷新缓存
						
						// With no items, nothing is created and count is unchanged. Otherwise
						// every item counts, and the data cache is refreshed only when the
						// payload's isCache is 1.
						if(!recordDatas.isEmpty()){
							SDK.getBOAPI().create("BO_ACT_DICT_KV_ITEM", recordDatas, processInst, null);
							count += recordDatas.size();
							if(isCache==1 ){
								KVDictDataCache.refreshByDict(  dictKey ); //刷新缓存
							}
						}
					}
				}else{
					// Any other action aborts the whole call, but dictionaries earlier in the
					// array have already been written by then.
					throw new AWSIllegalArgumentException("无效的action参数");
				}
				
			}
		}
		
		// count totals only newly created item rows across all dictionaries; updated rows are not
		// included.
		return ResponseObject.newOkResponse().put("count", count);
	}
	
	// 判断itemNo是否存在
		private boolean isExist(List<BO> oldItems, String itemNo) {
			// Linear scan over the stored rows, reading ITEMNO as a String and comparing it by
			// exact, case-sensitive equality with the payload number.
			for (BO oldItem : oldItems) {
				if (oldItem.get("ITEMNO", String.class).equals(itemNo)) {
					return true;
				}
			}
			return false;
		}
		
		// 获得item
		private Map<String, Object> getItem(List<Map<String, Object>> items, String itemNo) {
			// Returns the first payload entry whose itemNo equals the stored number, or null when
			// none does; itemNo is cast to String before the comparison.
			for (Map<String, Object> map : items) {
				if (((String) map.get("itemNo")).equals(itemNo)) {
					return map;
				}
			}
			return null;
		}

}
