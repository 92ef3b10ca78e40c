/*
 * Scheduled job that appends a fixed suffix to the name of every organization role diagram
 * (PLMETHODID 'org.role') lacking it, then reloads the repository cache if any name changed.
 */
package com.evvalio.apps.coe.pal.pal.repository.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynRoleNameJob implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The connection is used only for the read and is closed before the updates, which each
        // run through DBSql.update without it.
        Connection open = DBSql.open();
        //找到所有组织角色图
        String sql="SELECT PLNAME,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID='org.role'";
        List<RowMap> roleNameList = DBSql.getMaps(open, sql);
        DBSql.close(open);
        System.out.println("进入方法===============");
        int k=0;
        for (int i = 0; i < roleNameList.size(); i++) {
            // A substring test, so a name containing the suffix anywhere is left alone; renamed
            // rows gain the suffix, so a second run changes nothing.
            if(!roleNameList.get(i).getString("PLNAME").contains("角色图")) {
                System.out.println("名称不包含角色图名称"+roleNameList.get(i).getString("PLNAME"));
                System.out.println("名称不包含角色图id"+roleNameList.get(i).getString("ID"));
                String finalRoleName = roleNameList.get(i).getString("PLNAME") + "角色图";
                String id = roleNameList.get(i).getString("ID");
                // k counts renamed rows; three names without the suffix give k = 3, three updates
                // and one reload.
                k++;
                DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set PLNAME=? where ID=? and PLMETHODID='org.role'", new Object[]{finalRoleName, id});
            }
        }
        if(k>0){
            PALRepositoryCache.getCache().reload();
        }
    }
}
