/*
 * Holds six independent int counters, with plain getters and setters and no checks. Nothing links
 * the other counts to totalCount, so callers must keep them consistent. Instances are the values
 * stored in LogRealTimeCountCache.
 */
package com.evvalio.apps.coe.pal.datamigration.log.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

public class LogRealTimeCountModel extends ModelBean {

	/**
	 * Like every counter here, starts at 0, so a new model reads as all zero until a setter runs.
	 */
	private int totalCount;
	
	private int successCount;
	
	private int importingCount;
	
	private int palExistsCount;
	
	private int arisBlankCount;
	
	private int matchFieldCount;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getPalExistsCount() {
		return palExistsCount;
	}

	public void setPalExistsCount(int palExistsCount) {
		this.palExistsCount = palExistsCount;
	}

	public int getArisBlankCount() {
		return arisBlankCount;
	}

	public void setArisBlankCount(int arisBlankCount) {
		this.arisBlankCount = arisBlankCount;
	}

	public int getImportingCount() {
		return importingCount;
	}

	public void setImportingCount(int importingCount) {
		this.importingCount = importingCount;
	}

	public int getMatchFieldCount() {
		return matchFieldCount;
	}

	/**
	 * Replaces the value rather than adding to it, so a caller counting one more match must set
	 * getMatchFieldCount() + 1, turning 4 into 5.
	 */
	public void setMatchFieldCount(int matchFieldCount) {
		this.matchFieldCount = matchFieldCount;
	}
}
