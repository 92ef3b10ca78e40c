/*
 * Creates the navigation DAOs for channels, sliders and slider buttons by loading a
 * database-specific adapter class at run time. Each method builds the adapter's name from the DAO
 * package, the configured database provider and a fixed class name. It loads the class with
 * ClassReflect under the app id and hands it to the inherited create. The result is cast to the
 * matching DAO type, so each adapter must extend that DAO.
 */
package com.evvalio.apps.coe.pal.portal.dao;

import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;

/**
 * 包 名：com.evvalio.apps.coe.pal.portal.dao<br/>
 * 完整类名：com.evvalio.apps.coe.pal.portal.dao.CoENavDaoFactory<br/>
 * 描述<br/>	 
 * CoE Nav dao工厂：频道、侧边栏、侧边栏按钮、、、
 */
public class CoENavDaoFactory extends DaoFactory {

	/**
	 * Base package for adapters; a provider such as "mysql" makes the channel adapter name
	 * com.evvalio.apps.coe.pal.portal.dao.mysql.CoENavChannelAdapter.
	 */
	public final static String DAO_CLASSPATH = "com.evvalio.apps.coe.pal.portal.dao";

	
	/**
	 * 获取 频道 dao 实例
	 * @return
	 */
	public static CoENavChannelDao createNavChannel() {
		try {
			// A missing adapter for the configured provider is printed and rethrown as
			// AWSException. The method declares no checked exceptions, so callers receive it
			// unchecked, and the slider and button methods below do the same.
			Class<?> c = ClassReflect.forName(DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider()+ "." + "CoENavChannelAdapter", "com.evvalio.apps.coe.pal");
			return (CoENavChannelDao) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
	

	
	/**
	 * 获取 侧边栏 dao 实例
	 * @return
	 */
	public static CoENavSliderDao createNavSlider() {
		try {
			Class<?> c = ClassReflect.forName(DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider()+ "." + "CoENavSliderAdapter", "com.evvalio.apps.coe.pal");
			return (CoENavSliderDao) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
	

	
	
	/**
	 * 获取 侧边栏按钮 dao 实例
	 * @return
	 */
	public static CoENavButtonDao createNavButton() {
		try {
			Class<?> c = ClassReflect.forName(DAO_CLASSPATH + "." + AWSServerConf.getDatabaseProvider() + "." + "CoENavButtonAdapter", "com.evvalio.apps.coe.pal");
			return (CoENavButtonDao) create(c);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
	
}
