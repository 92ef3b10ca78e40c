package com.evvalio.apps.coe.pal.pal.repository.dao;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PALRepository extends DaoObject<PALRepositoryModel> {

	/**
	 * Returns the row whose ID matches, mapped through record2Model.
	 */
	public PALRepositoryModel getInstance(String uuid) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID= ?";
		return (PALRepositoryModel) DBSql.getObject(sql, new PALRespositoryModelMapper(), new Object[] { uuid });
	}

	public List<PALRepositoryModel> getAllInstance() {
		return query().list();
	}

	/**
	 * Row mapper used by the single and per-workspace queries; it delegates to record2Model so
	 * both share one column mapping.
	 */
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int arg1) throws SQLException {
			return record2Model(rs);
		}
	}

	@Override
	public int insert(PALRepositoryModel obj) throws AWSDataAccessException {
		Connection conn = DBSql.open();
		int r = 0;
		r = insert(conn, obj);
		DBSql.close(conn);
		return r;
	}

	/**
	 * Writes one row on the caller's connection without committing or closing it, so the caller
	 * owns the transaction.
	 */
	public int insert(Connection conn, PALRepositoryModel obj) throws AWSDataAccessException {
		int r = 0;
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) obj;
		// An ID of "" or "0" marks a new row: a UUID is assigned, and a missing version id is set
		// to that same UUID so the first version points to itself. A null ID throws here, since
		// equals is called on it.
		if (model.getId().equals("") || model.getId().equals("0")) {
			model.setId(UUIDGener.getUUID());
			if (model.getVersionId() == null || "".equals(model.getVersionId())) {
				model.setVersionId(model.getId());
			}
		}

		// A fresh PLRID is drawn when the model has none; the "0" test reads the ID, which the
		// block above has already replaced with a UUID if it was "0", so here only the empty or
		// null PLRID decides.
		if (model.getPlRid() == null || "".equals(model.getPlRid()) || "0".equals(model.getId())) {
			model.setPlRid(UUIDGener.getUUID());
		}

		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("PLNO", model.getNo());
		paraMap.put("PLNAME", model.getName());
		paraMap.put("PLLEVEL", model.getLevel());
		paraMap.put("PLPARENTID", model.getParentId());
		paraMap.put("PLORDERINDEX", model.getOrderIndex());
		paraMap.put("PLDESC", model.getDesc());
		paraMap.put("PLISBOTTOMLEVEL", model.isBottomLevel());
		paraMap.put("PLRD", model.getOwnerDept());
		paraMap.put("PLRP", model.getOwnerUser());
		paraMap.put("PM", model.getMilestone());
		paraMap.put("PLEXECTYPE", model.getExecType());
		paraMap.put("PLSYSTEMNAME", model.getSystemName());
		paraMap.put("PLAWSPID", model.getAWSProcessId());
		paraMap.put("PLDIAGRAMURL", model.getDiagramUrl());
		paraMap.put("PLCOLOR", model.getColor());
		paraMap.put("PLCATEGORY", model.getMethodCategory());
		paraMap.put("PLMETHODID", model.getMethodId());
		paraMap.put("PLVER", model.getVersion());
		paraMap.put("PLVERSIONID", model.getVersionId());
		paraMap.put("FILEPATH", model.getFilePath() == null ? "" : model.getFilePath());
		paraMap.put("PLINPUT", model.getInput() == null ? "" : model.getInput());
		paraMap.put("PLOUTPUT", model.getOutput() == null ? "" : model.getOutput());
		// Only the exact empty string maps to 0; null or a non-numeric value throws from parseInt.
		// The batch inserts use UtilString.isEmpty instead, so the two paths can treat the same
		// input differently.
		paraMap.put("HISTORYMAXVERSION",
				"".equals(model.getHistoryMaxVersion()) ? 0 : Integer.parseInt(model.getHistoryMaxVersion()));
		paraMap.put("ISSYSTEMFILE", model.isSystemFile() ? 1 : 0);
		paraMap.put("ISUSE", model.isUse() ? 1 : 0);
		paraMap.put("PLRID", model.getPlRid());
		paraMap.put("ISPUBLISH", model.isPublish() ? 1 : 0);
		paraMap.put("ISSTOP", model.isStop() ? 1 : 0);
		paraMap.put("ISAPPROVAL", model.isApproval() ? 1 : 0);
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("CREATEDATE", model.getCreateDate());
		paraMap.put("MODIFYUSER", model.getModifyUser());
		paraMap.put("MODIFYDATE", model.getModifyDate());
		paraMap.put("VIEWCOUNT", model.getViewCount());
		paraMap.put("PLDUTYDEPT", model.getDutyDept());
		paraMap.put("PLDUTYPERSON", model.getDutyUser());
		paraMap.put("LOCKUSER", model.getLockUser());
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		paraMap.put("EXT4", model.getExt4());
		// A null security level leaves SECURITYLEVEL out of the generated INSERT, so the column
		// takes its database default, while the model in memory is set to -1; the batch inserts
		// write -1 to the column instead.
		if (null != model.getSecurityLevel()) {
			paraMap.put("SECURITYLEVEL", model.getSecurityLevel());
		} else {
			model.setSecurityLevel(-1);
		}

		String sql = DBSql.getInsertStatement("APP_ACT_COE_PAL_REPOSITORY", paraMap);
		// The new parent id is set equal to the parent id before the write, matching what
		// record2Model does when it reads PLPARENTID back.
		model.setNewParentId(model.getParentId());
		r = DBSql.update(conn, sql, paraMap);
		// The cache is only updated when the database reports a written row, so a failed insert
		// leaves no cached model.
		if (r > 0) {
			// The cached object is this same model instance, including the ID and PLRID filled in
			// above.
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Inserts the whole list in one transaction on its own connection: on any SQLException
	 * everything is rolled back and false is returned. The cache is not touched; callers use
	 * refreshCache after a true result. Unlike insert, no ID, version id or PLRID is generated, so
	 * the models must already carry them.
	 */
	public boolean batchInsert(List<PALRepositoryModel> list) {
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			// Autocommit is turned off so the batch commits or rolls back as one unit.
			conn.setAutoCommit(false);

			// The column list and the 43 placeholders must stay in the same order as the parameter
			// indexes set below; adding a column means changing the list, the VALUES count and the
			// setters together.
			StringBuilder sql = new StringBuilder("INSERT INTO ").append("APP_ACT_COE_PAL_REPOSITORY").append("(").append("ID")
					.append(",").append("WSID").append(",").append("PLNO").append(",").append("PLNAME").append(",")
					.append("PLLEVEL").append(",").append("PLPARENTID").append(",").append("PLORDERINDEX").append(",")
					.append("PLDESC").append(",").append("PLISBOTTOMLEVEL").append(",").append("PLRD").append(",")
					.append("PLRP").append(",").append("PM").append(",").append("PLEXECTYPE").append(",")
					.append("PLSYSTEMNAME").append(",").append("PLAWSPID").append(",").append("PLDIAGRAMURL")
					.append(",").append("PLCOLOR").append(",").append("PLCATEGORY").append(",").append("PLMETHODID")
					.append(",").append("PLVER").append(",").append("PLVERSIONID").append(",").append("FILEPATH")
					.append(",").append("PLINPUT").append(",").append("PLOUTPUT").append(",")
					.append("HISTORYMAXVERSION").append(",").append("ISSYSTEMFILE").append(",").append("ISUSE")
					.append(",").append("PLRID").append(",").append("ISPUBLISH").append(",").append("CREATEUSER")
					.append(",").append("CREATEDATE").append(",").append("MODIFYUSER").append(",").append("MODIFYDATE")
					.append(",").append("VIEWCOUNT").append(",").append("PLDUTYDEPT").append(",")
					.append("PLDUTYPERSON").append(",").append("ISSTOP").append(",").append("ISAPPROVAL").append(",")
					.append("EXT1").append(",").append("EXT2").append(",").append("EXT3").append(",").append("EXT4")
					.append(",").append("SECURITYLEVEL").append(")")
					.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			prest = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			Iterator<PALRepositoryModel> cacheMapIterator = list.iterator();
			while (cacheMapIterator.hasNext()) {
				PALRepositoryModel model = cacheMapIterator.next();
				prest.setString(1, model.getId());
				prest.setString(2, model.getWsId());
				prest.setString(3, model.getNo());
				prest.setString(4, model.getName());
				prest.setInt(5, model.getLevel());
				prest.setString(6, model.getParentId());
				prest.setInt(7, model.getOrderIndex());
				prest.setString(8, model.getDesc());
				prest.setInt(9, model.isBottomLevel());
				prest.setString(10, model.getOwnerDept());
				prest.setString(11, model.getOwnerUser());
				prest.setString(12, model.getMilestone());
				prest.setInt(13, model.getExecType());
				prest.setString(14, model.getSystemName());
				prest.setString(15, model.getAWSProcessId());
				prest.setString(16, model.getDiagramUrl());
				prest.setString(17, model.getColor());
				prest.setString(18, model.getMethodCategory());
				prest.setString(19, model.getMethodId());
				prest.setDouble(20, model.getVersion());
				prest.setString(21, model.getVersionId());
				prest.setString(22, model.getFilePath() == null ? "" : model.getFilePath());
				prest.setString(23, model.getInput() == null ? "" : model.getInput());
				prest.setString(24, model.getOutput() == null ? "" : model.getOutput());
				prest.setInt(25,
						UtilString.isEmpty(model.getHistoryMaxVersion()) ? 0
								: Integer.parseInt(model.getHistoryMaxVersion()));
				prest.setInt(26, model.isSystemFile() ? 1 : 0);
				prest.setInt(27, model.isUse() ? 1 : 0);
				prest.setString(28, model.getPlRid());
				prest.setInt(29, model.isPublish() ? 1 : 0);
				prest.setString(30, model.getCreateUser());
				prest.setTimestamp(31, model.getCreateDate());
				prest.setString(32, model.getModifyUser());
				prest.setTimestamp(33, model.getModifyDate());
				prest.setLong(34, model.getViewCount());
				prest.setString(35, model.getDutyDept());
				prest.setString(36, model.getDutyUser());
				prest.setInt(37, model.isStop() ? 1 : 0);
				prest.setInt(38, model.isApproval() ? 1 : 0);
				prest.setString(39, model.getExt1());
				prest.setString(40, model.getExt2());
				prest.setString(41, model.getExt3());
				prest.setString(42, model.getExt4());
				// A null security level is stored as -1 so the setInt call never unboxes null.
				if (null == model.getSecurityLevel()) {
					prest.setInt(43, -1);
				} else {
					prest.setInt(43, model.getSecurityLevel());
				}

				// Each model becomes one batched row; nothing reaches the database until
				// executeBatch.
				prest.addBatch();
			}

			prest.executeBatch();
			conn.commit();

			return true;
		} catch (SQLException e) {

			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {

			DBSql.close(conn, prest, null);

		}

	}

	/**
	 * Variant that runs on the caller's connection and neither commits, rolls back nor closes it;
	 * the transaction stays with the caller. The passed PreparedStatement is replaced by a new one
	 * that is never closed here. An empty or null list returns false without touching the
	 * database.
	 */
	public boolean batchInsert(Connection conn, PreparedStatement prest, List<PALRepositoryModel> list) {
		if (list == null || list.size() == 0) {
			return false;
		}
		try {
			StringBuilder sql = new StringBuilder("INSERT INTO ").append("APP_ACT_COE_PAL_REPOSITORY").append("(").append("ID")
					.append(",").append("WSID").append(",").append("PLNO").append(",").append("PLNAME").append(",")
					.append("PLLEVEL").append(",").append("PLPARENTID").append(",").append("PLORDERINDEX").append(",")
					.append("PLDESC").append(",").append("PLISBOTTOMLEVEL").append(",").append("PLRD").append(",")
					.append("PLRP").append(",").append("PM").append(",").append("PLEXECTYPE").append(",")
					.append("PLSYSTEMNAME").append(",").append("PLAWSPID").append(",").append("PLDIAGRAMURL")
					.append(",").append("PLCOLOR").append(",").append("PLCATEGORY").append(",").append("PLMETHODID")
					.append(",").append("PLVER").append(",").append("PLVERSIONID").append(",").append("FILEPATH")
					.append(",").append("PLINPUT").append(",").append("PLOUTPUT").append(",")
					.append("HISTORYMAXVERSION").append(",").append("ISSYSTEMFILE").append(",").append("ISUSE")
					.append(",").append("PLRID").append(",").append("ISPUBLISH").append(",").append("CREATEUSER")
					.append(",").append("CREATEDATE").append(",").append("MODIFYUSER").append(",").append("MODIFYDATE")
					.append(",").append("VIEWCOUNT").append(",").append("PLDUTYDEPT").append(",")
					.append("PLDUTYPERSON").append(",").append("ISSTOP").append(",").append("ISAPPROVAL").append(",")
					.append("EXT1").append(",").append("EXT2").append(",").append("EXT3").append(",").append("EXT4")
					.append(",").append("SECURITYLEVEL").append(")")
					.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			prest = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			Iterator<PALRepositoryModel> cacheMapIterator = list.iterator();
			while (cacheMapIterator.hasNext()) {
				PALRepositoryModel model = cacheMapIterator.next();
				prest.setString(1, model.getId());
				prest.setString(2, model.getWsId());
				prest.setString(3, model.getNo());
				prest.setString(4, model.getName());
				prest.setInt(5, model.getLevel());
				prest.setString(6, model.getParentId());
				prest.setInt(7, model.getOrderIndex());
				prest.setString(8, model.getDesc());
				prest.setInt(9, model.isBottomLevel());
				prest.setString(10, model.getOwnerDept());
				prest.setString(11, model.getOwnerUser());
				prest.setString(12, model.getMilestone());
				prest.setInt(13, model.getExecType());
				prest.setString(14, model.getSystemName());
				prest.setString(15, model.getAWSProcessId());
				prest.setString(16, model.getDiagramUrl());
				prest.setString(17, model.getColor());
				prest.setString(18, model.getMethodCategory());
				prest.setString(19, model.getMethodId());
				prest.setDouble(20, model.getVersion());
				prest.setString(21, model.getVersionId());
				prest.setString(22, model.getFilePath() == null ? "" : model.getFilePath());
				prest.setString(23, model.getInput() == null ? "" : model.getInput());
				prest.setString(24, model.getOutput() == null ? "" : model.getOutput());
				prest.setInt(25,
						UtilString.isEmpty(model.getHistoryMaxVersion()) ? 0
								: Integer.parseInt(model.getHistoryMaxVersion()));
				prest.setInt(26, model.isSystemFile() ? 1 : 0);
				prest.setInt(27, model.isUse() ? 1 : 0);
				prest.setString(28, model.getPlRid());
				prest.setInt(29, model.isPublish() ? 1 : 0);
				prest.setString(30, model.getCreateUser());
				prest.setTimestamp(31, model.getCreateDate());
				prest.setString(32, model.getModifyUser());
				prest.setTimestamp(33, model.getModifyDate());
				prest.setLong(34, model.getViewCount());
				prest.setString(35, model.getDutyDept());
				prest.setString(36, model.getDutyUser());
				prest.setInt(37, model.isStop() ? 1 : 0);
				prest.setInt(38, model.isApproval() ? 1 : 0);
				prest.setString(39, model.getExt1());
				prest.setString(40, model.getExt2());
				prest.setString(41, model.getExt3());
				prest.setString(42, model.getExt4());
				if (null == model.getSecurityLevel()) {
					prest.setInt(43, -1);
				} else {
					prest.setInt(43, model.getSecurityLevel());
				}
				prest.addBatch();
			}

			// On failure the exception is only printed and false is returned; rolling back the
			// rows already sent is left to the owner of the connection.
			prest.executeBatch();
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Puts every model into the cache by its ID, replacing any cached entry with the same ID; a
	 * null list does nothing.
	 */
	public void refreshCache(List<PALRepositoryModel> list) {
		if (list == null) {
			return;
		}

		for (PALRepositoryModel model : list) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
	}

	/**
	 * Returns all rows of one workspace, read straight from the database and not from the cache.
	 */
	public List<PALRepositoryModel> getInstanceToList(String wsId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  WSID=?";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[] { wsId });
	}

	/**
	 * Maps one row to a model. Most text columns pass through putString so null becomes "", but
	 * FILEPATH, PLINPUT, PLOUTPUT, PLRID, the user columns, LOCKUSER and EXT1 to EXT4 keep null.
	 * Flag columns are true only when they hold exactly 1.
	 */
	public PALRepositoryModel record2Model(ResultSet rs) throws SQLException {
		PALRepositoryModelImpl model = new PALRepositoryModelImpl();
		model.setId(putString(rs.getString("ID")));
		model.setWsId(putString(rs.getString("WSID")));
		model.setNo(putString(rs.getString("PLNO")));
		model.setName(putString(rs.getString("PLNAME")));
		model.setAWSProcessId(putString(rs.getString("PLAWSPID")));
		model.setColor(putString(rs.getString("PLCOLOR")));
		model.setDesc(putString(rs.getString("PLDESC")));
		model.setDiagramUrl(putString(rs.getString("PLDIAGRAMURL")));
		model.setExecType(rs.getInt("PLEXECTYPE"));
		model.setBottomLevel(rs.getInt("PLISBOTTOMLEVEL"));
		model.setLevel(rs.getInt("PLLEVEL"));
		model.setMilestone(putString(rs.getString("PM")));
		model.setOrderIndex(rs.getInt("PLORDERINDEX"));
		model.setParentId(putString(rs.getString("PLPARENTID")));
		model.setOwnerDept(putString(rs.getString("PLRD")));
		model.setOwnerUser(putString(rs.getString("PLRP")));
		model.setSystemName(putString(rs.getString("PLSYSTEMNAME")));
		model.setMethodCategory(putString(rs.getString("PLCATEGORY")));
		model.setMethodId(putString(rs.getString("PLMETHODID")));
		model.setVersion(rs.getDouble("PLVER"));
		model.setVersionId(putString(rs.getString("PLVERSIONID")));
		model.setUse(rs.getInt("ISUSE") == 1 ? true : false);
		model.setSystemFile(rs.getInt("ISSYSTEMFILE") == 1 ? true : false);
		model.setFilePath(rs.getString("FILEPATH"));
		// The numeric column is turned into text, so a NULL column becomes "0" and a stored 3
		// becomes "3", which insert can parse back.
		model.setHistoryMaxVersion(rs.getInt("HISTORYMAXVERSION") + "");
		model.setInput(rs.getString("PLINPUT"));
		model.setOutput(rs.getString("PLOUTPUT"));
		model.setPlRid(rs.getString("PLRID"));
		model.setPublish(rs.getInt("ISPUBLISH") == 1 ? true : false);
		model.setStop(rs.getInt("ISSTOP") == 1 ? true : false);
		model.setApproval(rs.getInt("ISAPPROVAL") == 1 ? true : false);
		model.setCreateUser(rs.getString("CREATEUSER"));
		model.setCreateDate(rs.getTimestamp("CREATEDATE"));
		model.setModifyUser(rs.getString("MODIFYUSER"));
		model.setModifyDate(rs.getTimestamp("MODIFYDATE"));
		model.setViewCount(rs.getLong("VIEWCOUNT"));
		model.setNewParentId(rs.getString("PLPARENTID"));
		model.setDutyDept(rs.getString("PLDUTYDEPT") == null ? "" : rs.getString("PLDUTYDEPT"));
		model.setDutyUser(rs.getString("PLDUTYPERSON") == null ? "" : rs.getString("PLDUTYPERSON"));
		model.setLockUser(rs.getString("LOCKUSER"));
		// These date columns are read but never written by insert or batchInsert.
		model.setPublishDate(rs.getTimestamp("PUBLISHDATE"));
		model.setChangeDate(rs.getTimestamp("CHANGEDATE"));
		model.setStopDate(rs.getTimestamp("STOPDATE"));
		model.setExt1(rs.getString("EXT1"));
		model.setExt2(rs.getString("EXT2"));
		model.setExt3(rs.getString("EXT3"));
		model.setExt4(rs.getString("EXT4"));
		// getInt returns 0 for a NULL column, so a row without a security level reads back as 0,
		// not -1.
		model.setSecurityLevel(rs.getInt("SECURITYLEVEL"));
		return model;
	}

	/**
	 * 
	 * Description:
	 * 
	 * <pre>
	 * 处理DB中取出来的String值默认为null
	 * </pre>
	 */
	public String putString(String obj) {
		// Turns a database NULL into "" so callers can compare or call methods on the value
		// without a null check.
		if (obj == null) {
			return "";
		}
		return obj;
	}
}
