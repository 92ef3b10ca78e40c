// Stand-in for the platform: the connection center; every data source is the host's database here.
package com.evvalio.sdk.local.api;

import com.evvalio.sdk.local.api.cc.RDSAPI;

public class CCAPI {

    public RDSAPI getRDSAPI(String id) {
        return new RDSAPI();
    }
}
