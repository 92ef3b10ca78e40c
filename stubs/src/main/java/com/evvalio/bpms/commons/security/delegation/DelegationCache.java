// Stand-in for the platform: the delegations, read from WFC_DELEGATION on each call.
package com.evvalio.bpms.commons.security.delegation;

import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.sdk.local.SDK;

public class DelegationCache {

    public static DelegationModel getModel(String id) {
        return SDK.getDelegationAPI().getModel(id);
    }
}
