/*
 * Holds one XPages template: its audit fields, category, name and description, colour and
 * background settings, padding, margins, script, corner radius, shadow, transparency, sort order,
 * and two private distribution fields. Most getters replace an empty field with a default and keep
 * it in the field, so reading the object changes it. The description is the exception: it is
 * normalised in its setter instead of its getter. The audit fields and the two private fields get
 * no defaults at all.
 */
package com.evvalio.apps.addons.xpages.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.UtilString;

import java.sql.Timestamp;

public class XPagesTemplateModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	public String  id;//模板Id
	public String createUser;//创建者
	public Timestamp createTime;//创建时间
	public String updateUser;//最近修改者
	public Timestamp updateTime;//最近修改时间
	public String categoryName;//分类名称
	public String name;//模板名称
	public String desc;//模板描述
	public String colorStyle;//背景色，blackc黑色，whitec白色
	public String backgroundFlag;//背景样式，0颜色，1图片
	public String background;//背景颜色
	public String loadingIcon;//loading图标的样式
	public String paddingTop;
	public String paddingBottom;
	public String paddingLeft;
	public String paddingRight;
	public String marginTop;	
	public String marginBottom;
	public String marginLeft;
	public String marginRight;	
	public String templateJs;//模板js脚本
	public String borderRadius;//模板圆角
	public String boxShadow;//右侧边栏阴影效果 ：内阴影：inset；外阴影：outset  水平阴影的位置：正数向右偏移，负数向左偏移;垂直阴影的位置：正数向下移，负数向上移; 模糊距离：阴影边界  阴影大小 阴影颜色：使用16进制颜色  （inset 0px 0px 0px #f7f7f8）
	public String transparent;//是否透明
	public int  sort;//排序，值越小越前
	
	/**
	 * Unlike the other fields, these two are private and reachable only through their accessors.
	 * isDistWithApp starts at 0 and relationApp starts at null.
	 */
	private int isDistWithApp;
	private String relationApp;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The creator, the last editor and both timestamps are passed through unchanged, so they may
	 * be null.
	 */
	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	
	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getCategoryName() {
		if(UtilString.isEmpty(this.categoryName)){
			this.categoryName = "";
		}
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getName() {
		if(UtilString.isEmpty(this.name)){
			this.name = "";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getDesc does no check, so a desc that was never set through setDesc, or was assigned
	 * directly, comes back as stored, even null.
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * A description that UtilString.isEmpty counts as empty is stored as "", which is the only
	 * normalisation applied to desc.
	 */
	public void setDesc(String desc) {
		if(UtilString.isEmpty(desc)){
			desc = "";
		}
		this.desc = desc;
	}

	/**
	 * An empty colour style defaults to "blackc", the black option named on its field.
	 */
	public String getColorStyle() {
		if(UtilString.isEmpty(this.colorStyle)){
			this.colorStyle = "blackc";
		}
		return colorStyle;
	}

	public void setColorStyle(String colorStyle) {
		this.colorStyle = colorStyle;
	}

	/**
	 * The default background is the text "FFFFFF" with no leading #, and backgroundFlag defaults
	 * to "0" when empty.
	 */
	public String getBackground() {
		if(UtilString.isEmpty(this.background)){
			this.background = "FFFFFF";
		}
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getBackgroundFlag() {
		if(UtilString.isEmpty(this.backgroundFlag)){
			this.backgroundFlag = "0";
		}
		return backgroundFlag;
	}

	public void setBackgroundFlag(String backgroundFlag) {
		this.backgroundFlag = backgroundFlag;
	}

	public String getLoadingIcon() {
		if(UtilString.isEmpty(this.loadingIcon)){
			this.loadingIcon = "";
		}
		return loadingIcon;
	}

	public void setLoadingIcon(String loadingIcon) {
		this.loadingIcon = loadingIcon;
	}

	/**
	 * Template padding and margins all default to "5px", unlike content-window padding, which
	 * defaults to "0px". These getters do not treat the text "null" as empty, so a stored "null"
	 * is returned as is.
	 */
	public String getPaddingTop() {
		if(UtilString.isEmpty(this.paddingTop)){
			this.paddingTop = "5px";
		}
		return this.paddingTop;
	}

	public void setPaddingTop(String paddingTop) {
		this.paddingTop = paddingTop;
	}

	public String getPaddingBottom() {
		if(UtilString.isEmpty(this.paddingBottom)){
			this.paddingBottom = "5px";
		}
		return this.paddingBottom;
	}

	public void setPaddingBottom(String paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public String getPaddingLeft() {
		if(UtilString.isEmpty(this.paddingLeft)){
			this.paddingLeft = "5px";
		}
		return this.paddingLeft;
	}

	public void setPaddingLeft(String paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public String getPaddingRight() {
		if(UtilString.isEmpty(this.paddingRight)){
			this.paddingRight = "5px";
		}
		return this.paddingRight;
	}

	public void setPaddingRight(String paddingRight) {
		this.paddingRight = paddingRight;
	}

	public String getMarginTop() {
		if(UtilString.isEmpty(this.marginTop)){
			this.marginTop = "5px";
		}
		return this.marginTop;
	}

	public void setMarginTop(String marginTop) {
		this.marginTop = marginTop;
	}

	public String getMarginBottom() {
		if(UtilString.isEmpty(this.marginBottom)){
			this.marginBottom = "5px";
		}
		return this.marginBottom;
	}

	public void setMarginBottom(String marginBottom) {
		this.marginBottom = marginBottom;
	}

	public String getMarginLeft() {
		if(UtilString.isEmpty(this.marginLeft)){
			this.marginLeft = "5px";
		}
		return this.marginLeft;
	}

	public void setMarginLeft(String marginLeft) {
		this.marginLeft = marginLeft;
	}

	public String getMarginRight() {
		if(UtilString.isEmpty(this.marginRight)){
			this.marginRight = "5px";
		}
		return this.marginRight;
	}

	public void setMarginRight(String marginRight) {
		this.marginRight = marginRight;
	}

	public String getTemplateJs() {
		if(UtilString.isEmpty(this.templateJs)){
			this.templateJs = "";
		}
		return templateJs;
	}

	public void setTemplateJs(String templateJs) {
		this.templateJs = templateJs;
	}
	
	/**
	 * sort goes through UtilString.isEmpty as in the other models and becomes 99 when that call
	 * reports empty, placing the template after any with a smaller value.
	 */
	public int getSort() {
		if(UtilString.isEmpty(this.sort)){
			this.sort = 99;
		}
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * borderRadius defaults to "0px". boxShadow, transparent, templateJs and loadingIcon default
	 * to an empty string, so an unset shadow reads as "" rather than a value like the sample on
	 * its field.
	 */
	public String getBorderRadius() {
		if(UtilString.isEmpty(this.borderRadius)){
			this.borderRadius = "0px";
		}
		return borderRadius;
	}

	public void setBorderRadius(String borderRadius) {
		this.borderRadius = borderRadius;
	}

	public String getBoxShadow() {
		if(UtilString.isEmpty(this.boxShadow)){
			this.boxShadow = "";
		}
		return boxShadow;
	}

	public void setBoxShadow(String boxShadow) {
		this.boxShadow = boxShadow;
	}

	public String getTransparent() {
		if(UtilString.isEmpty(this.transparent)){
			this.transparent = "";
		}
		return transparent;
	}

	public void setTransparent(String transparent) {
		this.transparent = transparent;
	}
	
	/**
	 * No default is applied here; an isDistWithApp that was never set reads as 0.
	 */
	public int getIsDistWithApp() {
		return isDistWithApp;
	}
	
	public void setIsDistWithApp(int isDistWithApp) {
		this.isDistWithApp = isDistWithApp;
	}

	public String getRelationApp() {
		return relationApp;
	}
	
	public void setRelationApp(String relationApp) {
		this.relationApp = relationApp;
	}

}
