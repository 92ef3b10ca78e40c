package com.evvalio.apps.coe.pal.portal.dao;

import com.evvalio.apps.coe.pal.portal.model.CoENavSliderModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 门户侧边栏 dao
 */
public class CoENavSliderDao extends DaoObject<PlatformMetaModelBean> {

	@Override
	public String entityName() {
		return "SYS_COE_NAV_SLIDER";
	}

	@Override
	public RowMapper<PlatformMetaModelBean> rowMapper() {
		return (rs, n) -> new CoENavSliderModelMapper().mapRow(rs, n);
	}

	public int create(PlatformMetaModelBean obj) throws SQLException {
		CoENavSliderModel model = (CoENavSliderModel) obj;
		return DBSql.update("insert into " + entityName()
				+ " (ID,CREATE_USER,CREATE_DATE,SLIDER_TITLE,SLIDER_TIP,URL,TARGET,IS_DISABLED,ICON_URL,CHANNEL_UUID,ORDER_INDEX,UUID) values(?,?,"
				+ DBSql.getDBDateFunction() + ",?,?,?,?,?,?,?,?,?)", model.getId(), model.getCreateUser(), model.getSliderTitle(), model.getSliderTip(),
				model.getUrl(), model.getTarget(), model.getIsDisabled(), model.getIconUrl(), model.getChannelUUID(), model.getOrderIndex(), model.getUUID());
	}

	@Override
	public int insert(PlatformMetaModelBean obj) {
		try {
			return create(obj);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int update(PlatformMetaModelBean obj) {
		CoENavSliderModel model = (CoENavSliderModel) obj;
		return DBSql.update("UPDATE " + entityName() + " set SLIDER_TITLE=?,SLIDER_TIP=?,URL=?,TARGET=?,IS_DISABLED=?,ICON_URL=? where UUID=?",
				model.getSliderTitle(), model.getSliderTip(), model.getUrl(), model.getTarget(), model.getIsDisabled(), model.getIconUrl(), model.getUUID());
	}

	/**
	 * 频道的侧边栏，按排序号
	 */
	public List<CoENavSliderModel> findAllSlider(String channelUUID) {
		return DBSql.query("select * from " + entityName() + " where CHANNEL_UUID=? order by ORDER_INDEX", new CoENavSliderModelMapper(), channelUUID);
	}

	public int getMaxOrderIndex() {
		return DBSql.getInt("select max(ORDER_INDEX) from " + entityName());
	}

	public String updateOrderIndex(String sliderUUID, String orderIndex) {
		return DBSql.update("UPDATE " + entityName() + " set ORDER_INDEX=? where UUID=?", orderIndex, sliderUUID) + "";
	}

	public String delSliderByUUID(String sliderUUID) {
		return DBSql.update("delete from " + entityName() + " where UUID=?", sliderUUID) + "";
	}

	public String delSlidersByChannelUUID(String channelUUID) {
		return DBSql.update("delete from " + entityName() + " where CHANNEL_UUID=?", channelUUID) + "";
	}

	private class CoENavSliderModelMapper implements RowMapper<CoENavSliderModel> {
		public CoENavSliderModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CoENavSliderModel model = new CoENavSliderModel();
			model.setId(rs.getInt("ID"));
			model.setCreateUser(rs.getString("CREATE_USER"));
			model.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			model.setSliderTitle(rs.getString("SLIDER_TITLE"));
			model.setSliderTip(rs.getString("SLIDER_TIP"));
			model.setUrl(rs.getString("URL"));
			model.setTarget(rs.getString("TARGET"));
			model.setIsDisabled(rs.getString("IS_DISABLED"));
			model.setIconUrl(rs.getString("ICON_URL"));
			model.setChannelUUID(rs.getString("CHANNEL_UUID"));
			model.setOrderIndex(rs.getInt("ORDER_INDEX"));
			model.setUUID(rs.getString("UUID"));
			return model;
		}
	}
}
