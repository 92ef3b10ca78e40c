// Stand-in for the platform: the access-control type of a dictionary's form (resource: its process instance);
// mode 0 manages the dictionary, mode 1 maintains its items.
package com.evvalio.bpms.commons.security.ac.model;

public class DictFormACCM extends ACCM {
    public static final String resourceType = "platform.dict.form";

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return "数据字典";
    }

    public ACAccessMode[] getAccessModes() {
        return new ACAccessMode[]{new ACAccessMode("管理", 0), new ACAccessMode("维护", 1)};
    }
}
