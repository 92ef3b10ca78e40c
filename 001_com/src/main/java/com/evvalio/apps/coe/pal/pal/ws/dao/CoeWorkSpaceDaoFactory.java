/*
 * Builds the workspace DAO for whichever database the server is configured for, choosing the
 * adapter class at runtime. It loads that class through ClassReflect under the app id and
 * instantiates it with the inherited create.
 */
package com.evvalio.apps.coe.pal.pal.ws.dao;

import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

public class CoeWorkSpaceDaoFactory  extends DaoFactory{

    //适配器存放包名
    
    public static final String DAO_CLASSPATH="com.evvalio.apps.coe.pal.pal.ws.dao";
    
    
    /**
     * 定义实体对象
     * @return
     */
    public static CoeWorkSpace createCoeWorkSpace()
    {
        try {
            // If the provider name were mysql, the loaded class would be
            // com.evvalio.apps.coe.pal.pal.ws.dao.mysql.CoeWorkSpaceAdapter.
            Class c = ClassReflect.forName(DAO_CLASSPATH+"."+AWSServerConf.getDatabaseProvider()+".CoeWorkSpaceAdapter", "com.evvalio.apps.coe.pal");
            return (CoeWorkSpace)create(c);
        } catch (ClassNotFoundException e) {
            // A provider with no adapter package fails here, and the error reaches the caller as
            // an AWSException.
            e.printStackTrace();
            throw new AWSException(e);
        }
    } 
    
    
}
