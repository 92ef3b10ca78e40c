/*
 * Stores portal channels in SYS_COE_NAV_CHANNEL, each identified by its UUID and carrying a title,
 * an implementation class name, a default view, an order index and a system flag. Rows are created
 * and updated from a CoENavChannelModel and read back through the private row mapper, which fills
 * the same fields. findAllChannel sorts by a column the caller names, while getMaxOrderIndex and
 * updateOrderIndex read and change the ordering. Read methods print data-access errors and return
 * an empty list or null instead of throwing.
 */
package com.evvalio.apps.coe.pal.portal.dao;

import com.evvalio.apps.coe.pal.portal.model.CoENavChannelModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 门户频道 dao
 */
public class CoENavChannelDao extends DaoObject<PlatformMetaModelBean> {

	@Override
	public String entityName() {
		return "SYS_COE_NAV_CHANNEL";
	}

	@Override
	public RowMapper<PlatformMetaModelBean> rowMapper() {
         return null;
	}

	/**
	 * Inserts all nine columns. Every value except CREATE_DATE, which uses the database date
	 * function, is bound, so the eight params must follow the column order with CREATE_DATE
	 * skipped.
	 */
	public int create(PlatformMetaModelBean obj) throws SQLException {
		StringBuffer sql = new StringBuffer();
		CoENavChannelModel model = (CoENavChannelModel) obj;
		sql.append("insert into ");
		sql.append(entityName());
		sql.append(" (");
		sql.append("ID").append(",");
		sql.append("CREATE_USER").append(",");
		sql.append("CREATE_DATE").append(",");
		sql.append("CHANNEL_TITLE").append(",");
		sql.append("CLASS_IMPL").append(",");
		sql.append("DEFAULT_VIEW").append(",");
		sql.append("ORDER_INDEX").append(",");
		sql.append("IS_SYSTEM").append(",");
		sql.append("UUID");
		sql.append(") values(?,");  
		sql.append("?,");
		sql.append(DBSql.getDBDateFunction()).append(",");
		sql.append("?,"); 
		sql.append("?,");  
		sql.append("?,");  
		sql.append("?,");
		sql.append("?,");
		sql.append("?");  
		sql.append(")");		 
		return DBSql.update(sql.toString(),
				new Object[] {
				model.getId(), 
				model.getCreateUser(), 			
				model.getChannelTitle(),
				model.getClassImpl(),
				model.getDefaultView(),
				model.getOrderIndex(),
				model.getIsSystem(),
				model.getUUID()
				});
	}

	/**
	 * Copies each column of the current row into a new channel model; a failing column read prints
	 * its trace and leaves the remaining fields unset.
	 */
	public PlatformMetaModelBean record2Model(ResultSet rs) {
		CoENavChannelModel model = new CoENavChannelModel();
		try {
			model.setId(rs.getInt("ID"));
			model.setCreateUser(rs.getString("CREATE_USER"));
			model.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			model.setChannelTitle(rs.getString("CHANNEL_TITLE"));
			model.setClassImpl(rs.getString("CLASS_IMPL"));
			model.setDefaultView(rs.getString("DEFAULT_VIEW"));
			model.setOrderIndex(rs.getInt("ORDER_INDEX"));
			model.setIsSystem(rs.getString("IS_SYSTEM"));
			model.setUUID(rs.getString("UUID"));
		} catch (SQLException e) { 
			e.printStackTrace();
		}
		return model;
	}
	

	/**
	 * Title and class are bound by placeholder, but DEFAULT_VIEW is written into the SQL text
	 * between single quotes after StringUtil.convertSign processes it. The bound params therefore
	 * number three, matching the three remaining placeholders in order: title, class, UUID.
	 */
	public int update(PlatformMetaModelBean obj) { 
		StringBuffer sql =new StringBuffer();
		CoENavChannelModel model = (CoENavChannelModel) obj;
		sql.append("UPDATE ").append(entityName());
		sql.append(" set ");
		sql.append("CHANNEL_TITLE").append("=?,");  
		sql.append("CLASS_IMPL").append("=?,");  
		sql.append("DEFAULT_VIEW").append("=").append("'").append(StringUtil.convertSign(model.getDefaultView())).append("'"); 
		sql.append(" where ");
		sql.append("UUID").append("=?"); 
		return DBSql.update(sql.toString(), new Object[]{model.getChannelTitle(), model.getClassImpl(), model.getUUID()});
	}
	
