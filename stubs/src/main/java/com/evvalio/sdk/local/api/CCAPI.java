// Stand-in for the platform: the connection center's API. getRDSAPI hands out the API of a jdbc
// connector (RDSAPIImpl on the connector's pool); when the app of the jdbc connector names an aspect
// in its manifest property "cc.aspect", each call runs through that aspect (AbstCCAspect.after).
package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.aop.AbstCCAspect;
import com.evvalio.bpms.cc.aop.Joinpoint;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.evvalio.sdk.local.api.internal.cc.RDSAPIImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class CCAPI {
    public RDSAPI getRDSAPI(String id) {
        RDSAPI api = new RDSAPIImpl(id);
        CCConnectorPluginProfile node = CCLoader.getNode("jdbc");
        String aspectClass = node == null ? null : node.getAppContext().getProperties().get("cc.aspect");
        if (aspectClass == null) {
            return api;
        }
        AbstCCAspect aspect;
        try {
            aspect = (AbstCCAspect) Class.forName(aspectClass, true, node.getAppContext().getBindClassLoader())
                    .getConstructor(String.class).newInstance(id);
        } catch (ReflectiveOperationException e) {
            throw new CCException("切面无法创建:" + aspectClass, e);
        }
        return (RDSAPI) Proxy.newProxyInstance(RDSAPI.class.getClassLoader(), new Class<?>[]{RDSAPI.class}, (proxy, method, args) -> {
            Joinpoint jp = new Joinpoint(method, args);
            try {
                jp.setResult(method.invoke(api, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            aspect.after(jp);
            return jp.getResult();
        });
    }
}
