/*
 * Reads the column layout of the KV dictionary item table and writes dictionary metadata onto a
 * main-table record. getDictTableColumnName runs a query that returns no rows, only to read the
 * result set's column labels. It keeps each label that the BO cache knows as a field of the item
 * table. saveDictMeta updates two fields of one main-table record through the BO API, then
 * refreshes the dictionary cache for that process instance.
 */
package com.evvalio.apps.dict.dao;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DictDao {
	public static final String KVDictDataEntityName_ITEM = "BO_ACT_DICT_KV_ITEM";

	public static final String KVDictDataEntityName_MAIN = "BO_ACT_DICT_KV_MAIN";

	/**
	 * 获取KV字典表列
	 * */
	public List<BOItemModel> getDictTableColumnName() {
		final List<BOItemModel> columnNameList = new ArrayList<BOItemModel>();
		// The condition 1!=1 is never true, so the query returns no rows and only its metadata is
		// used.
		String sql = "select * from " + KVDictDataEntityName_ITEM + " where 1!=1";

		Connection conn = DBSql.open();
		try {
			DBSql.query(conn, sql, new ResultSetHandler() {

				@Override
				public void handle(ResultSet rset) throws SQLException {
					ResultSetMetaData rsMetaData = rset.getMetaData();

					for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
						@SuppressWarnings("unused")
						String[] StrArray = new String[2];
						// JDBC columns are numbered from 1, hence i + 1. Labels are upper-cased
						// before the BO cache lookup, and a column with no cached item model is
						// skipped.
						String columnName = rsMetaData.getColumnLabel(i + 1)
								.toUpperCase();

						BOItemModel itemModel = BOCache.getInstance().getBOItemModelByBOName(KVDictDataEntityName_ITEM, columnName);
						if(itemModel != null){
							columnNameList.add(itemModel);
						}
					}
				}
			}, new Object[] {});
		} catch (AWSDataAccessException e) {
			// On a data access failure the error is only printed, and the list gathered so far is
			// returned, which may be empty.
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		return columnNameList;
	}
	
	
	/**
	 * 更新字典元数据
	 * */
	public boolean saveDictMeta(String processInstId, String processDefId,String boId, String dictMeta,String componentSetting) {
		BO bo = new BO();
		bo.setProcessDefId(processDefId);
		bo.setBindId(processInstId);
		bo.setId(boId);
		bo.set("DICTMETA", dictMeta);
		bo.set("COMPONENTSETTING", componentSetting);
		int count = SDK.getBOAPI().update(KVDictDataEntityName_MAIN, bo);
		// Returns true only when exactly one row was updated and the cache refresh then succeeded.
		// Because of short-circuiting, the refresh is not attempted when the count differs from 1.
		if(count == 1 && KVDictCache.refreshByBindId(processInstId)){
			return true;
		}
		return false;
	}

}
