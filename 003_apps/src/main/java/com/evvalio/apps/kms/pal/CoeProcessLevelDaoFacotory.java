package com.evvalio.apps.kms.pal;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

public class CoeProcessLevelDaoFacotory extends DaoFactory {
	public static final String DAO_CLASSPATH = "com.evvalio.apps.coe.pal.pal.repository.dao";

	/**
	 * Loads the adapter class for the configured database provider, then creates it through
	 * DaoFactory. For example, provider "mysql" gives
	 * com.evvalio.apps.coe.pal.pal.repository.dao.mysql.CoeProcessLevelAdapter.
	 */
	public static PALRepository createCoeProcessLevel() {
		try {
			Class<?> c = ClassReflect.forName(
					DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider() + ".CoeProcessLevelAdapter", CoEConstant.APP_ID);
			return (PALRepository) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A missing adapter class becomes an unchecked AWSException, so callers never get null
			// back.
			throw new AWSException(e);
		}
	}
}
