/*
 * Keeps static in-memory indexes of repository models. load first stores each workspace's model
 * list, keyed by workspace id. loadPorcess then turns each list into a map from parent id to the
 * children under that parent. The static initializer runs load once, when the class is first
 * initialized. Each rebuild fills a new map and swaps it in only at the end, so readers see either
 * the old or the new map in full.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoeProcessLevelCache {
	private static Map map = new HashMap();

	// ws<parentId,List<PALRepositoryModel>>
	private static Map<String, Map> wsMap = new HashMap();
	static {
		load();
	}

	public CoeProcessLevelCache() {

	}

	/**
	 * [key=wsId,value=List<PALRepositoryModel>]
	 */
	public static void load() {
		Map _map = new HashMap();
		List<CoeWorkSpaceModel> wses = CoeWorkSpaceDaoFactory
				.createCoeWorkSpace().getInstanceAll();
		for (CoeWorkSpaceModel wsModel : wses) {

			List<PALRepositoryModel> models = CoeProcessLevelDaoFacotory
					.createCoeProcessLevel().getCoeProcessLevelByWsId(
							wsModel.getUUId());
			_map.put(wsModel.getUUId(), models);

		}

		// The swap happens before loadPorcess, because loadPorcess reads from map.
		map = _map;
		loadPorcess();
	}

	public static void loadPorcess() {
		Map<String, Map> _wsMap = new HashMap();

		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String wsId = (String) it.next();
			List<PALRepositoryModel> models = (List<PALRepositoryModel>) map
					.get(wsId);

			Map pMap = new HashMap();
			for (PALRepositoryModel model : models) {
				// Children are appended in the order the DAO returned them, so that order carries
				// into getChildrenes.
				if (pMap.containsKey(model.getParentId())) {
					((List) pMap.get(model.getParentId())).add(model);
				} else {
					List pList = new ArrayList();
					pList.add(model);
					pMap.put(model.getParentId(), pList);

				}
			}

			_wsMap.put(wsId, pMap);
		}
		wsMap = _wsMap;
	}

	/**
	 * Returns null when the parent has no children, and throws a NullPointerException when wsId
	 * was never loaded.
	 */
	public static List getChildrenes(String wsId, String pid) {
		Map pMap = wsMap.get(wsId);
		return (List) pMap.get(pid);

	}
}
