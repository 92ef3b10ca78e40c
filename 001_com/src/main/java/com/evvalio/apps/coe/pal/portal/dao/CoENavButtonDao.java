/*
 * Reads and writes side-slider button rows in SYS_COE_NAV_BUTTON through the platform's DBSql
 * helper. Each button belongs to a slider through NAV_SLIDER_UUID and is looked up, updated and
 * deleted by its own UUID column. Insert, update and delete statements bind most values as
 * placeholders, and query results go through the private row mapper, which turns each row into a
 * CoENavButtonModel. The list lookups print any data-access error and return an empty list instead
 * of throwing.
 */
package com.evvalio.apps.coe.pal.portal.dao;

import com.evvalio.apps.coe.pal.portal.model.CoENavButtonModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 包 名：com.evvalio.apps.coe.pal.portal.dao<br/>
 * 完整类名：com.evvalio.apps.coe.pal.portal.dao.CoENavButtonDao<br/>
 * 描述<br/>
 * 侧边栏按钮 Dao
 */
public class CoENavButtonDao extends DaoObject<PlatformMetaModelBean> {

	@Override
	public String entityName() {
		// Table name used by every statement built below, so changing it retargets all of them at
		// once.
		return "SYS_COE_NAV_BUTTON";
	}

	@Override
	public RowMapper<PlatformMetaModelBean> rowMapper() {
         return null;
	}

	/**
	 * Builds one insert for all twelve columns: ID is written straight into the SQL text,
	 * CREATE_DATE uses the database's current-date function, and the other ten columns are bound
	 * from the params array. The array order must match the column list. A model that is not a
	 * CoENavButtonModel fails at the cast with ClassCastException.
	 */
	public int create(PlatformMetaModelBean obj) throws SQLException {
		StringBuffer sql = new StringBuffer();
		CoENavButtonModel model = (CoENavButtonModel) obj;
		sql.append("insert into ");
		sql.append(entityName());
		sql.append(" (");
		sql.append("ID").append(",");
		sql.append("CREATE_USER").append(",");
		sql.append("CREATE_DATE").append(",");
		sql.append("MENU_TITLE").append(",");
		sql.append("MENU_TIP").append(",");
		sql.append("TARGET").append(",");
		sql.append("MENU_ICON").append(",");
		sql.append("ORDER_INDEX").append(",");
		sql.append("ACTION_TYPE").append(",");
		sql.append("ACTION_VALUE").append(",");
		sql.append("UUID").append(",");
		sql.append("NAV_SLIDER_UUID");
		sql.append(") values(");
		sql.append(model.getId()).append(",");
		sql.append("?,");
		sql.append(DBSql.getDBDateFunction()).append(",");
	
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?,");
		sql.append("?");
		sql.append(")");
		// Ten values for the ten placeholders; CREATE_USER comes first because its placeholder
		// sits before the date function, and NAV_SLIDER_UUID comes last.
		Object[] params = {model.getCreateUser(), model.getMenuTitle(), model.getMenuTip(), model.getTarget(),model.getMenuIcon(),model.getOrderIndex(),model.getActionType(),model.getActionValue(),model.getUUID(),model.getNavSliderUUID()};		 
		return DBSql.update(sql.toString(),params);
	}

	public Map getInstance(String sql, String sortname) {
		return null;
	}

	/**
	 * Copies each column of the current row into a new model; if a column read throws, the stack
	 * trace is printed and the model comes back with only the fields set before that column.
	 */
	public PlatformMetaModelBean record2Model(ResultSet rs) {
		CoENavButtonModel model = new CoENavButtonModel();
		try {
			model.setId(rs.getInt("ID"));
			model.setCreateUser(rs.getString("CREATE_USER"));
			model.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			model.setMenuTitle(rs.getString("MENU_TITLE"));
			model.setMenuTip(rs.getString("MENU_TIP"));
			model.setTarget(rs.getString("TARGET"));
			model.setMenuIcon(rs.getString("MENU_ICON"));
			model.setOrderIndex(rs.getInt("ORDER_INDEX"));
			model.setActionType(rs.getString("ACTION_TYPE"));
			model.setActionValue(rs.getString("ACTION_VALUE"));
			model.setUUID(rs.getString("UUID"));
			model.setNavSliderUUID(rs.getString("NAV_SLIDER_UUID"));
		} catch (SQLException e) { 
			e.printStackTrace();
		}
		return model;
	}
	

	/**
	 * Rewrites title, tip, target, icon and action fields of the row whose UUID matches the model;
	 * ORDER_INDEX, NAV_SLIDER_UUID and the creation fields keep their stored values.
	 */
	public int update(PlatformMetaModelBean obj) {
		StringBuffer sql =new StringBuffer();
		CoENavButtonModel model = (CoENavButtonModel) obj;
		sql.append("UPDATE ").append(entityName());
		sql.append(" set ");
		sql.append("MENU_TITLE").append("=?,");
		sql.append("MENU_TIP").append("=?,");
		sql.append("TARGET").append("=?,");
		sql.append("MENU_ICON").append("=?,");
		sql.append("ACTION_TYPE").append("=?,"); 
		sql.append("ACTION_VALUE").append("=?");
		sql.append(" where ");
		sql.append("UUID").append("=?"); 
		return DBSql.update(sql.toString(),new Object[]{model.getMenuTitle(),model.getMenuTip(),model.getTarget(),model.getMenuIcon(),model.getActionType(),model.getActionValue(),model.getUUID()});
	}

