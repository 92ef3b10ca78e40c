// Stand-in for the platform: an access-control type registration.
package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;

public class ACPluginProfile extends AWSPluginProfile {
    private final ACCM accm;

    public ACPluginProfile(ACCM accm) {
        this.accm = accm;
    }

    public ACPluginProfile(String resourceType, String resourceName, String[] assignmentTypes, ACAccessMode[] accessModes,
                           boolean isolationCompany, boolean orgAdminSecurity) {
        this(new ACCM() {
            public String getResourceType() {
                return resourceType;
            }

            public String getResourceName() {
                return resourceName;
            }

            public String[] getAssignmentTypes() {
                return assignmentTypes;
            }

            public ACAccessMode[] getAccessModes() {
                return accessModes;
            }

            public boolean isIsolationCompany() {
                return isolationCompany;
            }

            public boolean isOrgAdminSecurity() {
                return orgAdminSecurity;
            }
        });
    }

    public ACCM getACCM() {
        return accm;
    }
}
