/*
 * Caches operation-area models parsed from the template files, keyed by id and served sorted by
 * their sort value. load walks every template file and flattens each file's operation list into
 * one cache. putModel and removeById change only the cache. loadOperationByPid narrows the sorted
 * list to the operations whose pid matches a template id.
 */
package com.evvalio.apps.addons.xpages.cache;

import com.evvalio.apps.addons.xpages.model.XPagesOperationModel;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class XPagesOperationCache extends Cache<String, XPagesOperationModel> {

	public XPagesOperationCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public final static Comparator<XPagesOperationModel> SORT_OPSORT = new Comparator<XPagesOperationModel>() {
		@Override
		public int compare(XPagesOperationModel o1, XPagesOperationModel o2) {
			// Ascending by sort: an operation with sort 2 comes before one with 5 (2 - 5 = -3).
			return o1.getSort() - o2.getSort();
		}
	};

	/**
	 * 返回Model
	 *
	 * @param id
	 * @return
	 */
	public static XPagesOperationModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * 存入Cache
	 *
	 * @param model
	 */
	public static void putModel(XPagesOperationModel model) {

		XPagesOperationModel old = getModel(model.getId());

		// Both branches end with the same put; when an entry already exists, it is removed first
		// so the new model replaces it.
		if (old == null) {
			getCache().put(model.getId(), model, true);
		} else {
			getCache().remove(model.getId());
			getCache().put(model.getId(), model, true);
		}
	}

	/**
	 * 获取所有的操作区信息
	 * 
	 * @return
	 */
	public static List<XPagesOperationModel> loadAllOperation() {
		Iterator<XPagesOperationModel> iter = getCache().iteratorSorted(SORT_OPSORT);
		return iteratorToList(iter);
	}

	/**
	 * 根据模板id获取当前模板的操作区
	 * 
	 * @param pid
	 * @return
	 */
	public static List<XPagesOperationModel> loadOperationByPid(final String pid) {
		List<XPagesOperationModel> all = loadAllOperation();
		List<XPagesOperationModel> result = new ArrayList<XPagesOperationModel>();
		for (XPagesOperationModel model : all) {
			// Every cached model must have a non-null pid, and the filter keeps the sorted order.
			if (model.getPid().equals(pid)) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 从缓存中删除
	 * 
	 * @param sourceKey
	 * @return
	 */
	public static boolean removeById(String sourceKey) {
		boolean flag = false;
		getCache().remove(sourceKey);
		// Returns true once remove has been called, whether or not the key was cached.
		flag = true;
		return flag;
	}

	@Override
	protected void load() {
		List<File> list = XPagesFileUtils.getTemplateFileList();
		List<XPagesOperationModel> allList = new ArrayList<XPagesOperationModel>();
		for (File file : list) {
			List<XPagesOperationModel> tList = XPagesFileUtils.getOperationInfo(file);
			allList.addAll(tList);
		}
		for (XPagesOperationModel each : allList) {
			this.put(each.getId(), each);
		}
		ConsolePrinter.info("[XPages]Cache加载XPages操作区[" + allList.size() + "个][成功]");
	}

	public static XPagesOperationCache getCache() {
		return (XPagesOperationCache) CacheManager.getCache(XPagesOperationCache.class);
	}
}
