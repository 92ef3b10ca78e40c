/*
 * Immutable holder of a workspace ID, a team ID and a file ID. All three are set once in the
 * constructor and exposed through getters only.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.dto;

/**
 * 版本列表dto
 *
 */
public class VersionListDTO {

    private String wsId;

    private String teamId;

    // 文件ID
    private String id;

    public VersionListDTO(String wsId, String teamId, String id) {
        this.wsId = wsId;
        this.teamId = teamId;
        this.id = id;
    }

    public String getWsId() {
        return wsId;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getId() {
        return id;
    }
}
