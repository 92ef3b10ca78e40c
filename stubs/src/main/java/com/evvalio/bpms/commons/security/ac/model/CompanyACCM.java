// Stand-in for the platform: the company access-control type (who may visit a company other than his own).
package com.evvalio.bpms.commons.security.ac.model;

public class CompanyACCM {
    /** the same type that ORGAPI.hasCompanySec checks */
    public static final String resourceType = "platform.company";
    public static final ACAccessMode VISIT = new ACAccessMode("访问", 0);
}
