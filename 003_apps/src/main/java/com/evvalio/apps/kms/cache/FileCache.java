/*
 * Keeps file models keyed by file id, filled from every row the file DAO query lists when load
 * runs. getCache returns the instance registered in CacheManager.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.FileDao;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class FileCache extends Cache<String, FileModel> {
	public FileCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Reads the whole file list with no filter and puts each model under its own id.
	 */
	@Override
	protected void load() {
		FileDao fileDao = new FileDao();
		IDaoQuery<FileModel> daoQuery = fileDao.query();
		List<FileModel> fileModels = daoQuery.list();
		for(FileModel fileModel : fileModels) {
			put(fileModel.getId(), fileModel, false);
		}
	}
	
	public static FileCache getCache(){
		return (FileCache) CacheManager.getCache(FileCache.class);
	}
	
}
