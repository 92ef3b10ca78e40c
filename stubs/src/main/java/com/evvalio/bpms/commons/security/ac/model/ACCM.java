// Stand-in for the platform: an access-control type that an app registers (ACPluginProfile); PermAPI checks its grants.
package com.evvalio.bpms.commons.security.ac.model;

import java.util.List;

public abstract class ACCM {
    public abstract String getResourceType();

    public abstract String getResourceName();

    public String[] getAssignmentTypes() {
        return null;
    }

    public abstract ACAccessMode[] getAccessModes();

    public boolean isIsolationCompany() {
        return false;
    }

    public boolean isOrgAdminSecurity() {
        return true;
    }

    /** called after the grants of this type changed */
    public void callBack(List<AccessControlModel> acModelList) {
    }

    /** the command called back when the grants change, or null */
    public String getCallBack() {
        return null;
    }
}
