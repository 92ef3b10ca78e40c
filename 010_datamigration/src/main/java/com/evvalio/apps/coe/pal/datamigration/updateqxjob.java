/*
 * Scheduled job that fills in the publish-permission rows. For each row in
 * BO_ACT_PUBLISH_PERM_SCOPE it reads the PALVERSIONID, looks up the version and four
 * process-architecture levels in the PAL property table, and looks up the issuing-department
 * relation in the shape relation table. It copies whatever it finds into the row and saves the
 * rows one at a time.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class updateqxjob implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Loads every row with no filter, so each run visits the whole table.
        List<BO> bo_act_publish_perm_scope = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE").list();
        for (int i = 0; i < bo_act_publish_perm_scope.size(); i++) {
            String palversionid = bo_act_publish_perm_scope.get(i).getString("PALVERSIONID");
            System.out.println("palversionid============" + palversionid);
            // The version ID is matched against FILEID here, but against PLID in the property
            // queries below; the null checks below treat a missing row as "leave the field as it
            // is".
            RowMap rlatRowMap = DBSql.getMap("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and ATTRID='Issuing_department'", palversionid);//在指定流程关系里查有没有指定的本地组织的发布部门关系
            RowMap PROCESS_ARCHITECTURE_L1 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID='Process_Architecture_L1'", palversionid);
            RowMap PROCESS_ARCHITECTURE_L2 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID='Process_Architecture_L2'", palversionid);
            RowMap PROCESS_ARCHITECTURE_L3 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID='Process_Architecture_L3'", palversionid);
            RowMap PROCESS_ARCHITECTURE_L4 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID='Process_Architecture_L4'", palversionid);
            RowMap versions = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID='versions'", palversionid);
            // The same BO that supplied palversionid, so the update writes back to the row it was
            // read from.
            BO bo = bo_act_publish_perm_scope.get(i);
            // Each field is set only when its property row exists, so values already stored stay
            // when the lookup finds nothing.
            if (versions != null)
                bo.set("VERSION", versions.getString("PROPERTYVALUE"));
            if (PROCESS_ARCHITECTURE_L1 != null)
                bo.set("PROCESS_ARCHITECTURE_L1", PROCESS_ARCHITECTURE_L1.getString("PROPERTYVALUE"));
            if (PROCESS_ARCHITECTURE_L2 != null)
                bo.set("PROCESS_ARCHITECTURE_L2", PROCESS_ARCHITECTURE_L2.getString("PROPERTYVALUE"));
            if (PROCESS_ARCHITECTURE_L3 != null)
                bo.set("PROCESS_ARCHITECTURE_L3", PROCESS_ARCHITECTURE_L3.getString("PROPERTYVALUE"));
            if (PROCESS_ARCHITECTURE_L4 != null)
                bo.set("PROCESS_ARCHITECTURE_L4", PROCESS_ARCHITECTURE_L4.getString("PROPERTYVALUE"));
            System.out.println();
            if (rlatRowMap != null) {//发布部门更新
                // RELATIONSHAPETEXT holds a JSON object; its "name" and "id" become the department
                // name and department ID.
                JSONObject js = JSONObject.parseObject(rlatRowMap.getString("RELATIONSHAPETEXT"));
                bo.set("PUBLISHDEPT", js.getString("name"));
                bo.set("PUBLISHDEPTID", js.getString("id"));
            }
            // Saved once per row inside the loop, so a failure partway leaves the earlier rows
            // already updated.
            SDK.getBOAPI().update("BO_ACT_PUBLISH_PERM_SCOPE", bo);
            System.out.println("palversionid===========" + palversionid + "更改完毕");
        }
    }
}
