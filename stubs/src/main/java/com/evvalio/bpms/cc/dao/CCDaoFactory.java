// Stand-in for the platform: the connection centre's store (the in-memory CCCache).
package com.evvalio.bpms.cc.dao;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;

public class CCDaoFactory {
    public static CC createCC() {
        return new CC();
    }

    public static class CC {
        /** keeps the connection (an existing one of the same id is replaced in its app) */
        public void store(CCModel model) {
            for (java.util.Map<String, CCModel> app : CCCache.getInstance().getList().values()) {
                if (app.containsKey(model.getId())) {
                    app.put(model.getId(), model);
                    return;
                }
            }
            CCCache.getInstance().put("", model);
        }
    }
}
