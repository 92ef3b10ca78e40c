// Stand-in for the platform: org display settings; the address tree lists a department's users before
// its sub-departments ("high"), or after them ("low", an org.peopleListPriority host setting).
package com.evvalio.bpms.org.util;

import com.evvalio.host.Host;

public class OrgUtil {

    public static String getOrgPeopleListPriority() {
        return Host.setting("org.peopleListPriority", "high");
    }
}
