/*
 * Caches dictionary header records, meaning the rows of BO_ACT_DICT_KV_MAIN, keyed by bindId. load
 * fills the cache from the whole table through the inner Mapper. refreshByBindId rebuilds a single
 * entry from the BO API, and removeByBindId drops one. Lookups go either by bindId, which is a
 * direct get, or by dictKey, which scans every entry.
 */
package com.evvalio.apps.dict.cache;

import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class KVDictCache extends Cache<String,KVDictModel> implements Serializable{

	public KVDictCache(CachePluginProfile p) {
		super(p);
	}
	
	public static KVDictCache getCache(){
		return (KVDictCache)CacheManager.getCache(KVDictCache.class);
	}
	
	public static KVDictModel getModelByBindId(String bindId){
		return getCache().get(bindId);
	}
	
	/**
	 * Scans all cached headers and returns the first whose dictKey matches, or null if none does.
	 * A null dictKey throws NullPointerException.
	 */
	public static KVDictModel getModelByDictKey(String dictKey){
		Iterator<KVDictModel> iterator = getCache().iterator();
		while(iterator.hasNext()){
			KVDictModel model = iterator.next();
			if(dictKey.equals(model.getDictKey())){
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Returns false when no BO row exists for bindId; in that case any entry already cached under
	 * that bindId is left in place.
	 */
	public static boolean refreshByBindId(String bindId){
		BO bo = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN", true).detailByBindId(bindId);
		if(bo!=null){
			KVDictModel model = new KVDictModel();
			model.setBindId(bo.getString("BINDID"));
			model.setBoId(bo.getId());
			model.setProcessDefId(bo.getString("PROCESSDEFID"));
			model.setDictKey(bo.getString("DICTKEY"));
			model.setAppId(bo.getString("APPID"));
			// Flags are read as strings here, so only the exact value "1" counts as true.
			model.setCache("1".equals(bo.getString("ISCACHE")));
			model.setDictMeta(bo.getString("DICTMETA"));
			// COMPONENTSETTING is optional in the BO, and an absent column becomes "".
			model.setComponentSetting(bo.containsKey("COMPONENTSETTING")?bo.getString("COMPONENTSETTING"):"");
			model.setDictName(bo.getString("DICTNAME"));
			model.setSystem("1".equals(bo.getString("ISSYS")));
			model.setTree("1".equals(bo.getString("ISTREE")));
			getCache().put(model.getBindId(), model, true);
			return true;
		}
		return false;
	}
	
	public static void removeByBindId(String bindId){
		getCache().remove(bindId);
	}

	@Override
	protected void load() {
		List<KVDictModel> list = DBSql.query("SELECT * FROM BO_ACT_DICT_KV_MAIN", new Mapper());
		if(list!=null){
			for (KVDictModel m : list) {
				put(m.getBindId(), m, true);
			}
		}
	}

	public Mapper newMapper(){
		return new Mapper();
	}
	
	private class Mapper implements RowMapper<KVDictModel> {

		@Override
		public KVDictModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			KVDictModel model = new KVDictModel();
			 // Each column failure is printed and skips the remaining setters, yet the partly
			 // filled model is still returned and cached.
			 try{
				 model.setBindId(rset.getString("BINDID"));
				 model.setProcessDefId(rset.getString("PROCESSDEFID"));
				 model.setBoId(rset.getString("ID"));
				 model.setDictKey(rset.getString("DICTKEY"));
				 model.setAppId(rset.getString("APPID"));
				 // getBoolean reads SQL NULL as false.
				 model.setCache(rset.getBoolean("ISCACHE"));
				 model.setDictMeta(rset.getString("DICTMETA"));
				 model.setDictName(rset.getString("DICTNAME"));
				 model.setSystem(rset.getBoolean("ISSYS"));
				 model.setTree(rset.getBoolean("ISTREE"));
			}catch(Exception e){
				e.printStackTrace();
			}
			return model;
		}
	}

}
