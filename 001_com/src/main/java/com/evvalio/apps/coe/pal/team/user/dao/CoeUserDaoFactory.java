/*
 * Builds the user data access object for the configured database by loading a class whose name
 * includes the database provider and creating it through DaoFactory.create.
 */
package com.evvalio.apps.coe.pal.team.user.dao;

import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

/**
 * 按数据库类型创建PAL用户的数据访问对象（各数据库的CoeUserAdapter）
 */
public class CoeUserDaoFactory extends DaoFactory {

	//适配器存放包名
	public static final String DAO_CLASSPATH = "com.evvalio.apps.coe.pal.team.user.dao";

	public static CoeUser createUser() {
		try {
			// The class name is the package, then the provider name, then CoeUserAdapter; when no
			// such class exists, the ClassNotFoundException is wrapped in AWSException and
			// rethrown.
			Class c = ClassReflect.forName(DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider() + ".CoeUserAdapter", "com.evvalio.apps.coe.pal");
			return (CoeUser) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
