/*
 * Builds the system-name DAO by reflection. It loads a class named
 * CoeProcessLevelSystemNameAdapter from a sub-package named after the configured database
 * provider, so each database can supply its own subclass of CoeProcessLevelSystemName.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

/**
 * 流程所属系统名称Dao工厂,按数据库类型选择适配类
 */
public class CoeProcessLevelSystemNameDaoFactory extends DaoFactory {

	public static final String DAO_CLASSPATH = "com.evvalio.apps.coe.pal.pal.repository.dao";

	public static CoeProcessLevelSystemName createCoeProcessLevelSystemName() {
		try {
			// For a provider value of mysql, the class looked up is DAO_CLASSPATH +
			// ".mysql.CoeProcessLevelSystemNameAdapter".
			Class<?> c = ClassReflect.forName(DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider() + ".CoeProcessLevelSystemNameAdapter", "com.evvalio.apps.coe.pal");
			return (CoeProcessLevelSystemName) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A missing adapter is printed and rethrown as an unchecked AWSException, so callers
			// never receive null.
			throw new AWSException(e);
		}
	}
}
