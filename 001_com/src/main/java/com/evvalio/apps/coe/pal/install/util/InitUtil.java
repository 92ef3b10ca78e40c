/*
 * Shared static state and helpers for system installation. Progress text is appended to two
 * concurrent queues that other code can drain. installCCBI makes sure a JDBC data connection for
 * BI exists and stores its id in the CoeDBConnection property, so later calls skip the work.
 * getNextStartPage keeps a page counter in a property and hands out increasing values.
 */
package com.evvalio.apps.coe.pal.install.util;

import com.evvalio.apps.coe.pal.install.dao.CoeIniDaoFactory;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.bpms.cc.web.CCWeb;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 系统初始化实用工具类
 */
public final class InitUtil {
	/**
	 * Each entry is one progress line ending in CRLF; the reference is final, so readers always
	 * see the same queue.
	 */
	public final static ConcurrentLinkedQueue<String> link1 = new ConcurrentLinkedQueue<String>();
	/**
	 * Not final, because printInfo3 swaps in a new queue when it grows too large; code holding the
	 * old reference keeps reading the old queue.
	 */
	public static ConcurrentLinkedQueue<String> link3 = new ConcurrentLinkedQueue<String>();
	public static int addSqDataCount = 0;
	private final static int dataCount = 500;
	public final static int pageDataCount = 100;
	public static String errorInfo = "";

	public static void printInfo1(String info) {
		if (info.equals(".")) {
		}else {
		}
		link1.add(info+"\r\n");
	}

	public static void printInfo3(String info) {
		if (info.equals(".")) {
		}else {
		}
		// Caps memory: once more than 5000 entries are queued, all earlier entries are dropped and
		// collection starts over.
		if(link3.size()>500*10){
			link3 = new ConcurrentLinkedQueue<String>();
		}
		link3.add(info);
	}

	public static void printInfo4(String info) {
		if (info.equals(".")) {
			return;
		}

	}

	/**
	 * 安装CCBI
	 */
	public static void installCCBI() {
		// Does nothing unless the server reports the CC service.
		if (Quota.isCCService()) {
			try {
				String coeDBjUUId=CoePropertyUtil.getPropertyValue("CoeDBConnection");
				// Lookup order: the stored property first, then an existing connection named
				// CoE6BI, and only then a new one; the found id is saved as a property either way.
				if(coeDBjUUId==null){
					String biName="CoE6BI";
					coeDBjUUId=CoeIniDaoFactory.createCoeIni().getCoeDBConnection(biName);
					if(coeDBjUUId==null){
						// Builds the connection profile from the server's own database settings,
						// with the pool sized per CPU; for example, 4 processors gives poolInit 40
						// and poolMax 100.
						String profile ="{\"user\":\""
								+ AWSServerConf.getDatabaseUsername()
								+ "\",\"password\":\""
								+ AWSServerConf.getDatabasePassword()
								+ "\",\"driver\":\""
								+ AWSServerConf.getDatabaseDriver()
								+ "\",\"url\":\""
								+ AWSServerConf.getDatabaseUrl()
								+ "\",\"poolInit\":\""
								+ (Runtime.getRuntime().availableProcessors() * 10)
								+ "\",\"poolMax\":\""
								+ (Runtime.getRuntime().availableProcessors() * 25)
								+ "\",\"group\":\"\",\"diyData\":[]}";
						String coeDB = new CCWeb(UserContext.fromUID("admin"))
								.saveCC("", "jdbc", biName, false,profile,
										"com.evvalio.apps.coe.pal", null, "","", true);
						// Takes the text between "uuid:'" and the following "'}"; the +6 skips the
						// six characters of the marker, so "...uuid:'abc'}" yields "abc".
						coeDBjUUId = coeDB.substring(
								coeDB.indexOf("uuid:'") + 6, coeDB.indexOf("'}"));
					}
					CoePropertyUtil.createProperty("CoeDBConnection", coeDBjUUId);
				}

			} catch (Exception e) {
				// Errors are printed and swallowed, and the property stays unset, so the next call
				// tries again.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取下一个起始页
	 */
	public synchronized static int getNextStartPage(String key){
		// Reads, increments and stores the counter under the class lock, so two callers in this
		// JVM never get the same page; stored "3" becomes "4" and 4 is returned. The property must
		// hold an integer, or parseInt throws.
		int startPage=Integer.parseInt(CoePropertyUtil
				.getPropertyValue(key)) + 1;
		CoePropertyUtil.createProperty(key,
				String.valueOf(startPage));
		return startPage;
	}
}
