// Stand-in for the platform: looks up a model of the connection center by its id.
package com.evvalio.bpms.cc.util;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;

public class CCDataServiceUtil {
    public static CCModel getDataServiceModel(String id) {
        return CCCache.getInstance().getModel(id);
    }
}
