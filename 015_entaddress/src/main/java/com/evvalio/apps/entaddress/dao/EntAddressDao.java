/*
 * Reads and writes per-user address-book records in the APP_ACT_ENTADDRESS_RECORD table through
 * the platform's DBSql helper. Inserts build a column-to-value map that DBSql turns into an INSERT
 * statement. Reads run a parameterized query for one creator and turn each row into an
 * EntAddressModel with the nested row mapper.
 */
package com.evvalio.apps.entaddress.dao;

import com.evvalio.apps.entaddress.model.EntAddressModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntAddressDao
{
	/**
	 * Copies only the ID, FULLNAME, PHONE, CREATEUSER, EMAIL and CREATETIME columns onto a new
	 * model, reading each by column name.
	 */
	private static class EntAddressModeRowMapper  implements RowMapper<EntAddressModel>
	{
		@Override
		public EntAddressModel mapRow(ResultSet rs, int paramInt) throws SQLException
		{
			EntAddressModel model = new EntAddressModel();
			model.setId(rs.getString("ID"));
			model.setFullName(rs.getString("FULLNAME"));
			model.setPhone(rs.getString("PHONE"));
			model.setCreateUser(rs.getString("CREATEUSER"));
			model.seteMail(rs.getString("EMAIL"));
			model.setCreateTime(rs.getTimestamp("CREATETIME"));
			return model;
		}
	}
	
		
		
	
	/**
	 * 添加通讯录记录
	 * @param model
	 * @return
	 */
	public String addPersonalAddressModel(EntAddressModel model){
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// A fresh UUID replaces any id the caller set, and it stays on the caller's model even
		// when the insert affects no rows.
		model.setId(UUIDGener.getUUID());
		paramsMap.put("ID", model.getId());
		paramsMap.put("FULLNAME", model.getFullName());
		paramsMap.put("EMAIL", model.geteMail());
		paramsMap.put("PHONE", model.getPhone());
		paramsMap.put("CREATEUSER", model.getCreateUser());
		paramsMap.put("CREATETIME", model.getCreateTime());
		
		// The map keys double as the column names of the generated INSERT. The new id is returned
		// only if at least one row was affected, otherwise null.
		int result = DBSql.update(DBSql.getInsertStatement("APP_ACT_ENTADDRESS_RECORD", paramsMap), paramsMap);
		return result > 0 ? model.getId() : null;
	}
	
	/**
	 * 获取指定用户的查询记录
	 * @return
	 * @throws SQLException
	 */
	public List<EntAddressModel> getEntAddressModelList(String curUserId) throws SQLException{
		List<EntAddressModel> list = new ArrayList<EntAddressModel>();
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ")
		   .append("APP_ACT_ENTADDRESS_RECORD")
		   .append(" WHERE createUser = ? order by createTime desc");
		
		list = DBSql.query(sql.toString(), new EntAddressModeRowMapper(), new Object[]{curUserId});
		return list;
	}
	
}
