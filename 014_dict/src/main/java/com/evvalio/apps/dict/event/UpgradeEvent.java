/*
 * Fills in the missing name pinyin for administrative-region entries in the key-value dictionary
 * item table once the app has finished starting. It uses one connection for everything: it selects
 * the GB.ADDR rows whose EXTTEXT5 is null or empty and copies five columns of each into a map. It
 * then picks the name column from the ITEMNO length, converts that name to toneless pinyin and
 * writes it back to EXTTEXT5. before never blocks, and any failure is printed rather than
 * rethrown.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
* 为行政区域码表(GB.ADDR)中EXTTEXT5为空的条目补充名称拼音
*/
public class UpgradeEvent implements AppListener {

	/**
	 * Does no checks of its own and always returns true.
	 */
	@Override
	public boolean before(AppContext context) {
		 return true;
	}

	@Override
	public void after(AppContext context) {
		// The same connection serves the select and every update, and try-with-resources closes it
		// once the loop ends or an exception escapes.
		try (Connection conn = DBSql.open()) {
                String sql = "select * from BO_ACT_DICT_KV_ITEM where DICTKEY = 'GB.ADDR' and (EXTTEXT5 is null or EXTTEXT5 = '')";
                // Each row becomes a map keyed by column name, holding only ID, ITEMNO and
                // EXTTEXT1 to EXTTEXT3, so no other column is available in the loop.
                List<Map<String, String>> list = DBSql.query(conn, sql, (RowMapper) (rs, rowNum) -> {
                    Map<String, String> map1 = new HashMap<>();
                    map1.put("ID", rs.getString("ID"));
                    map1.put("ITEMNO", rs.getString("ITEMNO"));
                    map1.put("EXTTEXT1", rs.getString("EXTTEXT1"));
                    map1.put("EXTTEXT2", rs.getString("EXTTEXT2"));
                    map1.put("EXTTEXT3", rs.getString("EXTTEXT3"));
                    return map1;
                });
                for(Map<String, String> map : list){
                    // A null ITEMNO makes the length check below throw, and the catch block then
                    // ends the run for all remaining rows.
                    String ITEMNO = map.get("ITEMNO");
                    String EXTTEXT1 = map.get("EXTTEXT1");
                    String EXTTEXT2 = map.get("EXTTEXT2");
                    String EXTTEXT3 = map.get("EXTTEXT3");
                    String ID = map.get("ID");

                    // 编号长度2/4/6分别对应省/市/县级名称
                    if(ITEMNO.length() == 2){
                        // For example, ITEMNO "11" has length 2, so EXTTEXT1 is converted with an
                        // empty separator and no tone marks, turning a name such as 北京 into
                        // "beijing".
                        String pinyin = PinyinHelper.convertToPinyinString(EXTTEXT1, "", PinyinFormat.WITHOUT_TONE);
                        String updateSql = "update BO_ACT_DICT_KV_ITEM set EXTTEXT5 = ? where ID = ?";
                        DBSql.update(conn, updateSql, new Object[] { pinyin, ID });
                    }else if(ITEMNO.length() == 4){
                        String pinyin = PinyinHelper.convertToPinyinString(EXTTEXT2, "", PinyinFormat.WITHOUT_TONE);
                        String updateSql = "update BO_ACT_DICT_KV_ITEM set EXTTEXT5 = ? where ID = ?";
                        DBSql.update(conn, updateSql, new Object[] { pinyin, ID });
                    }else if(ITEMNO.length() == 6){
                        String pinyin = PinyinHelper.convertToPinyinString(EXTTEXT3, "", PinyinFormat.WITHOUT_TONE);
                        String updateSql = "update BO_ACT_DICT_KV_ITEM set EXTTEXT5 = ? where ID = ?";
                        DBSql.update(conn, updateSql, new Object[] { pinyin, ID });
                    }
                }
        } catch (Exception e) {
            // The exception is printed and swallowed, so after() returns normally even when
            // nothing was written.
            e.printStackTrace();
        }
	}

}
