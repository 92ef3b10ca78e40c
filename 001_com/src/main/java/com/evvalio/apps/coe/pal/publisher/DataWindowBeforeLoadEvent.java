/*
 * Before the data window loads, copies the newest publish-permission scope of each published model
 * into that model's EXT6 column in APP_ACT_COE_PAL_REPOSITORY. The query selects published
 * repository rows with EXT5 = '1' and one of three method ids. For each row it looks up the latest
 * BO_ACT_PUBLISH_PERM_SCOPE record with the same name and version. It then writes either the
 * ORGPERM comma list (when PERMTYPE is "0") or 'all'. Long lists are written in 2000-entry slices
 * appended to a cleared column.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.dw.design.event.DataWindowBeforeLoadEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 所有数据窗口在加载数据之前都会先跳转进这个事件，事件里可以根据自己的业务需求动态改变数据窗口加载的数据HTML。
 * 
 */
public class DataWindowBeforeLoadEvent implements DataWindowBeforeLoadEventInterface {

	@Override
	public boolean excute(UserContext userContext, DataView dataView) {

		// FILEID is the repository ID under an alias, and every update below targets that ID.
		String sql = "SELECT ID AS FILEID,PLNAME,PLPARENTID,PLMETHODID,PLLEVEL,PLVERSIONID,PLORDERINDEX,EXT3 as POLICYTYPE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart')";
		List<RowMap> fileListMap = DBSql.getMaps(sql, new Object[]{});
		for(RowMap rowMap : fileListMap) {
			String plname = rowMap.getString("PLNAME");
			String fileid = rowMap.getString("FILEID");
			String plversionid = rowMap.getString("PLVERSIONID");

			// Scopes are matched on model name and version id and sorted newest first, so only the
			// latest scope counts; models with no scope row keep their current EXT6.
			List<BO> permScopes = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true)
					.addQuery("PALNAME=", plname)
					.addQuery("PALVERSIONID=", plversionid)
					.orderByCreated()
					.desc()
					.list();
			if(permScopes.size() >= 1) {
				BO bo = permScopes.get(0);
				String orgperm = bo.getString("ORGPERM");
				String permtype = bo.getString("PERMTYPE");
				// Slicing below counts these comma-separated entries, while the size check counts
				// characters of the raw string.
				String[] users = orgperm.split(",");
				if(permtype.equals("0")) {
					// Lists of 4000 characters or more take the chunked path, and shorter ones are
					// written in one statement.
					if(orgperm.length() >= 4000) {
						// 权限范围过长时按每2000个拆分写入
						int i = users.length%2000;
						// An exact multiple, such as 4000 entries, needs only the two full slices
						// and no tail.
						if(i == 0) {
							int j = users.length/2000;
							int ri = 0;
							List<String[]> list = new LinkedList<String[]>();
							DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6= '' where ID = ?", new Object[]{fileid});
							for(int k=0;k<j;k++) {
								// Each slice is joined as a plain comma list, with a leading comma
								// after the first slice.
								String[] tempArr = Arrays.copyOfRange(users, ri, ri + 2000);
								list.add(tempArr);
								ri += 2000;
								String lists = (k > 0 ? "," : "") + String.join(",", tempArr);
								SDK.getLogAPI().consoleInfo("部门合集是什么>>>>>>>>>>>>>"+ lists);
								// EXT6 is reset to empty once before the first append.
								// This uses the || concatenation operator, so the target database
								// must support that syntax.
								DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6 = EXT6||? where ID = ?", new Object[]{lists, fileid});
							}
						} else {
							int j = users.length/2000;
							int ri = 0;
							List<String[]> list = new LinkedList<String[]>();
							DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6= '' where ID = ?", new Object[]{fileid});
							for (int k = 0; k < j; k++) {
								String[] tempArr = Arrays.copyOfRange(users, ri, ri + 2000);
								list.add(tempArr);
								ri += 2000;
								String lists = (k > 0 ? "," : "") + String.join(",", tempArr);
								SDK.getLogAPI().consoleInfo("部门合集是什么>>>>>>>>>>>>>"+ lists);
								DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6 = EXT6||? where ID = ?", new Object[]{lists, fileid});
							}
							// Tail slice: with 4500 entries, ri = 4000 and entries 4000..4499 are
							// copied. If ORGPERM is long but has fewer than 2000 entries, j = 0,
							// the whole array is the tail and no leading comma is added.
							String[] tempArr = Arrays.copyOfRange(users, ri, ri + i);
							String lists = (ri > 0 ? "," : "") + String.join(",", tempArr);
							SDK.getLogAPI().consoleInfo("部门合集是什么>>>>>>>>>>>>>" + lists);
							list.add(tempArr);
							DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6 = EXT6||? where ID = ?", new Object[]{lists, fileid});
						}					
					} else {
						// A result of 1 means exactly one row with this ID was updated.
						int i = DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6 = ? where ID = ?", new Object[]{orgperm, fileid});
						if(i == 1 ) {
							SDK.getLogAPI().consoleInfo("更新成功>>>>>>>>>>>模型名称为"+plname + "版本ID是>>>>>>>>>" + plversionid);
						} else {
							SDK.getLogAPI().consoleInfo("更新失败");
						}
					}
				} else {
					// Any PERMTYPE other than "0" stores the literal all instead of a list.
					int i = DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT6 = 'all' where ID = ?", new Object[]{fileid});
					if(i == 1 ) {
						SDK.getLogAPI().consoleInfo("更新成功>>>>>>>>>>>模型名称为"+plname + "版本ID是>>>>>>>>>" + plversionid);
					} else {
						SDK.getLogAPI().consoleInfo("更新失败");
					}
				}
			}
		}
		// Returns true whatever the updates returned; dataView is neither read nor changed.
		return true;
	}
	
}
