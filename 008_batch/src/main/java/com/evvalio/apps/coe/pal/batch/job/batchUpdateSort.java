/*
 * Scheduled job that fills the empty EXT2 sort field of KPI chart rows in the PAL repository
 * table. For each EPC or flowchart process, it finds the control.kpi row named after that process
 * plus 绩效图 and writes the KPI method type and the process ID into that row. The updates run one at
 * a time on a connection that is opened at the start and closed in finally. A failed update is
 * logged and the loop carries on. At the end the job logs the count and reloads the repository
 * cache if any row changed.
 */
package com.evvalio.apps.coe.pal.batch.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jodd.util.StringUtil;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class batchUpdateSort implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        new PALRepository();
        Connection conn = DBSql.open();
        try {
        // This list is read through DBSql.getMaps without the connection opened above; only the
        // per-row lookups and updates use conn.
        List<RowMap> maps = DBSql.getMaps("SELECT ID,PLNAME FROM APP_ACT_COE_PAL_REPOSITORY where PLMETHODID='process.epc' or PLMETHODID='process.flowchart'");
        int syncNum = 0;
        for (int i = 0; i < maps.size(); i++) {
            String processId = maps.get(i).getString("ID");
            String processName = maps.get(i).getString("PLNAME") + "绩效图";
            RowMap kpiMap = DBSql.getMap(conn, "SELECT ID,EXT2,PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME=? AND PLMETHODID='control.kpi'", new Object[]{processName});
            // Only KPI rows whose EXT2 is still empty are written, so a second run skips rows that
            // the first run already filled.
            if (kpiMap != null && StringUtil.isEmpty(kpiMap.getString("EXT2"))) {
                // EXT2 is stored as the list's toString, so a process ID p1 gives [control.kpi,
                // p1].
                List<String> ext2 = new ArrayList<>();
                //排序信息：先放绩效图的方法类型，再放对应流程的ID
                ext2.add(0, "control.kpi");
                ext2.add(1, processId);
                try {
                    StringBuffer updateSql = new StringBuffer();
                    updateSql.append("UPDATE APP_ACT_COE_PAL_REPOSITORY  ");
                    updateSql.append("SET EXT2 ='").append(ext2.toString()).append("' ");
                    updateSql.append("WHERE ID=").append("'").append(kpiMap.getString("ID")).append("' AND PLMETHODID='control.kpi'");
                    // A count of 0 means no row matched both the ID and control.kpi; this is
                    // logged as a failure and is not counted.
                    int updateCount = DBSql.update(conn,updateSql.toString());
                    if (updateCount > 0) {
                        SDK.getLogAPI().consoleInfo("[成功]刷新绩效图EXT2字段内容，绩效图[" + kpiMap.getString("PLNAME") + "][" + kpiMap.getString("ID") + "]，改为["+ext2.toString()+"]");
                        syncNum++;
                    } else {
                        SDK.getLogAPI().consoleErr("[失败]刷新绩效图EXT2字段内容，绩效图[" + kpiMap.getString("PLNAME") + "][" + kpiMap.getString("ID") + "],改为[" + ext2.toString() + "]");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    SDK.getLogAPI().consoleErr("[失败]刷新绩效图EXT2字段内容，绩效图[" + kpiMap.getString("PLNAME") + "][" + kpiMap.getString("ID") + "],改为[" + ext2.toString() + "]，错误信息："+e.getMessage());
                }

            }
        }
        SDK.getLogAPI().consoleInfo("[完成]刷新绩效图图EXT2字段内容，总共更新["+syncNum+"]条");
        // The cache is reloaded once after the loop and only when at least one row changed, so
        // later reads see the new EXT2 values.
        if (syncNum > 0){
            PALRepositoryCache.getCache().reload();
        }
        } finally {
            // Closing in finally releases the connection even when the process query or the
            // logging throws.
            DBSql.close(conn);
        }
    }
}
