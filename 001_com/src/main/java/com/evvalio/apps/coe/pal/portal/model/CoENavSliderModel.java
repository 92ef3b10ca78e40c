/*
 * Plain bean for one row of the portal sidebar table, one private field per column with a getter
 * and setter; defaults are set on the fields, and no setter validates its input.
 */
package com.evvalio.apps.coe.pal.portal.model;

import java.sql.Timestamp;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * 门户侧边栏（SYS_COE_NAV_SLIDER）
 */
public class CoENavSliderModel extends PlatformMetaModelBean {

	private int id;
	private String createUser;
	/**
	 * createUser and createDate start as null; every text field below starts as "" or a flag
	 * string, so only these two need null checks on a fresh instance.
	 */
	private Timestamp createDate;
	private String sliderTitle = "";
	private String sliderTip = "";
	private String url = "";
	private String target = "";
	/**
	 * isDisabled is a string flag that starts as "1", so a slider built without calling
	 * setIsDisabled carries "1" rather than "0".
	 */
	private String isDisabled = "1";
	private String iconUrl = "";
	/**
	 * channelUUID is held as a plain string; nothing here checks that it names an existing
	 * channel.
	 */
	private String channelUUID = "";
	private int orderIndex;
	/**
	 * The accessors for iSystem are getiSystem and setiSystem with a lower-case i, so JavaBeans
	 * introspection sees a property named iSystem; renaming them changes that property name for
	 * anything that binds by name.
	 */
	private String iSystem = "0";
	private String UUID = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	public String getSliderTitle() {
		return sliderTitle;
	}

	public void setSliderTitle(String sliderTitle) {
		this.sliderTitle = sliderTitle;
	}

	public String getSliderTip() {
		return sliderTip;
	}

	public void setSliderTip(String sliderTip) {
		this.sliderTip = sliderTip;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getIsDisabled() {
		return isDisabled;
	}

	public void setIsDisabled(String isDisabled) {
		this.isDisabled = isDisabled;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getChannelUUID() {
		return channelUUID;
	}

	public void setChannelUUID(String channelUUID) {
		this.channelUUID = channelUUID;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getiSystem() {
		return iSystem;
	}

	public void setiSystem(String iSystem) {
		this.iSystem = iSystem;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}
}
