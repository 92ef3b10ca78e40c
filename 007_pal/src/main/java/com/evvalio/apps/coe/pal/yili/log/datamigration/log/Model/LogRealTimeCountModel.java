/*
 * Holds six integer counters describing a data-migration run's progress and serves as the value
 * type of the live-count cache; each counter is a plain field with a getter and setter, and none
 * is checked against the others.
 */
package com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * A new instance reads 0 for every counter because int fields default to zero, so an unset count
 * is indistinguishable from a true zero.
 */
public class LogRealTimeCountModel extends ModelBean {
    private int totalCount;//剩余总数

    private int successCount;//成功数

    private int importingCount;//引入中数量

    private int palExistsCount;//术语树已存在数量

    private int arisBlankCount;//ARIS系统无此流程数量

    private int matchFieldCount;//关联字段不匹配数量

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Stores the value as given; negatives are not rejected, and the other counters are not
     * adjusted to stay consistent with this total.
     */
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

    /**
     * Like every setter here, this overwrites the previous value rather than adding to it, so
     * incrementing means reading with the getter first, e.g. 4 becomes 5 only via
     * setImportingCount(getImportingCount() + 1).
     */
    public void setImportingCount(int importingCount) {
        this.importingCount = importingCount;
    }

    public int getMatchFieldCount() {
        return matchFieldCount;
    }

    public void setMatchFieldCount(int matchFieldCount) {
        this.matchFieldCount = matchFieldCount;
    }
}
