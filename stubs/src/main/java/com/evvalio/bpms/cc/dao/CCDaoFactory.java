// Stand-in for the platform: the connection centre's store (SYS_CC_MODEL through CCCache).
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
            CCModel old = CCCache.getInstance().getModel(model.getId());
            CCCache.getInstance().put(old != null ? old.getAppId() : model.getAppId() == null ? "" : model.getAppId(), model);
        }
    }
}
