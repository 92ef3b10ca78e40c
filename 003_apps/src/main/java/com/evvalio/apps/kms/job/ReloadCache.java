/*
 * Reloads the ten KMS caches in a fixed order as a scheduled job. Cards and files come first,
 * followed by dimensions, publishing, hotspots, metadata schema, attributes and values, options
 * and versions.
 */
package com.evvalio.apps.kms.job;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.HotspotCache;
import com.evvalio.apps.kms.cache.MetaAttrCache;
import com.evvalio.apps.kms.cache.MetaDataCache;
import com.evvalio.apps.kms.cache.MetaSchemaCache;
import com.evvalio.apps.kms.cache.OptCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.cache.VersionCache;
import com.evvalio.bpms.schedule.IJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReloadCache implements IJob{

	/**
	 * Each reload runs in turn on the job thread; an exception from one stops the reloads after
	 * it.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		CardCache.getCache().reload();
		DimensionCache.getCache().reload();
		PublishCache.getCache().reload();
		FileCache.getCache().reload();
		HotspotCache.getCache().reload();
		MetaSchemaCache.getCache().reload();
		MetaAttrCache.getCache().reload();
		MetaDataCache.getCache().reload();
		OptCache.getCache().reload();
		VersionCache.getCache().reload();
	}
	
}
