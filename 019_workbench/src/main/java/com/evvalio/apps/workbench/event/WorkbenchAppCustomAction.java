/*
 * Lifecycle hook whose only work is done in upgrade; install, uninstall and dist do nothing.
 * upgrade rewrites the workbench "panel" property. It sorts the stored panels by index, removes
 * the processSet panel and shifts later indexes down by one. It then sets a fixed icon on the
 * panel titled 委托设置 and saves the result.
 */
package com.evvalio.apps.workbench.event;

import com.evvalio.apps.lifecycle.dist.DistContext;
import com.evvalio.apps.lifecycle.event.AppCustomActionInterface;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;

public class WorkbenchAppCustomAction implements AppCustomActionInterface {

	public WorkbenchAppCustomAction() {

	}

	@Override
	public void install(AppContext app) {
		// Do nothing.
	}

	public void uninstall(AppContext app) {
		// Do nothing.
	}

	public void upgrade(AppContext appContext) {
		AppAPI appAPI = SDK.getAppAPI();
		String panelStr = appAPI.getProperty("com.evvalio.apps.workbench", "panel");
		if (!UtilString.isEmpty(panelStr)) {
			JSONArray panelArray = JSONArray.parseArray(panelStr);
			if (panelArray != null && panelArray.size() > 0) {
				Collections.sort(panelArray, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						JSONObject a = (JSONObject) o1;
						JSONObject b = (JSONObject) o2;
						// Sorts in ascending index order. A panel with no index reads as 0 and
						// sorts first.
						return a.getIntValue("index") - b.getIntValue("index");
					}
				});
				JSONArray newData = new JSONArray();
				boolean isExist = false;
				int index = 0;
				for (int i = 0, size = panelArray.size(); i < size; i++) {
					JSONObject jo = panelArray.getJSONObject(i);
					// 查找要移除的processSet面板位置
					if (jo.containsKey("boxName") && "processSet".equals(jo.getString("boxName"))) {
						isExist = true;
						// If several panels have boxName processSet, index ends at the last one,
						// and only that panel is removed.
						index = panelArray.indexOf(jo);
					}
				}
				if (isExist) {
					for (int i = 0; i < index; i++) {
						newData.add(panelArray.getJSONObject(i));
					}
					// For example, sorted index values 1, 2, 3, 4 with processSet second become 1,
					// 2 (was 3), 3 (was 4). Entries before the removed panel keep their values.
					for (int i = index + 1; i < panelArray.size(); i++) {
						JSONObject jo = panelArray.getJSONObject(i);
						jo.put("index", jo.getIntValue("index") - 1);
						newData.add(jo);
					}
				} else {
					// With no processSet panel, the sorted array is saved as it is, so the
					// property is still rewritten in index order.
					newData = panelArray;
				}
				if (newData.size() > 0) {
					for (int i = 0, size = newData.size(); i < size; i++) {
						JSONObject jo = newData.getJSONObject(i);
						if (jo.containsKey("title") && "委托设置".equals(jo.getString("title"))) {
							jo.put("icon", "&#xe833;");
							jo.put("simpleIcon", "&#xe833;");
						}
					}
				}
				// The property is written back on every upgrade that finds a non-empty panel
				// array, even when nothing changed.
				appAPI.setProperty("com.evvalio.apps.workbench", "panel", newData.toJSONString());
				ConsolePrinter.info("[全局属性[扩展面板]参数值重设成功]");

			}
		}
	}

	@Override
	public void dist(AppContext app, DistContext distCtx) {

	}

}
