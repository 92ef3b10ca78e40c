/*
 * Caches dictionary items, meaning the rows of BO_ACT_DICT_KV_ITEM, keyed by item id. The
 * constructor registers KVDictDataCacheIndex1 so items can also be fetched by dictKey. listByDict
 * and listByDictOfTree read that index with different sort orders. refreshByDict replaces one
 * dictionary's items, which relies on removeByDict clearing the old entries first. load brings in
 * only active items of dictionaries whose header has ISCACHE=1.
 */
package com.evvalio.apps.dict.cache;

import com.evvalio.apps.dict.model.KVDictDataModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class KVDictDataCache extends Cache<String,KVDictDataModel> implements Serializable{
	public KVDictDataCache(CachePluginProfile p) {
		super(p);
		// The index must be registered before any getByIndex call, because both list methods
		// depend on it.
		registeIndex(KVDictDataCacheIndex1.class, new KVDictDataCacheIndex1());
	}
	
	public static KVDictDataCache getCache(){
		return (KVDictDataCache)CacheManager.getCache(KVDictDataCache.class);
	}
	
	/**
	 * Returns the items of one dictionary ordered by orderIndex.
	 */
	public static Iterator<KVDictDataModel> listByDict(String dictKey){
		return getCache().getByIndex(KVDictDataCacheIndex1.class,dictKey, SORT_ORDERINDEX);
	}
	
	/**
	 * Orders by item number as a string, so "10" sorts before "9".
	 */
	public static Iterator<KVDictDataModel> listByDictOfTree(String dictKey){
		return getCache().getByIndex(KVDictDataCacheIndex1.class,dictKey, SORT_ITEMNO);
	}
	
	/**
	 * Reloads one dictionary's active items without checking its ISCACHE flag, and returns how
	 * many were put. For example, 3 active rows give 3, and no rows give 0 after the old entries
	 * are cleared.
	 */
	public static int refreshByDict(String dictKey){
		 removeByDict(dictKey);
		 List<KVDictDataModel> list = DBSql.query("SELECT * FROM BO_ACT_DICT_KV_ITEM  WHERE ISACTIVE=1 AND DICTKEY=?", getCache().newMapper(),dictKey);
		 int c = 0;
		 if(list!=null){
			 for(KVDictDataModel kvDict:list){
				 getCache().put(kvDict.getId(), kvDict,true);
				 c++;
			 }
		 }
		 return c;
	}
	
	public static void removeByDict(String dictKey){
		Iterator<KVDictDataModel> iterator = listByDict(dictKey);
		while(iterator.hasNext()){
			KVDictDataModel kv = iterator.next();
			getCache().remove(kv.getId());
		}
	}
	
	/**
	 * Null items compare as equal. Otherwise the order is the difference of the orderIndex values:
	 * 3 against 5 gives -2, so 3 comes first.
	 */
	private static Comparator<KVDictDataModel> SORT_ORDERINDEX = new Comparator<KVDictDataModel>(){
		@Override
		public int compare(KVDictDataModel o1, KVDictDataModel o2) {
			if(o1 == null || o2 == null){
				return 0;
			}
			return o1.getOrderIndex()-o2.getOrderIndex();
		}
	};
	
	private static Comparator<KVDictDataModel> SORT_ITEMNO = new Comparator<KVDictDataModel>(){
		@Override
		public int compare(KVDictDataModel o1, KVDictDataModel o2) {
			// A null item number throws NullPointerException.
			return o1.getNo().compareTo(o2.getNo());
		}
	};

	@Override
	protected void load() {
		 List<KVDictDataModel> list = DBSql.query("SELECT a.* FROM BO_ACT_DICT_KV_ITEM a,BO_ACT_DICT_KV_MAIN b WHERE b.DICTKEY=a.DICTKEY AND b.ISCACHE=1 AND a.ISACTIVE=1", new Mapper());
		 if(list!=null){
			 for(KVDictDataModel kvDict:list){
				 put(kvDict.getId(), kvDict,false);
			 }
		 }
	}
	
	public Mapper newMapper(){
		return new Mapper();
	}
	
	private class Mapper implements RowMapper<KVDictDataModel> {

		@Override
		public KVDictDataModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			KVDictDataModel model = new KVDictDataModel();
			 try{
				 model.setDictKey(rset.getString("DICTKEY"));
				 model.setCnName(rset.getString("CNNAME"));
				 model.setNo(rset.getString("ITEMNO"));
				 model.setPNo(rset.getString("PNO"));
				 model.setEnName(rset.getString("ENNAME"));
				 model.setBig5Name(rset.getString("BIG5NAME"));
				 model.setOrderIndex(rset.getInt("ORDERINDEX"));
				 model.setActive(rset.getBoolean("ISACTIVE"));
				 model.setSys(rset.getBoolean("ISSYS"));
				 model.setLeaf(rset.getBoolean("ISLEAF"));
				 model.setExtText1(rset.getString("EXTTEXT1"));
				 model.setExtText2(rset.getString("EXTTEXT2"));
				 model.setExtText3(rset.getString("EXTTEXT3"));
				 model.setExtText4(rset.getString("EXTTEXT4"));
				 model.setExtText5(rset.getString("EXTTEXT5"));
				 model.setExtText6(rset.getString("EXTTEXT6"));
				 model.setExtText7(rset.getString("EXTTEXT7"));
				 model.setExtText8(rset.getString("EXTTEXT8"));
				 model.setExtText9(rset.getString("EXTTEXT9"));
				 model.setExtText10(rset.getString("EXTTEXT10"));
				 model.setExtInt1(rset.getInt("EXTINT1"));
				 model.setExtInt2(rset.getInt("EXTINT2"));
				 model.setExtInt3(rset.getInt("EXTINT3"));
				 model.setExtInt4(rset.getInt("EXTINT4"));
				 model.setExtInt5(rset.getInt("EXTINT5"));
				 model.setExtDouble1(rset.getDouble("EXTDOUBLE1"));
				 model.setExtDouble2(rset.getDouble("EXTDOUBLE2"));
				 model.setExtDouble3(rset.getDouble("EXTDOUBLE3"));
				 model.setExtDate1(UtilDate.dateFormat(rset.getTimestamp("EXTDATE1")));
				 model.setExtDate2(UtilDate.dateFormat(rset.getTimestamp("EXTDATE2")));
			}catch(Exception e){
				e.printStackTrace();
			}
			return model;
		}
	}
}
