/*
 * Grid filter for the dictionary form's item table: it blocks row removal for users without
 * manager or handle rights and supplies the grid's sort order. acceptRowData works out rights from
 * the user, the process instance and the cached dictionary model, using the same tests as the form
 * load event. orderByStatement picks an ORDER BY fragment by table name and the dictionary's tree
 * flag.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 数据字典的子表格过滤器：无管理权和处理权的用户不能删除子表行；子表按字典项编号、排序字段排序
 */
public class KVFormGridFilterEvent extends FormGridFilterListener {

    /**
     * Returns null, so no custom header HTML is added.
     */
    public String getCustomeTableHeaderHtml(ProcessExecutionContext processExecutionContext, FormItemModel formItemModel, List<String> headName) {
        return null;
    }

    public FormGridRowLookAndFeel acceptRowData(ProcessExecutionContext ctx, List<BOItemModel> list, BO bo) {
        UserContext ui = ctx.getUserContext();
        String processInstanceId = ctx.getProcessInstance().getId();
        // Level 0, system administrator or system master gives manager rights; app developers and
        // managers are added below.
        boolean haveManagerSec = SDK.getPermAPI().havingACPermission(ui.getUID(), DictFormACCM.resourceType, processInstanceId, 0) || SDK.getPermAPI().isSystemAdministrator(ui.getUID()) || GradeSecurityUtil.isSystemMaster(ui.getUID());
        boolean haveHandleSec = SDK.getPermAPI().havingACPermission(ui.getUID(), DictFormACCM.resourceType, processInstanceId, 1);
        KVDictModel kvDictModel = KVDictCache.getModelByBindId(processInstanceId);
        if (kvDictModel != null) {
            String dictModelAppId = kvDictModel.getAppId();
            if (AMCAPIManager.isDevelopApp(dictModelAppId, ui.getUID()) ||
                    AMCAPIManager.isManagementApp(dictModelAppId, ui.getUID())) {
                haveManagerSec = true;
            }
        }
        FormGridRowLookAndFeel diyLookAndFeel = new FormGridRowLookAndFeel();
        // Managers and handlers get null, which leaves the row's default behaviour; everyone else
        // gets a look-and-feel with removal turned off.
        if (haveManagerSec || haveHandleSec) {
        } else {
            diyLookAndFeel.setRemove(false);
            return diyLookAndFeel;
        }
        return null;
    }

    /**
     * Tree dictionaries sort by ITEMNO and then ORDERINDEX, and flat ones by ORDERINDEX alone. A
     * null model is treated as flat, and any $BONAME other than the item table returns null.
     */
    public String orderByStatement(ProcessExecutionContext ctx) {
        String boName = ctx.getParameterOfString("$BONAME");
        String processInstanceId = ctx.getProcessInstance().getId();
        KVDictModel kvDictModel = KVDictCache.getModelByBindId(processInstanceId);
        if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_ITEM")){
            if (kvDictModel != null && kvDictModel.isTree()) {
                return "ITEMNO,ORDERINDEX ASC";
            }
            return "ORDERINDEX ASC";
        }
        return null;
    }
}
