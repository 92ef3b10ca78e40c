package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PALRepository extends DaoObject<PALRepositoryModel> {
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		public PALRepositoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			return PALRepository.this.record2Model(rs);
		}
	}

	/**
	 * Writes every column from the model and replaces the cache entry with this model on success.
	 * Null strings are stored as "", a null create or modify date becomes the current time, and a
	 * null security level is stored as -1. getSystemName() must not be null, since it is trimmed.
	 */
	public int update(PALRepositoryModel obj) {
		PALRepositoryModel model = (PALRepositoryModel) obj;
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
		// The order of this array must match the placeholders in the SQL exactly, ending with the
		// id for the WHERE clause; booleans for use, publish, stop and approval are stored as 1 or
		// 0.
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
		if (r > 0) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Updates only the status flags, ext fields and modifier. Returns -1 without touching the
	 * database when the id is empty or the row is not cached; on success the cached object is
	 * patched in place rather than replaced.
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
		return -1;
	}

	/**
	 * Runs caller-supplied SQL, then re-reads the row by uuid to refresh the cache, so the SQL
	 * must affect that row for the cache to stay consistent.
	 */
	public int updatePALRepository(String uuid, String sql) {
		int r = DBSql.update(sql);
		if (r > 0) {
			PALRepositoryModel model = (PALRepositoryModel) getInstance(uuid);
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Same column set as update() except SECURITYLEVEL, which this variant leaves untouched; runs
	 * on the caller's connection so it can join a transaction, and writes the cache before that
	 * transaction commits.
	 */
	public int updatePALRepositoryModel(PALRepositoryModel obj, Connection conn) {
		PALRepositoryModel model = (PALRepositoryModel) obj;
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
		int r = DBSql.update(conn, sql, args);
		if (r > 0) {
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	/**
	 * Applies all models in one transaction on a single connection; returns false if any update
	 * fails, in which case the whole batch is rolled back on AWSDataAccessException.
	 */
	public boolean updates(List<PALRepositoryModel> models) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			try {
				conn.setAutoCommit(false);
				for (PALRepositoryModel model : models) {
					updatePALRepositoryModel(model, conn);
				}
				conn.commit();
			} catch (AWSDataAccessException e) {
				flag = false;
				// The cache was already updated row by row inside updatePALRepositoryModel before
				// the failure, so it is reloaded to drop entries for rows the rollback undoes.
				PALRepositoryCache.getCache().reload();
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				PALRepositoryCache.getCache().reload();
				flag = false;
			}
		} finally {
			try {
				// Autocommit is restored before the pooled connection is released so later users
				// of it do not inherit manual-commit mode.
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn);
		}
		return flag;
	}

	/**
	 * Assumes the row is cached; the cached object is dereferenced after a successful update.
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
	 * Clears every lock held by the given user and records that user as modifier; because many
	 * rows may change, the whole cache is reloaded instead of patched.
	 */
	public int updateLockUserByLockUser(String lockUser) {
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set LOCKUSER='',MODIFYDATE=?,MODIFYUSER=? WHERE LOCKUSER=?";
		Object[] args = new Object[] { nowTime, lockUser, lockUser };
		int r = DBSql.update(sql, args);
		if (r > 0) {
			PALRepositoryCache.getCache().reload();
		}
		return r;
	}

	/**
	 * Type "N" publishes the target; "C" publishes the target as a change and stops the source
	 * version; any other type stops the target. Every step is skipped for rows not found in the
	 * cache, and each update resets the approval flag.
	 */
	public void updatePublishStatusAndDate(String type, String targetId, String sourceId,
			Timestamp date) {
		String sql = null;
		PALRepositoryModelImpl repositoryModel = null;
		switch (type) {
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
		case "C":
			repositoryModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(targetId);
			// If the target is not cached, the source is left unstopped too.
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
	 * Any nonzero isApproval is cached as true, while the raw value is written to the database.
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
			repositoryModel.setApproval(true);
			if (isApproval == 0) {
				repositoryModel.setApproval(false);
			}
			PALRepositoryCache.getCache().put(targetId, repositoryModel);
		}
	}

	/**
	 * Returns only rows in use, in PLORDERINDEX order; pid must not be null.
	 */
	public List<PALRepositoryModel> getCoeProcessLevelByPid(String pid, String wsId) {
		String sql = "";
		// ids shorter than a UUID are matched directly; otherwise children of every version of the parent are returned
		if (pid.length() < 36) {
			sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID=? AND  WSID=? AND ISUSE=1 ORDER BY  PLORDERINDEX ASC";
		} else {
			// Resolves the parent to every row sharing its PLVERSIONID, so children attached to
			// any version of that parent are returned, not only those of the given id.
			sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in (select r1.ID from APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 where r2.ID=? and r1.PLVERSIONID = r2.PLVERSIONID) AND WSID=? AND ISUSE=1 ORDER BY PLORDERINDEX ASC";
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[] { pid, wsId });
	}

	/**
	 * Unlike getCoeProcessLevelByPid, includes rows not in use and matches only the exact parent
	 * id.
	 */
	public List<PALRepositoryModel> getCoeProcessLevelAllByPid(String pid, String wsId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  PLPARENTID=? AND  WSID=?  ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[] { pid, wsId });
	}

	/**
	 * Prefixes backslash, % and _ with a backslash so the name is matched literally inside LIKE;
	 * backslash itself is escaped first in the same pass, e.g. "a_b%" becomes "a\_b\%". Only valid
	 * together with an ESCAPE '\' clause.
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

	public List<PALRepositoryModel> getCoeProcessLevelByName(String name, String wsId,
			String methodId) {
		List<Object> params = new ArrayList<Object>();
		params.add(wsId);
		String namelike = "";
		// Names flagged by containSpecialChar go through escaping plus an ESCAPE clause; other
		// names are wrapped in % unchanged, so any wildcard they hold still acts as a wildcard.
		if (StringUtil.containSpecialChar(name)) {
			// MySQL string literals treat backslash as an escape, so the SQL text needs two
			// backslashes there to yield the single backslash that escapeLikeValue inserts; other
			// databases take one.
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
		// An empty or null methodId means no method filter.
		if ((methodId != null) && (!"".equals(methodId))) {
			sql.append(" and PLMETHODID = ? ");
			params.add(methodId);
		}
		sql.append(" ORDER BY  PLORDERINDEX ASC");
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	}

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
}
