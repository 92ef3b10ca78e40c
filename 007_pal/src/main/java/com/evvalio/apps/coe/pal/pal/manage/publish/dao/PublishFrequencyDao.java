/*
 * Keeps one visit-counter row per published process version in a workspace. Insert creates the
 * row, generating an id when none is set, and update adds one to the model's count and writes it
 * back. The queries read rows by version, by workspace, or across several workspaces with an
 * optional repository category filter. Every query maps rows through the inner Mapper. The
 * multi-workspace query reshapes its results into an id list ordered by count plus a JSON lookup
 * keyed by id.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishFrequencyModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 门户流程访问次数（APP_ACT_COE_PAL_PUBLISH_FREQ）的数据访问对象
 */
public final class PublishFrequencyDao extends DaoObject<PublishFrequencyModel> {

	@Override
	public int insert(PublishFrequencyModel model) throws AWSDataAccessException {
		// A caller-supplied id is kept, and a generated id is written onto the model so the caller
		// can use it afterwards.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		return DBSql.update("INSERT INTO " + entityName() + "(ID,WSID,PLVERSIONID,COUNT)VALUES(?,?,?,?)",
				model.getId(), model.getWsId(), model.getPlversionId(), model.getCount());
	}

	/**
	 * 访问次数加一
	 */
	@Override
	public int update(PublishFrequencyModel model) throws AWSDataAccessException {
		// The new count comes from the model in memory, not from the stored row, so the model must
		// carry the current count; a model read with count 5 stores 6 and is left holding 6.
		model.setCount(model.getCount() + 1);
		return DBSql.update("UPDATE " + entityName() + " SET COUNT=? WHERE ID=?", model.getCount(), model.getId());
	}

	public PublishFrequencyModel getDataByVersionId(String versionId) {
		List<PublishFrequencyModel> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE PLVERSIONID=?", rowMapper(), versionId);
		// Returns null when no row has this version id, otherwise the first row returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 工作空间下的访问次数，次数多的在前
	 */
	public List<PublishFrequencyModel> getDataOrderByCount(String wsId) {
		return DBSql.query("SELECT * FROM " + entityName() + " WHERE WSID=? ORDER BY COUNT DESC", rowMapper(), wsId);
	}

	/**
	 * 工作空间集合（'a','b'）下某分类的访问次数：[0]为次数多在前的ID列表，[1]为ID对应的数据（wsId、plversionId、count）
	 */
	public Object[] getDatasOrderByCount(String wsIds, String category) {
		List<String> ids = new ArrayList<String>();
		JSONObject datas = new JSONObject();
		// Workspace ids from splitQuoted are the first bind values; when there are none, the query
		// is skipped and an empty list and empty JSON are returned.
		List<Object> params = new ArrayList<Object>(PublishCommonDao.splitQuoted(wsIds));
		if (!params.isEmpty()) {
			String sql = "SELECT f.* FROM " + entityName() + " f WHERE f.WSID IN (" + PublishCommonDao.marks(params.size()) + ")";
			if (!UtilString.isEmpty(category)) {
				sql += " AND EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPOSITORY r WHERE r.PLVERSIONID=f.PLVERSIONID AND r.PLCATEGORY=?)";
				// Category is appended after the workspace ids because its ? comes after the IN
				// list in the SQL text.
				params.add(category);
			}
			for (PublishFrequencyModel model : DBSql.query(sql + " ORDER BY f.COUNT DESC", rowMapper(), params.toArray())) {
				JSONObject data = new JSONObject();
				data.put("id", model.getId());
				data.put("wsId", model.getWsId());
				data.put("plversionId", model.getPlversionId());
				data.put("count", model.getCount());
				ids.add(model.getId());
				// The same id goes into the ordered list and the JSON map, so a caller can walk
				// the list and look each entry up in the map.
				datas.put(model.getId(), data);
			}
		}
		return new Object[] { ids, datas };
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_PUBLISH_FREQ";
	}

	@Override
	public RowMapper<PublishFrequencyModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<PublishFrequencyModel> {
		public PublishFrequencyModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			PublishFrequencyModel model = new PublishFrequencyModel();
			model.setId(rset.getString("ID"));
			model.setWsId(rset.getString("WSID"));
			model.setPlversionId(rset.getString("PLVERSIONID"));
			model.setCount(rset.getInt("COUNT"));
			return model;
		}
	}
}
