/*
 * Plain holder for a version comparison: workspace and team ids, the id of the version being
 * compared, and the id of the current version, with an all-arguments constructor, getters and
 * setters.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.dto;

/**
 * 版本对比dto
 *
 */
public class VersionCompareDTO {

    private String wsId;

    private String teamId;

    // 对比版本
    private String compareVerId;

    // 当前版本
    private String curId;

    public VersionCompareDTO(String wsId, String teamId, String compareVerId, String curId) {
        this.wsId = wsId;
        this.teamId = teamId;
        this.compareVerId = compareVerId;
        this.curId = curId;
    }

    /**
     * Leaves all four ids null until the setters fill them.
     */
    public VersionCompareDTO() {

    }

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getCompareVerId() {
        return compareVerId;
    }

    public void setCompareVerId(String compareVerId) {
        this.compareVerId = compareVerId;
    }

    public String getCurId() {
        return curId;
    }

    public void setCurId(String curId) {
        this.curId = curId;
    }
}
