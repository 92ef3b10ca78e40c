/*
 * Builds the process-level repository for the configured database by joining DAO_CLASSPATH, the
 * database provider name and ".CoeProcessLevelAdapter" into a class name, loading it in the app's
 * class context and instantiating it through DaoFactory.create; a missing class becomes an
 * AWSException.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

/**
 * COE流程层级处理工厂类
 *
 */
public class CoeProcessLevelDaoFacotory extends DaoFactory {

	/** 
	* 流程层级处理包路径
	*/
	public static final String DAO_CLASSPATH = "com.evvalio.apps.coe.pal.pal.repository.dao";
	
	public static PALRepository createCoeProcessLevel() {
		try {
			Class<?> c = ClassReflect.forName(DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider() + ".CoeProcessLevelAdapter", "com.evvalio.apps.coe.pal");
			return (PALRepository) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
	
}
