/*
 * Data access for the process-repository table APP_ACT_COE_PAL_REPOSITORY and for the shape copy,
 * paste, relation and file tables tied to its rows. Every full-row read goes through
 * PALRespositoryModelMapper and record2Model. Most single-row writes patch PALRepositoryCache
 * after the statement reports affected rows, so the cache and the table agree. Rows in one version
 * chain share PLVERSIONID. Several queries take a parent ID of 36 or more characters and return
 * children of every version in that chain. Workspace clean-up methods delete dependent tables
 * inside one connection with auto-commit off, and restoring auto-commit in finally is what commits
 * those deletes.
 */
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
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamPerm;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.sdk.local.SDK;
import java.sql.Statement;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.util.Number2ChineseNumUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Objects;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeCopyModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapePasteModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.alibaba.fastjson.JSONArray;
import java.util.HashSet;
import java.util.Set;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeFileRelationModel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PALRepository extends DaoObject<PALRepositoryModel> {

	/**
	 * 自定义检索项的值：比较符与单引号中的值，如 ='内部'
	 */
	private static final Pattern PROP_VALUE_PATTERN = Pattern.compile("\\s*(=|<>|!=|>=|<=|>|<|(?i:not\\s+like|like))\\s*'(.*)'\\s*", Pattern.DOTALL);

	/**
	 * 排序：以逗号分隔的列名，每列可带 ASC/DESC，如 "PLNO"、"PLLEVEL DESC, PLORDERINDEX"
	 */
	private static final Pattern ORDER_PATTERN = Pattern.compile("\\s*\\w+(\\s+(?i:asc|desc))?\\s*(,\\s*\\w+(\\s+(?i:asc|desc))?\\s*)*");

	/**
	 * Reads the row straight from the database and does not consult PALRepositoryCache. Several
	 * update methods below call it after a raw SQL change to get a fresh model for the cache.
	 */
	public PALRepositoryModel getInstance(String uuid) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID= ?";
		return (PALRepositoryModel) DBSql.getObject(sql, new PALRespositoryModelMapper(), new Object[] { uuid });
	}

	/**
	 * Delegates to the query builder inherited from DaoObject; no filter is applied here, so rows
	 * of every workspace are returned.
	 */
	public List<PALRepositoryModel> getAllInstance() {
		return query().list();
	}

	/**
	 * The single row mapper for full repository rows; any column added to the table must be read
	 * in record2Model for models to carry it.
	 */
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int arg1) throws SQLException {
			return record2Model(rs);
		}
	}

	@Override
	public int insert(PALRepositoryModel obj) throws AWSDataAccessException {
		// Opens a connection only for this insert and closes it after the call returns; use the
		// overload with a Connection to join a caller's transaction.
		Connection conn = DBSql.open();
		int r = 0;
		r = insert(conn, obj);
		DBSql.close(conn);
		return r;
	}

	/**
	 * The cast means only PALRepositoryModelImpl instances can be passed. The model is changed in
	 * place: it may receive a new ID, version ID, PLRID and security level before the row is
	 * written.
	 */
	public int insert(Connection conn, PALRepositoryModel obj) throws AWSDataAccessException {
		int r = 0;
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) obj;
		// An ID of "" or "0" marks a new record. It gets a fresh UUID, and an empty version ID is
		// set to that same UUID, so the row starts its own version chain; for example a new model
		// with ID "0" and no version ID ends with ID = PLVERSIONID = the new UUID.
		if (model.getId().equals("") || model.getId().equals("0")) {
			model.setId(UUIDGener.getUUID());
			if (model.getVersionId() == null || "".equals(model.getVersionId())) {
				model.setVersionId(model.getId());
			}
		}

		// A record without PLRID receives its own UUID here, independent of the row ID.
		if (model.getPlRid() == null || "".equals(model.getPlRid()) || "0".equals(model.getId())) {
			model.setPlRid(UUIDGener.getUUID());
		}

		// Keys are the table's column names; DBSql.getInsertStatement builds the INSERT from this
		// map and DBSql.update binds the same map, so a key added here must be a real column.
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
		// HISTORYMAXVERSION is held as a string on the model: "" is stored as 0 and any other
		// value must parse as an int, e.g. "3" becomes 3, otherwise Integer.parseInt throws
		// NumberFormatException before any SQL runs.
		paraMap.put("HISTORYMAXVERSION",
				"".equals(model.getHistoryMaxVersion()) ? 0 : Integer.parseInt(model.getHistoryMaxVersion()));
		// Boolean flags are stored as 1 or 0, and record2Model reads back true only for exactly 1.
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
		// With no security level the column is left out of the INSERT, so the database default
		// applies, while the model is set to -1; the batch inserts below write -1 explicitly
		// instead.
		if (null != model.getSecurityLevel()) {
			paraMap.put("SECURITYLEVEL", model.getSecurityLevel());
		} else {
			model.setSecurityLevel(-1);
		}

		String sql = DBSql.getInsertStatement("APP_ACT_COE_PAL_REPOSITORY", paraMap);
		// record2Model fills newParentId from PLPARENTID, so setting it here makes the cached
		// object match one read back from the table.
		model.setNewParentId(model.getParentId());
		r = DBSql.update(conn, sql, paraMap);
		// The cache is only touched when the INSERT reports at least one affected row.
		if (r > 0) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Inserts the whole list in one transaction on its own connection. Unlike insert, it does not
	 * generate IDs or fill the cache; call refreshCache with the same list after a true result.
	 */
	public boolean batchInsert(List<PALRepositoryModel> list) {
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);

			// Column order here fixes the parameter positions 1 to 43 below; adding or moving a
			// column means renumbering every setXxx call and adding a question mark to VALUES.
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

			// The scroll and concurrency settings only matter for result sets; the statement is
			// used for batched inserts.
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
				// Uses UtilString.isEmpty, so an empty history version is written as 0; a
				// non-numeric value throws NumberFormatException, which is not a SQLException and
				// skips the rollback branch.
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
				// A null security level is written as -1 here, unlike the single insert, which
				// leaves the column to its default.
				if (null == model.getSecurityLevel()) {
					prest.setInt(43, -1);
				} else {
					prest.setInt(43, model.getSecurityLevel());
				}

				prest.addBatch();
			}

			// All rows go to the database in one batch and are committed together, so a false
			// result means none of them were kept.
			prest.executeBatch();
			conn.commit();

			return true;
		} catch (SQLException e) {

			// Rollback can itself fail; that failure is only printed and the method still returns
			// false.
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {

			// Closes both the statement and the connection whether the batch succeeded or not.
			DBSql.close(conn, prest, null);

		}

	}

	/**
	 * Runs on the caller's connection and leaves commit, rollback and closing to the caller. The
	 * statement is prepared here and assigned to the local parameter; the caller's own variable
	 * still holds whatever it passed in.
	 */
	public boolean batchInsert(Connection conn, PreparedStatement prest, List<PALRepositoryModel> list) {
		// A null or empty list returns false without any database work, so false does not by
		// itself mean a SQL failure.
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

			// Same 43-column layout as the connection-owning batchInsert; keep the two column
			// lists and bindings identical.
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

			// No commit here: the rows become visible only when the caller commits its connection.
			prest.executeBatch();
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Puts each model into PALRepositoryCache under its ID. It is the cache step that batchInsert
	 * leaves out; a null list is ignored.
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
	 * Returns every row of the workspace, used or not, in no stated order.
	 */
	public List<PALRepositoryModel> getInstanceToList(String wsId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  WSID=?";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[] { wsId });
	}

	/**
	 * Builds a model from the current result-set row. The result set must contain every column
	 * read here, including PUBLISHDATE, CHANGEDATE, STOPDATE and CONVERTCOUNT, so joined queries
	 * select r1.* or pal.* rather than a column subset.
	 */
	public PALRepositoryModel record2Model(ResultSet rs) throws SQLException {
		PALRepositoryModelImpl model = new PALRepositoryModelImpl();
		// Columns wrapped in putString come back as "" instead of null; columns read without it,
		// such as FILEPATH, PLINPUT, PLOUTPUT and the EXT fields, can still be null.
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
		// Only the value 1 counts as true; 0, NULL (read as 0 by JDBC) or any other number yields
		// false.
		model.setUse(rs.getInt("ISUSE") == 1 ? true : false);
		model.setSystemFile(rs.getInt("ISSYSTEMFILE") == 1 ? true : false);
		model.setFilePath(rs.getString("FILEPATH"));
		// The int column is turned into the string the model expects; a NULL column reads as 0 and
		// becomes "0".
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
		// newParentId takes the raw column, so it can be null where parentId above was turned into
		// "".
		model.setNewParentId(rs.getString("PLPARENTID"));
		model.setDutyDept(rs.getString("PLDUTYDEPT") == null ? "" : rs.getString("PLDUTYDEPT"));
		model.setDutyUser(rs.getString("PLDUTYPERSON") == null ? "" : rs.getString("PLDUTYPERSON"));
		model.setLockUser(rs.getString("LOCKUSER"));
		// The three status dates are only written by updatePublishStatusAndDate in this class;
		// here they are just read back.
		model.setPublishDate(rs.getTimestamp("PUBLISHDATE"));
		model.setChangeDate(rs.getTimestamp("CHANGEDATE"));
		model.setStopDate(rs.getTimestamp("STOPDATE"));
		model.setExt1(rs.getString("EXT1"));
		model.setExt2(rs.getString("EXT2"));
		model.setExt3(rs.getString("EXT3"));
		model.setExt4(rs.getString("EXT4"));
		// JDBC getInt returns 0 for a NULL column, so a row inserted without SECURITYLEVEL reads
		// back as 0, not -1.
		model.setSecurityLevel(rs.getInt("SECURITYLEVEL"));
		model.setConvertCount(rs.getInt("CONVERTCOUNT"));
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
		if (obj == null) {
			return "";
		}
		return obj;
	}


	/**
	 * Rewrites 40 columns of the row identified by the model's ID. Null strings are written as "",
	 * missing dates as the current time, and a missing security level as -1. getSystemName() must
	 * not be null because it is trimmed when the arguments are built.
	 */
	public int update(PALRepositoryModel obj) {
		PALRepositoryModel model = obj;
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set WSID=?, PLNO=?, PLNAME=?, PLLEVEL=?, PLPARENTID=?, PLORDERINDEX=?, PLDESC=?, PLISBOTTOMLEVEL=?, PLRD=?, PLRP=?, PM=?, PLEXECTYPE=?, PLSYSTEMNAME=?, PLAWSPID=?, PLDIAGRAMURL=?, PLCOLOR=?, PLCATEGORY=?, PLMETHODID=?, PLVER=?, PLVERSIONID=?, FILEPATH=?, ISUSE=?, PLINPUT=?, PLOUTPUT=? ,ISPUBLISH=? ,CREATEUSER=? ,CREATEDATE=? ,MODIFYUSER=? ,MODIFYDATE=?, VIEWCOUNT=?, PLDUTYDEPT=?, PLDUTYPERSON=?, LOCKUSER=?, ISSTOP=?, ISAPPROVAL=?, EXT1=?, EXT2=?, EXT3=?, EXT4=?,SECURITYLEVEL=? where ID=?";
		String filePath = "";
		if (model.getFilePath() != null) {
			filePath = model.getFilePath();
		}
		String input = "";
		String out = "";
		if (model.getInput() != null) {
			input = model.getInput();
		}
		if (model.getOutput() != null) {
			out = model.getOutput();
		}
		String plNo = "";
		if (model.getNo() != null) {
			plNo = model.getNo();
		}
		String name = "";
		if (model.getName() != null) {
			name = model.getName();
		}
		String parentId = "";
		if (model.getParentId() != null) {
			parentId = model.getParentId();
		}
		String desc = "";
		if (model.getDesc() != null) {
			desc = model.getDesc();
		}
		String plrd = "";
		if (model.getOwnerDept() != null) {
			plrd = model.getOwnerDept();
		}
		String plrp = "";
		if (model.getOwnerUser() != null) {
			plrp = model.getOwnerUser();
		}
		String createUser = "";
		if (model.getCreateUser() != null) {
			createUser = model.getCreateUser();
		}
		// One timestamp serves both date defaults, so a model lacking both gets the same value in
		// CREATEDATE and MODIFYDATE.
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		Timestamp createDate = null;
		if (model.getCreateDate() != null) {
			createDate = model.getCreateDate();
		} else {
			createDate = nowTime;
		}
		String modifyUser = "";
		if (model.getModifyUser() != null) {
			modifyUser = model.getModifyUser();
		}
		Timestamp modifyDate = null;
		if (model.getModifyDate() != null) {
			modifyDate = model.getModifyDate();
		} else {
			modifyDate = nowTime;
		}
		String dutyDept = "";
		if (model.getDutyDept() != null) {
			dutyDept = model.getDutyDept();
		}
		String dutyUser = "";
		if (model.getDutyUser() != null) {
			dutyUser = model.getDutyUser();
		}
		String lockUser = "";
		if (model.getLockUser() != null) {
			lockUser = model.getLockUser();
		}
		Integer securityLevel = -1;
		if (null != model.getSecurityLevel()) {
			securityLevel=model.getSecurityLevel();
		}
		// Argument order follows the SET clause, with the ID last for the WHERE clause; keep both
		// in step when editing either.
		Object[] args = new Object[] { model.getWsId(), plNo, name, model.getLevel(), parentId,
				model.getOrderIndex(), desc, model.isBottomLevel(), plrd, plrp, model.getMilestone(),
				model.getExecType(), model.getSystemName().trim(), model.getAWSProcessId(),
				model.getDiagramUrl(), model.getColor(), model.getMethodCategory(),
				model.getMethodId(), model.getVersion(), model.getVersionId(), filePath,
				model.isUse() ? Integer.valueOf(1) : Integer.valueOf(0), input, out,
				model.isPublish() ? Integer.valueOf(1) : Integer.valueOf(0), createUser,
				createDate, modifyUser, modifyDate, model.getViewCount(), dutyDept, dutyUser,
				lockUser, model.isStop() ? Integer.valueOf(1) : Integer.valueOf(0),
				model.isApproval() ? Integer.valueOf(1) : Integer.valueOf(0), model.getExt1(),
				model.getExt2(), model.getExt3(), model.getExt4(),securityLevel, model.getId() };
		int r = DBSql.update(sql, args);
		// Only a statement that changed a row refreshes the cache, with the model object that was
		// passed in.
		if (r > 0) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Updates only the use, publish, stop and approval flags, the four EXT fields and the
	 * modifier. The row must already be cached: an empty ID or a missing cache entry returns -1
	 * without running any SQL.
	 */
	public int updatePALRepositoryStatus(PALRepositoryModel model) {
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache()
				.get(model.getId());
		if ((!UtilString.isEmpty(model.getId())) && (plModel != null)) {
			String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISUSE=?, ISPUBLISH=?, ISSTOP=?, ISAPPROVAL=?, EXT1=?, EXT2=?, EXT3=?, EXT4=?, MODIFYUSER=?, MODIFYDATE=?   where ID=?";
			Object[] args = new Object[] { model.isUse() ? Integer.valueOf(1) : Integer.valueOf(0),
					model.isPublish() ? Integer.valueOf(1) : Integer.valueOf(0),
					model.isStop() ? Integer.valueOf(1) : Integer.valueOf(0),
					model.isApproval() ? Integer.valueOf(1) : Integer.valueOf(0), model.getExt1(), model.getExt2(),
					model.getExt3(), model.getExt4(), model.getModifyUser(), model.getModifyDate(),
					model.getId() };
			int r = DBSql.update(sql, args);
			// On success the new values are copied onto the cached instance, so other fields of
			// the cached object stay as they were instead of being replaced by the argument.
			if (r > 0) {
				plModel.setUse(model.isUse());
				plModel.setPublish(model.isPublish());
				plModel.setStop(model.isStop());
				plModel.setApproval(model.isApproval());
				plModel.setExt1(model.getExt1());
				plModel.setExt2(model.getExt2());
				plModel.setExt3(model.getExt3());
				plModel.setExt4(model.getExt4());
				plModel.setModifyDate(model.getModifyDate());
				plModel.setModifyUser(model.getModifyUser());
				PALRepositoryCache.getCache().put(model.getId(), plModel);
			}
			return r;
		}
		// -1 signals "not cached or no ID", which callers can tell apart from 0 affected rows.
		return -1;
	}

	/**
	 * Runs the caller's SQL text as given, then rereads the row named by uuid to refresh the
	 * cache. The uuid must name an existing row whenever the statement changed something, because
	 * the reread model is dereferenced.
	 */
	public int updatePALRepository(String uuid, String sql) {
		int r = DBSql.update(sql);
		if (r > 0) {
			PALRepositoryModel model = getInstance(uuid);
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Same column writing as update, but on the caller's connection and without SECURITYLEVEL, so
	 * that column keeps its stored value.
	 */
	public int updatePALRepositoryModel(PALRepositoryModel obj, Connection conn) {
		PALRepositoryModel model = obj;
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set WSID=?, PLNO=?, PLNAME=?, PLLEVEL=?, PLPARENTID=?, PLORDERINDEX=?, PLDESC=?, PLISBOTTOMLEVEL=?, PLRD=?, PLRP=?, PM=?, PLEXECTYPE=?, PLSYSTEMNAME=?, PLAWSPID=?, PLDIAGRAMURL=?, PLCOLOR=?, PLCATEGORY=?, PLMETHODID=?, PLVER=?, PLVERSIONID=?, FILEPATH=?, ISUSE=?, PLINPUT=?, PLOUTPUT=? ,ISPUBLISH=? ,CREATEUSER=? ,CREATEDATE=? ,MODIFYUSER=? ,MODIFYDATE=?, VIEWCOUNT=?, PLDUTYDEPT=?, PLDUTYPERSON=?, LOCKUSER=?, ISSTOP=?, ISAPPROVAL=?, EXT1=?, EXT2=?, EXT3=?, EXT4=?   where ID=?";
		String filePath = "";
		if (model.getFilePath() != null) {
			filePath = model.getFilePath();
		}
		String input = "";
		String out = "";
		if (model.getInput() != null) {
			input = model.getInput();
		}
		if (model.getOutput() != null) {
			out = model.getOutput();
		}
		String plNo = "";
		if (model.getNo() != null) {
			plNo = model.getNo();
		}
		String name = "";
		if (model.getName() != null) {
			name = model.getName();
		}
		String parentId = "";
		if (model.getParentId() != null) {
			parentId = model.getParentId();
		}
		String desc = "";
		if (model.getDesc() != null) {
			desc = model.getDesc();
		}
		String plrd = "";
		if (model.getOwnerDept() != null) {
			plrd = model.getOwnerDept();
		}
		String plrp = "";
		if (model.getOwnerUser() != null) {
			plrp = model.getOwnerUser();
		}
		String createUser = "";
		if (model.getCreateUser() != null) {
			createUser = model.getCreateUser();
		}
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		Timestamp createDate = null;
		if (model.getCreateDate() != null) {
			createDate = model.getCreateDate();
		} else {
			createDate = nowTime;
		}
		String modifyUser = "";
		if (model.getModifyUser() != null) {
			modifyUser = model.getModifyUser();
		}
		Timestamp modifyDate = null;
		if (model.getModifyDate() != null) {
			modifyDate = model.getModifyDate();
		} else {
			modifyDate = nowTime;
		}
		String dutyDept = "";
		if (model.getDutyDept() != null) {
			dutyDept = model.getDutyDept();
		}
		String dutyUser = "";
		if (model.getDutyUser() != null) {
			dutyUser = model.getDutyUser();
		}
		String lockUser = "";
		if (model.getLockUser() != null) {
			lockUser = model.getLockUser();
		}
		Object[] args = new Object[] { model.getWsId(), plNo, name, model.getLevel(), parentId,
				model.getOrderIndex(), desc, model.isBottomLevel(), plrd, plrp, model.getMilestone(),
				model.getExecType(), model.getSystemName().trim(), model.getAWSProcessId(),
				model.getDiagramUrl(), model.getColor(), model.getMethodCategory(),
				model.getMethodId(), model.getVersion(), model.getVersionId(), filePath,
				model.isUse() ? Integer.valueOf(1) : Integer.valueOf(0), input, out,
				model.isPublish() ? Integer.valueOf(1) : Integer.valueOf(0), createUser,
				createDate, modifyUser, modifyDate, model.getViewCount(), dutyDept, dutyUser,
				lockUser, model.isStop() ? Integer.valueOf(1) : Integer.valueOf(0),
				model.isApproval() ? Integer.valueOf(1) : Integer.valueOf(0), model.getExt1(),
				model.getExt2(), model.getExt3(), model.getExt4(), model.getId() };
		// The cache is updated as soon as the statement runs, before the caller commits; updates
		// reloads the whole cache on failure for that reason.
		int r = DBSql.update(conn, sql, args);
		if (r > 0) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Writes all models in one transaction and returns true only if it committed. An empty list
	 * commits nothing and returns true.
	 */
	public boolean updates(List<PALRepositoryModel> models) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			try {
				// Auto-commit is turned off so every updatePALRepositoryModel call shares one
				// transaction on this connection.
				conn.setAutoCommit(false);
				for (PALRepositoryModel model : models) {
					updatePALRepositoryModel(model, conn);
				}
				conn.commit();
			} catch (AWSDataAccessException e) {
				// DBSql reports statement failures as the runtime AWSDataAccessException; models
				// already put into the cache by earlier iterations are discarded by reloading the
				// cache before rolling back.
				flag = false;
				PALRepositoryCache.getCache().reload();
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			} catch (SQLException e) {
				// This branch covers SQLException from setAutoCommit or commit; the cache is
				// reloaded here as well.
				e.printStackTrace();
				PALRepositoryCache.getCache().reload();
				flag = false;
			}
		} finally {
			try {
				// Restores auto-commit before the connection is closed and handed back.
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn);
		}
		return flag;
	}

	/**
	 * Stamps the current time and the given user as modifier. The row must be in
	 * PALRepositoryCache, since the cached instance is updated in place after the statement
	 * succeeds.
	 */
	public int updateModifyUser(String uuid, String userId) {
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache()
				.get(uuid);
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set MODIFYDATE=?,MODIFYUSER=? WHERE ID=?";
		Object[] args = new Object[] { nowTime, userId, uuid };
		int r = DBSql.update(sql, args);
		if (r > 0) {
			plModel.setModifyDate(nowTime);
			plModel.setModifyUser(userId);
			PALRepositoryCache.getCache().put(uuid, plModel);
		}
		return r;
	}

	/**
	 * Sets the lock holder and stamps the modifier in one statement; as with updateModifyUser, the
	 * row must already be cached.
	 */
	public int updateLockUser(String uuid, String lockUser, String userId) {
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache()
				.get(uuid);
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set LOCKUSER=?,MODIFYDATE=?,MODIFYUSER=? WHERE ID=?";
		Object[] args = new Object[] { lockUser, nowTime, userId, uuid };
		int r = DBSql.update(sql, args);
		if (r > 0) {
			plModel.setLockUser(lockUser);
			plModel.setModifyDate(nowTime);
			plModel.setModifyUser(userId);
			PALRepositoryCache.getCache().put(uuid, plModel);
		}
		return r;
	}

	/**
	 * Clears LOCKUSER on every row locked by this user, in any workspace, and records that same
	 * user as modifier.
	 */
	public int updateLockUserByLockUser(String lockUser) {
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		// The empty string written to LOCKUSER is the "unlocked" value that updateLockUser can
		// later overwrite.
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set LOCKUSER='',MODIFYDATE=?,MODIFYUSER=? WHERE LOCKUSER=?";
		Object[] args = new Object[] { nowTime, lockUser, lockUser };
		int r = DBSql.update(sql, args);
		if (r > 0) {
			// Any number of rows may have changed, so the whole cache is reloaded instead of
			// patching entries one by one.
			PALRepositoryCache.getCache().reload();
		}
		return r;
	}

	/**
	 * type "N" publishes targetId; "C" publishes targetId as a change and stops sourceId; any
	 * other value stops targetId. In each case a row is only updated when it is present in
	 * PALRepositoryCache, and the cached copy is patched after a successful statement.
	 */
	public void updatePublishStatusAndDate(String type, String targetId, String sourceId,
			Timestamp date) {
		String sql = null;
		PALRepositoryModelImpl repositoryModel = null;
		// Switching on a String throws NullPointerException when type is null.
		switch (type) {
		// First publication: publish flag set, approval and stop cleared, PUBLISHDATE set to date.
		case "N":
			repositoryModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(targetId);
			if (repositoryModel != null) {
				sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISPUBLISH=?, ISAPPROVAL=?, ISSTOP=?, PUBLISHDATE=?  where ID=?";
				Object[] args1 = new Object[] { Integer.valueOf(1), Integer.valueOf(0),
						Integer.valueOf(0), date, targetId };
				int r1 = DBSql.update(sql, args1);
				if (r1 > 0) {
					repositoryModel.setPublish(true);
					repositoryModel.setStop(false);
					repositoryModel.setApproval(false);
					repositoryModel.setPublishDate(date);
					PALRepositoryCache.getCache().put(targetId, repositoryModel);
				}
			}
			break;
		// Change publication: the target also gets CHANGEDATE, then the source version is stopped
		// with STOPDATE; both rows receive the same date.
		case "C":
			repositoryModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(targetId);
			// Without a cached target the source is not stopped either.
			if (repositoryModel == null) {
				break;
			}
			sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISPUBLISH=?, ISAPPROVAL=?, ISSTOP=?, PUBLISHDATE=?, CHANGEDATE=?  where ID=?";
			Object[] args2 = new Object[] { Integer.valueOf(1), Integer.valueOf(0),
					Integer.valueOf(0), date, date, targetId };
			int r2 = DBSql.update(sql, args2);
			if (r2 > 0) {
				repositoryModel.setPublish(true);
				repositoryModel.setStop(false);
				repositoryModel.setApproval(false);
				repositoryModel.setPublishDate(date);
				repositoryModel.setChangeDate(date);
				PALRepositoryCache.getCache().put(targetId, repositoryModel);
			}
			// The source update runs regardless of how many rows the target update changed.
			repositoryModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(sourceId);
			if (repositoryModel != null) {
				sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISPUBLISH=?, ISAPPROVAL=?, ISSTOP=?, STOPDATE=?  where ID=?";
				Object[] args3 = new Object[] { Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(1), date, sourceId };
				int r3 = DBSql.update(sql, args3);
				if (r3 > 0) {
					repositoryModel.setPublish(false);
					repositoryModel.setStop(true);
					repositoryModel.setApproval(false);
					repositoryModel.setStopDate(date);
					PALRepositoryCache.getCache().put(sourceId, repositoryModel);
				}
			}
			break;
		// Stop: publish and approval cleared, stop set and STOPDATE recorded.
		default:
			repositoryModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(targetId);
			if (repositoryModel != null) {
				sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISPUBLISH=?, ISAPPROVAL=?, ISSTOP=?, STOPDATE=?  where ID=?";
				Object[] args4 = new Object[] { Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(1), date, targetId };
				int r4 = DBSql.update(sql, args4);
				if (r4 > 0) {
					repositoryModel.setPublish(false);
					repositoryModel.setStop(true);
					repositoryModel.setApproval(false);
					repositoryModel.setStopDate(date);
					PALRepositoryCache.getCache().put(targetId, repositoryModel);
				}
			}
		}
	}

	/**
	 * Writes isApproval as given and mirrors it in the cache as a boolean: any nonzero value is
	 * true, 0 is false; e.g. 2 is stored as 2 and cached as true. Uncached rows are skipped
	 * without SQL.
	 */
	public void updateIsApproval(int isApproval, String targetId) {
		PALRepositoryModelImpl repositoryModel = (PALRepositoryModelImpl) PALRepositoryCache
				.getCache().get(targetId);
		if (repositoryModel == null)
			return;

		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISAPPROVAL=?  where ID=?";
		Object[] args1 = new Object[] { Integer.valueOf(isApproval), targetId };
		int r1 = DBSql.update(sql, args1);
		if (r1 > 0) {
			// Set true first and then reset for 0, which leaves the cached flag true for every
			// nonzero value.
			repositoryModel.setApproval(true);
			if (isApproval == 0) {
				repositoryModel.setApproval(false);
			}
			PALRepositoryCache.getCache().put(targetId, repositoryModel);
		}
	}

	public List<PALRepositoryModel> getCoeProcessLevelByPid(String pid, String wsId) {
		String sql = "";
		// ids shorter than a UUID are matched directly; otherwise children of every version of the parent are returned
		if (pid.length() < 36) {
			sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID=? AND  WSID=? AND ISUSE=1 ORDER BY  PLORDERINDEX ASC";
		} else {
			sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in (select r1.ID from APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 where r2.ID=? and r1.PLVERSIONID = r2.PLVERSIONID) AND WSID=? AND ISUSE=1 ORDER BY PLORDERINDEX ASC";
		}
		// Both statements bind pid first and wsId second, so the same argument array fits either
		// branch; only ISUSE=1 children are returned.
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[] { pid, wsId });
	}

	/**
	 * Exact parent match without an ISUSE filter and without expanding versions; getChildNodes
	 * uses it to find everything below a node that is about to be deleted.
	 */
	public List<PALRepositoryModel> getCoeProcessLevelAllByPid(String pid, String wsId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  PLPARENTID=? AND  WSID=?  ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[] { pid, wsId });
	}

	/**
	 * Puts a backslash before each backslash, percent sign and underscore, e.g. "50%_a" becomes
	 * "50\%\_a", to pair with an ESCAPE clause naming the backslash.
	 */
	private static String escapeLikeValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '%' || c == '_') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Searches used rows of the workspace whose name contains name, optionally restricted to one
	 * method. Parameters are added in the order their placeholders appear: wsId, the name pattern,
	 * then methodId.
	 */
	public List<PALRepositoryModel> getCoeProcessLevelByName(String name, String wsId,
			String methodId) {
		List<Object> params = new ArrayList<Object>();
		params.add(wsId);
		String namelike = "";
		// Only names that StringUtil reports as containing special characters are escaped and get
		// an ESCAPE clause; other names are bound with their wildcards as typed.
		if (StringUtil.containSpecialChar(name)) {
			// In the Java literal, MySQL receives ESCAPE '\\' because it treats backslash as an
			// escape inside string literals, while other databases receive ESCAPE '\'; both name
			// one backslash.
			namelike = "?" + (AWSServerConf.isMySQL() ? " ESCAPE '\\\\'" : " ESCAPE '\\'");
			params.add("%" + escapeLikeValue(name) + "%");
		} else {
			namelike = "?";
			params.add("%" + name + "%");
		}
		StringBuilder sql = new StringBuilder(
				"select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? and "
						+ "PLNAME" + " like " + namelike + " and "
						+ "ISUSE" + "='1' ");
		// An empty or null methodId adds no filter, so all methods match.
		if ((methodId != null) && (!"".equals(methodId))) {
			sql.append(" and PLMETHODID = ? ");
			params.add(methodId);
		}
		sql.append(" ORDER BY  PLORDERINDEX ASC");
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	 * Same name search as getCoeProcessLevelByName, filtering on PLCATEGORY instead of PLMETHODID.
	 */
	public List<PALRepositoryModel> getCoeProcessLevelByNameAndCategory(String name, String wsId,
			String category) {
		List<Object> params = new ArrayList<Object>();
		params.add(wsId);
		String namelike = "";
		if (StringUtil.containSpecialChar(name)) {
			namelike = "?" + (AWSServerConf.isMySQL() ? " ESCAPE '\\\\'" : " ESCAPE '\\'");
			params.add("%" + escapeLikeValue(name) + "%");
		} else {
			namelike = "?";
			params.add("%" + name + "%");
		}
		StringBuilder sql = new StringBuilder(
				"select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? and "
						+ "PLNAME" + " like " + namelike + " and "
						+ "ISUSE" + "='1' ");
		if ((category != null) && (!"".equals(category))) {
			sql.append(" and PLCATEGORY = ? ");
			params.add(category);
		}
		sql.append(" ORDER BY  PLORDERINDEX ASC");
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	}
	

	//查找CoE过程库根据业务编号（分类编号）(即CoE本体)
	public List<PALRepositoryModel> getCoEProcessModelByNum (String plno,String wsId,String methodId,String plCategory){
		Map<String, Object> param = new HashMap<String,Object>();
		// Uses named parameters; the map keys must match the :NAME tokens appended below.
		StringBuilder sql = new StringBuilder("select * from APP_ACT_COE_PAL_REPOSITORY where PLNO=:PLNO and ISUSE='1' ");
		param.put("PLNO", plno);
		if(!UtilString.isEmpty(wsId)){
			sql.append(" and WSID=:WSID");
			param.put("WSID", wsId);
		}else{
			// Without an explicit workspace, the DEFAULT_WSID app property, when set, is the
			// workspace queried.
			String defaultWsId=SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			// With neither a workspace argument nor the property set, no WSID filter is added and
			// rows of all workspaces are searched.
			if(!UtilString.isEmpty(defaultWsId)){
				sql.append(" and WSID=:WSID");
				param.put("WSID", defaultWsId);
			}
		}
		if(!UtilString.isEmpty(methodId)){
			sql.append(" and PLMETHODID = :METHODID ");
			param.put("METHODID", methodId);
		}
		if(!UtilString.isEmpty(plCategory)){
			sql.append(" and PLCATEGORY = :PLCATEGORY ");
			param.put("PLCATEGORY", plCategory);
		}
		sql.append(" ORDER BY PLORDERINDEX ASC");
		return (List<PALRepositoryModel>) DBSql.query(sql.toString(), param, new PALRespositoryModelMapper());

	}
	
	/**查找CoE过程库根据业务负责部门ID
	 * 
	 * @param deptId
	 * @param wsId
	 * @param methodId
	 * @param plCategory
	 * @return
	 */
	public List<PALRepositoryModel> getCoEProcessModelByDutyDept(String deptId, String wsId, String methodId, String plCategory) {
		// Same construction as getCoEProcessModelByNum with the duty department as the fixed
		// filter; only used rows (ISUSE='1') are returned.
		Map<String, Object> param = new HashMap<String,Object>();
		StringBuilder sql = new StringBuilder("select * from APP_ACT_COE_PAL_REPOSITORY where PLDUTYDEPT=:DEPTID and ISUSE='1' ");
		param.put("DEPTID", deptId);
		if(!UtilString.isEmpty(wsId)){
			sql.append(" and WSID=:WSID");
			param.put("WSID", wsId);
		}else{
			// Without an explicit workspace, the DEFAULT_WSID app property, when set, is the
			// workspace queried, as in getCoEProcessModelByNum.
			String defaultWsId=SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if(!UtilString.isEmpty(defaultWsId)){
				sql.append(" and WSID=:WSID");
				param.put("WSID", defaultWsId);
			}
		}
		if(!UtilString.isEmpty(methodId)){
			sql.append(" and PLMETHODID = :METHODID ");
			param.put("METHODID", methodId);
		}
		if(!UtilString.isEmpty(plCategory)){
			sql.append(" and PLCATEGORY = :PLCATEGORY ");
			param.put("PLCATEGORY", plCategory);
		}
		sql.append(" ORDER BY PLORDERINDEX ASC");
		return (List<PALRepositoryModel>) DBSql.query(sql.toString(), param, new PALRespositoryModelMapper());
	}
	
	
 
	
	//根据 上传（或编辑）id 获取CoE过程库
	public List<PALRepositoryModel> getCoeProcessLevelByRid(String rid) {
		// Returns every row with this PLRID regardless of use state; getCoeUseProcessLevelByRid
		// adds the ISUSE filter.
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  PLRID=?";
		return (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(), rid);
	}
	
	/**
	 * 获取已启用的CoE过程库根据 上传（或编辑）id
	 * @param rid
	 * @return
	 */
	public List<PALRepositoryModel> getCoeUseProcessLevelByRid(String rid) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  PLRID=? AND ISUSE='1'";
		return (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(), rid);
	}
	
	/**
	 * 根据AWS关联的流程ID查找
	 * @param awsProcessId
	 * @return
	 */
	public List<PALRepositoryModel> getCoeProcessLevelByAWSProcessId(String awsProcessId){
		// No workspace or use filter: every repository row linked to this process ID is returned.
		String sql="SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLAWSPID=? ";		
		return (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(), awsProcessId);
	}
	
	/**
	 * 通过工作区ID删除数据库中和关工作区的所有数据
	 * @param wsId
	 * @return
	 */
	public boolean deleteReleationDataByWsId(String wsId){
		boolean flag=true;
		Connection conn = DBSql.open();
		try {
			// All deletes run on this one connection with auto-commit off, so a failure before
			// finally can roll them all back.
			conn.setAutoCommit(false);
			Object[] params={wsId};
			// The subqueries select repository IDs of the workspace; they keep working throughout
			// because this method never deletes repository rows.
			String deleteShapeCopySql="DELETE FROM APP_ACT_COE_PAL_SHAPE_COPY WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeCopySql, params);
			String deleteShapePasteSql="DELETE FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapePasteSql, params);
			String deleteShapeRelationSql="DELETE FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeRelationSql, params);
			String deleteUpfileSql="DELETE FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteUpfileSql, params);
			String deleteRepositoryPropertySql="DELETE FROM APP_ACT_COE_PAL_PROP WHERE PLID IN (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteRepositoryPropertySql, params);
			String deleteFileAttrSql="DELETE FROM APP_ACT_COE_PAL_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteFileAttrSql, params);
			String deleteShapeAttrSql="DELETE FROM APP_ACT_COE_PAL_SHAPE_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteShapeAttrSql, params);
			
			// APP_ACT_COE_PROP keys are derived from repository rows: the row ID plus "_attr", and
			// PLRID behind the prefixes mark_, link_, link_app_ and use_. For example PLRID "r1"
			// removes keys "mark_r1", "link_r1", "link_app_r1" and "use_r1".
			String deletePropertySql="DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT CONCAT(id, '_attr') "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) OR PROPERTYKEY IN (SELECT CONCAT('mark_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT CONCAT('link_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT CONCAT('link_app_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT CONCAT('use_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			// SQL Server joins strings with + instead of CONCAT, so the same key list is rebuilt
			// for it.
			if(AWSServerConf.getDatabaseProvider().equals("sqlserver")){
				deletePropertySql="DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT id+'_attr' "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'mark_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'link_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'link_app_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'use_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			}
			// Five placeholders, one per subquery, each bound to the same workspace ID.
			DBSql.update(conn, deletePropertySql, new Object[]{wsId,wsId,wsId,wsId,wsId});
			
			//删除移除数据表
			String deleteRepositoryRemoveSql="DELETE FROM APP_ACT_COE_PAL_REPO_R WHERE WSID=?";
			DBSql.update(conn, deleteRepositoryRemoveSql, params);		
			String deleteRepositoryRemoveInfoSql="DELETE FROM APP_ACT_COE_PAL_REPO_R_INFO WHERE WSID=?";
			DBSql.update(conn, deleteRepositoryRemoveInfoSql, params);
			
			String deleteCorrelateSql="DELETE FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=?";
			DBSql.update(conn, deleteCorrelateSql, params);
			String deleteSpecialAttrSql="DELETE FROM APP_ACT_COE_PAL_SPCL_PROP WHERE WSID=?";
			DBSql.update(conn, deleteSpecialAttrSql, params);
			
			String deleteBackupSql="DELETE FROM APP_ACT_COE_PAL_BACKUP WHERE WSID=?";
			DBSql.update(conn, deleteBackupSql, params);
			
		} catch (AWSDataAccessException e) {
			// DBSql 执行失败时抛出的是运行时异常：同样先回滚，异常照旧交给调用方
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Rethrowing keeps the original runtime failure visible to the caller after the
			// rollback.
			throw e;
		} catch (SQLException e) {
			// A SQLException makes the method return false after the rollback attempt.
			e.printStackTrace();
			flag=false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag=false;
			}
		}finally{
			// 恢复自动提交时会提交未回滚的删除
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag=false;
			}
			DBSql.close(conn);
		}
		// flag stays true unless a SQLException occurred in the body or while restoring
		// auto-commit.
		return flag;
	}
	
	
	/**
	 * Deletes a node and everything beneath it. The result map holds "result" = "1" with "list" =
	 * the rows' file paths on success, or "result" = "-1" alone on failure.
	 */
	public Map<String,Object> removeTreeNodes(String uuid, String wsId) {
		StringBuffer ids = new StringBuffer();
		// getChildNodes returns descendant IDs each followed by a comma, so appending uuid last
		// yields e.g. "c1,g1,c2,root" for a root with children c1 and c2 and grandchild g1.
		ids.append(getChildNodes(uuid,wsId,ids.toString()));
		ids.append(uuid);
		// File paths are read before the rows are deleted, because afterwards there is nothing to
		// read them from.
		List<String> list = findFilePath(ids.toString());
		boolean removed = removeProcessLevel(ids.toString());
		Map<String,Object> map = new HashMap<>();
		if(removed) {
			// A comma past position 0 means several IDs; each one is evicted from both caches and,
			// when the teamwork app is installed, its team permissions are removed.
			if(ids.indexOf(",")>0) {
				String[] strs = ids.toString().split(",");
				for (String str : strs) {
					PALRepositoryCache.getCache().remove(str);
					CoeDesignerShapeCache.getCache().remove(str);
					// The installation check is repeated for every ID in the loop.
					boolean isInstalled=AppsAPIManager.getInstance().isInstalled("com.evvalio.apps.coe.teamwork");
					if(isInstalled){
						TeamPerm teamPerm=new TeamPerm();
						teamPerm.deleteByResourceId(str);
					}
				}
			}else {
				PALRepositoryCache.getCache().remove(ids.toString());
				CoeDesignerShapeCache.getCache().remove(ids.toString());
				
				boolean isInstalled=AppsAPIManager.getInstance().isInstalled("com.evvalio.apps.coe.teamwork");
				if(isInstalled){
					TeamPerm teamPerm=new TeamPerm();
					teamPerm.deleteByResourceId(ids.toString());
				}
			}
			
			// The path list is returned to the caller rather than acted on here.
			map.put("list", list);
			map.put("result", "1");
		}else {
			map.put("result", "-1");
		}
		return map;
	}
	
	
	/**
	 * Deletes exactly the comma-separated IDs given, without collecting descendants. Beyond what
	 * removeProcessLevel evicts from PALRepositoryCache, it does not touch CoeDesignerShapeCache
	 * or team permissions.
	 */
	public Map<String,Object> removeTreeNodes(String ids,String uuid, String wsId) {
		List<String> filePathList = findFilePath(ids.toString());
		boolean removed = removeProcessLevel(ids.toString());
		Map<String,Object> map = new HashMap<>();
		if(removed) {
			map.put("list", filePathList);
			map.put("result", "1");
		}else {
			map.put("result", "-1");
		}
		return map;
	}
	
	/**
	 * Returns the FILEPATH of each listed row, in database order; IDs without a row contribute
	 * nothing.
	 */
	private List<String> findFilePath(String ids) {
		List<String> list = null;
		if(ids.indexOf(",")>0) {
			String[] strs = ids.split(",");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.length; i++) {
				// One placeholder per ID, then the trailing comma is cut: "a,b,c" becomes "?,?,?".
				sb.append("?").append(",");
			}
			String s = sb.toString();
			s = s.substring(0, s.lastIndexOf(","));
			String sql = "select FILEPATH from APP_ACT_COE_PAL_REPOSITORY where ID in ("+s+")";
			// The array is cast to Object[] so each ID is bound to its own placeholder rather than
			// the array being passed as a single value.
			list = DBSql.query(sql, new RowMapper<String>() {
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
				     return rs.getString(1);
				}
			}, (Object[]) strs);
		}else {
			String sql = "select FILEPATH from APP_ACT_COE_PAL_REPOSITORY where ID in (?)";
			list = DBSql.query(sql, new RowMapper<String>() {
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
				     return rs.getString(1);
				}
			}, ids);
		}
		return list;
	}

	/**
	 * Depth first, returns every descendant ID of pid, each followed by a comma, parent before its
	 * children: root → A (child A1) and B gives "A,A1,B,". Each node is read from the database,
	 * not the cache.
	 */
	public String getChildNodes(String pid, String wsId,String str){
		StringBuffer result = new StringBuffer();
		
		PALRepositoryModel model = getInstance(pid);
		if(model!=null){
			// Only nodes with isBottomLevel() == 0 are expanded; a bottom-level node or a pid with
			// no row ends the branch.
			if(model.isBottomLevel()==0){
				List<PALRepositoryModel> childrenNodes = getCoeProcessLevelAllByPid(pid,wsId);
				for (PALRepositoryModel coeProcessLevelModel : childrenNodes) {
					result.append(coeProcessLevelModel.getId()).append(",");
					// The recursive call's result is appended right after its parent's ID, which
					// produces the parent-first order.
					result.append(getChildNodes(coeProcessLevelModel.getId(),wsId,result.toString()));
				}
				
			}
		}
		return result.toString();
	}
	
	/**
	 * Deletes the rows of a comma-separated ID list in one batch and returns whether the batch
	 * committed. An empty string returns false without opening a connection.
	 */
	public boolean removeProcessLevel(String ids) {
		boolean completeSuccess = false;
		StringBuffer delFiles = new StringBuffer();
		if (!ids.equals("")) {
			UtilString ustr = new UtilString(ids);
			List<String> idList = ustr.split(",");
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				// Auto-commit is turned off so the batch can be rolled back as a whole.
				conn.setAutoCommit(false);
				String sql = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY where ID=?";
				ps = conn.prepareStatement(sql);
				for (int i = 0; i < idList.size(); i++) {
					String id = idList.get(i);
					ps.setString(1, id);
					ps.addBatch();
					// Cache entries are evicted while the batch is being built, before the
					// database runs it; the no-success branch reloads the cache to restore them.
					PALRepositoryCache.getCache().remove(id);
				}
				int[] results = ps.executeBatch();
				for (int i = 0; i < results.length; i++) {
					// One entry reporting a count or SUCCESS_NO_INFO is enough to mark the batch
					// successful and commit it, e.g. results {1, 0} commit.
					if ((results[i] >= 0) || (results[i] == Statement.SUCCESS_NO_INFO)) {
						completeSuccess = true;
					}
				}
				if (completeSuccess) {
					conn.commit();
				} else {
					// Nothing reported success: undo the deletes and reload the cache to bring
					// back the evicted entries.
					conn.rollback();
					PALRepositoryCache.getCache().reload();
				}
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {
				DBSql.close(conn, ps, rset);
			}
			if (completeSuccess) {
				UtilString utilS = new UtilString(delFiles.toString());
				List<String> split = utilS.split(",");
				for (String pathname : split) {
					CoeFile coeFile = new CoeFile();
					coeFile.removeFileOfPath(pathname);
				}
			}
		}
		return completeSuccess;
	}
	
	/**
	 * Deletes one version row and returns the affected count as a string, "1" or "0". The row must
	 * be cached, because its version ID and workspace come from the cache.
	 */
	public String deletePalRepositoryVersion(String id){
		PALRepositoryModel model=(PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		// Finds a used row of the same version chain; the first one returned is taken.
		String selectSql="SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID=? AND ISUSE=1";
		String usedId=null;
		List<String> usedIds=DBSql.query(selectSql, new RowMapper<String>() {
			
			@Override
			public String mapRow(ResultSet rs, int arg1) throws SQLException {
			     return rs.getString(1);
			}
		}, model.getVersionId());
		if(usedIds!=null&&usedIds.size()>0){
			usedId=usedIds.get(0);
		}
		
		//如果找到使用的版本（说明删除的版本是未使用的版本）
		if(usedId!=null&&!usedId.equals(id)){
			// Runs only when a used version exists and differs from the one being deleted: its
			// children are moved under the used version. Example: deleting unused V2 of a chain
			// whose used row is V1 re-parents V2's children to V1. Deleting the used version
			// itself moves nothing.
			String updateSql="UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLPARENTID=? WHERE PLPARENTID=?";
			int r=DBSql.update(updateSql, usedId,id);
			if(r>0){
				//将放在缓存中pid为曾经删除的未使用版本的模型也转移到使用版本上面
				Iterator<PALRepositoryModel> list=PALRepositoryCache.getByPid(model.getWsId(), id);
				// Cached children of the deleted row get the same new parent, so cache and table
				// agree after the UPDATE.
				PALRepositoryModelImpl childModel;
				while(list.hasNext()){
					childModel = (PALRepositoryModelImpl) list.next();
					childModel.setParentId(usedId);
					PALRepositoryCache.getCache().put(childModel.getId(), childModel);
				}
			}
		}
		
		
		// The delete runs whether or not children were moved.
		String delSql="delete from APP_ACT_COE_PAL_REPOSITORY where id=?";
		int result=DBSql.update(delSql, id);
		
		if(result>0){
			PALRepositoryCache.getCache().remove(id);
		}
		return result+"";
	}
	
	/**
	 * Walks used descendants and sets each child's level to its parent's level plus one, writing
	 * every child with update. Example: a level-2 parent gives level 3 to its children and,
	 * through recursion, level 4 to their children.
	 */
	public String getChildNodesAndUpdateLevel(PALRepositoryModel model) {
		StringBuffer error = new StringBuffer();
		if (model.isBottomLevel() == 0) {
			// getCoeProcessLevelByPid returns only ISUSE=1 children and, for long IDs, children
			// under every version of the parent.
			List<PALRepositoryModel> childrenNodes = getCoeProcessLevelByPid(model.getId(), model.getWsId());
			for (PALRepositoryModel coeProcessLevelModel : childrenNodes) {
				((PALRepositoryModelImpl) coeProcessLevelModel).setLevel(model.getLevel()+1);
				try {
					// update rewrites the whole row and refreshes the cache, so the child's other
					// fields must already be current.
					update(coeProcessLevelModel);
					error.append("1");
				}catch (Exception e) {
					error.append("-1");
					e.printStackTrace();
				}
				getChildNodesAndUpdateLevel(coeProcessLevelModel);
			}

		}
		// "-1" if any update at this level threw, otherwise "1".
		if(error.toString().indexOf("-1")>-1) {
			return "-1";
		}else {
			return "1";
		}
	}
	
	// 收集CoE过程库
	public List<PALRepositoryModel> getCoeProcessLevelModelRecodes(int start, int limit, String wsId,String conditions) {
		// Sorts by PLLEVEL ascending with paging off, so start and limit have no effect on the
		// query.
		return getCoeProcessLevelModelRecodes(start, limit, "PLLEVEL", true, false, wsId,conditions);
	}

	/**
	 * Counts rows matching the workspace and conditions. Unlike getSql, it adds no ISUSE or
	 * PLCATEGORY filter.
	 */
	public int getSumRecodes(String wsId,String cond) {
		
		List<String> args=new ArrayList<String>();
		// 工作区ID作为第一个参数，须在条件参数之前加入
		args.add(wsId);
		
		// args already holds wsId, and getSqlByConditions appends its own values in the order of
		// its placeholders.
		String sql = "select count(*) as c from  APP_ACT_COE_PAL_REPOSITORY WHERE " + " WSID=? " + getSqlByConditions(cond,args);
		
		return DBSql.getInt(sql,args.toArray());
	}
	
	
	/**
	 * Returns used "process" rows of the workspace that match conditions, ordered by sortFiled and
	 * then PLORDERINDEX. sortFiled is placed into SQL text as given, so it must be a column name.
	 * Any exception is printed and an empty list is passed on.
	 */
	public List<PALRepositoryModel> getCoeProcessLevelModelRecodes(int start, int limit, String sortFiled, boolean isUp,
			boolean isPaging, String wsId,String conditions) {
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		String upOrDown = "ASC";
		try {
		if (isUp == false) {
			upOrDown = "DESC";
		}

		List<String> args=new ArrayList<String>();
		
		String sql = getSql(sortFiled, wsId, conditions, upOrDown, args);
		
		// Paging wraps the complete statement, ORDER BY included.
		if (isPaging) {
			sql = SQLPagination.getPaginitionSQL(sql, start, limit);
		}
		list = (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(),args.toArray());
		
		}catch(Exception sqle) {
			sqle.printStackTrace();
		}
		// The final order comes from CoeProcessLevelUtil.getListByProcessLevelPlNo, applied after
		// the query.
		return CoeProcessLevelUtil.getListByProcessLevelPlNo(list);
	}

	/**
	 * Fills args in placeholder order and returns the matching SQL. Example: conditions with name
	 * "a" and plColor "red" yield args [wsId, "%a%", "red"].
	 */
	public String getSql(String sortFiled, String wsId, String conditions, String upOrDown,List<String> args) {
		// 工作区ID作为第一个参数，须在条件参数之前加入
		args.add(wsId);
		// The ISUSE and PLCATEGORY filters follow the condition fragment, which begins with "
		// AND", so the clauses join correctly.
		return "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE "  + "WSID=? "
				+ getSqlByConditions(conditions,args)+" and "+"ISUSE"+"=1 and "+"PLCATEGORY"+"='process'  ORDER BY " + sortFiled + " " + upOrDown
				+" , "+ "PLORDERINDEX"+ " ASC";
	}
	
	/**
	 * Maps a missing JSON string to "", so the equals checks below do not meet null.
	 */
	private String validateJson(String name){
		if(name==null){
			name="";
		}
		return name;
	}

	/**
	 * Turns a JSON condition object into " AND ..." fragments and appends the bound values to args
	 * in the same order. An empty string adds nothing.
	 */
	public String getSqlByConditions(String conditions,List<String> args)
	{
		StringBuffer sql=new StringBuffer();
		if(!conditions.equals("")){
			JSONObject json=JSONObject.parseObject(conditions);
			// The name is lowercased here and compared against LOWER(PLNAME), making the search
			// case-insensitive.
			String name=validateJson(json.getString("name")).toLowerCase();
			String plRd=validateJson(json.getString("plRd"));
			String plRp=validateJson(json.getString("plRp"));
			String plColor=validateJson(json.getString("plColor"));
			// plM and execType must both be present: fastjson's getInteger returns null for a
			// missing key and unboxing it into int throws NullPointerException. The value -1 means
			// no filter.
			int plM=json.getInteger("plM");
			int execType=json.getInteger("execType");
			String plevel=validateJson(json.getString("plLevel"));
			String plNodeId=validateJson(json.getString("plNodeId"));
			String wsId=validateJson(json.getString("wsId"));
			String dutyDept=validateJson(json.getString("dutyDept"));
			String dutyPerson=validateJson(json.getString("dutyPerson"));
			String namelike = "";
			if(!name.equals("")){
				// Special characters are escaped with escapeLike and an ESCAPE clause is added, as
				// in getCoeProcessLevelByName.
				if ( StringUtil.containSpecialChar(name) ) {
					namelike= "?"+(AWSServerConf.isMySQL() ?" ESCAPE '\\\\'":" ESCAPE '\\'");
					args.add("%" + escapeLike(name) + "%");
				} else {
					namelike = "?";
					args.add("%" + name + "%");
				}
				sql.append(" AND LOWER(").append("PLNAME").append(") like "+namelike);
			}
			
			// The department and person filters match the display text stored in the relation
			// table and keep rows whose PLRD or PLRP is one of the matching relation shape IDs.
			if(!plRd.equals("")){
				//工作场所-关系信息
				sql.append(" AND PLRD IN (SELECT DISTINCT(RELATIONSHAPEID) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE RELATIONSHAPETEXT LIKE ? AND ATTRID = 'plRD')");
				args.add("%" + plRd + "%");
				
			}
			if(!plRp.equals("")){
				//工作场所-责任人信息
				sql.append(" AND PLRP IN (SELECT DISTINCT(RELATIONSHAPEID) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE RELATIONSHAPETEXT LIKE ? AND ATTRID = 'plRP')");
				args.add("%" + plRp + "%");
			}
			
			if(!plColor.equals("") && !plColor.equals("-1")){
				sql.append(" AND  ").append("PLCOLOR").append(" = ?");
				args.add(plColor);
			}
			if(plM!=-1){
				// PostgreSQL gets the milestone as a quoted literal, other databases as a bare
				// number.
				if(AWSServerConf.isPostgreSQL()){
					sql.append(" AND  ").append("PM").append(" = '").append(plM).append("'");
				}else{
					sql.append(" AND  ").append("PM").append(" = ").append(plM);
				}
			}
			if(execType!=-1){
				sql.append(" AND  ").append("PLEXECTYPE").append(" = ").append(execType);
			}
			// A plLevel other than "" or "-1" must parse as an int, and that number is compared
			// with PLISBOTTOMLEVEL.
			if(!plevel.equals("-1") && !plevel.equals("")){
				int level=Integer.parseInt(plevel);
				sql.append(" AND  ").append("PLISBOTTOMLEVEL").append(" = ").append(level);
			}
			// Used when both a node and a workspace are given: rows are restricted to the node and
			// all its used descendants as returned by PALRepositoryQueryAPIManager.
			if(!plNodeId.equals("") && !wsId.equals("")){
				List<PALRepositoryModel> list=new ArrayList<PALRepositoryModel>(); 
				PALRepositoryQueryAPIManager.getInstance().getAllUsedPalRepositoryModelsByPid(wsId, plNodeId,list);
				StringBuffer oldIds = new StringBuffer();
				oldIds.append(",?");
				args.add(plNodeId);
				for(PALRepositoryModel model:list){
					oldIds.append(",?");
					args.add(model.getId());
				}
				String ids=oldIds.toString();
				// oldIds starts with ",?", so cutting up to the first comma leaves e.g. "?,?,?"
				// for a node with two descendants, bound to [plNodeId, d1, d2].
				ids=ids.substring(ids.indexOf(",")+1);
				sql.append(" AND  ").append("ID").append(" in (").append(ids).append(")");
			}
			if(!UtilString.isEmpty(dutyDept)){
				sql.append(" AND ").append("PLDUTYDEPT").append(" = ? ");
				args.add(dutyDept);
			}
			if(!UtilString.isEmpty(dutyPerson)){
				sql.append(" AND ").append("PLDUTYPERSON").append(" = ? ");
				args.add(dutyPerson);
			}
		}
		return sql.toString();
	}

	/**
	 * Backslashes are doubled first so the ones added for % and _ are not doubled again: "a\_b"
	 * becomes "a\\\_b".
	 */
	private static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	
	/**
	* 函数功能说明:获取流程级别表最大级别参数
	* @return
	 */
	public int getMaxLevel(){
		// Maximum level across all workspaces; the overload below limits it to one workspace.
		String sql = "select max(PLLEVEL) as c from  APP_ACT_COE_PAL_REPOSITORY";
		return DBSql.getInt(sql, "c");
	}
	
	/**
	* 函数功能说明:获取指定工作场所的流程级别表最大级别参数
	* @return
	 */
	public int getMaxLevel(String wsId){
		// Same query as getManLevelByWsId below.
		String sql = "select max(PLLEVEL) as c from  " +
				"APP_ACT_COE_PAL_REPOSITORY where WSID = :wsId";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("wsId", wsId);
		return DBSql.getInt(sql, "c", paraMap);
	}
	
	/**
	* 函数功能说明:获取指定工作场所的流程级别表最大级别参数
	* @return
	 */
	public int getManLevelByWsId(String wsId){
		// Identical to getMaxLevel(String).
		String sql = "SELECT MAX(PLLEVEL) AS c FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID = :wsId ";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("wsId", wsId);
		return DBSql.getInt(sql, "c", paraMap);
	}
	
	/**
	 * Position of the row among its used siblings ordered by PLORDERINDEX. The row must exist,
	 * since its parent and workspace are read from it.
	 */
	public int getChildrenIndex(String id){
		PALRepositoryModel model = getInstance(id);
		String pid = model.getParentId();
		List<PALRepositoryModel> list = getCoeProcessLevelByPid(pid, model.getWsId());
		for(int i = 0 ; i< list.size(); i++){
			PALRepositoryModel m = list.get(i);
			if(Objects.equals(m.getId(), model.getId())){
				return i;
			}
		}
		// A row not found among its siblings also yields 0, the same value as the first position.
		return 0;
	}
	/**
	 * Sibling at position idx in the same order as getChildrenIndex, or null when idx is negative
	 * or past the end.
	 */
	public PALRepositoryModel getChildrenModelByIndex(String id, int idx){
		PALRepositoryModel model = getInstance(id);
		String pid = model.getParentId();
		List<PALRepositoryModel> list = getCoeProcessLevelByPid(pid, model.getWsId());
		for(int i = 0 ; i< list.size(); i++){
			if(i == idx){
				return list.get(i);
			}
		}
		return null;
	}
	
	/**
	 * 获取同级流程(或者其子流程)中排序索引最大值
	 * @param palId
	 * @return
	 */
	public int getChildrenMaxOrderIndex(String palId){
		// Highest PLORDERINDEX among children of any version of palId, plus children whose parent
		// is palId itself, which also covers parent IDs that have no row of their own.
		String sql = "SELECT MAX(PLORDERINDEX) AS orderIndex FROM APP_ACT_COE_PAL_REPOSITORY " +
				"WHERE PLPARENTID IN " +
                "(SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 " +
				"WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=:palId)"
				+" OR PLPARENTID = :parentId";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("palId", palId);
		paraMap.put("parentId", palId);
		return DBSql.getInt(sql,"orderIndex", paraMap);
	}
	
	public int getChildrenMaxOrderIndexByPidAndWsId(String palId,String wsId){
		// The OR is bracketed so the workspace filter applies to both parent conditions.
		String sql = "SELECT MAX(PLORDERINDEX) AS orderIndex FROM APP_ACT_COE_PAL_REPOSITORY " +
				"WHERE (PLPARENTID IN "+
                "(SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 " +
				"WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=:palId)"
				+" OR PLPARENTID = :parentId)"+
				" AND wsid=:wsId";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("palId", palId);
		paraMap.put("parentId", palId);
		paraMap.put("wsId", wsId);
		return DBSql.getInt(sql,"orderIndex", paraMap);
	}
	
	/**
	* 函数功能说明:获取流程级别列表
	* @param wsId 工作场所ID
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId) {
		// Uses every method category known to PALMethodCache and does not filter on ISUSE.
		List<String> list = PALMethodCache.getPALMethodList();
		String[] cates = new String[list.size()];
		list.toArray(cates);
		return getModels(wsId, cates, false);
	}
	
	/**
	 * Limits the category list to "process", with used and unused rows alike.
	 */
	public List<PALRepositoryModel> getModelsOfPorcess(String wsId) {
		String[] array = new String[1];
		array[0] = "process";
		return getModels(wsId, array, false);
	}
	/**
	* 函数功能说明:获取流程级别列表
	* @param wsId 工作场所ID
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId, String[] categories, boolean isUse) {
		StringBuffer sql = new StringBuffer();
		StringBuffer tempCate = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		params.add(wsId);
		// 分类作为参数传入：and PLCATEGORY in (?,?...)，未给分类时不限分类
		for (int i = 0; categories != null && i < categories.length; i++) {
			tempCate.append(i == 0 ? " and PLCATEGORY in (?" : ",?");
			params.add(categories[i]);
		}
		// More than one parameter means at least one category was added: ["process", "data"] gives
		// " and PLCATEGORY in (?,?)" with params [wsId, "process", "data"]; a null or empty array
		// adds no category filter.
		if (params.size() > 1) {
			tempCate.append(")");
		}
		sql.append("SELECT *"+" FROM ")
		.append("APP_ACT_COE_PAL_REPOSITORY").append(" WHERE ").append("WSID").append("= ?");
		sql.append(tempCate.toString());
		if(isUse){
			sql.append(" and  ").append("ISUSE").append("=1 ");
		}
		sql.append("  ORDER BY ").append("PLORDERINDEX").append(" ASC");		
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	* 函数功能说明:获取某工作场所下流程级别列表
	* @param wsId 工作场所ID
	* @param pid 父级ID
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId, String pid) {
		// Exact parent match without an ISUSE filter, ordered by PLORDERINDEX.
		String sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY WHERE "+" WSID= ? AND "
				+" PLPARENTID=?" +
					"   ORDER BY PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId, pid);
	}
	
	/**
	* 函数功能说明:按条件获取流程级别列表
	* @param sort 排序字段类型
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId,String sort,int level,String pid) {
		// sort goes into the SQL text unchanged and must be a column list.
		String sql = "";
		// Short parent IDs also filter on PLLEVEL; the level is an int written into the text. Long
		// IDs ignore level and return children of every version of the parent.
		if (pid.length() < 36) {
			sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY WHERE "+" WSID= ? AND "
					+"PLLEVEL" + "= " + level
					+" AND PLPARENTID=?"
					+ "  ORDER BY "+sort+", PLORDERINDEX ASC";
		} else {
			sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY WHERE "+" WSID= ?"
					+ " AND PLPARENTID IN (" 
					+" SELECT r1.ID FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r2.ID = ? AND r1.PLVERSIONID = r2.PLVERSIONID)"
					+ " ORDER BY "+sort+", PLORDERINDEX ASC";
		}
		// Both branches bind wsId first and pid second.
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId, pid);		
	}

	/**
	* 函数功能说明:按条件获取流程级别列表
	* @param conditions 查询条件组 
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getArrayModels(String wsId,String conditions) {
		// The factory-created DAO builds the SQL and fills args in placeholder order, sorted by
		// PLLEVEL ascending.
		List<String> args= new ArrayList<String>();
		String sql = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getSql("PLLEVEL",wsId, conditions, "ASC",args);
		return DBSql.query(sql, new PALRespositoryModelMapper(),args.toArray());			
	}
	/**
	* 函数功能说明:按条件导出所有流程级别列表
	* @param conditions 查询条件组 
	* @return Map<Integer, List>
	 */
	public Map<Integer, List> getALLModels(String wsId, String conditions) {

		// Maps row index 0, 1, 2... to that row's export cells, in the order produced by
		// getListByProcessLevelPlNo.
		Map<Integer, List> map = new HashMap<Integer, List>();
		String sql = "";
		List<String> args= new ArrayList<String>();
		sql = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getSql("PLLEVEL",wsId, conditions, "ASC",args);
		int i = 0;
		List<PALRepositoryModel> models = DBSql.query(sql, new PALRespositoryModelMapper(),args.toArray());
		List<PALRepositoryModel> newList = CoeProcessLevelUtil.getListByProcessLevelPlNo(models);
		for (PALRepositoryModel model : newList) {
			List cells = getModelsToList(model, i, wsId);
			map.put(i, cells);
			i++;
		}
		return map;
	}
	
	/**
	 * Builds one export row: method name, one cell per level from 1 to the workspace's maximum
	 * with text only at the model's own level, a blank cell, owner or duty columns, milestone,
	 * execution type, color and ID. Example: maxLevel 3, level 2, number "1.2", name "Sales" gives
	 * ["<method>", "", "1.2 Sales|", "", "", ...].
	 */
	public List getModelsToList(PALRepositoryModel model, int ii, String wsId) {
		List filedList = new ArrayList();
		String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
		String plNo = CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), wsId);
		// The maximum level is queried once per exported row.
		int maxLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getMaxLevel(wsId);
		filedList.add(I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
		for (int i = 1; i <= maxLevel; i++) {
			if (i == model.getLevel()) {
				// A one-character process number is left out, leaving just a space before the
				// name.
				filedList.add((plNo.length() == 1 ? "" : plNo) + " "+I18nRes.findValue("com.evvalio.apps.coe.pal", model.getName())+"|");
			} else {
				filedList.add("");
			}
		}
		// The blank cell pairs with the blank entry in getALLModelsShowFields.
		filedList.add("");
		String dutyDept = model.getDutyDept();
		String dutyDeptName ="";
		// The department is looked up twice: once to test for null, once to read its name.
		if(!UtilString.isEmpty(dutyDept) && SDK.getORGAPI().getDepartmentById(dutyDept)!=null){
			dutyDeptName =  SDK.getORGAPI().getDepartmentById(dutyDept).getName();
		}
		String dutyPerson = model.getDutyUser();
		String dutyPersonName =UtilString.isEmpty(dutyPerson)?"":SDK.getORGAPI().getUserAliasNames(dutyPerson);
		// RELATION_TYPE "address" exports duty department and person names; "org" and any other
		// value export PLRD and PLRP as stored.
		if("org".equals(relationType)){
			filedList.add(model.getOwnerDept());
			filedList.add(model.getOwnerUser());
		}else if("address".equals(relationType)){
			filedList.add(dutyDeptName);
			filedList.add(dutyPersonName);
		}else{
			filedList.add(model.getOwnerDept());
			filedList.add(model.getOwnerUser());
		}
		filedList.add(CoeProcessLevelUtil.getPlM(model.getMilestone()));
		filedList.add(CoeProcessLevelUtil.getPlExecType(model.getExecType()));
		filedList.add(model.getColor());
		filedList.add(model.getId());
		return filedList;
	}
	
	/**
	 * Header row matching getModelsToList: index 0 for the category, 1 to maxLevel for the levels,
	 * a blank, then four titles. Data rows carry color and ID after these, with no header.
	 */
	public List<String> getALLModelsShowFields(String wsId) {
		List<String> filedList = new ArrayList();
		int maxLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getMaxLevel(wsId);
		// The converted level string is looked up as an i18n key and combined with the translated
		// level suffix.
		for (int i = 0; i <= maxLevel; i++) { 
			String level = Number2ChineseNumUtil.convertChineseStr(String.valueOf(i));
			if (i == 0) {
				filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "流程分类")));
			} else {
				filedList.add("\n" + I18nRes.findValue("com.evvalio.apps.coe.pal", level) + getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "级流程")));
			}
		}
		filedList.add("");
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "责任部门")));
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "责任人")));
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "里程碑")));
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "执行方式")));
		return filedList;
	}
	
	/**
	 * Outside English the title is stacked vertically with one character per line, e.g. "ABC"
	 * becomes "A\nB\nC\n"; English titles are returned as is.
	 */
	private static String getTitleName(String title) {
		if(I18nRes.getUserLanguage().equals("en")) return title;
		StringBuffer sb = new StringBuffer();
		// Splitting on "" gives one element per character.
		String[] split = title.split("");
		for (int i = 0; i < split.length; i++) {
			sb.append(split[i] + "\n");
		}
		return sb.toString();
	}
	
	
	/**
	 * Every row of the workspace, grouped by parent and then ordered by level.
	 */
	public List<PALRepositoryModel> getGroupModel(String wsId){
		String sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY"+
				" WHERE "+" WSID= ?" +
					"  ORDER BY PLPARENTID, PLLEVEL ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	/**
	 * Returns a JSON array of chart slices, each with a label of "name,count" plus a marker and
	 * the count as data. type selects the grouped column through getField, and condition adds the
	 * same filters as getSqlByConditions.
	 */
	public String getPlPieData(final String type,String wsId,String condition){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		List<String> args= new ArrayList<String>();
		String sql =getSqlByType(type, wsId, condition,args);
		final String fieldName=getField(type);
		Map flotDataMap = new HashMap();
		List flotData = new ArrayList();
		if (!sql.equals("")) {
			flotData = DBSql.query(sql, new RowMapper<Map<String, Object>>() {
					@Override
					public Map<String, Object> mapRow(ResultSet rs, int arg1)
							throws SQLException {
						Map<String, Object> result = new HashMap<String, Object>();		
						String name =getShowName(type, rs, fieldName);		
						result.put("label", name + "," + rs.getInt("coun")+"<I18N#个>");
						result.put("data", rs.getInt("coun"));
						return result;
					}
			},args.toArray());			
		}
		// With no groups a single placeholder slice of value 1 is returned, so the chart still has
		// something to draw.
		if (flotData.size() == 0) {
			Map flotItem =new HashMap();
			flotItem.put("label", "<I18N#无数据>");
			flotItem.put("data", 1);
			flotData.add(flotItem);	
		}    
		flotDataMap.put("flotDataMap", flotData);
		// Serializing the map and reading back its single entry produces the JSON text of the
		// list.
		return JSONObject.parseObject(JSON.toJSONString(flotDataMap)).get("flotDataMap").toString();
	}
	
	/**
	 * Same grouping as getPlPieData, but returns maps of value and name instead of a JSON string.
	 */
	public Map<String, List<Map<String, Object>>> getProcessReportCount(final String type, String wsId, String condition){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		List<String> args= new ArrayList<String>();
		String sql =getSqlByType(type, wsId, condition,args);
		final String fieldName=getField(type);
		Map<String, List<Map<String, Object>>> flotDataMap = new HashMap<String, List<Map<String, Object>>>();
		List<Map<String, Object>> flotData = new ArrayList<Map<String, Object>>();
		if (!sql.equals("")) {
			flotData = DBSql.query(sql, new RowMapper<Map<String, Object>>() {
					@Override
					public Map<String, Object> mapRow(ResultSet rs, int arg1)
							throws SQLException {
						Map<String, Object> result = new HashMap<String, Object>();		
						String name =getShowName(type, rs, fieldName);		
						result.put("value", rs.getInt("coun"));
						result.put("name", name);
						return result;
					}
			},args.toArray());			
		}
		// The placeholder entry uses the key "data" rather than "value".
		if (flotData.size() == 0) {
			Map flotItem =new HashMap();
			flotItem.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", "无数据"));
			flotItem.put("data", 1);
			flotData.add(flotItem);	
		}    
		flotDataMap.put("flotDataMap", flotData);
		return flotDataMap;
	}
	
	/**
	 * "2" groups by PM, "1" by PLISBOTTOMLEVEL, "5" by PLCOLOR, and any other type by PLEXECTYPE.
	 */
	private String getField(String type){
		String fieldName="";
		if(type.equals("2")){
			fieldName="PM";
		}else if(type.equals("1")){
			fieldName="PLISBOTTOMLEVEL";
		}else if(type.equals("5")){
			fieldName="PLCOLOR";
		}else{
			fieldName="PLEXECTYPE";
		}
		return fieldName;
	}
	
	/**
	 * Builds "SELECT field, COUNT(field)" over used process rows of the workspace, excluding
	 * method "default", grouped by the field; wsId is the first bound value, followed by the
	 * condition values.
	 */
	public String getSqlByType(String type,String wsId,String condition,List<String> args){
		StringBuffer sql=new StringBuffer();
		String fieldName=getField(type);
		if(!fieldName.equals("")){
			sql.append("SELECT ");
		    sql.append("p."+fieldName+",COUNT(p."+fieldName+") AS coun ");
		    sql.append("  FROM  ");
		    sql.append("APP_ACT_COE_PAL_REPOSITORY p");
		    // The column comes from getField's fixed set, so only that choice is concatenated; the
		    // workspace is bound.
		    sql.append(" where  p.WSID = ? AND p.ISUSE='1' AND p.PLCATEGORY='process' and PLMETHODID<> 'default' ");
		    args.add(wsId);
		    sql.append(getSqlByConditions(condition, args));
		    sql.append(" GROUP BY p."+fieldName+"");
		}
		return sql.toString();
	}
	
	/**
	 * Converts the grouped value into a display name by the same type codes as getField.
	 */
	private String getShowName(String type, ResultSet rset, String fieldName)
			throws SQLException {
		String name = "";
		if (type.equals("2")) {
			name = CoeProcessLevelUtil.getPlM(String.valueOf(rset.getInt(fieldName)));
		} else if (type.equals("1")) {
			name = CoeProcessLevelUtil.getPlIsBottom(rset.getInt(fieldName));
		} else if (type.equals("5")) {
			name = CoeProcessLevelUtil.getPlColor(rset.getString(fieldName) == null ? "" : rset.getString(fieldName));
		} else {
			name = CoeProcessLevelUtil.getPlExecType(rset.getInt(fieldName));
		}
		// A blank display name is replaced by a marker text.
		if(name.trim().equals(""))
		{
			name="<I18N#无系统支撑>";
		}
		return name;
	}
	
	public List<PALRepositoryModel> getCoeProcessLevelByWsId(String wsId){
		// Used rows only; getAllCoeProcessLevelByWsId below drops the ISUSE filter.
		String sql="select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? AND ISUSE='1' ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	public List<PALRepositoryModel> getAllCoeProcessLevelByWsId(String wsId){
		String sql="select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	/**
	 * 查询工作场所下已使用的流程
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getCoePPLevelByWsId(String wsId){
		String sql="select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? AND ISUSE='1' AND PLCATEGORY='process' ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}

	/**
	 * 获取流程层级执行类型为：1的数据库总数量
	 * 
	 * @return
	 */
	public int getCoeProcessLevelExecTypeCount(String wsId) {
		// PLEXECTYPE is compared with the string '1'.
		String sql = "select count(*) coun from APP_ACT_COE_PAL_REPOSITORY"
				+ " where PLEXECTYPE='1' and WSID=:WSID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("WSID", wsId);
		return DBSql.getInt(sql, "coun", paraMap);
	}
	
	/**
	 * 获取各类数据库的数量
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getCoeProcessLevelSystemNameCount(String wsId) {
		// Joins on the system-name table and returns counts per system name, largest first, as
		// maps of count and name.
		String sql = "select pn.SYSTEMNAME n,count(*) c  from "
				+ "APP_ACT_COE_PAL_REPOSITORY  p,APP_ACT_COE_PAL_SYSTEMNAME"
				+ " pn where p.PLSYSTEMNAME=pn.id and p.wsid=? GROUP BY pn.SYSTEMNAME order by c desc";
		return DBSql.query(sql, new RowMapper<Map<String, Object>>() {
			@Override
			public Map<String, Object> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, Object> mapValue = new HashMap<String, Object>();
				mapValue.put("count", rs.getInt("c"));
				mapValue.put("name", rs.getString("n"));
				return mapValue;
			}
		}, new Object[]{wsId});
	}
	
	/**
	 * 通过sql获取集合
	 * 
	 * @param sql
	 *            sql
	 * @return
	 */
	public List getCoeProcessLevelBySql(String sql) {
		// Runs the caller's SQL unchanged; its rows must carry every column record2Model reads.
		return DBSql.query(sql, new PALRespositoryModelMapper());
	}
	
	public int getHistoryMaxVersion(String uuid){
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", uuid);
		// Reads the table directly; the cached model's history version is not consulted.
		return DBSql.getInt("SELECT HISTORYMAXVERSION FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID =:ID", "HISTORYMAXVERSION", paraMap);
	}
	
	public int saveHistoryMaxVersion(String uuid, int ver){
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", uuid);
		paraMap.put("HISTORYMAXVERSION", ver);
		// Writes only the table; a cached model keeps its old historyMaxVersion until reloaded.
		return DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set HISTORYMAXVERSION =:HISTORYMAXVERSION where ID =:ID", paraMap);
	}
	
	/**通过版本号的UUID获取流程层级
	 * 
	 * @param verUuid
	 * @return
	 */
	public List<PALRepositoryModel> getListProcessLevelByVersionUuid(String verUuid) {
		// Every version of the chain, lowest PLVER first.
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID =?"
				+ " order by plver asc";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[]{verUuid});
	}
	
	public int getMaxVersionNum(String versionUuid) {
		// Highest PLVER in the chain, read through DBSql.getInt.
		String sql = "select max(PLVER) as c from "
				+ " APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID=:PLVERSIONID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("PLVERSIONID", versionUuid);
		return DBSql.getInt(sql, "c", paraMap);
	}
	
	/**
	 * Highest PLVER in the chain that is at least versionNo and below
	 * VersionUtil.getIntNum(versionNo) + 1. Returns 0 on a SQL error.
	 */
	public double getMaxVersionNum(String versionUuid, double versionNo) {
		String sql = "select max(PLVER) as c from "
				+ " APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID=? and "
				+ "PLVER >=? and "
				+ "PLVER < ?";
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		ResultSet rs = null;
		try {
			prest = conn.prepareStatement(sql);
			prest.setString(1, versionUuid);
			prest.setDouble(2, versionNo);
			prest.setDouble(3, VersionUtil.getIntNum(versionNo) + 1);
			rs = prest.executeQuery();
			// MAX without GROUP BY yields one row even when nothing matches, and getDouble on its
			// NULL gives 0.
			if (rs.next()) {
				return rs.getDouble("c");
			}
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			DBSql.close(conn, prest, rs);
		}
	}
	
	/**
	 * 把该版本ID下所有流程架构的使用状态改为未使用，并刷新缓存
	 * @param versionUuid
	 * @return
	 */
	public int updateStateOfVersionUuid(String versionUuid) {
		// Sets ISUSE=0 on every row of the chain, then rereads those rows to refresh their cache
		// entries. updateUseStateOfVersionUuid sets ISUSE=1 on a single row.
		int answer = 0;
		String sql = "update APP_ACT_COE_PAL_REPOSITORY set ISUSE= 0 where PLVERSIONID=:PLVERSIONID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("PLVERSIONID", versionUuid);
		answer = DBSql.update(sql, paraMap);
		
		String searchSql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID = ?";
		List<PALRepositoryModel> list = DBSql.query(searchSql, new PALRespositoryModelMapper(), new Object[]{versionUuid});
		if(list != null && list.size() > 0){
			for(PALRepositoryModel model : list){
				PALRepositoryCache.getCache().put(model.getId(), model);
			}
		}
		return answer;
	}
	
	/**
	 * 修改流程架构的版本号，并更新缓存
	 * @param uuid
	 * @param verNo
	 * @return
	 */
	public int updateVerNo(String uuid, double verNo) {
		// Rereads the row after the update so the cache gets the stored version number.
		int answer = DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set PLVER=? where ID=?", new Object[]{verNo, uuid});
		List<PALRepositoryModel> list = DBSql.query("select * from APP_ACT_COE_PAL_REPOSITORY where ID = ?", new PALRespositoryModelMapper(), new Object[]{uuid});
		for (PALRepositoryModel model : list) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return answer;
	}
	
	/**
	 * 模型被转换(如epc转流程图)的次数加1，并更新缓存
	 */
	public int updateConvertCount(String uuid) {
		// The increment happens inside the UPDATE, so the new count is computed by the database
		// and then reread for the cache.
		int answer = DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set CONVERTCOUNT=CONVERTCOUNT+1 where ID=?", new Object[]{uuid});
		List<PALRepositoryModel> list = DBSql.query("select * from APP_ACT_COE_PAL_REPOSITORY where ID = ?", new PALRespositoryModelMapper(), new Object[]{uuid});
		for (PALRepositoryModel model : list) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return answer;
	}

	/**
	 * 把指定的流程架构改为使用状态，并更新缓存
	 * @param uuid
	 * @return
	 */
	public int updateUseStateOfVersionUuid(String uuid) {
		int answer = 0;
		// Marks one row as used; after a successful update the row must be in the cache, since its
		// cached instance is patched.
		String sql = "update APP_ACT_COE_PAL_REPOSITORY set ISUSE= 1 where ID=:ID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", uuid);
		answer = DBSql.update(sql, paraMap);
		if(answer>0){
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
			model.setUse(true);
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return answer;
	}
	
	/**
	 * 根据流程架构ID获取当前正在被使用的流程架构
	 * @param uuid
	 * @return
	 */
	public PALRepositoryModel getUsingPlUuid(String uuid) {
		// Returns the used row in the same version chain as uuid, limited to workspaces whose own
		// ISUSE is 1.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT r1.* FROM ").append("APP_ACT_COE_PAL_REPOSITORY").append(" r1");
		sb.append(", ").append("APP_ACT_COE_PAL_REPOSITORY").append(" r2");
		sb.append(", ").append("APP_ACT_COE_PAL_WORKSPACE").append(" w");
		sb.append(" WHERE r2.ID = ?");
		sb.append(" AND r1.").append("PLVERSIONID");
		sb.append(" = r2.").append("PLVERSIONID");
		sb.append(" AND r1.").append("WSID");
		sb.append(" = w.").append("ID");
		sb.append(" AND w.").append("ISUSE");
		sb.append(" = 1");
		sb.append(" AND r1.").append("ISUSE");
		sb.append(" = 1");
		
		return (PALRepositoryModel) DBSql.getObject(sb.toString(), new PALRespositoryModelMapper(), new Object[]{uuid});
	}
	/**
	 * 根据版本ID获取正在使用或已发布的流程架构
	 * @param plVersionId
	 * @param type
	 * @return
	 */
	public PALRepositoryModel getUserOrPublishedVersionId(String plVersionId,String type) {
		// "used" adds ISUSE=1, "published" adds ISPUBLISH=1, and any other type adds no status
		// filter.
		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		sql.append("APP_ACT_COE_PAL_REPOSITORY");
		sql.append(" WHERE PLVERSIONID=?");
		if("used".equals(type)){
			sql.append(" AND ISUSE=1");
		}else if("published".equals(type)){
			sql.append(" AND ISPUBLISH=1");
		}
		return (PALRepositoryModel) DBSql.getObject(sql.toString(), new PALRespositoryModelMapper(),plVersionId);
	}

	/**
	 * 把需要保存到copy表中的图形 保存到数据库
	 * @param list
	 * @return
	 */
	public boolean createShape(List<DesignerShapeCopyModel> list){
		// Records copied shapes. A shape whose group already has copy rows triggers an update of
		// the row with that shape ID; otherwise a new row is batched when the shape ID is not yet
		// stored. The batch is committed at the end.
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try{
			conn.setAutoCommit(false);
			String sql = "insert into APP_ACT_COE_PAL_SHAPE_COPY(ID,SHAPEGROUPTID,SHAPENAME,"+
								"SHAPECATEGORYNAME,PALREPOSITORYID,SHAPETYPE,ISDELETE) VALUES(?,?,?,?,?,?,?)";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for(int i=0;i<list.size();i++){
				DesignerShapeCopyModel model = list.get(i);
				// Existence checks and the update run through DBSql on their own connections,
				// outside this method's transaction.
				if(isExistShapeGroup(model.getShapeGroupId())){
					String sql1 = "update APP_ACT_COE_PAL_SHAPE_COPY set SHAPEGROUPTID =:d where " 
							+ "ID =:s ";
					// The group ID is bound first and the shape ID second, matching the order of
					// :d and :s in the statement.
					DBSql.update(sql1, model.getShapeGroupId(),model.getShapeId());
				} else {
					if (!isExistShape(model.getShapeId())) {
						prest.setString(1, model.getShapeId());
						prest.setString(2, model.getShapeGroupId());
						prest.setString(3, model.getShapeName());
						prest.setString(4, model.getShapecategoryName());
						prest.setString(5, model.getPalRepositoryId());
						prest.setString(6, model.getShapeType());
						prest.setString(7, model.getIsDelete());
						prest.addBatch();
					}
				}
			}
			// Executing an empty batch is allowed when every model took the update path.
			prest.executeBatch();
			conn.commit();
			return true;
		}catch(SQLException e){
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

	public boolean isExistShapeGroup(String shapeId){
		// True when any copy row carries this shape group ID.
		String sql = "select count(ID) from APP_ACT_COE_PAL_SHAPE_COPY where SHAPEGROUPTID=?";
		return DBSql.getInt(sql, new Object[]{shapeId}) == 0 ? false : true;
	}

	public boolean isExistShape(String shapeId){
		String sql = "select count(ID) from APP_ACT_COE_PAL_SHAPE_COPY where ID=?";
		return DBSql.getInt(sql, new Object[]{shapeId}) == 0 ? false : true;
	}
	/**
	 * 数据库中 判断删除还是保存
	 * @param shapeId
	 * @param model
	 * @return
	 */
	public boolean isDelete(String shapeId , DesignerShapePasteModel model){
		// True when a paste row with this ID is marked ISPASTE='Y'; then the model is switched to
		// "N". A data-access failure is printed and counts as false.
		String sql = "select count(ID) as number from APP_ACT_COE_PAL_SHAPE_PASTE where ID=:ID"
				+" and ISPASTE='Y'";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", shapeId);
		try {
			if(DBSql.getInt(sql, "number", paraMap) == 0){
				return false;
			}else {
				model.setIsPaste("N");
				return true;
			}
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean pasteToDatabse(List<DesignerShapePasteModel> list){
		// Inserts every paste model in one transaction, without checking for existing IDs.
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try{
			conn.setAutoCommit(false);
			String sql = "insert into APP_ACT_COE_PAL_SHAPE_PASTE(ID,SHAPEGROUPTID,SHAPENAME,SHAPECATEGORYNAME"
					+",PALREPOSITORYID,SHAPETYPE,ISDELETE) VALUES(?,?,?,?,?,?,?)";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for(int i=0;i<list.size();i++){
				DesignerShapePasteModel model = list.get(i);
				prest.setString(1,model.getId());
				prest.setString(2, model.getShapeGroupId());
				prest.setString(3,model.getShapeName());
				prest.setString(4,model.getShapecategoryName());
				prest.setString(5,model.getPalRepositoryId());
				prest.setString(6,model.getShapeType());
				prest.setString(7, model.getIsDelete());
				prest.addBatch();
			}
			
			prest.executeBatch();
			conn.commit();
			
			
			return true;
		}catch(SQLException e){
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
	
	public Set<Map<String, String>> getFileIdsList(String shapeGroupId,String uuid) {
		// Collects {palRepositoryId, shapeId} pairs from both copy and paste rows of the group.
		// The HashSet drops pairs with equal contents, and a failing query leaves its list empty.
		String sql1 = "select PALREPOSITORYID, ID from APP_ACT_COE_PAL_SHAPE_COPY" + 
				" where SHAPEGROUPTID=?";
		List<Map<String,String>> list1 = new ArrayList<Map<String,String>>();
		try {
			list1 = DBSql.query(sql1, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map<String,String> map = new HashMap<String,String>();
					map.put("palRepositoryId", rs.getString(1));
					map.put("shapeId", rs.getString(2));
					return map;
				}
				
			}, shapeGroupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String sql2 = "select PALREPOSITORYID, ID from APP_ACT_COE_PAL_SHAPE_PASTE"
				+ " where SHAPEGROUPTID=?";
		List<Map<String,String>> list2 = new ArrayList<Map<String,String>>();
		try {
			list2 = DBSql.query(sql2, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map<String,String> map = new HashMap<String,String>();
					map.put("palRepositoryId", rs.getString(1));
					map.put("shapeId", rs.getString(2));
					return map;
				}
				
			}, shapeGroupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Map equality compares entries, so the same file and shape found in both tables appear
		// once.
		Set<Map<String, String>> set = new HashSet<Map<String, String>>();
		if(list1 != null && list1.size() > 0){
			set.addAll(list1);
		}
		if(list2 != null && list2.size() > 0){
			set.addAll(list2);
		}
		
		return set;
	}
	
	public List<DesignerShapeCopyModel> getShapeCopyModelsByRepositoryId(String repositoryId){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_SHAPE_COPY WHERE PALREPOSITORYID=?";
		return DBSql.query(sql, new RowMapper<DesignerShapeCopyModel>(){
			@Override
			public DesignerShapeCopyModel mapRow(ResultSet rs, int arg1) throws SQLException {
				DesignerShapeCopyModel model = new DesignerShapeCopyModel();
				model.setId(rs.getString("ID"));
				model.setShapeGroupId(rs.getString("SHAPEGROUPTID"));
				model.setShapeName(rs.getString("SHAPENAME"));
				model.setShapecategoryName(rs.getString("SHAPECATEGORYNAME"));
				model.setPalRepositoryId(rs.getString("PALREPOSITORYID"));
				model.setIsDelete(rs.getString("ISDELETE"));
				model.setShapeType(rs.getString("SHAPETYPE"));
				return model;
			}
		}, repositoryId);
	}
	
	public List<DesignerShapePasteModel> getShapePasteModelsByRepositoryId(String repositoryId){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE PALREPOSITORYID=?";
		return DBSql.query(sql, new RowMapper<DesignerShapePasteModel>(){
			@Override
			public DesignerShapePasteModel mapRow(ResultSet rs, int arg1) throws SQLException {
				DesignerShapePasteModel model = new DesignerShapePasteModel();
				model.setId(rs.getString("ID"));
				model.setShapeGroupId(rs.getString("SHAPEGROUPTID"));
				model.setShapeName(rs.getString("SHAPENAME"));
				model.setShapecategoryName(rs.getString("SHAPECATEGORYNAME"));
				model.setPalRepositoryId(rs.getString("PALREPOSITORYID"));
				model.setIsDelete(rs.getString("ISDELETE"));
				model.setShapeType(rs.getString("SHAPETYPE"));
				return model;
			}
		}, repositoryId);
	}
	
	public List<Map<String, String>> designerRelationShapeCount(String shapeGroupId,String shapeId,String isCopy){
		List<Map<String,String>> list1 = new ArrayList<Map<String,String>>();
		// Lists live (ISDELETE='N') copy and then paste shapes of the group, with the owning
		// file's name and formatted version; PLVER is read with getInt before formatting.
		String sql1 = "SELECT t2.ID,t2.SHAPETYPE, t1.PLNAME,t1.PLVER,t2.PALREPOSITORYID"
				+ " from APP_ACT_COE_PAL_REPOSITORY t1 ,APP_ACT_COE_PAL_SHAPE_COPY t2"
				+ " where t1.ID = t2.PALREPOSITORYID"
				+ " and t2.SHAPEGROUPTID=? and ISDELETE='N'" ;
		
		try {
			list1 = DBSql.query(sql1, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map map = new HashMap<String,String>();
					map.put("shapeId", rs.getString(1));
					map.put("type", rs.getString(2));
					map.put("fileName", rs.getString(3));
					map.put("ver", VersionUtil.getVersionStrV(rs.getInt(4)));
					map.put("palRepositoryId", rs.getString(5));
					return map;
				}
				
			}, new Object[]{shapeGroupId});
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		}
		
		List<Map<String,String>> list2 = new ArrayList<Map<String,String>>();
		String sql2 = "SELECT t2.ID,t2.SHAPETYPE, t1.PLNAME,t1.PLVER,t2.PALREPOSITORYID"
				+ " from APP_ACT_COE_PAL_REPOSITORY t1 ,APP_ACT_COE_PAL_SHAPE_PASTE t2"
				+ " where t1.ID = t2.PALREPOSITORYID"
				+ " and t2.SHAPEGROUPTID=? and ISDELETE='N'" ;
		
		try {
			list2 = DBSql.query(sql2, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map map = new HashMap<String,String>();
					map.put("shapeId", rs.getString(1));
					map.put("type", rs.getString(2));
					map.put("fileName", rs.getString(3));
					map.put("ver", VersionUtil.getVersionStrV(rs.getInt(4)));
					map.put("palRepositoryId", rs.getString(5));
					return map;
				}
				
			}, new Object[]{shapeGroupId});
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		}
		// Copy results come first, followed by paste results.
		List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
		if (list1 != null) {
			resultList.addAll(list1);
		}
		if (list2 != null) {
			resultList.addAll(list2);
		}
		return resultList;
	}
	
	public void removeShapes(JSONArray jsonArr){
		// Marks shapes as deleted (ISDELETE='Y') in the copy or paste table, according to the
		// shapes' data attributes; rows stay in place and recoverRemoveShapes sets them back.
		Connection conn = DBSql.open();
		List<String> list1 = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		getShapesMap(jsonArr, list1, list2);
		try {
			// Each helper commits on its own, so paste changes stay committed even if the copy
			// update fails afterwards.
			conn.setAutoCommit(false);
			this.removeShapeFromPaste(conn, list2, "Y");
			this.removeShapeFromCopy(conn, list1, "Y");
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
	}
	
	private void getShapesMap(JSONArray jsonArr, List<String> list1, List<String> list2){
		// Sorts shape IDs by their attributes: isCopy "Y" goes to list1 for the copy table, any
		// other non-empty value to list2 for the paste table.
		for(int j=0;j<jsonArr.size(); j++){
			JSONObject jsonObj = jsonArr.getJSONObject(j);
			String shapeId = jsonObj.getString("id");
			JSONArray jsonDataArr = jsonObj.getJSONArray("dataAttributes");
			for(int i=0;i<jsonDataArr.size();i++){
				JSONObject dataJsonObj = jsonDataArr.getJSONObject(i);
				String shapeGroupId = "";
				try{
					if(!dataJsonObj.containsKey("shapeGroupId")){
						return;
					}
					shapeGroupId = dataJsonObj.getString("shapeGroupId");
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				String isCopy = dataJsonObj.getString("isCopy");
				// The first attribute carrying both a group ID and isCopy decides the list and
				// ends the inner loop.
				if (null != isCopy && !"".equals(isCopy) && null != shapeGroupId && !"".equals(shapeGroupId)) {
					if ("Y".equals(isCopy)) {
						list1.add(shapeId);
						break;
					} else {
						list2.add(shapeId);
						break;
					}
				}
			}
		}
	}
	
	private void removeShapeFromPaste(Connection conn, List<String> list, String isDelete) throws SQLException{
		// An empty list returns before any statement is prepared.
		if(list.size() == 0){
			return;
		}
		PreparedStatement prest = null;
		String sql = "update APP_ACT_COE_PAL_SHAPE_PASTE set ISDELETE =? where ID =?";
		prest = conn.prepareStatement(sql);
		for(int i=0;i<list.size();i++){
			prest.setString(1, isDelete);
			String shapeId = list.get(i);
			prest.setString(2, shapeId);
			prest.addBatch();
		}
		prest.executeBatch();
		// Commits the caller's connection right after the batch.
		conn.commit();
		DBSql.close(prest, null);
	}
	private void removeShapeFromCopy(Connection conn, List<String> list, String isDelete) throws SQLException{
		if(list.size() == 0){
			return;
		}
		PreparedStatement prest = null;
		String sql = "update APP_ACT_COE_PAL_SHAPE_COPY set ISDELETE =? where ID =? ";
		prest = conn.prepareStatement(sql);
		for(int i=0; i<list.size(); i++){
			prest.setString(1, isDelete);
			String shapeId = list.get(i);
			prest.setString(2, shapeId);
			prest.addBatch();
		}
		prest.executeBatch();
		conn.commit();
		DBSql.close(prest, null);
	}
	
	public void recoverRemoveShapes(JSONArray jsonArr){
		// Reverses removeShapes by setting ISDELETE back to 'N'.
		Connection conn = DBSql.open();
		List<String> list1 = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		getShapesMap(jsonArr, list1, list2);
		try {
			conn.setAutoCommit(false);
			this.removeShapeFromPaste(conn, list2, "N");
			this.removeShapeFromCopy(conn, list1, "N");
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
	}
	
	/**
	 * 获取工作空间下所有层级
	 * 
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getCoeProcessLevelAll(String wsId) {		
		// All rows of the workspace, used or not, by PLORDERINDEX.
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where WSID=?  ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[]{wsId});
	}
	
	public void updateShapeToDB(List<Map<String, Object>> list, String newShapeGroupId){
		
		for (Map<String, Object> map : list){
			String id = (String) map.get("id");
			JSONObject shape = (JSONObject) map.get("shape");
			if(!"linker".equals(shape.getString("name")) && shape.get("dataAttributes") != null){
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				for(int i=0;i<dataAttributes.size();i++){
					JSONObject attr = dataAttributes.getJSONObject(i);
					if(attr.containsKey("relevanceShapes") && attr.getString("shapeGroupId") != null
							&& !"".equals(attr.getString("shapeGroupId")) && attr.getString("isCopy") != null && 
							!"".equals(attr.getString("isCopy"))){
						break;
					}
				}
			}
			String fileUUID = (String) map.get("fileUUID");
			
		}
	}

	/**
	 * Adds a shape-file row for each model whose UUID is not stored yet; existing IDs are left as
	 * they are, so repeating the call with the same list inserts nothing new.
	 */
	public void createShapeRelationFileModel(List<DesignerShapeFileRelationModel> listF) {

		for (DesignerShapeFileRelationModel fileModel : listF) {
			String sql = "select count(*) as number from APP_ACT_COE_PAL_SHAPE_FILE where ID='" + fileModel.getUuid()
					+ "'";
			int i = DBSql.getInt(sql, "number");
			if (i == 0) {

				StringBuilder sql1 = new StringBuilder();
				sql1.append("insert into ").append("APP_ACT_COE_PAL_SHAPE_FILE").append(" (")
						.append("ID").append(",").append("PALREPOSITORYID")
						.append(") values('");
				sql1.append(fileModel.getUuid()).append("','").append(fileModel.getFileUUID()).append("')");
				DBSql.update(sql1.toString());
			}

		}

	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_REPOSITORY";
	}

	public RowMapper<PALRepositoryModel> rowMapper() {
		return new PALRespositoryModelMapper();
	}

	public void respositoryDesignerRelationShapeRelevanceRemove(String uuid) {

		// Removes a shape relation and its reverse. With a group ID, every row sharing that group
		// and relation ID goes; otherwise only the row itself.
		String sql = "select SHAPEGROUPID,SHAPERELATIONID,SHAPEID  from  APP_ACT_COE_PAL_SHAPE_RLAT  where ID=?";

		Map<String, String> map = (Map) DBSql.getObject(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("groupId", rs.getString("SHAPEGROUPID"));
				map.put("relationId", rs.getString("SHAPERELATIONID"));
				map.put("shapeId", rs.getString("SHAPEID"));
				return map;
			}

		}, uuid);

		// A missing row or an empty group ID falls back to deleting by ID.
		if (map == null || map.get("groupId") == null || "".equals(map.get("groupId"))) {
			sql = "delete from  APP_ACT_COE_PAL_SHAPE_RLAT  where ID='" + uuid + "'";
		} else {
			sql = "delete from  APP_ACT_COE_PAL_SHAPE_RLAT  where SHAPEGROUPID='" + map.get("groupId")
					+ "' and SHAPERELATIONID='" + map.get("relationId") + "'";
		}
		DBSql.update(sql);

		// Reverse link: for a row with shape s1 and relation s2, the row with shape s2 and
		// relation s1 is deleted too.
		if (map != null) {
			sql = "delete from  APP_ACT_COE_PAL_SHAPE_RLAT  where SHAPERELATIONID='" + map.get("shapeId")
					+ "' and SHAPEID='" + map.get("relationId") + "'";
			DBSql.update(sql);
		}
	}

	public List<String> getRelationShapesByFileId(String uuId) {

		// IDs of the shape-file rows recorded for one repository file.
		String sql = "select ID from APP_ACT_COE_PAL_SHAPE_FILE where PALREPOSITORYID=?";

		return DBSql.query(sql, new RowMapper<String>() {

			public String mapRow(ResultSet rs, int arg1) throws SQLException {
				return rs.getString("ID");
			}
		}, uuId);

	}

	public void updateRelationShapeGroupId(String shapeGroupId) {
		// Takes the first copy row of the group and stamps the group ID onto relation rows of that
		// shape.
		String sql = "select * from APP_ACT_COE_PAL_SHAPE_COPY where SHAPEGROUPTID=?";
		List<String> list = DBSql.query(sql, new RowMapper<String>() {

			public String mapRow(ResultSet rs, int arg1) throws SQLException {

				return rs.getString("ID");
			}

		}, shapeGroupId);

		if (list != null && list.size() > 0) {
			String shapeId = list.get(0);
			sql = "update APP_ACT_COE_PAL_SHAPE_RLAT set SHAPEGROUPID='" + shapeGroupId + "' where SHAPEID='" + shapeId
					+ "'";
			DBSql.update(sql);
		}
	}

	public List<Map<String, String>> getRelationShapes() {
		// Lists all live copy shapes as maps.
		String sql = "select * from APP_ACT_COE_PAL_SHAPE_COPY where isDelete='N'";
		List<Map<String, String>> list = null;

		list = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> result = new HashMap<String, String>();
				result.put("id", rs.getString("ID"));
				// The key is spelled "shapeGroupiId"; callers must read it with exactly that
				// spelling.
				result.put("shapeGroupiId", rs.getString("SHAPEGROUPTID"));
				result.put("shapeName", rs.getString("SHAPENAME"));
				result.put("shapeCategoryName", rs.getString("SHAPECATEGORYNAME"));
				result.put("palRepositoryId", rs.getString("PALREPOSITORYID"));
				result.put("isDelete", rs.getString("ISDELETE"));
				result.put("shapeType", rs.getString("SHAPETYPE"));
				return result;
			}

		});

		return list;
	}

	public boolean getAccessHome(String wsuuid, String uid) {
		boolean hasRole = false;
		// Grants access when uid appears in the workspace's WSADMIN or WSDM list, or when uid is
		// "admin".
		String sql = "select WSADMIN, WSDM from APP_ACT_COE_PAL_WORKSPACE  where ID =?";

		Map<String, String> map = (Map) DBSql.getObject(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("WSADMIN", rs.getString("WSADMIN"));
				map.put("WSDM", rs.getString("WSDM"));
				return map;
			}
		}, wsuuid);
		// 管理员以逗号、分号或空白分隔，须与用户ID完全相同
		if (map.get("WSADMIN") != null && Arrays.asList(map.get("WSADMIN").trim().split("[,;\\s]+")).contains(uid)) {
			return true;
		}
		// WSDM follows the same split rule as WSADMIN: "u1; u2" admits "u2" but not "u".
		if (map.get("WSDM") != null && Arrays.asList(map.get("WSDM").trim().split("[,;\\s]+")).contains(uid)) {
			return true;
		}

		// The user "admin" is allowed regardless of the workspace lists.
		if ("admin".equals(uid)) {
			return true;
		}

		return hasRole;

	}

	public List<String> getRelationValue(String id) {
		List<String> list = new ArrayList<String>();
		// id is placed inside IN (...) as written, so the caller passes SQL literals such as
		// "'a','b'". Returns the relation texts in row order.
		String sql = "select distinct RELATIONSHAPETEXT ,RELATIONSHAPEID from APP_ACT_COE_PAL_SHAPE_RLAT where RELATIONSHAPEID in ("
				+ id + ")";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				// Each row yields a one-entry map; the loop below flattens them into a list.
				map.put(rs.getString(2), rs.getString(1));
				return map;
			}
		});
		for (Map<String, String> map : listMap) {
			Set<String> set = map.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String center = iterator.next();
				list.add(map.get(center));
			}
		}
		return list;
	}

	public Map<String, String> getRelationValueToMap(String id) {
		Map<String, String> resultMap = new HashMap<String, String>();
		// Builds relationShapeId → text and relationShapeId + "_fileId" → file ID; a later row
		// with the same shape ID overwrites an earlier one.
		String sql = "select distinct RELATIONSHAPETEXT ,RELATIONSHAPEID, RELATIONFILEID from APP_ACT_COE_PAL_SHAPE_RLAT where RELATIONSHAPEID in ("
				+ id + ")";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put(rs.getString(2), rs.getString(1));
				map.put(rs.getString(2) + "_fileId", rs.getString(3));
				return map;
			}
		});
		for (Map<String, String> map : listMap) {
			Set<String> set = map.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String center = iterator.next();
				resultMap.put(center, map.get(center));
			}
		}
		return resultMap;
	}

	public Map<String, String> getRelationFileIdsToMap(String id) {
		Map<String, String> resultMap = new HashMap<String, String>();
		// Maps each relation shape ID to its related file ID, with the same overwrite rule.
		String sql = "select distinct RELATIONFILEID ,RELATIONSHAPEID from APP_ACT_COE_PAL_SHAPE_RLAT where RELATIONSHAPEID in ("
				+ id + ")";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put(rs.getString(2), rs.getString(1));
				return map;
			}
		});
		for (Map<String, String> map : listMap) {
			Set<String> set = map.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String center = iterator.next();
				resultMap.put(center, map.get(center));
			}
		}
		return resultMap;
	}

	public List<PALRepositoryModel> getRepositoryListByTeamId(String wsId, String teamId, String name) {

		// Returns used rows of the workspace that the team has permission type '1' on, matched by
		// version chain and filtered by name. Bound values are teamId, wsId and, when bound, the
		// name pattern.
		String namelike = "";
		String nameParam = null;
		// Names with special characters are written into the SQL as an escaped literal; other
		// names are bound as a parameter.
		if (StringUtil.containSpecialChar(name)) {
			namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
					+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
		} else {
			namelike = "?";
			nameParam = "%" + name + "%";
		}

		TeamPerm teamPeam = new TeamPerm();
		String sql = new StringBuilder().append("select r.* from ").append("APP_ACT_COE_PAL_REPOSITORY").append(" r, ")
				.append(teamPeam.entityName()).append(" p ").append(" where r.").append("PLVERSIONID")
				.append(" = p.").append("RESOURCEID").append(" and p.").append("TEAMID")
				.append(" = ?").append(" and p.").append("PERMTYPE").append(" = '")
				.append("1").append("' ").append(" and r.").append("WSID").append("=?")
				.append(" and ").append(" r.").append("PLNAME").append(" like ").append(namelike)
				.append(" and ").append(" r.").append("ISUSE").append("='").append("1").append("' ")
				.append("ORDER BY  ").append("PLORDERINDEX").append(" ASC").toString();

		// The argument list depends on whether the name was bound.
		if (nameParam != null) {
			return DBSql.query(sql, new PALRespositoryModelMapper(), teamId, wsId, nameParam);
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), teamId, wsId);
	}

	public List<Map<String, String>> getWorkSpaceListByPublishRole(String roleId, boolean isPublish) {
		// Lists workspaces whose repository rows the role's groups may access through
		// version-chain permissions.
		StringBuilder sql = new StringBuilder(
				"select distinct(wc.ID), wc.WSNAME from APP_ACT_COE_PAL_USERGRP_PERM p, ").append("APP_ACT_COE_PAL_USERGRP_ROLE r, ").append("APP_ACT_COE_PAL_REPOSITORY pal, ").append("APP_ACT_COE_PAL_WORKSPACE wc where ").append("r.").append("ROLEID").append(" = ?").append(" and ").append("r.").append("GROUPID").append(" = p.").append("GROUPID").append(" and ").append("p.").append("RESOURCEID").append(" = pal.").append("PLVERSIONID").append(" and ").append("wc.ID = pal.").append("WSID");
		// With isPublish, only workspaces holding a published row count.
		if (isPublish) {
			sql.append(" and ").append("pal.").append("ISPUBLISH").append(" = 1");
		}
		return DBSql.query(sql.toString(), new RowMapper<Map<String, String>>() {
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map result = new HashMap();
				result.put("wsId", rs.getString(1));
				result.put("wsName", rs.getString(2));
				return result;
			}
		}, roleId);
	}

	public List<Map<String, String>> getWorkSpaceListByPublishRole(String roleId, boolean isPublish, boolean sort) {
		// Same as the two-argument form, optionally ordered by WSORDERINDEX.
		StringBuilder sql = new StringBuilder(
				"select distinct(wc.ID), wc.WSNAME,WSORDERINDEX  from APP_ACT_COE_PAL_USERGRP_PERM p, ").append("APP_ACT_COE_PAL_USERGRP_ROLE r, ").append("APP_ACT_COE_PAL_REPOSITORY pal, ").append("APP_ACT_COE_PAL_WORKSPACE wc where ").append("r.").append("ROLEID").append(" = ?").append(" and ").append("r.").append("GROUPID").append(" = p.").append("GROUPID").append(" and ").append("p.").append("RESOURCEID").append(" = pal.").append("PLVERSIONID").append(" and ").append("wc.ID = pal.").append("WSID");
		if (isPublish) {
			sql.append(" and ").append("pal.").append("ISPUBLISH").append(" = 1");
		}
		if (sort) {
			sql.append(" order by ").append("WSORDERINDEX").append(" ASC");
		}
		return DBSql.query(sql.toString(), new RowMapper<Map<String, String>>() {
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map result = new HashMap();
				result.put("wsId", rs.getString(1));
				result.put("wsName", rs.getString(2));
				return result;
			}
		}, roleId);
	}

	public List<PALRepositoryModel> getRepositoryListByPublishRolePagination(String wsIds, String roleId, String name,
			int start, int pageLimit, String plCategoryuuid) {
		// Returns one page of published rows the role's groups may access, newest publication
		// first. wsIds is written into IN (...) as given.
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId, pal.*";
		// On SQL Server the select list drops the distinct(pal.ID) plId column.
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal where " + "r.ROLEID = ?"
				+ " and " + "r.GROUPID = p.GROUPID" + " and " + "p."
				+ "RESOURCEID = pal.PLVERSIONID" + " and " + "pal."
				+ "ISPUBLISH = 1";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {

			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		// Rows of method "default" are always excluded here.
		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			// Bound values follow placeholder order: roleId, the optional category, then the
			// optional name pattern.
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";

		try {
			// A paging failure is printed and the unpaged statement runs instead.
			sql = SQLPagination.getPaginitionSQL(sql, start, pageLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	 * Same filters as the paginated form without paging; isPublish and isUse each add their status
	 * filter.
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String wsIds, String roleId, String name,
			String plCategoryuuid, boolean isPublish, boolean isUse) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal where " + "r.ROLEID = ?"
				+ " and " + "r.GROUPID = p.GROUPID" + " and " + "p."
				+ "RESOURCEID = pal.PLVERSIONID";
		params.add(roleId);
		if (isPublish) {
			sql += " and pal.ISPUBLISH = 1";
		}
		if (isUse) {
			sql += " and pal.ISUSE = 1";
		}

		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";

		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	 * Unpaged form of getRepositoryListByPublishRolePagination, always restricted to published
	 * rows.
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String wsIds, String roleId, String name,
			String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal where " + "r.ROLEID = ?"
				+ " and " + "r.GROUPID = p.GROUPID" + " and " + "p."
				+ "RESOURCEID = pal.PLVERSIONID" + " and " + "pal."
				+ "ISPUBLISH = 1";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	 * Joins the common-publication table and orders by its SORT column before publication date;
	 * only rows with an entry there are returned.
	 */
	public List<PALRepositoryModel> getRepositoryCommonListByPublishRolePagination(String wsIds, String roleId,
			String name, int start, int pageLimit, String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		// comm.SORT is selected so it can be used for ordering together with the distinct column.
		String sql = "select distinct(pal.ID) plId,comm.SORT, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select comm.SORT,pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal ," + "	APP_ACT_COE_PAL_PUBLISH_COM comm " + " where " + "r."
				+ "ROLEID = ?" + " and " + "r.GROUPID = p."
				+ "GROUPID" + " and " + "p.RESOURCEID = pal."
				+ "PLVERSIONID" + " and " + "pal.ISPUBLISH = 1 and " + "comm."
				+ "WSID" + " = " + "pal.WSID" + " and " + "comm."
				+ "PLVERSIONID" + " = " + "pal.PLVERSIONID" + " ";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {

			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by comm.SORT, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";

		try {
			sql = SQLPagination.getPaginitionSQL(sql, start, pageLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	 * Unpaged form of getRepositoryCommonListByPublishRolePagination.
	 */
	public List<PALRepositoryModel> getRepositoryCommonListByPublishRole(String wsIds, String roleId, String name,
			String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId,comm.SORT, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select comm.SORT,pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal ," + "	APP_ACT_COE_PAL_PUBLISH_COM comm " + " where " + "r."
				+ "ROLEID = ?" + " and " + "r.GROUPID = p."
				+ "GROUPID" + " and " + "p.RESOURCEID = pal."
				+ "PLVERSIONID" + " and " + "pal.ISPUBLISH = 1 and " + "comm."
				+ "WSID" + " = " + "pal.WSID" + " and " + "comm."
				+ "PLVERSIONID" + " = " + "pal.PLVERSIONID" + " ";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {

			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by comm.SORT, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	/**
	 * 基于权限返回知识资产列表（按发布访问次数排序，分页）
	 * 
	 * @param wsIds
	 * @param roleId
	 * @param name
	 * @param start
	 * @param pageLimit
	 * @param category
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryFrequencyListByPublishRolePagination(String wsIds,String roleId, String name,int start,int pageLimit,String category) {
		// Joins the publication-frequency table and orders by COUNT, most viewed first; rows
		// without a frequency entry are not returned.
		String dbSupply = AWSServerConf.getDatabaseProvider();
		String sql = "select distinct(pal.ID) palId,fre.COUNT, pal.*";
		if(dbSupply.toLowerCase().equals("sqlserver")){
			sql = "select fre.COUNT, pal.*";
		}
		List<Object> params = new ArrayList<>();
		sql += " from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal ,"
				+ "	APP_ACT_COE_PAL_PUBLISH_FREQ fre  where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1 and fre.WSID = pal.WSID and fre.PLVERSIONID = pal.PLVERSIONID ";
		params.add(roleId);
		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " and pal.PLMETHODID != 'default' ";
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name + "%'";
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		// Publication date, level and order index break ties between equal counts.
		sql += " order by fre.COUNT DESC, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		try {
			sql = SQLPagination.getPaginitionSQL(sql, start, pageLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 基于权限返回知识资产列表（按发布访问次数排序）
	 * 
	 * @param wsIds
	 * @param roleId
	 * @param name
	 * @param category
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryFrequencyListByPublishRole(String wsIds,String roleId, String name,String category) {
		// Unpaged form of getRepositoryFrequencyListByPublishRolePagination.
		String dbSupply = AWSServerConf.getDatabaseProvider();
		String sql = "select distinct(pal.ID) palId,fre.COUNT, pal.*";
		if(dbSupply.toLowerCase().equals("sqlserver")){
			sql = "select fre.COUNT, pal.*";
		}
		List<Object> params = new ArrayList<>();
		sql += " from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal ,"
				+ "	APP_ACT_COE_PAL_PUBLISH_FREQ fre  where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1 and fre.WSID = pal.WSID and fre.PLVERSIONID = pal.PLVERSIONID ";
		params.add(roleId);
		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " and pal.PLMETHODID != 'default' ";
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name + "%'";
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by fre.COUNT DESC, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());	
	}
	
	/**
	 * 基于权限返回知识资产列表
	 * 
	 * @param roleId
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String roleId, String wsId) {
		// Delegates to the three-argument form with no name filter.
		return getRepositoryListByPublishRole(roleId, wsId, null);
	}

	/**
	 * 基于权限返回知识资产列表
	 * 
	 * @param roleId
	 * @param wsIds
	 * @param category
	 * @param deptId
	 * @param methodFilter
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String roleId, String wsIds,
			String category, String deptId, String methodFilter) {
		// Published rows reachable by the role; methodFilter excludes one method ID through <>.
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (wsIds != null && !"".equals(wsIds)) {
			sql += " and pal.WSID in (" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		if (!UtilString.isEmpty(deptId)) {
			sql += " and pal.PLDUTYDEPT = ?";
			params.add(deptId);
		}
		if (!UtilString.isEmpty(methodFilter)) {
			sql += " and pal.PLMETHODID <> ?";
			params.add(methodFilter);
		}
		sql += " order by pal.PLLEVEL, pal.PLORDERINDEX ";

		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 基于权限返回知识资产列表
	 * 
	 * @param roleId
	 * @param wsId
	 * @param name
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String roleId, String wsId, String name) {
		// Published rows reachable by the role in one workspace, optionally filtered by name; wsId
		// is bound as a parameter.
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (wsId != null && !"".equals(wsId)) {
			sql += " and pal.WSID = ?";
			params.add(wsId);
		}
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name + "%'";
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 基于权限返回知识资产主版本ID列表
	 * 
	 * @param roleId
	 * @param wsIds
	 * @param category
	 * @return
	 */
	public Set<String> getRepositoryVersionIdListByPublishRole(String roleId, String wsIds, String category) {
		// Returns the distinct version-chain IDs of published rows reachable by the role.
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (wsIds != null && !"".equals(wsIds)) {
			sql += " and pal.WSID in (" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " order by pal.PLLEVEL, pal.PLORDERINDEX ";
		Set<String> idSet = new HashSet<String>();
		List<PALRepositoryModel> list = DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
		if (list != null && list.size() > 0) {
			for (PALRepositoryModel model : list) {
				// Several rows of one chain collapse to a single entry in the set.
				idSet.add(model.getVersionId());
			}
		}

		return idSet;
	}
	
	/**
	 * 根据角色信息查询知识资产，并对其进行排序
	 * @param roleId
	 * @param wsIds
	 * @param category
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRoleAndCategory(String roleId, String wsIds, String category) {
		// Published rows reachable by the role, newest publication first.
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	
	/**
	 * PAL Repository核查权限维度id
	 * 
	 * @param roleId
	 * @return
	 */
	public Set<String> getPalVersionIdByroleId(String roleId){
		// Every resource ID the role's groups hold permissions on; an empty set when there are
		// none.
		String sql = "SELECT DISTINCT up.RESOURCEID FROM APP_ACT_COE_PAL_USERGRP_PERM up, APP_ACT_COE_PAL_USERGRP_ROLE ur WHERE up.GROUPID=ur.GROUPID AND ur.ROLEID=?";
		List<String> list = DBSql.query(sql, new RowMapper<String>(){

			@Override
			public String mapRow(ResultSet r, int arg1) throws SQLException {
				return r.getString(1);
			}
			
		}, roleId);
		
		if(list!=null&&list.size()>0){
			return new HashSet<String>(list);
		}else{
			return new HashSet<String>();
		}
	}
	
	/**
	 * 根据主版ID查询相关的版本信息
	 * 
	 * @param versionId
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryByVersionId(String versionId) {
		// Used rows of the chain; getAllRepositoryByVersionId returns all of them by PLVER.
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID = ? and ISUSE = 1";
		return DBSql.query(sql, new PALRespositoryModelMapper(), versionId);
	}

	/**
	 * 根据主版ID查询全部相关的版本信息
	 * 
	 * @param versionId
	 * @return
	 */
	public List<PALRepositoryModel> getAllRepositoryByVersionId(String versionId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID = ? ORDER BY PLVER";
		return DBSql.query(sql, new PALRespositoryModelMapper(), versionId);
	}

	public List<PALRepositoryModel> getNotPublishedRepositoryList(String wsId) {
		// Used rows of the workspace whose version chain has no published row in that workspace.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT");
		sb.append(" r1.* ");
		sb.append(" FROM");
		sb.append(" APP_ACT_COE_PAL_REPOSITORY r1");
		sb.append(" WHERE");
		sb.append(" r1.PLVERSIONID NOT IN (");
		sb.append(" SELECT");
		sb.append(" r2.PLVERSIONID");
		sb.append(" FROM");
		sb.append(" APP_ACT_COE_PAL_REPOSITORY r2");
		sb.append(" WHERE");
		sb.append(" r2.WSID = ?");
		sb.append(" AND r2.ISPUBLISH = 1");
		sb.append(" )");
		sb.append(" AND r1.WSID = ?");

		sb.append(" AND r1.ISUSE = 1");

		sb.append(" ORDER BY");
		sb.append(" r1.PLLEVEL ASC,");
		sb.append(" r1.PLORDERINDEX ASC ");

		return DBSql.query(sb.toString(), new PALRespositoryModelMapper(), wsId, wsId);
	}

	public List<PALRepositoryModel> getPublishedRepositoryVersionList(String wsId) {
		// Unpublished rows that share a version chain with a different, published row of the
		// workspace.
		String sql = "select r1.* from APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 "
				+ "where r1.PLVERSIONID = r2.PLVERSIONID and r1.ID <> r2.ID and r1.ISPUBLISH = 0 and r2.ISPUBLISH = 1 and r1.WSID = ?";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	/**
	 * 根据repositoryId 获取已经存在的旧版本
	 * 
	 * @param repositoryId
	 * @return
	 */
	public List<PALRepositoryModel> getPublishedRepositoryVersionListByRid(String repositoryId){
		// Same as getPublishedRepositoryVersionList, for the chain of one row.
		String sql = "SELECT r1.* FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.ID=? AND r1.ID<>r2.ID AND r1.ISPUBLISH=0";
		return DBSql.query(sql, new PALRespositoryModelMapper(),repositoryId);
	}
	
	public List<PALRepositoryModel> getPublishedRepositoryList(String wsId) {
		// Published rows of the workspace by level and order.
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ISPUBLISH = 1 and WSID = ?"
				+ " order by PLLEVEL asc, PLORDERINDEX asc";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}

	/**
	 * 根据pid 获取子流程
	 * 
	 * @param pid
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getPalRepositoryModelsByPid(String pid,String wsId) {
		String sql = "";
		if(pid.length()<36){//区分不同维度的流程id
			sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID=? AND WSID=? ORDER BY PLORDERINDEX";
			return DBSql.query(sql, new PALRespositoryModelMapper(), pid,wsId);
		}else{
			// For long IDs the workspace argument is not used: children of every version of pid
			// are returned from any workspace.
			sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID IN (SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=?) ORDER BY PLORDERINDEX";
			return DBSql.query(sql, new PALRespositoryModelMapper(), pid);
		}
	}
	
	/**
	 * 根据pid 获取已启用的子流程（包含父流程的各个版本下的子流程）
	 * 
	 * @param pid
	 * @return
	 */
	public List<PALRepositoryModel> getUsedPalRepositoryModelsByPid(String pid){
		// Used children of every version of pid, in any workspace.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID IN (SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=?) AND ISUSE='1' ORDER BY PLORDERINDEX";
		return DBSql.query(sql, new PALRespositoryModelMapper(), pid);
	}
	
	/**
	 * 
	 * @param palRepositoryId
	 * @description	点击查看详情会增加相应流程的浏览次数
	 */
	public int updateViewCount(String palRepositoryId){
		// Increments the cached view count and writes it; the row must be cached. The new count
		// comes from the cache: a cached 41 writes 42.
		PALRepositoryModelImpl model = (PALRepositoryModelImpl)PALRepositoryCache.getCache().get(palRepositoryId);
		long viewCount = model.getViewCount();
		viewCount++;
		model.setViewCount(viewCount);
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET VIEWCOUNT=? WHERE ID = ?";
		int r =  DBSql.update(sql, viewCount,palRepositoryId);
		if(r>0){
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
		
	}
	
	/**
	 * 
	 * @param ids, filter, order, name
	 * @description　根据视图内容获取符合要求的流程id
	 */
	public List<String> searchRepositoryByPublisherPortal(String ids,String filter,String order,String name){
		// 请求中的值均作为参数传入，按在sql中出现的顺序加入
		List<Object> param = new ArrayList<>();
		// Each ID gets its own placeholder: "a,b" becomes "?,?" with both values bound in that
		// order.
		String[] idstrs = ids.split(",");
		StringBuilder idsb = new StringBuilder();
		for(int i=0;i<idstrs.length;i++){
			idsb.append("?,");
			param.add(idstrs[i]);
		}
		String idsString = idsb.toString();
		idsString = idsString.substring(0, idsString.lastIndexOf(","));
		// 构造查询流程id的sql
		StringBuilder sql = new StringBuilder(
				"SELECT r.id, p.PUBLISHDATE, r.PLRD, r.PLRP, r.plorderindex FROM APP_ACT_COE_PAL_REPOSITORY r, APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl");
		// Joins each repository row to its publication entries, so one ID can appear more than
		// once; duplicates are removed at the end.
		sql.append(" WHERE r.id = pl.palrepositoryid AND pl.pid = p.id  AND r.id IN (").append(idsString).append(")");
		
		if(filter!=null&&!"".equals(filter)){
			// Each filter key is a column and each value a comma-separated list, except
			// publishdate, whose value has the form "<number>-<unit>".
			JSONObject filterJson = JSONObject.parseObject(filter);
			Iterator it = filterJson.keySet().iterator();
			while(it.hasNext()){
				String key = (String) it.next();
				String value = filterJson.getString(key);
				// 过滤条件只取查询中的列，其余的键忽略
				String column = portalSearchColumn(key);
				if(column == null){
					continue;
				}
				if(!key.equals("publishdate")){
					String[] valueStrs = value.split(",");
					StringBuilder valuesb = new StringBuilder();
					for(int i=0;i<valueStrs.length;i++){
						valuesb.append("?,");
						param.add(valueStrs[i]);
					}
					String valueString = valuesb.toString();
					valueString = valueString.substring(0, valueString.lastIndexOf(","));
					sql.append(" AND "+column+" in (").append(valueString).append(")");
				}else{
					// 发布时间：从当前时间往前推 N 年/月/日
					String beginTime = "";
					String endTime = "";
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Timestamp currentTime = new Timestamp(System.currentTimeMillis());
					beginTime = formatter.format(currentTime);
					// The text before "-" must be an integer; "2-day" gives 2, and a value without
					// "-" throws.
					int num = Integer.parseInt(value.substring(0, value.indexOf("-")));
					Calendar cal = new GregorianCalendar(); 
					cal.setTime(currentTime);
					// The unit is year, month or day; any other unit shifts nothing, leaving a
					// range from now to now.
					if(value.contains("year")){
						int year = cal.get(Calendar.YEAR);
						year-=num;
						cal.set(Calendar.YEAR, year);
					}else if(value.contains("month")){
						int month = cal.get(Calendar.MONTH);
						month-=num;
						cal.set(Calendar.MONTH, month);
					}else if(value.contains("day")){
						int day = cal.get(Calendar.DATE);
						day-=num;
						cal.set(Calendar.DATE, day);
					}
					Date myDate = cal.getTime();
					endTime = formatter.format(myDate);
					// Bound as (start, now): "2-day" matches publication dates from two days ago
					// up to the current time.
					sql.append(" AND "+column+" BETWEEN ? AND ?");
					param.add(endTime);
					param.add(beginTime);
				}
			}
		}
		// The name is lowercased to match lower(r.plname).
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				// 通配符以默认的转义符 \ 转义
				namelike = "%" + DBSql.convertLike(name) + "%";
			} else {
				namelike = "%" + name.toLowerCase() + "%";
			}
			sql.append(" AND lower(r.plname) LIKE ?");
			param.add(namelike.toLowerCase());
		}
		// 排序只取查询中的列（可带 ASC/DESC），其余按默认排序
		String orderColumns = order == null ? null : portalSearchOrder(order);
		if(orderColumns!=null&&!"".equals(orderColumns)){
			sql.append(" ORDER BY " + orderColumns);
		}else{
			sql.append(" ORDER BY plorderindex");
		}
		
		List<String> list;
		// With no bound values the query runs without an argument array.
		if(param.isEmpty()){
			list = DBSql.query(sql.toString(), new RowMapper<String>(){
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
					return rs.getString(1);
				}
			});
		}else{
			list = DBSql.query(sql.toString(), new RowMapper<String>(){
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
					return rs.getString(1);
				}
			},param.toArray());
		}
		// The HashSet keeps the first occurrence of each ID and preserves the sorted order.
		Set set = new HashSet();
		List newList = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (set.add(element)) //如果首次添加取值
				newList.add(element);
		}
		list.clear();
		list.addAll(newList);
		return list;
	}
	
	/**
	 * 门户检索的过滤键或排序列（不区分大小写，可带表别名 r. 或 p.）对应查询中的列，不是这些列时返回 null
	 */
	private static String portalSearchColumn(String name) {
		// Trims, lowercases and drops one r. or p. prefix: "R.PLRD" gives "r.plrd", and "p.id"
		// gives "r.id" because the ID column belongs to the repository alias.
		String column = name.trim().toLowerCase().replaceFirst("^[rp]\\.", "");
		if ("id".equals(column) || "plrd".equals(column) || "plrp".equals(column) || "plorderindex".equals(column)) {
			return "r." + column;
		}
		return "publishdate".equals(column) ? "p." + column : null;
	}

	/**
	 * 门户检索的排序：以逗号分隔的列，每列可带 ASC/DESC，如 "publishdate desc, plorderindex"；有一项不是查询中的列时返回 null
	 */
	private static String portalSearchOrder(String order) {
		// Example: "publishdate desc, plorderindex" gives "p.publishdate desc, r.plorderindex";
		// "plname" gives null and the caller falls back to plorderindex.
		StringBuilder sb = new StringBuilder();
		for (String item : order.split(",")) {
			String[] parts = item.trim().split("\\s+");
			String column = portalSearchColumn(parts[0]);
			// Each item must be one column with at most one direction word, ASC or DESC in any
			// case.
			if (column == null || parts.length > 2 || (parts.length == 2 && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1]))) {
				return null;
			}
			sb.append(sb.length() > 0 ? ", " : "").append(column).append(parts.length == 2 ? " " + parts[1] : "");
		}
		return sb.toString();
	}

	/**
	 * 获取数据库中plrd去重的值
	 * 
	 * @param roleId
	 * @return
	 */
	public List<Map<String,String>> searchRepositoryPlrdByPublisherPortal(String roleId){
		// Distinct departments with their relation text on rows the role's groups hold permissions
		// on, matched on the row ID rather than the version chain.
		String sql = "SELECT DISTINCT(PLRD), sr.RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_REPOSITORY r, APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE role, APP_ACT_COE_PAL_SHAPE_RLAT sr WHERE r.plrd <> '' AND r.plrd IS NOT NULL AND p.GROUPID = role.GROUPID AND p.RESOURCEID = r.id AND r.PLRD=sr.RELATIONSHAPEID AND role.roleid=?";
		return DBSql.query(sql, new RowMapper<Map<String,String>>(){

			@Override
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String,String> map = new HashMap<>();
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				return map;
			}
		}, roleId);
	}

	/**
	 * Splits a comma list and strips surrounding single quotes, undoing doubled quotes: "'a',
	 * 'b''c', d" gives [a, b'c, d]. An empty string gives one empty value.
	 */
	private static List<String> splitInValues(String values) {
		List<String> result = new ArrayList<>();
		for (String item : values.split(",")) {
			String value = item.trim();
			// Unquoted items are only trimmed.
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * Adds one placeholder and one bound value per item: "'x','y'" gives "?,?" and appends x and y
	 * to params. The call must sit where its placeholders fall in the SQL, since params is
	 * positional.
	 */
	private static String inPlaceholders(String values, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		for (String value : splitInValues(values)) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("?");
			params.add(value);
		}
		return sb.toString();
	}
	
	public List<Map<String,String>> searchRepositoryPlrpByPublisherPortal(final String roleId) {
		// The PLRP counterpart of searchRepositoryPlrdByPublisherPortal.
		String sql = "SELECT DISTINCT(PLRP), sr.RELATIONSHAPETEXT "
				+ "FROM APP_ACT_COE_PAL_REPOSITORY r, APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE role, APP_ACT_COE_PAL_SHAPE_RLAT sr "
				+ "WHERE r.plrp <> '' AND r.plrp IS NOT NULL "
				+ "AND p.GROUPID = role.GROUPID AND p.RESOURCEID = r.id AND r.PLRP=sr.RELATIONSHAPEID "
				+ "AND role.roleid = ?";
		
		return DBSql.query(sql,  new RowMapper<Map<String,String>>() {

			@Override
			public Map<String,String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String,String> map = new HashMap<String,String>();
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				return map;
			}
		}, new Object[] { roleId });
	}
	
	/**
	 * Like deleteReleationDataByWsId but also deletes the repository rows, without touching
	 * attribute, removal, backup or cache data. Returns false on SQLException;
	 * AWSDataAccessException is rethrown after rollback.
	 */
	public boolean deleteRepositorysByWsId(String wsId) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			conn.setAutoCommit(false);
			
			Object[] params = { wsId };
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_COPY
			 */
			String deleteShapeCopySql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_COPY WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeCopySql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_PASTE
			 */
			String deleteShapePasteSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapePasteSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_RLAT
			 */
			String deleteShapeRelationSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeRelationSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_UPFILE
			 */
			String deleteUpfileSql = "DELETE FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteUpfileSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_PROP
			 */
			String deleteRepositoryPropertySql = "DELETE FROM APP_ACT_COE_PAL_PROP WHERE PLID IN (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteRepositoryPropertySql, params);
			
			/**
			 * 删除APP_ACT_COE_PROP
			 */
			String deletePropertySql = "DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT CONCAT(id, '_attr') AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('mark_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('link_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('link_app_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('use_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			if (AWSServerConf.getDatabaseProvider().equals("sqlserver")) {
				deletePropertySql = "DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT id+'_attr' AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'mark_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'link_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'link_app_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'use_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			}
			DBSql.update(conn, deletePropertySql, new Object[] {wsId, wsId, wsId, wsId, wsId});
			
			/**
			 * 删除APP_ACT_COE_PAL_CORRELATE
			 */
			String deleteCorrelateSql = "DELETE FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=?";
			DBSql.update(conn, deleteCorrelateSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SPCL_PROP
			 */
			String specialPropertySql = "DELETE FROM APP_ACT_COE_PAL_SPCL_PROP WHERE WSID=?";
			DBSql.update(conn, specialPropertySql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_REPOSITORY
			 */
			String deleteRepositorySql = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?";
			// Repository rows go last, because every earlier subquery selects repository IDs of
			// the workspace.
			DBSql.update(conn, deleteRepositorySql, params);
			
		} catch (AWSDataAccessException e) {
			// DBSql 执行失败时抛出的是运行时异常：同样先回滚，异常照旧交给调用方
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag = false;
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	/**
	 * Removes attribute, shape-attribute and shape-config rows of the workspace in one
	 * transaction, committed when auto-commit is restored.
	 */
	public boolean deleteFileShapeAttrByWsId(String wsId) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			conn.setAutoCommit(false);
			
			Object[] params = { wsId };
			
			/**
			 * 删除APP_ACT_COE_PAL_ATTR
			 */
			String deleteFileAttrSql = "DELETE FROM APP_ACT_COE_PAL_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteFileAttrSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_ATTR
			 */
			String deleteShapeAttrSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteShapeAttrSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_CONFIG
			 */
			String deleteShapeConfigSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_CONFIG WHERE WSID=?";
			DBSql.update(conn, deleteShapeConfigSql, params);
			
		} catch (AWSDataAccessException e) {
			// DBSql 执行失败时抛出的是运行时异常：同样先回滚，异常照旧交给调用方
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag = false;
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	/**
	 * Deletes only the repository rows of the workspace; dependent tables are left for the other
	 * clean-up methods.
	 */
	public boolean deleteRepositorysModelByWsId(String wsId) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			conn.setAutoCommit(false);
		
			Object[] params = { wsId };
			String deleteRepositorySql = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?";
			DBSql.update(conn, deleteRepositorySql, params);
			
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag = false;
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	/**
	 * Finds shape relations between models of the workspace, returning both model IDs and both
	 * shape ends. versionType "isuse" requires both models to be used, any other value both to be
	 * published; versionType must not be null.
	 */
	public List<Map<String, String>> searchModelsByRelation(String name, String wsId, String modelMethodId, final String relationMethodId, String versionType) {
		List<Object> params = new ArrayList<>();
		params.add(wsId);
		params.add(wsId);
		// A relation counts in either stored direction: pal1 may be the file or the related file.
		StringBuilder sql = new StringBuilder("SELECT pal1.ID AS modelId, pal2.ID AS relationId, r.FILEID, r.RELATIONFILEID, r.SHAPEID, r.RELATIONSHAPEID, r.SHAPETEXT, r.RELATIONSHAPETEXT "
				+ "FROM APP_ACT_COE_PAL_REPOSITORY pal1, APP_ACT_COE_PAL_REPOSITORY pal2, APP_ACT_COE_PAL_SHAPE_RLAT r")
				.append(" WHERE pal1.WSID=? AND pal2.WSID=? AND pal2.PLMETHODID IN ("+inPlaceholders(relationMethodId, params)+") AND (pal1.ID = r.FILEID AND pal2.ID=r.RELATIONFILEID OR pal1.ID = r.RELATIONFILEID AND pal2.ID=r.FILEID)");
		
		if (name != null && !"".equals(name)) {
			String namelike = "";
			name = name.toLowerCase();
			if (StringUtil.containSpecialChar(name)) {							
				namelike = "?" + (AWSServerConf.isMySQL()? "ESCAPE '\\\\'":" ESCAPE '\\'");
				params.add("%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			
			sql.append(" AND LOWER(pal1.PLNAME) LIKE ").append(namelike);
		}
		
		// Bound values so far: wsId twice, the relation methods, then the optional name pattern;
		// the model methods follow below.
		if ("isuse".equals(versionType.toLowerCase())) {
			sql.append(" AND pal1.ISUSE=1 AND pal2.ISUSE=1 ");
		} else {
			sql.append(" AND pal1.ISPUBLISH=1 AND pal2.ISPUBLISH=1");
		}
		
		// Placeholders for the model methods are added last, matching their position at the end of
		// the SQL.
		if (modelMethodId != null && !"".equals(modelMethodId)) {
			sql.append(" AND pal1.PLMETHODID IN ("+inPlaceholders(modelMethodId, params)+")");
		}
		
		// Column positions 1 to 8 follow the select list above.
		return DBSql.query(sql.toString(), new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String,String> result = new HashMap<>();
				result.put("modelId", rs.getString(1));
				result.put("relationModelId", rs.getString(2));
				result.put("fileId", rs.getString(3));
				result.put("relationFileId", rs.getString(4));
				result.put("shapeId", rs.getString(5));
				result.put("relationShapeId", rs.getString(6));
				result.put("shapeText", rs.getString(7));
				result.put("relationShapeText", rs.getString(8));
				return result;
			}
		}, params.toArray());
	}
	
	/**
	 * Single-table version of searchModelsByRelation with the same name, status and method
	 * filters.
	 */
	public List<PALRepositoryModel> searchModelsByRelation(String name, String wsId, String modelMethodId, String versionType) {
		List<Object> params = new ArrayList<>();
		params.add(wsId);
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE WSID = ?");
		
		if (name != null && !"".equals(name)) {
			String namelike = "";
			name = name.toLowerCase();
			if (StringUtil.containSpecialChar(name)) {							
				namelike = "?" + (AWSServerConf.isMySQL()? "ESCAPE '\\\\'":" ESCAPE '\\'");
				params.add("%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			
			sql.append(" AND LOWER(PLNAME) LIKE ").append(namelike);
		}
		
		// versionType is lowercased, so it must not be null.
		if ("isuse".equals(versionType.toLowerCase())) {
			sql.append(" AND ISUSE=1");
		} else {
			sql.append(" AND ISPUBLISH=1");
		}
		
		if (modelMethodId != null && !"".equals(modelMethodId)) {
			sql.append(" AND PLMETHODID IN ("+inPlaceholders(modelMethodId, params)+")");
		}
		
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 获取某组织下面的模型
	 */
	public List<PALRepositoryModel> getRootPALRepositoryModelsByDeptId(String deptIds, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
		// Returns rows whose duty department is in deptIds, filtered by workspace (or the
		// DEFAULT_WSID property), method, category and status flags.
		Map<String,Object> params = new HashMap<>();
		StringBuilder deptSb = new StringBuilder(" AND PLDUTYDEPT in (");
		List<String> deptIdList = splitInValues(deptIds);
		for (int i = 0; i < deptIdList.size(); i++) {
			if (i > 0) {
				deptSb.append(",");
			}
			// Keys run DEPTID00000, DEPTID00001, ...; zero padding gives every key the same
			// length, so no key is a prefix of another.
			String key = String.format("DEPTID%05d", i);
			deptSb.append(":").append(key);
			params.put(key, deptIdList.get(i));
		}
		deptSb.append(")");
		String deptSql = deptSb.toString();
		
		String wsIdSql = "";
		// An empty workspace falls back to the DEFAULT_WSID property; when both are empty no
		// workspace filter is added.
		if (UtilString.isEmpty(wsId)) {
		  String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		  if (!UtilString.isEmpty(defaultWsId)) {
			 wsId = defaultWsId;
		  }
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			params.put("WSID", wsId);	
		}
		
		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			params.put("METHODID", methodId);	
		}

		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			params.put("CATEGORY", category);	
		}

		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		}
		
		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		} 
			
		// "1=1" lets every optional fragment start with " AND".
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1 "+useSql+publishSql + wsIdSql +deptSql+ methodIdSql + categorySql +" ORDER BY PLLEVEL, PLORDERINDEX";
		
		return  DBSql.query(sql, params, new PALRespositoryModelMapper());
	}
	
	/**
	 * 获取某组织下面的所有模型
	 */
	public List<PALRepositoryModel> getAllPALRepositoryModelsByDeptId(String deptIds, String wsId, String methodId, String category,boolean isUsed, boolean isPublish) {
		// Like getRootPALRepositoryModelsByDeptId, but long department lists are split into
		// several IN lists joined by OR.
		Map<String,Object> params = new HashMap<>();
		String deptSql = "";
		StringBuffer sb = new StringBuffer();
		List<String> listStr = splitInValues(deptIds);
		int len = listStr.size();
		// 部门ID过多时拆分为多个IN子句，整体用括号包住以免OR影响其他条件
		for (int i = 0; i < len; i++) {
			if(i == 0) {
				sb.append(" AND (PLDUTYDEPT IN (");
			}
			String key = String.format("DEPTID%05d", i);
			sb.append(":").append(key);
			params.put(key, listStr.get(i));
			// Lists close after index 900 and every 900 thereafter. For 2000 IDs the lists hold
			// indexes 0–900, 901–1800 and 1801–1999, i.e. 901, 900 and 199 entries.
			if (i >= 900 && i < len-1 ) {
				if(i % 900 == 0){
					sb.append(") OR PLDUTYDEPT IN (");
				} else {
					sb.append(",");
				}
			} else if (i < len-1) {
				sb.append(",");
			}
			// The last ID closes both the current IN list and the bracket around the OR group.
			if (i == len-1) {
				sb.append("))");
			}
		}
		deptSql = sb.toString();
		
		String wsIdSql = "";
		if (UtilString.isEmpty(wsId)) {
		  String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		  if (!UtilString.isEmpty(defaultWsId)) {
			 wsId = defaultWsId;
		  }
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			params.put("WSID", wsId);	
		}
		
		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			params.put("METHODID", methodId);	
		}
		
		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			params.put("CATEGORY", category);	
		}
		
		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		} 
		
		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		} 
			
		// "1=1" lets every optional fragment start with " AND".
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1"+useSql+publishSql + wsIdSql +deptSql+ methodIdSql + categorySql +" ORDER BY PLLEVEL,PLORDERINDEX";
		return  DBSql.query(sql, params, new PALRespositoryModelMapper());
	}

	/**
	 * 根据条件查询流程
	 * 
	 * @param wsId
	 *            工作区Id
	 * @param plName
	 *            流程名称
	 * @param plNo
	 *            流程编号
	 * @param pid
	 *            父流程Id
	 * @param bottomLevel
	 *            是否底层级
	 * @param plInput
	 *            输入对象
	 * @param plOutput
	 *            输出对象
	 * @param execType
	 *            执行类型
	 * @param methodId
	 *            建模方法ID
	 * @param isUsed
	 *            设计成果是否启用
	 * @param dutyDept
	 *            责任部门
	 * @param dutyPerson
	 *            责任人
	 * @param plLevel
	 *            流程层级
	 * @param paramMap
	 *            自定义检索项
	 * @param order
	 *            排序
	 */
	public List<PALRepositoryModel> searchRepositoryList(String wsId, String plName, String plNo, String pid,
			int bottomLevel, String plDesc, String plRd, String plRp, String pm, String plInput, String plOutput,
			int execType, String color, String category, String methodId, boolean isUsed, boolean isPublish,
			String dutyDept, String dutyPerson, int plLevel, JSONArray paramMap, String order) {
		// Builds an AND search from every non-empty argument; -1 turns off the integer filters.
		// Custom properties add an ID IN (...) subquery over APP_ACT_COE_PAL_PROP.
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE 1=1");
		Map<String, Object> params = new HashMap<String, Object>();

		if (!UtilString.isEmpty(wsId)) {
			sql.append(" AND WSID=:WSID");
			params.put("WSID", wsId);
		}
		if (!UtilString.isEmpty(plName)) {
			String namelike = "";
			// Both branches bind the same key; only the wildcard escaping differs.
			if (StringUtil.containSpecialChar(plName)) {
				// 通配符以默认的转义符 \ 转义
				namelike = ":PLNAME";
				params.put("PLNAME", "%" + DBSql.convertLike(plName) + "%");
			} else {
				namelike = ":PLNAME";
				params.put("PLNAME", "%" + plName + "%");
			}
			sql.append(" AND PLNAME like ").append(namelike);
		}
		if (!UtilString.isEmpty(plNo)) {
			sql.append(" AND PLNO=:PLNO");
			params.put("PLNO", plNo);
		}
		if (!UtilString.isEmpty(pid)) {
			sql.append(" AND PLPARENTID=:PID");
			params.put("PID", pid);
		}
		// bottomLevel, execType and plLevel use -1 for "no filter"; any other value is matched
		// exactly.
		if (bottomLevel != -1) {
			sql.append(" AND PLISBOTTOMLEVEL=:BOTTOMLEVEL");
			params.put("BOTTOMLEVEL", bottomLevel);
		}
		if (!UtilString.isEmpty(plDesc)) { // 注意这个参数为流程描述
			sql.append(" AND PLDESC LIKE :PLDESC"); // 注意这个参数为流程描述
			params.put("PLDESC", "%" + plDesc + "%"); // 注意这个参数为流程描述
		}
		if (!UtilString.isEmpty(plRd)) {
			sql.append(" AND PLRD=:PLRD");
			params.put("PLRD", plRd);
		}
		if (!UtilString.isEmpty(plRp)) {
			sql.append(" AND PLRP=:PLRP");
			params.put("PLRP", plRp);
		}
		if (!UtilString.isEmpty(pm)) {
			sql.append(" AND PM=:PM");
			params.put("PM", pm);
		}
		if (!UtilString.isEmpty(plInput)) {
			sql.append(" AND PLINPUT LIKE :PLINPUT");
			params.put("PLINPUT", "%" + plInput + "%");
		}
		if (!UtilString.isEmpty(plOutput)) {
			sql.append(" AND PLOUTPUT LIKE :PLOUTPUT");
			params.put("PLOUTPUT", "%" + plOutput + "%");
		}
		if (execType != -1) {
			sql.append(" AND PLEXECTYPE=:PLEXECTYPE");
			params.put("PLEXECTYPE", execType);
		}
		if (!UtilString.isEmpty(color)) {
			sql.append(" AND PLCOLOR=:PLCOLOR");
			params.put("PLCOLOR", color);
		}
		if (!UtilString.isEmpty(category)) {
			sql.append(" AND PLCATEGORY=:PLCATEGORY");
			params.put("PLCATEGORY", category);
		}
		if (!UtilString.isEmpty(methodId)) {
			sql.append(" AND PLMETHODID=:PLMETHODID");
			params.put("PLMETHODID", methodId);
		}
		if (isUsed) {
			sql.append(" AND ISUSE=1");
		}
		if (isPublish) {
			sql.append(" AND ISPUBLISH=1");
		}

		if (!UtilString.isEmpty(dutyDept)) {
			sql.append(" AND PLDUTYDEPT=:PLDUTYDEPT");
			params.put("PLDUTYDEPT", dutyDept);
		}
		if (!UtilString.isEmpty(dutyPerson)) {
			sql.append(" AND PLDUTYPERSON=:PLDUTYPERSON");
			params.put("PLDUTYPERSON", dutyPerson);
		}
		if (plLevel != -1) {
			sql.append(" AND PLLEVEL=:PLLEVEL");
			params.put("PLLEVEL", plLevel);
		}
		// Each property entry gets its own alias p0, p1, ... and its own parameters PROPKEYi and
		// PROPVALUEi.
		if (paramMap != null && paramMap.size() > 0) {
			boolean flag = false;
			StringBuilder tables = new StringBuilder();
			StringBuilder wheres = new StringBuilder();
			for (int i = 0; i < paramMap.size(); i++) {
				JSONObject param = paramMap.getJSONObject(i);
				if (flag) {
					tables.append(" , ");
					wheres.append(" AND ");
				} else {
					flag = true;
					wheres.append(" WHERE ");
				}
				tables.append(" APP_ACT_COE_PAL_PROP p" + i);
				String key = param.getString("key");
				String value = param.getString("value");
				// 值带比较符（如 ='内部'）：比较符取自固定的几种，引号中的值作为参数传入；不带比较符的值按等于比较
				Matcher valueMatcher = PROP_VALUE_PATTERN.matcher(value == null ? "" : value);
				boolean withOperator = valueMatcher.matches();
				wheres.append("p" + i + ".PROPERTYID=:PROPKEY" + i + " AND p" + i + ".PROPERTYVALUE"
						+ (withOperator ? " " + valueMatcher.group(1) + " " : "=") + ":PROPVALUE" + i);
				params.put("PROPKEY" + i, key);
				// Example: value "<>'x'" gives "p0.PROPERTYVALUE <> :PROPVALUE0" bound to "x";
				// value "abc" gives "=:PROPVALUE0" bound to "abc".
				params.put("PROPVALUE" + i, withOperator ? valueMatcher.group(2).replace("''", "'") : value);
			}
			// The subquery returns p0's PLID, so the first property entry decides which IDs match.
			sql.append(" AND ID IN (SELECT p0.PLID FROM ").append(tables).append(wheres).append(" )");
		}
		// 排序只取列名（可带 ASC/DESC），其余不排序
		if (!UtilString.isEmpty(order) && ORDER_PATTERN.matcher(order).matches()) {
			// An order failing ORDER_PATTERN leaves the result unordered.
			sql.append(" ORDER BY ").append(order);
		}
		return DBSql.query(sql.toString(), params, new PALRespositoryModelMapper());
	}

	/**
	 * 为流程树提供使用的接口
	 * 
	 * @param palName
	 *            ，允许为 NULL
	 */
	public List<PALRepositoryModel> searchRepositoryListForProcessTree(String wsId, String methodId, String category,
			boolean isUse, boolean isPublish, String deptIds, String palName) {
		// Filters for the process tree; an empty workspace falls back to DEFAULT_WSID, and rows
		// are ordered by level and then order index.
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE 1=1");
		Map<String, Object> paraMap = new HashMap<String, Object>(); // 用于 SQL 中的 变量使用

		// wsId，如果其为空则查询 平台配置中的 默认工作区
		if (UtilString.isEmpty(wsId)) {
			String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if (!UtilString.isEmpty(defaultWsId)) {
				wsId = defaultWsId;
			}
		}
		if (!UtilString.isEmpty(wsId)) {
			sql.append(" AND WSID = :WSID");
			paraMap.put("WSID", wsId);
		}
		if (!UtilString.isEmpty(methodId)) {
			sql.append(" AND PLMETHODID = :METHODID ");
			paraMap.put("METHODID", methodId);
		}
		if (!UtilString.isEmpty(category)) {
			sql.append(" AND PLCATEGORY = :CATEGORY ");
			paraMap.put("CATEGORY", category);
		}
		if (isUse) {
			sql.append(" AND ISUSE=1 ");
		}
		if (isPublish) {
			sql.append(" AND ISPUBLISH=1 ");
		}
		// Example: "'d1','d2'" adds " AND PLDUTYDEPT IN (:DEPTID00000,:DEPTID00001)" bound to d1
		// and d2.
		if (!UtilString.isEmpty(deptIds)) {
			// 部门ID作为参数传入
			sql.append(" AND PLDUTYDEPT IN (");
			List<String> deptIdList = splitInValues(deptIds);
			for (int i = 0; i < deptIdList.size(); i++) {
				String key = String.format("DEPTID%05d", i);
				sql.append(i > 0 ? "," : "").append(":").append(key);
				paraMap.put(key, deptIdList.get(i));
			}
			sql.append(")");
		}
		// palName is bound with surrounding wildcards and no escaping, so % and _ inside it act as
		// wildcards.
		if (!UtilString.isEmpty(palName)) {
			sql.append(" AND PLNAME LIKE :PALNAME  ");
			paraMap.put("PALNAME", "%" + palName + "%");
		}
		sql.append(" ORDER BY PLLEVEL,PLORDERINDEX ");

		return DBSql.query(sql.toString(), paraMap, new PALRespositoryModelMapper());
	}

	/**
	 * 指定某个部门，查询该部门相关指定层级的信息（只包含被指定层级的信息，以便于统计使用）
	 * 
	 * @param deptId
	 *            指定部门，允许传入多个部门以英文逗号分隔 ","
	 * @param wsId
	 *            工作区，允许为NULL或"" ，系统中配置的默认工作区将被作为查询条件
	 * @param methodId
	 *            设计方法，允许为 NULL 或 ""
	 * @param category
	 *            允许为 NULL 或""，系统将根据 category 的值决定是否需要追加该查询条件
	 * @param isUsed
	 *            true: 只包括启用的流程
	 * @param isPublish
	 *            true: 只包括已发布的流程
	 * @param level
	 *            ，层级
	 */
	public List<PALRepositoryModel> getSpecityLevelByDeptId(String deptId, String wsId, String methodId, String category,
			boolean isUsed, boolean isPublish, int level) {
		// Same department chunking as getAllPALRepositoryModelsByDeptId, with an optional exact
		// level.
		Map<String, Object> paraMap = new HashMap<String, Object>(); // 用于 SQL 中的 变量使用
		String deptSql = "";

		// 此方法可解决多个或单个 deptId 过长的情况，部门ID作为参数传入，拆分出的多个IN子句整体用括号包住以免OR影响其他条件
		StringBuffer sb = new StringBuffer();
		List<String> listStr = splitInValues(deptId);
		int len = listStr.size();
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				sb.append(" AND (PLDUTYDEPT IN (");
			}
			String key = String.format("DEPTID%05d", i);
			sb.append(":").append(key);
			paraMap.put(key, listStr.get(i));
			if (i >= 900 && i < len - 1) {
				if (i % 900 == 0) {
					sb.append(") OR PLDUTYDEPT IN (");
				} else {
					sb.append(",");
				}
			} else {
				if (i < len - 1) {
					sb.append(",");
				}
			}
			if (i == len - 1) {
				sb.append("))");
			}
		}
		deptSql = sb.toString();

		String wsIdSql = "";
		// wsId，如果其为空则查询 平台配置中的 默认工作区
		if (UtilString.isEmpty(wsId)) {
			String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if (!UtilString.isEmpty(defaultWsId)) {
				wsId = defaultWsId;
			}
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			paraMap.put("WSID", wsId);
		}

		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			paraMap.put("METHODID", methodId);
		}
		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			paraMap.put("CATEGORY", category);
		}

		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		}

		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		}

		String levelSql = "";
		// Level 0 or below adds no level filter.
		if (level > 0) {
			levelSql = " AND PLLEVEL = :PLLEVEL";
			paraMap.put("PLLEVEL", level);
		}

		// Ordered by level only, so rows within one level have no stated order.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1 " + useSql + publishSql + wsIdSql + deptSql
				+ methodIdSql + categorySql + levelSql + " ORDER BY PLLEVEL ASC";
		return DBSql.query(sql, paraMap, new PALRespositoryModelMapper());
	}

	/**
	 * 根据条件模糊搜索流程
	 */
	public List<PALRepositoryModel> searchByBlur(String wsId, String plName, String plNo, String pid, int bottomLevel,
			String plDesc, String plRd, String plRp, String pm, String plInput, String plOutput, int execType,
			String color, String category, String methodId, boolean isUsed, boolean isPublish, String dutyDept,
			String dutyPerson, int plLevel, JSONArray paramMap, String order) {

		// Like searchRepositoryList, but the text criteria inside the brackets are joined by OR,
		// so a row matching any one of them is returned; status, duty, level and property filters
		// still apply with AND.
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE 1=1");
		Map<String, Object> params = new HashMap<String, Object>();

		if (!UtilString.isEmpty(wsId)) {
			sql.append(" AND WSID=:WSID");
			params.put("WSID", wsId);
		}

		// 括号内各检索项以 OR 相接：以恒假的 1=0 开头，首项为空时不留多余的 OR，没有检索项时查不到流程
		sql.append(" AND (1=0");

		if (!UtilString.isEmpty(plName)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(plName)) {
				// 通配符以默认的转义符 \ 转义
				namelike = ":PLNAME";
				params.put("PLNAME", "%" + DBSql.convertLike(plName) + "%");
			} else {
				namelike = ":PLNAME";
				params.put("PLNAME", "%" + plName + "%");
			}
			sql.append(" OR PLNAME like ").append(namelike);
		}

		if (!UtilString.isEmpty(plNo)) {
			sql.append(" OR PLNO LIKE :PLNO");
			params.put("PLNO", "%" + plNo + "%");
		}
		if (!UtilString.isEmpty(plDesc)) { // 注意这个参数为流程描述
			sql.append(" OR PLDESC LIKE :PLDESC"); // 注意这个参数为流程描述
			params.put("PLDESC", "%" + plDesc + "%"); // 注意这个参数为流程描述
		}
		if (!UtilString.isEmpty(pm)) {

			// A milestone given as one of the seven stage names becomes its stored code "0" to
			// "6"; any other value is compared as given.
			if (pm.equals("规划")) {
				pm = "0";
			} else if (pm.equals("梳理")) {
				pm = "1";
			} else if (pm.equals("设计")) {
				pm = "2";
			} else if (pm.equals("实施")) {
				pm = "3";
			} else if (pm.equals("测试")) {
				pm = "4";
			} else if (pm.equals("运行")) {
				pm = "5";
			} else if (pm.equals("暂停")) {
				pm = "6";
			}

			sql.append(" OR PM=:PM");
			params.put("PM", pm);
		}
		if (!UtilString.isEmpty(plInput)) {
			sql.append(" OR PLINPUT LIKE :PLINPUT");
			params.put("PLINPUT", "%" + plInput + "%");
		}
		if (!UtilString.isEmpty(plOutput)) {
			sql.append(" OR PLOUTPUT LIKE :PLOUTPUT");
			params.put("PLOUTPUT", "%" + plOutput + "%");
		}
		if (execType != -1) {
			sql.append(" AND PLEXECTYPE=:PLEXECTYPE");
			params.put("PLEXECTYPE", execType);
		}
		if (!UtilString.isEmpty(color)) {
			sql.append(" AND PLCOLOR=:PLCOLOR");
			params.put("PLCOLOR", color);
		}
		if (!UtilString.isEmpty(category)) {
			sql.append(" OR PLCATEGORY=:PLCATEGORY");
			params.put("PLCATEGORY", category);
		}
		
		if (!UtilString.isEmpty(methodId)) {
			
			// A method given by its display label becomes its method ID; the checks run in order
			// and the first label contained in the text decides.
			if (methodId.indexOf("价值链图") > -1) {
				methodId = "process.evc";
			}
			else if(methodId.indexOf("流程图") > -1){
				methodId = "process.flowchart";
			}
			else if(methodId.indexOf("事件驱动的过程链图") > -1){
				methodId = "process.epc";
			}
			else if(methodId.indexOf("BPMN流程图") > -1){
				methodId = "process.bpmn2";
			}
			sql.append(" OR PLMETHODID=:PLMETHODID");
			params.put("PLMETHODID", methodId);
		}

		// Closes the OR group opened by "(1=0".
		sql.append(" )");

		if (isUsed) {
			sql.append(" AND ISUSE=1");
		}
		if (isPublish) {
			sql.append(" AND ISPUBLISH=1");
		}
		if (!UtilString.isEmpty(dutyDept)) {
			sql.append(" AND PLDUTYDEPT=:PLDUTYDEPT");
			params.put("PLDUTYDEPT", dutyDept);
		}
		if (!UtilString.isEmpty(dutyPerson)) {
			sql.append(" AND PLDUTYPERSON=:PLDUTYPERSON");
			params.put("PLDUTYPERSON", dutyPerson);
		}
		if (plLevel != -1) {
			sql.append(" AND PLLEVEL=:PLLEVEL");
			params.put("PLLEVEL", plLevel);
		}
		if (paramMap != null && paramMap.size() > 0) {
			boolean flag = false;
			StringBuilder tables = new StringBuilder();
			StringBuilder wheres = new StringBuilder();
			for (int i = 0; i < paramMap.size(); i++) {
				JSONObject param = paramMap.getJSONObject(i);
				if (flag) {
					tables.append(" , ");
					wheres.append(" AND ");
				} else {
					flag = true;
					wheres.append(" WHERE ");
				}
				tables.append(" APP_ACT_COE_PAL_PROP p" + i);
				String key = param.getString("key");
				String value = param.getString("value");
				// 值带比较符（如 ='内部'）：比较符取自固定的几种，引号中的值作为参数传入；不带比较符的值按等于比较
				Matcher valueMatcher = PROP_VALUE_PATTERN.matcher(value == null ? "" : value);
				boolean withOperator = valueMatcher.matches();
				wheres.append("p" + i + ".PROPERTYID=:PROPKEY" + i + " AND p" + i + ".PROPERTYVALUE"
						+ (withOperator ? " " + valueMatcher.group(1) + " " : "=") + ":PROPVALUE" + i);
				params.put("PROPKEY" + i, key);
				params.put("PROPVALUE" + i, withOperator ? valueMatcher.group(2).replace("''", "'") : value);
			}
			sql.append(" AND ID IN (SELECT p0.PLID FROM ").append(tables).append(wheres).append(" )");
		}
		// 排序只取列名（可带 ASC/DESC），其余不排序
		if (!UtilString.isEmpty(order) && ORDER_PATTERN.matcher(order).matches()) {
			sql.append(" ORDER BY ").append(order);
		}
		return DBSql.query(sql.toString(), params, new PALRespositoryModelMapper());
	}

	/**
	 * 按层级查询流程
	 * 
	 * @param wsId
	 *            ：工作区ID，允许为 null 或 ""
	 * @param level
	 *            ：层级，大于 0 时追加该查询条件
	 * @param methodId
	 *            ：设计方法，允许为 null 或 ""，即为空的情况下不追加该 SQL 要求，即查询全部设计方法
	 * @param category
	 *            ：允许为 null 或 ""，即为空的情况下不追加该 SQL 要求，即查询全部类别
	 * @param isUsed
	 *            ： true 查询启用的流程
	 * @param isPublish
	 *            ： true 查询已发布的
	 */
	public List<PALRepositoryModel> getDoorPALRepositoryModels(String wsId, int level, String methodId, String category,
			boolean isUsed, boolean isPublish) {
		// Rows by level, method, category and status, with the DEFAULT_WSID fallback for an empty
		// workspace; level 0 or below adds no level filter.
		Map<String, Object> params = new HashMap<String, Object>();

		String wsIdSql = "";
		// wsId，如果其为空则查询 平台配置中的 默认工作区
		if (UtilString.isEmpty(wsId)) {
			String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if (!UtilString.isEmpty(defaultWsId)) {
				wsId = defaultWsId;
			}
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			params.put("WSID", wsId);
		}

		String levelSql = "";
		if (level > 0) {
			levelSql = " AND PLLEVEL = :LEVEL ";
			params.put("LEVEL", level);
		}

		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			params.put("METHODID", methodId);
		}
		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			params.put("CATEGORY", category);
		}

		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		}

		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		}

		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1 " + useSql + publishSql + wsIdSql
				+ methodIdSql + categorySql + levelSql + " ORDER BY PLLEVEL, PLORDERINDEX";
		return DBSql.query(sql, params, new PALRespositoryModelMapper());
	}

	/**
	 * 批量更新流程文件路径
	 * 
	 * @param map
	 *            存放键值对，Key为ID，VALUE为新的文件路径
	 */
	public boolean updateFilePath(Map<String, String> map) {
		boolean completeSuccess = false;// 任一记录修改成功即为true，否则为false
		// An empty map returns false without opening a connection.
		if (!map.isEmpty()) {
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				conn.setAutoCommit(false);
				String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set FILEPATH=? " + "  where ID=?";
				ps = conn.prepareStatement(sql);

				for (Map.Entry<String, String> entry : map.entrySet()) {
					ps.setString(1, entry.getValue());// 流程文件路径
					ps.setString(2, entry.getKey());// 流程ID
					ps.addBatch();
				}
				int[] results = ps.executeBatch();
				for (int i = 0; i < results.length; i++) {
					// -2 is Statement.SUCCESS_NO_INFO; one successful entry is enough to commit
					// the whole batch.
					if (results[i] >= 0 || results[i] == -2) {
						completeSuccess = true;
					}
				}
				// A commit leaves PALRepositoryCache as it was, so cached models keep their old
				// FILEPATH until refreshed elsewhere; the rollback branch reloads the cache.
				if (completeSuccess) {
					conn.commit();
				} else {
					conn.rollback();
					PALRepositoryCache.getCache().reload(true);
				}
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {
				DBSql.close(conn, ps, rset);
			}
		}

		return completeSuccess;

	}

	/**
	 * 更新 EXT 属性
	 * 
	 * @param uuid
	 */
	public int updateRepositoryExt(String uuid, String ext1, String ext2, String ext3, String ext4) {

		// Null EXT values are written as "" in both the table and the cache; the row must be
		// cached, since its cached instance is patched after success.
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);

		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set EXT1=?,EXT2=?,EXT3=?,EXT4=? WHERE ID=?";
		Object[] args = new Object[] { ext1 == null ? "" : ext1, ext2 == null ? "" : ext2, ext3 == null ? "" : ext3,
				ext4 == null ? "" : ext4, uuid };

		int r = DBSql.update(sql, args);
		if (r > 0) {
			plModel.setExt1(ext1 == null ? "" : ext1);
			plModel.setExt2(ext2 == null ? "" : ext2);
			plModel.setExt3(ext3 == null ? "" : ext3);
			plModel.setExt4(ext4 == null ? "" : ext4);
			PALRepositoryCache.getCache().put(uuid, plModel);
		}

		return r;
	}

	/**
	 * 更新 createUser、modifyUser、createDate、modifyDate
	 * 
	 * @param uuid
	 * @param createUser：如果为空则沿用原来不更新
	 * @param modifyUser：如果为空则沿用原来不更新
	 * @param createDate：如果为空则沿用原来不更新
	 * @param modifyDate：如果为空则沿用原来不更新
	 */
	public int updateRepositoryUserAndDate(String uuid, String createUser, String modifyUser, Timestamp createDate,
			Timestamp modifyDate) {
		// The fallback values come from the cached model, not the row, so the row must be cached
		// and the update writes back whatever the cache holds for the omitted fields.
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);

		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set CREATEUSER=?,MODIFYUSER=?,CREATEDATE=?,MODIFYDATE=? WHERE ID=?";

		if (UtilString.isEmpty(createUser)) {
			createUser = plModel.getCreateUser();
		}
		if (UtilString.isEmpty(modifyUser)) {
			modifyUser = plModel.getModifyUser();
		}
		if (createDate == null) {
			createDate = plModel.getCreateDate();
		}
		if (modifyDate == null) {
			modifyDate = plModel.getModifyDate();
		}

		Object[] args = new Object[] { createUser, modifyUser, createDate, modifyDate, uuid };

		int r = DBSql.update(sql, args);
		if (r > 0) {
			plModel.setCreateUser(createUser);
			plModel.setModifyUser(modifyUser);
			plModel.setCreateDate(createDate);
			plModel.setModifyDate(modifyDate);

			PALRepositoryCache.getCache().put(uuid, plModel);
		}

		return r;
	}
}
