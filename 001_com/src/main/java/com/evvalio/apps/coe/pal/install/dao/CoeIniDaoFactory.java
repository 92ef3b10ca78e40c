/*
 * Creates the CoeIni variant for the configured database provider by loading a class named after
 * it for the com.evvalio.apps.coe.pal app; a provider of mysql, for example, resolves to the mysql
 * CoeIniAdapter. A missing class is printed and rethrown as AWSException.
 */
package com.evvalio.apps.coe.pal.install.dao;

import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

public class CoeIniDaoFactory extends DaoFactory {
	 public static final String DAO_CLASSPATH = "com.evvalio.apps.coe.pal.install.dao";
	    
	    public static CoeIni createCoeIni(){
	        try {
	            Class c = ClassReflect.forName(DAO_CLASSPATH+"."+AWSServerConf.getDatabaseProvider()+".CoeIniAdapter", "com.evvalio.apps.coe.pal");
	            return (CoeIni) create(c);
	        } catch (ClassNotFoundException e) {
	            e.printStackTrace();
	            throw new AWSException((Throwable)e);
	        }
	    }
}