	/**
	 * Returns the largest ORDER_INDEX across the buttons of every slider, not per slider; the
	 * alias is padded with spaces for the SQL text and trimmed to "orderIndex" when DBSql reads
	 * the column by name.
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
	 * Runs the given SQL as is with no bound parameters and maps each row to a button; on
	 * AWSDataAccessException it prints the trace and returns an empty list.
	 */
	public List<CoENavButtonModel> getInstance(String sql, String sortname,String sorttype){

		try {
			return DBSql.query(sql.toString(), new CoENavButtonModelMapper(), new Object[] {}); 
			
		} catch (AWSDataAccessException e) { 
			e.printStackTrace();
			return new ArrayList<CoENavButtonModel>();
		}
	}

	/**
	 * Shared by the finder methods: binds params to the placeholders in sql and falls back to an
	 * empty list on a data-access failure, so callers never get null from it.
	 */
	private List<CoENavButtonModel> queryButtons(String sql, Object[] params) {
		try {
			return DBSql.query(sql, new CoENavButtonModelMapper(), params);
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
			return new ArrayList<CoENavButtonModel>();
		}
	}
	
	/**
	 * Maps the same columns as record2Model but yields a typed CoENavButtonModel for DBSql.query;
	 * the two must be kept in step when a column is added.
	 */
	private class CoENavButtonModelMapper implements RowMapper<CoENavButtonModel> {
		public CoENavButtonModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CoENavButtonModel model = new CoENavButtonModel();
			try {
				model.setId(rs.getInt("ID"));
				model.setCreateUser(rs.getString("CREATE_USER"));
				model.setCreateDate(rs.getTimestamp("CREATE_DATE"));
				model.setMenuTitle(rs.getString("MENU_TITLE"));
				model.setMenuTip(rs.getString("MENU_TIP"));
				model.setTarget(rs.getString("TARGET"));
				model.setMenuIcon(rs.getString("MENU_ICON"));
				model.setOrderIndex(rs.getInt("ORDER_INDEX"));
				model.setActionType(rs.getString("ACTION_TYPE"));
				model.setActionValue(rs.getString("ACTION_VALUE"));
				model.setUUID(rs.getString("UUID"));
				model.setNavSliderUUID(rs.getString("NAV_SLIDER_UUID"));
			} catch (SQLException e) { 
				e.printStackTrace();
			}
			return model;
		}
	}
	
	
	
	
	/**
	 * Returns every button of one slider in whatever order the database gives, since no ORDER BY
	 * is added; an unknown slider UUID yields an empty list.
	 */
	public List<CoENavButtonModel> findButtonsBySliderUUID(String sliderUUID)
	{
		StringBuffer sql =new StringBuffer();
		sql.append("select * from ").append(entityName());
		sql.append(" where ").append("NAV_SLIDER_UUID").append("=?");  
		return queryButtons(sql.toString(), new Object[]{sliderUUID});
	}

	  
	
	/**
	 * Takes the first match when several rows share the UUID. Null comes back both when nothing
	 * matches and when the query failed, because queryButtons turns failures into an empty list.
	 */
	public CoENavButtonModel findButtonByUUID(String buttonUUID)
	{
		StringBuffer sql =new StringBuffer();
		sql.append("select * from ").append(entityName());
		sql.append(" where ").append("UUID").append("=?");  
		List<CoENavButtonModel> models=queryButtons(sql.toString(), new Object[]{buttonUUID});
		  if(models.isEmpty())
		  {
			return null;  
		  }
		  else
		  {
			 return models.get(0);
		  }
	}
	
	/**
	 * Deletes by the UUID column and returns DBSql.update's integer result as a string, so a
	 * result of 1 becomes "1".
	 */
	public String delButtonById(String buttonUUID)
	{
	 
		String e="";
		StringBuffer sql =new StringBuffer();
		sql.append("delete from ").append(entityName());
		sql.append(" where ").append("UUID").append(" = ?");  
        e = DBSql.update(sql.toString(), new Object[]{buttonUUID})+"";	 
		return e;
	}
	
	/**
	 * 删除相关侧边栏下的所有按钮
	 * @param silderUUid
	 * @return
	 */
	public String delButtonBySilderUUId(String silderUUid)
	{
		String e="";
		StringBuffer sql =new StringBuffer();
		sql.append("delete from ").append(entityName());
		sql.append(" where ").append("NAV_SLIDER_UUID").append(" = ?");  
        // Same pattern as delButtonById but keyed on NAV_SLIDER_UUID, so one call can remove
        // several rows at once.
        e = DBSql.update(sql.toString(), new Object[]{silderUUid})+"";	 
		return e;
	}

	@Override
	public int insert(PlatformMetaModelBean daoObj) {
		return 0;
	}

}