	/**
	 * 获取所有频道
	 * @return
	 */
	public List<CoENavChannelModel> findAllChannel()
	{
		return findAllChannel("ORDER_INDEX","ASC");
	}
	
	/**
	 * The sort column is appended only when it is non-null and made only of word characters.
	 * "ORDER_INDEX" passes, but "ORDER_INDEX, ID" is dropped and the list comes back unsorted.
	 * sorttype gives DESC only for a case-insensitive "desc"; anything else, null included, gives
	 * ASC.
	 */
	public List<CoENavChannelModel> findAllChannel(String sortname,String sorttype)
	{
		StringBuffer sql =new StringBuffer();
		sql.append("select * from ").append(entityName());   
		if (sortname != null && sortname.matches("\\w+")) {
			// For ("ORDER_INDEX", "desc") this yields select * from SYS_COE_NAV_CHANNEL order by
			// ORDER_INDEX DESC.
			sql.append(" order by ").append(sortname).append("DESC".equalsIgnoreCase(sorttype) ? " DESC" : " ASC");
		}
		try {
			return DBSql.query(sql.toString(), new CoENavChannelModelMapper(), new Object[] {}); 			
		} catch (AWSDataAccessException e) { 
			e.printStackTrace();
			return new ArrayList<CoENavChannelModel>();
		}
	}

	
	 /**
	  * Typed mapper over the same columns as record2Model, used by the list and single lookups;
	  * keep both in step when columns change.
	  */
	 private class  CoENavChannelModelMapper  implements RowMapper<CoENavChannelModel>
	 {

		public CoENavChannelModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CoENavChannelModel model = new CoENavChannelModel();
			try {
				model.setId(rs.getInt("ID"));
				model.setCreateUser(rs.getString("CREATE_USER"));
				model.setCreateDate(rs.getTimestamp("CREATE_DATE"));
				model.setChannelTitle(rs.getString("CHANNEL_TITLE"));
				model.setClassImpl(rs.getString("CLASS_IMPL"));
				model.setDefaultView(rs.getString("DEFAULT_VIEW"));
				model.setOrderIndex(rs.getInt("ORDER_INDEX"));
				model.setIsSystem(rs.getString("IS_SYSTEM"));
				model.setUUID(rs.getString("UUID"));
			} catch (SQLException e) { 
				e.printStackTrace();
			}
			return model; 
		}

	 }
	 
	 
	/**
	 * Maximum ORDER_INDEX over all channels, read back through the trimmed alias "orderIndex".
	 */
	public int getMaxOrderIndex()
	{
		String sliasName =" orderIndex ";
		StringBuffer sql = new StringBuffer(); 
		sql.append("select max(").append("ORDER_INDEX").append(")").append(sliasName);
		sql.append(" from ").append(entityName());  
		return DBSql.getInt(sql.toString(),sliasName.trim());
	}
	
	/**
	 * Binds the new index as the string the caller passed, leaving the conversion to the column
	 * type to the database, and returns DBSql.update's result as text.
	 */
	public String updateOrderIndex(String channelUUID,String orderIndex)
	{
		StringBuffer sql =new StringBuffer();
		sql.append("UPDATE ").append(entityName());
		sql.append(" set ");
		sql.append("ORDER_INDEX").append("=?");  
		sql.append(" where ");
		sql.append("UUID").append("=?"); 
		int r = DBSql.update(sql.toString(), new Object[]{orderIndex, channelUUID});  
		return r+"";
	}
	
	
	/**
	 * Deletes the one channel row with this UUID and returns DBSql.update's result as a string.
	 */
	public String delChannelByUUID(String channelUUID)
	{
		String e="";
		StringBuffer sql =new StringBuffer();
		sql.append("delete from ").append(entityName());
		sql.append(" where ").append("UUID").append(" = ?");  
        e = DBSql.update(sql.toString(), new Object[]{channelUUID})+"";	 
		return e;	
	}
	
	
	/**
	 * Single-row lookup through DBSql.getObject. Any exception thrown there is printed and turned
	 * into null, so a null result does not tell a missing channel apart from a failed query.
	 */
	public CoENavChannelModel findChannelByUUID(String channelUUID)
	{
		StringBuffer sql =new StringBuffer();
		sql.append("select * from ").append(entityName());   
		sql.append(" where ").append("UUID").append("=?");   
		try {
			return (CoENavChannelModel)DBSql.getObject(sql.toString(), new CoENavChannelModelMapper(), new Object[] {channelUUID});
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int insert(PlatformMetaModelBean daoObj) {
		return 0;
	}

}
