/*
 * Scans every repository record with method control.policy, loads its stored design definition and
 * tries to parse it as JSON. The parsed result is discarded, because only failure matters. A
 * failed parse, or a null definition model that throws inside the try, prints the stack trace and
 * logs the record id and name between banner lines. The scan then goes on.
 */
package com.evvalio.apps.coe.pal.pal.repository.job;

import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 *排程集成策略修改错误提示
 */
public class SystemExceptionFileJob implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        List<RowMap> rowMaps = DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY  WHERE PLMETHODID='control.policy' ");
        for(int i=0; i<rowMaps.size();i++){
            // The definition fetch is outside the try, so an exception there ends the whole scan;
            // only reading and parsing the definition are caught.
            BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(rowMaps.get(i).getString("ID"), 0);
            try {
                JSONObject definition = JSONObject.parseObject(defineModel.getDefinition());
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("==========================错误信息输出开始=========================");
                SDK.getLogAPI().consoleErr(rowMaps.get(i).getString("ID")+"========"+rowMaps.get(i).getString("PLNAME"));
                System.out.println("==========================错误信息输出结束========================");
            }

        }

    }
}
