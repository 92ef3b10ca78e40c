/*
 * A mutable bean for one model in a conversion operation. Its own ID, the parent record's ID and
 * the model's ID and name all start null and are never checked.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

/**
 * 模型转换操作记录中被转换的模型
 */
public class HistoryRecordDetail {

    private String id;
    /**
     * Holds the ID of the HistoryRecord this model belongs to. Nothing checks that such a record
     * exists.
     */
    private String historyRecordId;
    private String repositoryId;
    private String repositoryName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHistoryRecordId() {
        return historyRecordId;
    }

    public void setHistoryRecordId(String historyRecordId) {
        this.historyRecordId = historyRecordId;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }
}
