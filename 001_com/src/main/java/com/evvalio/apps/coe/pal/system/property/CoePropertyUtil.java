/*
 * Keeps string key/value properties in APP_ACT_COE_PROP through DBSql. createProperty does a
 * single upsert: it reads the key through getPropertyValue and then chooses INSERT or UPDATE.
 * batchInsert adds many rows in one JDBC transaction. Reads go through getPropertysValue2. It
 * appends a raw where clause and maps each row to a key/value pair. PROPERTYVALUE is read as a
 * string on PostgreSQL and as a CLOB elsewhere. The pairs are gathered into a map keyed by
 * property key.
 */
package com.evvalio.apps.coe.pal.system.property;

import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CoePropertyUtil {
	/**
	 * 创建属性值，已存在则更新
	 */
	public static boolean createProperty(String key,String value){
		boolean isOK=false;
		// Existence is checked through the same escaped lookup that readers use. A key that is
		// found is updated, not inserted again.
		if (CoePropertyUtil.getPropertyValue(key) == null){
			int rows=DBSql.update("insert into APP_ACT_COE_PROP (propertykey,PROPERTYVALUE) values (?,?)",new Object[]{key,value});
			// Success means at least one row was affected.
			isOK = rows>0;
		}else{
			int rows=DBSql.update("update APP_ACT_COE_PROP set PROPERTYVALUE=? where propertykey=?",new Object[]{value,key});
			isOK = rows>0;
		}
		return isOK;
	}
	
	/**
	 * 批量添加
	 */
	public static boolean batchInsert(Map<String, Object> map){
	    // Auto-commit is turned off, so the whole map is committed together or rolled back
	    // together.
	    Connection conn = DBSql.open();    
	    PreparedStatement prest = null;  
	    try {    
	        conn.setAutoCommit(false);                //设置手动提交    
	        String sql = "INSERT INTO APP_ACT_COE_PROP (PROPERTYKEY,PROPERTYVALUE) VALUES (?,?)";    
	        prest = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);    
	        for (Map.Entry<String, Object> entry : map.entrySet()) {
	        	 prest.setString(1, entry.getKey());    
	 	        // Each value is stored as its toString() text, so values must be non-null.
	 	        prest.setString(2, entry.getValue().toString());

	 	        prest.addBatch();    
			}
	      
	        // All rows go to the database as one batch and are committed once. Any SQLException
	        // rolls back and the method returns false.
	        prest.executeBatch();  
	        conn.commit();  
	    } catch ( SQLException e) {    
	        try {    
	            conn.rollback();    
	        } catch (SQLException e1) {    
	            e1.printStackTrace();    
	        }    
	        e.printStackTrace();
	        return false;
	    } finally {
			// The connection and statement are closed on both success and failure.
			DBSql.close(conn, prest, null);
	    }    
        return true;
	}
	/**
	 * 得到属性值
	 */
	public static String getPropertyValue(String key){
		// Single quotes in the key are doubled before it is put in the literal. For example, a'b
		// gives PROPERTYKEY='a''b'. The map is then read with the raw key, and null comes back
		// when no row matches.
		return getPropertysValue("PROPERTYKEY='"+StringUtil.convertSign(key)+"'").get(key);
	}
	/**
	 * @param where 不需要带"where"
	 */
	public static Map<String,String> getPropertysValue(String where){
		// The text is appended verbatim after "where", so the caller must escape any values it
		// contains.
		return getPropertysValue2(where,null);
	}
	
	/**
	 * 按条件查询属性，value不为空时只保留值与之相等的属性
	 */
	public static Map<String,String> getPropertysValue2(String where,String value){
		ConcurrentMap<String, String> _list = new ConcurrentHashMap<String, String>();
		String sql="select * from APP_ACT_COE_PROP where "+where;
		List<Map<String, String>> list = null;
		try{
		// PostgreSQL rows are read as plain strings. Other databases read the value column as a
		// CLOB.
		if(AWSServerConf.isPostgreSQL()){
			list = DBSql.query(sql, new RowMapper<Map<String,String>>() {
				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1)
						throws SQLException {
					Map<String,String> result = new HashMap<String, String>();
					result.put("key", rs.getString("PROPERTYKEY"));
					result.put("value", rs.getString("PROPERTYVALUE"));
					return result;
				}
			});
		} else {
			list = DBSql.query(sql, new RowMapper<Map<String,String>>() {
				@Override
				public Map<String, String> mapRow(ResultSet rs, int rowNum)
						throws SQLException {
					Map<String,String> result = new HashMap<String, String>();
					result.put("key", rs.getString("PROPERTYKEY"));
					Clob c =rs.getClob("PROPERTYVALUE");
					// A null CLOB is stored as an empty string.
					if(c == null){
						result.put("value", "");
						return result;
					}
					String reString = "";
					Reader is = c.getCharacterStream();         //得到流
					BufferedReader br = new BufferedReader(is);        
					 try {
		          			// Reads the CLOB one char at a time until -1, so the whole value is
		          			// loaded into memory.
		          			int s = br.read();
			          		StringBuffer sb = new StringBuffer();
			          			while (s != -1) {                //执行循环将字符串全部取出付值给StringBuffer由StringBuffer转成STRING
			          				sb.append((char) s);
			          				s = br.read();
			          			} 
			          			reString = sb.toString();
								result.put("value", reString);
		          		} catch (IOException e) {
		          			e.printStackTrace();
		          		}
					return result;
				}
			});
		}
		} catch(AWSDataAccessException e){
			// A data-access failure gives an empty map, not an exception.
			return _list;
		}
		if(list != null && list.size()>0){
			for (Map<String, String> map : list) {
				// With a filter, only rows whose value equals it are kept. For example, rows a=1
				// and b=2 with value "1" give {a=1}. If keys repeat, the later row wins.
				if(value != null) {
					if(!map.get("value").equals(value)){
						continue;
					}
				}
				_list.put(map.get("key"), map.get("value"));
			}
		}
		return _list;
	}
	/**
	 * 删除属性值
	 */
	public static void deleteProperty(String key){
		String sql="delete from APP_ACT_COE_PROP where propertykey = ?";
		// Deleting a key that is not there changes nothing.
		DBSql.update(sql,new Object[]{key});
	}
	
	/**
	 * 清除LEAN重算缓存数据
	 */
	public static void clearLeanRecount(){
		// Removes every property whose key starts with leanReCount.
		String sql="delete from APP_ACT_COE_PROP where propertykey like 'leanReCount%'";
		DBSql.update(sql);
	}
}
