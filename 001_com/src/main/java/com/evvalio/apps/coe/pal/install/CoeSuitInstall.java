/*
 * Installs the COE database schema and seeds ID counters, either as a Runnable or standalone
 * through main after the engine starts. startStep1 drives the flow: installTable picks the SQL
 * script for the configured database, dbPrepairAction splits it into numbered statements, and each
 * statement runs in file order, with failures logged and skipped. createSequenceKey seeds
 * SYS_SEQUENCE before any script statement runs. Progress is recorded in the InitStep property,
 * set to 1 and then to 6 once the install finishes.
 */
package com.evvalio.apps.coe.pal.install;

import com.evvalio.apps.coe.pal.install.util.InitUtil;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class CoeSuitInstall implements Runnable{
	public String sid = null;
	
	/**
	 * Runs the install with the sid field; any exception is printed and not rethrown, so the
	 * thread ends quietly.
	 */
	public void run() {
		try {
			startStep1(sid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void main(String[] args) {
        try {
        	// Standalone entry: the engine is started before the install so that the calls below
        	// run against a started platform.
        	SDK.getPlatformAPI().getAWSEngine().startup(null);
        	startStep1(null);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * 第一步
	 * 
	 * @throws Exception
	 */
	public static void startStep1(String sid) throws Exception {
		installTable();//初始化表
		//初始化配置表
		CoePropertyUtil.createProperty("InitStep", "1");
		CoePropertyUtil.createProperty("CoE_Test", "false");
		/*******第一阶段初始化完成***********/
		CoePropertyUtil.createProperty("InitStep", "6");
		InitUtil.printInfo1("COE初始化安装[结束]");
	}

	// 初始化表，和表数据
	private static  void installTable() {
		// 初始化coe表
		Map<Integer, String> sqlmap = coeIniDB();
		// A null map means the script could not be read; no sequence keys are written and the
		// install stops.
		if (sqlmap == null) {
			throw new IllegalStateException("初始化SQL脚本读取失败");
		}
		if (sqlmap != null) {
			// 创建统一的ID key
			createSequenceKey("SYS_COE_COMPONENTS", 813408);
			createSequenceKey("SYS_COE_COMPONENTS_PARAM", 136);
			createSequenceKey("SYS_COE_KPI_MEATADATA", 3455);
			createSequenceKey("SYS_COE_KPI_MEATADATA_MAP", 2016);
			String sql = null;
			int count = sqlmap.size();
			// Keys run from 0 to size minus 1 because dbPrepairAction numbers statements
			// consecutively from 0, so this loop executes them in file order.
			for (Integer i = 0; i < count; i++) {
				try {
					sql = sqlmap.get(i).trim();
					if (sql != null && sql.length() > 0){
						DBSql.update(sql);
						InitUtil.printInfo1(sql);
					}
				} catch (Exception e) {
					// A failing statement is logged and skipped so the rest of the script still
					// runs; a stack trace is printed only for statements without alter.
					InitUtil.printInfo1("初始化表结构部分失败，原因:"+e.getMessage()+"执行的SQL："+sql);
					if(!sql.contains("alter")) e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the drop script with the same numbered-statement loop as installTable, but ignores
	 * every failure silently.
	 */
	private static void dropTable() {
		// 删除coe表
		Map<Integer, String> sqlmap = coeDropDB();
		if (sqlmap != null) {
			String sql = null;
			int count = sqlmap.size();
			for (Integer i = 0; i < count; i++) {
				try {
					sql = sqlmap.get(i).trim();
					if (sql != null && sql.length() > 0){
						DBSql.update(sql);
						InitUtil.printInfo1(sql);
					}
				} catch (Exception e) {
					// ignore
				}
			}

		}

	}

	private static Map<Integer, String> coeDropDB() {
		Map<Integer, String> sqlmap = null;
		try {
			// The drop script is resolved under the installed app's directory; a read failure
			// yields null, which dropTable treats as nothing to drop.
			sqlmap = dbPrepairAction(AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath() + "db/1.0/coe_drop_table.sql");
		} catch (IOException e) {
			return null;
		}
		return sqlmap;
	}

	/**
	 * 读取SQL脚本，按分号拆分为语句，跳过含prompt的行
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	private static Map<Integer, String> dbPrepairAction(String path) throws IOException {
		Map sqlList = new HashMap();

		StringBuffer sql = new StringBuffer();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			PushbackInputStream pbstream = new PushbackInputStream(in);
			// Scripts are decoded as GB2312, so they must be saved in that encoding.
			Reader fr = new InputStreamReader(pbstream, "gb2312");

			BufferedReader br = new BufferedReader(fr);
			String Line = br.readLine();
			int i = 0;
			while (Line != null) {
				// Lines are appended with no separator, so a statement spanning lines relies on
				// each line's own spacing; a line containing prompt is dropped, but a semicolon in
				// it still ends the statement.
				if (Line.indexOf("prompt") == -1) {
					sql.append(Line);
				}
				if (Line.lastIndexOf(";") != -1) {
					// The last character, expected to be the semicolon, is cut off: lines "create
					// table T (" and "id int);" give key 0 the value "create table T (id int)".
					sqlList.put(new Integer(i), sql.toString().substring(0, sql.toString().length() - 1));
					sql.delete(0, sql.length());
					i++;
				}
				Line = br.readLine();
			}
			br.close();
			fr.close();
		} catch (Exception e) {
			// Read errors are printed and then passed on to the caller as an IOException.
			System.out.println("文件读写失败：" + e.getMessage());
			e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}
		return sqlList;
	}

	private static Map<Integer, String> coeIniDB() {
		Map<Integer, String> sqlmap = new HashMap<Integer, String>();
		String basePath =AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath();
		try {
			// Anything not Oracle, SQL Server, MySQL or DB2 falls back to the Sybase script; a
			// read failure returns null, which makes installTable throw.
			if (AWSServerConf.isOracle()) {
				sqlmap = dbPrepairAction(basePath + "db/1.0/coe_oracle.sql");
			} else if (AWSServerConf.isSQLServer()) {
				sqlmap = dbPrepairAction(basePath + "db/1.0/coe_sqlserver.sql");
			} else if (AWSServerConf.isMySQL()) {
				sqlmap = dbPrepairAction(basePath + "db/1.0/coe_mysql.sql");
			} else if (AWSServerConf.isDB2()) {
				sqlmap = dbPrepairAction(basePath + "db/1.0/coe_db2.sql");
			} else {
				sqlmap = dbPrepairAction(basePath + "db/1.0/coe_sybase.sql");
			}
		} catch (IOException e) {
			return null;
		}
		return sqlmap;
	}
	
	/**
	 * 创建id
	 * @param sequencename
	 * @param sequenceValue
	 */
	private static void createSequenceKey(String sequencename,int sequenceValue) {
		try {
			// The row count for the name decides between insert and update; errors are printed and
			// swallowed, so the install continues without this key.
			int count = DBSql.getInt("select count(*)as c from SYS_SEQUENCE where SequenceName='"+sequencename+"'", "c");
			if (count==0){
				String sql ="insert into SYS_SEQUENCE(SequenceName,SequenceValue,CACHESTEP)"
						+ "values('"+sequencename+"',"+sequenceValue+",1)";
				DBSql.update(sql);
			}else{
				String sql ="update SYS_SEQUENCE set SequenceValue="+sequenceValue+" where  SequenceName='"+sequencename+"'";
				DBSql.update(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
