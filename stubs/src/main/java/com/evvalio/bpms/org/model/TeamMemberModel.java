// Stand-in for the platform: a member of a team in the org tree.
package com.evvalio.bpms.org.model;

public class TeamMemberModel {
    private String userId;

    public TeamMemberModel() {
    }

    public TeamMemberModel(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
