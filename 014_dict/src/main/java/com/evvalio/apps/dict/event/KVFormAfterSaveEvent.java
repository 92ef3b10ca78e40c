/*
 * Handles a changed dictionary key after a dictionary form is saved. For the main record it keeps
 * the cached model, refreshes the cache and compares the old and new keys. If the key changed,
 * every item row with the old key moves to the new key, and the matching navigation entry's link
 * URL is repointed. The formAfterSave hooks run on every save.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.dao.DictDao;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVFormEventUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

public class KVFormAfterSaveEvent extends ExecuteListener {

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		String processInstanceId = ctx.getProcessInstance().getId();
		String boName = ctx.getParameterOfString("$BONAME");
		
		if(!UtilString.isEmpty(boName) && boName.equals(DictDao.KVDictDataEntityName_MAIN)){
			// The model is read once before the refresh and once after; this order is what exposes
			// a key change.
			KVDictModel oldModel = KVDictCache.getModelByBindId(processInstanceId);
			KVDictCache.refreshByBindId(processInstanceId);
			KVDictModel model = KVDictCache.getModelByBindId(processInstanceId);
			String dictKey = model.getDictKey();
			String oldDictKey = oldModel == null ? null : oldModel.getDictKey();
			
			// A null old model means the dictionary is being saved for the first time, so there
			// are no items or menu entry to move.
			if(oldModel != null && !dictKey.equals(oldDictKey)){
				String sql = "update BO_ACT_DICT_KV_ITEM set DICTKEY = ? where DICTKEY=?";
				DBSql.update(sql, new Object[]{
						dictKey,oldDictKey
				});
				//修改菜单路径
				NavigationFunctionModelImpl navModel = (NavigationFunctionModelImpl) NavigationFunctionCache.getModelByURL(KVFormDeployEvent.linkURL+oldDictKey);
				if(navModel != null){
					navModel.setLinkUrl(KVFormDeployEvent.linkURL+dictKey);
					NavigationDaoFactory.createNavigationFunction().update(navModel);
				}
			}
		}else if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_ITEM")){
		}
		
		KVFormEventUtil.executeExecuteLisEvent(ctx,"formAfterSave");
		
	}

}
