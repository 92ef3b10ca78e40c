/*
 * Declares the "kms.card" access-control resource with one access mode, CARD, numbered 0, and
 * returns its settings through ACCM getter overrides. Nothing here sets assignmentTypes or
 * isolationCompany, so they stay null and false, while orgAdminSecurity is true. callBack clears
 * the whole dimension tree cache, then evicts card permission entries keyed by each entry's
 * resource id.
 */
package com.evvalio.apps.kms.ac;

import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;

import java.util.List;

public class CardACCM extends ACCM {

  public static ACAccessMode CARD = new ACAccessMode("知识访问",
      0);

  public static String resourceType = "kms.card";

  public String resourceName = "知识访问";

  private String[] assignmentTypes;

  /**
   * A static array shared by every instance; getAccessModes returns this same array.
   */
  private static ACAccessMode[] accessModes = new ACAccessMode[] { CARD};

  private boolean isolationCompany;

  private boolean orgAdminSecurity = true;

@Override
public String getResourceType() {
	return resourceType;
}

@Override
public String getResourceName() {
	return resourceName;
}

@Override
public String[] getAssignmentTypes() {
	return assignmentTypes;
}

@Override
public ACAccessMode[] getAccessModes() {
	return accessModes;
}

@Override
public boolean isIsolationCompany() {
	return isolationCompany;
}

@Override
public boolean isOrgAdminSecurity() {
	return orgAdminSecurity;
}

@Override
public void callBack(List<AccessControlModel> acModelList) {
    // The tree cache is cleared even when the list is empty, while card permissions are evicted
    // only for the resource ids listed.
    DimensionTreeCache.getCache().destroy(true);
    for (AccessControlModel accessControlModel : acModelList) {
        CardPermCache.getCache().remove(accessControlModel._resourceId);
    }
}
}
