/*
 * Registers the RDS connector's plugins when the app context calls register. There are three: a
 * connector profile of type "jdbc" backed by RDSAdapter, and two ASLP services, "dsengine" and
 * "testConvert". Both services are reached over HTTP with HttpASLP.AUTH_AWS_SID authentication and
 * are backed by DSEngineASLP and TestDataConvertASLP.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;

import java.util.ArrayList;
import java.util.List;

public class Plugins implements PluginListener{
    @Override
    public List<AWSPluginProfile> register(AppContext app) {
        List<AWSPluginProfile> plist = new ArrayList<AWSPluginProfile>();

        CCConnectorPluginProfile jdbc = new CCConnectorPluginProfile(RDSAdapter.class.getName(), "jdbc");
        plist.add(jdbc);

        ASLPPluginProfile dataservice = new ASLPPluginProfile("dsengine", DSEngineASLP.class.getName(), "RDS数据服务引擎", new HttpASLP(HttpASLP.AUTH_AWS_SID));
        plist.add(dataservice);

        ASLPPluginProfile datatestservice = new ASLPPluginProfile("testConvert", TestDataConvertASLP.class.getName(), "RDS测试服务数据转换引擎", new HttpASLP(HttpASLP.AUTH_AWS_SID));
        plist.add(datatestservice);


        return plist;
    }
}
