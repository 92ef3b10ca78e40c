/*
 * Plain data holder for one team entry: id, name, logo and two Boolean flags, built either empty
 * and filled through setters or all at once.
 */
package com.evvalio.apps.coe.pal.cooperation.dto;

import com.alibaba.fastjson.JSONObject;

public class CooperationManageMainTeamDto {

    private String teamId;
    private String teamName;
    /**
     * The logo is kept as a fastjson JSONObject, so its shape is whatever the caller puts in.
     */
    private JSONObject teamLogo;
    /**
     * The flags are boxed Boolean and the no-argument constructor leaves them null, so code that
     * unboxes them must handle null.
     */
    private Boolean run;
    private Boolean teamManage;

    public CooperationManageMainTeamDto() {
    }

    /**
     * Assigns all five fields in argument order; run comes before teamManage and both are Boolean,
     * so swapping the two arguments still compiles.
     */
    public CooperationManageMainTeamDto(String teamId, String teamName, JSONObject teamLogo, Boolean run, Boolean teamManage) {
        this.teamId = teamId;
        this.teamName = teamName;
        this.teamLogo = teamLogo;
        this.run = run;
        this.teamManage = teamManage;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public JSONObject getTeamLogo() {
        return teamLogo;
    }

    public void setTeamLogo(JSONObject teamLogo) {
        this.teamLogo = teamLogo;
    }

    public Boolean getRun() {
        return run;
    }

    public void setRun(Boolean run) {
        this.run = run;
    }

    public Boolean getTeamManage() {
        return teamManage;
    }

    public void setTeamManage(Boolean teamManage) {
        this.teamManage = teamManage;
    }
}
