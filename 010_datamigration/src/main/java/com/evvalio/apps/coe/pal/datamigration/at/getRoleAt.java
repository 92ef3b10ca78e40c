/*
 * Implements an expression that looks up a BO_ACT_PROCESSMANAGER record by department number
 * (first expression parameter) and process manager number (second parameter), and yields that
 * record's INCENTIVECOUNTERSIGNATURE value.
 */
package com.evvalio.apps.coe.pal.datamigration.at;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

/**
 * <Pre>
 * PROJECT：getRoleAt
 * DESCRIPTION：
 *
 * 根据参数1（DEAPRTMNUM）、参数2（PROCESSMNUMBER）查询 BO_ACT_PROCESSMANAGER，返回激励加签的值
 *
 * <Pre>
 */
public class getRoleAt extends AbstExpression{

    public getRoleAt(ExpressionContext atContext, String expressionValue) {
        super(atContext, expressionValue);
    }

    @Override
    public String execute(String expression) {
        String incentivecountersignature = null;
        String departmentUser = getParameter(expression, 1);
        String processManager = getParameter(expression, 2);
        // Both equality conditions are added to one query, and detail() fetches a single matching
        // record; the code treats null as no match.
        BO act_processmanager = ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_PROCESSMANAGER").addQuery("DEAPRTMNUM=",departmentUser)).addQuery("PROCESSMNUMBER=",processManager)).detail();
        if(act_processmanager != null){
            incentivecountersignature = act_processmanager.getString("INCENTIVECOUNTERSIGNATURE");
        }
        // Null is returned when no record matches.
        return incentivecountersignature;
    }
}
