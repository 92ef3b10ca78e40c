// Stand-in for the platform: one grant of an access-control type (a row of SYS_AC).
package com.evvalio.bpms.commons.security.ac.model;

public class AccessControlModel {
    private final String resourceType;
    private final String resourceId;
    private final String assignmentId;
    private final int accessMode;
    /** the kind of assignment: user, department, role or company */
    public String _assignmentType = "user";
    public String _assignmentId;
    public String _resourceType;
    public String _resourceId;
    public int _accessModel;
    /** the id of the grant (SYS_AC.ID), where it was read with it */
    public String _id;

    public AccessControlModel(String resourceType, String resourceId, String assignmentId, int accessMode) {
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.assignmentId = assignmentId;
        this._assignmentId = assignmentId;
        this.accessMode = accessMode;
        this._resourceType = resourceType;
        this._resourceId = resourceId;
        this._accessModel = accessMode;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public int getAccessMode() {
        return accessMode;
    }

    public AccessControlModel(String resourceType, String resourceId, String assignmentType, String assignmentId, int accessMode) {
        this(resourceType, resourceId, assignmentId, accessMode);
        this._assignmentType = assignmentType;
        this._assignmentId = assignmentId;
    }
}
