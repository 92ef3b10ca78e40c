/*
 * When the dictionary app has started, reloads each cached dictionary model's component setting
 * from the big-text storage of the COMPONENTSETTING field of BO_ACT_DICT_KV_MAIN and writes the
 * model back into the cache.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.bigtext.WorkFlowBigText;
import com.evvalio.bpms.util.UtilString;

import java.util.Iterator;

public class StartEvent implements AppListener {
	@Override
	public void after(AppContext act) {
		Iterator<KVDictModel> iterator = KVDictCache.getCache().iterator();
		while (iterator.hasNext()) {
			KVDictModel model = iterator.next();
			if (model == null)
				continue;
			// The field definition is needed to address the stored big text; if the field is not
			// found, models keep their current setting.
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName("BO_ACT_DICT_KV_MAIN",
					"COMPONENTSETTING");
			if (boItemModel != null) {
				WorkFlowBigText bigText = new WorkFlowBigText(model.getProcessDefId(), model.getBindId(), model.getBoId(),
						boItemModel);
				if (bigText.getDc() != null) { // 表示存在大文本, 为了方便取出存储, 把大文本的内容放在缓存中
					String componentSetting = bigText.getBigText();
					// A null or empty big text is stored as an empty string.
					model.setComponentSetting(!UtilString.isEmpty(componentSetting) ? componentSetting : "");
					KVDictCache.getCache().put(model.getBindId(), model, false); // 设置componentSetting后放入缓存
				}
			}

		}
	}

	@Override
	public boolean before(AppContext act) {
		// Always lets the app start proceed.
		return true;
	}

}
