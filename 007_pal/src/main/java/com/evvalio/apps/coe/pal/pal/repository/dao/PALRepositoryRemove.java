/*
 * Manages the recycle-bin copy of repository rows. The table has the same columns as
 * APP_ACT_COE_PAL_REPOSITORY plus REMOVEID, which links each copied row to its delete record. Rows
 * enter by an INSERT ... SELECT from the live table using COLUMNS, so both tables must keep those
 * column names. Reading reuses PALRepository.record2Model, copies its fields into a
 * PALRepositoryRemoveModel by reflection, then adds REMOVEID.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 回收站中的流程Dao(表APP_ACT_COE_PAL_REPO_R):列与APP_ACT_COE_PAL_REPOSITORY相同,另加REMOVEID(所属删除记录)
 */
public class PALRepositoryRemove extends DaoObject<PALRepositoryRemoveModel> {

	/** 与APP_ACT_COE_PAL_REPOSITORY共有的列 */
	public static final String COLUMNS = "ID,WSID,PLNO,PLNAME,PLAWSPID,PLCOLOR,PLDESC,PLDIAGRAMURL,PLEXECTYPE,PLISBOTTOMLEVEL,PLLEVEL,PM,PLORDERINDEX,PLPARENTID,PLRD,PLRP,PLSYSTEMNAME,PLCATEGORY,PLMETHODID,PLVER,PLVERSIONID,ISUSE,ISSYSTEMFILE,FILEPATH,HISTORYMAXVERSION,PLINPUT,PLOUTPUT,PLRID,ISPUBLISH,ISSTOP,ISAPPROVAL,CREATEUSER,CREATEDATE,MODIFYUSER,MODIFYDATE,VIEWCOUNT,PLDUTYDEPT,PLDUTYPERSON,LOCKUSER,PUBLISHDATE,CHANGEDATE,STOPDATE,EXT1,EXT2,EXT3,EXT4,EXT5,EXT6,SECURITYLEVEL";

	/**
	 * Copies one row by ID and returns 0 when the live table has no such row, so it must run
	 * before the live row is deleted.
	 */
	@Override
	public int insert(PALRepositoryRemoveModel model) {
		// 由资产库中仍存在的行复制
		return DBSql.update("INSERT INTO " + entityName() + "(" + COLUMNS + ",REMOVEID) SELECT " + COLUMNS + ",? FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", model.getRemoveId(), model.getId());
	}

	@Override
	public int update(PALRepositoryRemoveModel model) {
		// Writes back only position fields: level, order index and parent. restoreRecycleModel
		// relies on this before copying rows back.
		return DBSql.update("UPDATE " + entityName() + " SET PLLEVEL=?, PLORDERINDEX=?, PLPARENTID=? WHERE ID=?", model.getLevel(), model.getOrderIndex(), model.getParentId(), model.getId());
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_REPO_R";
	}

	@Override
	public RowMapper<PALRepositoryRemoveModel> rowMapper() {
		return new RemoveModelMapper();
	}

	public List<PALRepositoryRemoveModel> getAllInstance() {
		// Returns rows of every workspace.
		return query().list();
	}

	public List<PALRepositoryRemoveModel> getModelsByWsId(String wsId) {
		return DBSql.query("SELECT * FROM " + entityName() + " WHERE WSID=?", rowMapper(), wsId);
	}

	/**
	 * @param infoIds 带引号的删除记录ID列表,如 'a','b'
	 */
	public List<PALRepositoryRemoveModel> getModelsByInfoIds(String infoIds) {
		// Quotes are stripped and each piece is trimmed, then bound as a separate ? parameter. For
		// example, "'a', 'b'" becomes ["a","b"] and IN (?,?). A single unquoted ID also works.
		String[] ids = infoIds.replace("'", "").split(",");
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			in.append(i == 0 ? "?" : ",?");
			ids[i] = ids[i].trim();
		}
		return DBSql.query("SELECT * FROM " + entityName() + " WHERE REMOVEID IN (" + in + ")", rowMapper(), (Object[]) ids);
	}

	/**
	 * @param map ID到新FILEPATH
	 * @return 全部更新成功时为true
	 */
	public boolean updateFilePath(Map<String, String> map) {
		// Sums the affected rows over all entries. Three entries with one unknown ID give 2, which
		// is not 3, so the result is false. An empty map gives 0 == 0, which is true.
		int r = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			r += DBSql.update("UPDATE " + entityName() + " SET FILEPATH=? WHERE ID=?", entry.getValue(), entry.getKey());
		}
		return r == map.size();
	}

	private static class RemoveModelMapper implements RowMapper<PALRepositoryRemoveModel> {
		@Override
		public PALRepositoryRemoveModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			// record2Model reads the shared columns. The cast expects it to build a
			// PALRepositoryModelImpl.
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) new PALRepository().record2Model(rs);
			PALRepositoryRemoveModel removeModel = new PALRepositoryRemoveModel();
			try {
				// Only fields declared directly on PALRepositoryModelImpl are copied, and
				// field.set needs removeModel to be an instance of that class.
				for (Field field : PALRepositoryModelImpl.class.getDeclaredFields()) {
					field.setAccessible(true);
					field.set(removeModel, field.get(model));
				}
			} catch (IllegalAccessException e) {
				// Wrapped as SQLException to fit the RowMapper signature.
				throw new SQLException(e);
			}
			removeModel.setRemoveId(rs.getString("REMOVEID"));
			return removeModel;
		}
	}
}
