/*
 * Data access for the COE install and analysis tables, created through CoeIniDaoFactory as a
 * per-database subclass. Each query opens its own connection from DBSql and releases the
 * connection, statement and result set in finally. getCoeDBConnection reads the connection cache
 * instead of the database. The inherited DAO hooks return null or zero.
 */
package com.evvalio.apps.coe.pal.install.dao;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CoeIni extends DaoObject<PlatformMetaModelBean> {
	
	/**
	 * Always returns 0, whatever table is named.
	 */
	public int getCoe_analysis_count(String tableName) {
		return 0;
	}
	/**
	 * Maps COLUMN_NAME to KPI_NAME for one table; a repeated column keeps the name from the last
	 * row, and on SQLException the entries read so far are returned.
	 */
	public Map<String,String> getCoe_analysis_kpi(String tableName) {
		Map<String ,String > map = new HashMap<String ,String >();
		PreparedStatement ps = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			con = DBSql.open();
			ps = con.prepareStatement("SELECT  COLUMN_NAME,KPI_NAME from SYS_COE_ANALYSIS_KPI where TABLE_NAME=?");
			ps.setString(1, tableName);
			rs = ps.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		} catch (SQLException e) {
			e.printStackTrace();
			return map;
		} finally {
			DBSql.close(con, ps, rs);
		}
	}
	/**
	 * Maps every table to its dimension name; unlike getCoe_analysis_kpi, SQL errors reach the
	 * caller after resources are closed.
	 */
	public Map<String,String> getCoe_analysis_dimension() throws SQLException {
		Map<String ,String > map = new HashMap<String ,String >();
		PreparedStatement ps = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			con = DBSql.open();
			ps = con.prepareStatement("SELECT  TABLE_NAME,DIMENSION_NAME from SYS_COE_ANALYSIS_DIMENSION");
			rs = ps.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		} catch (SQLException e) {
			throw e;
		}finally {
			DBSql.close(con, ps, rs);
		}
	}
	/**
	 * Returns the row count of APP_ACT_COE_PROP, or 0 when no row comes back or an SQLException
	 * occurs, so callers cannot tell an empty table from an unreadable one.
	 */
	public int isInit() {
		Connection  con = DBSql.open();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT count(*) from APP_ACT_COE_PROP");
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (SQLException e) {
			return 0;
		} finally {
			DBSql.close(con, ps, rs);
		}
	}

	/**
	 * Scans every app's cached connection models and returns the id of the first jdbc model named
	 * biName and created by admin, or null if none match.
	 */
	public String getCoeDBConnection(String biName) {	
		Map<String,Map<String,CCModel>> list=CCCache.getInstance().getList();
		
		Collection<Map<String, CCModel>> apps = list.values();
		for (Map<String, CCModel> applist : apps) {
			Collection<CCModel> modellist = applist.values();
			for (CCModel ccModel : modellist) {
				if (ccModel.getName().equals(biName) && ccModel.getType().equals("jdbc")&&ccModel.getCreateUser().equals("admin")) {
					
					return ccModel.getId();
				}
			}
		}
		return null;
	}

	@Override
	public String entityName() {
		return null;
	}

	@Override
	public PlatformMetaModelBean record2Model(ResultSet rs) {
		return null;
	}

	@Override
	public int create(PlatformMetaModelBean model) throws SQLException {
		return 0;
	}

	@Override
	public int update(PlatformMetaModelBean model) {
		return 0;
	}

	@Override
	public RowMapper<PlatformMetaModelBean> rowMapper() {
		return null;
	}

	@Override
	public int insert(PlatformMetaModelBean daoObj) {
		return 0;
	}
}
