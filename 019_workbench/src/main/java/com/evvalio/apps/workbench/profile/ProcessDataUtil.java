/*
 * Builds three lists of process definitions that a user can start: most used in the last three
 * months, recently started, and newest published. The first two read the user's rows from
 * WFC_PROCESS and limit the query to ten rows with SQLPagination. Each id is then resolved through
 * ProcessDefCache and checked for engine type, level, version status, mobile start and start
 * permission. The third takes its candidates from UserProfileUtils, keeps engine type 0 entries
 * that have a release time, and sorts them newest first. All three return a list, never null.
 */
package com.evvalio.apps.workbench.profile;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 流程常用获取
 * 
 * 
 */
public class ProcessDataUtil {

	/**
	 * 近期最常用模块, 以3个月为限
	 * 
	 * @param me
	 * @return
	 */
	public static List<ProcessDefinition> getProcessDataTheMostCommon(UserContext me, String startType) {
		// The window runs from three calendar months before now up to now, and both ends are
		// formatted to day precision with the yyyy-MM-dd pattern.
		Date dNow = new Date();
		Date dBefore = new Date();
		Calendar calendar = Calendar.getInstance(); // 得到日历
		calendar.setTime(dNow);// 把当前时间赋给日历
		calendar.add(Calendar.MONTH, -3); // 设置为前3月
		dBefore = calendar.getTime(); // 得到前3月的时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String defaultStartDate = sdf.format(dBefore);
		String defaultEndDate = sdf.format(dNow);
		// Grouping by PROCESSDEFID and ordering by its count puts the definitions this user
		// started most often first. Both time bounds are strict, so rows stamped exactly at either
		// formatted day boundary are left out.
		String sql = "SELECT PROCESSDEFID FROM WFC_PROCESS "
				+ " WHERE CREATEUSER=? AND "
				+ " CREATETIME<" + DBSql.getDBFunctionOfDate(defaultEndDate) + " AND "
				+ "CREATETIME>" + DBSql.getDBFunctionOfDate(defaultStartDate) + " GROUP BY PROCESSDEFID"
				+ " ORDER BY COUNT(PROCESSDEFID) DESC";
		// The ten-row limit is applied in SQL before the checks in mapRow run, so the rows that
		// pass can number fewer than ten.
		sql = SQLPagination.getPaginitionSQL(sql, 0, 10);

		List<ProcessDefinition> resourceList = DBSql.query(sql, new RowMapper<ProcessDefinition>() {
			@Override
			public ProcessDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
				String processDefId = rs.getString(1);
				// A definition id that the cache cannot resolve gives a null model, and the row is
				// then mapped to null.
				ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
				if (model != null) {
					//仅限引擎类型为0的流程
					if (model.getEngineType() == 0 && 
							//排除子流程流程
							model.getProcessLevelType() != 2) {
						//排除关停状态
						if (model.getVersionStatus() != -1) {
							//是否支持移动端启动
							boolean isMobile = true;
							// Only the exact value "pc" skips the mobile check; any other
							// startType, including null, requires isMobileStart to be true.
							if (!"pc".equals(startType)) {
								isMobile = model.isMobileStart();
							}
							// Permission is checked against the model's version id rather than the
							// definition id read from the row.
							if (SDK.getPermAPI().havingStartProcessPermission(me.getUID(), model.getVersionId()) && isMobile) {
								return model;
							}
						}
					}
				}
				return null;
			}
		}, me.getUID());
		// Guards against a null result from DBSql.query so callers can iterate without a null
		// check.
		if (resourceList == null) {
			resourceList = new ArrayList<ProcessDefinition>();
		}
		return resourceList;
	}

	/**
	 * 最近使用
	 * 
	 * @param me
	 * @return
	 */
	public static List<ProcessDefinition> getProcessDataRecently(UserContext me, String startType) {
		// DISTINCT covers the pair of id and CREATETIME, so one definition started at different
		// times can appear more than once among the ten rows.
		String sql = "SELECT DISTINCT PROCESSDEFID,CREATETIME FROM WFC_PROCESS " + " WHERE CREATEUSER=?"
				+ " ORDER BY CREATETIME DESC";
		sql = SQLPagination.getPaginitionSQL(sql, 0, 10);
		List<ProcessDefinition> resourceList = DBSql.query(sql, new RowMapper<ProcessDefinition>() {
			@Override
			public ProcessDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
				String processDefId = rs.getString(1);
				ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);

				if (model != null) {
					//仅限引擎类型为0的流程
					if (model.getEngineType() == 0 &&
							//排除子流程流程
							model.getProcessLevelType() != 2) {
						//排除关停状态
						if (model.getVersionStatus() != -1) {
							//是否支持移动端启动
							boolean isMobile = true;
							if (!"pc".equals(startType)) {
								isMobile = model.isMobileStart();
							}
							if (SDK.getPermAPI().havingStartProcessPermission(me.getUID(), model.getVersionId()) && isMobile) {
								return model;
							}
						}
					}
				}
				return null;
			}
		}, me.getUID());

		if (resourceList == null) {
			resourceList = new ArrayList<ProcessDefinition>();
		}
		return resourceList;
	}

	/**
	 * 最新发布
	 * 
	 * @param me
	 * @return
	 */
	public static List<ProcessDefinition> getProcessDataNewPublish(UserContext me, String startType) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();

		List<List<ProcessDefinition>> processDefList = UserProfileUtils.getProcessDefList();

		// Candidate definitions come from UserProfileUtils for this user and startType. The
		// filtering below adds only the engine type and release time rules.
		List<ProcessDefinition> havingStartProcessDefList = UserProfileUtils.getHavingStartProcessDefList(me,startType,
				processDefList);

		if (havingStartProcessDefList != null && havingStartProcessDefList.size() > 0) {
			for (int i = 0; i < havingStartProcessDefList.size(); i++) {
				ProcessDefinition model = havingStartProcessDefList.get(i);
				// Null entries are skipped, and a release time is required because the comparator
				// below calls getTime on it.
				if (model != null) {
					//仅限引擎类型为0的流程
					if (model.getEngineType() == 0 &&
							//存在发布时间
							model.getReleaseTime() != null) {
						list.add(model);
					}
				}
			}
			if (list != null && list.size() > 0) {
				// Descending order: if o1 was released later than o2, compare returns -1, so o1
				// sorts first. Equal release times return 0, and the stable sort keeps their
				// order.
				Collections.sort(list, new Comparator<ProcessDefinition>() {
					@Override
					public int compare(ProcessDefinition o1, ProcessDefinition o2) {
						Timestamp t1 = o1.getReleaseTime();
						Timestamp t2 = o2.getReleaseTime();
						if (t1.getTime() > t2.getTime()) {
							return -1;
						}
						if (t1.getTime() < t2.getTime()) {
							return 1;
						}
						return 0;
					}
				});
			}
		}
		return list;
	}

}
