/*
 * Filters the form toolbar buttons by the user's rights on the dictionary. buttonFactory rebuilds
 * the list from initButs, matching buttons by label. It keeps the four advanced buttons for the
 * creator or a manager, and the cache refresh button for them or anyone with handle rights; every
 * other button is dropped. Manager rights are worked out as in the form load event.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.FormToolbarBuilderListener;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据字典的表单工具条构建事件；创建人或有管理权的用户可见高级功能及刷新缓存按钮，有处理权的用户仅可见刷新缓存按钮，其余按钮予以移除
 */
public class KVFormExtendBtnBuilder extends FormToolbarBuilderListener {

    @Override
    public String getDescription() {
        return "表单工具条构建事件，根据字典的权限，控制扩展按钮的显示";
    }

    @Override
    public List<ButtonModel> buttonFactory(ProcessExecutionContext ctx, List<ButtonModel> initButs) {
        UserContext ui = ctx.getUserContext();
        String processInstanceId = ctx.getProcessInstance().getId();
        BO bo = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN").detailByBindId(ctx.getProcessInstance().getId());
        // The creator is taken from the main table record bound to the instance, falling back to
        // the process instance creator when no such record exists.
        boolean isCreate = bo!=null?bo.getCreateUser().equals(ctx.getUserContext().getUID()):ctx.getProcessInstance().getCreateUser().equals(ctx.getUserContext().getUID());
        // Level 0 access, system administrator or system master; widened below for developers and
        // managers of the dictionary's app.
        boolean haveManagerSec = SDK.getPermAPI().havingACPermission(ctx.getUserContext().getUID(), DictFormACCM.resourceType, ctx.getProcessInstance().getId(), 0) || SDK.getPermAPI().isSystemAdministrator(ctx.getUserContext().getUID()) || GradeSecurityUtil.isSystemMaster(ctx.getUserContext().getUID());
        KVDictModel kvDictModel = KVDictCache.getModelByBindId(processInstanceId);
        if (kvDictModel != null) {
            String dictModelAppId = kvDictModel.getAppId();
            if (AMCAPIManager.isDevelopApp(dictModelAppId, ui.getUID()) ||
                    AMCAPIManager.isManagementApp(dictModelAppId, ui.getUID())) {
                haveManagerSec = true;
            }
        }
        boolean haveHandleSec = SDK.getPermAPI().havingACPermission(ctx.getUserContext().getUID(), DictFormACCM.resourceType, ctx.getProcessInstance().getId(), 1);
        boolean isAdvFunction = false; // 根据权限是否展示高级功能 部署向导、维护权限、高级选项、使用情况
        if (isCreate || haveManagerSec) {
            isAdvFunction = true;
        }
        // Handle rights alone unlock only the refresh button, not the advanced ones.
        boolean isRefreshFunction = isCreate || haveManagerSec || haveHandleSec; // 根据权限是否刷新缓存
        List<ButtonModel> newList = new ArrayList<ButtonModel>();
        // Kept buttons retain their initButs order. Labels are compared exactly, so a button whose
        // label differs in any way is removed.
        for (ButtonModel buttonModel: initButs) {
            if (isAdvFunction && (buttonModel.getLabel().equals("部署向导") || buttonModel.getLabel().equals("维护权限") || buttonModel.getLabel().equals("高级选项") || buttonModel.getLabel().equals("使用情况"))) {
                newList.add(buttonModel);
            }
            if (isRefreshFunction && buttonModel.getLabel().equals("刷新缓存")) {
                newList.add(buttonModel);
            }
        }
        // The list is empty when the user is neither creator, manager nor handler.
        return newList;
    }

}
