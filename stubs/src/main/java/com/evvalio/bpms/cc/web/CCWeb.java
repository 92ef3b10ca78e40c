// Stand-in for the platform: the connection centre's page actions; saveCC keeps a new connection and answers its uuid.
package com.evvalio.bpms.cc.web;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;

public class CCWeb {
    private final UserContext uc;

    public CCWeb(UserContext uc) {
        this.uc = uc;
    }

    public String saveCC(String id, String type, String name, boolean log, String properties, String appId, Object extend, String desc,
            String category, boolean isSystem) {
        CCModel model = new CCModel();
        model.setId(id == null || id.isEmpty() ? UUIDGener.getUUID() : id);
        model.setType(type);
        model.setName(name);
        model.setLog(log);
        model.setProperties(properties);
        model.setCreateUser(uc.getUID());
        CCCache.getInstance().put(appId, model);
        return "{result:'ok',uuid:'" + model.getId() + "'}";
    }
}
