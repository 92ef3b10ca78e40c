/*
 * Execute listener that, on task completion, rewrites the process instance's title in WFC_PROCESS
 * as title-applicant-applyDate. It reads the row by instance id, concatenates three columns, and
 * updates the row through an opened connection. It then re-reads the row and the bound
 * BO_ACT_COE_PUBLISH record, only to print their titles.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.sql.Connection;

//修改流程标题为【标题-申请人-申请时间】
public class ApplyAftercompletion extends ExecuteListener implements ExecuteListenerInterface {
    //任务办结-修改
    @Override
    public void execute(ProcessExecutionContext ctx) throws Exception {
        // This connection serves only the update; the getMap lookups are called without it.
        Connection Conn = DBSql.open();
        String Processinstid = ctx.getTaskInstance().getProcessInstId();
        String sqlProcess = "SELECT * FROM WFC_PROCESS WHERE ID=?";
        RowMap mapProcess = DBSql.getMap(sqlProcess, new Object[]{Processinstid});
        String processtitle = mapProcess.getString("PROCESSTITLE");
        String applyusername = mapProcess.getString("APPLYUSERNAME");
        String applydate = mapProcess.getString("APPLYDATE");
        System.out.println("标题为：=====================" + processtitle + "-" + applyusername + "-" + applydate);
        // For example, title "A", applicant "B" and date "C" give "A-B-C". Running again on
        // "A-B-C" gives "A-B-C-B-C".
        String title = processtitle + "-" + applyusername + "-" + applydate;
        String sqlupdate = "UPDATE WFC_PROCESS  SET PROCESSTITLE =? WHERE ID=?";
        // The returned int is the update's affected-row count, printed below.
        int bool = DBSql.update(Conn, sqlupdate, new Object[]{title, Processinstid});
        System.out.println("修改======" + bool);
        String sqlReaload = "SELECT * FROM WFC_PROCESS WHERE ID=?";
        RowMap mapProcess1 = DBSql.getMap(sqlReaload, new Object[]{Processinstid});
        Conn.close();
        System.out.println(mapProcess1);
        String RestProcessTitle = mapProcess1.getString("PROCESSTITLE");
        System.out.println("标题为：=======" + RestProcessTitle);
        BOQueryAPI queryAPI = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH");
        queryAPI = (BOQueryAPI) queryAPI.addQuery("BINDID=",Processinstid);
        BO bo=(BO)queryAPI.detail();
        // PROCESS_TITLE is read only for printing and is never written back.
        String process_title = bo.getString("PROCESS_TITLE");
        System.out.println("标题========"+process_title);

    }
}
